/*
 * Full device record: identifiers (arc_id, major, ibeacon_id), name and type, alarm type, pairing
 * flag, a nested BatteryInfo, and update and creation times. It serves three targets: Firebase
 * Realtime Database bean mapping, Android Parcel transfer, and two hand-built write maps (toMap
 * for the Realtime Database and toCloudFirestoreMap for Cloud Firestore). Each time value has a
 * long field and a map form, set by setUpdated_at_map or setCreated_at_map and returned by the
 * getters Firebase reads. Equality covers only the identity, type, alarm and pairing fields.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.firestore.FieldValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@IgnoreExtraProperties
public class KatanaDevice implements Parcelable {
    public String arc_id;
    public String major;
    public String device_name;
    public String device_type;
    /**
     * Defaults to 0; writeToParcel unboxes it through writeInt, so it must not be null when
     * parceled.
     */
    public Integer alarm_type = 0;
    public String ibeacon_id;
    public BatteryInfo battery_info;
    public Boolean is_paired;
    public long updated_at;
    private Map<String, String> updated_at_map;
    public long created_at;
    private Map<String, String> created_at_map;

    public KatanaDevice() {
    }

    /**
     * Copies the identity, type, alarm, pairing and updated_at fields and gives the copy its own
     * BatteryInfo through BatteryInfo's copy constructor, so changing the copy's battery leaves
     * the original untouched. created_at and both maps stay at their defaults.
     */
    public KatanaDevice(KatanaDevice copy) {
        arc_id = copy.arc_id;
        major = copy.major;
        device_name = copy.device_name;
        device_type = copy.device_type;
        alarm_type = copy.alarm_type;
        ibeacon_id = copy.ibeacon_id;
        is_paired = copy.is_paired;
        updated_at = copy.updated_at;
        if (copy.battery_info != null)
            battery_info = new BatteryInfo(copy.battery_info);
    }

    /**
     * Compares seven fields with null-safe Objects.equals. battery_info, the time fields and the
     * maps are ignored, so a record whose battery level changed still equals its earlier copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KatanaDevice that = (KatanaDevice) o;
        return Objects.equals(arc_id, that.arc_id) &&
                Objects.equals(major, that.major) &&
                Objects.equals(device_name, that.device_name) &&
                Objects.equals(device_type, that.device_type) &&
                Objects.equals(alarm_type, that.alarm_type) &&
                Objects.equals(ibeacon_id, that.ibeacon_id) &&
                Objects.equals(is_paired, that.is_paired);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields equals compares, so equal devices get equal hashes in
        // sets and as map keys.
        return Objects.hash(arc_id, major, device_name, device_type, alarm_type, ibeacon_id,
                is_paired);
    }

    @Override
    public String toString() {
        return "arc_id: " + arc_id
                + "\nmajor: " + major
                + "\ndevice_name: " + device_name
                + "\ndevice_type: " + device_type
                + "\nalarm_type: " + alarm_type
                + "\nibeacon_id: " + ibeacon_id
                + "\nbattery_info: " + battery_info
                + "\nis_paired: " + is_paired
                + "\nupdated_at: " + updated_at
                + "\nupdated_at_map: " + updated_at_map
                + "\ncreated_at: " + created_at
                + "\ncreated_at_map: " + created_at_map;
    }

    @Exclude
    public void setUpdated_at_map(Map<String, String> updated_at_map) {
        this.updated_at_map = updated_at_map;
    }

    public Map<String, String> getUpdated_at() {
        return updated_at_map;
    }

    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: five strings, alarm_type, the pairing byte, updated_at, battery_info,
        // created_at. The Parcel constructor reads in exactly this order, so a new field must go
        // at the same position on both sides.
        dest.writeString(this.arc_id);
        dest.writeString(this.major);
        dest.writeString(this.device_name);
        dest.writeString(this.device_type);
        dest.writeString(this.ibeacon_id);
        dest.writeInt(this.alarm_type);
        // The reader always consumes one byte here, so it must always be written
        dest.writeByte(this.is_paired != null && this.is_paired ? (byte) 1 : (byte) 0);
        dest.writeLong(this.updated_at);
        // writeParcelable records the BatteryInfo class name, which is why the reader passes
        // BatteryInfo's class loader; a null battery_info reads back as null.
        dest.writeParcelable(this.battery_info, flags);
        dest.writeLong(this.created_at);
    }

    protected KatanaDevice(Parcel in) {
        this.arc_id = in.readString();
        this.major = in.readString();
        this.device_name = in.readString();
        this.device_type = in.readString();
        this.ibeacon_id = in.readString();
        this.alarm_type = in.readInt();
        // A null is_paired was written as 0, so it comes back as false, not null.
        this.is_paired = in.readByte() != 0;
        this.updated_at = in.readLong();
        this.battery_info = in.readParcelable(BatteryInfo.class.getClassLoader());
        this.created_at = in.readLong();
    }

    public static final Creator<KatanaDevice> CREATOR = new Creator<KatanaDevice>() {
        @Override
        public KatanaDevice createFromParcel(Parcel source) {
            return new KatanaDevice(source);
        }

        @Override
        public KatanaDevice[] newArray(int size) {
            return new KatanaDevice[size];
        }
    };

    @Exclude
    public Map<String, Object> toMap() {
        // Builds a partial map for the Realtime Database: strings are added only when non-empty,
        // and objects only when non-null. The time entries come from the map forms, not the long
        // fields. battery_info is put as the object itself and left for Firebase to convert.
        HashMap<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(major))
            result.put("major", major);
        if (!TextUtils.isEmpty(device_name))
            result.put("device_name", device_name);
        if (!TextUtils.isEmpty(device_type))
            result.put("device_type", device_type);
        if (!TextUtils.isEmpty(ibeacon_id))
            result.put("ibeacon_id", ibeacon_id);
        if (alarm_type != null)
            result.put("alarm_type", alarm_type);
        if (battery_info != null)
            result.put("battery_info", battery_info);
        if (is_paired != null)
            result.put("is_paired", is_paired);
        if (getUpdated_at() != null)
            result.put("updated_at", getUpdated_at());
        if (getCreated_at() != null)
            result.put("created_at", getCreated_at());
        if (!TextUtils.isEmpty(arc_id))
            result.put("arc_id", arc_id);
        return result;
    }

    @Exclude
    public Map<String, Object> toCloudFirestoreMap() {
        // arc_id and major both go under "id", and because major is put second it wins when both
        // are set; for example, arc_id "a1" and major "7" give id "7".
        Map<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(arc_id))
            result.put("id", arc_id);
        if (!TextUtils.isEmpty(major))
            result.put("id", major);
        if (!TextUtils.isEmpty(device_name))
            result.put("device_name", device_name);
        if (!TextUtils.isEmpty(device_type))
            result.put("device_type", device_type);
        if (!TextUtils.isEmpty(ibeacon_id))
            result.put("ibeacon_id", ibeacon_id);
        if (alarm_type != null)
            result.put("alarm_type", alarm_type);
        if (battery_info != null) {
            // Builds the nested battery map by hand with only a non-null level and status id; the
            // battery's update time is not included.
            Map<String, Object> batteryMap = new HashMap<>();
            if (battery_info.battery_level != null)
                batteryMap.put("battery_level", battery_info.battery_level);
            if (battery_info.battery_status_id != null)
                batteryMap.put("battery_status_id", battery_info.battery_status_id);
            result.put("battery_info", batteryMap);
        }
        if (is_paired != null)
            result.put("is_paired", is_paired);
        // FieldValue.serverTimestamp() is a sentinel that Firestore replaces with the server's
        // time on write, so created_at takes the server time each time this map is written; no
        // updated_at key is sent.
        result.put("created_at", FieldValue.serverTimestamp());
        return result;
    }
}
