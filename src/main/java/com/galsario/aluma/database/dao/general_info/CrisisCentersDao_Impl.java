/*
 * Stores and reads crisis-center rows in the crisis_centers table through the RoomDatabase passed
 * to the constructor. The constructor builds one insertion adapter, and addCenter reuses it to
 * bind seven entity fields to seven placeholders. Both reads run SELECT * and map each cursor row
 * into a new CrisisCentersEntity by column name. getCenters does this once on the caller's thread,
 * while getLiveDataCenters hands the same mapping to Room's invalidation tracker so it runs again
 * after the table changes. Writes run inside a transaction that is rolled back unless it is marked
 * successful.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CrisisCentersDao_Impl implements CrisisCentersDao {
  // Database shared by every method; transactions, queries and the invalidation tracker all come
  // from it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by each addCenter call, so every insert uses the same
  // SQL and binding.
  private final EntityInsertionAdapter<CrisisCentersEntity> __insertionAdapterOfCrisisCentersEntity;

  public CrisisCentersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCrisisCentersEntity = new EntityInsertionAdapter<CrisisCentersEntity>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a new row that conflicts with an existing row on a unique
        // constraint deletes the old row and writes the new one. Adding a center twice with the
        // same unique value therefore updates it instead of failing.
        return "INSERT OR REPLACE INTO `crisis_centers` (`id`,`description`,`email`,`name`,`phone_number_for_calling`,`phone_number_for_sms`,`web_site`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CrisisCentersEntity value) {
        // Placeholders 1 to 7 follow the column order in the INSERT list above, so a new column
        // must be added to both in the same position. A null field is bound as SQL NULL because
        // bindString does not accept null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDescription());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getPhone_number_for_calling() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPhone_number_for_calling());
        }
        if (value.getPhone_number_for_sms() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPhone_number_for_sms());
        }
        if (value.getWeb_site() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWeb_site());
        }
      }
    };
  }

  @Override
  public void addCenter(CrisisCentersEntity center) {
    // Fails fast if called inside a suspending Room transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    // If insert throws, endTransaction runs without setTransactionSuccessful and the insert is
    // rolled back; only a completed insert is committed.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCrisisCentersEntity.insert(center);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<CrisisCentersEntity>> getLiveDataCenters() {
    final String _sql = "SELECT * FROM crisis_centers";
    // Acquired once here and shared by every rerun of the callable below, so it is released only
    // in finalize, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the crisis_centers table: while the LiveData has active observers, the callable runs
    // again after each tracked write to that table, and observers receive the fresh list. The
    // false flag means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"crisis_centers"}, false, new Callable<List<CrisisCentersEntity>>() {
      @Override
      public List<CrisisCentersEntity> call() throws Exception {
        // Each run opens a fresh cursor and closes it in finally, while the statement stays alive
        // for later runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so their order in SELECT * does not matter. A missing
          // column throws IllegalArgumentException and the whole load fails.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPhoneNumberForCalling = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number_for_calling");
          final int _cursorIndexOfPhoneNumberForSms = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number_for_sms");
          final int _cursorIndexOfWebSite = CursorUtil.getColumnIndexOrThrow(_cursor, "web_site");
          // The list is sized from the row count, so an empty table yields an empty list, never
          // null. For example, 3 rows give a list of 3 entities in cursor order.
          final List<CrisisCentersEntity> _result = new ArrayList<CrisisCentersEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CrisisCentersEntity _item;
            _item = new CrisisCentersEntity();
            final String _tmpId;
            // getString returns null for a NULL column, so entity fields can be null for rows
            // stored with missing values.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            _item.setEmail(_tmpEmail);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpPhone_number_for_calling;
            _tmpPhone_number_for_calling = _cursor.getString(_cursorIndexOfPhoneNumberForCalling);
            _item.setPhone_number_for_calling(_tmpPhone_number_for_calling);
            final String _tmpPhone_number_for_sms;
            _tmpPhone_number_for_sms = _cursor.getString(_cursorIndexOfPhoneNumberForSms);
            _item.setPhone_number_for_sms(_tmpPhone_number_for_sms);
            final String _tmpWeb_site;
            _tmpWeb_site = _cursor.getString(_cursorIndexOfWebSite);
            _item.setWeb_site(_tmpWeb_site);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the shared statement to Room's pool once the callable is garbage collected.
        _statement.release();
      }
    });
  }

  // Blocking read on the caller's thread, with the same column mapping as the LiveData query but
  // no invalidation tracking.
  @Override
  public List<CrisisCentersEntity> getCenters() {
    final String _sql = "SELECT * FROM crisis_centers";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPhoneNumberForCalling = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number_for_calling");
      final int _cursorIndexOfPhoneNumberForSms = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number_for_sms");
      final int _cursorIndexOfWebSite = CursorUtil.getColumnIndexOrThrow(_cursor, "web_site");
      final List<CrisisCentersEntity> _result = new ArrayList<CrisisCentersEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CrisisCentersEntity _item;
        _item = new CrisisCentersEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        _item.setDescription(_tmpDescription);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _item.setEmail(_tmpEmail);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpPhone_number_for_calling;
        _tmpPhone_number_for_calling = _cursor.getString(_cursorIndexOfPhoneNumberForCalling);
        _item.setPhone_number_for_calling(_tmpPhone_number_for_calling);
        final String _tmpPhone_number_for_sms;
        _tmpPhone_number_for_sms = _cursor.getString(_cursorIndexOfPhoneNumberForSms);
        _item.setPhone_number_for_sms(_tmpPhone_number_for_sms);
        final String _tmpWeb_site;
        _tmpWeb_site = _cursor.getString(_cursorIndexOfWebSite);
        _item.setWeb_site(_tmpWeb_site);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on both return and exception, because this
      // statement serves only this one call.
      _cursor.close();
      _statement.release();
    }
  }
}
