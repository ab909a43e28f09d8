/*
 * Keeps the set of monitored beacons, runs one low-latency BLE scan filtered on them, and turns
 * matching advertisements into enter and exit work items. startMonitoring and stopMonitoring only
 * edit the set and pass this scanner to addBeaconsHandler, whose callback calls restartScan; stop
 * restarts at once. Each result goes through onResult, which parses the record, checks it against
 * the monitored set, stores the sighting, restarts the exit timer and delivers an enter the first
 * time. The fields monitored, inRange and scanner are shared by these paths without locking.
 * initialize must run before getInstance.
 */
package com.galsario.aluma.ibeacon;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import com.galsario.aluma.ibeacon.database.BeaconSeen;
import com.galsario.aluma.ibeacon.handlers.AddBeaconsHandler;
import com.galsario.aluma.ibeacon.handlers.OnExitHandler;
import com.galsario.aluma.ibeacon.interfaces.BluetoothFactory;
import com.galsario.aluma.ibeacon.utils.BeaconUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans for the monitored beacons and hands each enter (first sighting) and exit (no sighting for
 * the exit timeout) to the target JobIntentService. Changes to the monitored set restart the scan
 * once the add timeout has passed without further changes. Call from the main thread.
 */
public final class IBeaconScanner {

    /**
     * Used for every enqueue; JobIntentService expects one fixed job id per service class.
     */
    private static final int JOB_ID = 1920;
    /**
     * Bluetooth SIG company id under which iBeacon manufacturer data is advertised.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static IBeaconScanner instance;

    private final Context context;
    private final Class<?> targetService;
    private final BluetoothFactory bluetoothFactory = new DefaultBluetoothFactory();
    private final Set<Beacon> monitored = new HashSet<>();
    /**
     * Beacons delivered as entered and not yet exited; add returning true marks a first sighting.
     */
    private final Set<Beacon> inRange = new HashSet<>();
    private final AddBeaconsHandler addBeaconsHandler;
    private final OnExitHandler onExitHandler;
    /**
     * Scanner the running scan was started on; null when no scan runs.
     */
    private BluetoothLeScanner scanner;

    /**
     * One callback object serves every scan, since stopScan finds the scan to end by its callback.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onResult(result);
        }
    };

    private IBeaconScanner(Initializer initializer) {
        context = initializer.context;
        targetService = initializer.targetService;
        addBeaconsHandler = new AddBeaconsHandler(item -> restartScan(), initializer.addBeaconTimeoutInMillis);
        // Leaving inRange first lets a later sighting count as a fresh enter.
        onExitHandler = new OnExitHandler(beacon -> {
            inRange.remove(beacon);
            deliver(beacon, false);
        }, initializer.exitTimeoutInMillis);
    }

    public static InitializerBuilder newInitializer(Context context) {
        return new InitializerBuilder(context);
    }

    public static void initialize(Initializer initializer) {
        instance = new IBeaconScanner(initializer);
    }

    public static IBeaconScanner getInstance() {
        if (instance == null) throw new IllegalStateException("IBeaconScanner is not initialized");
        return instance;
    }

    public void startMonitoring(Beacon beacon) {
        monitored.add(beacon);
        // The scan is not restarted here; addBeaconsHandler's callback does it.
        addBeaconsHandler.passItem(this);
    }

    public void stopMonitoring(Beacon beacon) {
        monitored.remove(beacon);
        addBeaconsHandler.passItem(this);
    }

    /**
     * Forgets every monitored beacon and stops scanning at once.
     */
    public void stop() {
        monitored.clear();
        restartScan();
    }

