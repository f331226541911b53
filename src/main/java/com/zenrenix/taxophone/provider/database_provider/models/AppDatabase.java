/*
 * Declares the Room database over the News and HistoryAddresses tables, with one DAO per table,
 * and the manual migrations that carry a database file from version 1 to version 6. Each step only
 * adds columns with ALTER TABLE, so existing rows are kept. Room chains the steps in order; for
 * example, a version 3 file runs MIGRATION_3_4, then MIGRATION_4_5, then MIGRATION_5_6. After
 * migration, the resulting columns must match what AppDatabase_Impl validates.
 */
package com.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.history.HistoryAddressDao;
import app.news2.NewsDao;

public abstract class AppDatabase extends RoomDatabase {
  public abstract NewsDao getNewsDao();
  public abstract HistoryAddressDao getHistoryAddressDao();

  public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(final SupportSQLiteDatabase database) {
      database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
    }
  };

  public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
    @Override
    public void migrate(final SupportSQLiteDatabase database) {
      // SQLite requires a non-null default when adding a NOT NULL column to a table, which is why
      // DEFAULT 0 is given. Existing rows get 0.
      database.execSQL("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
      database.execSQL("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
      database.execSQL("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
    }
  };

  public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
    @Override
    public void migrate(final SupportSQLiteDatabase database) {
      database.execSQL("ALTER TABLE News ADD COLUMN Version INTEGER DEFAULT NULL;");
    }
  };

  public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
    @Override
    public void migrate(final SupportSQLiteDatabase database) {
      database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN IsPoi INTEGER NOT NULL DEFAULT 0;");
    }
  };

  public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
    @Override
    public void migrate(final SupportSQLiteDatabase database) {
      // Two statements in one step: if the second fails, the migration fails, and the database is
      // not marked as version 6.
      database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN IsCleanPoi INTEGER NOT NULL DEFAULT 0;");
      database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN CleanCity TEXT DEFAULT NULL;");
    }
  };
}
