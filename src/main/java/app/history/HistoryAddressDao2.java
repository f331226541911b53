/*
 * Stores and reads HistoryAddresses rows through Room for the HistoryAddressDao interface, mapping
 * each HistoryAddress to fourteen columns and back. The constructor builds the insert, delete and
 * update statements once and keeps them in final fields. Each write runs its statement inside a
 * database transaction that commits only if the statement finishes without throwing. Each read
 * acquires a pooled query, copies every cursor row field by field into a new HistoryAddress, then
 * closes the cursor and releases the query in a finally block. Whether Name is NULL splits rows
 * into a named group and an unnamed group, which clear, deleteById and most queries set or test.
 */
package app.history;

import android.database.Cursor;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import app.converters.DateConverter;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Every public method runs synchronously on the calling thread and blocks until SQLite has
 * finished.
 */
public final class HistoryAddressDao2 implements HistoryAddressDao {
    /**
     * The one database that every adapter, shared statement and query in this class is bound to.
     * All transactions begin and end on it.
     */
    private final RoomDatabase __db;

    /**
     * Used by delete. It removes a row by matching only the entity's id, so the other fields of
     * the passed object play no part.
     */
    private final EntityDeletionOrUpdateAdapter<HistoryAddress> __deletionAdapterOfHistoryAddress;

    /**
     * Used by insert and insertAll. Its statement replaces a conflicting row instead of failing,
     * so writing an address that already exists overwrites it.
     */
    private final EntityInsertionAdapter<HistoryAddress> __insertionAdapterOfHistoryAddress;

    /**
     * Used only by insertNew. Its statement aborts on a constraint conflict, so it adds rows but
     * never overwrites one.
     */
    private final EntityInsertionAdapter<HistoryAddress> __insertionAdapterOfHistoryAddress_1;

    /**
     * The reusable UPDATE statement behind addAddress. In spite of that method's name, it changes
     * an existing row by id and never creates one.
     */
    private final SharedSQLiteStatement __preparedStmtOfAddAddress;

