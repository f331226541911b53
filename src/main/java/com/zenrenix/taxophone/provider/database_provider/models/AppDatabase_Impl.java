/*
 * Concrete Room database behind AppDatabase: it builds the SQLite open helper, creates the version
 * 6 schema, checks existing tables against the expected columns and indices, and creates DAOs on
 * demand. When the database opens, RoomOpenHelper either creates all tables for a new file, or
 * runs migrations and then onValidateSchema for an older one. After that, onOpen stores the
 * database and starts invalidation tracking for News and HistoryAddresses. The DAO getters share a
 * lock on this instance, so each database gets at most one DAO per type. clearAllTables empties
 * both tables in one transaction and then compacts the file.
 */
package com.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.history.HistoryAddressDao;
import app.history.HistoryAddressDao2;
import app.news2.NewsDao;
import app.news2.NewsDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Null until the first getNewsDao call. It is volatile so the unlocked fast path only sees a
   * fully constructed DAO.
   */
  private volatile NewsDao _newsDao;

  private volatile HistoryAddressDao _historyAddressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The version here must equal the target of the last migration in AppDatabase. The two hash
    // strings let RoomOpenHelper compare the schema it expects with the one recorded in
    // room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // These column lists must match both the result of the migrations and the expectations
        // built in onValidateSchema, or opening a migrated database fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT, `Version` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT, `IsPoi` INTEGER NOT NULL, `IsCleanPoi` INTEGER NOT NULL, `CleanCity` TEXT)");
        // Unique on Hash, so inserting a second row with the same non-null Hash violates the
        // constraint. SQLite still allows several NULL hashes.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row that holds the identity hash.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c732f432955a526d7653b7b2811892e2')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used for destructive migration. The tables are dropped first, and then each registered
        // callback is told.
        db.execSQL("DROP TABLE IF EXISTS `News`");
        db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stored before the tracker is set up and before callbacks run, so both see the opened
        // database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Runs before any migration step touches the tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Column arguments are name, type, notNull, primary-key position, default value and
        // origin. id is key position 1 but not marked notNull, because the CREATE statement does
        // not declare it NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(11);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("ValidDate", new TableInfo.Column("ValidDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("IsAction", new TableInfo.Column("IsAction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("PictureUrl", new TableInfo.Column("PictureUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("Version", new TableInfo.Column("Version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(db, "News");
        // A false result carries the expected and found table descriptions, and Room then refuses
        // to open the database.
        if (!_infoNews.equals(_existingNews)) {
          return new RoomOpenHelper.ValidationResult(false, "News(com.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(14);
        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("IsPoi", new TableInfo.Column("IsPoi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("IsCleanPoi", new TableInfo.Column("IsCleanPoi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("CleanCity", new TableInfo.Column("CleanCity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
        // Must match the index created by createAllTables: unique, on Hash, ascending.
        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash"), Arrays.asList("ASC")));
        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final TableInfo _existingHistoryAddresses = TableInfo.read(db, "HistoryAddresses");
        if (!_infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          return new RoomOpenHelper.ValidationResult(false, "HistoryAddresses(com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c732f432955a526d7653b7b2811892e2", "c43fa11eddda9944c35fc68b6195ec9a");
    // Takes the context, the file name and the open-helper factory from the configuration Room
    // passes in, and plugs in the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread before any database work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `HistoryAddresses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction ends. The checkpoint moves write-ahead-log pages
      // into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow or view tables, so the tracker only watches the two real tables named
    // here.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "News", "HistoryAddresses");
  }

  @Override
  public List getAutoMigrations(
      final Map autoMigrationSpecs) {
    // Every upgrade path comes from the manual migrations in AppDatabase. No automatic ones are
    // declared.
    final List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final Set _specsSet = new HashSet();
    return _specsSet;
  }

  @Override
  protected Map getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes it needs.
    final Map<Class<?>, List<Class<?>>> _dummyMap = new HashMap<Class<?>, List<Class<?>>>();
    _dummyMap.put(NewsDao.class, NewsDao_Impl.getRequiredConverters());
    _dummyMap.put(HistoryAddressDao.class, HistoryAddressDao2.getEmptyList());
    return _dummyMap;
  }

  @Override
  public NewsDao getNewsDao() {
    // Fast path without taking the lock once the DAO exists.
    if (_newsDao != null) {
      return _newsDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have created the DAO between
        // the first check and entering the block.
        if(_newsDao == null) {
          _newsDao = new NewsDao_Impl(this);
        }
        return _newsDao;
      }
    }
  }

  @Override
  public HistoryAddressDao getHistoryAddressDao() {
    if (_historyAddressDao != null) {
      return _historyAddressDao;
    } else {
      synchronized(this) {
        if(_historyAddressDao == null) {
          // A HistoryAddressDao2 bound to this database is what every caller of this getter
          // receives.
          _historyAddressDao = new HistoryAddressDao2(this);
        }
        return _historyAddressDao;
      }
    }
  }
}
