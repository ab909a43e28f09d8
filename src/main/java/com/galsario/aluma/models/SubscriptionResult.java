/*
 * Result of a subscription check: three flags for valid, canceled and expired, and a list of
 * PurchaseData, with getters, setters and a Parcelable form. Each flag travels as one byte and the
 * list as a typed list, in a fixed order shared by writeToParcel and the Parcel constructor.
 */
package com.galsario.aluma.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SubscriptionResult implements Parcelable {

    public boolean valid;
    public boolean isCanceled;
    public boolean isExpired;

    public ArrayList<PurchaseData> purchaseData;

    /**
     * Starts with an empty list so callers can add entries without a null check.
     */
    public SubscriptionResult() {
        purchaseData = new ArrayList<>();
    }

    protected SubscriptionResult(Parcel in) {
        // A byte of 1 becomes true and 0 becomes false; any nonzero byte reads as true.
        valid = in.readByte() != 0;
        isCanceled = in.readByte() != 0;
        isExpired = in.readByte() != 0;
        // Rebuilds each element with PurchaseData.CREATOR; a list written as null comes back null,
        // not empty.
        purchaseData = in.createTypedArrayList(PurchaseData.CREATOR);
    }

    public static final Creator<SubscriptionResult> CREATOR = new Creator<SubscriptionResult>() {
        @Override
        public SubscriptionResult createFromParcel(Parcel in) {
            return new SubscriptionResult(in);
        }

        @Override
        public SubscriptionResult[] newArray(int size) {
            return new SubscriptionResult[size];
        }
    };

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public ArrayList<PurchaseData> getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(ArrayList<PurchaseData> purchaseData) {
        this.purchaseData = purchaseData;
    }

    @Override
    public String toString() {
        return "SubscriptionResult{" +
                "valid=" + valid +
                ", isCanceled=" + isCanceled +
                ", isExpired=" + isExpired +
                ", purchaseData=" + purchaseData +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes a byte, 1 for true and 0 for false, in the same order the Parcel
        // constructor reads them; valid=true with canceled=false writes 1 then 0.
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeByte((byte) (isCanceled ? 1 : 0));
        dest.writeByte((byte) (isExpired ? 1 : 0));
        dest.writeTypedList(purchaseData);
    }
}
