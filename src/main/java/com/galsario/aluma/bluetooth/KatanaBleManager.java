/*
 * Finds a Bluetooth LE peripheral by its advertised name, connects to it, and exchanges short text
 * messages over one GATT service that has a notify characteristic and a write characteristic.
 * connectToDevice checks its guards and then calls discoverAndConnect, which starts a
 * name-filtered scan with a 15-second timeout. The first scan result cancels that timeout, stops
 * the scan and queues a connection. Once isRequiredServiceSupported has found both
 * characteristics, initialize subscribes readCallback to notifications. Each incoming string is
 * dispatched on the main thread to a handler that acknowledges it through sendData and then fires
 * a device intent, updates shared preferences or updates a device record.
 */
package com.galsario.aluma.bluetooth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galsario.aluma.ibeacon.IBeaconScanner;
import com.galsario.aluma.jobs.ToolsBeacon;
import com.galsario.aluma.repositories.GeneralMyDevicesRepo;
import com.galsario.aluma.repositories.firedb.HelperRepo;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import timber.log.Timber;

/**
 * BleManager drives the connection through getGattCallback. This class adds scanning by name and
 * the text protocol on top.
 */
public class KatanaBleManager extends BleManager<BleManagerCallbacks> {

    /**
     * Holds the advertised name used as the scan filter, and also the id passed to wallet logging,
     * battery events and version updates. It is overwritten on every connectToDevice call, even
     * when that call returns early.
     */
    private String deviceID;
    /**
     * Is true only when the last service discovery found both characteristics and the write one
     * supports acknowledged writes. shouldClearCacheWhenDisconnected returns its negation.
     */
    private boolean mCache;
    /**
     * ISO-8859-1 maps each byte to exactly one char, so any notification payload decodes. Every
     * Java platform must support it, so the catch blocks around decoding do not run in practice.
     */
    private static final String DEFAULT_CHAR_SET = "ISO-8859-1";

    // KatanaArc related
    private static final UUID UUID_SERVICE = UUID.fromString("00510001-3a03-0dab-b24f-07dfad6ef352");
    /**
     * The notify characteristic. initialize subscribes readCallback to it.
     */
    private static final UUID UUID_READ = UUID.fromString("00510003-3a03-0dab-b24f-07dfad6ef352");
    /**
     * The characteristic that sendData writes to. isRequiredServiceSupported requires it to have
     * PROPERTY_WRITE.
     */
    private static final UUID UUID_WRITE = UUID.fromString("00510002-3a03-0dab-b24f-07dfad6ef352");
    /**
     * Both are set during service discovery and nulled on disconnect. A non-null
     * writeCharacteristic is what sendData and connectToDevice treat as being connected.
     */
    private BluetoothGattCharacteristic readCharacteristic, writeCharacteristic;

    /**
     * The handler and runnable are non-null only while a scan timeout is pending. Both scan
     * callbacks cancel the timeout and clear the two fields.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Is non-null only while a scan is running, which is how connectToDevice refuses to start a
     * second scan.
     */
    private BluetoothLeScannerCompat scanner;
    private ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            Timber.i("onScanResult");

            // The timeout is cancelled first. Otherwise the pending runnable would later call
            // stopScan on a scanner field that is already null.
            if (KatanaBleManager.this.handler != null) {
                KatanaBleManager.this.handler.removeCallbacks(KatanaBleManager.this.runnable);
                KatanaBleManager.this.handler = null;
                KatanaBleManager.this.runnable = null;
            }

