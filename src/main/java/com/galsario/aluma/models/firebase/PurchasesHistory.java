/*
 * Models one purchase record for the Firebase Realtime Database and lets it travel between Android
 * components as a Parcelable. A new instance puts ServerValue.TIMESTAMP in created_at_map. That is
 * the placeholder the database server replaces with its own time on write. toMap builds the write
 * payload from that map plus purchase_id and google_receipt, while the public long fields hold
 * plain numbers. writeToParcel and the Parcel constructor list the fields in the same order and
 * end with a counted run of map entries.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class PurchasesHistory implements Parcelable {

    public long created_at;
    public int purchase_id;
    public String google_receipt;
    public long original_timestamp;

    /**
     * Write-side form of the creation time; the public long created_at holds the numeric form.
     * Stays null after the copy constructor until setCreated_at_map fills it.
     */
    private Map<String, String> created_at_map;

    public PurchasesHistory() {
        created_at_map = ServerValue.TIMESTAMP;
    }

    public PurchasesHistory(PurchasesHistory purchases) {
        this.created_at = purchases.created_at;
        this.purchase_id = purchases.purchase_id;
        this.google_receipt = purchases.google_receipt;
        this.original_timestamp = purchases.original_timestamp;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // The map's entries go into the top level of the payload rather than under a key of their
        // own; a null or empty map adds nothing.
        if (created_at_map != null && !created_at_map.isEmpty()) {
            result.putAll(created_at_map);
        }
        result.put("purchase_id", purchase_id);
        result.put("google_receipt", google_receipt);
        return result;
    }

    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    /**
     * Falls back to the placeholder when the map is null, so this getter never returns null; an
     * empty map is returned as is.
     */
    public Map<String, String> getCreated_at() {
        if (created_at_map != null) {
            return created_at_map;
        }
        return ServerValue.TIMESTAMP;
    }

    ///////////////////////
    // PARCABLE METHODS ///
    ///////////////////////

    public static final Parcelable.Creator<PurchasesHistory> CREATOR = new Parcelable.Creator<PurchasesHistory>() {
        @Override
        public PurchasesHistory createFromParcel(Parcel in) {
            return new PurchasesHistory(in);
        }

        @Override
        public PurchasesHistory[] newArray(int size) {
            return new PurchasesHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.created_at);
        parcel.writeInt(this.purchase_id);
        parcel.writeString(this.google_receipt);
        parcel.writeLong(this.original_timestamp);
        // A null map is written as count 0, which the reader turns into an empty map, so it does
        // not come back null.
        if (this.created_at_map == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(this.created_at_map.size());
        for (Map.Entry<String, String> entry : this.created_at_map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    protected PurchasesHistory(Parcel in) {
        this.created_at = in.readLong();
        this.purchase_id = in.readInt();
        this.google_receipt = in.readString();
        this.original_timestamp = in.readLong();
        // N is the entry count written by writeToParcel; each entry that follows is two strings,
        // key first, then value.
        final int N = in.readInt();
        this.created_at_map = new HashMap<>(N);
        for (int i = 0; i < N; i++) {
            String key = in.readString();
            String value = in.readString();
            this.created_at_map.put(key, value);
        }
    }
}
