package app.news2;

import android.database.Cursor;

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import i1.i_2;
import i1.q;
import i1.t_2;
import i1.w_2;

import k1.a_2;
import k1.b_2;

import app.converters.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import m1.k_2;

/**
 * SQL over table News. The column order in the insert string must match the slot numbers in
 * bindNewsItem. Readers look columns up by name, so they do not depend on SELECT * order.
 */
public final class NewsDao_Impl extends NewsDao {
    private final q database;
    private final i_2 __insertionAdapterOfNewsItem;
    private final w_2 __preparedStmtOfDeleteByVtmKey;
    private final w_2 __preparedStmtOfDeleteAll;
    private final w_2 __preparedStmtOfDeleteById;
    private final w_2 __preparedStmtOfMarkAsRead;

    public NewsDao_Impl(q database) {
        this.database = database;
        this.__insertionAdapterOfNewsItem = new i_2(database) {
            @Override
            public String e() {
                // OR REPLACE means a row clashing on a unique or primary key is overwritten
                // instead of failing the insert. Slots 1 to 11 follow this column list.
                return "INSERT OR REPLACE INTO `News` (`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`ValidDate`,`WasRead`,`VtmKey`,`IsAction`,`PictureUrl`,`Version`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void i(k_2 statement, Object entity) {
                bindNewsItem(statement, (NewsItem) entity);
            }

            // Each nullable field goes through J0 when it is null. WasRead and IsAction are
            // primitives and are always written as 1 or 0, which is the form the read queries
            // compare against.
            protected void bindNewsItem(k_2 statement, NewsItem newsItem) {
                if (newsItem.getId() == null) {
                    statement.J0(1);
                } else {
                    statement.a0(1, newsItem.getId().intValue());
                }
                if (newsItem.getItemId() == null) {
                    statement.J0(2);
                } else {
                    statement.a0(2, newsItem.getItemId().longValue());
                }
                if (newsItem.getHeader() == null) {
                    statement.J0(3);
                } else {
                    statement.A(3, newsItem.getHeader());
                }
                if (newsItem.getBody() == null) {
                    statement.J0(4);
                } else {
                    statement.A(4, newsItem.getBody());
                }
                // Dates are stored as whatever DateConverter.toTimestamp returns, and a null
                // result takes the J0 path. Readers reverse this with DateConverter.toDate.
                Long createTime = DateConverter.toTimestamp(newsItem.createTime);
                if (createTime == null) {
                    statement.J0(5);
                } else {
                    statement.a0(5, createTime.longValue());
                }
                Long validDate = DateConverter.toTimestamp(newsItem.validDate);
                if (validDate == null) {
                    statement.J0(6);
                } else {
                    statement.a0(6, validDate.longValue());
                }
                statement.a0(7, (long) (newsItem.isWasRead() ? 1 : 0));
                if (newsItem.getVtmKey() == null) {
                    statement.J0(8);
                } else {
                    statement.A(8, newsItem.getVtmKey());
                }
                statement.a0(9, (long) (newsItem.isAction() ? 1 : 0));
                if (newsItem.getPictureUrl() == null) {
                    statement.J0(10);
                } else {
                    statement.A(10, newsItem.getPictureUrl());
                }
                if (newsItem.getVersion() == null) {
                    statement.J0(11);
                } else {
                    statement.a0(11, (long) newsItem.getVersion().intValue());
                }
            }
        };
        this.__preparedStmtOfDeleteByVtmKey = new w_2(database) {
            @Override
            public String e() {
                return "DELETE FROM News WHERE VtmKey = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new w_2(database) {
            @Override
            public String e() {
                return "DELETE FROM News";
            }
        };
        // Matches ItemId. The int parameter is widened to long before binding.
        this.__preparedStmtOfDeleteById = new w_2(database) {
            @Override
            public String e() {
                return "DELETE FROM News WHERE ItemId = ?";
            }
        };
        this.__preparedStmtOfMarkAsRead = new w_2(database) {
            @Override
            public String e() {
                // Sets WasRead to 1 only where both ItemId and VtmKey match. A pair that matches
                // nothing changes no rows and raises no error.
                return "UPDATE News SET WasRead = 1 WHERE ItemId = ? AND VtmKey = ?";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Shared write pattern. The inner finally runs i() even when F() or A() throws, and A() is
     * reached only after F() returns normally. The outer finally always passes the statement back
     * through h(), including on failure.
     */
    @Override
    public void deleteAll() {
        this.database.d();
        k_2 statement = this.__preparedStmtOfDeleteAll.b();
        try {
            this.database.e();
            try {
                statement.F();
                this.database.A();
            } finally {
                this.database.i();
            }
        } finally {
            this.__preparedStmtOfDeleteAll.h(statement);
        }
    }

    @Override
    public void deleteById(int itemId) {
        this.database.d();
        k_2 statement = this.__preparedStmtOfDeleteById.b();
        statement.a0(1, (long) itemId);
        try {
            this.database.e();
            try {
                statement.F();
                this.database.A();
            } finally {
                this.database.i();
            }
        } finally {
            this.__preparedStmtOfDeleteById.h(statement);
        }
    }

    @Override
    public void deleteByVtmKey(String vtmKey) {
        this.database.d();
        k_2 statement = this.__preparedStmtOfDeleteByVtmKey.b();
        if (vtmKey == null) {
            statement.J0(1);
        } else {
            statement.A(1, vtmKey);
        }
        try {
            this.database.e();
            try {
                statement.F();
                this.database.A();
            } finally {
                this.database.i();
            }
        } finally {
            this.__preparedStmtOfDeleteByVtmKey.h(statement);
        }
    }

    @Override
    public List<NewsItem> getByVtmKey(String vtmKey, boolean wasRead) {
        // wasRead is bound as 1 or 0 to match how bindNewsItem stores it.
        t_2 query = t_2.g("SELECT * FROM News where VtmKey = ? AND WasRead = ?", 2);
        if (vtmKey == null) {
            query.J0(1);
        } else {
            query.A(1, vtmKey);
        }
        query.a0(2, (long) (wasRead ? 1 : 0));
        this.database.d();
        Cursor cursor = b_2.b(this.database, query, false, null);
        try {
            // Column indexes are resolved once by name before the loop, not per row.
            int idIndex = a_2.d(cursor, "id");
            int itemIdIndex = a_2.d(cursor, "ItemId");
            int headerIndex = a_2.d(cursor, "Header");
            int bodyIndex = a_2.d(cursor, "Body");
            int createTimeIndex = a_2.d(cursor, "CreateTime");
            int validDateIndex = a_2.d(cursor, "ValidDate");
            int wasReadIndex = a_2.d(cursor, "WasRead");
            int vtmKeyIndex = a_2.d(cursor, "VtmKey");
            int isActionIndex = a_2.d(cursor, "IsAction");
            int pictureUrlIndex = a_2.d(cursor, "PictureUrl");
            int versionIndex = a_2.d(cursor, "Version");
            // The list is sized from the row count, and an empty result returns an empty list,
            // never null.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                NewsItem newsItem = new NewsItem();
                // Nullable columns are checked with isNull so that SQL NULL maps to null rather
                // than 0. WasRead and IsAction have no such check: any nonzero value reads as
                // true.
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
    public List<NewsItem> getByVtmKeyOrdered(String vtmKey, boolean wasRead) {
        // Mapping is identical to getByVtmKey; only the ORDER BY differs. Rows with equal
        // CreateTime have no defined order among themselves.
        t_2 query = t_2.g("SELECT * FROM News where VtmKey = ? AND WasRead = ? ORDER BY CreateTime DESC", 2);
        if (vtmKey == null) {
            query.J0(1);
        } else {
            query.A(1, vtmKey);
        }
        query.a0(2, (long) (wasRead ? 1 : 0));
        this.database.d();
        Cursor cursor = b_2.b(this.database, query, false, null);
        try {
            int idIndex = a_2.d(cursor, "id");
            int itemIdIndex = a_2.d(cursor, "ItemId");
            int headerIndex = a_2.d(cursor, "Header");
            int bodyIndex = a_2.d(cursor, "Body");
            int createTimeIndex = a_2.d(cursor, "CreateTime");
            int validDateIndex = a_2.d(cursor, "ValidDate");
            int wasReadIndex = a_2.d(cursor, "WasRead");
            int vtmKeyIndex = a_2.d(cursor, "VtmKey");
            int isActionIndex = a_2.d(cursor, "IsAction");
            int pictureUrlIndex = a_2.d(cursor, "PictureUrl");
            int versionIndex = a_2.d(cursor, "Version");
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
        // LIMIT 1 together with moveToFirst means at most one row is mapped, even if several rows
        // share the pair.
        t_2 query = t_2.g("SELECT * FROM News where ItemId = ? AND VtmKey = ? LIMIT 1", 2);
        if (itemId == null) {
            query.J0(1);
        } else {
            query.a0(1, itemId.longValue());
        }
        if (vtmKey == null) {
            query.J0(2);
        } else {
            query.A(2, vtmKey);
        }
        this.database.d();
        Cursor cursor = b_2.b(this.database, query, false, null);
        try {
            int idIndex = a_2.d(cursor, "id");
            int itemIdIndex = a_2.d(cursor, "ItemId");
            int headerIndex = a_2.d(cursor, "Header");
            int bodyIndex = a_2.d(cursor, "Body");
            int createTimeIndex = a_2.d(cursor, "CreateTime");
            int validDateIndex = a_2.d(cursor, "ValidDate");
            int wasReadIndex = a_2.d(cursor, "WasRead");
            int vtmKeyIndex = a_2.d(cursor, "VtmKey");
            int isActionIndex = a_2.d(cursor, "IsAction");
            int pictureUrlIndex = a_2.d(cursor, "PictureUrl");
            int versionIndex = a_2.d(cursor, "Version");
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
                // No matching row yields null, so callers must handle null.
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
        this.database.d();
        this.database.e();
        try {
            this.__insertionAdapterOfNewsItem.l(newsItems);
            this.database.A();
        } finally {
            this.database.i();
        }
    }

    @Override
    public void markAsRead(Long newsItemId, String vtmKey) {
        this.database.d();
        k_2 statement = this.__preparedStmtOfMarkAsRead.b();
        if (newsItemId == null) {
            statement.J0(1);
        } else {
            statement.a0(1, newsItemId.longValue());
        }
        if (vtmKey == null) {
            statement.J0(2);
        } else {
            statement.A(2, vtmKey);
        }
        try {
            this.database.e();
            try {
                statement.F();
                this.database.A();
            } finally {
                this.database.i();
            }
        } finally {
            this.__preparedStmtOfMarkAsRead.h(statement);
        }
    }
}
