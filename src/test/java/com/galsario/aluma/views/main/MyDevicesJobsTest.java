/*
 * Robolectric tests of the My devices screen, its add sheet and key-fob discovery, with
 * AppHost.JobWork as a shadow so BeaconJob work can be counted and run on demand. Static helpers
 * seed Room with devices, build key-fob scan results, open the screen and sheet, and read a device
 * back from Firestore. The discovery test goes from the sheet to KeyFobActivity, runs the queued
 * jobs, sets up one fob and checks it in Room, Firestore and the started services. The last test
 * checks the key-fob option with no known fob and with Bluetooth off.
 */
package com.galsario.aluma.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.BottomDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.jobs.BeaconJob;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.services.KATANASafetyService;
import com.galsario.aluma.views.keyfob.KeyFobActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/** The drawer's My devices, its add sheet and key-fob discovery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JobWork.class)
public class MyDevicesJobsTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    public static MyDevicesEntity device(String id, String name, String type, int alarmType, boolean paired) {
        // Builds the entity by setting its fields directly; fields not given keep their defaults.
        MyDevicesEntity device = new MyDevicesEntity();
        device.id = id;
        device.device_name = name;
        device.device_type = type;
        device.alarm_type = alarmType;
        device.is_paired = paired;
        return device;
    }

    /** The devices a sync left in Room, in place of any earlier ones. */
    public static void known(MyDevicesEntity... devices) {
        // Deletes and then writes, both blocking, so Room holds exactly the given devices when
        // this returns.
        MyDevicesRepo repo = new MyDevicesRepo(RuntimeEnvironment.getApplication());
        repo.deleteMyDevices().blockingGet();
        repo.writeFreshMyDevices(Arrays.asList(devices)).blockingFirst();
    }

    /** A key fob's advertisement: flags, then Apple's iBeacon data with the fob UUID, its major and minor 4. */
    public static ScanResult fobAdvertising(int major) {
        UUID uuid = UUID.fromString("43aeb008-21bf-4b10-b5cf-9b9032038bd1");
        // The 30-byte buffer is filled exactly: 9 header bytes, 16 for the UUID, 2 for the major,
        // 2 for the minor and 1 more. Writing the major as a short means values above 65535 would
        // wrap.
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) 4).put((byte) -59).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The last two address octets are the major's high and low bytes, so 4242 gives 10:92 and
        // 101 gives 00:65, and each major is a distinct device. The RSSI is -60 and the timestamp
        // 0.
        return new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", major >> 8, major & 0xff)),
                ScanRecord.parseFromBytes(record), -60, 0);
    }

    static MainActivity openMyDevices() {
        MainActivity main = AppHost.openMain().get();
        main.findViewById(R.id.btn_menu).performClick();
        // The condition holds at once; the call only gives posted work a pass, and callers wait
        // for the screen themselves.
        AppHost.idleUntil(() -> true);
        main.findViewById(R.id.cl_my_devices).performClick();
        return main;
    }

    static BottomDialog openAddSheet(MainActivity main) {
        // Asserts the add button exists, which happens only once the My devices screen is
        // inflated.
        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.btn_add_device) != null));
        main.findViewById(R.id.btn_add_device).performClick();
        // The wait result is not asserted; if no dialog was shown, the cast gives null and the
        // caller fails on use.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomDialog);
        return (BottomDialog) ShadowDialog.getLatestDialog();
    }

    static String shown(View root, int id) {
        View view = root.findViewById(id);
        // Returns null for a hidden view, so comparing with an expected label also checks that the
        // view is visible; the view must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    static Map<String, Object> myDeviceInCloud(String uid, String id) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("my_devices").document(id).get();
        // getResult throws if the read failed, and getData gives null for a missing document.
        assertTrue(AppHost.idleUntil(read::isComplete));
        return read.getResult().getData();
    }

    @Test
    public void myDevicesListsTheKnownDevicesAndTheSheetOffersThreeKinds() {
        AppHost.member(true);
        // Two devices: an unpaired arc with alarm type 0 and a paired key fob with alarm type 1.
        known(device("Katana:A1B2", "Arc A1B2", "katana_arc", 0, false), device("4242", "Key fob 4242", "katana_keyfob", 1, true));
        MainActivity main = openMyDevices();

        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.my_devices_rw) != null
                && ((RecyclerView) main.findViewById(R.id.my_devices_rw)).getChildCount() == 4));
        RecyclerView list = main.findViewById(R.id.my_devices_rw);
        assertEquals("Key fob 4242", ((TextView) list.getChildAt(1).findViewById(R.id.device_name)).getText().toString());
        assertEquals("Arc A1B2", ((TextView) list.getChildAt(3).findViewById(R.id.device_name)).getText().toString());
        View sheet = openAddSheet(main).getWindow().getDecorView();
        // shown returns null for a hidden button, so all three options must be visible.
        assertEquals("Arc", shown(sheet, R.id.btn_first_option));
        assertEquals("Wallet", shown(sheet, R.id.btn_second_option));
        assertEquals("Key fob", shown(sheet, R.id.btn_third_option));
    }

    @Test
    public void keyFobDiscoveryFromTheSheetFindsTwoFobsAndStoresTheOneSetUp() throws Exception {
        String uid = AppHost.member(true);
        // A key fob must already be known for the sheet's key-fob option to start discovery, as
        // the last test shows.
        known(device("4242", "Key fob 4242", "katana_keyfob", 1, false));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Three fobs advertise, with majors 101, 202 and 4242; 4242 is also the id of the fob
        // already in Room.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(fobAdvertising(101));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(fobAdvertising(202));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(fobAdvertising(4242));
        MainActivity main = openMyDevices();

        openAddSheet(main).findViewById(R.id.btn_third_option).performClick();
        AppHost.idleUntil(() -> true);
        // The third option starts KeyFobActivity, which is then built from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(KeyFobActivity.class.getName(), next.getComponent().getClassName());
        KeyFobActivity keyFob = Robolectric.buildActivity(KeyFobActivity.class, next).setup().get();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        // An error dialog appears first, and its bottom button dismisses it before scanning goes
        // on.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_bottom).performClick();
        // One BeaconJob is queued for each of the three scan results, and run executes all three.
        assertTrue(AppHost.idleUntil(() -> AppHost.JobWork.pending(BeaconJob.class) == 3));
        assertEquals(3, AppHost.JobWork.run(BeaconJob.class));
        RecyclerView found = keyFob.findViewById(R.id.available_keyFobs_rw);
        // Only two of the three advertised fobs are listed; the one left out advertises 4242, the
        // id of the fob already known.
        assertTrue(AppHost.idleUntil(() -> found.getChildCount() == 2));
        View fob101 = null;
        for (int i = 0; i < 2; i++) {
            // Rows are matched by name because the list order of the two fobs is not fixed.
            if ("101".equals(((TextView) found.getChildAt(i).findViewById(R.id.device_name)).getText().toString())) fob101 = found.getChildAt(i);
        }
        fob101.findViewById(R.id.rl_my_device_item).performClick();
        AppHost.idleUntil(() -> keyFob.findViewById(R.id.keyfob_silent_layout) != null);
        // The silent option is the one saved as alarm type 1, as the assertions below show.
        keyFob.findViewById(R.id.keyfob_silent_layout).performClick();
        AppHost.idleUntil(() -> true);
        keyFob.findViewById(R.id.btn_save_kayfob).performClick();

        assertTrue(AppHost.idleUntil(() -> shadowOf(main.getApplication()).getAllStartedServices().stream()
                .anyMatch(service -> service.getComponent() != null && KATANASafetyService.class.getName().equals(service.getComponent().getClassName()))));
        MyDevicesEntity stored = new MyDevicesRepo(RuntimeEnvironment.getApplication()).getMyDevice("101").blockingGet();
        assertEquals("katana_keyfob", stored.device_type);
        assertEquals(1, stored.alarm_type);
        assertTrue(stored.is_paired);
        Map<String, Object> cloud = myDeviceInCloud(uid, "101");
        // Firestore returns whole numbers as Long, so alarm_type is compared as 1L.
        assertEquals(1L, ((Number) cloud.get("alarm_type")).longValue());
        assertEquals(true, cloud.get("is_paired"));
    }

    @Test
    public void keyFobOptionIsIgnoredWithoutAKnownFobAndDiscoveryNeedsBluetooth() {
        AppHost.member(true);
        known(device("Katana:A1B2", "Arc A1B2", "katana_arc", 0, false));
        MainActivity main = openMyDevices();
        // Only an arc is known, so the key-fob option must start no activity.
        openAddSheet(main).findViewById(R.id.btn_third_option).performClick();
        AppHost.idleUntil(() -> true);
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A fob is added while the screen is open, and Bluetooth is switched off before the next
        // try.
        known(device("Katana:A1B2", "Arc A1B2", "katana_arc", 0, false), device("4242", "Key fob 4242", "katana_keyfob", 1, false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The list must refresh from Room to five rows before the sheet is used again.
        assertTrue(AppHost.idleUntil(() -> ((RecyclerView) main.findViewById(R.id.my_devices_rw)).getChildCount() == 5));
        openAddSheet(main).findViewById(R.id.btn_third_option).performClick();
        AppHost.idleUntil(() -> true);
        KeyFobActivity keyFob = Robolectric.buildActivity(KeyFobActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        // Dismissing the first error dialog leads to a second one, whose text asks the user to
        // start Bluetooth.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_bottom).performClick();
        AppHost.idleUntil(() -> true);
        assertEquals(keyFob.getString(R.string.start_bluetooth),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    }
}
