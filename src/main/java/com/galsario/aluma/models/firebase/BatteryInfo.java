/*
 * Battery status of a device, made of a status id, a level string and an update time. It is used
 * as a Firebase Realtime Database model and as a Parcelable, and is nested inside KatanaDevice.
 * The update time is kept as the boxed Long updated_at and, separately, as a string map exposed
 * through getUpdated_at for writes.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class BatteryInfo implements Parcelable {
    public String battery_status_id;
    private Map<String, String> updated_at_map;
    public Long updated_at;
    @Exclude
    public void setUpdated_at_map(Map<String, String> updated_at_map) {
        this.updated_at_map = updated_at_map;
    }

    public Map<String, String> getUpdated_at() {
        return updated_at_map;
    }
    public String battery_level;

    public BatteryInfo() {
    }

    /**
     * Copies the three plain fields only, so the copy's updated_at map is null.
     */
    public BatteryInfo(BatteryInfo copy) {
        battery_status_id = copy.battery_status_id;
        updated_at = copy.updated_at;
        battery_level = copy.battery_level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly: status id, then update time,
        // then level.
        dest.writeString(this.battery_status_id);
        dest.writeLong(this.updated_at);
        dest.writeString(this.battery_level);
    }

    protected BatteryInfo(Parcel in) {
        this.battery_status_id = in.readString();
        this.updated_at = in.readLong();
        this.battery_level = in.readString();
    }

    public static final Creator<BatteryInfo> CREATOR = new Creator<BatteryInfo>() {
        @Override
        public BatteryInfo createFromParcel(Parcel source) {
            return new BatteryInfo(source);
        }

        @Override
        public BatteryInfo[] newArray(int size) {
            return new BatteryInfo[size];
        }
    };
}
