/*
 * Extra profile data for a user, covering car details, address and birth date, plus a
 * mixpanel_registered flag, held as a Parcelable model. It can be built empty, copied from another
 * instance, or rebuilt from a Parcel.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

public class AdditionalUserData implements Parcelable {


    public String car_type;
    public String car_color;
    public String car_brand;
    public String street_address;
    public String birth_date;
    public String state;
    public String city;
    public String zip_code;
    public boolean mixpanel_registered;

    public AdditionalUserData() {
    }

    /**
     * Copies each of the nine fields one by one; a null argument throws NullPointerException, and
     * a field added to the class must also be added here or copies lose it.
     */
    public AdditionalUserData(AdditionalUserData additionalUserData) {
        this.birth_date = additionalUserData.birth_date;
        this.car_type = additionalUserData.car_type;
        this.car_color = additionalUserData.car_color;
        this.car_brand = additionalUserData.car_brand;
        this.street_address = additionalUserData.street_address;
        this.state = additionalUserData.state;
        this.city = additionalUserData.city;
        this.zip_code = additionalUserData.zip_code;
        this.mixpanel_registered = additionalUserData.mixpanel_registered;
    }

    /**
     * Reads street_address first, unlike the field declaration order, because writeToParcel writes
     * it first; the two sequences must stay identical.
     */
    protected AdditionalUserData(Parcel in) {
        street_address = in.readString();
        car_type = in.readString();
        car_color = in.readString();
        car_brand = in.readString();
        birth_date = in.readString();
        state = in.readString();
        city = in.readString();
        zip_code = in.readString();
        // The flag is stored as a byte, and any nonzero value reads as true.
        mixpanel_registered = in.readByte() != 0;
    }

    public static final Creator<AdditionalUserData> CREATOR = new Creator<AdditionalUserData>() {
        @Override
        public AdditionalUserData createFromParcel(Parcel in) {
            return new AdditionalUserData(in);
        }

        @Override
        public AdditionalUserData[] newArray(int size) {
            return new AdditionalUserData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: address, car type, color, brand, birth date,
        // state, city, zip, then the flag byte.
        dest.writeString(street_address);
        dest.writeString(car_type);
        dest.writeString(car_color);
        dest.writeString(car_brand);
        dest.writeString(birth_date);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(zip_code);
        dest.writeByte((byte) (mixpanel_registered ? 1 : 0));
    }
}
