/*
 * Drives device management through MainActivity's My devices list and through the pairing and
 * update screens, with Bluetooth, location and Firestore simulated. Advertisements are put into
 * the shadow LE scanner before a scan starts, and scanEnds waits for the app's scan callback to
 * register, then moves the main looper past the scan window. follow turns the next activity
 * MainActivity started into a PairDeviceActivity and keeps its controller, so tearDown can destroy
 * it along with any service a test created. stored reads a device from the local database through
 * MyDevicesRepo, giving null when it is absent, and the MyDevicesJobsTest helpers seed known
 * devices and read the cloud copy.
 */
package com.galsario.aluma.views.main;

import static com.galsario.aluma.views.main.MyDevicesJobsTest.device;
import static com.galsario.aluma.views.main.MyDevicesJobsTest.known;
import static com.galsario.aluma.views.main.MyDevicesJobsTest.myDeviceInCloud;
import static com.galsario.aluma.views.main.MyDevicesJobsTest.openAddSheet;
import static com.galsario.aluma.views.main.MyDevicesJobsTest.openMyDevices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.DeviceListDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.services.KATANASafetyService;
import com.galsario.aluma.views.device_pairing.PairDeviceActivity;
import com.galsario.aluma.views.device_update.OTAUpdateActivity;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Pairing an Arc, managing a known device and the wallet's firmware update screen. */
@RunWith(RobolectricTestRunner.class)
public class DevicePairingJobsTest {

