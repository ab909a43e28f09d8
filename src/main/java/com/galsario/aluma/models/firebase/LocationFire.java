/*
 * Timestamped lat/lon point used in LocationTracking lists, mapped to the Firebase Realtime
 * Database and parceled. Coordinates and time are boxed, so a value absent from the database stays
 * null rather than 0. toMap sends lat and lon when they are set, and the time only in its map form
 * from setCreated_at_map; the Long created_at is never included.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class LocationFire implements Parcelable {
    public Double lat;
    public Double lon;

    private Map<String, String> created_at_map;
    public Long created_at;
    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    public LocationFire() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes lat, lon and created_at in the order the Parcel constructor reads them. These
        // calls unbox the fields, so all three must be non-null when parceling.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeLong(this.created_at);
    }

    protected LocationFire(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.created_at = in.readLong();
    }

    public static final Creator<LocationFire> CREATOR = new Creator<LocationFire>() {
        @Override
        public LocationFire createFromParcel(Parcel source) {
            return new LocationFire(source);
        }

        @Override
        public LocationFire[] newArray(int size) {
            return new LocationFire[size];
        }
    };

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        if (lat != null)
            result.put("lat", this.lat);
        if (lon != null)
            result.put("lon", this.lon);
        // With the map unset, no created_at key is added, even if the Long field holds a value.
        if (created_at_map != null)
            result.put("created_at", getCreated_at());
        return result;
    }
}
