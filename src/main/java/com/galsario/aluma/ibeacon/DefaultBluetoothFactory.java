/*
 * Hands out the BLE scanner of the default Bluetooth adapter, checking on every call that the
 * adapter exists and is enabled; nothing is cached.
 */
package com.galsario.aluma.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import com.galsario.aluma.ibeacon.interfaces.BluetoothFactory;

/**
 * The default adapter's scanner, offered only while the adapter exists and is on.
 */
public class DefaultBluetoothFactory implements BluetoothFactory {

    @Override
    public BluetoothLeScanner getBluetoothLeScanner() {
        // Null when there is no adapter or it is off, so callers must check.
        return canAttachBluetoothAdapter() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
    }

    @Override
    public boolean canAttachBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
