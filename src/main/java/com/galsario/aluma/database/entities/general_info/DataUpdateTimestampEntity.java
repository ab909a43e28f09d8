/*
 * Records the last update time of a named table as text and converts it to epoch milliseconds on
 * demand, and is a Parcelable so it can be passed between Android components.
 */
package com.galsario.aluma.database.entities.general_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataUpdateTimestampEntity implements Parcelable {

    public String table_name, updated_at;
    public long id;

    public DataUpdateTimestampEntity() {}

    /**
     * Parses updated_at in the layout Date.toString produces, with English day and month names,
     * and returns milliseconds since the epoch. A null or unparsable string is caught and yields
     * 0. A fresh formatter is built on each call because SimpleDateFormat keeps mutable state and
     * cannot be shared across threads.
     */
    @Exclude
    public long parseUpdatedAt() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
            Date date = formatter.parse(updated_at);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, table_name and updated_at in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(table_name);
        dest.writeString(updated_at);
    }

    protected DataUpdateTimestampEntity(Parcel in) {
        id = in.readLong();
        table_name = in.readString();
        updated_at = in.readString();
    }

    public static final Creator<DataUpdateTimestampEntity> CREATOR = new Creator<DataUpdateTimestampEntity>() {
        @Override
        public DataUpdateTimestampEntity createFromParcel(Parcel in) {
            return new DataUpdateTimestampEntity(in);
        }

        @Override
        public DataUpdateTimestampEntity[] newArray(int size) {
            return new DataUpdateTimestampEntity[size];
        }
    };

}
