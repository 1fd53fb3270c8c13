/*
 * Implements AudioBookDao directly against Room's runtime classes, binding each argument to a
 * SQLite statement and mapping cursor rows back into AudioBook objects. Writes use statements set
 * up once in the constructor: the insertion adapter for whole rows, and shared statements for the
 * position update and the delete by id. Each shared statement is acquired, bound, run inside a
 * transaction and released. Single-value lookups borrow a pooled RoomSQLiteQuery and close the
 * cursor and release the query in finally blocks. The LiveData query instead keeps its bound
 * statement for as long as the observer lives, re-running the same row mapping whenever the table
 * changes.
 */
package app.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.AudioBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class AudioBookDaoImpl implements AudioBookDao {
    /**
     * The Room database that every statement, transaction and invalidation tracker here comes
     * from.
     */
    private final RoomDatabase database;

    /**
     * Writes full AudioBook rows for insertAll, using the statement text and bindings fixed in the
     * constructor.
     */
    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Reusable statement behind updatePosition; SharedSQLiteStatement hands out its compiled
     * statement through acquire and must get it back through release.
     */
    private final SharedSQLiteStatement updatePositionStatement;

    private final SharedSQLiteStatement updateBookmarkStatement;

    /**
     * Reusable statement behind deleteById, following the same acquire and release rule.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Builds the adapters and shared statements up front; Room compiles each createQuery string
     * when the statement is first needed, not here.
     */
    public AudioBookDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<AudioBook>(database) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes any row that conflicts on the primary key or another
                // unique constraint and then writes this one, matching the DAO's REPLACE strategy.
                // nullif turns a key of 0 into NULL, so books whose key is still 0 are not all
                // written onto one shared row 0.
                return "INSERT OR REPLACE INTO `tAudioBooks` (`audiobookPrimaryKey`,`audiobookID`,`s_chaptitle`,`s_remotepath`,`s_audiopath`,`s_currentposition`,`s_totalduration`,`s_bookmarkposition`,`s_totalSubscription`,`s_chapid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioBook value) {
                // Placeholder indexes follow the column list: 1 key, 2 id, 3 title, 4 remote path,
                // 5 audio path, 6 position, 7 duration, 8 bookmarks, 9 subscription, 10 chapter
                // id. Each nullable string is bound as SQL NULL when absent, because bindString
                // does not accept null.
                stmt.bindLong(1, value.primaryKey);
                if (value.audioBookId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.audioBookId);
                }
                if (value.chapterTitle == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.chapterTitle);
                }
                if (value.remotePath == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.remotePath);
                }
                if (value.audioPath == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.audioPath);
                }
                stmt.bindLong(6, value.currentPosition);
                stmt.bindLong(7, value.totalDuration);
                final String _bookmarkJson;
                // Bookmark positions are stored as the string that IntListJson.serializeIntList
                // produces, and a null result becomes SQL NULL; getAudioBookLiveData reverses this
                // with parseIntList.
                _bookmarkJson = com.bramelia.android.audio.IntListJson.serializeIntList(value.bookmarkPosition);
                if (_bookmarkJson == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _bookmarkJson);
                }
                stmt.bindLong(9, value.totalSubscription);
                if (value.chapterId == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.chapterId);
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AudioBook>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `tAudioBooks` WHERE `audiobookPrimaryKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioBook value) {
                stmt.bindLong(1, value.primaryKey);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<AudioBook>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `tAudioBooks` SET `audiobookPrimaryKey` = ?,`audiobookID` = ?,`s_chaptitle` = ?,`s_remotepath` = ?,`s_audiopath` = ?,`s_currentposition` = ?,`s_totalduration` = ?,`s_bookmarkposition` = ?,`s_totalSubscription` = ?,`s_chapid` = ? WHERE `audiobookPrimaryKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioBook value) {
                stmt.bindLong(1, value.primaryKey);
                if (value.audioBookId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.audioBookId);
                }
                if (value.chapterTitle == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.chapterTitle);
                }
                if (value.remotePath == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.remotePath);
                }
                if (value.audioPath == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.audioPath);
                }
                stmt.bindLong(6, value.currentPosition);
                stmt.bindLong(7, value.totalDuration);
                final String _bookmarkJson;
                _bookmarkJson = com.bramelia.android.audio.IntListJson.serializeIntList(value.bookmarkPosition);
                if (_bookmarkJson == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _bookmarkJson);
                }
                stmt.bindLong(9, value.totalSubscription);
                if (value.chapterId == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.chapterId);
                }
                stmt.bindLong(11, value.primaryKey);
            }
        };
        this.updatePositionStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholder 1 is the position and 2 is the duration, the reverse of
                // updatePosition's argument order.
                return "UPDATE tAudioBooks SET s_currentposition=?, s_totalduration=? WHERE audiobookPrimaryKey = ?";
            }
        };
        this.updateBookmarkStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE tAudioBooks SET s_bookmarkposition=? WHERE audiobookPrimaryKey = ?";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every row whose audiobookID matches, not only the first.
                return "DELETE FROM tAudioBooks WHERE audiobookID = ?";
            }
        };
    }

    /**
     * Writes the whole list in one transaction. If any row fails, setTransactionSuccessful is
     * never reached, and endTransaction rolls back every row already inserted in this call. An
     * empty list commits an empty transaction.
     */
    @Override
    public void insertAll(final List<AudioBook> audioBooks) {
        // Room's guard, which throws if this blocking call is made inside a suspending
        // transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(audioBooks);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns how many rows carry the id. COUNT always yields exactly one row, so the result is a
     * number, 0 when nothing matches. A null id binds NULL, and audiobookID = NULL is never true,
     * so it also counts 0.
     */
    @Override
    public Integer countById(final String audioBookId) {
        final String _sql = "SELECT COUNT(audiobookID) FROM tAudioBooks WHERE audiobookID = ?";
        // Borrows a pooled query sized for one argument; the finally block must release it back to
        // the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (audioBookId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, audioBookId);
        }
        this.database.assertNotSuspendingTransaction();
        // Runs outside a transaction, with no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the duration of the first row with this id, or null when no row matches or the
     * column is NULL. When several rows share the id, SQLite decides which row comes first.
     */
    @Override
    public Integer getTotalDuration(final String audioBookId) {
        final String _sql = "SELECT s_totalduration FROM tAudioBooks WHERE audiobookID = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (audioBookId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, audioBookId);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same lookup shape as getTotalDuration, returning the first matching row's chapter id as a
     * string, or null when nothing matches.
     */
    @Override
    public String getChapterId(final String audioBookId) {
        final String _sql = "SELECT s_chapid FROM tAudioBooks WHERE audiobookID = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (audioBookId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, audioBookId);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final String _result;
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes every row with this id inside a transaction. The nested finally blocks keep the
     * order: the transaction ends first, then the shared statement is released even if the delete
     * throws, so later calls can acquire it again.
     */
    @Override
    public void deleteById(final String audioBookId) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByIdStatement.acquire();
        int _argIndex = 1;
        if (audioBookId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, audioBookId);
        }
        try {
            this.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.deleteByIdStatement.release(_stmt);
        }
    }

    /**
     * Binds currentPosition to placeholder 1 and totalDuration to 2 to match the SQL, even though
     * the method takes duration first. For example, updatePosition(300, 45, 7) sets position 45
     * and duration 300 on row 7. A key with no row changes nothing.
     */
    @Override
    public void updatePosition(final int totalDuration, final int currentPosition,
            final int primaryKey) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.updatePositionStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, currentPosition);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, totalDuration);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, primaryKey);
        try {
            this.database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updatePositionStatement.release(_stmt);
        }
    }

    /**
     * Returns LiveData that re-runs the query on Room's background executor each time Room reports
     * a change to tAudioBooks, emitting a fresh list each time. The callable captures the bound
     * statement and reuses it on every run, so the statement is released only when the callable is
     * finalized, not after each query.
     */
    @Override
    public LiveData getAudioBookLiveData(final String audioBookId) {
        final String _sql = "SELECT * FROM tAudioBooks WHERE audiobookID = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (audioBookId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, audioBookId);
        }
        // false means the query runs outside a transaction; the table name array tells the tracker
        // which changes trigger a re-run.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"tAudioBooks"}, false, new Callable<List<AudioBook>>() {
            @Override
            public List<AudioBook> call() throws Exception {
                final Cursor _cursor = DBUtil.query(AudioBookDaoImpl.this.database, _statement, false, null);
                try {
                    // Column positions are looked up by name on each run; a missing column throws
                    // instead of reading the wrong index.
                    final int _cursorIndexOfPrimaryKey = CursorUtil.getColumnIndexOrThrow(_cursor, "audiobookPrimaryKey");
                    final int _cursorIndexOfAudioBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "audiobookID");
                    final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "s_chaptitle");
                    final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "s_remotepath");
                    final int _cursorIndexOfAudioPath = CursorUtil.getColumnIndexOrThrow(_cursor, "s_audiopath");
                    final int _cursorIndexOfCurrentPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "s_currentposition");
                    final int _cursorIndexOfTotalDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "s_totalduration");
                    final int _cursorIndexOfBookmarkPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "s_bookmarkposition");
                    final int _cursorIndexOfTotalSubscription = CursorUtil.getColumnIndexOrThrow(_cursor, "s_totalSubscription");
                    final int _cursorIndexOfChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_chapid");
                    // Presized to the row count; an id with no rows yields an empty list, not
                    // null.
                    final List<AudioBook> _result = new ArrayList<AudioBook>(_cursor.getCount());
                    // Starting before the first row, moveToNext visits every row in the order
                    // SQLite returns them.
                    while (_cursor.moveToNext()) {
                        final AudioBook _item;
                        _item = new AudioBook();
                        _item.primaryKey = _cursor.getInt(_cursorIndexOfPrimaryKey);
                        if (_cursor.isNull(_cursorIndexOfAudioBookId)) {
                            _item.audioBookId = null;
                        } else {
                            _item.audioBookId = _cursor.getString(_cursorIndexOfAudioBookId);
                        }
                        if (_cursor.isNull(_cursorIndexOfChapterTitle)) {
                            _item.chapterTitle = null;
                        } else {
                            _item.chapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
                        }
                        if (_cursor.isNull(_cursorIndexOfRemotePath)) {
                            _item.remotePath = null;
                        } else {
                            _item.remotePath = _cursor.getString(_cursorIndexOfRemotePath);
                        }
                        if (_cursor.isNull(_cursorIndexOfAudioPath)) {
                            _item.audioPath = null;
                        } else {
                            _item.audioPath = _cursor.getString(_cursorIndexOfAudioPath);
                        }
                        _item.currentPosition = _cursor.getInt(_cursorIndexOfCurrentPosition);
                        _item.totalDuration = _cursor.getInt(_cursorIndexOfTotalDuration);
                        final String _bookmarkJson;
                        if (_cursor.isNull(_cursorIndexOfBookmarkPosition)) {
                            _bookmarkJson = null;
                        } else {
                            _bookmarkJson = _cursor.getString(_cursorIndexOfBookmarkPosition);
                        }
                        // parseIntList receives null when the column is NULL, mirroring how bind
                        // stores a null serialization.
                        _item.bookmarkPosition = com.bramelia.android.audio.IntListJson.parseIntList(_bookmarkJson);
                        _item.totalSubscription = _cursor.getLong(_cursorIndexOfTotalSubscription);
                        if (_cursor.isNull(_cursorIndexOfChapterId)) {
                            _item.chapterId = null;
                        } else {
                            _item.chapterId = _cursor.getString(_cursorIndexOfChapterId);
                        }
                        // Runs after every column is copied, so whatever fillDerived computes sees
                        // the loaded values.
                        _item.fillDerived();
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the pooled query to its pool only once the callable is garbage collected,
            // because each re-run needs it still bound.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Reports that this DAO needs no registered type converters; bookmark conversion is called
     * inline in bind and in the LiveData row mapping.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
