/*
 * Parses iBeacon advertisements out of BLE scan records and builds content-provider item URIs for
 * beacons. isBeaconPattern finds the offset where the 0x02 0x15 iBeacon prefix sits.
 * createBeaconFromScanRecord reads UUID, major and minor relative to that same offset, and both
 * require 24 bytes from it.
 */
package com.galsario.aluma.ibeacon.utils;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.Uri;
import android.util.Pair;

import com.galsario.aluma.ibeacon.Beacon;
import com.galsario.aluma.ibeacon.database.BeaconsSeenProvider;

import java.util.Arrays;
import java.util.UUID;

public final class BeaconUtils {

    private BeaconUtils() {
    }

    public static Pair<Boolean, Integer> isBeaconPattern(ScanResult result){
        boolean beaconPattern;
        ScanRecord scanRecord = result.getScanRecord();
        byte[] bytes = scanRecord != null ? scanRecord.getBytes() : null;
        // Offsets 2 to 5 are tried, and each must leave room for 24 bytes, so offset 5 needs a
        // record of at least 29 bytes. When nothing matches, the loop exits with i at 6, and that
        // value is returned alongside false.
        int i = 2;
        for (; i <= 5; i++) {
            if (bytes == null || bytes.length < i + 24) {
                continue;
            }
            if((bytes[i+2] & 0xff) == 0x02 && (bytes[i+3] & 0xff) == 0x15){
                beaconPattern = true;
                return new Pair<>(beaconPattern, i);
            }
        }
        beaconPattern = false;
        return new Pair<>(beaconPattern, i);
    }

    public static Beacon createBeaconFromScanRecord(byte[] bytes, int manufactureCompanyStartPos) {
        if (bytes == null || manufactureCompanyStartPos < 0 || bytes.length < manufactureCompanyStartPos + 24) {
            throw new IllegalArgumentException("Scan record too short for beacon data");
        }
        byte[] uuidBytes = new byte[16];
        // Fields sit relative to the offset: UUID at +4..+19, major at +20..+21, minor at
        // +22..+23. For example, offset 5 reads the UUID from bytes 9 to 24, the major from 25-26
        // and the minor from 27-28.
        int offset = manufactureCompanyStartPos + 4;
        System.arraycopy(bytes, offset, uuidBytes, 0, 16);
        UUID uuid = ConversionUtils.bytesToUuid(uuidBytes);

        int major = ConversionUtils.byteArrayToInteger(Arrays.copyOfRange(bytes, manufactureCompanyStartPos + 20, manufactureCompanyStartPos + 22));
        int minor = ConversionUtils.byteArrayToInteger(Arrays.copyOfRange(bytes, manufactureCompanyStartPos + 22, manufactureCompanyStartPos + 24));
        return Beacon.newBuilder().setUUID(uuid).setMajor(major).setMinor(minor).build();
    }

    public static Uri getItemUri(Beacon beacon) {
        // The item path is "uuid/major/minor", with the UUID in the lowercase form UUID.toString
        // gives, e.g. ".../<uuid>/1/3".
        String beaconString = beacon.getUUID().toString() + '/' + beacon.getMajor() + '/' + beacon.getMinor();
        return Uri.withAppendedPath(BeaconsSeenProvider.CONTENT_URI_ITEM, beaconString);
    }

    /**
     * Same path format as the Beacon overload, but the uuid is used as passed, so the two URIs
     * match only when it is already in lowercase UUID.toString form.
     */
    public static Uri getItemUri(String uuid, int major, int minor) {
        String beaconString = uuid + '/' + major + '/' + minor;
        return Uri.withAppendedPath(BeaconsSeenProvider.CONTENT_URI_ITEM, beaconString);
    }

}
