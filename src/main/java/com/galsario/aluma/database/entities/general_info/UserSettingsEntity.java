/*
 * Holds a user's alarm settings, a sound name and two delays, plus an id. @Exclude on the id
 * field, getter and setter keeps the id out of Firestore's object mapping. The Parcel constructor
 * and writeToParcel move the four fields in the same order.
 */
package com.galsario.aluma.database.entities.general_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class UserSettingsEntity implements Parcelable {

    @Exclude
    private String id;
    private String audible_sound;
    /**
     * Both delays are floats in memory and in the Parcel, and stay 0 until a setter or the Parcel
     * constructor assigns them.
     */
    private float audible_alarm_delay, silent_alarm_delay;

    public UserSettingsEntity() {}

    protected UserSettingsEntity(Parcel in) {
        id = in.readString();
        audible_sound = in.readString();
        audible_alarm_delay = in.readFloat();
        silent_alarm_delay = in.readFloat();
    }

    public static final Creator<UserSettingsEntity> CREATOR = new Creator<UserSettingsEntity>() {
        @Override
        public UserSettingsEntity createFromParcel(Parcel in) {
            return new UserSettingsEntity(in);
        }

        @Override
        public UserSettingsEntity[] newArray(int size) {
            return new UserSettingsEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is id, audible_sound, audible_alarm_delay, silent_alarm_delay. The constructor
     * must read the same sequence, or later values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(audible_sound);
        dest.writeFloat(audible_alarm_delay);
        dest.writeFloat(silent_alarm_delay);
    }

    @Exclude
    public String getId() {
        return id;
    }

    public String getAudible_sound() {
        return audible_sound;
    }

    public float getAudible_alarm_delay() {
        return audible_alarm_delay;
    }

    public float getSilent_alarm_delay() {
        return silent_alarm_delay;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public void setAudible_sound(String audible_sound) {
        this.audible_sound = audible_sound;
    }

    public void setAudible_alarm_delay(float audible_alarm_delay) {
        this.audible_alarm_delay = audible_alarm_delay;
    }

    public void setSilent_alarm_delay(float silent_alarm_delay) {
        this.silent_alarm_delay = silent_alarm_delay;
    }

}
