/*
 * Bridges the app's local broadcasts and one KatanaBleManager connection. It owns the manager,
 * registers itself as the manager's callbacks, and turns connection events into shared-preference
 * flags, a device-table update, notifications and outgoing local broadcasts. Other components
 * reach it only through local broadcast actions. Its receivers map these to disconnect requests,
 * status replies or text commands for the device. bluetoothDevice is written by onDeviceConnected
 * and read by the receivers, which pick the command prefix from the device name.
 */
package com.galsario.aluma.bluetooth;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.galsario.aluma.utils.workers.NotificationWorker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import no.nordicsemi.android.ble.BleManagerCallbacks;

import timber.log.Timber;

public class KatanaBleManagerWithCallbacks implements BleManagerCallbacks {

    /**
     * Created once in the constructor and owned by this object; every command and disconnect
     * request goes through it.
     */
    private KatanaBleManager connectionManager;
    private Context context;
    /**
     * Set only in onDeviceConnected and not cleared by any disconnect callback here, so non-null
     * means a connection happened at some point, not that one is live.
     */
    private BluetoothDevice bluetoothDevice;
    private static final String TAG = "KatanaBleManagerWithCallbacks - ";
    /**
     * Used by the connect, disconnect, link-loss and error callbacks to store the connected flag
     * for a device name, asynchronously.
     */
    private MyDevicesRepo myDevicesRepo;

    /**
     * The context must be an Application instance, or the cast for the repository throws
     * ClassCastException. Callbacks are attached here, before connectToDevice can be called on
     * this object.
     */
    public KatanaBleManagerWithCallbacks(Context context) {

        this.context = context;
        this.connectionManager = new KatanaBleManager(context);
        this.connectionManager.setGattCallbacks(this);

        /* Repository holding the locally stored devices */
        myDevicesRepo = new MyDevicesRepo((Application) context);

        // Receivers go live as soon as the object exists. LocalBroadcastManager keeps them, and
        // through them this object, until unregisterReceivers runs.
        registerReceivers();
    }

