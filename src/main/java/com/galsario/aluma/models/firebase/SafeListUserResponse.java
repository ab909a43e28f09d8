/*
 * Holds a safe-list contact's response, an int response type and its time, read from the Firebase
 * Realtime Database and carried as a Parcelable inside SafeListUser. created_at_map is the
 * write-side time map and is set only through its excluded setter; created_at holds the numeric
 * time. Only the three public fields go into the parcel.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

/**
 * Database properties with no matching field are ignored when reading into this class.
 */
@IgnoreExtraProperties
public class SafeListUserResponse implements Parcelable {

    public int safe_list_user_id;
    public int response_type;
    public long created_at;

    private Map<String, String> created_at_map;

    public SafeListUserResponse() {

    }

    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    /**
     * Returns null until setCreated_at_map is called, which also holds for instances read from a
     * parcel.
     */
    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    @Override
    public String toString() {
        return "SafeListUserResponse{" +
                "safe_list_user_id=" + safe_list_user_id +
                ", response_type=" + response_type +
                ", created_at_map=" + created_at_map +
                ", created_at=" + created_at +
                '}';
    }

    ///////////////////////
    // PARCABLE METHODS ///
    ///////////////////////

    public static final Parcelable.Creator<SafeListUserResponse> CREATOR = new Parcelable.Creator<SafeListUserResponse>() {
        @Override
        public SafeListUserResponse createFromParcel(Parcel in) {
            return new SafeListUserResponse(in);
        }

        @Override
        public SafeListUserResponse[] newArray(int size) {
            return new SafeListUserResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor: two ints, then a long.
        parcel.writeInt(this.safe_list_user_id);
        parcel.writeInt(this.response_type);
        parcel.writeLong(this.created_at);
    }

    protected SafeListUserResponse(Parcel in) {
        this.safe_list_user_id = in.readInt();
        this.response_type = in.readInt();
        this.created_at = in.readLong();
    }
}
