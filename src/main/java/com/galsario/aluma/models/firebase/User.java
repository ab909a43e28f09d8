/*
 * Models an app user record for the Firebase Realtime Database and carries it between Android
 * components as a Parcelable. safe_list is typed Object because it may arrive as a keyed map, a
 * list of raw maps or a list of SafeListUser. getSafeListUsers turns it into a list of
 * SafeListUser in place, and both the copy constructor and writeToParcel go through it. toMap
 * builds a write payload that leaves out empty strings, zero numbers and null objects. Two
 * subscription start fields are kept side by side, and getSubscriptionStartCombined picks between
 * them.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database properties with no matching field are ignored when reading into this class.
 */
@IgnoreExtraProperties
public class User implements Parcelable {

    public String first_name;
    public String last_name;
    public String full_name;
    public String email;
    public String mobile_number;
    public long sms;
    public int verify_sms;
    public String image;

    public String active_alarm_id;
    public long subscription_start;
    /**
     * Read, written and parceled alongside subscription_start; getSubscriptionStartCombined
     * decides which one wins.
     */
    public long subcription_start;
    /**
     * Holds whatever shape the database delivered until getSafeListUsers replaces it with a List
     * of SafeListUser.
     */
    public Object safe_list;
    public String phone_os;
    public LocationInfo location_info;
    public String push_token;
    public UserStatus status;
    public Device device_data;
    public AdditionalUserData additional_user_info;
    public boolean active;
    public String active_phone_uuid;
    public Map<String, KatanaDevice> my_devices;
    public String last_device_name;

    public User() {
    }

    /**
     * Copies scalar fields directly, copies my_devices into a new HashMap, and copies the nested
     * objects through their own copy constructors.
     */
    public User(User user) {
        this.first_name = user.first_name;
        this.last_name = user.last_name;
        // Rebuilt from the name parts rather than copied. A null part is left out.
        this.full_name = ((user.first_name == null ? "" : user.first_name) + " "
                + (user.last_name == null ? "" : user.last_name)).trim();
        this.email = user.email;
        this.mobile_number = user.mobile_number;
        this.sms = user.sms;
        this.verify_sms = user.verify_sms;
        this.image = user.image;
        this.active_alarm_id = user.active_alarm_id;
        this.phone_os = user.phone_os;
        this.push_token = user.push_token;
        this.active = user.active;
        this.active_phone_uuid = user.active_phone_uuid;
        this.last_device_name = user.last_device_name;
        // The new map holds the same value objects as the source's map.
        if (user.my_devices != null) {
            this.my_devices = new HashMap<>(user.my_devices);
        }
        this.subscription_start = user.subscription_start;
        this.subcription_start = user.subcription_start;
        if (user.location_info != null) {
            this.location_info = new LocationInfo(user.location_info);
        }
        // Reads through getSafeListUsers, which also converts the source's safe_list in place,
        // then copies each entry with the SafeListUser copy constructor.
        if (user.safe_list != null) {
            this.safe_list = new ArrayList<SafeListUser>();
            List<SafeListUser> safeListUsers = user.getSafeListUsers();
            for (SafeListUser safeListUser : safeListUsers) {
                ((List<SafeListUser>) this.safe_list).add(new SafeListUser(safeListUser));
            }
        }
        if (user.status != null) {
            this.status = new UserStatus(user.status);
        }
        if (user.device_data != null) {
            this.device_data = new Device(user.device_data);
        }
        if (user.additional_user_info != null) {
            this.additional_user_info = new AdditionalUserData(user.additional_user_info);
        }
    }

    /**
     * Prefers subcription_start when nonzero, else subscription_start, else 0. Example:
     * subcription_start 0 and subscription_start 1500 give 1500; if both are nonzero,
     * subcription_start is returned.
     */
    public Long getSubscriptionStartCombined() {
        Long subscription_start = 0L;
        if (this.subcription_start != 0) {
            subscription_start = this.subcription_start;
        } else if (this.subscription_start != 0) {
            subscription_start = this.subscription_start;
        }
        return subscription_start;
    }

