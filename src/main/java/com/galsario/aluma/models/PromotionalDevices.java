/*
 * Promotion record tying a device id and type to a product id and promotion type, with bean-style
 * accessors and a Parcelable form. All four fields are strings; writeToParcel and the Parcel
 * constructor move them in the same fixed order, so the two must change together.
 */
package com.galsario.aluma.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PromotionalDevices implements Parcelable {

    private String device_id;
    private String device_type;
    private String product_id;
    private String promo_type;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getPromo_type() {
        return promo_type;
    }

    public void setPromo_type(String promo_type) {
        this.promo_type = promo_type;
    }

    @Override
    public String toString() {
        return "PromotionalDevicesEntity{" +
                "device_id='" + device_id + '\'' +
                ", device_type='" + device_type + '\'' +
                ", product_id='" + product_id + '\'' +
                ", promo_type='" + promo_type + '\'' +
                '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is device_id, device_type, product_id, promo_type; a new field must be appended here
     * and read at the same point in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.device_id);
        dest.writeString(this.device_type);
        dest.writeString(this.product_id);
        dest.writeString(this.promo_type);
    }

    /**
     * Leaves all four fields null so they can be filled through the setters.
     */
    public PromotionalDevices() {
    }

    protected PromotionalDevices(Parcel in) {
        this.device_id = in.readString();
        this.device_type = in.readString();
        this.product_id = in.readString();
        this.promo_type = in.readString();
    }

    /**
     * The framework uses this to rebuild instances from a Parcel; newArray only allocates an empty
     * array of the requested size.
     */
    public static final Parcelable.Creator<PromotionalDevices> CREATOR = new Parcelable.Creator<PromotionalDevices>() {
        @Override
        public PromotionalDevices createFromParcel(Parcel source) {
            return new PromotionalDevices(source);
        }

        @Override
        public PromotionalDevices[] newArray(int size) {
            return new PromotionalDevices[size];
        }
    };
}
