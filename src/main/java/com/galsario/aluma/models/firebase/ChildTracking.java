/*
 * Holds a keyed set of ChildTrackingFire location points plus a creation time, for Firebase
 * Realtime Database mapping and Parcelable transfer. created_at has a long field and a map form;
 * the map is set by setCreated_at_map and read by Firebase through getCreated_at. The parcel
 * carries created_at followed by the tracking map written with Java serialization.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class ChildTracking implements Parcelable {
    /**
     * Declared as HashMap because writeToParcel passes it to writeSerializable and the Parcel
     * constructor casts the result back to HashMap.
     */
    public HashMap<String, ChildTrackingFire> tracking_data;

    private Map<String, String> created_at_map;
    public long created_at;
    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    public ChildTracking() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // created_at is written before the map, and the Parcel constructor reads them in that same
        // order.
        dest.writeLong(this.created_at);
        dest.writeSerializable(this.tracking_data);
    }

    protected ChildTracking(Parcel in) {
        this.created_at = in.readLong();
        this.tracking_data = (HashMap<String, ChildTrackingFire>) in.readSerializable();
    }

    public static final Creator<ChildTracking> CREATOR = new Creator<ChildTracking>() {
        @Override
        public ChildTracking createFromParcel(Parcel source) {
            return new ChildTracking(source);
        }

        @Override
        public ChildTracking[] newArray(int size) {
            return new ChildTracking[size];
        }
    };
}
