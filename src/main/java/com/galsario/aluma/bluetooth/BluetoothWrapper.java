/*
 * Checks the device's Bluetooth adapter and runs timed BLE scans for nearby devices whose names
 * contain "aluma" or "katana", ignoring case. initialize() finds the adapter, saves whether
 * Bluetooth is on in shared preferences, calls FirebaseWrapper, and reports ready or an error to
 * the listener. deviceDiscovery(true, name) clears the found list, starts a low-latency scan and
 * schedules its own stop ten seconds later. Each scan callback passes named devices through
 * checkDeviceData into discoveredDevices, which callers read through getDiscoveredDevices.
 */
package com.galsario.aluma.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BluetoothWrapper {
    private Context ctx;
    private BluetoothListener bluetoothListener;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * getDiscoveredDevices returns this list itself, not a copy, so callers see it grow during a
     * scan and see it emptied when the next scan starts.
     */
    private List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this wrapper, so that
     * thread must have one, and rDiscovery later runs on it.
     */
    private Handler hDiscovery = new Handler();
    /**
     * This one Runnable instance is both posted and removed, which lets deviceDiscovery cancel a
     * pending timed stop before it schedules or performs another.
     */
    private Runnable rDiscovery = () -> {
        try {
            deviceDiscovery(false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * The listener may be null; every callback below is null-checked before use.
     */
    public BluetoothWrapper(Context context, BluetoothListener listener) {
        ctx = context;
        bluetoothListener = listener;
    }

    public List<BluetoothDevice> getDiscoveredDevices() {
        return discoveredDevices;
    }

    private void clearDiscoveredDevices() {
        discoveredDevices.clear();
    }

    public interface BluetoothListener {
        void onReady();
        void onError(Error error);
        void onDiscoveryStarted();
        void onDiscoveryFinished();
    }

    /**
     * toString returns the description, so an Error joined into a string reads as, for example,
     * "Bluetooth issue" rather than BLUETOOTH_OFF.
     */
    public enum Error {
        INIT ("Init issue"),
        DISCOVERY ("Discovery issue"),
        NOT_SUPPORTED ("Support issue"),
        BLUETOOTH_OFF ("Bluetooth issue");

        private final String description;

        Error(String description) {this.description = description;}

        @Override
        public String toString() {return description;}
    }

    /**
     * Exactly one listener callback fires per call: INIT when there is no BluetoothManager,
     * NOT_SUPPORTED when there is no adapter, BLUETOOTH_OFF when the adapter is disabled,
     * otherwise onReady.
     */
    public void initialize() {
        KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - initialize()");
        MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - initialize()");
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            KatanaLogger.log(KatanaLogger.Type.ERROR, "BluetoothWrapper - Error.INIT");
            if (bluetoothListener != null) {
                bluetoothListener.onError(Error.INIT);
            }
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                KatanaLogger.log(KatanaLogger.Type.ERROR, "BluetoothWrapper - Error.NOT_SUPPORTED");
                MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - Error.NOT_SUPPORTED");
                if (bluetoothListener != null) {
                    bluetoothListener.onError(Error.NOT_SUPPORTED);
                }
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // The "IsBluetoothOn" flag is written before
                    // FirebaseWrapper.updateMyCurrentStatus in both branches, so the flag is
                    // already current when that call runs.
                    Tools.getSharedPreferences(ctx).setCustomBoolean("IsBluetoothOn", false);
                    FirebaseWrapper.updateMyCurrentStatus(ctx);
                    KatanaLogger.log(KatanaLogger.Type.ERROR, "BluetoothWrapper - Error.BLUETOOTH_OFF");
                    MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - Error.BLUETOOTH_OFF");
                    if (bluetoothListener != null) {
                        bluetoothListener.onError(Error.BLUETOOTH_OFF);
                    }
                } else {
                    Tools.getSharedPreferences(ctx).setCustomBoolean("IsBluetoothOn", true);
                    FirebaseWrapper.updateMyCurrentStatus(ctx);
                    KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - READY!");
                    MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - READY!");
                    if (bluetoothListener != null) {
                        bluetoothListener.onReady();
                    }
                }
            }
        }
    }

    /**
     * Returns false until initialize has stored an adapter, and also returns false if Bluetooth is
     * switched off later.
     */
    public boolean isReady() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void deviceDiscovery(boolean enable, String deviceName) {
        // Because any pending stop is removed first, calling with true during a scan restarts the
        // ten-second window. Calling with false cancels the timer, so the scheduled stop does not
        // run a second time.
        hDiscovery.removeCallbacks(rDiscovery);
        if (enable) {
            clearDiscoveredDevices();
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .build();
            List<ScanFilter> filters = new ArrayList<>();
            // With a null or empty name the filter list stays empty and every advertiser is
            // reported. checkDeviceData still admits only names containing aluma or katana.
            if (!TextUtils.isEmpty(deviceName)) {
                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(deviceName).build();
                filters.add(scanFilter);
            }
            scanner.startScan(filters, settings, scanCallback);
            KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - Start device discovery.");
            MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - Start device discovery.");
            if (bluetoothListener != null) {
                bluetoothListener.onDiscoveryStarted();
            }
            // 1000 * 10 = 10,000 ms; after that rDiscovery calls deviceDiscovery(false, null).
            hDiscovery.postDelayed(rDiscovery, 1000 * 10);
        } else {
            // This branch is reached by an explicit call, the timer, or onScanFailed.
            // onDiscoveryFinished fires even if no scan was running.
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - Device discovery finished.");
            MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - Device discovery finished.");
            if (bluetoothListener != null) {
                bluetoothListener.onDiscoveryFinished();
            }
        }
    }

    /**
     * startScan and stopScan must receive this same instance, since the scanner identifies a scan
     * by its callback.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Devices that advertise no name are dropped before any logging.
            if (!TextUtils.isEmpty(result.getDevice().getName())) {
                KatanaLogger.log(KatanaLogger.Type.INFO, "********************************************************************");
                KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - onScanResult() callbackType: " + callbackType);
                KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - onScanResult() Device found: " + result.getDevice().getName());
                KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - onScanResult() MAC: " + result.getDevice().getAddress());
                KatanaLogger.log(KatanaLogger.Type.INFO, "********************************************************************");
                MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - onScanResult() Device found: " + result.getDevice().getName());
                checkDeviceData(result.getDevice());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - onBatchScanResults() results: " + results.size());
            MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - onBatchScanResults() results: " + results.size());
            // Batch results follow the same rule as single results: each non-null result whose
            // device has a name goes to checkDeviceData.
            if (!results.isEmpty()) {
                for (ScanResult result : results) {
                    if (result != null && !TextUtils.isEmpty(result.getDevice().getName())) {
                        KatanaLogger.log(KatanaLogger.Type.INFO, "BluetoothWrapper - onBatchScanResults() Device found: " + result.getDevice().getName());
                        MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - onBatchScanResults() Device found: " + result.getDevice().getName());
                        checkDeviceData(result.getDevice());
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            KatanaLogger.log(KatanaLogger.Type.ERROR, "BluetoothWrapper - Error.DISCOVERY errorCode: " + errorCode);
            MixpanelManager.BluetoothEvents.onBluetoothEvent("BluetoothWrapper - Error.DISCOVERY errorCode: " + errorCode);
            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.BLUETOOTH_SERVICES_DISCOVER_ERROR, "Failed to scan device. Error code: " + errorCode);
            // For error code 2 the adapter is disabled and re-enabled 500 ms later, and neither
            // the scan stop nor a listener error follows. The ten-second timer still ends
            // discovery. Any other code stops the scan and reports DISCOVERY.
            if(errorCode == 2) {
                BluetoothAdapter.getDefaultAdapter().disable();
                new Handler().postDelayed(() -> BluetoothAdapter.getDefaultAdapter().enable(), 500);
            } else {
                deviceDiscovery(false, null);
                if (bluetoothListener != null) {
                    bluetoothListener.onError(Error.DISCOVERY);
                }
            }
        }
    };

    /**
     * Accepts a device only if it has an address and a name that contains "aluma" or "katana"
     * after lowercasing. For example "ALUMA-01" becomes "aluma-01" and passes, while "Phone"
     * fails. The loop leaves without adding when it meets an entry that is null or has an empty
     * address, or an entry with the same address and the same name. So a repeat report of "Katana"
     * at one address is not added twice, while that address under a different name is added as a
     * new entry.
     */
    private void checkDeviceData(BluetoothDevice device) {
        // Check if can add device to the list
        if (!TextUtils.isEmpty(device.getName()) &&
                (device.getName().toLowerCase().contains("Aluma".toLowerCase()) || device.getName().toLowerCase().contains("Katana".toLowerCase())) &&
                !TextUtils.isEmpty(device.getAddress())) {
            if (!discoveredDevices.isEmpty()) {
                for (BluetoothDevice d : discoveredDevices) {
                    if (d == null || TextUtils.isEmpty(d.getAddress()) ||
                            (d.getAddress().equals(device.getAddress()) && d.getName().equals(device.getName()))) {
                        return;
                    }
                }
            }
            // The list keeps scan order, so earlier discoveries come first for callers of
            // getDiscoveredDevices.
            discoveredDevices.add(device);
        }
    }
}
