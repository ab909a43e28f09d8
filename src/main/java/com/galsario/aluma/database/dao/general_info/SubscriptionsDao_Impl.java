/*
 * Stores and reads SubscriptionEntity rows in the app_subscriptions table through Room. One
 * insertion adapter maps an entity's fields to eleven bound columns, and a shared statement clears
 * the table. Four read methods run the same SELECT * and turn each cursor row back into a new
 * SubscriptionEntity. Inserts and getSubscriptions run at once on the calling thread. The delete
 * and getSubscriptionsRx run only when subscribed, and the LiveData and Flowable reads run again
 * whenever Room's invalidation tracker reports a change to app_subscriptions. The two list columns
 * pass through TypeConverter in both directions, and booleans are stored as integers.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.utils.helpers.TypeConverter;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Works against the single RoomDatabase passed to the constructor; every transaction, cursor and
 * observable read goes through that instance.
 */
public final class SubscriptionsDao_Impl implements SubscriptionsDao {
  /**
   * Database that opens transactions and cursors here, and whose invalidation tracker drives the
   * LiveData and Flowable reads.
   */
  private final RoomDatabase __db;

  /**
   * Writes through INSERT OR REPLACE, so a row that clashes with an existing row on a unique or
   * primary key replaces that row instead of failing the insert.
   */
  private final EntityInsertionAdapter<SubscriptionEntity> __insertionAdapterOfSubscriptionEntity;

