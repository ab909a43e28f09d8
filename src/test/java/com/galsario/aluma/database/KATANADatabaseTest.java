/*
 * Checks the Room DAOs and the schema migration of KATANADatabase under Robolectric, with a
 * reinitialized database before each test. Blocking DAO calls go through a single-thread executor.
 * Rx Singles are subscribed on Schedulers.io and blocked on, and LiveData is observed while the
 * main looper is idled until a value arrives. An empty Single result is expected to surface as
 * EmptyResultSetException, which failsEmpty turns into true. The migration test closes the
 * database, writes a version 1 schema and rows by raw SQL into the same file, then reopens it
 * through KATANADatabase and reads the rows back with the current DAOs.
 */
package com.galsario.aluma.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.EmptyResultSetException;

import com.galsario.aluma.database.dao.MyDevicesDao;
import com.galsario.aluma.database.dao.general_info.DataUpdateTimestampsDao;
import com.galsario.aluma.database.dao.general_info.SubscriptionsDao;
import com.galsario.aluma.database.dao.general_info.UserSettingsDao;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryAndTutorialScreens;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KATANADatabaseTest {

    /**
     * A single thread, so submitted DAO calls run strictly in submit order and a write from run()
     * finishes before a later io() read.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private Application app;
    private KATANADatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KATANADatabase.reinitialize(app);
        db = KATANADatabase.getInstance(app);
    }

    // Room refuses the main thread (the test thread here): DAO calls run on IO.
    private static <T> T io(Callable<T> call) throws Exception {
        // get() blocks the test thread until the call ends and rethrows any failure wrapped in
        // ExecutionException.
        return IO.submit(call).get();
    }

    private static void run(Runnable call) throws Exception {
        IO.submit(call).get();
    }

    private static <T> T rx(Single<T> single) {
        // subscribeOn runs the query on an io thread and blockingGet waits for it; an unchecked
        // error is rethrown as is.
        return single.subscribeOn(Schedulers.io()).blockingGet();
    }

    private static boolean failsEmpty(Single<?> single) {
        try {
            rx(single);
            return false;
        } catch (EmptyResultSetException e) {
            return true;
        }
    }

    // Room computes LiveData on a background executor and posts to the main looper.
    private static <T> T await(LiveData<T> live, Predicate<T> done) throws InterruptedException {
        // The no-op observer keeps the LiveData active, because Room's LiveData only runs its
        // query while it is observed.
        Observer<T> observer = v -> { };
        live.observeForever(observer);
        // Polls up to 300 times with a 10 ms sleep, about three seconds, idling the main looper
        // each round so posted values land. On timeout the last value, possibly null, is returned.
        for (int i = 0; i < 300 && (live.getValue() == null || !done.test(live.getValue())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        live.removeObserver(observer);
        return live.getValue();
    }

    /**
     * Only these three fields are set; the rest keep their defaults, such as is_connected, which
     * updateArcConnectionStatus sets later.
     */
    private static MyDevicesEntity device(String id, String type, Boolean paired) {
        MyDevicesEntity d = new MyDevicesEntity();
        d.id = id;
        d.device_type = type;
        d.is_paired = paired;
        return d;
    }

    /**
     * Every screen gets the same os list and sort 2; the second argument goes into
     * tutorial_screen_id, the column the category relation matches on.
     */
    private static TutorialScreenEntity screen(String id, String categoryId) {
        TutorialScreenEntity s = new TutorialScreenEntity();
        s.setId(id);
        s.setTutorial_screen_id(categoryId);
        s.setOs(new ArrayList<>(Arrays.asList("android", "ios")));
        s.setSort(2);
        return s;
    }

    @Test
    public void myDevicesReplaceUpdateAndDelete() throws Exception {
        MyDevicesDao dao = db.myDevicesDao();
        // Three updates over two ids: the second replaces arc1, so the count is 2 and arc1 ends up
        // paired.
        run(() -> dao.updateDevice(device("arc1", "katana_arc", false)));
        run(() -> dao.updateDevice(device("arc1", "katana_arc", true)));
        run(() -> dao.updateDevice(device("fob", "key_fob", null)));
        assertEquals(2, io(dao::getMyDevices).size());
        assertEquals("arc1", rx(dao.getPairedDevice("katana_arc", "katana_wallet")).id);
        // Only arc1 counts as paired; the fob's null is_paired does not.
        assertEquals(1, rx(dao.getPairedDevices()).size());
        assertNull(rx(dao.getMyDevice("fob")).is_paired);
        // The Single reports the number of rows updated, here 1.
        assertEquals(1, (int) rx(dao.updateArcConnectionStatus("arc1", true)));
        assertTrue(await(dao.getLiveDataMyDevice("arc1"), d -> true).is_connected);
        // Both rows go, and the following lookup of arc1 then fails empty.
        assertEquals(2, (int) rx(dao.deleteMyDevices()));
        assertTrue(failsEmpty(dao.getMyDevice("arc1")));
    }

    @Test
    public void dataUpdateTimestampsByTableName() throws Exception {
        DataUpdateTimestampsDao dao = db.dataUpdateTimestampsDao();
        // Two timestamp rows, both "old", told apart by table_name.
        for (String name : new String[]{"crisis_centers", "tutorial_screens"}) {
            DataUpdateTimestampEntity e = new DataUpdateTimestampEntity();
            e.table_name = name;
            e.updated_at = "old";
            run(() -> dao.addEntity(e));
        }
        run(() -> dao.editEntity("crisis_centers", "new"));
        assertEquals("new", rx(dao.getUpdatedAtField("crisis_centers")).updated_at);
        // After the delete, the plain getEntity returns null while the Rx getUpdatedAtField fails
        // empty, and both are checked.
        assertEquals(1, (int) io(() -> dao.deleteDataTimestampEntity("tutorial_screens")));
        assertNull(io(() -> dao.getEntity("tutorial_screens")));
        assertTrue(failsEmpty(dao.getUpdatedAtField("tutorial_screens")));
        assertEquals(1, io(dao::getEntities).size());
    }

    @Test
    public void userSettingsReplaceLiveDataAndDelete() throws Exception {
        UserSettingsDao dao = db.userSettingsDao();
        // Before any insert, the Rx read fails empty instead of returning null.
        assertTrue(failsEmpty(dao.getUserSettingsRx()));
        UserSettingsEntity s = new UserSettingsEntity();
        s.setId("alarm_settings");
        s.setAudible_sound("siren_01.mp3");
        s.setAudible_alarm_delay(1.5f);
        run(() -> dao.addUserSettings(s));
        LiveData<UserSettingsEntity> live = dao.getUserSettingsLiveData();
        assertEquals("siren_01.mp3", await(live, v -> true).getAudible_sound());
        // Same id, so the second add replaces the row. The await predicate waits for the new sound
        // because the LiveData may still hold the old one.
        s.setAudible_sound("bell_02.mp3");
        run(() -> dao.addUserSettings(s));
        assertEquals("bell_02.mp3", await(live, v -> v.getAudible_sound().equals("bell_02.mp3")).getAudible_sound());
        // The delay set before the replace survives, since the same object is written both times.
        assertEquals(1.5f, rx(dao.getUserSettingsRx()).getAudible_alarm_delay(), 0f);
        assertEquals(1, (int) rx(dao.deleteAllSettings()));
        assertNull(io(dao::getUserSettings));
    }

    @Test
    public void subscriptionsKeepListsAndFlags() throws Exception {
        SubscriptionsDao dao = db.subscriptionsDao();
        SubscriptionEntity sub = new SubscriptionEntity();
        sub.setSub_id("premium_monthly");
        sub.setSub_features(new ArrayList<>(Arrays.asList("circle_of_7", "tools_alert")));
        sub.setSub_acknowledged(true);
        sub.setSub_active(true);
        sub.setSub_expiration_date(1234L);
        SubscriptionEntity other = new SubscriptionEntity();
        other.setSub_id("basic_yearly");
        // Both rows are added and then sub alone is added again; the count stays 2, so a second
        // add with the same sub_id replaces the row.
        run(() -> dao.addSubscriptions(Arrays.asList(sub, other)));
        run(() -> dao.addSubscription(sub));
        List<SubscriptionEntity> rows = rx(dao.getSubscriptionsRx());
        assertEquals(2, rows.size());
        // Row order is not relied on; premium_monthly is picked by its id.
        SubscriptionEntity read = rows.get(0).getSub_id().equals("premium_monthly") ? rows.get(0) : rows.get(1);
        assertEquals(Arrays.asList("circle_of_7", "tools_alert"), read.getSub_features());
        assertTrue(read.isSub_acknowledged() && read.isSub_active());
        assertEquals(1234L, read.getSub_expiration_date());
        // The Flowable's first emission already holds both rows.
        assertEquals(2, dao.getSubscriptionsFlowable().subscribeOn(Schedulers.io()).blockingFirst().size());
        assertEquals(2, await(dao.getLiveDataSubscriptions(), v -> true).size());
        assertEquals(2, (int) rx(dao.deleteAllSubscriptions()));
    }

    @Test
    public void tutorialCategoriesWithTheirScreens() throws Exception {
        TutorialCategoryEntity cat = new TutorialCategoryEntity();
        cat.setId("alerts");
        cat.setName("Alerts");
        cat.setIs_available(true);
        TutorialCategoryEntity gone = new TutorialCategoryEntity();
        gone.setId("old");
        // cat inserted twice stays one row, and gone is inserted then deleted, so only cat
        // remains.
        run(() -> db.tutorialCategoriesDao().insertTutorialCategory(cat));
        run(() -> db.tutorialCategoriesDao().insertTutorialCategory(cat));
        run(() -> db.tutorialCategoriesDao().insertTutorialCategory(gone));
        run(() -> db.tutorialCategoriesDao().deleteTutorialCategory(gone));
        assertEquals(Arrays.asList(cat), io(db.tutorialCategoriesDao()::getTutorialCategories));
        run(() -> db.tutorialScreensDao().insertScreens(screen("s1", "alerts")));
        run(() -> db.tutorialScreensDao().insertScreens(screen("s2", "other")));
        assertEquals(Arrays.asList("android", "ios"), rx(db.tutorialScreensDao().getTutorialScreensRx()).get(0).getOs());
        // The relation holds the category plus only the screens whose tutorial_screen_id is
        // "alerts", so s2 under "other" is left out.
        TutorialCategoryAndTutorialScreens rel = rx(db.tutorialAndTutorialScreenDao().loadTutorialScreens("alerts"));
        assertEquals("Alerts", rel.tutorialCategoryEntity.getName());
        assertEquals(1, rel.tutorialScreens.size());
        assertEquals("s1", rel.tutorialScreens.get(0).getId());
        // "old" was deleted, so there is no category row and the Single fails empty.
        assertTrue(failsEmpty(db.tutorialAndTutorialScreenDao().loadTutorialScreens("old")));
        // One category remains, so there is one relation, holding s1 only.
        List<TutorialCategoryAndTutorialScreens> all = await(db.tutorialAndTutorialScreenDao().loadAndroidRelations(), v -> true);
        assertEquals(1, all.size());
        assertEquals(1, all.get(0).tutorialScreens.size());
    }

    @Test
    public void crisisCentersReplaceById() throws Exception {
        CrisisCentersEntity c = new CrisisCentersEntity();
        c.setId("us");
        c.setName("Help line");
        // Both writes use id "us", so the single row keeps the name and gains the SMS number from
        // the second write.
        run(() -> db.crisisCentersDao().addCenter(c));
        c.setPhone_number_for_sms("741741");
        run(() -> db.crisisCentersDao().addCenter(c));
        assertEquals(1, io(db.crisisCentersDao()::getCenters).size());
        List<CrisisCentersEntity> live = await(db.crisisCentersDao().getLiveDataCenters(), v -> true);
        assertEquals("741741", live.get(0).getPhone_number_for_sms());
        assertEquals("Help line", live.get(0).getName());
    }

    @Test
    public void migratesVersionOneToSix() throws Exception {
        // The open instance is closed before its file is rewritten by raw SQL.
        db.close();
        // The file name must match the one KATANADatabase opens, or the reopen below would not see
        // these tables.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("KATANASafety-app-database"), null);
        // The version 1 my_devices table has no version column; after migration, version must read
        // back null.
        v1.execSQL("CREATE TABLE my_devices (id TEXT NOT NULL, device_name TEXT, device_type TEXT, alarm_type INTEGER NOT NULL, ibeacon_id TEXT, battery_lvl TEXT, battery_status_id TEXT, is_paired INTEGER, is_connected INTEGER NOT NULL, PRIMARY KEY(id))");
        v1.execSQL("CREATE TABLE data_update_timestamps (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, table_name TEXT, updated_at TEXT)");
        v1.execSQL("CREATE INDEX index_data_update_timestamps_table_name ON data_update_timestamps (table_name)");
        v1.execSQL("CREATE TABLE tutorial_screens (id TEXT NOT NULL, tutorial_screen_id TEXT, content TEXT, image TEXT, is_available INTEGER NOT NULL, os TEXT, sort INTEGER NOT NULL, title TEXT, video_url TEXT, PRIMARY KEY(id))");
        v1.execSQL("CREATE TABLE tutorial_categories (cat_id TEXT NOT NULL, name TEXT, is_available INTEGER NOT NULL, PRIMARY KEY(cat_id))");
        v1.execSQL("CREATE TABLE crisis_centers (id TEXT NOT NULL, description TEXT, email TEXT, name TEXT, phone_number_for_calling TEXT, phone_number_for_sms TEXT, web_site TEXT, PRIMARY KEY(id))");
        // alarm_type 2, the name and the paired flag must come back unchanged through the
        // migration.
        v1.execSQL("INSERT INTO my_devices (id, device_name, device_type, alarm_type, is_paired, is_connected) VALUES ('arc1', 'My Arc', 'katana_arc', 2, 1, 0)");
        v1.execSQL("INSERT INTO data_update_timestamps (table_name, updated_at) VALUES ('crisis_centers', 'then')");
        // os is stored as JSON text here and must read back as the list ["android"].
        v1.execSQL("INSERT INTO tutorial_screens VALUES ('s1', 'alerts', 'text', 'img', 1, '[\"android\"]', 3, 'Title', 'url')");
        v1.execSQL("INSERT INTO tutorial_categories VALUES ('alerts', 'Alerts', 1)");
        // Marking the file as version 1 makes Room migrate it up to its current version when it is
        // reopened.
        v1.setVersion(1);
        v1.close();

        // Reopening through KATANADatabase is what runs the migrations.
        KATANADatabase.reinitialize(app);
        db = KATANADatabase.getInstance(app);
        MyDevicesEntity arc = rx(db.myDevicesDao().getMyDevice("arc1"));
        assertEquals("My Arc", arc.device_name);
        assertEquals(2, arc.alarm_type);
        assertNull(arc.version);
        assertEquals("then", io(() -> db.dataUpdateTimestampsDao().getEntity("crisis_centers")).updated_at);
        TutorialScreenEntity s1 = rx(db.tutorialAndTutorialScreenDao().loadTutorialScreens("alerts")).tutorialScreens.get(0);
        assertEquals(Arrays.asList("android"), s1.getOs());
        assertEquals("Title", s1.getTitle());
        // firestore_id did not exist at version 1, so the migrated row holds null.
        assertNull(s1.getFirestore_id());

        // Subscriptions and user settings were not in the version 1 file, so these writes check
        // that the migrated database has them, including the promo_ids list.
        SubscriptionEntity sub = new SubscriptionEntity();
        sub.setSub_id("premier_yearly");
        sub.setPromo_ids(new ArrayList<>(Arrays.asList("promo")));
        run(() -> db.subscriptionsDao().addSubscription(sub));
        assertEquals(Arrays.asList("promo"), io(db.subscriptionsDao()::getSubscriptions).get(0).getPromo_ids());
        UserSettingsEntity settings = new UserSettingsEntity();
        settings.setId("alarm_settings");
        run(() -> db.userSettingsDao().addUserSettings(settings));
        assertEquals("alarm_settings", io(db.userSettingsDao()::getUserSettings).getId());
    }
}
