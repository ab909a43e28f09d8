package com.galsario.aluma.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the backend's "purchaseData" list: the product, when it expires, whether Play has
 * the purchase acknowledged, and its token. Gson fills the fields by name.
 */
public class PurchaseData implements Parcelable {

    private String productId;
    public long expiryTimeMillis;
    public boolean acknowledged;
    public String purchaseToken;

    public PurchaseData() {}

    protected PurchaseData(Parcel in) {
        productId = in.readString();
        expiryTimeMillis = in.readLong();
        acknowledged = in.readByte() != 0;
        purchaseToken = in.readString();
    }

    public static final Creator<PurchaseData> CREATOR = new Creator<PurchaseData>() {
        @Override
        public PurchaseData createFromParcel(Parcel in) {
            return new PurchaseData(in);
        }

        @Override
        public PurchaseData[] newArray(int size) {
            return new PurchaseData[size];
        }
    };

    public String getProductId() {
        return productId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeLong(expiryTimeMillis);
        dest.writeByte((byte) (acknowledged ? 1 : 0));
        dest.writeString(purchaseToken);
    }
}
