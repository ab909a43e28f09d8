/*
 * Implements the settings DAO on a Room database. One insert adapter and one shared delete
 * statement are built once in the constructor and reused, while each read acquires its own SELECT
 * * query and passes the cursor to __entityCursorConverter. The plain read and the insert run on
 * the calling thread. The delete and the Rx read run only when their Single is subscribed. The
 * LiveData read reruns whenever the invalidation tracker reports a change to user_settings. On an
 * empty table the plain and LiveData reads give null, and the Rx read fails with
 * EmptyResultSetException.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;

import io.reactivex.Single;

import java.util.concurrent.Callable;

/**
 * DAO over the user_settings table; reads take the first row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserSettingsDao_Impl implements UserSettingsDao {
  // The database every statement here runs against; both helpers built in the constructor are
  // bound to it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserSettingsEntity> __insertionAdapterOfUserSettingsEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSettings;

  public UserSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused by every addUserSettings call.
    this.__insertionAdapterOfUserSettingsEntity = new EntityInsertionAdapter<UserSettingsEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row whose id is already stored overwrite that row instead of
        // failing. Example: with id "a" stored, inserting id "a" still leaves one row, but
        // inserting id "b" leaves two, and the reads then take whichever row the cursor returns
        // first.
        return "INSERT OR REPLACE INTO `user_settings` (`id`,`audible_sound`,`audible_alarm_delay`,`silent_alarm_delay`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserSettingsEntity value) {
        // Bind indexes follow the column order in the query: 1 id, 2 audible_sound, 3 and 4 the
        // two delays. A null string is bound as SQL NULL instead of being passed to bindString.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getAudible_sound() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAudible_sound());
        }
        // The delays are bound as doubles; the converter reads them back with getFloat.
        stmt.bindDouble(3, value.getAudible_alarm_delay());
        stmt.bindDouble(4, value.getSilent_alarm_delay());
      }
    };
    // The statement is compiled once; acquire hands it out and release returns it so the next
    // delete can reuse it.
    this.__preparedStmtOfDeleteAllSettings = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user_settings";
        return _query;
      }
    };
  }

  @Override
  public void addUserSettings(final UserSettingsEntity settings) {
    // Runs synchronously; the transaction makes the insert commit as a unit.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserSettingsEntity.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      // If insert throws, setTransactionSuccessful is skipped and ending the transaction rolls the
      // insert back.
      __db.endTransaction();
    }
  }

  @Override
  public Single<Integer> deleteAllSettings() {
    // Nothing is deleted until the Single is subscribed, and each subscription runs the delete
    // again.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSettings.acquire();
        __db.beginTransaction();
        try {
          // The count of deleted rows, e.g. 1 when one settings row was stored and 0 on an empty
          // table.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // Released in finally so the shared statement goes back for reuse even when the delete
          // throws.
          __preparedStmtOfDeleteAllSettings.release(_stmt);
        }
      }
    });
  }

  @Override
  public UserSettingsEntity getUserSettings() {
    final String _sql = "SELECT * FROM user_settings";
    // Zero bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor and the query are released in finally whether the converter returns or throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __entityCursorConverter(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<UserSettingsEntity> getUserSettingsLiveData() {
    final String _sql = "SELECT * FROM user_settings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches user_settings, and each change to that table reruns the callable so
    // observers get the fresh row or null.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user_settings"}, false, new Callable<UserSettingsEntity>() {
      @Override
      public UserSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __entityCursorConverter(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is reused across every rerun, so it is released only when the callable itself
        // is finalized, not after each run.
        _statement.release();
      }
    });
  }

  @Override
  public Single<UserSettingsEntity> getUserSettingsRx() {
    final String _sql = "SELECT * FROM user_settings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<UserSettingsEntity>() {
      @Override
      public UserSettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final UserSettingsEntity _result = __entityCursorConverter(_cursor);
          // An empty table becomes an error, because an RxJava Single cannot emit null.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Maps the first row, or returns null when there is none.
  private static UserSettingsEntity __entityCursorConverter(Cursor _cursor) {
    if (!_cursor.moveToFirst()) {
      return null;
    }
    final UserSettingsEntity _result = new UserSettingsEntity();
    // Columns are looked up by name, so the order of SELECT * does not matter; a missing column
    // throws.
    _result.setId(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
    _result.setAudible_sound(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "audible_sound")));
    // getFloat narrows the value that was bound as a double.
    _result.setAudible_alarm_delay(_cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "audible_alarm_delay")));
    _result.setSilent_alarm_delay(_cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "silent_alarm_delay")));
    return _result;
  }
}
