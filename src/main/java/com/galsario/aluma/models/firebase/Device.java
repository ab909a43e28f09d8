/*
 * Paired-device record with a name, a pairing flag and an update time, mapped to Firebase and
 * passed as a Parcelable. Unlike most models here it carries no IgnoreExtraProperties annotation.
 * The update time exists as the long updated_at and as a map set via setUpdated_at_map and
 * returned by getUpdated_at. The copy constructor and the parcel both carry only the long.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.util.Map;

public class Device implements Parcelable {
    public String device_name;
    public Boolean is_paired;
    private Map<String, String> updated_at_map;
    public long updated_at;

    @Exclude
    public void setUpdated_at_map(Map<String, String> map) {
        updated_at_map = map;
    }

    public Map<String, String> getUpdated_at() {
        return updated_at_map;
    }

    public Device() {
    }

    public Device(Device copy) {
        device_name = copy.device_name;
        is_paired = copy.is_paired;
        updated_at = copy.updated_at;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.device_name);
        // writeValue tags the value's type, so a null is_paired survives the trip and readValue
        // below restores null rather than false.
        dest.writeValue(this.is_paired);
        dest.writeLong(this.updated_at);
    }

    protected Device(Parcel in) {
        this.device_name = in.readString();
        this.is_paired = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.updated_at = in.readLong();
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
