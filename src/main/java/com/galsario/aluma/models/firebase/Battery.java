/*
 * Battery log for one user: a map from string keys to BatteryFire entries, carried between
 * components as a Parcelable with the user id written first.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class Battery implements Parcelable {

    public String user_id;

    public HashMap<String, BatteryFire> log;

    public Battery() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_id);
        // The map is written entry by entry; each BatteryFire value is written as a Parcelable.
        dest.writeMap(this.log);
    }

    /**
     * readHashMap is given BatteryFire's class loader so the map values can be rebuilt; the cast
     * to HashMap<String, BatteryFire> is unchecked.
     */
    protected Battery(Parcel in) {
        this.user_id = in.readString();
        this.log = (HashMap<String, BatteryFire>) in.readHashMap(BatteryFire.class.getClassLoader());
    }

    public static final Creator<Battery> CREATOR = new Creator<Battery>() {
        @Override
        public Battery createFromParcel(Parcel source) {
            return new Battery(source);
        }

        @Override
        public Battery[] newArray(int size) {
            return new Battery[size];
        }
    };
}
