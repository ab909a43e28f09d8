/*
 * Holds one device record as mutable public fields and lets it travel between Android components
 * as a Parcelable. writeToParcel fills a Parcel, and the protected constructor reads it back
 * through CREATOR, so both must list the fields in the same order and with the same types. The
 * copy constructor duplicates every field. updateEntityFromMap patches an existing instance from a
 * key/value map by sending each recognised key through the matching setter.
 */
package com.galsario.aluma.database.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.Exclude;

import java.util.Map;

public class MyDevicesEntity implements Parcelable {

    public String id, device_name, device_type, ibeacon_id, battery_lvl, battery_status_id, version;
    public int alarm_type;
    /**
     * Boxed, so it may be null, unlike is_connected. A null survives the copy constructor but
     * comes back as false after a Parcel round trip.
     */
    public Boolean is_paired;
    public boolean is_connected;

    public MyDevicesEntity() { }

    /**
     * Reads id, device_name, device_type, alarm_type, ibeacon_id, battery_lvl, battery_status_id,
     * is_paired, is_connected and version, which is the exact order writeToParcel writes them.
     * Moving or adding a field on only one side shifts every later read onto the wrong bytes.
     */
    protected MyDevicesEntity(Parcel in) {
        id = in.readString();
        device_name = in.readString();
        device_type = in.readString();
        alarm_type = in.readInt();
        ibeacon_id = in.readString();
        battery_lvl = in.readString();
        battery_status_id = in.readString();
        is_paired = in.readByte() != 0;
        is_connected = in.readByte() != 0;
        version = in.readString();
    }

    public static final Creator<MyDevicesEntity> CREATOR = new Creator<MyDevicesEntity>() {
        @Override
        public MyDevicesEntity createFromParcel(Parcel in) {
            return new MyDevicesEntity(in);
        }

        @Override
        public MyDevicesEntity[] newArray(int size) {
            return new MyDevicesEntity[size];
        }
    };

    /**
     * Copies all ten fields one by one. Strings and the Boolean are immutable, so sharing the
     * references keeps the copy unaffected by later changes to the source.
     */
    public MyDevicesEntity(@NonNull MyDevicesEntity myDevicesEntity) {
        id = myDevicesEntity.id;
        device_name = myDevicesEntity.device_name;
        device_type = myDevicesEntity.device_type;
        alarm_type = myDevicesEntity.alarm_type;
        ibeacon_id = myDevicesEntity.ibeacon_id;
        is_paired = myDevicesEntity.is_paired;
        battery_lvl = myDevicesEntity.battery_lvl;
        battery_status_id = myDevicesEntity.battery_status_id;
        is_connected = myDevicesEntity.is_connected;
        version = myDevicesEntity.version;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @Exclude
    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    @Exclude
    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    @Exclude
    public void setAlarm_type(int alarm_type) {
        this.alarm_type = alarm_type;
    }

    @Exclude
    public void setIbeacon_id(String ibeacon_id) {
        this.ibeacon_id = ibeacon_id;
    }

    @Exclude
    public void setBattery_lvl(String battery_lvl) {
        this.battery_lvl = battery_lvl;
    }

    /**
     * Takes a primitive, so a null Boolean passed in throws when unboxed, and is_paired can never
     * become null through this setter.
     */
    @Exclude
    public void setIs_paired(boolean is_paired) {
        this.is_paired = is_paired;
    }

    @Exclude
    public void setBattery_status_id(String battery_status_id) {
        this.battery_status_id = battery_status_id;
    }

    @Exclude
    public void setIs_connected(boolean is_connected) {
        this.is_connected = is_connected;
    }

    @Exclude
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(device_name);
        dest.writeString(device_type);
        dest.writeInt(alarm_type);
        dest.writeString(ibeacon_id);
        dest.writeString(battery_lvl);
        dest.writeString(battery_status_id);
        // an unset pairing state is written as "not paired"
        dest.writeByte((byte) (is_paired != null && is_paired ? 1 : 0));
        dest.writeByte((byte) (is_connected ? 1 : 0));
        dest.writeString(version);
    }

    @NonNull
    @Override
    public String toString() {
        return "MyDevicesEntity{" +
                "id='" + id + '\'' +
                ", device_name='" + device_name + '\'' +
                ", device_type='" + device_type + '\'' +
                ", alarm_type=" + alarm_type +
                ", ibeacon_id='" + ibeacon_id + '\'' +
                ", battery_lvl='" + battery_lvl + '\'' +
                ", battery_status_id='" + battery_status_id + '\'' +
                ", is_paired=" + is_paired +
                ", version='" + version + '\'' +
                ", is_connected=" + is_connected +
                '}';
    }

    /**
     * Applies only the keys id, device_name, device_type, alarm_type, ibeacon_id, is_paired and
     * version. Any other key, including battery_lvl, battery_status_id and is_connected, leaves
     * its field unchanged; {"device_name": "Kitchen", "foo": 1} changes device_name only. Each
     * value is cast to the setter's type, so alarm_type must be a non-null Integer (a Long fails
     * the cast) and is_paired a non-null Boolean. Otherwise an exception stops the loop partway,
     * and earlier entries stay applied.
     */
    @Exclude
    public void updateEntityFromMap(@NonNull Map<String, Object> result) {
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            String key = entry.getKey();
            switch (key) {
                case "id":
                    setId((String) entry.getValue());
                    break;
                case "device_name":
                    setDevice_name((String) entry.getValue());
                    break;
                case "device_type":
                    setDevice_type((String) entry.getValue());
                    break;
                case "alarm_type":
                    setAlarm_type((Integer) entry.getValue());
                    break;
                case "ibeacon_id":
                    setIbeacon_id((String) entry.getValue());
                    break;
                case "is_paired":
                    setIs_paired((Boolean) entry.getValue());
                    break;
                case "version":
                    setVersion((String) entry.getValue());
                    break;
            }
        }
    }

}
