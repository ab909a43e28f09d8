package com.galsario.aluma.ibeacon.interfaces;

import java.util.UUID;

/**
 * Bluetooth low energy beacon interface.
 *
 * This interface declares only absolute minimum required to identify the
 * ble beacon. Extend this interface for splitting protocol specific fields
 * if needed.
 */
public interface BeaconInterface {

    /**
     * Returns the {@link UUID} of beacon.
     *
     * @return {@link UUID} of beacon represents UUID.
     */
    UUID getUUID();

   /**
     * Returns the major identifier of this beacon.
     *
     * @return Major number of the beacon
     */
    int getMajor();

    /**
     * Returns the minor identifier of this beacon.
     *
     * @return Minor number of the beacon
     */
    int getMinor();
}
