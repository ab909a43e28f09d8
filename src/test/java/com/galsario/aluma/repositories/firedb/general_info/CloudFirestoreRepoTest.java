/*
 * Checks that CloudFirestoreRepo copies Firestore reference data into Room only when the remote
 * update stamp moves. setUp rebuilds the Room database and seeds Firestore with a crisis_centers
 * stamp document and one crisis center named Help line. sync runs fetchFreshDataTimestamps and
 * waits for its list or its error. centerIs queries Room on a background executor, and only picks
 * the crisis_centers stamp out of a result. The tests rename the remote center between syncs and
 * expect the rename to reach Room only when the stamp is newer.
 */
package com.galsario.aluma.repositories.firedb.general_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reference data from Firestore into Room, refreshed only when its remote stamp is newer. */
@RunWith(RobolectricTestRunner.class)
public class CloudFirestoreRepoTest {

    /**
     * Single worker thread, shared by all tests, for Room queries, which Room refuses on the main
     * thread by default.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Fixed remote stamp; results are compared through Date.toString(), the form in which
     * updated_at is expected back.
     */
    private static final Date STAMP = new Date(1_700_000_000_000L);
    private Application app;
    private KATANADatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KATANADatabase.reinitialize(app);
        db = KATANADatabase.getInstance(app);
        FirebaseFirestore.getInstance().collection("data_update_timestamps").document("crisis_centers")
                .set(Map.of("name", "crisis_centers", "updated_at", new Timestamp(STAMP)));
        center("Help line");
    }

    private static void center(String name) {
        FirebaseFirestore.getInstance().collection("crisis_centers").document("us")
                .set(Map.of("name", name, "phone_number_for_sms", "741741"));
    }

    private List<DataUpdateTimestampEntity> sync() {
        Object[] out = {null};
        // out holds either the list or the error, and a non-null value ends the wait whichever
        // arrives.
        new CloudFirestoreRepo(app).fetchFreshDataTimestamps().subscribe(l -> out[0] = l, e -> out[0] = e);
        assertTrue(AppHost.idleUntil(() -> out[0] != null));
        // A failed fetch fails the test with its cause rather than with a cast error.
        if (out[0] instanceof Throwable) throw new AssertionError((Throwable) out[0]);
        return (List<DataUpdateTimestampEntity>) out[0];
    }

    private boolean centerIs(String name) {
        try {
            // Any failure of the query or of waiting for it counts as not found, so polling
            // callers simply keep waiting.
            return IO.submit(() -> db.crisisCentersDao().getCenters().stream().anyMatch(c -> name.equals(c.getName()))).get();
        } catch (Exception e) {
            return false;
        }
    }

    private static DataUpdateTimestampEntity only(List<DataUpdateTimestampEntity> list) {
        DataUpdateTimestampEntity found = null;
        for (DataUpdateTimestampEntity e : list)
            if (e.table_name.equals("crisis_centers")) {
                // A second crisis_centers entry fails the test; with none, null is returned.
                assertNull(found);
                found = e;
            }
        return found;
    }

    @Test
    public void firstSyncStoresStampsAndCrisisCenters() {
        assertEquals(STAMP.toString(), only(sync()).updated_at);
        assertTrue(AppHost.idleUntil(() -> centerIs("Help line")));
    }

    @Test
    public void syncWithNothingNewerKeepsLocalData() {
        sync();
        assertTrue(AppHost.idleUntil(() -> centerIs("Help line")));
        // Only the center changes remotely; its stamp stays at STAMP.
        center("Renamed");
        assertEquals(STAMP.toString(), only(sync()).updated_at);
        int[] rounds = {0};
        // rounds bounds the wait: the condition gives up on its eleventh check unless the rename
        // lands sooner. The result is ignored because the next line is the real check.
        AppHost.idleUntil(() -> ++rounds[0] > 10 || centerIs("Renamed"));
        assertTrue(centerIs("Help line"));
    }

    @Test
    public void newerRemoteStampRefetches() {
        sync();
        assertTrue(AppHost.idleUntil(() -> centerIs("Help line")));
        // One minute (60 000 ms) past STAMP, so the remote stamp is now newer than the stored one.
        Date newer = new Date(STAMP.getTime() + 60_000);
        FirebaseFirestore.getInstance().collection("data_update_timestamps").document("crisis_centers")
                .set(Map.of("name", "crisis_centers", "updated_at", new Timestamp(newer)));
        center("Renamed");
        assertEquals(newer.toString(), only(sync()).updated_at);
        assertTrue(AppHost.idleUntil(() -> centerIs("Renamed")));
    }
}
