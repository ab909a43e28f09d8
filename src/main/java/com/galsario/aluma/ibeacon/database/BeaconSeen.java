/*
 * Holds one row of the beacons_seen table: a beacon's uuid, major, minor and a timestamp.
 * constructFromCursor fills the fields from the cursor's current row, and getContentValues turns
 * them, or a live beacon plus a timestamp, into ContentValues keyed by the same column names.
 * uuid, major and minor are read through DatabaseUtils, and timestamp through a local reader.
 */
package com.galsario.aluma.ibeacon.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galsario.aluma.ibeacon.interfaces.BeaconInterface;

public class BeaconSeen {

    private String uuid;
    private int major;
    private int minor;
    private long timestamp;

    public void constructFromCursor(Cursor cursor) {
        uuid = DatabaseUtils.getString(cursor, "uuid", "beacons_seen");
        major = DatabaseUtils.getInt(cursor, "major", "beacons_seen");
        minor = DatabaseUtils.getInt(cursor, "minor", "beacons_seen");
        // DatabaseUtils offers only string and int readers, so the long timestamp is read here
        // without the index cache.
        timestamp = getLong(cursor, "timestamp");
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Mirrors the -1 sentinel of DatabaseUtils.getInt; getColumnIndex returns -1 rather than
        // throwing for a missing column.
        if (index < 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return -1;
        }
        return cursor.getLong(index);
    }

    public ContentValues getContentValues() {
        return getContentValues(uuid, major, minor, timestamp);
    }

    /**
     * The UUID is stored as its toString text, the same form constructFromCursor reads back as a
     * string.
     */
    public static ContentValues getContentValues(BeaconInterface beacon, long timestamp) {
        return getContentValues(beacon.getUUID().toString(), beacon.getMajor(), beacon.getMinor(), timestamp);
    }

    /**
     * Keys match the column names read in constructFromCursor, so writing these values and reading
     * the row back restores the same four fields.
     */
    public static ContentValues getContentValues(String uuid, int major, int minor, long timestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", uuid);
        contentValues.put("major", major);
        contentValues.put("minor", minor);
        contentValues.put("timestamp", timestamp);
        return contentValues;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
