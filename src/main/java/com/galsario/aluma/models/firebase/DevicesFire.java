/*
 * Beacon device entry carrying a name, an iBeacon id, a major value and a creation time, used with
 * the Firebase Realtime Database and as a Parcelable. toMap builds a partial map that leaves out
 * empty fields, so only values that are set are sent. The creation time comes either from the map
 * given to setCreated_at_map, which toMap prefers, or from the long created_at. Parceling carries
 * kDeviceName, ibeacon_id and created_at.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class DevicesFire implements Parcelable {
    public String kDeviceName;
    public String ibeacon_id;
    public String major;

    private Map<String, String> created_at_map;
    public long created_at;
    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    public DevicesFire() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: name, beacon id, created_at.
        dest.writeString(this.kDeviceName);
        dest.writeString(this.ibeacon_id);
        dest.writeLong(this.created_at);
    }

    protected DevicesFire(Parcel in) {
        this.kDeviceName = in.readString();
        this.ibeacon_id = in.readString();
        this.created_at = in.readLong();
    }

    public static final Creator<DevicesFire> CREATOR = new Creator<DevicesFire>() {
        @Override
        public DevicesFire createFromParcel(Parcel source) {
            return new DevicesFire(source);
        }

        @Override
        public DevicesFire[] newArray(int size) {
            return new DevicesFire[size];
        }
    };

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // TextUtils.isEmpty is true for both null and "", so either case adds no kDeviceName key.
        if (!TextUtils.isEmpty(kDeviceName))
            result.put("kDeviceName", this.kDeviceName);
        if (!TextUtils.isEmpty(ibeacon_id))
            result.put("ibeacon_id", this.ibeacon_id);
        // Prefer the map from getCreated_at(); otherwise send the stored long created_at.
        if (created_at_map != null)
            result.put("created_at", getCreated_at());
        else if (this.created_at != 0)
            result.put("created_at", this.created_at);
        if (!TextUtils.isEmpty(major))
            result.put("major", major);
        // The result has between zero and four keys. For example, with only kDeviceName "A" set,
        // created_at 0 and no map, the result is {kDeviceName=A}.
        return result;
    }

    @Override
    public String toString() {
        return "DevicesFire{" +
                "kDeviceName='" + kDeviceName + '\'' +
                ", ibeacon_id='" + ibeacon_id + '\'' +
                ", created_at_map=" + created_at_map +
                ", created_at=" + created_at +
                '}';
    }
}