    private BroadcastReceiver disconnectDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + "disconnectDeviceReceiver");

            // enqueue() only queues the request in the manager. The resulting state change arrives
            // later through onDeviceDisconnected. A manager that never connected has nothing to end.
            if (bluetoothDevice != null) connectionManager.disconnect().enqueue();

        }
    };

    /**
     * Replies with the same actions the connection callbacks send, so a listener that starts late
     * can learn the current state without waiting for the next change.
     */
    private BroadcastReceiver deviceStatusReqReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + "deviceStatusReqReceiver");

            // Both checks are needed because the device field survives a disconnect; isConnected()
            // decides whether the link is live.
            if (bluetoothDevice != null && connectionManager.isConnected()) {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DeviceConnectedBroadcast"));

            } else {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DeviceDisconnectedBroadcast"));

            }

        }
    };

    /**
     * Forwards the IBeaconAction extra as a command with no connection check here, unlike the
     * battery ping.
     */
    private BroadcastReceiver iBeaconBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + "iBeaconBroadcastReceiver");

            connectionManager.sendData(intent.getStringExtra("IBeaconAction"));
        }
    };

    private BroadcastReceiver sendDataToDeviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + "sendDataToDeviceBroadcastReceiver");

            // An intent lacking the extra sends nothing.
            if (intent.hasExtra("SendDataToDeviceContent")) {
                String dataStringToDevice = intent.getStringExtra("SendDataToDeviceContent");

                KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaDataToDevice - "+dataStringToDevice);

                connectionManager.sendData(dataStringToDevice);
            }
        }
    };

    /**
     * Asks the device for its version, choosing the prefix from its name. A name containing
     * "KATANAWallet:" gets "KTN:ver", one containing "Katana:" gets "Aluma:ver", and any other or
     * null name sends nothing. onDeviceReady fires this action after each ready event. Unlike the
     * battery ping, it does not check isConnected().
     */
    private BroadcastReceiver pingDeviceConnectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + "pingDeviceConnectivity");

            if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("KATANAWallet:")) {

                connectionManager.sendData("KTN:ver");

            } else if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("Katana:")) {

                connectionManager.sendData("Aluma:ver");

            }
        }
    };

    /**
     * Same name-to-prefix rule as pingDeviceConnectivity, so a name like "KATANAWallet:..." gets
     * "KTN:batt", but only while the manager reports a live connection.
     */
    private BroadcastReceiver pingDeviceForBatteryStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + "pingDeviceForBatteryStatus");

            if (bluetoothDevice != null && connectionManager.isConnected()) {

                if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("KATANAWallet:")) {

                    connectionManager.sendData("KTN:batt");

                } else if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("Katana:")) {

                    connectionManager.sendData("Aluma:batt");

                }

            }

        }
    };

    /**
     * Already called by the constructor; pair it with unregisterReceivers so the object can be
     * collected.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(disconnectDeviceReceiver, new IntentFilter("DisconnectDeviceBroadcast"));
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceStatusReqReceiver, new IntentFilter("DeviceStatusReqBroadcast"));
        LocalBroadcastManager.getInstance(context).registerReceiver(iBeaconBroadcastReceiver, new IntentFilter("IBeaconActionIntent"));
        LocalBroadcastManager.getInstance(context).registerReceiver(sendDataToDeviceBroadcastReceiver, new IntentFilter("SendDataToDevice"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pingDeviceConnectivity, new IntentFilter("PingDeviceBroadcastHandledInService"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pingDeviceForBatteryStatus, new IntentFilter("PingDeviceBatteryBroadcastHandledInService"));
    }

    /**
     * Removes all six receivers, dropping the references LocalBroadcastManager holds to them and
     * through them to this object and its manager.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(disconnectDeviceReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceStatusReqReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(iBeaconBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sendDataToDeviceBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pingDeviceConnectivity);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pingDeviceForBatteryStatus);
    }

    /**
     * Only logs. It can run only once nothing still references this object, so not while its
     * receivers are registered.
     */
    @Override
    protected void finalize() throws Throwable {
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "dealloc success");

        super.finalize();
    }

    /**
     * Returns nothing; later state changes are reported through the BleManagerCallbacks methods
     * below.
     */
    public void connectToDevice(String mac) {
        connectionManager.connectToDevice(mac);
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        // When the device is connecting
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onDeviceConnecting(BluetoothDevice device): " + device.getName());
    }

    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        // This will be called when a connection is established
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onDeviceConnected(BluetoothDevice device): " + device.getName());

        // Cancels the link-loss notification that onLinkLossOccurred schedules under the same
        // "linkLossID" tag, so a reconnect can suppress a pending alert.
        NotificationWorker.cancelNotification(context, "linkLossID");

        // Cancel notifications
        NotificationsManager.removeNotification(context, Const.Notifications.BLUETOOTH_ID);
        // DEVICE_CONNECTION_STATUS is the ID used by handleNotification and by the scheduled
        // link-loss data, so this clears whichever of them is showing.
        NotificationsManager.removeNotification(context, Const.Notifications.DEVICE_CONNECTION_STATUS);

        // Stored so the receivers can later read its name to choose command prefixes and check
        // that a device exists.
        bluetoothDevice = device;

        Timber.d(bluetoothDevice.getName());

        // After a connect, the stored state is: connected, no link loss, and the connected
        // device's name.
        Tools.getSharedPreferences(context).setCustomBoolean("isDeviceConnected", true);
        Tools.getSharedPreferences(context).setCustomBoolean("isLinkLoss", false);
        Tools.getSharedPreferences(context).setCustomString("ArcDeviceName", bluetoothDevice.getName());

        // Runs asynchronously with only the result observed on the main thread. The observer
        // disposes itself on either outcome, and a failure is only logged.
        myDevicesRepo.updateArcConnectionStatusLocally(bluetoothDevice.getName(), true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        Timber.i("Changed arc connection status!");
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Unable to change arc connection status!");
                        dispose();
                    }
                });

        // Sent after the flags are written, so a listener reading the preferences on this
        // broadcast sees the connected state.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DeviceConnectedBroadcast"));

    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        // When the device is disconnecting
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onDeviceDisconnecting(BluetoothDevice device): " + device.getName());
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        // When the device has disconnected
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onDeviceDisconnected(BluetoothDevice device): " + device.getName());

        // Shows the device-issue notification only when it is not already visible and the app is
        // in the background.
        handleNotification();

        Tools.getSharedPreferences(context).setCustomBoolean("isDeviceConnected", false);

        myDevicesRepo.updateArcConnectionStatusLocally(device.getName(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        Timber.i("Changed arc connection status!");
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Unable to change arc connection status!");
                        dispose();
                    }
                });

        // A disconnect clears the link-loss flag and the stored name, whereas onLinkLossOccurred
        // sets the flag to true and leaves the name in place.
        Tools.getSharedPreferences(context).setCustomBoolean("isLinkLoss", false);
        Tools.getSharedPreferences(context).setCustomString("ArcDeviceName", null);

    }
    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {

        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onLinkLossOccurred(BluetoothDevice device): " + device.getName());

        // Carries the notification ID, texts and channel settings as work input, matching what
        // handleNotification builds directly, so both paths post under DEVICE_CONNECTION_STATUS.
        Data data = new Data.Builder()
                .putInt("notificationID", Const.Notifications.DEVICE_CONNECTION_STATUS)
                .putString("notificationTitle", context.getString(R.string.title_alert_device_issue))
                .putString("notificationText", context.getString(R.string.content_alert_device_issue))
                .putString("channelID", context.getString(R.string.KATANA_APP_NAME) + "DeviceNotifications")
                .putString("channelName", context.getString(R.string.KATANA_APP_NAME) + " device related notifications channel")
                .putString("channelDescription", "Device state tracking channel.")
                .build();

        // Scheduled rather than shown at once, with delay 1 in NotificationWorker's unit, under
        // the "linkLossID" tag that onDeviceConnected cancels.
        NotificationWorker.scheduleNotification(context, 1L, data, "linkLossID");

        Tools.getSharedPreferences(context).setCustomBoolean("isDeviceConnected", false);

        myDevicesRepo.updateArcConnectionStatusLocally(device.getName(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        Timber.i("Changed arc connection status!");
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Unable to change arc connection status!");
                        dispose();
                    }
                });

        // Set last. Together with isDeviceConnected false, it marks an unexpected drop, which
        // onDeviceConnected and onDeviceDisconnected both reset to false.
        Tools.getSharedPreferences(context).setCustomBoolean("isLinkLoss", true);

    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        // Called when the services have been discovered
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onServicesDiscovered(BluetoothDevice device): " + device.getName() + " optionalServicesFound: " + optionalServicesFound);

    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {
        // This is called when the device is initialized and ready for reading/writing to characteristics
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onDeviceReady(BluetoothDevice device): " + device.getName());

        // The identification command follows the same name rule as the ping receivers. A name with
        // neither marker gets no id command but still triggers the ping broadcast below.
        if (device.getName() != null && device.getName().contains("KATANAWallet:")) {

            connectionManager.sendData("KTN:id");

        } else if (device.getName() != null && device.getName().contains("Katana:")) {

            connectionManager.sendData("Aluma:id");

        }

        // Triggers this object's own pingDeviceConnectivity receiver. LocalBroadcastManager
        // delivers later on the main thread, so the version query follows the id command.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PingDeviceBroadcastHandledInService"));

    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {
        // Called when a device which needs bonding is connected
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onBondingRequired(BluetoothDevice device): " + device.getName());

    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {
        // Called when the device has been bonded
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onBonded(BluetoothDevice device): " + device.getName());

    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {
        // Called when bonding with the device failed
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onBondingFailed(BluetoothDevice device): " + device.getName());

    }

    /**
     * Marks the device disconnected in the repository but leaves the preference flags unchanged,
     * then broadcasts the error and may notify the user.
     */
    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        // This is called on error during connection
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onError(BluetoothDevice device, String message, int errorCode): "
                + "deviceName: " + device.getName()
                + " message: " + message
                + " errorCode: " + errorCode);

        // The error code and message are also reported to Rollbar under the failed-to-connect
        // event.
        RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.BLUETOOTH_FAILED_TO_CONNECT,
                errorCode,
                message);

        myDevicesRepo.updateArcConnectionStatusLocally(device.getName(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        Timber.i("Changed arc connection status!");
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Unable to change arc connection status!");
                        dispose();
                    }
                });

        handleDeviceError(message);

    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
        // This is called if a device has no required service
        KatanaLogger.log(KatanaLogger.Type.INFO, TAG + "onDeviceNotSupported(BluetoothDevice device): " + device.getName());

    }

    /**
     * The visibility check prevents a second copy of the same notification, and nothing is posted
     * while the app is in the foreground.
     */
    private void handleNotification() {

        /* Send device state notification */
        if (!NotificationsManager.isNotificationVisible(context, Const.Notifications.DEVICE_CONNECTION_STATUS) && !KatanaApp.isAppInForeground) {

            Notification notification = new Notification.Builder(Const.Notifications.DEVICE_CONNECTION_STATUS)
                    .setContentTitle(context.getString(R.string.title_alert_device_issue))
                    .setContentText(context.getString(R.string.content_alert_device_issue))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setBigTextStyle(context.getString(R.string.content_alert_device_issue))
                    .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "DeviceNotifications")
                    .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " device related notifications channel")
                    .setChannelDescription("Device state tracking channel.")
                    .setChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                    .build();

            NotificationsManager.showNotification(context, notification);

        }

    }

    /**
     * Listeners receive the error message in the DeviceErrorTypeBroadcast extra. The notification
     * then follows the same foreground and duplicate rules as a disconnect.
     */
    private void handleDeviceError(String device_error) {

        /* Broadcast the device error to any registered listener */
        Intent broadCastIntent = new Intent("DeviceErrorBroadcast");
        broadCastIntent.putExtra("DeviceErrorTypeBroadcast", device_error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadCastIntent);

        /* Send device state notification */
        handleNotification();

    }

}
