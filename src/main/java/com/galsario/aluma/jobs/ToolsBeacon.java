/*
 * Static helpers that set up the shared IBeaconScanner to deliver detections to BeaconJob and
 * start or stop monitoring key fob and arc beacons, plus a format check for beacon ids.
 * initBeaconJob sets the target service and both timeouts, and the other monitoring helpers go
 * through IBeaconScanner.getInstance(). Each stop method builds a beacon with exactly the fields
 * its start counterpart sets.
 */
package com.galsario.aluma.jobs;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.aluma.ibeacon.Beacon;
import com.galsario.aluma.ibeacon.IBeaconScanner;
import com.galsario.aluma.utils.Const;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ToolsBeacon {

    /**
     * Five groups of 8-4-4-4-12 letters or digits, accepting any letter and not only hex, e.g.
     * "12345678-abcd-EFGH-0000-123456789abc" matches.
     */
    private static final String BEACON_ID_PATTERN = "^[0-9A-Za-z]{8}-[0-9A-Za-z]{4}-[0-9A-Za-z]{4}-[0-9A-Za-z]{4}-[0-9A-Za-z]{12}$";

    public static void initBeaconJob(Context context) {
        Timber.i("initBeaconJob(Context context)");

        IBeaconScanner.initialize(IBeaconScanner.newInitializer(context)
                .setTargetService(BeaconJob.class)
                .setAddBeaconTimeoutInMillis(Const.BluetoothSettings.ADD_BEACON_TIMEOUT_IN_MILLIS)
                .setExitTimeoutInMillis(Const.BluetoothSettings.BEACON_EXIT_TIME_IN_MILLIS)
                .build());
    }

    public static void startKeyFobDiscovery() {
        // Only the shared key fob UUID and the discovery minor are set, with no major, unlike
        // startMonitoringKeyFob. BeaconJob reports beacons with this UUID and minor as discovered
        // fobs.
        Beacon beacon = Beacon.newBuilder()
                .setUUID(Const.DeviceSignal.KEY_FOB_BEACON_UUID)
                .setMinor(Const.DeviceSignal.KEY_FOB_BEACON_MINOR)
                .build();

        IBeaconScanner.getInstance().startMonitoring(beacon);

        Timber.i("startKeyFobDiscovery(..)\nBeacon UUID: %s", beacon.getUUID());
    }

    public static void stopKeyFobDiscovery() {
        Beacon beacon = Beacon.newBuilder()
                .setUUID(Const.DeviceSignal.KEY_FOB_BEACON_UUID)
                .setMinor(Const.DeviceSignal.KEY_FOB_BEACON_MINOR)
                .build();

        IBeaconScanner.getInstance().stopMonitoring(beacon);

        Timber.i("stopKeyFobDiscovery");
    }

    public static void startMonitoringKeyFob(int beaconId) {
        // The major carries the fob's id, which BeaconJob compares with the stored device id to
        // pick the alarm.
        Beacon beacon = Beacon.newBuilder()
                .setUUID(Const.DeviceSignal.KEY_FOB_BEACON_UUID)
                .setMajor(beaconId)
                .setMinor(Const.DeviceSignal.KEY_FOB_BEACON_MINOR)
                .build();

        IBeaconScanner.getInstance().startMonitoring(beacon);

        Timber.i("startMonitoringKeyFob(..)\nBeacon UUID: %s\nMajor: %d\nMinor: %d",
                beacon.getUUID(),
                beacon.getMajor(),
                beacon.getMinor());
    }

    public static void stopMonitoringKeyFob(int beaconId) {
        Beacon beacon = Beacon.newBuilder()
                .setUUID(Const.DeviceSignal.KEY_FOB_BEACON_UUID)
                .setMajor(beaconId)
                .setMinor(Const.DeviceSignal.KEY_FOB_BEACON_MINOR)
                .build();

        IBeaconScanner.getInstance().stopMonitoring(beacon);

        Timber.i("stopMonitoringKeyFob");
    }


    public static void startMonitoringArcBeacon(String uuid) {
        // Arc beacons use the given UUID with major fixed at 1 and no minor; the stop method
        // builds the same.
        Beacon beacon = Beacon.newBuilder()
                .setUUID(uuid)
                .setMajor(1)
                .build();

        IBeaconScanner.getInstance().startMonitoring(beacon);

        Timber.i("startMonitoringArcBeacon(..)\nBeacon UUID: %s\nMajor: %d",
                beacon.getUUID(),
                beacon.getMajor()
        );
    }

    public static void stopMonitoringArcBeacon(String uuid) {

        // A null or empty uuid returns before the scanner is touched.
        if (TextUtils.isEmpty(uuid)) return;

        // Only this method catches IllegalStateException, and the other helpers let it propagate.
        // On a catch the return also skips the log line.
        try{
            IBeaconScanner.getInstance().stopMonitoring(Beacon.newBuilder()
                    .setUUID(uuid)
                    .setMajor(1)
                    .build());
        }catch (IllegalStateException e){
            // scanner not available, nothing to stop
            return;
        }

        Timber.i("stopMonitoringArcBeacon(..)\nBeacon UUID: %s",
                uuid);
    }
    /**
     * Null gives false instead of throwing, and the pattern is compiled anew on each call.
     */
    public static boolean validateBeaconID(String beaconId){
        if(beaconId == null) {
            return false;
        }

        Pattern pattern = Pattern.compile(BEACON_ID_PATTERN);
        Matcher matcher = pattern.matcher(beaconId);
        return matcher.matches();
    }
}
