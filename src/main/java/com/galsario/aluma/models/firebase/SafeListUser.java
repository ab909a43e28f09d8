/*
 * Models one safe-list contact of a user, read from and written to the Firebase Realtime Database
 * and passed between Android components as a Parcelable. Public fields map to database properties.
 * localId and response are excluded from the database and live only in memory and in parcels.
 * toMap builds a write payload that drops empty values, and User rebuilds instances from raw maps
 * through the same property names. Four alert flags default to true and is_walk_with_me to false,
 * so a record lacking a flag keeps that default.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Database properties with no matching field are ignored when reading into this class.
 */
@IgnoreExtraProperties
public class SafeListUser implements Parcelable {

    public String full_name;
    public String first_name;
    public String last_name;
    public String email;
    public String mobile_number;
    public String image;

    public String parent_user_id;
    public boolean is_sms = true;
    public boolean is_email = true;
    public boolean is_silent = true;
    public boolean is_panic = true;
    public boolean is_walk_with_me = false;

    /**
     * Kept out of the database mapping; copied by the copy constructor and carried in parcels.
     */
    @Exclude
    private String localId;
    /**
     * Kept out of the database mapping; carried in parcels but not taken over by the copy
     * constructor.
     */
    @Exclude
    private SafeListUserResponse response;

    /**
     * Stored as double so a timestamp of any Number type fits; toMap treats zero as unset.
     */
    public double created_at;
    public double updated_at;

    public SafeListUser() {

    }

    /**
     * full_name is rebuilt from first_name and last_name joined by one space instead of copied, so
     * "Ann" and "Lee" give "Ann Lee" whatever the source's full_name held.
     */
    public SafeListUser(SafeListUser safeListUser) {
        this.first_name = safeListUser.first_name;
        this.last_name = safeListUser.last_name;
        this.full_name = safeListUser.first_name + " " + safeListUser.last_name;
        this.email = safeListUser.email;
        this.mobile_number = safeListUser.mobile_number;
        this.image = safeListUser.image;
        this.parent_user_id = safeListUser.parent_user_id;
        this.is_sms = safeListUser.is_sms;
        this.is_silent = safeListUser.is_silent;
        this.is_panic = safeListUser.is_panic;
        this.is_email = safeListUser.is_email;
        this.is_walk_with_me = safeListUser.is_walk_with_me;
        this.localId = safeListUser.getLocalId();
        this.created_at = safeListUser.created_at;
        this.updated_at = safeListUser.updated_at;
    }

    @Exclude
    public String getLocalId() {
        return localId;
    }

    @Exclude
    public void setLocalId(String localId) {
        this.localId = localId;
    }

    @Exclude
    public SafeListUserResponse getResponse() {
        return response;
    }

    @Exclude
    public void setResponse(SafeListUserResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "SafeListUser{" +
                "full_name='" + full_name + "'" +
                "first_name='" + first_name + "'" +
                "last_name='" + last_name + "'" +
                ", email='" + email + '\'' +
                ", mobile_number='" + mobile_number + '\'' +
                ", image='" + image + '\'' +
                ", parent_user_id='" + parent_user_id + '\'' +
                ", is_sms=" + is_sms +
                ", is_email=" + is_email +
                ", is_panic=" + is_panic +
                ", is_silent=" + is_silent +
                ", is_walk_with_me=" + is_walk_with_me +
                ", localId='" + localId + '\'' +
                ", response=" + response +
                ", created_at" + created_at +
                ", updated_at" + updated_at +
                '}';
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // Name, image and parent strings are skipped when null or empty; email and mobile_number
        // only when null, so an empty string is still written for those two.
        if (!TextUtils.isEmpty(first_name)) {
            result.put("first_name", first_name);
        }
        if (!TextUtils.isEmpty(last_name)) {
            result.put("last_name", last_name);
        }
        if (!TextUtils.isEmpty(full_name)) {
            result.put("full_name", full_name);
        }
        if (email != null) {
            result.put("email", email);
        }
        // These three flags are always written, even when false.
        result.put("is_silent", is_silent);
        result.put("is_panic", is_panic);
        result.put("is_walk_with_me", is_walk_with_me);
        if (mobile_number != null) {
            result.put("mobile_number", mobile_number);
        }
        if (!TextUtils.isEmpty(image)) {
            result.put("image", image);
        }
        if (!TextUtils.isEmpty(parent_user_id)) {
            result.put("parent_user_id", parent_user_id);
        }
        // Zero counts as unset and is left out of the payload.
        if (created_at != 0) {
            result.put("created_at", created_at);
        }
        if (updated_at != 0) {
            result.put("updated_at", updated_at);
        }
        return result;
    }

    ///////////////////////
    // PARCABLE METHODS ///
    ///////////////////////

    protected SafeListUser(Parcel in) {
        // Reads in exactly the order writeToParcel writes: seven strings, five flag bytes, two
        // doubles, localId, then the nested response.
        this.full_name = in.readString();
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.email = in.readString();
        this.mobile_number = in.readString();
        this.image = in.readString();
        this.parent_user_id = in.readString();
        // Any nonzero byte reads as true; the writer only ever uses 1 and 0.
        this.is_sms = in.readByte() != 0;
        this.is_email = in.readByte() != 0;
        this.is_silent = in.readByte() != 0;
        this.is_panic = in.readByte() != 0;
        this.is_walk_with_me = in.readByte() != 0;
        this.created_at = in.readDouble();
        this.updated_at = in.readDouble();
        this.localId = in.readString();
        // The class loader lets the nested SafeListUserResponse be found; a null response written
        // by writeParcelable reads back as null.
        this.response = in.readParcelable(SafeListUserResponse.class.getClassLoader());
    }

    public static final Creator<SafeListUser> CREATOR = new Creator<SafeListUser>() {
        @Override
        public SafeListUser createFromParcel(Parcel in) {
            return new SafeListUser(in);
        }

        @Override
        public SafeListUser[] newArray(int size) {
            return new SafeListUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.full_name);
        parcel.writeString(this.first_name);
        parcel.writeString(this.last_name);
        parcel.writeString(this.email);
        parcel.writeString(this.mobile_number);
        parcel.writeString(this.image);
        parcel.writeString(this.parent_user_id);
        // Each flag goes out as a single byte, in the same sequence the constructor reads them
        // back.
        parcel.writeByte(this.is_sms ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.is_email ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.is_silent ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.is_panic ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.is_walk_with_me ? (byte) 1 : (byte) 0);
        parcel.writeDouble(this.created_at);
        parcel.writeDouble(this.updated_at);
        parcel.writeString(this.localId);
        parcel.writeParcelable(this.response, i);
    }
}
