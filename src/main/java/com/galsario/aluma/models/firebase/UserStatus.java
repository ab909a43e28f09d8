/*
 * Holds a user's on/off flags, a long timestamp and a separate map, and parcels the flags and
 * timestamp for passing between Android components. The map is exposed under the updated_at bean
 * property name for Firebase database mapping. It travels neither through the Parcel nor through
 * the copy constructor.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.util.Map;

public class UserStatus implements Parcelable {

    public Boolean is_location_services_on;
    public Boolean is_bluetooth_on;
    public long updated_at;
    public Boolean is_logged_in;

    private Map<String, String> updated_at_map;

    public UserStatus() {

    }

    /**
     * Copies the four public fields only, so updated_at_map stays null in the copy and its
     * getUpdated_at returns null.
     */
    public UserStatus(UserStatus status) {
        is_location_services_on = status.is_location_services_on;
        is_bluetooth_on = status.is_bluetooth_on;
        updated_at = status.updated_at;
        is_logged_in = status.is_logged_in;
    }

    @Exclude
    public void setUpdated_at_map(Map<String, String> updated_at_map) {
        this.updated_at_map = updated_at_map;
    }

    /**
     * This getter's bean property name, updated_at, is the same as the name of the long field.
     */
    public Map<String, String> getUpdated_at() {
        return updated_at_map;
    }

    public static final Parcelable.Creator<UserStatus> CREATOR = new Parcelable.Creator<UserStatus>() {
        @Override
        public UserStatus createFromParcel(Parcel in) {
            return new UserStatus(in);
        }

        @Override
        public UserStatus[] newArray(int size) {
            return new UserStatus[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each Boolean and accepts null, and readValue in the Parcel constructor
        // restores that null. The order here must match that constructor.
        dest.writeValue(is_location_services_on);
        dest.writeValue(is_bluetooth_on);
        dest.writeLong(updated_at);
        dest.writeValue(is_logged_in);
    }

    protected UserStatus(Parcel in) {

        is_location_services_on = (Boolean) in.readValue(Boolean.class.getClassLoader());
        is_bluetooth_on = (Boolean) in.readValue(Boolean.class.getClassLoader());
        updated_at = in.readLong();
        is_logged_in = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

}