    /**
     * Converts safe_list to a List of SafeListUser and stores the result back in the field, so
     * later calls return the same list without converting again; null becomes a new empty list.
     * The returned list is the field itself, so changes to it change this user.
     */
    public List<SafeListUser> getSafeListUsers() {
        if (this.safe_list != null) {
            // Keyed-map shape: each value is either a raw map, converted field by field, or
            // already a SafeListUser. Keys are dropped, and list order follows the map's iteration
            // order.
            if (this.safe_list instanceof Map<?, ?>) {
                ArrayList<SafeListUser> ssnList = new ArrayList<>();
                Map<String, Object> values = (Map<String, Object>) this.safe_list;
                for (Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator(); it.hasNext(); ) {
                    final Map.Entry<String, Object> entry = it.next();
                    if (entry.getValue() instanceof Map<?, ?>) {
                        SafeListUser test = convertSSNUserObjectFromHashMapToObject(entry);
                        ssnList.add(test);
                    } else {
                        ssnList.add((SafeListUser) entry.getValue());
                    }
                    // Removing each entry as it is read empties the source map before the new list
                    // replaces it in the field.
                    it.remove();
                }
                this.safe_list = ssnList;
            } else if (this.safe_list instanceof ArrayList<?>) {
                ArrayList<SafeListUser> ssnList;
                final ArrayList objectListToExamine = (ArrayList) this.safe_list;
                if (!objectListToExamine.isEmpty()) {
                    boolean needToConvert = false;
                    for (Object object : objectListToExamine) {
                        if (object != null && object instanceof HashMap) {
                            needToConvert = true;
                            break;
                        }
                    }
                    if (needToConvert) {
                        ssnList = new ArrayList<>();
                        // Null elements are dropped; every other element is cast to HashMap, so a
                        // SafeListUser mixed in with raw maps throws ClassCastException.
                        for (Object object : objectListToExamine) {
                            if (object != null) {
                                SafeListUser user = new SafeListUser();
                                HashMap<String, Object> values = (HashMap<String, Object>) object;
                                for (Map.Entry<String, Object> entry : values.entrySet()) {
                                    getSSNUserFromKeyValue(user, entry.getKey(), entry.getValue());
                                }
                                ssnList.add(user);
                            }
                        }
                        this.safe_list = ssnList;
                    }
                }
            }
        } else {
            this.safe_list = new ArrayList<SafeListUser>();
        }
        return (List<SafeListUser>) this.safe_list;
    }

    /**
     * Builds a SafeListUser from one entry's raw map value, ignoring the entry key, and empties
     * that inner map as it reads it.
     */
    private SafeListUser convertSSNUserObjectFromHashMapToObject(Map.Entry<String, Object> entry) {
        SafeListUser user = new SafeListUser();
        Map<String, Object> values = (Map<String, Object>) entry.getValue();
        for (Iterator<Map.Entry<String, Object>> sslIterator = values.entrySet().iterator(); sslIterator.hasNext(); ) {
            final Map.Entry<String, Object> sslEntry = sslIterator.next();
            getSSNUserFromKeyValue(user, sslEntry.getKey(), sslEntry.getValue());
            sslIterator.remove();
        }
        return user;
    }

    /**
     * Sets only the matching field; unknown keys are ignored. Timestamps may be any Number; other
     * values must already be Boolean or String as the cast expects. Another type throws ClassCastException, and a null
     * flag or timestamp throws NullPointerException. Returns the same user passed in.
     */
    private SafeListUser getSSNUserFromKeyValue(SafeListUser user, String key, Object value) {
        if ("created_at".equals(key)) {
            user.created_at = ((Number) value).doubleValue();
        }
        if ("email".equals(key)) {
            user.email = (String) value;
        }
        if ("first_name".equals(key)) {
            user.first_name = (String) value;
        }
        if ("full_name".equals(key)) {
            user.full_name = (String) value;
        }
        if ("image".equals(key)) {
            user.image = (String) value;
        }
        if ("is_email".equals(key)) {
            user.is_email = (boolean) value;
        }
        if ("is_panic".equals(key)) {
            user.is_panic = (boolean) value;
        }
        if ("is_silent".equals(key)) {
            user.is_silent = (boolean) value;
        }
        if ("is_sms".equals(key)) {
            user.is_sms = (boolean) value;
        }
        if ("last_name".equals(key)) {
            user.last_name = (String) value;
        }
        if ("mobile_number".equals(key)) {
            user.mobile_number = (String) value;
        }
        if ("parent_user_id".equals(key)) {
            user.parent_user_id = (String) value;
        }
        if ("updated_at".equals(key)) {
            user.updated_at = ((Number) value).doubleValue();
        }
        return user;
    }

