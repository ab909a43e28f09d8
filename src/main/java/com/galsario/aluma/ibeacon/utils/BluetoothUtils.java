package com.galsario.aluma.ibeacon.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public final class BluetoothUtils {

    private BluetoothUtils() {
    }

    /**
     * Determines whether platform can provide Bluetooth low energy.
     *
     * @param context any context
     * @return If platform can provide Bluetooth low energy method returns {@code true}, otherwise {@code false}.
     */
    public static boolean hasBluetoothLE(final Context context) {
        // Checks only the declared platform feature, not whether Bluetooth is currently on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Determines whether Bluetooth is turned on
     * @return If Bluetooth is turned on method returns {@code true}, otherwise false.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isBluetoothOn() {
        // Reads the adapter's state at call time; it can change before any scan starts.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
