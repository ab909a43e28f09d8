/*
 * Carries one subscription plan: identifiers, name, price, colour, feature list, promo ids,
 * activation and acknowledgement flags, and expiry and renewal dates. All of these are private
 * behind plain getter and setter pairs. It is a Parcelable, so writeToParcel and the Parcel
 * constructor must move the eleven fields in the same order and with the same types.
 */
package com.galsario.aluma.database.entities.general_info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SubscriptionEntity implements Parcelable {

    /**
     * Price and renewal date are kept as text while the expiration date is a long, so the two
     * dates cannot be compared without converting one of them.
     */
    private String sub_id, sub_name, sub_price, sub_enum, sub_renewal_date, sub_color;
    private long sub_expiration_date;
    /**
     * A null list survives a Parcel round trip as null, because writeStringList records its
     * absence and createStringArrayList returns null for it. An empty list comes back empty.
     */
    private ArrayList<String> sub_features;
    private boolean sub_acknowledged, sub_active;
    private ArrayList<String> promo_ids;

    public String getSub_id() {
        return sub_id;
    }

    public void setSub_id(String sub_id) {
        this.sub_id = sub_id;
    }

    public String getSub_name() {
        return sub_name;
    }

    public void setSub_name(String sub_name) {
        this.sub_name = sub_name;
    }

    public String getSub_price() {
        return sub_price;
    }

    public void setSub_price(String sub_price) {
        this.sub_price = sub_price;
    }

    public String getSub_enum() {
        return sub_enum;
    }

    public void setSub_enum(String sub_enum) {
        this.sub_enum = sub_enum;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this entity.
     * The setter likewise keeps the caller's list.
     */
    public ArrayList<String> getSub_features() {
        return sub_features;
    }

    public void setSub_features(ArrayList<String> sub_features) {
        this.sub_features = sub_features;
    }

    public boolean isSub_acknowledged() {
        return sub_acknowledged;
    }

    public void setSub_acknowledged(boolean sub_acknowledged) {
        this.sub_acknowledged = sub_acknowledged;
    }

    public boolean isSub_active() {
        return sub_active;
    }

    public void setSub_active(boolean sub_active) {
        this.sub_active = sub_active;
    }

    public long getSub_expiration_date() {
        return sub_expiration_date;
    }

    public void setSub_expiration_date(long sub_expiration_date) {
        this.sub_expiration_date = sub_expiration_date;
    }

    public String getSub_renewal_date() {
        return sub_renewal_date;
    }

    public void setSub_renewal_date(String sub_renewal_date) {
        this.sub_renewal_date = sub_renewal_date;
    }

    public String getSub_color() {
        return sub_color;
    }

    public void setSub_color(String sub_color) {
        this.sub_color = sub_color;
    }

    public ArrayList<String> getPromo_ids() {
        return promo_ids;
    }

    public void setPromo_ids(ArrayList<String> promo_ids) {
        this.promo_ids = promo_ids;
    }

    @Override
    public String toString() {
        return "SubscriptionEntity{" +
                "sub_id='" + sub_id + '\'' +
                ", sub_name='" + sub_name + '\'' +
                ", sub_price='" + sub_price + '\'' +
                ", sub_enum='" + sub_enum + '\'' +
                ", sub_features=" + sub_features +
                ", sub_acknowledged=" + sub_acknowledged +
                ", sub_active=" + sub_active +
                ", sub_expiration_date=" + sub_expiration_date +
                ", sub_renewal_date='" + sub_renewal_date + '\'' +
                ", sub_color='" + sub_color + '\'' +
                ", promo_ids=" + promo_ids +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go in as single bytes, 1 for true and 0 for false, and the constructor treats any
     * non-zero byte as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sub_id);
        dest.writeString(sub_name);
        dest.writeString(sub_price);
        dest.writeString(sub_enum);
        dest.writeStringList(sub_features);
        dest.writeByte((byte) (sub_acknowledged ? 1 : 0));
        dest.writeByte((byte) (sub_active ? 1 : 0));
        dest.writeLong(sub_expiration_date);
        dest.writeString(sub_renewal_date);
        dest.writeString(sub_color);
        dest.writeStringList(promo_ids);
    }

    /**
     * Leaves every field at its default (null strings and lists, false flags, zero expiration
     * date) until the setters fill them.
     */
    public SubscriptionEntity() {}

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; each list comes back as
     * a new ArrayList.
     */
    protected SubscriptionEntity(Parcel in) {
        sub_id = in.readString();
        sub_name = in.readString();
        sub_price = in.readString();
        sub_enum = in.readString();
        sub_features = in.createStringArrayList();
        sub_acknowledged = in.readByte() != 0;
        sub_active = in.readByte() != 0;
        sub_expiration_date = in.readLong();
        sub_renewal_date = in.readString();
        sub_color = in.readString();
        promo_ids = in.createStringArrayList();
    }

    public static final Creator<SubscriptionEntity> CREATOR = new Creator<SubscriptionEntity>() {
        @Override
        public SubscriptionEntity createFromParcel(Parcel in) {
            return new SubscriptionEntity(in);
        }

        @Override
        public SubscriptionEntity[] newArray(int size) {
            return new SubscriptionEntity[size];
        }
    };

}
