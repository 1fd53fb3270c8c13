/*
 * Implements PictureDao directly on Room's runtime classes. Saves bind the four columns of
 * profile_picture_table through an insertion adapter inside a transaction. Reads hand a query to
 * Room's invalidation tracker, which re-runs it and pushes a fresh ProfilePictureResponse, or
 * null, whenever that table changes.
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

import models.ProfilePictureResponse;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PictureDaoImpl implements PictureDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertAdapter;

  public PictureDaoImpl(RoomDatabase database) {
    this.database = database;
    // Builds the INSERT OR REPLACE statement that savePicture uses, so saving a row whose id
    // already exists overwrites the old row instead of failing.
    this.insertAdapter = new EntityInsertionAdapter<ProfilePictureResponse>(database) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `profile_picture_table` (`photo`,`status`,`error`,`id`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ProfilePictureResponse entity) {
        // Placeholders are 1-based and follow the column order in createQuery; a null string is
        // bound as SQL NULL.
        if (entity.getPhoto() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getPhoto());
        }

        if (entity.getStatus() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getStatus());
        }

        if (entity.getError() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getError());
        }

        // The entity's user id fills the id column, which is the key getPicture looks up.
        statement.bindLong(4, entity.getUserId());
      }
    };
  }

  @Override
  public void savePicture(ProfilePictureResponse pictureResponse) {
    // The explicit transaction commits only if insert returns normally; if it throws,
    // endTransaction in the finally block rolls the insert back.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertAdapter.insert(pictureResponse);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<ProfilePictureResponse> getPicture(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profile_picture_table WHERE id = ? LIMIT 1", 1);
    _statement.bindLong(1, id);
    // false means the query runs outside a transaction; the callable runs off the main thread
    // while the LiveData is active, and again each time profile_picture_table is invalidated.
    return database.getInvalidationTracker().createLiveData(new String[]{"profile_picture_table"}, false, new Callable<ProfilePictureResponse>() {
      @Override
      public ProfilePictureResponse call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final ProfilePictureResponse _result;
          // With no matching row the LiveData emits null, which observers must handle; LIMIT 1
          // means at most one row is read.
          if(_cursor.moveToFirst()) {
            _result = new ProfilePictureResponse();
            final String _tmpPhoto;
            if (_cursor.isNull(_cursorIndexOfPhoto)) {
              _tmpPhoto = null;
            } else {
              _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
            }
            _result.setPhoto(_tmpPhoto);
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            _result.setStatus(_tmpStatus);
            final String _tmpError;
            if (_cursor.isNull(_cursorIndexOfError)) {
              _tmpError = null;
            } else {
              _tmpError = _cursor.getString(_cursorIndexOfError);
            }
            _result.setError(_tmpError);
            _result.setUserId(_cursor.getInt(_cursorIndexOfUserId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement once the callable is garbage-collected, which happens after
        // the LiveData is no longer referenced.
        _statement.release();
      }
    });
  }

  /**
   * No type converters are needed because every column is a string or an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
