/*
 * Writes go through one insert-or-replace adapter inside a transaction; both reads query by id and
 * turn the first row back into a profile with readProfile. The profile is stored as Gson JSON
 * without its lastRefresh, which lives in its own column as epoch milliseconds and is put back on
 * read. observeProfile wraps the query in LiveData that re-runs whenever profile_table changes.
 */
package com.bramelia.android.profile;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import models.ProfileResponse;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Room implementation of ProfileDao over profile_table: the id, lastRefresh as epoch ms, and the
 * rest of the profile as its Gson JSON.
 */
public final class ProfileDaoImpl implements ProfileDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertAdapter;

  private final Gson gson = new Gson();

  public ProfileDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<ProfileResponse>(database) {
      @Override
      protected String createQuery() {
        // OR REPLACE on the id primary key makes a second save for the same id overwrite the row
        // instead of failing.
        return "INSERT OR REPLACE INTO `profile_table` (`id`,`lastRefresh`,`profile`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ProfileResponse entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getLastRefresh() == null) {
          // A NULL lastRefresh never satisfies lastRefresh > ? in findProfile, so such a row is
          // only reachable through observeProfile.
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getLastRefresh().getTime());
        }
        // lastRefresh has its own column.
        JsonObject json = gson.toJsonTree(entity).getAsJsonObject();
        json.remove("lastRefresh");
        statement.bindString(3, json.toString());
      }
    };
  }

  @Override
  public void upsertProfile(ProfileResponse profile) {
    database.assertNotSuspendingTransaction();
    // The insert commits only if setTransactionSuccessful was reached; an exception from bind or
    // insert rolls it back.
    database.beginTransaction();
    try {
      insertAdapter.insert(profile);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public ProfileResponse findProfile(int id, Date notBefore) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profile_table WHERE id = ? AND lastRefresh > ? LIMIT 1", 2);
    _statement.bindLong(1, id);
    // Both sides are epoch milliseconds; with notBefore one hour ago, a row refreshed 30 minutes
    // ago is returned and one refreshed two hours ago gives null.
    _statement.bindLong(2, notBefore.getTime());
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      return readProfile(_cursor);
    } finally {
      // The cursor is closed before the statement returns to Room's pool, on success and on a
      // throw alike.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<ProfileResponse> observeProfile(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profile_table WHERE id = ? LIMIT 1", 1);
    _statement.bindLong(1, id);
    // false means the query is not wrapped in a transaction; the callable re-runs each time
    // profile_table is invalidated.
    return database.getInvalidationTracker().createLiveData(new String[]{"profile_table"}, false, new Callable<ProfileResponse>() {
      @Override
      public ProfileResponse call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          return readProfile(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // The statement is reused on every re-query, so it goes back to the pool only here.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The first row as a profile, or null when there is none.
   */
  private ProfileResponse readProfile(Cursor cursor) {
    if (!cursor.moveToFirst()) {
      return null;
    }
    final ProfileResponse _result = gson.fromJson(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "profile")), ProfileResponse.class);
    final int _cursorIndexOfLastRefresh = CursorUtil.getColumnIndexOrThrow(cursor, "lastRefresh");
    // The lastRefresh column is the value that counts, since the stored JSON was written without
    // it.
    _result.setLastRefresh(cursor.isNull(_cursorIndexOfLastRefresh) ? null : new Date(cursor.getLong(_cursorIndexOfLastRefresh)));
    return _result;
  }
}
