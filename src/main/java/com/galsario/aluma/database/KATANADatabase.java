/*
 * Defines the app's Room database over seven entity tables as a lazily built process-wide
 * singleton, with hand-written migrations from schema 1 through 6. getInstance builds it once
 * under double-checked locking; reinitialize closes the current instance and builds a new one;
 * nukeDB deletes all rows but keeps the schema. Room runs the migrations in sequence when an older
 * file is opened; a version path they do not cover is rebuilt from scratch because destructive
 * fallback is enabled, which loses stored data.
 */
package com.galsario.aluma.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.galsario.aluma.database.dao.MyDevicesDao;
import com.galsario.aluma.database.dao.general_info.CrisisCentersDao;
import com.galsario.aluma.database.dao.general_info.DataUpdateTimestampsDao;
import com.galsario.aluma.database.dao.general_info.SubscriptionsDao;
import com.galsario.aluma.database.dao.general_info.TutorialAndTutorialScreenDao;
import com.galsario.aluma.database.dao.general_info.TutorialCategoriesDao;
import com.galsario.aluma.database.dao.general_info.TutorialScreensDao;
import com.galsario.aluma.database.dao.general_info.UserSettingsDao;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;
import com.galsario.aluma.utils.helpers.TypeConverter;

@TypeConverters({TypeConverter.class})
@Database(entities = {MyDevicesEntity.class,
    DataUpdateTimestampEntity.class, UserSettingsEntity.class, SubscriptionEntity.class,
    TutorialScreenEntity.class, TutorialCategoryEntity.class, CrisisCentersEntity.class},
    version = KATANADatabase.DB_VERSION, exportSchema = false)
public abstract class KATANADatabase extends RoomDatabase
{private static volatile KATANADatabase database;
    // File name on the device; changing it makes Room open a new, empty database instead of the
    // existing one.
    private static final String DB_NAME = "KATANASafety-app-database";

    // Must be raised together with a new Migration registered in create(); version 6 is reached
    // from 1 through five single-step migrations.
    static final int DB_VERSION = 6;


    // The field is volatile and rechecked inside the lock, so concurrent first callers build only
    // one instance.
    public static KATANADatabase getInstance(Context context)
    {
        if (database == null)
        {
            synchronized (KATANADatabase.class)
            {
                if (database == null)
                {database = create(context);}
            }
        }

        return database;
    }


    // The field is cleared before the old instance is closed and a new one is built; references to
    // the old instance held elsewhere end up pointing at a closed database.
    public static void reinitialize(Context context)
    {
        KATANADatabase old = database;
        database = null;
        if (old != null)
        {old.close();}
        getInstance(context);
    }


