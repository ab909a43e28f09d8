/*
 * Checks the beacon path from a detection to an alert. In the first test the safety service is
 * started with Bluetooth enabled and a paired fob's advertisement in the scanner, which must queue
 * exactly one BeaconJob. Running that job through the AppHost.JobWork shadow raises an alarm
 * recorded under the user and escalated to the backend. The second test calls onHandleWork
 * directly with hand-built detection intents and expects enter events for an unknown and an
 * unpaired fob to be broadcast as keyfob_discovered, an exit to be dropped, and no alarm.
 */
package com.galsario.aluma.jobs;

import static com.galsario.aluma.views.main.MyDevicesJobsTest.device;
import static com.galsario.aluma.views.main.MyDevicesJobsTest.fobAdvertising;
import static com.galsario.aluma.views.main.MyDevicesJobsTest.known;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.ibeacon.Beacon;
import com.galsario.aluma.services.KATANASafetyService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A paired key fob's beacon raising its alert, and what BeaconJob does with other beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JobWork.class)
public class BeaconJobTest {

    /**
     * Proximity UUID given to every test beacon built by detection.
     */
    private static final String FOB_UUID = "43aeb008-21bf-4b10-b5cf-9b9032038bd1";

    /**
     * Set only by the first test, so tearDown ends an alarm only when one was raised.
     */
    private String alarmId;

    @After
    public void tearDown() {
        // The alarm ended from the database's side, so that the app's watchers of it are let go.
        if (alarmId != null) FirebaseDatabase.getInstance().getReference().child("alarms").child(alarmId).child("active").setValue(0);
        AppHost.idleUntil(() -> true);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void aPairedFobsSignalRaisesItsAlert() throws Exception {
        String uid = AppHost.member(true);
        AppHost.openMain().pause().stop().destroy();
        // The final flag is true here and false in the second test; that flag alone separates an
        // alert from a discovery.
        known(device("4242", "Key fob 4242", "katana_keyfob", 1, true));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(fobAdvertising(4242));

        // Start flags 0 and start id 1.
        Robolectric.buildService(KATANASafetyService.class).create().startCommand(0, 1);
        // Waits until the service has queued exactly one BeaconJob, then runs it; run reports one
        // job handled.
        assertTrue(AppHost.idleUntil(() -> AppHost.JobWork.pending(BeaconJob.class) == 1));
        assertEquals(1, AppHost.JobWork.run(BeaconJob.class));

        // The escalation call is the last visible step, so once it arrives the alarm node and the
        // user's active alarm id can be read.
        assertTrue(AppHost.idleUntil(() -> !AppHost.backend().getReceived("/SafeList/escalatedAlarm").isEmpty()));
        alarmId = (String) AppHost.read("users/" + uid + "/active_alarm_id");
        Map<?, ?> alarm = (Map<?, ?>) AppHost.read("alarms/" + alarmId);
        // The raised alarm has type 1 and names the key fob as its source; the escalation carries
        // the same alarm id as the user record.
        assertEquals(1L, ((Number) alarm.get("type")).longValue());
        assertEquals("key_fob", alarm.get("activation_source"));
        assertEquals(alarmId, AppHost.backend().getReceived("/SafeList/escalatedAlarm").get(0).get("alarm_id"));
    }

    @Test
    public void unknownAndUnpairedFobsAreReportedAsDiscoveredAndExitsAreDropped() {
        AppHost.member(true);
        AppHost.openMain().pause().stop().destroy();
        known(device("4242", "Key fob 4242", "katana_keyfob", 1, false));
        Context app = RuntimeEnvironment.getApplication();
        List<Beacon> discovered = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                discovered.add(intent.getParcelableExtra(context.getString(R.string.beacon)));
            }
        }, new IntentFilter("keyfob_discovered"));
        // Created but never started, so the job's work runs only through the onHandleWork calls
        // below.
        BeaconJob job = Robolectric.buildService(BeaconJob.class).create().get();

        // Two enter events: major 7 matches no known device, and major 4242 is the known but
        // unpaired fob; major 9 only exits.
        job.onHandleWork(detection(7, 4, "ibeacon_scan_beacon_detection_enter"));
        job.onHandleWork(detection(4242, 4, "ibeacon_scan_beacon_detection_enter"));
        job.onHandleWork(detection(9, 4, "ibeacon_scan_beacon_detection_exit"));
        // Idles without a stop condition, result ignored, so that pending work has had its chance
        // before the checks below.
        AppHost.idleUntil(() -> false);

        // Discoveries arrive in the order the enter events were handled, and the exit adds none.
        assertEquals(2, discovered.size());
        assertEquals(7, discovered.get(0).getMajor());
        assertEquals(4242, discovered.get(1).getMajor());
        // No alarm node and no escalation show the unpaired fob raised nothing.
        assertEquals(null, AppHost.read("alarms"));
        assertTrue(AppHost.backend().getReceived("/SafeList/escalatedAlarm").isEmpty());
    }

    /**
     * Builds what the scanner hands the job: the beacon as a parcelable extra and the event name
     * as a boolean extra set to true.
     */
    private static Intent detection(int major, int minor, String event) {
        Intent intent = new Intent();
        intent.putExtra("ibeacon_scan_beacon_detection", Beacon.newBuilder().setUUID(FOB_UUID).setMajor(major).setMinor(minor).build());
        intent.putExtra(event, true);
        return intent;
    }
}
