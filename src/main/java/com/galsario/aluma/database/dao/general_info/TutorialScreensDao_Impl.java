/*
 * Writes and reads the tutorial screens in tutorial_screens_new, mapping between rows and
 * TutorialScreenEntity. The insert adapter binds ten placeholders by position, while reads map
 * columns by name through __readScreens. TutorialAndTutorialScreenDao_Impl also uses __readScreens
 * for its category relation. The os list passes through TypeConverter in both directions:
 * fromArrayList on write and fromString on read.
 */
package com.galsario.aluma.database.dao.general_info;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.utils.helpers.TypeConverter;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO over the tutorial_screens_new table; the os list is stored as JSON text through
 * TypeConverter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TutorialScreensDao_Impl implements TutorialScreensDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TutorialScreenEntity> __insertionAdapterOfTutorialScreenEntity;

  public TutorialScreensDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTutorialScreenEntity = new EntityInsertionAdapter<TutorialScreenEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites a screen with the same id. The order of the column list fixes the
        // placeholder positions that bind uses.
        return "INSERT OR REPLACE INTO `tutorial_screens_new` (`id`,`tutorial_screen_id`,`content`,`image`,`is_available`,`os`,`sort`,`title`,`video_url`,`firestore_id`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TutorialScreenEntity value) {
        // Positions 1 to 4 are the array index plus one, so the image at index 3 binds to position
        // 4. A null entry binds NULL.
        final String[] _texts = {value.getId(), value.getTutorial_screen_id(), value.getContent(), value.getImage()};
        for (int _i = 0; _i < _texts.length; _i++) {
          if (_texts[_i] == null) {
            stmt.bindNull(_i + 1);
          } else {
            stmt.bindString(_i + 1, _texts[_i]);
          }
        }
        stmt.bindLong(5, value.isIs_available() ? 1 : 0);
        // The converted os text may be null, and is then bound as NULL rather than as a string.
        final String _tmp = TypeConverter.fromArrayList(value.getOs());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        // sort is bound as a long and read back with getLong, so it keeps its full range.
        stmt.bindLong(7, value.getSort());
        // Positions 8 to 10 are the index plus 8: title at index 0 goes to position 8, and
        // firestore_id at index 2 goes to position 10. Reordering either array or the column list
        // shifts every value that follows.
        final String[] _rest = {value.getTitle(), value.getVideo_url(), value.getFirestore_id()};
        for (int _i = 0; _i < _rest.length; _i++) {
          if (_rest[_i] == null) {
            stmt.bindNull(_i + 8);
          } else {
            stmt.bindString(_i + 8, _rest[_i]);
          }
        }
      }
    };
  }

  @Override
  public void insertScreens(final TutorialScreenEntity tutorialScreen) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each call inserts one screen in its own transaction, so inserting many screens in a loop
      // commits once per screen.
      __insertionAdapterOfTutorialScreenEntity.insert(tutorialScreen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TutorialScreenEntity> getTutorialScreens() {
    final String _sql = "SELECT * FROM tutorial_screens_new";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs outside any transaction. The cursor is closed and the statement released before the
    // method returns.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readScreens(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<List<TutorialScreenEntity>> getTutorialScreensRx() {
    final String _sql = "SELECT * FROM tutorial_screens_new";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The statement is reused on every subscription and released only in finalize, while each run
    // closes its own cursor.
    return RxRoom.createSingle(new Callable<List<TutorialScreenEntity>>() {
      @Override
      public List<TutorialScreenEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readScreens(_cursor);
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

  // Maps every row of a tutorial_screens_new cursor; also used for the category relation.
  static List<TutorialScreenEntity> __readScreens(Cursor _cursor) {
    // Indexes are looked up by name, so any cursor that selects these ten columns works whatever
    // their order. A missing column throws here.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTutorialScreenId = CursorUtil.getColumnIndexOrThrow(_cursor, "tutorial_screen_id");
    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
    final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_available");
    final int _cursorIndexOfOs = CursorUtil.getColumnIndexOrThrow(_cursor, "os");
    final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
    final int _cursorIndexOfFirestoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "firestore_id");
    final List<TutorialScreenEntity> _result = new ArrayList<TutorialScreenEntity>(_cursor.getCount());
    // Reads from the cursor's current position onward and leaves the cursor open; the caller must
    // close it.
    while(_cursor.moveToNext()) {
      final TutorialScreenEntity _item = new TutorialScreenEntity();
      _item.setId(_cursor.getString(_cursorIndexOfId));
      _item.setTutorial_screen_id(_cursor.getString(_cursorIndexOfTutorialScreenId));
      _item.setContent(_cursor.getString(_cursorIndexOfContent));
      _item.setImage(_cursor.getString(_cursorIndexOfImage));
      // Any non-zero integer maps to true.
      _item.setIs_available(_cursor.getInt(_cursorIndexOfIsAvailable) != 0);
      _item.setOs(TypeConverter.fromString(_cursor.getString(_cursorIndexOfOs)));
      _item.setSort(_cursor.getLong(_cursorIndexOfSort));
      _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
      _item.setVideo_url(_cursor.getString(_cursorIndexOfVideoUrl));
      _item.setFirestore_id(_cursor.getString(_cursorIndexOfFirestoreId));
      _result.add(_item);
    }
    return _result;
  }
}
