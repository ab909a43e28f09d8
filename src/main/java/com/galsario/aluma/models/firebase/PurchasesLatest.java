/*
 * Models the latest-purchase record for the Firebase Realtime Database and as a Parcelable. A new
 * instance seeds updated_at_map with ServerValue.TIMESTAMP so that toMap writes the server-time
 * placeholder, plus user_purchase_id when it is not empty. The parcel carries only updated_at,
 * user_purchase_id and original_timestamp, in that order on both sides.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class PurchasesLatest implements Parcelable {

    public long updated_at;
    public String user_purchase_id;
    public long original_timestamp;
    /**
     * Write-side form of the update time; the public long updated_at holds the numeric form. Null
     * after the copy constructor or parcel reading unless setUpdated_at_map fills it.
     */
    private Map<String, String> updated_at_map;

    public PurchasesLatest() {
        this.updated_at_map = ServerValue.TIMESTAMP;
    }

    public PurchasesLatest(PurchasesLatest purchasesLatest) {
        this.updated_at = purchasesLatest.updated_at;
        this.user_purchase_id = purchasesLatest.user_purchase_id;
        this.original_timestamp = purchasesLatest.original_timestamp;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // Entries are copied to the payload's top level, and a null or empty map adds nothing; a
        // null or empty user_purchase_id is left out too.
        if (updated_at_map != null && !updated_at_map.isEmpty()) {
            result.putAll(updated_at_map);
        }
        if (!TextUtils.isEmpty(user_purchase_id)) {
            result.put("user_purchase_id", user_purchase_id);
        }
        return result;
    }

    @Exclude
    public void setUpdated_at_map(Map<String, String> updated_at_map) {
        this.updated_at_map = updated_at_map;
    }

    /**
     * No fallback here, unlike PurchasesHistory.getCreated_at: this returns null whenever the map
     * was never set.
     */
    public Map<String, String> getUpdated_at() {
        return updated_at_map;
    }

    ///////////////////////
    // PARCABLE METHODS ///
    ///////////////////////

    public static final Parcelable.Creator<PurchasesLatest> CREATOR = new Parcelable.Creator<PurchasesLatest>() {
        @Override
        public PurchasesLatest createFromParcel(Parcel in) {
            return new PurchasesLatest(in);
        }

        @Override
        public PurchasesLatest[] newArray(int size) {
            return new PurchasesLatest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor: long, string, long.
        parcel.writeLong(this.updated_at);
        parcel.writeString(this.user_purchase_id);
        parcel.writeLong(this.original_timestamp);
    }

    protected PurchasesLatest(Parcel in) {
        this.updated_at = in.readLong();
        this.user_purchase_id = in.readString();
        this.original_timestamp = in.readLong();
    }
}
