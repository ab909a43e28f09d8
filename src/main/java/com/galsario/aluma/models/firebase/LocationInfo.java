/*
 * Latest known location of a device as lat, lon and an update time, for Firebase Realtime Database
 * mapping and Parcelable transfer. The update time has a long field and a map form, set by
 * setUpdated_at_map and returned by getUpdated_at for Firebase. The copy constructor and the
 * parcel carry only the long, and the coordinates are primitive doubles that default to 0.0.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class LocationInfo implements Parcelable {
    public double lat;
    public double lon;
    private Map<String, String> updated_at_map;
    public long updated_at;
    @Exclude
    public void setUpdated_at_map(Map<String, String> updated_at_map) {
        this.updated_at_map = updated_at_map;
    }

    public Map<String, String> getUpdated_at() {
        return updated_at_map;
    }

    public LocationInfo() {
    }

    public LocationInfo(LocationInfo copy) {
        lat = copy.lat;
        lon = copy.lon;
        updated_at = copy.updated_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: lat, lon, updated_at.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeLong(this.updated_at);
    }

    protected LocationInfo(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.updated_at = in.readLong();
    }

    public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel source) {
            return new LocationInfo(source);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };
}
