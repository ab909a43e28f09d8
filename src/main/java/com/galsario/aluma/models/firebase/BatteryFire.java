/*
 * Battery level reading with a creation time, mapped to and from the Firebase Realtime Database
 * and passed between Android components as a Parcelable. The creation time is held twice: as the
 * long created_at field, and as a string map. The map is set through setCreated_at_map and
 * returned by getCreated_at, which is the getter Firebase reads for the created_at property. Only
 * battery_level and the long created_at go into the parcel; the map is not parceled.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class BatteryFire implements Parcelable {
    public String battery_level;

    private Map<String, String> created_at_map;
    public long created_at;
    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    public BatteryFire() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in the same order, so reordering either side
        // mixes up the two values.
        dest.writeString(this.battery_level);
        dest.writeLong(this.created_at);
    }

    protected BatteryFire(Parcel in) {
        this.battery_level = in.readString();
        this.created_at = in.readLong();
    }

    public static final Creator<BatteryFire> CREATOR = new Creator<BatteryFire>() {
        @Override
        public BatteryFire createFromParcel(Parcel source) {
            return new BatteryFire(source);
        }

        @Override
        public BatteryFire[] newArray(int size) {
            return new BatteryFire[size];
        }
    };
}
