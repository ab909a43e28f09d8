/*
 * Runs KATANASafetyService against Robolectric's Bluetooth, with the test acting as the device.
 * setUp rebuilds Room, signs in a member, lets StepManager route one opened screen, enables the
 * adapter and stores a paired device named ARC. advertise hands ARC's scan result to the app's
 * scan callbacks until the app opens a GATT client. connect gives that client a service with
 * notify and write characteristics, reports the link up and waits for the app's version request.
 * Only then do send, which plays device notifications, and written, which reads the app's latest
 * write, work. tearDown destroys every service listed in running.
 */
package com.galsario.aluma.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.KatanaAudioManager;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.main.DevicePairingJobsTest;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The safety service and the device protocol, with Robolectric's Bluetooth as the radio and the device. */
@RunWith(RobolectricTestRunner.class)
public class KATANASafetyServiceTest {

    /**
     * Name the device advertises, and the id it is stored and logged under.
     */
    private static final String ARC = "Katana:A1B2";
    private Application app;
    private String uid;
    /**
     * Set by connect and used by send and written, so these are meaningful only after connect.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    /**
     * Services tearDown must destroy; a test that destroys one itself removes it first.
     */
    private final List<ServiceController<KATANASafetyService>> running = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KATANADatabase.reinitialize(app);
        uid = AppHost.member(true);
        // The app was opened once: the step routing records the paid plan.
        ActivityController<Activity> opened = Robolectric.buildActivity(Activity.class).setup();
        // Routing is complete once the helper activity has been told to start another activity.
        StepManager.getInstance().checkInitStep(opened.get());
        assertTrue(AppHost.idleUntil(() -> shadowOf(opened.get()).getNextStartedActivity() != null));
        opened.pause().stop().destroy();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Added with an empty list of existing devices and the final flag true; the wait below
        // confirms the repo then reports a paired device.
        new MyDevicesViewModel(app).addKATANADevice(new ArrayList<>(), ARC, "My Arc", "katana_arc", 1, true);
        assertTrue(AppHost.idleUntil(() -> !new MyDevicesRepo(app).isAnyDevicePaired().blockingGet().isEmpty()));
    }

    /** Destroyed services take their device receivers along (the broadcast manager outlives a test). */
    @After
    public void tearDown() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (ServiceController<KATANASafetyService> service : running) {
            // Cancelled before each destroy, so the wait below can only be met by the job this
            // destroy schedules again; its result is ignored.
            scheduler.cancelAll();
            service.destroy();
            AppHost.idleUntil(() -> scheduler.getPendingJob(1919) != null);
        }
        // Alert state in preferences is cleared so a raised alert does not carry into the next
        // test.
        Tools.getSharedPreferences(app).deactivateAlert();
        FirebaseAuth.getInstance().signOut();
    }

    private ServiceController<KATANASafetyService> startService() {
        ServiceController<KATANASafetyService> service = Robolectric.buildService(KATANASafetyService.class).create();
        // Tracked before startCommand, so tearDown still destroys the service if starting throws.
        running.add(service);
        return service.startCommand(0, 1);
    }

    /** The Arc advertises its name; the app's scan finds it and opens a GATT connection to it. */
    private BluetoothDevice advertise() {
        ScanResult result = DevicePairingJobsTest.named(ARC, "00:11:22:33:44:55");
        BluetoothDevice device = result.getDevice();
        assertTrue(AppHost.idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        // Copied first because a callback may stop its scan while handling the result and so
        // change the shadow's list mid-loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // The app reacts to the result by opening a GATT client on the found device.
        assertTrue(AppHost.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty()));
        return device;
    }

    /** The Arc accepts the connection, offers its service and is ready once the app asks for its version. */
    private void connect(BluetoothDevice device) {
        // The first GATT client the app opened on this device.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00510001-3a03-0dab-b24f-07dfad6ef352"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString("00510003-3a03-0dab-b24f-07dfad6ef352"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic carries a writable descriptor, and the shadow is told
        // notifications on it are allowed, so the app's enabling step can succeed.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // The write characteristic is where the app's commands land, and what written reads back.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00510002-3a03-0dab-b24f-07dfad6ef352"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Seeing the version request as the latest write shows the app found the service and can
        // talk to the device.
        assertTrue(AppHost.idleUntil(() -> "Aluma:ver".equals(written())));
    }

    private String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Null until the app writes; ISO-8859-1 maps each byte to one char, so the text matches
        // the bytes exactly.
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private void send(String message) {
        notify.setValue(message.getBytes(StandardCharsets.ISO_8859_1));
        // Calls the app's own GATT callback directly, as the radio would on a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private static Object read(DatabaseReference ref) {
        // value[0] is the data and value[1] a done flag. The flag is needed because an absent node
        // answers with null, which alone could not end the wait. A cancelled read also ends the
        // wait, and then null is returned.
        Object[] value = {null, null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                value[1] = true;
            }
        });
        assertTrue(AppHost.idleUntil(() -> value[1] != null));
        return value[0];
    }

    private DatabaseReference me() {
        return FirebaseDatabase.getInstance().getReference().child("users").child(uid);
    }

    private MyDevicesEntity arc() {
        return new MyDevicesRepo(app).getMyDevice(ARC).blockingGet();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean posted(int id, int titleRes) {
        for (android.service.notification.StatusBarNotification n : notifications().getActiveNotifications()) {
            // Matches both the id and the title text of the given resource.
            if (n.getId() == id && app.getString(titleRes).contentEquals(n.getNotification().extras.getCharSequence("android.title"))) return true;
        }
        return false;
    }

    @Test
    public void startedWithAPairedArcRunsInTheForegroundConnectsAndIsRestartedAfterItIsDestroyed() {
        ServiceController<KATANASafetyService> service = startService();
        // The started service has moved to the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        connect(advertise());
        assertTrue(AppHost.idleUntil(() -> arc().is_connected));

        // Taken out of running because it is destroyed here and must not be destroyed again in
        // tearDown.
        running.remove(service);
        service.destroy();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Destroying the service schedules job 1919, a periodic job that targets the service
        // itself.
        assertTrue(AppHost.idleUntil(() -> scheduler.getPendingJob(1919) != null));
        JobInfo job = scheduler.getPendingJob(1919);
        assertEquals(KATANASafetyService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // Clears earlier starts so the check below sees only the one made by onStartJob.
        shadowOf(app).clearStartedServices();
        ServiceController<KATANASafetyService> jobService = Robolectric.buildService(KATANASafetyService.class).create();
        running.add(jobService);
        // Called as the scheduler would call it, with null for the job parameters; the service
        // must then start itself again.
        jobService.get().onStartJob(null);
        assertTrue(AppHost.idleUntil(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && new ComponentName(app, KATANASafetyService.class).equals(started.getComponent());
        }));
    }

    @Test
    public void deviceMessagesLogTheBatteryStoreTheFirmwareAndRaiseThePanicAlert() {
        startService();
        connect(advertise());

        // A 2.6 reading is logged with user, level as text and device id. It also raises battery
        // notification 1505 and is acknowledged with Ack:batt as the latest write.
        send("Batt:2.6");
        assertTrue(AppHost.idleUntil(() -> AppHost.backend().getReceived("/Application/logBatteryLevel").stream()
                .anyMatch(f -> uid.equals(f.get("user_uuid")) && "2.6".equals(f.get("battery_level")) && ARC.equals(f.get("device_id")))));
        assertTrue(AppHost.idleUntil(() -> posted(1505, R.string.error_battery_title)));
        assertEquals("Ack:batt", written());

        // A version message updates the stored version to 1.4, without its v prefix.
        send("Katana:v1.4");
        assertTrue(AppHost.idleUntil(() -> "1.4".equals(arc().version)));
        // A KTN:v request is answered with KTN:id.
        send("KTN:v");
        assertTrue(AppHost.idleUntil(() -> "KTN:id".equals(written())));

        // KTN:P raises an alarm of type 2 with source wallet, escalated with is_device "3". It
        // also starts the audio alarm and posts panic notification 1500.
        send("KTN:P");
        assertTrue(AppHost.idleUntil(() -> read(me().child("active_alarm_id")) != null));
        String alarmId = (String) read(me().child("active_alarm_id"));
        Map<?, ?> alarm = (Map<?, ?>) read(FirebaseDatabase.getInstance().getReference().child("alarms").child(alarmId));
        assertEquals(2L, ((Number) alarm.get("type")).longValue());
        assertEquals("wallet", alarm.get("activation_source"));
        assertTrue(AppHost.idleUntil(() -> AppHost.backend().getReceived("/SafeList/escalatedAlarm").stream()
                .anyMatch(f -> alarmId.equals(f.get("alarm_id")) && "3".equals(f.get("is_device")))));
        assertTrue(AppHost.idleUntil(() -> KatanaAudioManager.getInstance(app).isAudioAlarmPlaying()));
        assertTrue(posted(1500, R.string.title_alert_panic));
        // The audio manager and the alarm listener outlive the test, so both are stopped here.
        KatanaAudioManager.getInstance(app).stopAudioAlarm();
        FirebaseWrapper.removeActiveAlarmIdListener(alarmId);
    }

    @Test
    public void aManagerThatNeverConnectedScansReportsDisconnectedAndHasNothingToEnd() {
        startService();
        // The service scans although it never connected.
        assertTrue(AppHost.idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty()));
        List<String> heard = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // One receiver hears both connection broadcasts, in the order they arrive.
        broadcasts.registerReceiver(listener, new IntentFilter("DeviceDisconnectedBroadcast"));
        broadcasts.registerReceiver(listener, new IntentFilter("DeviceConnectedBroadcast"));
        // Disconnect, battery ping and status request are sent with no device connected.
        broadcasts.sendBroadcast(new Intent("DisconnectDeviceBroadcast"));
        broadcasts.sendBroadcast(new Intent("PingDeviceBatteryBroadcastHandledInService"));
        broadcasts.sendBroadcast(new Intent("DeviceStatusReqBroadcast"));
        assertTrue(AppHost.idleUntil(() -> !heard.isEmpty()));
        // By the time anything is heard, the only broadcast is the disconnected report; no
        // connected report comes.
        assertEquals(List.of("DeviceDisconnectedBroadcast"), heard);
    }

    @Test
    public void aHighBatteryAndAPanicPressTakenBackWithinTheCountdownRaiseNothing() {
        startService();
        connect(advertise());
        // At 3.1 the level is logged but, unlike at 2.6, no battery notification is posted.
        send("Batt:3.1");
        assertTrue(AppHost.idleUntil(() -> AppHost.backend().getReceived("/Application/logBatteryLevel").stream()
                .anyMatch(f -> uid.equals(f.get("user_uuid")) && "3.1".equals(f.get("battery_level")))));
        // The press and its release are each acknowledged, Ack:P then Ack:p.
        send("KTN:P");
        assertTrue(AppHost.idleUntil(() -> "Ack:P".equals(written())));
        send("KTN:p");
        assertTrue(AppHost.idleUntil(() -> "Ack:p".equals(written())));
        // Idles without a stop condition, result ignored, so a late alarm would have been written
        // before the checks.
        AppHost.idleUntil(() -> false);
        // A release following the press leaves no active alarm, no battery notification and no
        // panic notification.
        assertNull(read(me().child("active_alarm_id")));
        assertFalse(posted(1505, R.string.error_battery_title));
        assertFalse(posted(1500, R.string.title_alert_panic));
    }
}
