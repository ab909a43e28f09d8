/*
 * Drives the Bluetooth state flow end to end for a signed-in member with a freshly reinitialized
 * database. Each switch sends an ACTION_STATE_CHANGED broadcast, waits for the receiver to leave a
 * periodic job under id 1919 that names the expected JobService, and then creates that service and
 * calls onStartJob itself. The effects are then polled through AppHost.idleUntil: the user's
 * status/is_bluetooth_on value in the Realtime Database, notification 1507, and any started
 * service. With a paired device, the notification and a KATANASafetyService start follow; without
 * one, only the status value changes.
 */
package com.galsario.aluma.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.services.BluetoothStateOffJobService;
import com.galsario.aluma.services.BluetoothStateOnJobService;
import com.galsario.aluma.services.KATANASafetyService;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Bluetooth switched off and on, through the receiver the app registers and the jobs it schedules. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {

    private Application app;
    private String uid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before every test, so both tests begin from the same reinitialized database
        // state.
        KATANADatabase.reinitialize(app);
        // The returned uid keys the users/<uid>/status path that the assertions read.
        uid = AppHost.member(true);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private void pairArc() {
        // Pairs a device through the view model and then waits until the repo's paired-device
        // query returns a non-empty list, so the broadcasts that follow see a paired device.
        new MyDevicesViewModel(app).addKATANADevice(new ArrayList<>(), "Katana:A1B2", "My Arc", "katana_arc", 1, true);
        assertTrue(AppHost.idleUntil(() -> !new MyDevicesRepo(app).isAnyDevicePaired().blockingGet().isEmpty()));
    }

    /** The system announces the new state; JobScheduler then runs the job the receiver left. */
    private void switchTo(int state, Class<? extends JobService> expectedJob) {
        // The new state travels in EXTRA_STATE, and the broadcast reaches the app's registered
        // receiver, which is never called directly here.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job is read again on every poll because the OFF and ON switches both use id
        // 1919, and the ON case only counts once the job names the ON service class.
        assertTrue(AppHost.idleUntil(() -> scheduler.getPendingJob(1919) != null
                && expectedJob.getName().equals(scheduler.getPendingJob(1919).getService().getClassName())));
        JobInfo job = scheduler.getPendingJob(1919);
        assertTrue(job.isPeriodic());
        // JobScheduler here only records the job, so the test creates the service and runs
        // onStartJob itself with null parameters.
        Robolectric.buildService(expectedJob).create().get().onStartJob(null);
    }

    private boolean bluetoothNotificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification id 1507 is checked; the OFF path must post it and the ON path must
        // remove it.
        return shadowOf(manager).getNotification(1507) != null;
    }

    @Test
    public void bluetoothOffThenOnIsRecordedNotifiedAndRestartsTheService() {
        pairArc();
        switchTo(BluetoothAdapter.STATE_OFF, BluetoothStateOffJobService.class);
        assertTrue(AppHost.idleUntil(() -> Boolean.FALSE.equals(AppHost.read("users/" + uid + "/status/is_bluetooth_on")) && bluetoothNotificationShown()));

        // Forgets the services started so far, so getNextStartedService below sees only what the
        // ON job started.
        shadowOf(app).clearStartedServices();
        switchTo(BluetoothAdapter.STATE_ON, BluetoothStateOnJobService.class);
        assertTrue(AppHost.idleUntil(() -> Boolean.TRUE.equals(AppHost.read("users/" + uid + "/status/is_bluetooth_on")) && !bluetoothNotificationShown()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, KATANASafetyService.class), started.getComponent());
    }

    @Test
    public void withNoPairedDeviceBluetoothChangesNeitherNotifyNorStartTheService() {
        switchTo(BluetoothAdapter.STATE_OFF, BluetoothStateOffJobService.class);
        assertTrue(AppHost.idleUntil(() -> Boolean.FALSE.equals(AppHost.read("users/" + uid + "/status/is_bluetooth_on"))));
        // Gives the notification the same wait it gets in the paired case; the result is ignored
        // because this wait is expected to time out.
        AppHost.idleUntil(() -> bluetoothNotificationShown());
        assertFalse(bluetoothNotificationShown());

        shadowOf(app).clearStartedServices();
        switchTo(BluetoothAdapter.STATE_ON, BluetoothStateOnJobService.class);
        assertTrue(AppHost.idleUntil(() -> Boolean.TRUE.equals(AppHost.read("users/" + uid + "/status/is_bluetooth_on"))));
        // With nothing paired, the ON job must start no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
