/*
 * Stores and reads rows of the my_devices SQLite table through Room, turning each row into a
 * MyDevicesEntity and back. Writes use three statement objects built once in the constructor: an
 * insert-or-replace adapter, a delete-all statement and a connection-status update. Each write
 * runs inside a database transaction, and the delete and the update run only when their returned
 * Single is subscribed. Reads build a RoomSQLiteQuery on each call and copy the cursor into
 * entities column by column. They differ only in how results are delivered: a plain list on the
 * calling thread, LiveData that is re-queried whenever my_devices changes, or RxJava Singles.
 * Booleans are stored as 1/0 integers; is_paired may be NULL, is_connected may not.
 */
package com.galsario.aluma.database.dao;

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

import com.galsario.aluma.database.entities.MyDevicesEntity;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class MyDevicesDao_Impl implements MyDevicesDao {
  /**
   * Database handle shared by every statement and query below; transactions, cursor queries and
   * table invalidation tracking all go through it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the ten-column insert-or-replace statement and the code that copies an entity's fields
   * into its placeholders.
   */
  private final EntityInsertionAdapter<MyDevicesEntity> __insertionAdapterOfMyDevicesEntity;

  /**
   * Reusable statement that empties the table; each use must pair acquire() with release() so the
   * compiled statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMyDevices;

  /**
   * Reusable statement that sets is_connected for one id; its placeholders are bound fresh on each
   * use, status first and id second.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateArcConnectionStatus;

  /**
   * Only defines the SQL and binding code for the three writes; no statement runs until one of the
   * methods below uses it.
   */
  public MyDevicesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyDevicesEntity = new EntityInsertionAdapter<MyDevicesEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholders follow the column list in order, so bind() must fill position 1 with id
        // through position 10 with is_connected. A row that conflicts on a unique key, such as the
        // table's primary key, is deleted and replaced by the new values rather than causing an
        // error.
        return "INSERT OR REPLACE INTO `my_devices` (`id`,`device_name`,`device_type`,`alarm_type`,`ibeacon_id`,`battery_lvl`,`battery_status_id`,`is_paired`,`version`,`is_connected`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyDevicesEntity value) {
        // Nullable string fields are bound as SQL NULL when absent, because bindString does not
        // accept a null value.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.device_name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.device_name);
        }
        if (value.device_type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.device_type);
        }
        // alarm_type is a primitive int, so it is bound directly and can never be stored as NULL.
        stmt.bindLong(4, value.alarm_type);
        if (value.ibeacon_id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ibeacon_id);
        }
        if (value.battery_lvl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.battery_lvl);
        }
        if (value.battery_status_id == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.battery_status_id);
        }
        final Integer _tmp;
        // is_paired is a Boolean with three states: null is stored as NULL, true as 1 and false as
        // 0. The reads below reverse this, so a row written with null reads back as null.
        _tmp = value.is_paired == null ? null : (value.is_paired ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        if (value.version == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.version);
        }
        final int _tmp_1;
        // is_connected is a primitive boolean, so it is always stored as 1 or 0, never NULL.
        _tmp_1 = value.is_connected ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
      }
    };
    this.__preparedStmtOfDeleteMyDevices = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM my_devices";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateArcConnectionStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new is_connected value and placeholder 2 is the id to match;
        // updateArcConnectionStatus binds them in that order.
        final String _query = "UPDATE my_devices SET is_connected = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void updateDevice(final MyDevicesEntity myDevicesEntity) {
    // Throws if the current thread is inside a coroutine-based Room transaction, where a blocking
    // call like this one is not allowed.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back, so a partly written row is never committed.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyDevicesEntity.insert(myDevicesEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<Integer> deleteMyDevices() {
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The compiled statement is taken from the shared holder; if another caller is already
        // using it, the holder supplies a separate instance.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMyDevices.acquire();
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // Release sits in finally so the statement returns to the holder even when the delete
          // throws; the error itself still reaches the Single's subscriber.
          __preparedStmtOfDeleteMyDevices.release(_stmt);
        }
      }
    });
  }

  @Override
  public Single<Integer> updateArcConnectionStatus(final String arcID, final boolean status) {
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateArcConnectionStatus.acquire();
        int _argIndex = 1;
        final int _tmp;
        // SQLite has no boolean type, so true is written as 1 and false as 0, the same encoding
        // the insert adapter uses for is_connected.
        _tmp = status ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // A null arcID is bound as NULL. Since "id = NULL" is never true in SQL, that update
        // changes no rows and the Single emits 0.
        if (arcID == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, arcID);
        }
        // Binding happens before the transaction begins, so only the execution itself is covered
        // by the transaction.
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateArcConnectionStatus.release(_stmt);
        }
      }
    });
  }

  @Override
  public LiveData<List<MyDevicesEntity>> getLiveDataMyDevices() {
    final String _sql = "SELECT * FROM my_devices";
    // Acquired once and reused for every re-run of the LiveData query, so it is released only when
    // the callable is finalized and not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"my_devices"}, false, new Callable<List<MyDevicesEntity>>() {
      @Override
      public List<MyDevicesEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
          final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
          final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
          final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
          final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
          // Pre-sizing the list to the cursor's row count avoids regrowing it while rows are
          // copied.
          final List<MyDevicesEntity> _result = new ArrayList<MyDevicesEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MyDevicesEntity _item;
            _item = new MyDevicesEntity();
            _item.id = _cursor.getString(_cursorIndexOfId);
            _item.device_name = _cursor.getString(_cursorIndexOfDeviceName);
            _item.device_type = _cursor.getString(_cursorIndexOfDeviceType);
            _item.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
            _item.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
            _item.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
            _item.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
            final Integer _tmp;
            // The isNull check is needed because getInt returns 0 for a NULL column, which would
            // turn an unknown pairing state into false.
            if (_cursor.isNull(_cursorIndexOfIsPaired)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
            }
            _item.is_paired = _tmp == null ? null : _tmp != 0;
            _item.version = _cursor.getString(_cursorIndexOfVersion);
            final boolean _tmp_1;
            final int _tmp_2;
            // is_connected is read without a null check: a NULL value reads as 0 and becomes
            // false.
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
            _tmp_1 = _tmp_2 != 0;
            _item.is_connected = _tmp_1;
            _result.add(_item);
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
  public List<MyDevicesEntity> getMyDevices() {
    final String _sql = "SELECT * FROM my_devices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same guard as in updateDevice: this blocking read throws inside a coroutine-based
    // transaction on this thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
      final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
      final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
      final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
      final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
      final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
      final List<MyDevicesEntity> _result = new ArrayList<MyDevicesEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MyDevicesEntity _item;
        _item = new MyDevicesEntity();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.device_name = _cursor.getString(_cursorIndexOfDeviceName);
        _item.device_type = _cursor.getString(_cursorIndexOfDeviceType);
        _item.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
        _item.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
        _item.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
        _item.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsPaired)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
        }
        _item.is_paired = _tmp == null ? null : _tmp != 0;
        _item.version = _cursor.getString(_cursorIndexOfVersion);
        final boolean _tmp_1;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
        _tmp_1 = _tmp_2 != 0;
        _item.is_connected = _tmp_1;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query runs only once here, so it is released straight away in finally along with the
      // cursor.
      _statement.release();
    }
  }

  @Override
  public Single<MyDevicesEntity> getMyDevice(final String deviceID) {
    final String _sql = "SELECT * FROM my_devices WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceID);
    }
    return RxRoom.createSingle(new Callable<MyDevicesEntity>() {
      @Override
      public MyDevicesEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
          final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
          final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
          final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
          final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
          final MyDevicesEntity _result;
          // Only the first row is read; if several rows had the same id, the rest would be
          // ignored.
          if(_cursor.moveToFirst()) {
            _result = new MyDevicesEntity();
            _result.id = _cursor.getString(_cursorIndexOfId);
            _result.device_name = _cursor.getString(_cursorIndexOfDeviceName);
            _result.device_type = _cursor.getString(_cursorIndexOfDeviceType);
            _result.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
            _result.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
            _result.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
            _result.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsPaired)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
            }
            _result.is_paired = _tmp == null ? null : _tmp != 0;
            _result.version = _cursor.getString(_cursorIndexOfVersion);
            final boolean _tmp_1;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
            _tmp_1 = _tmp_2 != 0;
            _result.is_connected = _tmp_1;
          } else {
            _result = null;
          }
          // Turns "no row" into an error whose message includes the SQL text, so subscribers must
          // handle onError to cover a device that is absent or was deleted.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only on finalization, since every subscription to the Single runs the same
        // bound query again.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<MyDevicesEntity> getLiveDataMyDevice(final String deviceID) {
    final String _sql = "SELECT * FROM my_devices WHERE id = ?";
    // The id is bound once here, so every later re-run looks up the same device.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceID);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"my_devices"}, false, new Callable<MyDevicesEntity>() {
      @Override
      public MyDevicesEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
          final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
          final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
          final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
          final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
          final MyDevicesEntity _result;
          if(_cursor.moveToFirst()) {
            _result = new MyDevicesEntity();
            _result.id = _cursor.getString(_cursorIndexOfId);
            _result.device_name = _cursor.getString(_cursorIndexOfDeviceName);
            _result.device_type = _cursor.getString(_cursorIndexOfDeviceType);
            _result.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
            _result.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
            _result.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
            _result.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsPaired)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
            }
            _result.is_paired = _tmp == null ? null : _tmp != 0;
            _result.version = _cursor.getString(_cursorIndexOfVersion);
            final boolean _tmp_1;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
            _tmp_1 = _tmp_2 != 0;
            _result.is_connected = _tmp_1;
          } else {
            _result = null;
          }
          // Returns null when moveToFirst found no row; LiveData passes that null on to observers.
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
  public Single<List<MyDevicesEntity>> getMyDevicesRx() {
    final String _sql = "SELECT * FROM my_devices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<MyDevicesEntity>>() {
      @Override
      public List<MyDevicesEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
          final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
          final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
          final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
          final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
          final List<MyDevicesEntity> _result = new ArrayList<MyDevicesEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MyDevicesEntity _item;
            _item = new MyDevicesEntity();
            _item.id = _cursor.getString(_cursorIndexOfId);
            _item.device_name = _cursor.getString(_cursorIndexOfDeviceName);
            _item.device_type = _cursor.getString(_cursorIndexOfDeviceType);
            _item.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
            _item.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
            _item.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
            _item.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsPaired)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
            }
            _item.is_paired = _tmp == null ? null : _tmp != 0;
            _item.version = _cursor.getString(_cursorIndexOfVersion);
            final boolean _tmp_1;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
            _tmp_1 = _tmp_2 != 0;
            _item.is_connected = _tmp_1;
            _result.add(_item);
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
  public Single<List<MyDevicesEntity>> getPairedDevices() {
    // Only rows whose is_paired is exactly 1 match; rows where it is 0 or NULL are left out. With
    // no paired devices the Single emits an empty list.
    final String _sql = "SELECT * FROM my_devices WHERE is_paired = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<MyDevicesEntity>>() {
      @Override
      public List<MyDevicesEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
          final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
          final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
          final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
          final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
          final List<MyDevicesEntity> _result = new ArrayList<MyDevicesEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MyDevicesEntity _item;
            _item = new MyDevicesEntity();
            _item.id = _cursor.getString(_cursorIndexOfId);
            _item.device_name = _cursor.getString(_cursorIndexOfDeviceName);
            _item.device_type = _cursor.getString(_cursorIndexOfDeviceType);
            _item.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
            _item.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
            _item.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
            _item.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsPaired)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
            }
            _item.is_paired = _tmp == null ? null : _tmp != 0;
            _item.version = _cursor.getString(_cursorIndexOfVersion);
            final boolean _tmp_1;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
            _tmp_1 = _tmp_2 != 0;
            _item.is_connected = _tmp_1;
            _result.add(_item);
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
  public Single<MyDevicesEntity> getPairedDevice(final String firstDeviceType, final String secondDeviceType) {
    // AND binds tighter than OR, so this reads as (device_type = first AND is_paired = 1) OR
    // (device_type = second AND is_paired = 1). For example, with a paired row of type A and an
    // unpaired row of type B, calling with A and B matches only the first row.
    final String _sql = "SELECT * FROM my_devices WHERE device_type = ? AND is_paired = 1 OR device_type = ? AND is_paired = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null type is bound as NULL, and "device_type = NULL" is never true, so that half of the OR
    // matches nothing. If both are null, the query always fails with EmptyResultSetException.
    if (firstDeviceType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, firstDeviceType);
    }
    _argIndex = 2;
    if (secondDeviceType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, secondDeviceType);
    }
    return RxRoom.createSingle(new Callable<MyDevicesEntity>() {
      @Override
      public MyDevicesEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
          final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_type");
          final int _cursorIndexOfIbeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "ibeacon_id");
          final int _cursorIndexOfBatteryLvl = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_lvl");
          final int _cursorIndexOfBatteryStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_status_id");
          final int _cursorIndexOfIsPaired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paired");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfIsConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_connected");
          final MyDevicesEntity _result;
          // When devices of both types are paired, several rows match but only the first is
          // returned. The query has no ORDER BY, so which row comes first is left to SQLite.
          if(_cursor.moveToFirst()) {
            _result = new MyDevicesEntity();
            _result.id = _cursor.getString(_cursorIndexOfId);
            _result.device_name = _cursor.getString(_cursorIndexOfDeviceName);
            _result.device_type = _cursor.getString(_cursorIndexOfDeviceType);
            _result.alarm_type = _cursor.getInt(_cursorIndexOfAlarmType);
            _result.ibeacon_id = _cursor.getString(_cursorIndexOfIbeaconId);
            _result.battery_lvl = _cursor.getString(_cursorIndexOfBatteryLvl);
            _result.battery_status_id = _cursor.getString(_cursorIndexOfBatteryStatusId);
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsPaired)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsPaired);
            }
            _result.is_paired = _tmp == null ? null : _tmp != 0;
            _result.version = _cursor.getString(_cursorIndexOfVersion);
            final boolean _tmp_1;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsConnected);
            _tmp_1 = _tmp_2 != 0;
            _result.is_connected = _tmp_1;
          } else {
            _result = null;
          }
          // An empty result is reported as an error instead of a value, so callers tell "no paired
          // device of either type" apart through onError.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the bound query when the callable is collected, since each subscription reuses
        // it with the same two type arguments.
        _statement.release();
      }
    });
  }
}
