/*
 * Implements NewsDao over a Room table named News, keeping each NewsItem as one row of eleven
 * columns. Writes reuse SharedSQLiteStatement objects created in the constructor: each is
 * acquired, bound, run inside a transaction and released. Reads acquire a RoomSQLiteQuery, map
 * each cursor row to a new NewsItem, then close the cursor and release the query in finally. Dates
 * pass through DateConverter in both directions, and booleans are stored as 1 or 0. Lookups,
 * deletes and updates match rows by ItemId and VtmKey, while the id column is only written and
 * read back.
 */
package app.news2;

import android.database.Cursor;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.converters.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class NewsDao_Impl extends NewsDao {
    /**
     * Each DAO method calls assertNotSuspendingTransaction on this database before it runs its
     * statement or query.
     */
    private final RoomDatabase database;
    /**
     * Writes with INSERT OR REPLACE, so a row that clashes on a unique or primary key is replaced
     * instead of making the insert fail.
     */
    private final EntityInsertionAdapter __insertionAdapterOfNewsItem;
    /**
     * Each wrapper lets repeated calls share one compiled statement, and every acquire() must be
     * paired with a release().
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByVtmKey;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final SharedSQLiteStatement __preparedStmtOfMarkAsRead;

    public NewsDao_Impl(RoomDatabase database) {
        this.database = database;
        // Nothing touches the database in the constructor; each wrapper creates its statement from
        // createQuery() only when it is first acquired.
        this.__insertionAdapterOfNewsItem = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // Columns are listed in the same order as the eleven placeholders, and
                // bindNewsItem binds by that 1-based position, so adding or moving a column means
                // changing both together.
                return "INSERT OR REPLACE INTO `News` (`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`ValidDate`,`WasRead`,`VtmKey`,`IsAction`,`PictureUrl`,`Version`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object entity) {
                // The adapter hands entities over as Object, so this cast relies on insertAll
                // passing only NewsItem values.
                bindNewsItem(statement, (NewsItem) entity);
            }

            // Each nullable field goes through bindNull when it is null. WasRead and IsAction are
            // primitives and are always written as 1 or 0, which is the form the read queries
            // compare against.
            protected void bindNewsItem(SupportSQLiteStatement statement, NewsItem newsItem) {
                if (newsItem.getId() == null) {
                    statement.bindNull(1);
                } else {
                    // The Integer id is narrowed with intValue() and then widened back to long by
                    // bindLong, so it keeps its value.
                    statement.bindLong(1, newsItem.getId().intValue());
                }
                if (newsItem.getItemId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, newsItem.getItemId().longValue());
                }
                if (newsItem.getHeader() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, newsItem.getHeader());
                }
                if (newsItem.getBody() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, newsItem.getBody());
                }
                // Dates are stored as whatever DateConverter.toTimestamp returns, and a null
                // result takes the bindNull path. Readers reverse this with DateConverter.toDate.
                Long createTime = DateConverter.toTimestamp(newsItem.createTime);
                if (createTime == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, createTime.longValue());
                }
                Long validDate = DateConverter.toTimestamp(newsItem.validDate);
                if (validDate == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, validDate.longValue());
                }
                statement.bindLong(7, (long) (newsItem.isWasRead() ? 1 : 0));
                if (newsItem.getVtmKey() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, newsItem.getVtmKey());
                }
                statement.bindLong(9, (long) (newsItem.isAction() ? 1 : 0));
                if (newsItem.getPictureUrl() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, newsItem.getPictureUrl());
                }
                if (newsItem.getVersion() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, (long) newsItem.getVersion().intValue());
                }
            }
        };
        this.__preparedStmtOfDeleteByVtmKey = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM News WHERE VtmKey = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM News";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM News WHERE ItemId = ?";
            }
        };
        this.__preparedStmtOfMarkAsRead = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE News SET WasRead = 1 WHERE ItemId = ? AND VtmKey = ?";
            }
        };
    }

    /**
     * No converter classes are reported; the date handling here calls DateConverter's static
     * methods directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Shared write pattern. The inner finally runs endTransaction() even when executeUpdateDelete() or setTransactionSuccessful() throws, and setTransactionSuccessful() is
     * reached only after executeUpdateDelete() returns normally. The outer finally always passes the statement back
     * through release(), including on failure.
     */
    @Override
    public void deleteAll() {
        // Fails fast when the call is made from within a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAll.acquire();
        try {
            this.database.beginTransaction();
            try {
                // No WHERE clause, so rows for every VtmKey are removed.
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteAll.release(statement);
        }
    }

    @Override
    public void deleteById(int itemId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteById.acquire();
        // The int parameter widens to long, so an ItemId above Integer.MAX_VALUE cannot be passed
        // through this method.
        statement.bindLong(1, (long) itemId);
        try {
            this.database.beginTransaction();
            try {
                // Every row with this ItemId is removed in this one statement, including copies
                // stored under different VtmKey values.
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteById.release(statement);
        }
    }

    @Override
    public void deleteByVtmKey(String vtmKey) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteByVtmKey.acquire();
        // A null key binds NULL, and in SQL NULL = NULL is not true, so deleteByVtmKey(null)
        // removes no rows.
        if (vtmKey == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, vtmKey);
        }
        try {
            this.database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.__preparedStmtOfDeleteByVtmKey.release(statement);
        }
    }

    @Override
    public List<NewsItem> getByVtmKey(String vtmKey, boolean wasRead) {
        // The 2 is the number of ? placeholders. acquire() may return a pooled query object, which
        // is why release() runs in finally even when mapping throws.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM News where VtmKey = ? AND WasRead = ?", 2);
        if (vtmKey == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, vtmKey);
        }
        // Bound as 1 or 0 to match how bindNewsItem writes WasRead; for example wasRead=false
        // returns only the unread items for that key.
        query.bindLong(2, (long) (wasRead ? 1 : 0));
        this.database.assertNotSuspendingTransaction();
        // The cursor is read row by row below, then closed in finally together with releasing the
        // query.
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Indexes are looked up by column name instead of assumed from SELECT * order, and
            // getColumnIndexOrThrow fails at once if any of the eleven columns is missing.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ItemId");
            int headerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Header");
            int bodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Body");
            int createTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreateTime");
            int validDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ValidDate");
            int wasReadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "WasRead");
            int vtmKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "VtmKey");
            int isActionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "IsAction");
            int pictureUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PictureUrl");
            int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Version");
            // getCount() sizes the list up front; a query with no matches returns an empty list,
            // never null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                NewsItem newsItem = new NewsItem();
                // Each nullable column is checked with isNull first, so a NULL in the table
                // becomes a null field on the item instead of a number.
                newsItem.setId(cursor.isNull(idIndex) ? null : Integer.valueOf(cursor.getInt(idIndex)));
                newsItem.setItemId(cursor.isNull(itemIdIndex) ? null : Long.valueOf(cursor.getLong(itemIdIndex)));
                newsItem.setHeader(cursor.isNull(headerIndex) ? null : cursor.getString(headerIndex));
                newsItem.setBody(cursor.isNull(bodyIndex) ? null : cursor.getString(bodyIndex));
                newsItem.createTime = DateConverter.toDate(cursor.isNull(createTimeIndex) ? null : Long.valueOf(cursor.getLong(createTimeIndex)));
                newsItem.validDate = DateConverter.toDate(cursor.isNull(validDateIndex) ? null : Long.valueOf(cursor.getLong(validDateIndex)));
                // WasRead and IsAction skip the null check, and any non-zero value reads as true,
                // so a stored 1 gives true and 0 gives false.
                newsItem.setWasRead(cursor.getInt(wasReadIndex) != 0);
                newsItem.setVtmKey(cursor.isNull(vtmKeyIndex) ? null : cursor.getString(vtmKeyIndex));
                newsItem.setAction(cursor.getInt(isActionIndex) != 0);
                newsItem.setPictureUrl(cursor.isNull(pictureUrlIndex) ? null : cursor.getString(pictureUrlIndex));
                newsItem.setVersion(cursor.isNull(versionIndex) ? null : Integer.valueOf(cursor.getInt(versionIndex)));
                arrayList.add(newsItem);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<NewsItem> getByVtmKeyOrdered(String vtmKey, boolean wasRead) {
        // Same binding and mapping as getByVtmKey; only ORDER BY differs. CreateTime holds
        // DateConverter.toTimestamp values, so newest comes first by those numbers, and SQLite
        // places NULL CreateTime rows last in descending order.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC", 2);
        if (vtmKey == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, vtmKey);
        }
        query.bindLong(2, (long) (wasRead ? 1 : 0));
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ItemId");
            int headerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Header");
            int bodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Body");
            int createTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreateTime");
            int validDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ValidDate");
            int wasReadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "WasRead");
            int vtmKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "VtmKey");
            int isActionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "IsAction");
            int pictureUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PictureUrl");
            int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Version");
            // Rows are appended in cursor order, which keeps the descending sort in the returned
            // list.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                NewsItem newsItem = new NewsItem();
                newsItem.setId(cursor.isNull(idIndex) ? null : Integer.valueOf(cursor.getInt(idIndex)));
                newsItem.setItemId(cursor.isNull(itemIdIndex) ? null : Long.valueOf(cursor.getLong(itemIdIndex)));
                newsItem.setHeader(cursor.isNull(headerIndex) ? null : cursor.getString(headerIndex));
                newsItem.setBody(cursor.isNull(bodyIndex) ? null : cursor.getString(bodyIndex));
                newsItem.createTime = DateConverter.toDate(cursor.isNull(createTimeIndex) ? null : Long.valueOf(cursor.getLong(createTimeIndex)));
                newsItem.validDate = DateConverter.toDate(cursor.isNull(validDateIndex) ? null : Long.valueOf(cursor.getLong(validDateIndex)));
                newsItem.setWasRead(cursor.getInt(wasReadIndex) != 0);
                newsItem.setVtmKey(cursor.isNull(vtmKeyIndex) ? null : cursor.getString(vtmKeyIndex));
                newsItem.setAction(cursor.getInt(isActionIndex) != 0);
                newsItem.setPictureUrl(cursor.isNull(pictureUrlIndex) ? null : cursor.getString(pictureUrlIndex));
                newsItem.setVersion(cursor.isNull(versionIndex) ? null : Integer.valueOf(cursor.getInt(versionIndex)));
                arrayList.add(newsItem);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public NewsItem getByItemIdAndVtmKey(Long itemId, String vtmKey) {
        NewsItem newsItem;
        // LIMIT 1 with no ORDER BY means that if several rows share the same ItemId and VtmKey,
        // only the first row SQLite returns is mapped, and which one that is is not fixed.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1", 2);
        // A null itemId or vtmKey binds NULL, which matches no row, so the method then returns
        // null.
        if (itemId == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, itemId.longValue());
        }
        if (vtmKey == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, vtmKey);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ItemId");
            int headerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Header");
            int bodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Body");
            int createTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreateTime");
            int validDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ValidDate");
            int wasReadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "WasRead");
            int vtmKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "VtmKey");
            int isActionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "IsAction");
            int pictureUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PictureUrl");
            int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Version");
            // moveToFirst() is false on an empty result, and that case leads to the null return.
            if (cursor.moveToFirst()) {
                newsItem = new NewsItem();
                newsItem.setId(cursor.isNull(idIndex) ? null : Integer.valueOf(cursor.getInt(idIndex)));
                newsItem.setItemId(cursor.isNull(itemIdIndex) ? null : Long.valueOf(cursor.getLong(itemIdIndex)));
                newsItem.setHeader(cursor.isNull(headerIndex) ? null : cursor.getString(headerIndex));
                newsItem.setBody(cursor.isNull(bodyIndex) ? null : cursor.getString(bodyIndex));
                newsItem.createTime = DateConverter.toDate(cursor.isNull(createTimeIndex) ? null : Long.valueOf(cursor.getLong(createTimeIndex)));
                newsItem.validDate = DateConverter.toDate(cursor.isNull(validDateIndex) ? null : Long.valueOf(cursor.getLong(validDateIndex)));
                newsItem.setWasRead(cursor.getInt(wasReadIndex) != 0);
                newsItem.setVtmKey(cursor.isNull(vtmKeyIndex) ? null : cursor.getString(vtmKeyIndex));
                newsItem.setAction(cursor.getInt(isActionIndex) != 0);
                newsItem.setPictureUrl(cursor.isNull(pictureUrlIndex) ? null : cursor.getString(pictureUrlIndex));
                newsItem.setVersion(!cursor.isNull(versionIndex) ? Integer.valueOf(cursor.getInt(versionIndex)) : null);
            } else {
                // Callers must handle null whenever no row matches both values.
                newsItem = null;
            }
            return newsItem;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void insertAll(NewsItem... newsItems) {
        // All items go in one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row this call had inserted.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // An empty varargs array inserts nothing and still ends with an empty committed
            // transaction.
            this.__insertionAdapterOfNewsItem.insert(newsItems);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void markAsRead(Long newsItemId, String vtmKey) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfMarkAsRead.acquire();
        // Either argument being null binds NULL, and then no row is updated.
        if (newsItemId == null) {
            statement.bindNull(1);
        } else {
            statement.bindLong(1, newsItemId.longValue());
        }
        if (vtmKey == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, vtmKey);
        }
        try {
            this.database.beginTransaction();
            try {
                // The count of changed rows returned here is dropped, so callers cannot tell
                // whether any row matched; marking an already-read row just writes 1 again.
                statement.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.__preparedStmtOfMarkAsRead.release(statement);
        }
    }
}
