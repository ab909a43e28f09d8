/*
 * Keeps rows of table_name and updated_at text in data_update_timestamps, using one RoomDatabase
 * for all work. The constructor prepares an insertion adapter, a delete-by-id adapter and three
 * shared statements for the fixed UPDATE and DELETE queries. Each write method runs one of these
 * inside a transaction and commits only on success, and shared statements are released in finally
 * so they can be reused. Reads select either by table_name or every row. getEntity returns null
 * when nothing matches, while getUpdatedAtField turns the same case into an error on its Single.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataUpdateTimestampsDao_Impl implements DataUpdateTimestampsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DataUpdateTimestampEntity> __insertionAdapterOfDataUpdateTimestampEntity;

  private final EntityDeletionOrUpdateAdapter<DataUpdateTimestampEntity> __deletionAdapterOfDataUpdateTimestampEntity;

  // Room pools shared statements: acquire hands one out and release returns it, so each acquire in
  // this class is paired with a release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfEditEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEntities;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDataTimestampEntity;

  public DataUpdateTimestampsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDataUpdateTimestampEntity = new EntityInsertionAdapter<DataUpdateTimestampEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity whose id is still 0 gets an id
        // chosen by SQLite when id is an auto-assigned integer key. Any other id, for example 5,
        // is kept and replaces a conflicting row.
        return "INSERT OR REPLACE INTO `data_update_timestamps` (`id`,`table_name`,`updated_at`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataUpdateTimestampEntity value) {
        // id is a primitive long, so it is bound directly with no null check; 0 is the new-row
        // value that nullif handles above.
        stmt.bindLong(1, value.id);
        if (value.table_name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.table_name);
        }
        if (value.updated_at == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.updated_at);
        }
      }
    };
    this.__deletionAdapterOfDataUpdateTimestampEntity = new EntityDeletionOrUpdateAdapter<DataUpdateTimestampEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only and ignores the entity's other fields, so deleting a row needs an
        // entity that carries that row's real id.
        return "DELETE FROM `data_update_timestamps` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DataUpdateTimestampEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfEditEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is updated_at and placeholder 2 is table_name, the reverse of editEntity's
        // parameter order; editEntity binds them in this order.
        final String _query = "UPDATE data_update_timestamps SET updated_at = ? WHERE table_name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEntities = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row and is used by deleteEntities.
        final String _query = "DELETE FROM data_update_timestamps";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDataTimestampEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row whose table_name matches, so all duplicates under one name are removed
        // together.
        final String _query = "DELETE FROM data_update_timestamps WHERE table_name = ?";
        return _query;
      }
    };
  }

  @Override
  public void addEntity(DataUpdateTimestampEntity dataUpdateTimestampEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Insert and commit happen together; an exception skips setTransactionSuccessful, so the
      // insert is rolled back.
      __insertionAdapterOfDataUpdateTimestampEntity.insert(dataUpdateTimestampEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntity(DataUpdateTimestampEntity... dataUpdateTimestampEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each passed entity by id within one transaction, so either all the deletions
      // commit or none do; an empty argument list deletes nothing.
      __deletionAdapterOfDataUpdateTimestampEntity.handleMultiple(dataUpdateTimestampEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void editEntity(String table_name, String updated_at) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound again on each call; nothing runs until executeUpdateDelete
    // inside the transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfEditEntity.acquire();
    int _argIndex = 1;
    if (updated_at == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, updated_at);
    }
    _argIndex = 2;
    // A null table_name binds NULL, and table_name = NULL is never true in SQL, so no row is
    // updated.
    if (table_name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, table_name);
    }
    __db.beginTransaction();
    try {
      // The affected-row count is discarded. If no row has this table_name, nothing changes and no
      // row is inserted, so addEntity must run first.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfEditEntity.release(_stmt);
    }
  }

  @Override
  public void deleteEntities() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEntities.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEntities.release(_stmt);
    }
  }

  @Override
  public int deleteDataTimestampEntity(String table_name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDataTimestampEntity.acquire();
    int _argIndex = 1;
    if (table_name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, table_name);
    }
    __db.beginTransaction();
    try {
      // Number of rows removed: for example 0 when the name is absent, or 2 if two rows share it.
      // It is captured before commit and returned after the finally block releases the statement.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDataTimestampEntity.release(_stmt);
    }
  }

  @Override
  public DataUpdateTimestampEntity getEntity(String table_name) {
    final String _sql = "SELECT * FROM data_update_timestamps WHERE table_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (table_name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, table_name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final DataUpdateTimestampEntity _result;
      // Only the first row is read, and this query does not fix which row comes first when several
      // share a table name. No match returns null.
      if(_cursor.moveToFirst()) {
        _result = new DataUpdateTimestampEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.table_name = _cursor.getString(_cursorIndexOfTableName);
        _result.updated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<DataUpdateTimestampEntity> getUpdatedAtField(String table_name) {
    final String _sql = "SELECT * FROM data_update_timestamps WHERE table_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (table_name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, table_name);
    }
    // The query runs when the Single is subscribed, not when this method is called, and it runs
    // again on each subscription with the same bound statement. That statement is released in
    // finalize.
    return RxRoom.createSingle(new Callable<DataUpdateTimestampEntity>() {
      @Override
      public DataUpdateTimestampEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final DataUpdateTimestampEntity _result;
          if (_cursor.moveToFirst()) {
            _result = new DataUpdateTimestampEntity();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            _result.table_name = _cursor.getString(_cursorIndexOfTableName);
            _result.updated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so a missing table name becomes an EmptyResultSetException,
          // carrying the SQL text, delivered to onError.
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

  @Override
  public List<DataUpdateTimestampEntity> getEntities() {
    final String _sql = "SELECT * FROM data_update_timestamps";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "table_name");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Sized from the row count, so an empty table yields an empty list rather than null.
      final List<DataUpdateTimestampEntity> _result = new ArrayList<DataUpdateTimestampEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DataUpdateTimestampEntity _item;
        _item = new DataUpdateTimestampEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.table_name = _cursor.getString(_cursorIndexOfTableName);
        _item.updated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
