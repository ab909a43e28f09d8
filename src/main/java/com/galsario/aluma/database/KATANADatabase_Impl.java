/*
 * Builds and opens the SQLite database behind KATANADatabase through Room's open helper, and hands
 * out one lazily created DAO per table group. createOpenHelper wires in a delegate that creates
 * the seven tables plus Room's master table on a fresh file, drops them when the schema is
 * recreated destructively, and checks the live schema table by table on open. The TABLES array is
 * the one list used for dropping, clearing and change tracking, so a new table must go there as
 * well as into the create and validate steps. The DAO getters lock on this instance so that each
 * DAO is built at most once.
 */
package com.galsario.aluma.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galsario.aluma.database.dao.MyDevicesDao;
import com.galsario.aluma.database.dao.MyDevicesDao_Impl;
import com.galsario.aluma.database.dao.general_info.CrisisCentersDao;
import com.galsario.aluma.database.dao.general_info.CrisisCentersDao_Impl;
import com.galsario.aluma.database.dao.general_info.DataUpdateTimestampsDao;
import com.galsario.aluma.database.dao.general_info.DataUpdateTimestampsDao_Impl;
import com.galsario.aluma.database.dao.general_info.SubscriptionsDao;
import com.galsario.aluma.database.dao.general_info.SubscriptionsDao_Impl;
import com.galsario.aluma.database.dao.general_info.TutorialAndTutorialScreenDao;
import com.galsario.aluma.database.dao.general_info.TutorialAndTutorialScreenDao_Impl;
import com.galsario.aluma.database.dao.general_info.TutorialCategoriesDao;
import com.galsario.aluma.database.dao.general_info.TutorialCategoriesDao_Impl;
import com.galsario.aluma.database.dao.general_info.TutorialScreensDao;
import com.galsario.aluma.database.dao.general_info.TutorialScreensDao_Impl;
import com.galsario.aluma.database.dao.general_info.UserSettingsDao;
import com.galsario.aluma.database.dao.general_info.UserSettingsDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room's database class for KATANADatabase. The tables created here are the ones that
 * MIGRATION_1_2 to MIGRATION_5_6 leave behind, and onValidateSchema checks either against the
 * entities after a create or a migration.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class KATANADatabase_Impl extends KATANADatabase {
  // Written into room_master_table on create, and passed to RoomOpenHelper both as the current and
  // the legacy hash. Room compares it with the stored value on open to catch a schema change that
  // came without a version bump.
  private static final String IDENTITY_HASH = "7cf35fb6addba4390a15bf3263f5aee3";

  // Order matters only for iteration: dropAllTables and clearAllTables walk the array front to
  // back, and the invalidation tracker observes exactly these names.
  private static final String[] TABLES = {"my_devices", "data_update_timestamps", "user_settings",
      "app_subscriptions", "tutorial_screens_new", "tutorial_categories", "crisis_centers"};

  // Volatile so that a DAO assigned inside the lock is seen fully built by threads that read the
  // field outside the lock; the same holds for every DAO field below.
  private volatile MyDevicesDao _myDevicesDao;

  private volatile CrisisCentersDao _crisisCentersDao;

  private volatile TutorialAndTutorialScreenDao _tutorialAndTutorialScreenDao;

  private volatile DataUpdateTimestampsDao _dataUpdateTimestampsDao;

  private volatile UserSettingsDao _userSettingsDao;

  private volatile SubscriptionsDao _subscriptionsDao;

  private volatile TutorialScreensDao _tutorialScreensDao;

  private volatile TutorialCategoriesDao _tutorialCategoriesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // DB_VERSION comes from KATANADatabase. The delegate supplies the create, drop, open and
    // validation steps that the helper calls.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(DB_VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must match the TableInfo built in onValidateSchema,
        // or validation fails on this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `my_devices` (`id` TEXT NOT NULL, `device_name` TEXT, `device_type` TEXT, `alarm_type` INTEGER NOT NULL, `ibeacon_id` TEXT, `battery_lvl` TEXT, `battery_status_id` TEXT, `is_paired` INTEGER, `version` TEXT, `is_connected` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `data_update_timestamps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `table_name` TEXT, `updated_at` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user_settings` (`id` TEXT NOT NULL, `audible_sound` TEXT, `audible_alarm_delay` REAL NOT NULL, `silent_alarm_delay` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_subscriptions` (`sub_id` TEXT NOT NULL, `sub_name` TEXT, `sub_price` TEXT, `sub_enum` TEXT, `sub_features` TEXT, `sub_active` INTEGER NOT NULL, `sub_expiration_date` INTEGER NOT NULL, `sub_renewal_date` TEXT, `sub_color` TEXT, `sub_acknowledged` INTEGER NOT NULL DEFAULT 0, `promo_ids` TEXT, PRIMARY KEY(`sub_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tutorial_screens_new` (`id` TEXT NOT NULL, `tutorial_screen_id` TEXT, `content` TEXT, `image` TEXT, `is_available` INTEGER NOT NULL, `os` TEXT, `sort` INTEGER NOT NULL, `title` TEXT, `video_url` TEXT, `firestore_id` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tutorial_categories` (`cat_id` TEXT NOT NULL, `name` TEXT, `is_available` INTEGER NOT NULL, PRIMARY KEY(`cat_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `crisis_centers` (`id` TEXT NOT NULL, `description` TEXT, `email` TEXT, `name` TEXT, `phone_number_for_calling` TEXT, `phone_number_for_sms` TEXT, `web_site` TEXT, PRIMARY KEY(`id`))");
        // IF NOT EXISTS lets this run on a file that already holds Room's bookkeeping table. The
        // fixed row id 42 combined with INSERT OR REPLACE keeps exactly one identity row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS means that dropping a partly created schema does not fail on a table that is
        // missing.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      // Nothing extra runs after creation; createAllTables is the whole setup.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened handle on the RoomDatabase, then lets the invalidation tracker set
        // itself up on this same database before any DAO query runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Columns are keyed by name in table(), so their order here need not follow the CREATE
        // statements. For example, sub_acknowledged is listed earlier here than in its CREATE
        // statement.
        final TableInfo[] _expected = {
            table("my_devices", text("id", 1), text("device_name", 0), text("device_type", 0),
                column("alarm_type", "INTEGER", true, 0), text("ibeacon_id", 0), text("battery_lvl", 0),
                text("battery_status_id", 0), column("is_paired", "INTEGER", false, 0), text("version", 0),
                column("is_connected", "INTEGER", true, 0)),
            table("data_update_timestamps", column("id", "INTEGER", true, 1), text("table_name", 0),
                text("updated_at", 0)),
            table("user_settings", text("id", 1), text("audible_sound", 0),
                column("audible_alarm_delay", "REAL", true, 0), column("silent_alarm_delay", "REAL", true, 0)),
            table("app_subscriptions", text("sub_id", 1), text("sub_name", 0), text("sub_price", 0),
                text("sub_enum", 0), text("sub_features", 0), column("sub_acknowledged", "INTEGER", true, 0),
                column("sub_active", "INTEGER", true, 0), column("sub_expiration_date", "INTEGER", true, 0),
                text("sub_renewal_date", 0), text("sub_color", 0), text("promo_ids", 0)),
            table("tutorial_screens_new", text("id", 1), text("tutorial_screen_id", 0), text("content", 0),
                text("image", 0), column("is_available", "INTEGER", true, 0), text("os", 0),
                column("sort", "INTEGER", true, 0), text("title", 0), text("video_url", 0), text("firestore_id", 0)),
            table("tutorial_categories", text("cat_id", 1), text("name", 0), column("is_available", "INTEGER", true, 0)),
            table("crisis_centers", text("id", 1), text("description", 0), text("email", 0), text("name", 0),
                text("phone_number_for_calling", 0), text("phone_number_for_sms", 0), text("web_site", 0))};
        for (TableInfo _info : _expected) {
          // Reads the table as it actually exists in the file, to compare it with the expected
          // definition.
          final TableInfo _existing = TableInfo.read(_db, _info.name);
          if (!_info.equals(_existing)) {
            // Stops at the first mismatch. The message names the table and prints both
            // definitions, for example "crisis_centers.\n Expected:\n...\n Found:\n...".
            return new RoomOpenHelper.ValidationResult(false, _info.name + ".\n Expected:\n" + _info + "\n Found:\n" + _existing);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from Room's configuration; in the SQLite helper a null name means an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // Whichever helper factory Room was configured with receives the same callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  private static TableInfo table(String name, TableInfo.Column... columns) {
    // Keyed by column name, so argument order does not matter, and a repeated name keeps only its
    // last column.
    final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(columns.length);
    for (TableInfo.Column _column : columns) {
      _columns.put(_column.name, _column);
    }
    // Expects no foreign keys and no indices on any table.
    return new TableInfo(name, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
  }

  private static TableInfo.Column column(String name, String type, boolean notNull, int primaryKeyPosition) {
    // Leaves the default value null and marks the column as declared by an entity.
    return new TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY);
  }

  // A TEXT column; the primary key (position 1) is NOT NULL.
  private static TableInfo.Column text(String name, int primaryKeyPosition) {
    // For example, text("id", 1) is NOT NULL at key position 1, while text("name", 0) is nullable
    // and not part of the key.
    return column(name, "TEXT", primaryKeyPosition > 0, primaryKeyPosition);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are mapped, so observers are notified only for the seven names in
    // TABLES.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Calls made on the main thread are rejected before any delete or vacuum runs.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All the deletes commit together, so a failure on one table rolls back the others.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so the emptied pages leave the write-ahead log.
      // Its cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MyDevicesDao myDevicesDao() {
    // Double-checked locking: the unsynchronised read serves every call after the first, and the
    // second check stops two racing threads from each building a DAO.
    if (_myDevicesDao == null) {
      synchronized(this) {
        if(_myDevicesDao == null) {
          _myDevicesDao = new MyDevicesDao_Impl(this);
        }
      }
    }
    return _myDevicesDao;
  }

  @Override
  public CrisisCentersDao crisisCentersDao() {
    // Same pattern as myDevicesDao; every getter in this class locks on this database instance.
    if (_crisisCentersDao == null) {
      synchronized(this) {
        if(_crisisCentersDao == null) {
          _crisisCentersDao = new CrisisCentersDao_Impl(this);
        }
      }
    }
    return _crisisCentersDao;
  }

  @Override
  public TutorialAndTutorialScreenDao tutorialAndTutorialScreenDao() {
    if (_tutorialAndTutorialScreenDao == null) {
      synchronized(this) {
        if(_tutorialAndTutorialScreenDao == null) {
          _tutorialAndTutorialScreenDao = new TutorialAndTutorialScreenDao_Impl(this);
        }
      }
    }
    return _tutorialAndTutorialScreenDao;
  }

  @Override
  public DataUpdateTimestampsDao dataUpdateTimestampsDao() {
    if (_dataUpdateTimestampsDao == null) {
      synchronized(this) {
        if(_dataUpdateTimestampsDao == null) {
          _dataUpdateTimestampsDao = new DataUpdateTimestampsDao_Impl(this);
        }
      }
    }
    return _dataUpdateTimestampsDao;
  }

  @Override
  public UserSettingsDao userSettingsDao() {
    if (_userSettingsDao == null) {
      synchronized(this) {
        if(_userSettingsDao == null) {
          _userSettingsDao = new UserSettingsDao_Impl(this);
        }
      }
    }
    return _userSettingsDao;
  }

  @Override
  public SubscriptionsDao subscriptionsDao() {
    if (_subscriptionsDao == null) {
      synchronized(this) {
        if(_subscriptionsDao == null) {
          _subscriptionsDao = new SubscriptionsDao_Impl(this);
        }
      }
    }
    return _subscriptionsDao;
  }

  @Override
  public TutorialScreensDao tutorialScreensDao() {
    if (_tutorialScreensDao == null) {
      synchronized(this) {
        if(_tutorialScreensDao == null) {
          _tutorialScreensDao = new TutorialScreensDao_Impl(this);
        }
      }
    }
    return _tutorialScreensDao;
  }

  @Override
  public TutorialCategoriesDao tutorialCategoriesDao() {
    if (_tutorialCategoriesDao == null) {
      synchronized(this) {
        if(_tutorialCategoriesDao == null) {
          _tutorialCategoriesDao = new TutorialCategoriesDao_Impl(this);
        }
      }
    }
    return _tutorialCategoriesDao;
  }
}
