/*
 * Subscription plan with monthly and yearly ids and prices, a name and a color, all held as
 * strings and passed between components as a Parcelable. The six fields are written and read in
 * one fixed order.
 */
package com.galsario.aluma.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Subscriptions implements Parcelable {

    /**
     * Prices and color stay as strings; nothing here parses them.
     */
    public String id_monthly;
    public String id_yearly;
    public String name;
    public String monthly_price;
    public String yearly_price;
    public String color;

    /**
     * Leaves every field null for direct assignment.
     */
    public Subscriptions() {
    }

    @Override
    public String toString() {
        return "Subscriptions{" +
                "id_monthly='" + id_monthly + '\'' +
                ", id_yearly='" + id_yearly + '\'' +
                ", name='" + name + '\'' +
                ", monthly_price='" + monthly_price + '\'' +
                ", yearly_price='" + yearly_price + '\'' +
                ", color='" + color + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id_monthly, id_yearly, name, monthly_price, yearly_price, color; the Parcel
        // constructor must read in exactly this sequence, or values shift into the wrong fields.
        dest.writeString(this.id_monthly);
        dest.writeString(this.id_yearly);
        dest.writeString(this.name);
        dest.writeString(this.monthly_price);
        dest.writeString(this.yearly_price);
        dest.writeString(this.color);
    }

    protected Subscriptions(Parcel in) {
        this.id_monthly = in.readString();
        this.id_yearly = in.readString();
        this.name = in.readString();
        this.monthly_price = in.readString();
        this.yearly_price = in.readString();
        this.color = in.readString();
    }

    public static final Parcelable.Creator<Subscriptions> CREATOR = new Parcelable.Creator<Subscriptions>() {
        @Override
        public Subscriptions createFromParcel(Parcel source) {
            return new Subscriptions(source);
        }

        @Override
        public Subscriptions[] newArray(int size) {
            return new Subscriptions[size];
        }
    };
}
