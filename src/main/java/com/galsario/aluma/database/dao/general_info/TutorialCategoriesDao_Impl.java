/*
 * Stores tutorial categories in tutorial_categories through Room. Writes go through prepared
 * adapters, each inside its own transaction, and the read maps each row back to a
 * TutorialCategoryEntity. The availability flag is stored as an integer: it is written as 1 or 0,
 * and any non-zero value reads back as true.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO over the tutorial_categories table; the category id lives in the cat_id column.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TutorialCategoriesDao_Impl implements TutorialCategoriesDao {
  private final RoomDatabase __db;

  // Built once with its SQL; bind fills the three placeholders in the column order given in
  // createQuery.
  private final EntityInsertionAdapter<TutorialCategoryEntity> __insertionAdapterOfTutorialCategoryEntity;

  private final EntityDeletionOrUpdateAdapter<TutorialCategoryEntity> __deletionAdapterOfTutorialCategoryEntity;

  public TutorialCategoriesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTutorialCategoryEntity = new EntityInsertionAdapter<TutorialCategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert with an existing cat_id overwrite that row instead of failing
        // on the primary key.
        return "INSERT OR REPLACE INTO `tutorial_categories` (`cat_id`,`name`,`is_available`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TutorialCategoryEntity value) {
        // A null string is bound through bindNull, because bindString is not given null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // Booleans are stored as 1 or 0 because SQLite has no boolean type.
        stmt.bindLong(3, value.isIs_available() ? 1 : 0);
      }
    };
    this.__deletionAdapterOfTutorialCategoryEntity = new EntityDeletionOrUpdateAdapter<TutorialCategoryEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id picks the row; the name and is_available of the passed entity play no part.
        return "DELETE FROM `tutorial_categories` WHERE `cat_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TutorialCategoryEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insertTutorialCategory(final TutorialCategoryEntity tutorialCategory) {
    // Rejects calls made from inside a suspending transaction. The write then runs in its own
    // transaction, which commits only if the insert succeeds.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTutorialCategoryEntity.insert(tutorialCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTutorialCategory(final TutorialCategoryEntity tutorialCategory) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, and that count is dropped. An id that is not in
      // the table deletes nothing and raises no error.
      __deletionAdapterOfTutorialCategoryEntity.handle(tutorialCategory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TutorialCategoryEntity> getTutorialCategories() {
    final String _sql = "SELECT * FROM tutorial_categories";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // A plain query that runs outside any transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "cat_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_available");
      // Presized to the row count. An empty table gives an empty list, not null.
      final List<TutorialCategoryEntity> _result = new ArrayList<TutorialCategoryEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TutorialCategoryEntity _item = new TutorialCategoryEntity();
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setIs_available(_cursor.getInt(_cursorIndexOfIsAvailable) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement goes back to Room's pool in the same finally block that closes the cursor,
      // so each call acquires a new one.
      _statement.release();
    }
  }
}