    private static KATANADatabase create(Context context)
    {
        // Write-ahead logging lets reads proceed while a write is in progress.
        return Room.databaseBuilder(context, KATANADatabase.class, DB_NAME)
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                MIGRATION_4_5, MIGRATION_5_6).fallbackToDestructiveMigration()
            .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING).build();
    }


    // Adds a nullable version column to my_devices; existing rows get NULL.
    public static final Migration MIGRATION_1_2 = new Migration(1, 2)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            database.execSQL("ALTER TABLE my_devices " +
                "ADD COLUMN version TEXT");
        }
    };

    // Creates the user settings table; both delay columns are NOT NULL REAL.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            database.execSQL("CREATE TABLE IF NOT EXISTS " +
                TablesInfo.USER_SETTINGS + " (`id` TEXT NOT NULL, `" +
                "audible_sound` TEXT, `audible_alarm_delay` " +
                "REAL NOT NULL, `silent_alarm_delay` REAL NOT NULL, PRIMARY KEY(`id`))");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TablesInfo.APP_SUBSCRIPTIONS +
                " (`sub_id` TEXT NOT NULL, `sub_name` TEXT, `sub_price` TEXT, " +
                "`sub_enum` TEXT, `sub_features` TEXT, `sub_active` INTEGER NOT NULL, " +
                "`sub_expiration_date` INTEGER NOT NULL, `sub_renewal_date` TEXT, `sub_color` TEXT, PRIMARY KEY(`sub_id`))");
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            // Copy the old tutorial screens into the new table and drop the old one
            database.execSQL("CREATE TABLE " + TablesInfo.TUTORIAL_SCREENS +
                " (`id` TEXT NOT NULL, `" + TablesInfo.TUTORIAL_SCREEN_ID + "` TEXT, " +
                "`content` TEXT, `image` TEXT, `is_available` INTEGER NOT NULL, " +
                "`os` TEXT, `sort` INTEGER NOT NULL, `title` TEXT, `video_url` TEXT, PRIMARY KEY(`id`))");

            // SELECT * copies by column position, so the old tutorial_screens columns must be in
            // the same order as the listed target columns.
            database.execSQL("INSERT INTO " + TablesInfo.TUTORIAL_SCREENS +
                " (id, " + TablesInfo.TUTORIAL_SCREEN_ID + ", content, image, is_available, " +
                "os, sort, title, video_url) SELECT * FROM tutorial_screens");

            database.execSQL("DROP TABLE tutorial_screens");

            // Also drops the table_name index on the data update timestamps table as part of this
            // schema step.
            database.execSQL("DROP INDEX index_data_update_timestamps_table_name");
        }
    };

    // sub_acknowledged defaults to 0 for existing subscription rows, while promo_ids and
    // firestore_id start as NULL; the tutorial change targets the table created in the 4 to 5
    // step.
    public static final Migration MIGRATION_5_6 = new Migration(5, 6)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database)
        {
            database.execSQL("ALTER TABLE " + TablesInfo.APP_SUBSCRIPTIONS +
                " ADD COLUMN sub_acknowledged " +
                "INTEGER DEFAULT 0 NOT NULL");

            database.execSQL("ALTER TABLE " + TablesInfo.APP_SUBSCRIPTIONS +
                " ADD COLUMN promo_ids " +
                "TEXT");

            database.execSQL("ALTER TABLE " + TablesInfo.TUTORIAL_SCREENS +
                " ADD COLUMN firestore_id " +
                "TEXT");
        }
    };


    // Builds the instance if needed, then deletes every row in every table while keeping the
    // schema and version; Room requires this call off the main thread.
    public static void nukeDB(Context context)
    {getInstance(context).clearAllTables();}


    // Table and column names shared with the migrations; TUTORIAL_SCREENS names the table created
    // in the 4 to 5 migration, not the dropped tutorial_screens table.
    public static final class TablesInfo
    {
        public static final String ID = "id", UPDATED_AT = "updated_at", DEVICE_TYPE = "device_type",
            IS_PAIRED = "is_paired", IS_CONNECTED = "is_connected", MY_DEVICES = "my_devices",
            TUTORIALS = "tutorials", TABLE_NAME = "table_name", DATA_UPDATE_TIMESTAMPS = "data_update_timestamps",
            MY_DEVICES_UPDATED_At = "my_devices_updated_at", TUTORIAL_SCREEN_ID = "tutorial_screen_id",
            TUTORIAL_SCREENS = "tutorial_screens_new", USER_SETTINGS = "user_settings",
            ALARM_SOUNDS = "alarm_sounds", APP_SUBSCRIPTIONS = "app_subscriptions", CRISIS_CENTERS = "crisis_centers";
    }

    // DAO accessors are implemented by the class Room generates for this database.
    public abstract CrisisCentersDao crisisCentersDao();

    public abstract MyDevicesDao myDevicesDao();

    public abstract TutorialAndTutorialScreenDao tutorialAndTutorialScreenDao();

    public abstract DataUpdateTimestampsDao dataUpdateTimestampsDao();

    public abstract UserSettingsDao userSettingsDao();

    public abstract SubscriptionsDao subscriptionsDao();

    public abstract TutorialScreensDao tutorialScreensDao();

    public abstract TutorialCategoriesDao tutorialCategoriesDao();
}
