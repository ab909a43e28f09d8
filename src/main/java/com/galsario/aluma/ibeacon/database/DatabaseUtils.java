/*
 * Reads string and int values from a cursor's current row, returning "" or -1 when the cursor is
 * null, closed, not on a row, or lacks the column. Column indexes are remembered in a static map
 * keyed by table name plus column name. Once a pair is resolved, later cursors for that table
 * reuse the index until clearIndices empties the map.
 */
package com.galsario.aluma.ibeacon.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class DatabaseUtils {
    //Cache for speedier retrieving of cursor indicies.
    private static final Map<String, Integer> sIndices = new HashMap<String, Integer>();

    private DatabaseUtils() {
        // Class should not have instances of it.
    }

    public static String getString(final Cursor cursor, final String column, final String tableName) {
        String result = "";
        try {
            // A null column value also leaves the "" default in place.
            if (validateCursor(cursor)) {
                final String str = cursor.getString(getIndex(cursor, column, tableName));
                if (str != null) {
                    result = str;
                }
            }
        } catch (final IllegalArgumentException e) {
            // No column with requested name
        }
        return result;
    }

    public static int getInt(final Cursor cursor, final String column, final String tableName) {
        try {
            if (validateCursor(cursor)) {
                return cursor.getInt(getIndex(cursor, column, tableName));
            }
        } catch (final IllegalArgumentException e) {
            // No column with requested name
        }
        // Reached for a null, closed or unpositioned cursor and for a missing column, so callers
        // cannot tell these apart from a stored -1.
        return -1;
    }

    public static void clearIndices() {
        sIndices.clear();
    }


    private static int getIndex(final Cursor cursor, final String column, final String tableName) {
        // An empty table name gives no cache key, so the index is looked up on every call.
        if (TextUtils.isEmpty(tableName)) {
            return cursor.getColumnIndexOrThrow(column);
        }
        // For example, table "beacons_seen" and column "uuid" give the key "beacons_seenuuid".
        final String indexKey = new StringBuilder(tableName).append(column).toString();
        if (sIndices.containsKey(indexKey)) {
            return sIndices.get(indexKey);
        }
        // Throws IllegalArgumentException for a missing column before anything is cached, and the
        // getters catch it.
        final int index = cursor.getColumnIndexOrThrow(column);
        sIndices.put(indexKey, index);
        return index;
    }

    private static boolean validateCursor(final Cursor cursor) {
        // Before first or after last means there is no current row to read.
        return cursor != null && !cursor.isClosed() && !cursor.isAfterLast() && !cursor.isBeforeFirst();
    }
}