    /**
     * The reusable statement behind clear. It blanks Name on every row and removes none.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    /**
     * The reusable statement behind deleteById. It blanks Name on a single row and leaves the row
     * in place.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    /**
     * Only builds the adapters and statements. No SQL is compiled or run here; each statement
     * compiles its query the first time it is used.
     */
    public HistoryAddressDao2(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHistoryAddress = new EntityInsertionAdapter<HistoryAddress>(__db) {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE: if the new row clashes with an existing row on the primary
                // key or a unique constraint, SQLite deletes the old row and writes this one. The
                // fourteen placeholders follow the column list, and bind below fills them by
                // position.
                return "INSERT OR REPLACE INTO `HistoryAddresses` (`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`,`IsCleanPoi`,`CleanCity`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement, final HistoryAddress value) {
                // A null id is bound as SQL NULL, so the table definition decides the key. A
                // non-null id targets that exact row, and under REPLACE it overwrites any row that
                // already has that id.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getSubtitle());
                }
                if (value.getEntranceNumber() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEntranceNumber());
                }
                // Lat and Lon are primitives on the entity, so they are bound with no null branch
                // and always hold a number.
                statement.bindDouble(5, value.getLat());
                statement.bindDouble(6, value.getLon());
                if (value.getObtainedFrom() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getObtainedFrom());
                }
                // Count is bound as a long even though it is read back with getInt, so values
                // above the int range are outside what this mapping round-trips.
                statement.bindLong(8, value.getCount());
                // The Date is turned into a Long through DateConverter. Whenever that gives null,
                // column 9 is stored as SQL NULL.
                final Long _tmp = DateConverter.toTimestamp(value.getLastTripDate());
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp);
                }
                if (value.getHash() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getHash());
                }
                if (value.getName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getName());
                }
                // IsPoi and IsCleanPoi are plain ints bound as integers. The code does not limit
                // them to 0 or 1.
                statement.bindLong(12, value.getIsPoi());
                statement.bindLong(13, value.getIsCleanPoi());
                if (value.getCleanCity() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getCleanCity());
                }
            }
        };
        this.__insertionAdapterOfHistoryAddress_1 = new EntityInsertionAdapter<HistoryAddress>(__db) {
            @Override
            protected String createQuery() {
                // INSERT OR ABORT: a conflicting key makes the statement throw and undo its own
                // change, so insertNew fails instead of replacing an existing row.
                return "INSERT OR ABORT INTO `HistoryAddresses` (`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`,`IsCleanPoi`,`CleanCity`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement, final HistoryAddress value) {
                // Binding matches the REPLACE adapter position by position. If a column is added
                // or reordered, both adapters and the column lists in both queries must change
                // together.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getSubtitle());
                }
                if (value.getEntranceNumber() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEntranceNumber());
                }
                statement.bindDouble(5, value.getLat());
                statement.bindDouble(6, value.getLon());
                if (value.getObtainedFrom() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getObtainedFrom());
                }
                statement.bindLong(8, value.getCount());
                final Long _tmp = DateConverter.toTimestamp(value.getLastTripDate());
                if (_tmp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp);
                }
                if (value.getHash() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getHash());
                }
                if (value.getName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getName());
                }
                statement.bindLong(12, value.getIsPoi());
                statement.bindLong(13, value.getIsCleanPoi());
                if (value.getCleanCity() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getCleanCity());
                }
            }
        };
        this.__deletionAdapterOfHistoryAddress = new EntityDeletionOrUpdateAdapter<HistoryAddress>(__db) {
            @Override
            protected String createQuery() {
                // Deletion matches only on id. Two HistoryAddress objects with the same id remove
                // the same row whatever their other fields hold.
                return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement, final HistoryAddress value) {
                // With a null id the WHERE clause becomes id = NULL, which is never true in SQL,
                // so no row is deleted and no error is raised.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }
        };
        this.__preparedStmtOfAddAddress = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets eleven columns and matches on id, twelve parameters in all. IsCleanPoi and
                // CleanCity are not in the SET list and keep their values. The parameter order
                // here differs from the insert order: isPoi is parameter 10 and Name is parameter
                // 11.
                final String _query = "UPDATE HistoryAddresses SET Title = ?, Subtitle = ?, Entrance = ?, Lat = ?, Lon = ?, ObtainedFrom = ?, Count = ?, LastTripDate = ?, Hash = ?, isPoi = ?,Name = ? WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Without a WHERE clause this touches every row. Afterwards getRecent returns an
                // empty list and getAll returns every row in the table.
                final String _query = "UPDATE HistoryAddresses SET Name = NULL";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The row stays in the table with Name set to NULL. It then drops out of getRecent
                // and the named part of getHistory and appears in getAll instead.
                final String _query = "UPDATE HistoryAddresses SET Name = NULL WHERE id = ?";
                return _query;
            }
        };
    }

    /**
     * Returns the shared immutable empty list as a raw List. Adding to the result throws
     * UnsupportedOperationException.
     */
    public static List getEmptyList() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final HistoryAddress... addresses) {
        // Room's check that this blocking call is not made from inside a suspending,
        // coroutine-based transaction. It throws when that rule is broken.
        __db.assertNotSuspendingTransaction();
        // All rows from the varargs are written in one transaction, so if one insert throws, none
        // of the earlier rows in the same call are kept.
        __db.beginTransaction();
        try {
            // Runs the REPLACE statement once per element. An empty array runs nothing and commits
            // an empty transaction.
            __insertionAdapterOfHistoryAddress.insert(addresses);
            // The commit is marked only after every element has been written. An exception skips
            // this line, and endTransaction then rolls back.
            __db.setTransactionSuccessful();
        } finally {
            // Runs whether or not the inserts succeeded, so the transaction is always closed and
            // the connection is not left holding it.
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<HistoryAddress> addresses) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Same atomic behaviour as insert, but for a List. An empty list writes nothing.
            __insertionAdapterOfHistoryAddress.insert(addresses);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertNew(final HistoryAddress address) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A key conflict makes this throw. The exception passes out of the method after
            // endTransaction rolls back, so the caller must handle it.
            __insertionAdapterOfHistoryAddress_1.insert(address);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final HistoryAddress history) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the DELETE for the entity's id. A missing id or a null id leaves the
            // table unchanged without an error.
            __deletionAdapterOfHistoryAddress.handle(history);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void addAddress(final String title, final String subtitle, final String entranceNumber,
                           final double lat, final double lon, final String obtainedFrom, final int count, final Date lastTripDate,
                           final String hash, final String name, final int isPoi, final int id) {
        __db.assertNotSuspendingTransaction();
        // Takes the shared compiled statement. It is handed back in the outer finally below so the
        // next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfAddAddress.acquire();
        int _argIndex = 1;
        // Nullable strings become SQL NULL, so passing null clears that column instead of keeping
        // its old value.
        if (title == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, title);
        }
        _argIndex = 2;
        if (subtitle == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, subtitle);
        }
        _argIndex = 3;
        if (entranceNumber == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, entranceNumber);
        }
        _argIndex = 4;
        // Lat and Lon take parameters 4 and 5, the same place they hold in the SET clause.
        _stmt.bindDouble(_argIndex, lat);
        _argIndex = 5;
        _stmt.bindDouble(_argIndex, lon);
        _argIndex = 6;
        if (obtainedFrom == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, obtainedFrom);
        }
        _argIndex = 7;
        // Parameter 7 overwrites Count with the given value. No increment is done here, so the
        // caller must pass the new total.
        _stmt.bindLong(_argIndex, count);
        _argIndex = 8;
        // Converted with DateConverter just as the insert adapters do, so dates written here read
        // back through the same toDate path.
        final Long _tmp = DateConverter.toTimestamp(lastTripDate);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 9;
        if (hash == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, hash);
        }
        // Parameter 10 is isPoi and parameter 11 is Name, following the SET clause. Swapping these
        // two indices would store the flag in Name.
        _argIndex = 10;
        _stmt.bindLong(_argIndex, isPoi);
        _argIndex = 11;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        _argIndex = 12;
        // The id is an int here, while deleteById and getById take a long.
        _stmt.bindLong(_argIndex, id);
        try {
            __db.beginTransaction();
            try {
                // Returns the number of rows changed, which is ignored. An id that matches no row
                // changes nothing and raises no error.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // The release sits in an outer finally, so the statement is returned even if the
            // transaction throws.
            __preparedStmtOfAddAddress.release(_stmt);
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
            __db.beginTransaction();
            try {
                // Runs in a transaction like the other writes. A failure part way leaves every
                // Name as it was.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public void deleteById(final long addressId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The long id is bound straight into the single WHERE parameter. There are no other
        // parameters.
        _stmt.bindLong(_argIndex, addressId);
        try {
            __db.beginTransaction();
            try {
                // Clears Name on at most one row, since id identifies the row. An unknown id
                // changes nothing.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public List<HistoryAddress> getHistory() {
        // Returns at most one row whose Name is set, followed by every row whose Name is NULL.
        // There is no ORDER BY, so which named row is picked is up to SQLite. Example: three named
        // rows and five unnamed rows give a list of 1 + 5 = 6.
        final String _sql = "SELECT * FROM (SELECT * FROM historyaddresses WHERE Name IS NOT NULL LIMIT 1) UNION ALL SELECT * FROM historyaddresses WHERE Name IS NULL";
        // Acquires a pooled query with zero arguments, since this SQL has no placeholders. It is
        // handed back in the finally below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal, so the
        // cursor reads straight from the database until it is closed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Looks up each column's index once, before the loop. A missing column throws here,
            // before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfEntranceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfObtainedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfLastTripDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfIsPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsPoi");
            final int _cursorIndexOfIsCleanPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsCleanPoi");
            final int _cursorIndexOfCleanCity = CursorUtil.getColumnIndexOrThrow(_cursor, "CleanCity");
            // The list is sized to the cursor's row count, so an empty table returns an empty
            // list, never null.
            final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryAddress _item;
                _item = new HistoryAddress();
                final Integer _tmpId;
                // The id comes back as a nullable Integer. A NULL column leaves the entity's id
                // null instead of 0.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                    _tmpSubtitle = null;
                } else {
                    _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                }
                _item.setSubtitle(_tmpSubtitle);
                final String _tmpEntranceNumber;
                if (_cursor.isNull(_cursorIndexOfEntranceNumber)) {
                    _tmpEntranceNumber = null;
                } else {
                    _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
                }
                _item.setEntranceNumber(_tmpEntranceNumber);
                final double _tmpLat;
                // Lat, Lon, Count, IsPoi and IsCleanPoi are read without a null check, because the
                // entity stores them as primitives.
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _item.setLat(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _item.setLon(_tmpLon);
                final String _tmpObtainedFrom;
                if (_cursor.isNull(_cursorIndexOfObtainedFrom)) {
                    _tmpObtainedFrom = null;
                } else {
                    _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                }
                _item.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _item.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                // A NULL LastTripDate reaches DateConverter.toDate as a null Long, and the entity
                // gets whatever that returns.
                _tmpLastTripDate = DateConverter.toDate(_tmp);
                _item.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                } else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                _item.setHash(_tmpHash);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final int _tmpIsPoi;
                _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
                _item.setIsPoi(_tmpIsPoi);
                final int _tmpIsCleanPoi;
                _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
                _item.setIsCleanPoi(_tmpIsCleanPoi);
                final String _tmpCleanCity;
                if (_cursor.isNull(_cursorIndexOfCleanCity)) {
                    _tmpCleanCity = null;
                } else {
                    _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
                }
                _item.setCleanCity(_tmpCleanCity);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor first and then releasing the pooled query frees both even if
            // mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<HistoryAddress> getRecent() {
        // Returns every row whose Name is set, in whatever order SQLite gives them. It returns all
        // such rows, while getHistory keeps only one.
        final String _sql = "SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Same unordered, uncopied cursor path as getHistory. Rows left with Name NULL by clear or
        // deleteById are not read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfEntranceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfObtainedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfLastTripDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfIsPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsPoi");
            final int _cursorIndexOfIsCleanPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsCleanPoi");
            final int _cursorIndexOfCleanCity = CursorUtil.getColumnIndexOrThrow(_cursor, "CleanCity");
            // An empty list comes back when no row has a Name, for example right after clear.
            final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryAddress _item;
                _item = new HistoryAddress();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                // Each item is a new HistoryAddress. Changing one does not touch the database
                // until it is written back through insert or addAddress.
                _item.setId(_tmpId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                    _tmpSubtitle = null;
                } else {
                    _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                }
                _item.setSubtitle(_tmpSubtitle);
                final String _tmpEntranceNumber;
                if (_cursor.isNull(_cursorIndexOfEntranceNumber)) {
                    _tmpEntranceNumber = null;
                } else {
                    _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
                }
                _item.setEntranceNumber(_tmpEntranceNumber);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _item.setLat(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _item.setLon(_tmpLon);
                final String _tmpObtainedFrom;
                if (_cursor.isNull(_cursorIndexOfObtainedFrom)) {
                    _tmpObtainedFrom = null;
                } else {
                    _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                }
                _item.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _item.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.toDate(_tmp);
                _item.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                } else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                _item.setHash(_tmpHash);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final int _tmpIsPoi;
                _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
                _item.setIsPoi(_tmpIsPoi);
                final int _tmpIsCleanPoi;
                _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
                _item.setIsCleanPoi(_tmpIsCleanPoi);
                final String _tmpCleanCity;
                if (_cursor.isNull(_cursorIndexOfCleanCity)) {
                    _tmpCleanCity = null;
                } else {
                    _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
                }
                _item.setCleanCity(_tmpCleanCity);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoryAddress getByHash(final String hash) {
        // LIMIT 1 returns a single row even if several rows share the same Hash. Which of them
        // comes back is left to SQLite.
        final String _sql = "SELECT * FROM HistoryAddresses where Hash = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null hash binds NULL, and Hash = NULL is never true in SQL, so the method returns null
        // instead of matching rows whose Hash is NULL.
        if (hash == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, hash);
        }
        // The check runs after binding, so a forbidden call fails before any query is sent.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfEntranceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfObtainedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfLastTripDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfIsPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsPoi");
            final int _cursorIndexOfIsCleanPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsCleanPoi");
            final int _cursorIndexOfCleanCity = CursorUtil.getColumnIndexOrThrow(_cursor, "CleanCity");
            final HistoryAddress _result;
            // Reads only the first row. A cursor with no rows skips straight to the null result.
            if (_cursor.moveToFirst()) {
                _result = new HistoryAddress();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _result.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                    _tmpSubtitle = null;
                } else {
                    _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                }
                _result.setSubtitle(_tmpSubtitle);
                final String _tmpEntranceNumber;
                if (_cursor.isNull(_cursorIndexOfEntranceNumber)) {
                    _tmpEntranceNumber = null;
                } else {
                    _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
                }
                _result.setEntranceNumber(_tmpEntranceNumber);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _result.setLat(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _result.setLon(_tmpLon);
                final String _tmpObtainedFrom;
                if (_cursor.isNull(_cursorIndexOfObtainedFrom)) {
                    _tmpObtainedFrom = null;
                } else {
                    _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                }
                _result.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _result.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.toDate(_tmp);
                _result.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                } else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                _result.setHash(_tmpHash);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result.setName(_tmpName);
                final int _tmpIsPoi;
                _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
                _result.setIsPoi(_tmpIsPoi);
                final int _tmpIsCleanPoi;
                _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
                _result.setIsCleanPoi(_tmpIsCleanPoi);
                final String _tmpCleanCity;
                if (_cursor.isNull(_cursorIndexOfCleanCity)) {
                    _tmpCleanCity = null;
                } else {
                    _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
                }
                _result.setCleanCity(_tmpCleanCity);
            } else {
                // No matching row gives null, so callers must check for it before using the
                // result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<HistoryAddress> findByText(final String text) {
        // Like getHistory, but both halves keep only rows whose Subtitle equals text exactly.
        // Example: for text X, two named rows and four unnamed rows with Subtitle X give 1 + 4 = 5
        // rows. A null text matches nothing and gives an empty list.
        final String _sql = "SELECT * FROM (SELECT * FROM historyaddresses WHERE Name IS NOT NULL AND Subtitle = ? LIMIT 1) UNION ALL SELECT * FROM historyaddresses WHERE Name IS NULL AND Subtitle = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The same text is bound to both placeholders: parameter 1 filters the named half and
        // parameter 2 filters the unnamed half.
        if (text == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, text);
        }
        _argIndex = 2;
        // If this second binding were left out, parameter 2 would have no value and the unnamed
        // half would not filter on Subtitle.
        if (text == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, text);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfEntranceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfObtainedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfLastTripDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfIsPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsPoi");
            final int _cursorIndexOfIsCleanPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsCleanPoi");
            final int _cursorIndexOfCleanCity = CursorUtil.getColumnIndexOrThrow(_cursor, "CleanCity");
            // The list holds the single named row first, if there is one, and then the unnamed
            // rows, following the UNION ALL order.
            final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryAddress _item;
                _item = new HistoryAddress();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                    _tmpSubtitle = null;
                } else {
                    _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                }
                _item.setSubtitle(_tmpSubtitle);
                final String _tmpEntranceNumber;
                if (_cursor.isNull(_cursorIndexOfEntranceNumber)) {
                    _tmpEntranceNumber = null;
                } else {
                    _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
                }
                _item.setEntranceNumber(_tmpEntranceNumber);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _item.setLat(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _item.setLon(_tmpLon);
                final String _tmpObtainedFrom;
                if (_cursor.isNull(_cursorIndexOfObtainedFrom)) {
                    _tmpObtainedFrom = null;
                } else {
                    _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                }
                _item.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _item.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.toDate(_tmp);
                _item.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                } else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                _item.setHash(_tmpHash);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final int _tmpIsPoi;
                _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
                _item.setIsPoi(_tmpIsPoi);
                final int _tmpIsCleanPoi;
                _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
                _item.setIsCleanPoi(_tmpIsCleanPoi);
                final String _tmpCleanCity;
                if (_cursor.isNull(_cursorIndexOfCleanCity)) {
                    _tmpCleanCity = null;
                } else {
                    _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
                }
                _item.setCleanCity(_tmpCleanCity);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<HistoryAddress> getAll() {
        // Returns only rows whose Name is NULL, so named rows are left out. After clear this is
        // every row in the table.
        final String _sql = "SELECT * FROM HistoryAddresses WHERE Name IS NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfEntranceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfObtainedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfLastTripDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfIsPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsPoi");
            final int _cursorIndexOfIsCleanPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsCleanPoi");
            final int _cursorIndexOfCleanCity = CursorUtil.getColumnIndexOrThrow(_cursor, "CleanCity");
            // Sized from the cursor count. No rows with a NULL Name gives an empty list.
            final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HistoryAddress _item;
                _item = new HistoryAddress();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _item.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                    _tmpSubtitle = null;
                } else {
                    _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                }
                _item.setSubtitle(_tmpSubtitle);
                final String _tmpEntranceNumber;
                if (_cursor.isNull(_cursorIndexOfEntranceNumber)) {
                    _tmpEntranceNumber = null;
                } else {
                    _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
                }
                _item.setEntranceNumber(_tmpEntranceNumber);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _item.setLat(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _item.setLon(_tmpLon);
                final String _tmpObtainedFrom;
                if (_cursor.isNull(_cursorIndexOfObtainedFrom)) {
                    _tmpObtainedFrom = null;
                } else {
                    _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                }
                _item.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _item.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.toDate(_tmp);
                _item.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                } else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                _item.setHash(_tmpHash);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final int _tmpIsPoi;
                _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
                _item.setIsPoi(_tmpIsPoi);
                final int _tmpIsCleanPoi;
                _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
                _item.setIsCleanPoi(_tmpIsCleanPoi);
                final String _tmpCleanCity;
                if (_cursor.isNull(_cursorIndexOfCleanCity)) {
                    _tmpCleanCity = null;
                } else {
                    _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
                }
                _item.setCleanCity(_tmpCleanCity);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public HistoryAddress getById(final long addressId) {
        // There is no LIMIT, but moveToFirst below reads one row. With id as the key, at most one
        // row can match.
        final String _sql = "SELECT * FROM HistoryAddresses WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The long id is bound directly. Its value is not checked before the query runs.
        _statement.bindLong(_argIndex, addressId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfEntranceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfObtainedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfLastTripDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final int _cursorIndexOfIsPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsPoi");
            final int _cursorIndexOfIsCleanPoi = CursorUtil.getColumnIndexOrThrow(_cursor, "IsCleanPoi");
            final int _cursorIndexOfCleanCity = CursorUtil.getColumnIndexOrThrow(_cursor, "CleanCity");
            final HistoryAddress _result;
            // An id that is not in the table leaves the cursor empty, and the method returns null.
            if (_cursor.moveToFirst()) {
                _result = new HistoryAddress();
                final Integer _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _result.setTitle(_tmpTitle);
                final String _tmpSubtitle;
                if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                    _tmpSubtitle = null;
                } else {
                    _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                }
                _result.setSubtitle(_tmpSubtitle);
                final String _tmpEntranceNumber;
                if (_cursor.isNull(_cursorIndexOfEntranceNumber)) {
                    _tmpEntranceNumber = null;
                } else {
                    _tmpEntranceNumber = _cursor.getString(_cursorIndexOfEntranceNumber);
                }
                _result.setEntranceNumber(_tmpEntranceNumber);
                final double _tmpLat;
                _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                _result.setLat(_tmpLat);
                final double _tmpLon;
                _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
                _result.setLon(_tmpLon);
                final String _tmpObtainedFrom;
                if (_cursor.isNull(_cursorIndexOfObtainedFrom)) {
                    _tmpObtainedFrom = null;
                } else {
                    _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
                }
                _result.setObtainedFrom(_tmpObtainedFrom);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _result.setCount(_tmpCount);
                final Date _tmpLastTripDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
                }
                _tmpLastTripDate = DateConverter.toDate(_tmp);
                _result.setLastTripDate(_tmpLastTripDate);
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                } else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                _result.setHash(_tmpHash);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result.setName(_tmpName);
                final int _tmpIsPoi;
                _tmpIsPoi = _cursor.getInt(_cursorIndexOfIsPoi);
                _result.setIsPoi(_tmpIsPoi);
                final int _tmpIsCleanPoi;
                _tmpIsCleanPoi = _cursor.getInt(_cursorIndexOfIsCleanPoi);
                _result.setIsCleanPoi(_tmpIsCleanPoi);
                final String _tmpCleanCity;
                if (_cursor.isNull(_cursorIndexOfCleanCity)) {
                    _tmpCleanCity = null;
                } else {
                    _tmpCleanCity = _cursor.getString(_cursorIndexOfCleanCity);
                }
                _result.setCleanCity(_tmpCleanCity);
            } else {
                // Callers get null for a missing id, not an exception.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
