/*
 * Turns beacon detections delivered as intent work into app actions. onHandleWork reads the beacon
 * and its enter/exit flags, ignores exits, then loads the stored devices asynchronously. For each
 * paired device the beacon belongs to, it dispatches to a wallet periodic update, an arc or wallet
 * silent/panic alarm, or a key fob alarm. Separately from that lookup, a beacon with the key fob
 * UUID and discovery minor is broadcast as a discovered key fob. Results leave through local
 * broadcasts, notifications, analytics events and remote updates.
 */
package com.galsario.aluma.jobs;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.bluetooth.ToolsDevice;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.ibeacon.Beacon;
import com.galsario.aluma.location.LocationManager;
import com.galsario.aluma.repositories.firedb.HelperRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.ToolsAlert;
import com.galsario.aluma.utils.managers.issue.IssueManager;
import com.galsario.aluma.utils.managers.issue.IssueManager.IssueType;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.google.firebase.firestore.GeoPoint;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BeaconJob extends JobIntentService {

    /**
     * Built in onCreate, which the service lifecycle runs before any onHandleWork call.
     */
    private MyDevicesRepo myDevicesRepo;

    @Override
    public void onCreate() {
        super.onCreate();
        myDevicesRepo = new MyDevicesRepo(getApplication());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A missing beacon extra gives null and ends the work. Missing flags default to false, so
        // an intent with neither flag is treated like an enter.
        Beacon beacon = intent.getParcelableExtra("ibeacon_scan_beacon_detection");
        boolean enteredBeacon = intent.getBooleanExtra("ibeacon_scan_beacon_detection_enter", false);
        boolean exitedBeacon = intent.getBooleanExtra("ibeacon_scan_beacon_detection_exit", false);

        if (beacon == null) return;

        Timber.i("Beacon detected: UUID: %s\nMajor: %d\nMinor: %d",
                beacon.getUUID(),
                beacon.getMajor(),
                beacon.getMinor());

        Timber.i("onHandleWork: enteredBeacon: %s, exitedBeacon %s", enteredBeacon, exitedBeacon);

        if (exitedBeacon) {
            // We don't handle exit
            return;
        }

        // The list arrives on the main thread, so onHandleWork can return before onSuccess runs.
        // The key fob discovery check below does not wait for it.
        myDevicesRepo.getMyDevicesRx().observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
            @Override
            public void onSuccess(List<MyDevicesEntity> myDevicesEntities) {

                if (null != myDevicesEntities) {
                    for (MyDevicesEntity device : myDevicesEntities) {
                        Timber.d("Katana device: %s", device);

                        // Only paired devices count, and branch order matters. A wallet beacon
                        // whose minor is the periodic-update value takes the first branch and
                        // never reaches the alarm branch. That branch has no break, so later
                        // devices are still checked.
                        if (device.is_paired) {

                            if ("katana_wallet".equals(device.device_type) &&
                               beacon.getUUID().toString().equals(device.ibeacon_id) &&
                               (Const.DeviceSignal.WALLET_PERIODIC_UPDATE_MINOR == beacon.getMinor())) {

                                // Periodic wallet update
                                handleWalletPeriodicUpdate(device.id, device.ibeacon_id, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()));
                            }
                            // ALARMS
                            else if ("katana_arc".equals(device.device_type) ||
                                "katana_wallet".equals(device.device_type)) {
                                if (beacon.getUUID().toString().equals(device.ibeacon_id)) {
                                    // Both alarm branches stop at the first matching device, so
                                    // one beacon starts at most one alarm.
                                    handleDeviceBeaconJob(beacon, device.id, device.device_type);
                                    break;
                                }
                            } else if ("katana_keyfob".equals(device.device_type)) {
                                // All key fobs share one UUID and are told apart by major, which
                                // must equal the device id parsed as an integer. An id that does
                                // not parse throws NumberFormatException here.
                                if (Const.DeviceSignal.KEY_FOB_BEACON_UUID.equals(beacon.getUUID().toString()) &&
                                    Integer.valueOf(device.id).intValue() == beacon.getMajor()) {
                                    activateKeyFobAlert(beacon, device.alarm_type);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Releases the observer once the single result has been handled; onError does the
                // same.
                dispose();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e);
                dispose();
            }
        });

        // This check ignores the stored device list, so a fob not yet saved as a device is still
        // reported as discovered.
        if (Const.DeviceSignal.KEY_FOB_BEACON_UUID.equals(beacon.getUUID().toString()) && Const.DeviceSignal.KEY_FOB_BEACON_MINOR == beacon.getMinor()) {
            discoveringKeyFob(beacon);
        }
    }

    /**
     * checkIssue decides isAllowed. Issue notifications and the analytics event run only when
     * allowed. The location lookup and remote update below run either way, with issueTypes left
     * empty when not allowed.
     */
    private void handleWalletPeriodicUpdate(String id, String ibeacon_id, String major, String minor) {
        IssueManager.checkIssue(getApplicationContext(), isAllowed -> {

            List<String> issueTypes = new ArrayList<>();

            if (isAllowed) {

                // The single-issue branch below reads get(0), so it assumes at least one issue and
                // throws on an empty list.
                List<IssueType> listOfWalletIssueTypes = IssueManager.getListOfIssues();

                // The update notice is raised here only while the app is in the background.
                if (!KatanaApp.isAppInForeground) {
                    if (listOfWalletIssueTypes.contains(IssueType.WALLET_NEEDS_UPDATE)) {
                        notifyUser(IssueType.WALLET_NEEDS_UPDATE);
                    }
                }

                // With two or more issues, only the combined notification is shown and no titles
                // are collected, so issueTypes stays empty. With exactly one issue, its title is
                // recorded if present and it is notified if it has a channel. For example, a lone
                // WALLET_NEEDS_UPDATE in the background goes to notifyUser twice, and the
                // visibility check skips the second call while the first is showing.
                if (listOfWalletIssueTypes.size() > 1){
                    notifyUser(IssueType.MULTIPLE_ISSUES);
                }else {
                    if (listOfWalletIssueTypes.get(0).getMixpanelIssueTitle() != null){
                        issueTypes.add(listOfWalletIssueTypes.get(0).getMixpanelIssueTitle());
                    }

                    if (listOfWalletIssueTypes.get(0).getNotificationChannelID() !=null){
                        notifyUser(listOfWalletIssueTypes.get(0));
                    }
                }

                MixpanelManager.BeaconEvents.onWalletPeriodicUpdate(id, ibeacon_id, major, minor, issueTypes);
            }

            LocationManager locationManager = new LocationManager(getApplicationContext());
            // The callback reads issueTypes as filled above and sends the position as a GeoPoint
            // with it.
            locationManager.getCurrentLocation(location -> {

                Timber.i("Current location: %s", location);
                Timber.i("Current issues: %s", issueTypes);

                HelperRepo.walletPeriodicUpdate(id, new GeoPoint(location.getLatitude(), location.getLongitude()), issueTypes);
            });
        });
    }

    /**
     * Duplicates are detected by notification ID alone, and every field of the notification is
     * taken from the IssueType.
     */
    private void notifyUser(IssueType notificationType){
        // show the notification only if it isn't already visible
        if (!NotificationsManager.isNotificationVisible(getApplicationContext(), notificationType.getNotificationID())){
            Notification notification = new Notification.Builder(notificationType.getNotificationID())
                    .setContentTitle(notificationType.getNotificationTitle())
                    .setContentText(notificationType.getNotificationText())
                    .setPriority(notificationType.getNotificationPriority())
                    .setBigTextStyle(notificationType.getNotificationBigTextStyle())
                    .setChannelID(notificationType.getNotificationChannelID())
                    .setChannelName(notificationType.getNotificationChannelName())
                    .setChannelDescription(notificationType.getNotificationChannelDescription())
                    .setChannelImportance(notificationType.getNotificationChannelImportance())
                    .build();

            NotificationsManager.showNotification(getApplicationContext(), notification);
        }
    }

    /**
     * alarmType is the stored alarm type of the matched key fob device. The alert is raised with
     * the key fob as its source after two analytics events.
     */
    private void activateKeyFobAlert(Beacon beacon, int alarmType) {

        Timber.d("Activate Key Fob alert.");

        MixpanelManager.BeaconEvents.onBeaconAlarmReceived(
                String.valueOf(beacon.getMajor()),
                String.valueOf(beacon.getMinor()));

        MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.KEYFOB_ALARM);

        // Only cancellation has a reaction: it sends a local "alarm_canceled" broadcast. The other
        // callbacks just log or do nothing.
        ToolsAlert.activateAlert(getApplicationContext(), alarmType, Const.AlarmSource.DEVICE_KEY_FOB, new FirebaseWrapper.AlarmEvents() {
            @Override
            public void onAlarmActivated(String alarmHistoryID, String location) {
                Timber.d("onAlarmActivated");
            }

            @Override
            public void onAlarmCanceled() {
                Timber.d("onAlarmCanceled");
                LocalBroadcastManager.getInstance(BeaconJob.this.getApplicationContext()).sendBroadcast(new Intent("alarm_canceled"));
            }

            @Override
            public void onAlarmFailed() {
                //Nothing to do
            }

            @Override
            public void onAlarmSafeListEmpty() {
                //Nothing to do
            }
        });
    }

    /**
     * Minor 2 means silent and minor 3 means panic; any other minor does nothing. Each case sends
     * an "IBeaconActionIntent" acknowledgement ("Ack:S" or "Ack:P") and forwards a device message
     * whose prefix is "Aluma" for arc and "KTN" for any other type, which from the caller means a
     * wallet.
     */
    private void handleDeviceBeaconJob(Beacon beacon, String deviceId, String deviceType) {
        if (beacon.getMinor() == 2) {
            Timber.d("KatanaArc iBeacon silent alert.");

            MixpanelManager.BluetoothEvents.silentAlarmTransmitted(deviceId);

            Intent beaconActionIntent = new Intent("IBeaconActionIntent");
            beaconActionIntent.putExtra("IBeaconAction", "Ack:S");
            LocalBroadcastManager.getInstance(this).sendBroadcast(beaconActionIntent);

            Intent intentAluma = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
            intentAluma.putExtra("AlumaSilentDeviceEvent", true);
            ToolsDevice.handleDeviceMessage(this, intentAluma, "katana_arc".equals(deviceType) ? "Aluma:S" : "KTN:S");

        } else if (beacon.getMinor() == 3) {
            Timber.d("KatanaArc iBeacon panic alert.");

            MixpanelManager.BluetoothEvents.panicAlarmTransmitted(deviceId);

            Intent beaconActionIntent = new Intent("IBeaconActionIntent");
            beaconActionIntent.putExtra("IBeaconAction", "Ack:P");
            LocalBroadcastManager.getInstance(this).sendBroadcast(beaconActionIntent);

            Intent intentAluma = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
            intentAluma.putExtra("AlumaPanicDeviceEvent", true);
            ToolsDevice.handleDeviceMessage(this, intentAluma, "katana_arc".equals(deviceType) ? "Aluma:P" : "KTN:P");
        }
    }

    private void discoveringKeyFob(final Beacon beacon) {
        Timber.d("Discovered beacon: UUID: %s\nMajor: %s\nMinor: %s",
                beacon.getUUID(),
                beacon.getMajor(),
                beacon.getMinor());

        Intent intent = new Intent("keyfob_discovered");
        // The beacon is attached under a key read from a string resource, so receivers must read
        // it with that same resource.
        intent.putExtra(getString(R.string.beacon), beacon);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        MixpanelManager.BeaconEvents.onBeaconTestingSignalReceived(
                String.valueOf(beacon.getMajor()),
                String.valueOf(beacon.getMinor()));
    }
}