    /**
     * Strings are skipped when null or empty, counters and timestamps when 0, nested objects when
     * null, and last_device_name only when null. safe_list goes in with whatever shape it
     * currently has, because it is not converted here.
     */
    @Exclude()
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(first_name)) {
            result.put("first_name", first_name);
        }
        if (!TextUtils.isEmpty(last_name)) {
            result.put("last_name", last_name);
        }
        if (!TextUtils.isEmpty(full_name)) {
            result.put("full_name", full_name);
        }
        if (!TextUtils.isEmpty(email)) {
            result.put("email", email);
        }
        if (!TextUtils.isEmpty(mobile_number)) {
            result.put("mobile_number", mobile_number);
        }
        if (!TextUtils.isEmpty(push_token)) {
            result.put("push_token", push_token);
        }
        if (!TextUtils.isEmpty(phone_os)) {
            result.put("phone_os", phone_os);
        }
        if (subscription_start != 0) {
            result.put("subscription_start", subscription_start);
        }
        if (subcription_start != 0) {
            result.put("subcription_start", subcription_start);
        }
        if (sms != 0) {
            result.put("sms", sms);
        }
        if (verify_sms != 0) {
            result.put("verify_sms", verify_sms);
        }
        if (!TextUtils.isEmpty(image)) {
            result.put("image", image);
        }
        if (!TextUtils.isEmpty(active_alarm_id)) {
            result.put("active_alarm_id", active_alarm_id);
        }
        if (location_info != null) {
            result.put("location_info", location_info);
        }
        if (safe_list != null) {
            result.put("safe_list", safe_list);
        }
        if (status != null) {
            result.put("status", status);
        }
        if (device_data != null) {
            result.put("device_data", device_data);
        }
        if (additional_user_info != null) {
            result.put("additional_user_info", additional_user_info);
        }
        if (last_device_name != null) {
            result.put("last_device_name", last_device_name);
        }
        return result;
    }

    @Override
    public String toString() {
        return "User{" +
                "frst_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", full_name='" + full_name + '\'' +
                ", email='" + email + '\'' +
                ", mobile_number='" + mobile_number + '\'' +
                ", sms=" + sms +
                ", verify_sms=" + verify_sms +
                ", image='" + image + '\'' +
                ", active_alarm_id='" + active_alarm_id + '\'' +
                ", safe_list=" + safe_list +
                ", phone_os=" + phone_os +
                ", location_info=" + location_info +
                ", push_token=" + push_token +
                ", status=" + status +
                ", device_data=" + device_data +
                ", additional_user_info=" + additional_user_info +
                ", active=" + active +
                ", subcription_start" + subscription_start +
                ", sucription_start" + subcription_start +
                '}';
    }

    ///////////////////////
    // PARCABLE METHODS //
    ///////////////////////

    protected User(Parcel in) {
        // Must read in the same order writeToParcel writes; mobile_number comes before email on
        // both sides.
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.full_name = in.readString();
        this.mobile_number = in.readString();
        this.email = in.readString();
        this.sms = in.readLong();
        this.verify_sms = in.readInt();
        this.image = in.readString();
        this.active_alarm_id = in.readString();
        this.subscription_start = in.readLong();
        this.subcription_start = in.readLong();
        // Rebuilds safe_list as a typed ArrayList of SafeListUser, which works only because
        // writeToParcel converts it before writing.
        this.safe_list = in.createTypedArrayList(SafeListUser.CREATOR);
        // Each nested parcelable is read with its own class loader; a null written by
        // writeParcelable comes back as null.
        this.device_data = in.readParcelable(Device.class.getClassLoader());
        this.location_info = in.readParcelable(LocationInfo.class.getClassLoader());
        this.additional_user_info = in.readParcelable(AdditionalUserData.class.getClassLoader());
        this.phone_os = in.readString();
        this.push_token = in.readString();
        this.status = in.readParcelable(UserStatus.class.getClassLoader());
        // Any nonzero byte reads as true; the writer only ever uses 1 and 0.
        this.active = in.readByte() != 0;
        this.active_phone_uuid = in.readString();
        this.last_device_name = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.first_name);
        parcel.writeString(this.last_name);
        parcel.writeString(this.full_name);
        parcel.writeString(this.mobile_number);
        parcel.writeString(this.email);
        parcel.writeLong(this.sms);
        parcel.writeInt(this.verify_sms);
        parcel.writeString(this.image);
        parcel.writeString(this.active_alarm_id);
        parcel.writeLong(this.subscription_start);
        parcel.writeLong(this.subcription_start);
        // getSafeListUsers converts safe_list before writing, so a typed list goes out whatever
        // shape the field had; the call also replaces the field on this instance.
        parcel.writeTypedList(getSafeListUsers());
        parcel.writeParcelable(this.device_data, i);
        parcel.writeParcelable(this.location_info, i);
        parcel.writeParcelable(this.additional_user_info, i);
        parcel.writeString(this.phone_os);
        parcel.writeString(this.push_token);
        parcel.writeParcelable(this.status, i);
        parcel.writeByte(this.active ? (byte) 1 : (byte) 0);
        parcel.writeString(this.active_phone_uuid);
        parcel.writeString(this.last_device_name);
    }
}
