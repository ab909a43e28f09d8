/*
 * A single latitude/longitude point with a creation time, used as the value type of
 * ChildTracking.tracking_data. It maps to Firebase Realtime Database fields and parcels lat, lon
 * and created_at in that fixed order. The created_at map set through setCreated_at_map is exposed
 * to Firebase by getCreated_at and is not parceled.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class ChildTrackingFire implements Parcelable {
    /**
     * Primitive doubles default to 0.0, so a point whose coordinates are absent in the database
     * reads as 0,0 rather than null.
     */
    public double lat;
    public double lon;

    private Map<String, String> created_at_map;
    public long created_at;
    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    public ChildTrackingFire() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeLong(this.created_at);
    }

    protected ChildTrackingFire(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.created_at = in.readLong();
    }

    public static final Parcelable.Creator<ChildTrackingFire> CREATOR = new Parcelable.Creator<ChildTrackingFire>() {
        @Override
        public ChildTrackingFire createFromParcel(Parcel source) {
            return new ChildTrackingFire(source);
        }

        @Override
        public ChildTrackingFire[] newArray(int size) {
            return new ChildTrackingFire[size];
        }
    };
}