            BluetoothDevice device = result.getDevice();
            Timber.i("Device found name: %s\nMAC address: %s", device.getName(), device.getAddress());
            MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - onScanResult() Device found: " + result.getDevice().getName());
            // The filter matches the exact advertised name, so the first result is taken as the
            // target and scanning stops here.
            KatanaBleManager.this.scanner.stopScan(KatanaBleManager.this.scanCallback);
            KatanaBleManager.this.scanner = null;
            // Allows up to 3 retries 100 ms apart. With autoConnect, Android keeps waiting for the
            // device to come into range instead of failing after a direct attempt.
            connect(result.getDevice())
                    .retry(3, 100)
                    .useAutoConnect(true)
                    .enqueue();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged and never lead to a connection.
            super.onBatchScanResults(results);
            Timber.i("onBatchScanResults");
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            Timber.i("onScanFailed errorCode: %d", errorCode);

            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.BLUETOOTH_SERVICES_DISCOVER_ERROR, "Failed to scan device. Error code: " + errorCode);

            if (KatanaBleManager.this.handler != null) {
                KatanaBleManager.this.handler.removeCallbacks(KatanaBleManager.this.runnable);
                KatanaBleManager.this.handler = null;
                KatanaBleManager.this.runnable = null;
            }

            // Clearing the scanner lets a later connectToDevice call start a fresh scan.
            KatanaBleManager.this.scanner.stopScan(KatanaBleManager.this.scanCallback);
            KatanaBleManager.this.scanner = null;

            // Error code 2 is SCAN_FAILED_APPLICATION_REGISTRATION_FAILED. The adapter is turned
            // off, turned back on 500 ms later, and 500 ms after that connectToDevice retries with
            // the stored deviceID. If the adapter is not yet enabled at that point, the retry
            // returns at the enabled check.
            if (errorCode == 2) {
                BluetoothAdapter.getDefaultAdapter().disable();
                new Handler().postDelayed(() -> {
                    BluetoothAdapter.getDefaultAdapter().enable();
                    new Handler().postDelayed(() -> connectToDevice(KatanaBleManager.this.deviceID), 500L);
                }, 500L);
            }
        }
    };

    public KatanaBleManager(final Context context) {
        super(context);
    }

    // BleManager methods

    @Override
    protected BleManagerGattCallback getGattCallback() {
        // Returns the field that holds the discovery, initialization and disconnect logic.
        return mGattCallback;
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // After a successful discovery mCache is true, so this returns false and the GATT cache is
        // kept. After a failed discovery the cache is cleared.
        Timber.d("shouldClearCacheWhenDisconnected: %s", !mCache);
        return !mCache;
    }

    // KatanaBleManager methods

    @SuppressLint("MissingPermission")
    public void connectToDevice(String deviceID) {
        // The id is stored before the guards so that the scan-failure restart can reuse it.
        this.deviceID = deviceID;
        Timber.i("connectToDevice(String deviceID) device ID: %s", deviceID);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Timber.i("Bluetooth is turned off");
            return;
        }
        // An empty name would make a scan filter that matches nothing useful, so no scan is
        // started.
        if (TextUtils.isEmpty(deviceID)) {
            Timber.i("No device data");
            return;
        }
        // deviceID is compared with the device name because devices are found by advertised name,
        // not by MAC address. A manager that has never connected has no write characteristic.
        if (writeCharacteristic != null && isConnected() && getBluetoothDevice() != null && deviceID.equals(getBluetoothDevice().getName())) {
            Timber.i("Already connected to device");
            return;
        }
        // A running scan is never restarted or replaced. The new deviceID is stored, but the scan
        // keeps its old filter.
        if (scanner != null) {
            Timber.i("Already scanning devices");
            return;
        }
        Timber.i("Discover and connect to device");

        discoverAndConnect(deviceID);
    }

    @SuppressLint("MissingPermission")
    private void discoverAndConnect(String deviceID) {
        // The low-latency, aggressive-match settings trade battery for finding the device quickly
        // within the timeout.
        scanner = BluetoothLeScannerCompat.getScanner();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        // Filtering is by exact advertised name, not by MAC address.
        ScanFilter filter = new ScanFilter.Builder().setDeviceName(deviceID).build();
        filters.add(filter);

        scanner.startScan(filters, settings, scanCallback);

        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        handler = new Handler();
        // On timeout the scan is stopped and scanner cleared, but handler and runnable keep their
        // values until a later scan callback or scan replaces them.
        runnable = () -> {
            scanner.stopScan(scanCallback);
            scanner = null;
        };
        // The scan gives up after 15000 ms, i.e. 15 seconds, with no result.
        handler.postDelayed(runnable, 15000L);
    }

    public void sendData(String data) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - Are we conneted to arc device? writeCharacteristic = " + writeCharacteristic);
        // Returns silently while no characteristic is present, meaning before discovery or after a
        // disconnect. The data is lost, not queued.
        if (writeCharacteristic == null) {
            return;
        }
        KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaBleManager - Sending data to KatanaArc. data: " + data);
        // getBytes uses the platform default charset while replies are decoded as ISO-8859-1. For
        // ASCII commands such as "Ack:S" both give the same bytes. The write joins the library's
        // request queue, and writeCallback runs once it completes.
        writeCharacteristic(writeCharacteristic, data.getBytes()).with(writeCallback).enqueue();
    }

    // GATT callback

    @SuppressWarnings("unchecked")
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        // The library calls this only after isRequiredServiceSupported returned true. The callback
        // is registered before notifications are enabled so that no early message arrives
        // unhandled.
        @Override
        protected void initialize() {
            KatanaLogger.log(KatanaLogger.Type.INFO, "BleManagerGattCallback - initialize()");
            setNotificationCallback(readCharacteristic).with(readCallback);
            enableNotifications(readCharacteristic).enqueue();
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            KatanaLogger.log(KatanaLogger.Type.INFO, "BleManagerGattCallback - isRequiredServiceSupported(final BluetoothGatt gatt)");
            final BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if (service != null) {
                readCharacteristic = service.getCharacteristic(UUID_READ);
                writeCharacteristic = service.getCharacteristic(UUID_WRITE);
                KatanaLogger.log(KatanaLogger.Type.INFO, "BleManagerGattCallback - readCharacteristic = " + readCharacteristic + " - writeCharacteristic = " + writeCharacteristic);
            }
            boolean writeRequest = false;
            if (writeCharacteristic != null) {
                final int rxProperties = writeCharacteristic.getProperties();
                // For example, properties of 0x08 (PROPERTY_WRITE) give true. A characteristic
                // offering only 0x04 (WRITE_NO_RESPONSE) gives false, and the device is rejected.
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }
            mCache = readCharacteristic != null && writeCharacteristic != null && writeRequest;
            return mCache;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing both makes sendData a no-op and stops connectToDevice from treating the
            // device as connected.
            KatanaLogger.log(KatanaLogger.Type.INFO, "BleManagerGattCallback - onDeviceDisconnected()");
            readCharacteristic = null;
            writeCharacteristic = null;
        }
    };

    // Writing callback

    private final DataSentCallback writeCallback = new DataSentCallback() {
        @Override
        public void onDataSent(BluetoothDevice device, Data data) {
            try {
                // The written bytes are decoded back to text, e.g. "Ack:P", for logging and event
                // reporting.
                String response = new String(data.getValue(), DEFAULT_CHAR_SET);
                KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaBleManager - data written successfully: " + response);
                MixpanelManager.BluetoothEvents.onBluetoothTransmittedToArc(response);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    // Receiving callback

    private final DataReceivedCallback readCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            // Dispatch runs on the main thread because the handlers send intents, write
            // preferences and observe repository results on the main scheduler.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String response = new String(data.getValue(), DEFAULT_CHAR_SET);
                        KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaBleManager - Data received from KatanaArc: " + response);
                        MixpanelManager.BluetoothEvents.onBluetoothReceivedFromArc(response);

                        // Empty notifications are ignored before any dispatch.
                        if (TextUtils.isEmpty(response)) { return; }

                        // check if wallet button was pressed to log to HelperRepo
                        if (response.equals("KTN:P")
                                || response.equals("KTN:S")
                                || response.equals("KTN:br")
                                || response.equals("KTN:bl")) {
                            // These four codes are logged here in addition to the dispatch below.
                            // For example, "KTN:P" is logged and then also reaches
                            // handlePanicAlarmOnEvent.
                            HelperRepo.walletButtonLogging(KatanaBleManager.this.deviceID, Tools.formatWalletButton(response));
                        }

                        // This check comes first, so any message containing "Batt:" goes to the
                        // battery handler, whatever else it contains.
                        if (response.contains("Batt:") || response.contains("Batt:")) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - receiving Arc battery status.");
                            handleBatteryStatusEvent(response, KatanaBleManager.this.deviceID);
                        } else if ("Aluma:S".equals(response) || "KTN:S".equals(response)) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - received silent alarm signal. Silent alarm ON.");
                            handleSilentAlarmOnEvent(response);
                        } else if ("Aluma:s".equals(response) || "KTN:s".equals(response)) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - received silent alarm signal. Silent alarm OFF.");
                            handleSilentAlarmOffEvent(response);
                        } else if ("Aluma:P".equals(response) || "KTN:P".equals(response)) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - received panic alarm signal. Panic alarm ON.");
                            handlePanicAlarmOnEvent(response);
                        } else if ("Aluma:p".equals(response) || "KTN:p".equals(response)) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - received panic alarm signal. Panic alarm OFF.");
                            handlePanicAlarmOffEvent(response);
                        } else if ("Aluma:OK".equals(response) || "KTN:OK".equals(response)) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - received OK signal.");
                            handleOKEvent(response);
                        } else if (response.contains("Aluma:v") || "KTN:v".equals(response)) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - received firmware version signal.");
                            handleFirmwareEvent(response);
                        } else if (response.substring(0, 3).equals("idX") || response.substring(0, 3).equals("idY")) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - ibeacon signal.");
                            iBeaconHandle(response);
                        } else if (response.contains("Katana:v")) {
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "KatanaBleManager - KATANA version.");
                            handleKATANAVersionSignal(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private void handleKATANAVersionSignal(String response) {
        // A new repository is built on each call, and the record is keyed by the current deviceID.
        GeneralMyDevicesRepo myDevicesRepo = new GeneralMyDevicesRepo(
                new MyDevicesRepo((Application) getContext()),
                new DataUpdateTimestampRepo((Application) getContext()),
                new MyDevicesCloudFirestoreRepo()
        );

        Map<String, Object> updates = new HashMap<>();
        // The text after the 8-character "Katana:v" prefix is stored, e.g. "Katana:v1.4" stores
        // "1.4".
        updates.put("version", response.substring(8));

        myDevicesRepo.updateKATANADevice(deviceID, updates).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<Object>() {
            @Override
            public void onSuccess(Object object) {
                Timber.i("Successfully updated device version!");
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "Unable to update device version.");
            }
        });
    }

    private void handleSilentAlarmOnEvent(String response) {
        // Each alarm handler first acknowledges with "Ack:" plus the received letter, then passes
        // an intent flagged with one boolean extra to ToolsDevice.
        sendData("Ack:S");
        Intent msgIntent = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
        msgIntent.putExtra("AlumaSilentDeviceEvent", true);
        ToolsDevice.handleDeviceMessage(getContext(), msgIntent, response);
    }

    private void handleSilentAlarmOffEvent(String response) {
        // Acknowledges with the lowercase "s" that matches the off signal.
        sendData("Ack:s");
        Intent msgIntent = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
        msgIntent.putExtra("AlumaSilentDeviceEventOff", true);
        ToolsDevice.handleDeviceMessage(getContext(), msgIntent, response);
    }

    private void handlePanicAlarmOnEvent(String response) {
        sendData("Ack:P");
        Intent msgIntent = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
        msgIntent.putExtra("AlumaPanicDeviceEvent", true);
        ToolsDevice.handleDeviceMessage(getContext(), msgIntent, response);
    }

    private void handlePanicAlarmOffEvent(String response) {
        sendData("Ack:p");
        Intent msgIntent = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
        // The off event uses a differently named extra from the on event.
        msgIntent.putExtra("AlumaPanicDeviceDongleBackInEvent", true);
        ToolsDevice.handleDeviceMessage(getContext(), msgIntent, response);
    }

    private void handleBatteryStatusEvent(String response, String ID) {
        // The acknowledgement is sent even when the message cannot be parsed.
        sendData("Ack:batt");

        String[] splits = response.split(":");
        // "Batt:87" splits into ["Batt", "87"], so "87" becomes the level. "KTN:Batt:87" splits
        // into 3 parts, so only the acknowledgement is sent.
        if (splits.length == 2) {
            Intent msgIntent = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
            msgIntent.putExtra("AlumaBatteryEvent", true);
            msgIntent.putExtra("AlumaBatteryLvl", splits[1]);
            ToolsDevice.handleDeviceMessage(getContext(), msgIntent, response, ID);
        }
    }

    private void handleFirmwareEvent(String response) {
        try {
            // Records when a version message last arrived and resets the failure counter. Any
            // preference error is swallowed.
            Tools.getSharedPreferences(getContext()).setCustomLong("IsDeviceConnectedFirmwareVersionTimestamp", System.currentTimeMillis());

            // reset the faliure no to zero
            Tools.getSharedPreferences(getContext()).setCustomInt("DeviceConnectFaliureNo", 0);

            // The id request reuses the prefix of the incoming message, so "KTN:v" gets "KTN:id"
            // and an "Aluma:v…" message gets "Aluma:id".
            if ("KTN:v".equals(response)) {
                sendData("KTN:id");
            }
            else if (response.contains("Aluma:v")) {
                sendData("Aluma:id");
            }
        } catch (Exception ignored) {}
    }

    private void handleOKEvent(String response) {
        // Acknowledges before broadcasting, like the other event handlers.
        sendData("Ack:OK");

        Intent msgIntent = new Intent("com.galsario.aluma.ALUMA_DEVICE_EVENT");
        msgIntent.putExtra("AlumaOkFromDevice", true);
        ToolsDevice.handleDeviceMessage(getContext(), msgIntent, response);
    }

    private void iBeaconHandle(String response) {
        // The halves are kept in preferences, so they can arrive in either order and in separate
        // notifications.
        if (response.substring(0, 3).equals("idX")) {
            Tools.getSharedPreferences(getContext()).setCustomString("DeviceUUID1", response.substring(3));
        }
        else if (response.substring(0, 3).equals("idY")) {
            Tools.getSharedPreferences(getContext()).setCustomString("DeviceUUID2", response.substring(3));
        }
        // Nothing happens until both halves are non-empty.
        if (!TextUtils.isEmpty(Tools.getSharedPreferences(getContext()).getCustomString("DeviceUUID1")) && !TextUtils.isEmpty(Tools.getSharedPreferences(getContext()).getCustomString("DeviceUUID2"))) {
            String formattedID = Tools.getSharedPreferences(getContext()).getCustomString("DeviceUUID1") + Tools.getSharedPreferences(getContext()).getCustomString("DeviceUUID2");
            // The joined id is split 8-4-4-4-rest. For example, two 16-char halves give 32 chars
            // and the 8-4-4-4-12 UUID layout. A joined id shorter than 20 chars throws and is
            // caught in readCallback.
            String beaconID = String.format(
                    Locale.getDefault(), "%s-%s-%s-%s-%s",
                    formattedID.substring(0, 8), formattedID.substring(8, 12), formattedID.substring(12, 16), formattedID.substring(16, 20), formattedID.substring(20)
            );
            // If validation fails, both halves stay stored until a later idX or idY message
            // overwrites them.
            if (ToolsBeacon.validateBeaconID(beaconID)) {
                Tools.getSharedPreferences(getContext()).setCustomString("arc_ibeacon_id", beaconID);
                // The halves are cleared only after a valid id has been saved, so the next pair
                // starts fresh.
                Tools.getSharedPreferences(getContext()).setCustomString("DeviceUUID1", "");
                Tools.getSharedPreferences(getContext()).setCustomString("DeviceUUID2", "");

                // The device record is looked up by the stored "ArcDeviceName" preference, not by
                // the deviceID field.
                String name = Tools.getSharedPreferences(getContext()).getCustomString("ArcDeviceName");
                String id = Tools.getSharedPreferences(getContext()).getCustomString("arc_ibeacon_id");
                updateBeaconID(name, id);
                ToolsDevice.saveDevice(name, id);

                // stop iBeacon scanning, as we already found our iBeacon id
                try { IBeaconScanner.getInstance().stop(); } catch (Exception ignored) {}

                // now start monitoring the found beacon id
                ToolsBeacon.startMonitoringArcBeacon(id);
                // Records that beacon monitoring has been started for the saved id.
                Tools.getSharedPreferences(getContext()).setCustomBoolean("is_arc_beacon_service_running", true);
            }
        }
    }

    private void updateBeaconID(String deviceID, String beaconID) {
        GeneralMyDevicesRepo myDevicesRepo = new GeneralMyDevicesRepo(
                new MyDevicesRepo((Application) getContext()),
                new DataUpdateTimestampRepo((Application) getContext()),
                new MyDevicesCloudFirestoreRepo()
        );

        Map<String, Object> updates = new HashMap<>();
        updates.put("ibeacon_id", beaconID);

        // The observer disposes itself after either outcome, so the subscription does not outlive
        // the update.
        myDevicesRepo.updateKATANADevice(deviceID, updates).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<Object>() {
            @Override
            public void onSuccess(Object object) {
                Timber.i("Successfully updated beacon ID!");
                dispose();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e);
                dispose();
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // Logs when the garbage collector reclaims this manager.
        KatanaLogger.log(KatanaLogger.Type.INFO, "Gatt -  dealloc success");
        super.finalize();
    }
}
