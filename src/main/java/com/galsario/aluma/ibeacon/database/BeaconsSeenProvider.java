/*
 * Stores beacon sightings in a one-table SQLite database behind a ContentProvider. query, update
 * and delete turn an item uri into a fixed selection on the composite key, overriding any
 * selection the caller passes; any other uri uses the caller's selection. insert ignores the uri
 * and relies on the primary key to replace the existing row.
 */
package com.galsario.aluma.ibeacon.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * The beacons last seen, one row per uuid, major and minor with the time of the latest sighting.
 * An item uri is CONTENT_URI_ITEM/uuid/major/minor; CONTENT_URI_ITEM alone is the whole table.
 */
public class BeaconsSeenProvider extends ContentProvider {

    public static final Uri CONTENT_URI_ITEM = Uri.parse("content://com.galsario.aluma.ibeacon.beacons_seen/item");

    private static final String TABLE = "beacons_seen";
    private static final String ITEM_SELECTION = "uuid = ? AND major = ? AND minor = ?";

    /**
     * Created in onCreate; the database itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] item = itemArgs(uri);
        return helper.getReadableDatabase().query(TABLE, projection, item != null ? ITEM_SELECTION : selection,
                item != null ? item : selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Replaces the row of the same beacon, so each beacon keeps only its latest sighting.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri plays no part; values must hold uuid, major, minor and timestamp, all NOT NULL.
        // The row id result is not used and the given uri is returned.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] item = itemArgs(uri);
        return helper.getWritableDatabase().delete(TABLE, item != null ? ITEM_SELECTION : selection, item != null ? item : selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] item = itemArgs(uri);
        return helper.getWritableDatabase().update(TABLE, values, item != null ? ITEM_SELECTION : selection, item != null ? item : selectionArgs);
    }

    /**
     * An item uri's path has four segments, item, uuid, major and minor, and the last three become
     * the arguments of ITEM_SELECTION; the first is not checked. CONTENT_URI_ITEM alone has one
     * segment and yields null.
     */
    private static String[] itemArgs(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 ? new String[]{segments.get(1), segments.get(2), segments.get(3)} : null;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "beacons_seen.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key is what makes insert's CONFLICT_REPLACE overwrite a
            // beacon's earlier row.
            db.execSQL("CREATE TABLE " + TABLE + " (uuid TEXT NOT NULL, major INTEGER NOT NULL, minor INTEGER NOT NULL, "
                    + "timestamp INTEGER NOT NULL, PRIMARY KEY (uuid, major, minor))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