    private void restartScan() {
        // The platform refuses to stop a scan while the adapter is off; it has ended the scan then.
        if (scanner != null && bluetoothFactory.canAttachBluetoothAdapter()) scanner.stopScan(scanCallback);
        // Cleared even when stopScan was skipped, so a stale scanner is never reused.
        scanner = null;
        // With nothing monitored or the adapter off, scanning stays stopped until the next
        // restart.
        if (monitored.isEmpty() || !bluetoothFactory.canAttachBluetoothAdapter()) return;
        scanner = bluetoothFactory.getBluetoothLeScanner();
        if (scanner == null) return;
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per beacon; a result passing any filter is reported.
        for (Beacon beacon : monitored) filters.add(filterFor(beacon));
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    /**
     * Manufacturer data 0x02 0x15, UUID, major, minor; a major or minor of 0 is left unmasked.
     */
    private static ScanFilter filterFor(Beacon beacon) {
        // 22 bytes: 2 prefix, 16 UUID, 2 major, 2 minor. For major 5 and minor 0 the mask is 0xff
        // for bytes 0 to 19 and 0 for 20 and 21, so any minor passes.
        byte[] data = new byte[22];
        byte[] mask = new byte[22];
        // ByteBuffer writes big-endian, the byte order of the advertisement; the short casts keep
        // the low 16 bits of major and minor.
        ByteBuffer.wrap(data).put((byte) 0x02).put((byte) 0x15)
                .putLong(beacon.getUUID().getMostSignificantBits()).putLong(beacon.getUUID().getLeastSignificantBits())
                .putShort((short) beacon.getMajor()).putShort((short) beacon.getMinor());
        Arrays.fill(mask, 0, 18, (byte) 0xff);
        if (beacon.getMajor() != 0) Arrays.fill(mask, 18, 20, (byte) 0xff);
        if (beacon.getMinor() != 0) Arrays.fill(mask, 20, 22, (byte) 0xff);
        return new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build();
    }

    private void onResult(ScanResult result) {
        Pair<Boolean, Integer> pattern = BeaconUtils.isBeaconPattern(result);
        // Results that BeaconUtils does not accept as a beacon pattern are dropped.
        if (!pattern.first) return;
        Beacon beacon = BeaconUtils.createBeaconFromScanRecord(result.getScanRecord().getBytes(), pattern.second);
        // Each result is checked again against the set with matches.
        if (!isMonitored(beacon)) return;

        // The sighting is stored with the wall-clock time on every result, not just on enter.
        context.getContentResolver().insert(BeaconUtils.getItemUri(beacon), BeaconSeen.getContentValues(beacon, System.currentTimeMillis()));
        // Every sighting restarts the beacon's exit timer.
        onExitHandler.passItem(beacon);
        // Enter is delivered only when the beacon was not already in range.
        if (inRange.add(beacon)) deliver(beacon, true);
    }

    /**
     * A linear walk using matches rather than a set lookup, so Beacon's own match rule decides.
     */
    private boolean isMonitored(Beacon beacon) {
        for (Beacon monitoredBeacon : monitored) {
            if (monitoredBeacon.matches(beacon)) return true;
        }
        return false;
    }

    private void deliver(Beacon beacon, boolean entered) {
        Intent intent = new Intent();
        // The beacon goes under one key and a true flag under the enter or exit key; the other
        // flag is absent.
        intent.putExtra("ibeacon_scan_beacon_detection", beacon);
        intent.putExtra(entered ? "ibeacon_scan_beacon_detection_enter" : "ibeacon_scan_beacon_detection_exit", true);
        JobIntentService.enqueueWork(context, targetService, JOB_ID, intent);
    }

    public static final class Initializer {
        private final Context context;
        private final Class<?> targetService;
        private final long addBeaconTimeoutInMillis;
        private final long exitTimeoutInMillis;

        private Initializer(InitializerBuilder builder) {
            context = builder.context;
            targetService = builder.targetService;
            addBeaconTimeoutInMillis = builder.addBeaconTimeoutInMillis;
            exitTimeoutInMillis = builder.exitTimeoutInMillis;
        }
    }

    public static final class InitializerBuilder {
        private final Context context;
        private Class<?> targetService;
        private long addBeaconTimeoutInMillis;
        private long exitTimeoutInMillis;

        private InitializerBuilder(Context context) {
            // Kept as the application context so the long-lived scanner holds no activity or
            // service context.
            this.context = context.getApplicationContext();
        }

        public InitializerBuilder setTargetService(Class<?> targetService) {
            this.targetService = targetService;
            return this;
        }

        public InitializerBuilder setAddBeaconTimeoutInMillis(long addBeaconTimeoutInMillis) {
            this.addBeaconTimeoutInMillis = addBeaconTimeoutInMillis;
            return this;
        }

        public InitializerBuilder setExitTimeoutInMillis(long exitTimeoutInMillis) {
            this.exitTimeoutInMillis = exitTimeoutInMillis;
            return this;
        }

        /**
         * Setters not called leave targetService null and both timeouts 0.
         */
        public Initializer build() {
            return new Initializer(this);
        }
    }
}
