/*
 * Loads tutorial categories together with their screens using two queries. The first reads the
 * category rows; the second reads every screen whose tutorial_screen_id is among the loaded
 * category ids and adds it to its category's list in place. The three public reads share
 * __queryRelations and differ only in how they deliver the result: a one-shot Single for one
 * category, or a Flowable or LiveData that rerun when tutorial_categories or tutorial_screens_new
 * change. Each read keeps its acquired statement until the returned object is garbage collected.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EmptyResultSetException;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import com.galsario.aluma.database.entities.general_info.TutorialCategoryAndTutorialScreens;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Categories with their screens: a screen belongs to the category whose cat_id equals the screen's
 * tutorial_screen_id. Each read runs in one transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TutorialAndTutorialScreenDao_Impl implements TutorialAndTutorialScreenDao {
  private final RoomDatabase __db;

  public TutorialAndTutorialScreenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Single<TutorialCategoryAndTutorialScreens> loadTutorialScreens(final String catID) {
    final String _sql = "SELECT * FROM tutorial_categories WHERE cat_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null catID binds SQL NULL, and cat_id = NULL matches no row, so the Single then fails with
    // EmptyResultSetException.
    if (catID == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, catID);
    }
    // The statement is bound once here and reused on every subscription. It goes back to Room's
    // pool only in finalize.
    return RxRoom.createSingle(new Callable<TutorialCategoryAndTutorialScreens>() {
      @Override
      public TutorialCategoryAndTutorialScreens call() throws Exception {
        final List<TutorialCategoryAndTutorialScreens> _list = __queryRelations(_statement);
        // A Single cannot emit null, so a missing category is reported through onError instead of
        // as a null value.
        if (_list.isEmpty()) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        // cat_id is the primary key, so at most one category matches and the first element is the
        // only one.
        return _list.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<TutorialCategoryAndTutorialScreens>> loadAndroidRelationsFlowable() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tutorial_categories", 0);
    // The true flag runs each query inside a transaction. The table names make the Flowable query
    // again whenever either table is invalidated.
    return RxRoom.createFlowable(__db, true, new String[]{"tutorial_screens_new", "tutorial_categories"}, new Callable<List<TutorialCategoryAndTutorialScreens>>() {
      @Override
      public List<TutorialCategoryAndTutorialScreens> call() throws Exception {
        return __queryRelations(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<TutorialCategoryAndTutorialScreens>> loadAndroidRelations() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tutorial_categories", 0);
    // Runs the same query as the Flowable, delivered as LiveData, which re-runs it only while it
    // has active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"tutorial_screens_new", "tutorial_categories"}, true, new Callable<List<TutorialCategoryAndTutorialScreens>>() {
      @Override
      public List<TutorialCategoryAndTutorialScreens> call() throws Exception {
        return __queryRelations(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads the categories of the query and then their screens, in one transaction.
  private List<TutorialCategoryAndTutorialScreens> __queryRelations(RoomSQLiteQuery _statement) {
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_available");
        // Maps each category id to the same list object already set on that category, so filling
        // the lists later updates the returned items in place.
        final HashMap<String, ArrayList<TutorialScreenEntity>> _collectionTutorialScreens = new HashMap<String, ArrayList<TutorialScreenEntity>>();
        final List<TutorialCategoryAndTutorialScreens> _result = new ArrayList<TutorialCategoryAndTutorialScreens>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TutorialCategoryAndTutorialScreens _item = new TutorialCategoryAndTutorialScreens();
          _item.tutorialCategoryEntity = new TutorialCategoryEntity();
          _item.tutorialCategoryEntity.setId(_cursor.getString(_cursorIndexOfId));
          _item.tutorialCategoryEntity.setName(_cursor.getString(_cursorIndexOfName));
          _item.tutorialCategoryEntity.setIs_available(_cursor.getInt(_cursorIndexOfIsAvailable) != 0);
          // A repeated id would share an existing list. cat_id is unique, though, so each category
          // normally gets a new empty list.
          ArrayList<TutorialScreenEntity> _screens = _collectionTutorialScreens.get(_item.tutorialCategoryEntity.getId());
          if (_screens == null) {
            _screens = new ArrayList<TutorialScreenEntity>();
            _collectionTutorialScreens.put(_item.tutorialCategoryEntity.getId(), _screens);
          }
          _item.tutorialScreens = _screens;
          _result.add(_item);
        }
        // Runs after the cursor loop so that every category id is known. The transaction is marked
        // successful only after both reads finish.
        __fetchRelationshiptutorialScreensNew(_collectionTutorialScreens);
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
      }
    } finally {
      __db.endTransaction();
    }
  }

  private void __fetchRelationshiptutorialScreensNew(final HashMap<String, ArrayList<TutorialScreenEntity>> _map) {
    // With no categories there is nothing to attach screens to, so the second query is skipped.
    if (_map.isEmpty()) {
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM `tutorial_screens_new` WHERE `tutorial_screen_id` IN (");
    // One placeholder per distinct id: categories "a" and "b" produce IN (?,?), with the two ids
    // bound to positions 1 and 2 in key-set order.
    StringUtil.appendPlaceholders(_stringBuilder, _map.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _map.size());
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Rows are mapped by the shared reader, and each screen is added to its category's list by
      // tutorial_screen_id. The null check skips any id that is not in the map.
      for (TutorialScreenEntity _screen : TutorialScreensDao_Impl.__readScreens(_cursor)) {
        final ArrayList<TutorialScreenEntity> _tmpRelation = _map.get(_screen.getTutorial_screen_id());
        if (_tmpRelation != null) {
          _tmpRelation.add(_screen);
        }
      }
    } finally {
      _cursor.close();
      // Unlike the outer statement, this one is built on every call, so it is released right away.
      _stmt.release();
    }
  }
}
