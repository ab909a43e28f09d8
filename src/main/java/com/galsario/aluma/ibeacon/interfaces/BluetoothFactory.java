package com.galsario.aluma.ibeacon.interfaces;

import android.bluetooth.le.BluetoothLeScanner;

/**
 * Factory interface for retrieving Bluetooth scanner.
 */
public interface BluetoothFactory {

    /**
     * Returns BluetoothLeScanner object to which initializer can attach or
     * {@code null} if BluetoothLeScanner cannot be acquired.
     * In latter case {@link #canAttachBluetoothAdapter()} should return
     * {@code false}.
     *
     * @return BluetoothLeScanner instance to be used for scanning or {@code null}
     */
    BluetoothLeScanner getBluetoothLeScanner();

    /**
     * Implementers can prevent/allow IBeaconScanner from registering BluetoothAdapter (through BluetoothLeScanner) based
     * on the internal logic.
     * @return {@code true} Bluetooth Adapter is successfully attached to IBeaconScanner
     */
    boolean canAttachBluetoothAdapter();
}
