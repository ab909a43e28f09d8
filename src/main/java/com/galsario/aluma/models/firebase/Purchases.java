/*
 * Purchase state holding the latest purchase and a keyed history of past purchases, passed as a
 * Parcelable and partly sent to Firebase by toMap. The history map is parceled as a count followed
 * by key/value pairs. The Parcel constructor rebuilds it by reading that count and looping the
 * same number of times.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class Purchases implements Parcelable {
    public PurchasesLatest latest_purchase;
    public Map<String, PurchasesHistory> purchase_history;

    public Purchases() {
    }

    /**
     * latest_purchase gets a new PurchasesLatest from its copy constructor, but purchase_history
     * is assigned by reference. The copy and the original therefore share one history map, and a
     * change through either shows in both.
     */
    public Purchases(Purchases copy) {
        latest_purchase = new PurchasesLatest(copy.latest_purchase);
        purchase_history = copy.purchase_history;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Exclude
    public Map<String, Object> toMap() {
        // Only latest_purchase goes into this map; the history is left out.
        HashMap<String, Object> result = new HashMap<>();
        result.put("latest_purchase", latest_purchase);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.latest_purchase, flags);
        // The size must come before the entries because the reader uses it both to presize the
        // HashMap and as its loop count; for example, two entries write 2, then key1, value1,
        // key2, value2.
        dest.writeInt(this.purchase_history.size());
        for (Map.Entry<String, PurchasesHistory> entry : this.purchase_history.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }

    protected Purchases(Parcel in) {
        this.latest_purchase = in.readParcelable(PurchasesLatest.class.getClassLoader());
        int purchase_historySize = in.readInt();
        this.purchase_history = new HashMap<>(purchase_historySize);
        for (int i = 0; i < purchase_historySize; i++) {
            String key = in.readString();
            PurchasesHistory value = in.readParcelable(PurchasesHistory.class.getClassLoader());
            this.purchase_history.put(key, value);
        }
    }

    public static final Parcelable.Creator<Purchases> CREATOR = new Parcelable.Creator<Purchases>() {
        @Override
        public Purchases createFromParcel(Parcel source) {
            return new Purchases(source);
        }

        @Override
        public Purchases[] newArray(int size) {
            return new Purchases[size];
        }
    };
}