    /**
     * Advertised names. The tests expect an Arc to be stored under "Arc " plus the part after the
     * colon, so "Katana:A1B2" becomes "Arc A1B2".
     */
    private static final String ARC = "Katana:A1B2";
    private static final String WALLET = "KATANAWallet:C3D4";
    private Application app;
    /**
     * Set only by the firmware test, so tearDown checks it for null before destroying it.
     */
    private ServiceController<KATANASafetyService> service;
    /**
     * Every pairing screen a test opens, kept so tearDown can destroy them and take their
     * receivers along.
     */
    private final List<ActivityController<PairDeviceActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions, location and Bluetooth start out on. A test that needs one off turns it off
        // itself, as the Bluetooth-off test does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: screens and service take their receivers along.
        for (ActivityController<PairDeviceActivity> screen : screens) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        FirebaseAuth.getInstance().signOut();
    }

    /** A device in range advertising its name. */
    private static ScanResult advertising(String name, String mac) {
        // Registers the result with the shadow scanner so that a later scan delivers it.
        ScanResult result = named(name, mac);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return result;
    }

    /** The advertisement of a device that sends its name. */
    public static ScanResult named(String name, String mac) {
        // The name is also set on the shadow device, so code that reads the device's own name sees
        // it as well as the name in the record.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        // The record is the name plus a 5-byte prefix, and the fourth byte is the name length plus
        // one: "Katana:A1B2" has 11 bytes, giving a 16-byte record with 12 in that byte.
        byte[] record = new byte[bytes.length + 5];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) (bytes.length + 1);
        record[4] = 9;
        System.arraycopy(bytes, 0, record, 5, bytes.length);
        // Uses a fixed signal strength of -50 and the current time as the timestamp.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
    }

    /** Lets the app's 10 s discovery run out. */
    private static void scanEnds() {
        // Waiting for a registered callback makes sure the scan has started before time moves on;
        // otherwise the 11 seconds would pass with no scan running.
        assertTrue(AppHost.idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        // 11 s is one second more than the 10 s discovery, so the scan's timeout runs during this
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Called only so work posted by the end of the scan can run; its result is not used.
        AppHost.idleUntil(() -> true);
    }

    private PairDeviceActivity follow(MainActivity main) {
        // A one-element array lets the lambda hand the started intent out.
        Intent[] started = {null};
        assertTrue(AppHost.idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        Intent next = started[0];
        assertEquals(PairDeviceActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the screen through create, start and resume before the test touches its
        // views.
        screens.add(Robolectric.buildActivity(PairDeviceActivity.class, next).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Whether an error dialog with that message is on screen. */
    private static boolean shows(String message) {
        // Looks at every shown dialog, not just the latest, so an error dialog counts even when it
        // is not the newest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ErrorDialog && dialog.isShowing()
                    && message.equals(((TextView) dialog.findViewById(R.id.content)).getText().toString())) return true;
        }
        return false;
    }

    private MyDevicesEntity stored(String id) {
        // toMaybe with onErrorComplete turns a failed lookup into an empty result, so blockingGet
        // returns null for a device that is not stored.
        return new MyDevicesRepo(app).getMyDevice(id).toMaybe().onErrorComplete().blockingGet();
    }

    /** The row at that position of My devices, once it is listed. */
    private static View row(MainActivity main, int position) {
        // Waits for the list to exist and to hold more children than the position: position 1
        // needs at least 2 rows.
        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.my_devices_rw) != null
                && ((RecyclerView) main.findViewById(R.id.my_devices_rw)).getChildCount() > position));
        return ((RecyclerView) main.findViewById(R.id.my_devices_rw)).getChildAt(position);
    }

    private static void tapRow(MainActivity main, int position) {
        row(main, position).findViewById(R.id.rl_my_device_item).performClick();
    }

    @Test
    public void anArcFoundByTheScanIsPairedAndStoredInFirestoreAndRoom() {
        String uid = AppHost.member(true);
        known();
        advertising(ARC, "00:11:22:33:44:55");
        // The wallet advertises too, so the scan has to pick the Arc out of two results.
        advertising(WALLET, "00:11:22:33:44:66");
        MainActivity main = openMyDevices();
        // The first option of the add sheet is expected to start the pairing screen, which follow
        // asserts.
        openAddSheet(main).findViewById(R.id.btn_first_option).performClick();
        PairDeviceActivity pairing = follow(main);

        pairing.findViewById(R.id.btn_start).performClick();
        scanEnds();

        assertTrue(AppHost.idleUntil(() -> stored(ARC) != null));
        MyDevicesEntity arc = stored(ARC);
        assertEquals("katana_arc", arc.device_type);
        assertEquals("Arc A1B2", arc.device_name);
        assertTrue(arc.is_paired);
        Map<String, Object> cloud = myDeviceInCloud(uid, ARC);
        assertEquals("Arc A1B2", cloud.get("device_name"));
        assertEquals(true, cloud.get("is_paired"));
        assertNull(stored(WALLET));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DeviceListDialog);
        // getAllStartedServices is read without consuming, so earlier starts of the safety service
        // still count here.
        assertTrue(AppHost.idleUntil(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(s -> s.getComponent() != null && KATANASafetyService.class.getName().equals(s.getComponent().getClassName()))));
    }

    @Test
    public void pairingWithBluetoothOffOrNoArcInRangeShowsItsErrorAndStoresNothing() {
        AppHost.member(true);
        known();
        advertising(WALLET, "00:11:22:33:44:66");
        MainActivity main = openMyDevices();
        openAddSheet(main).findViewById(R.id.btn_first_option).performClick();
        PairDeviceActivity pairing = follow(main);

        // Bluetooth is switched off after the screen has opened, so the refusal comes from the
        // Start tap.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        pairing.findViewById(R.id.btn_start).performClick();
        AppHost.idleUntil(() -> true);
        assertTrue(shows(pairing.getString(R.string.start_bluetooth)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_bottom).performClick();
        AppHost.idleUntil(() -> true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pairing.findViewById(R.id.btn_start).performClick();
        scanEnds();
        // Only the wallet was advertising, so the finished scan must end with the no-devices error
        // and nothing paired.
        assertTrue(shows(pairing.getString(R.string.no_devices_in_range_msg)));
        assertTrue(new MyDevicesRepo(app).isAnyDevicePaired().blockingGet().isEmpty());
    }

    @Test
    public void aKnownArcIsRenamedDisconnectedAndPairedAgain() {
        String uid = AppHost.member(true);
        known(device(ARC, "Arc A1B2", "katana_arc", 0, true));
        advertising(ARC, "00:11:22:33:44:55");
        MainActivity main = openMyDevices();
        // Row 1 is tapped, so the seeded Arc is expected in the second row of the list.
        tapRow(main, 1);
        PairDeviceActivity screen = follow(main);
        EditText name = screen.findViewById(R.id.et_title_my_device);
        assertTrue(AppHost.idleUntil(() -> "Arc A1B2".equals(name.getText().toString())));

        name.setText("Red bag");
        // Editing the name must make the right-hand button visible before it can be clicked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_right).getVisibility());
        screen.findViewById(R.id.btn_right).performClick();
        assertTrue(AppHost.idleUntil(() -> "Red bag".equals(stored(ARC).device_name)));
        assertEquals("Red bag", myDeviceInCloud(uid, ARC).get("device_name"));

        // On a paired device Start unpairs: the local and cloud records both turn is_paired false,
        // and the button then reads as starting pairing.
        screen.findViewById(R.id.btn_start).performClick();
        assertTrue(AppHost.idleUntil(() -> !stored(ARC).is_paired));
        assertEquals(false, myDeviceInCloud(uid, ARC).get("is_paired"));

        Button start = screen.findViewById(R.id.btn_start);
        // contentEquals compares the string with the button's CharSequence without converting it.
        assertTrue(AppHost.idleUntil(() -> screen.getString(R.string.start_pairing_process).contentEquals(start.getText())));
        start.performClick();
        scanEnds();
        assertTrue(AppHost.idleUntil(() -> stored(ARC).is_paired));
        // Pairing again must keep the new name in Firestore, so the rename survives the unpair and
        // pair.
        Map<String, Object> cloud = myDeviceInCloud(uid, ARC);
        assertEquals(true, cloud.get("is_paired"));
        assertEquals("Red bag", cloud.get("device_name"));
    }

    @Test
    public void anEmptyNameIsRefusedWithItsWarning() {
        String uid = AppHost.member(true);
        known(device(ARC, "Arc A1B2", "katana_arc", 0, true));
        MainActivity main = openMyDevices();
        tapRow(main, 1);
        PairDeviceActivity screen = follow(main);
        EditText name = screen.findViewById(R.id.et_title_my_device);
        assertTrue(AppHost.idleUntil(() -> "Arc A1B2".equals(name.getText().toString())));

        name.setText("");
        screen.findViewById(R.id.btn_right).performClick();
        AppHost.idleUntil(() -> true);
        assertTrue(shows(screen.getString(R.string.empty_device_name)));
        assertEquals("Arc A1B2", stored(ARC).device_name);
        // The seeded device has no cloud record, so null here shows that the refused save wrote
        // nothing to Firestore.
        assertNull(myDeviceInCloud(uid, ARC));
    }

    /** The wallet accepts the app's connection and offers its command service. */
    private BluetoothGatt connect(BluetoothDevice device) {
        // Waits until the app has opened a GATT connection to the device before faking the
        // wallet's side of it.
        assertTrue(AppHost.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty()));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Builds the wallet's command service: a notify characteristic with its descriptor, and a
        // write characteristic.
        BluetoothGattService commands = new BluetoothGattService(UUID.fromString("00510001-3a03-0dab-b24f-07dfad6ef352"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("00510003-3a03-0dab-b24f-07dfad6ef352"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        commands.addCharacteristic(notify);
        commands.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00510002-3a03-0dab-b24f-07dfad6ef352"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(commands);
        // Allows the app to turn on notifications for that characteristic.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // The connection is reported only after the service is in place, so discovery finds it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The app's first write after connecting is expected to be "KTN:ver", which shows the
        // command service was found and used.
        assertTrue(AppHost.idleUntil(() -> "KTN:ver".equals(written(gatt))));
        return gatt;
    }

    private static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // ISO-8859-1 maps each byte to one char, so any byte sequence becomes a string; null means
        // nothing has been written yet.
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aConnectedWalletWithOlderFirmwareOpensTheUpdateThatAsksItToEnterOtaMode() {
        AppHost.member(true);
        MyDevicesEntity wallet = device(WALLET, "Wallet C3D4", "katana_wallet", 0, true);
        // The stored version is older than the 2.0 published below, so an update is offered.
        wallet.version = "1.0";
        known(wallet);
        // Publishes version 2.0 and its file list in Firestore, then has the repo fetch them, so
        // the latest wallet firmware is known before the screen opens.
        FirebaseFirestore.getInstance().collection("data_update_timestamps").document("wallet_firmware").set(Map.of("version", "2.0"));
        FirebaseFirestore.getInstance().collection("wallet_firmware").document("2.0").set(Map.of("urls", List.of("file:wallet-2.0.zip")));
        new CloudFirestoreRepo(app).fetchLatestWalletFirestoreVersion();
        ScanResult advert = advertising(WALLET, "00:11:22:33:44:66");
        MainActivity main = AppHost.openMain().get();
        // The service is created and started by hand, and its controller is kept so tearDown can
        // destroy it.
        service = Robolectric.buildService(KATANASafetyService.class).create().startCommand(0, 1);
        BluetoothGatt gatt = connect(advert.getDevice());

        main.findViewById(R.id.btn_menu).performClick();
        AppHost.idleUntil(() -> true);
        main.findViewById(R.id.cl_my_devices).performClick();
        assertTrue(AppHost.idleUntil(() -> row(main, 1).findViewById(R.id.iv_alarm_type).getVisibility() == View.VISIBLE));
        tapRow(main, 1);
        Intent[] next = {null};
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        // With newer firmware available, tapping the wallet row opens the update screen rather
        // than the pairing screen.
        assertEquals(OTAUpdateActivity.class.getName(), next[0].getComponent().getClassName());
        OTAUpdateActivity update = Robolectric.buildActivity(OTAUpdateActivity.class, next[0]).setup().get();
        assertTrue(AppHost.idleUntil(() -> update.findViewById(R.id.btn_update).getVisibility() == View.VISIBLE));

        update.findViewById(R.id.btn_update).performClick();
        // Tapping update writes "KTN:OTA" over the same connection.
        assertTrue(AppHost.idleUntil(() -> "KTN:OTA".equals(written(gatt))));
        // The status shows the no-transfer message formatted with DfuTarg, as no device by that
        // name was made to advertise.
        assertEquals(update.getString(R.string.ota_no_transfer, "DfuTarg"),
                ((TextView) update.findViewById(R.id.tv_ota_status)).getText().toString());
    }
}