  /**
   * Compiled once and reused, so each acquire must be matched by a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSubscriptions;

  public SubscriptionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscriptionEntity = new EntityInsertionAdapter<SubscriptionEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here sets bind indexes 1 to 11 in bind(), so reordering or adding a
        // column means changing both places together.
        return "INSERT OR REPLACE INTO `app_subscriptions` (`sub_id`,`sub_name`,`sub_price`,`sub_enum`,`sub_features`,`sub_acknowledged`,`sub_active`,`sub_expiration_date`,`sub_renewal_date`,`sub_color`,`promo_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionEntity value) {
        // A null String is bound with bindNull instead of bindString, which keeps NULL in the
        // column; the other nullable text fields follow the same pattern.
        if (value.getSub_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSub_id());
        }
        if (value.getSub_name() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSub_name());
        }
        if (value.getSub_price() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSub_price());
        }
        if (value.getSub_enum() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSub_enum());
        }
        final String _tmp;
        // The feature list is stored as one string built by TypeConverter.fromArrayList, and a
        // null result is written as NULL.
        _tmp = TypeConverter.fromArrayList(value.getSub_features());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final int _tmp_1;
        // Booleans are stored as 1 or 0, and the read methods turn any non-zero value back into
        // true.
        _tmp_1 = value.isSub_acknowledged() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isSub_active() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // The expiration date is a primitive long, so it is bound directly and this column is
        // never written as NULL.
        stmt.bindLong(8, value.getSub_expiration_date());
        if (value.getSub_renewal_date() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSub_renewal_date());
        }
        if (value.getSub_color() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSub_color());
        }
        final String _tmp_3;
        // Promo ids use the same list-to-string conversion as the features column.
        _tmp_3 = TypeConverter.fromArrayList(value.getPromo_ids());
        if (_tmp_3 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_3);
        }
      }
    };
    // Has no WHERE clause, so it removes every subscription row.
    this.__preparedStmtOfDeleteAllSubscriptions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_subscriptions";
        return _query;
      }
    };
  }

  @Override
  public void addSubscription(final SubscriptionEntity subscriptionEntity) {
    // Room check that fails when the current thread is inside a coroutine-based transaction, where
    // a blocking call like this one is not allowed.
    __db.assertNotSuspendingTransaction();
    // Because setTransactionSuccessful comes only after the insert, an exception skips it, and
    // endTransaction in the finally block then rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubscriptionEntity.insert(subscriptionEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addSubscriptions(final List<SubscriptionEntity> subscriptionsList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in under one transaction, so if any row fails, none of the rows stay;
      // an empty list commits with no change.
      __insertionAdapterOfSubscriptionEntity.insert(subscriptionsList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<Integer> deleteAllSubscriptions() {
    // Nothing runs until subscription, and each new subscriber runs the delete again.
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Takes the shared compiled statement, which is handed back in the finally block below.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllSubscriptions.acquire();
        __db.beginTransaction();
        try {
          // Returns the number of rows removed; for example, a table holding 3 subscriptions emits
          // 3, and an empty table emits 0.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // Releasing in finally returns the statement for reuse even when the delete throws.
          __preparedStmtOfDeleteAllSubscriptions.release(_stmt);
        }
      }
    });
  }

  @Override
  public LiveData<List<SubscriptionEntity>> getLiveDataSubscriptions() {
    final String _sql = "SELECT * FROM app_subscriptions";
    // The query has no placeholders, so it is acquired with zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches app_subscriptions, and the false flag runs the query outside a transaction; the
    // callable runs again after each change while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"app_subscriptions"}, false, new Callable<List<SubscriptionEntity>>() {
      @Override
      public List<SubscriptionEntity> call() throws Exception {
        // The false flag skips copying the cursor into memory, and no cancellation signal is
        // given.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop, so the column order from
          // SELECT * does not matter; a missing column throws here.
          final int _cursorIndexOfSubId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_id");
          final int _cursorIndexOfSubName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_name");
          final int _cursorIndexOfSubPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_price");
          final int _cursorIndexOfSubEnum = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_enum");
          final int _cursorIndexOfSubFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_features");
          final int _cursorIndexOfSubAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_acknowledged");
          final int _cursorIndexOfSubActive = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_active");
          final int _cursorIndexOfSubExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_expiration_date");
          final int _cursorIndexOfSubRenewalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_renewal_date");
          final int _cursorIndexOfSubColor = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_color");
          final int _cursorIndexOfPromoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "promo_ids");
          // Sized to the row count; an empty table yields an empty list, not null.
          final List<SubscriptionEntity> _result = new ArrayList<SubscriptionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SubscriptionEntity _item;
            _item = new SubscriptionEntity();
            final String _tmpSub_id;
            // The isNull check keeps a NULL column as a Java null instead of reading it as a
            // string.
            if (_cursor.isNull(_cursorIndexOfSubId)) {
              _tmpSub_id = null;
            } else {
              _tmpSub_id = _cursor.getString(_cursorIndexOfSubId);
            }
            _item.setSub_id(_tmpSub_id);
            final String _tmpSub_name;
            if (_cursor.isNull(_cursorIndexOfSubName)) {
              _tmpSub_name = null;
            } else {
              _tmpSub_name = _cursor.getString(_cursorIndexOfSubName);
            }
            _item.setSub_name(_tmpSub_name);
            final String _tmpSub_price;
            if (_cursor.isNull(_cursorIndexOfSubPrice)) {
              _tmpSub_price = null;
            } else {
              _tmpSub_price = _cursor.getString(_cursorIndexOfSubPrice);
            }
            _item.setSub_price(_tmpSub_price);
            final String _tmpSub_enum;
            if (_cursor.isNull(_cursorIndexOfSubEnum)) {
              _tmpSub_enum = null;
            } else {
              _tmpSub_enum = _cursor.getString(_cursorIndexOfSubEnum);
            }
            _item.setSub_enum(_tmpSub_enum);
            final ArrayList<String> _tmpSub_features;
            // The string is passed straight to TypeConverter.fromString with no isNull check, so
            // whatever it returns for that value becomes the entity's feature list.
            _tmpSub_features = TypeConverter.fromString(_cursor.getString(_cursorIndexOfSubFeatures));
            _item.setSub_features(_tmpSub_features);
            final boolean _tmpSub_acknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubAcknowledged);
            // Any stored integer other than 0 reads as true, matching the 1 or 0 written by
            // bind().
            _tmpSub_acknowledged = _tmp != 0;
            _item.setSub_acknowledged(_tmpSub_acknowledged);
            final boolean _tmpSub_active;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSubActive);
            _tmpSub_active = _tmp_1 != 0;
            _item.setSub_active(_tmpSub_active);
            final long _tmpSub_expiration_date;
            // Read with no isNull check because the entity field is a primitive long.
            _tmpSub_expiration_date = _cursor.getLong(_cursorIndexOfSubExpirationDate);
            _item.setSub_expiration_date(_tmpSub_expiration_date);
            final String _tmpSub_renewal_date;
            if (_cursor.isNull(_cursorIndexOfSubRenewalDate)) {
              _tmpSub_renewal_date = null;
            } else {
              _tmpSub_renewal_date = _cursor.getString(_cursorIndexOfSubRenewalDate);
            }
            _item.setSub_renewal_date(_tmpSub_renewal_date);
            final String _tmpSub_color;
            if (_cursor.isNull(_cursorIndexOfSubColor)) {
              _tmpSub_color = null;
            } else {
              _tmpSub_color = _cursor.getString(_cursorIndexOfSubColor);
            }
            _item.setSub_color(_tmpSub_color);
            final ArrayList<String> _tmpPromo_ids;
            // Decoded the same way as the feature list.
            _tmpPromo_ids = TypeConverter.fromString(_cursor.getString(_cursorIndexOfPromoIds));
            _item.setPromo_ids(_tmpPromo_ids);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query object stays alive because the
          // LiveData may call this callable again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is released only when this callable is finalized, because every re-run
        // of the LiveData needs it.
        _statement.release();
      }
    });
  }

  @Override
  public List<SubscriptionEntity> getSubscriptions() {
    // Runs the query at once on the caller's thread and blocks until the whole list is built.
    final String _sql = "SELECT * FROM app_subscriptions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs directly rather than inside an observable, so any failure reaches the caller as an
    // exception.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSubId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_id");
      final int _cursorIndexOfSubName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_name");
      final int _cursorIndexOfSubPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_price");
      final int _cursorIndexOfSubEnum = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_enum");
      final int _cursorIndexOfSubFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_features");
      final int _cursorIndexOfSubAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_acknowledged");
      final int _cursorIndexOfSubActive = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_active");
      final int _cursorIndexOfSubExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_expiration_date");
      final int _cursorIndexOfSubRenewalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_renewal_date");
      final int _cursorIndexOfSubColor = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_color");
      final int _cursorIndexOfPromoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "promo_ids");
      // An empty table gives an empty list.
      final List<SubscriptionEntity> _result = new ArrayList<SubscriptionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SubscriptionEntity _item;
        _item = new SubscriptionEntity();
        final String _tmpSub_id;
        if (_cursor.isNull(_cursorIndexOfSubId)) {
          _tmpSub_id = null;
        } else {
          _tmpSub_id = _cursor.getString(_cursorIndexOfSubId);
        }
        _item.setSub_id(_tmpSub_id);
        final String _tmpSub_name;
        if (_cursor.isNull(_cursorIndexOfSubName)) {
          _tmpSub_name = null;
        } else {
          _tmpSub_name = _cursor.getString(_cursorIndexOfSubName);
        }
        _item.setSub_name(_tmpSub_name);
        final String _tmpSub_price;
        if (_cursor.isNull(_cursorIndexOfSubPrice)) {
          _tmpSub_price = null;
        } else {
          _tmpSub_price = _cursor.getString(_cursorIndexOfSubPrice);
        }
        _item.setSub_price(_tmpSub_price);
        final String _tmpSub_enum;
        if (_cursor.isNull(_cursorIndexOfSubEnum)) {
          _tmpSub_enum = null;
        } else {
          _tmpSub_enum = _cursor.getString(_cursorIndexOfSubEnum);
        }
        _item.setSub_enum(_tmpSub_enum);
        final ArrayList<String> _tmpSub_features;
        // The list column is read with no null check and passed to the converter, as in the other
        // read methods.
        _tmpSub_features = TypeConverter.fromString(_cursor.getString(_cursorIndexOfSubFeatures));
        _item.setSub_features(_tmpSub_features);
        final boolean _tmpSub_acknowledged;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubAcknowledged);
        _tmpSub_acknowledged = _tmp != 0;
        _item.setSub_acknowledged(_tmpSub_acknowledged);
        final boolean _tmpSub_active;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSubActive);
        _tmpSub_active = _tmp_1 != 0;
        _item.setSub_active(_tmpSub_active);
        final long _tmpSub_expiration_date;
        _tmpSub_expiration_date = _cursor.getLong(_cursorIndexOfSubExpirationDate);
        _item.setSub_expiration_date(_tmpSub_expiration_date);
        final String _tmpSub_renewal_date;
        if (_cursor.isNull(_cursorIndexOfSubRenewalDate)) {
          _tmpSub_renewal_date = null;
        } else {
          _tmpSub_renewal_date = _cursor.getString(_cursorIndexOfSubRenewalDate);
        }
        _item.setSub_renewal_date(_tmpSub_renewal_date);
        final String _tmpSub_color;
        if (_cursor.isNull(_cursorIndexOfSubColor)) {
          _tmpSub_color = null;
        } else {
          _tmpSub_color = _cursor.getString(_cursorIndexOfSubColor);
        }
        _item.setSub_color(_tmpSub_color);
        final ArrayList<String> _tmpPromo_ids;
        _tmpPromo_ids = TypeConverter.fromString(_cursor.getString(_cursorIndexOfPromoIds));
        _item.setPromo_ids(_tmpPromo_ids);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the query are released here because this read runs only once.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<SubscriptionEntity>> getSubscriptionsRx() {
    final String _sql = "SELECT * FROM app_subscriptions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom.createSingle runs the callable at subscription time, so the query reflects the table
    // as it is then, not when this method was called.
    return RxRoom.createSingle(new Callable<List<SubscriptionEntity>>() {
      @Override
      public List<SubscriptionEntity> call() throws Exception {
        // A fresh cursor is opened on each subscription, and the finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSubId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_id");
          final int _cursorIndexOfSubName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_name");
          final int _cursorIndexOfSubPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_price");
          final int _cursorIndexOfSubEnum = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_enum");
          final int _cursorIndexOfSubFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_features");
          final int _cursorIndexOfSubAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_acknowledged");
          final int _cursorIndexOfSubActive = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_active");
          final int _cursorIndexOfSubExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_expiration_date");
          final int _cursorIndexOfSubRenewalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_renewal_date");
          final int _cursorIndexOfSubColor = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_color");
          final int _cursorIndexOfPromoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "promo_ids");
          // Starts with capacity equal to the row count, so an empty table emits an empty list.
          final List<SubscriptionEntity> _result = new ArrayList<SubscriptionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SubscriptionEntity _item;
            _item = new SubscriptionEntity();
            final String _tmpSub_id;
            if (_cursor.isNull(_cursorIndexOfSubId)) {
              _tmpSub_id = null;
            } else {
              _tmpSub_id = _cursor.getString(_cursorIndexOfSubId);
            }
            _item.setSub_id(_tmpSub_id);
            final String _tmpSub_name;
            if (_cursor.isNull(_cursorIndexOfSubName)) {
              _tmpSub_name = null;
            } else {
              _tmpSub_name = _cursor.getString(_cursorIndexOfSubName);
            }
            _item.setSub_name(_tmpSub_name);
            final String _tmpSub_price;
            if (_cursor.isNull(_cursorIndexOfSubPrice)) {
              _tmpSub_price = null;
            } else {
              _tmpSub_price = _cursor.getString(_cursorIndexOfSubPrice);
            }
            _item.setSub_price(_tmpSub_price);
            final String _tmpSub_enum;
            if (_cursor.isNull(_cursorIndexOfSubEnum)) {
              _tmpSub_enum = null;
            } else {
              _tmpSub_enum = _cursor.getString(_cursorIndexOfSubEnum);
            }
            _item.setSub_enum(_tmpSub_enum);
            final ArrayList<String> _tmpSub_features;
            // Feature and promo columns are decoded by TypeConverter.fromString with no null check
            // of their own.
            _tmpSub_features = TypeConverter.fromString(_cursor.getString(_cursorIndexOfSubFeatures));
            _item.setSub_features(_tmpSub_features);
            final boolean _tmpSub_acknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubAcknowledged);
            _tmpSub_acknowledged = _tmp != 0;
            _item.setSub_acknowledged(_tmpSub_acknowledged);
            final boolean _tmpSub_active;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSubActive);
            _tmpSub_active = _tmp_1 != 0;
            _item.setSub_active(_tmpSub_active);
            final long _tmpSub_expiration_date;
            _tmpSub_expiration_date = _cursor.getLong(_cursorIndexOfSubExpirationDate);
            _item.setSub_expiration_date(_tmpSub_expiration_date);
            final String _tmpSub_renewal_date;
            if (_cursor.isNull(_cursorIndexOfSubRenewalDate)) {
              _tmpSub_renewal_date = null;
            } else {
              _tmpSub_renewal_date = _cursor.getString(_cursorIndexOfSubRenewalDate);
            }
            _item.setSub_renewal_date(_tmpSub_renewal_date);
            final String _tmpSub_color;
            if (_cursor.isNull(_cursorIndexOfSubColor)) {
              _tmpSub_color = null;
            } else {
              _tmpSub_color = _cursor.getString(_cursorIndexOfSubColor);
            }
            _item.setSub_color(_tmpSub_color);
            final ArrayList<String> _tmpPromo_ids;
            _tmpPromo_ids = TypeConverter.fromString(_cursor.getString(_cursorIndexOfPromoIds));
            _item.setPromo_ids(_tmpPromo_ids);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The query object is kept open after the cursor closes because later subscribers run it
          // again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the callable is finalized, since the Single may be subscribed to more
        // than once.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<SubscriptionEntity>> getSubscriptionsFlowable() {
    final String _sql = "SELECT * FROM app_subscriptions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs each query outside a transaction, and the table array limits re-runs to
    // changes in app_subscriptions.
    return RxRoom.createFlowable(__db, false, new String[]{"app_subscriptions"}, new Callable<List<SubscriptionEntity>>() {
      @Override
      public List<SubscriptionEntity> call() throws Exception {
        // Each emission opens its own cursor, and the finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSubId = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_id");
          final int _cursorIndexOfSubName = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_name");
          final int _cursorIndexOfSubPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_price");
          final int _cursorIndexOfSubEnum = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_enum");
          final int _cursorIndexOfSubFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_features");
          final int _cursorIndexOfSubAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_acknowledged");
          final int _cursorIndexOfSubActive = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_active");
          final int _cursorIndexOfSubExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_expiration_date");
          final int _cursorIndexOfSubRenewalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_renewal_date");
          final int _cursorIndexOfSubColor = CursorUtil.getColumnIndexOrThrow(_cursor, "sub_color");
          final int _cursorIndexOfPromoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "promo_ids");
          // An empty table gives an empty list, not null.
          final List<SubscriptionEntity> _result = new ArrayList<SubscriptionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SubscriptionEntity _item;
            _item = new SubscriptionEntity();
            final String _tmpSub_id;
            if (_cursor.isNull(_cursorIndexOfSubId)) {
              _tmpSub_id = null;
            } else {
              _tmpSub_id = _cursor.getString(_cursorIndexOfSubId);
            }
            _item.setSub_id(_tmpSub_id);
            final String _tmpSub_name;
            if (_cursor.isNull(_cursorIndexOfSubName)) {
              _tmpSub_name = null;
            } else {
              _tmpSub_name = _cursor.getString(_cursorIndexOfSubName);
            }
            _item.setSub_name(_tmpSub_name);
            final String _tmpSub_price;
            if (_cursor.isNull(_cursorIndexOfSubPrice)) {
              _tmpSub_price = null;
            } else {
              _tmpSub_price = _cursor.getString(_cursorIndexOfSubPrice);
            }
            _item.setSub_price(_tmpSub_price);
            final String _tmpSub_enum;
            if (_cursor.isNull(_cursorIndexOfSubEnum)) {
              _tmpSub_enum = null;
            } else {
              _tmpSub_enum = _cursor.getString(_cursorIndexOfSubEnum);
            }
            _item.setSub_enum(_tmpSub_enum);
            final ArrayList<String> _tmpSub_features;
            _tmpSub_features = TypeConverter.fromString(_cursor.getString(_cursorIndexOfSubFeatures));
            _item.setSub_features(_tmpSub_features);
            final boolean _tmpSub_acknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubAcknowledged);
            _tmpSub_acknowledged = _tmp != 0;
            _item.setSub_acknowledged(_tmpSub_acknowledged);
            final boolean _tmpSub_active;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSubActive);
            // Non-zero stored integers read back as true.
            _tmpSub_active = _tmp_1 != 0;
            _item.setSub_active(_tmpSub_active);
            final long _tmpSub_expiration_date;
            _tmpSub_expiration_date = _cursor.getLong(_cursorIndexOfSubExpirationDate);
            _item.setSub_expiration_date(_tmpSub_expiration_date);
            final String _tmpSub_renewal_date;
            if (_cursor.isNull(_cursorIndexOfSubRenewalDate)) {
              _tmpSub_renewal_date = null;
            } else {
              _tmpSub_renewal_date = _cursor.getString(_cursorIndexOfSubRenewalDate);
            }
            _item.setSub_renewal_date(_tmpSub_renewal_date);
            final String _tmpSub_color;
            if (_cursor.isNull(_cursorIndexOfSubColor)) {
              _tmpSub_color = null;
            } else {
              _tmpSub_color = _cursor.getString(_cursorIndexOfSubColor);
            }
            _item.setSub_color(_tmpSub_color);
            final ArrayList<String> _tmpPromo_ids;
            // Promo ids go through the same converter as the features column.
            _tmpPromo_ids = TypeConverter.fromString(_cursor.getString(_cursorIndexOfPromoIds));
            _item.setPromo_ids(_tmpPromo_ids);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed because the Flowable runs the query again on later table
          // changes.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement lives as long as the callable, because every later emission reuses it.
        _statement.release();
      }
    });
  }
}
