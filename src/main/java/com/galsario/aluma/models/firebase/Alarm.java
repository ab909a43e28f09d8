/*
 * Alarm record for the Firebase Realtime Database that also travels between Android components as
 * a Parcelable. toMap builds a map holding only the fields that are set, and setAdjustedActive
 * turns the active flag into an Integer whether the database returned it as a boolean or a number.
 * The creation time is held twice: in created_at_map, set through an excluded setter and exposed
 * by getCreated_at, and in the Long field created_at.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Alarm implements Parcelable {

    public String user_id;

    public Integer type;

    public Integer active;

    /**
     * Set only through setCreated_at_map; getCreated_at and toMap expose it under the name
     * created_at.
     */
    private Map<String, String> created_at_map;

    public Long created_at;

    public String alarm_response_id;

    public String tracking_id;

    public String alarm_id;

    public String activation_source;

    public boolean did_escalate;

    public Alarm() {
    }

    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    /**
     * Leaves out empty or null strings and null numbers, and never includes did_escalate or the
     * Long created_at. For example, an alarm with only user_id and type=2 yields a map with just
     * those two keys.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(user_id)) result.put("user_id", user_id);
        if (!TextUtils.isEmpty(alarm_response_id)) result.put("alarm_response_id", alarm_response_id);
        if (!TextUtils.isEmpty(tracking_id)) result.put("tracking_id", tracking_id);
        if (getCreated_at() != null) result.put("created_at", getCreated_at());
        if (type != null) result.put("type", type);
        if (!TextUtils.isEmpty(alarm_id)) result.put("alarm_id", alarm_id);
        if (!TextUtils.isEmpty(activation_source))
            result.put("activation_source", activation_source);

        if (active != null) result.put("active", active);

        return result;
    }

    // Accepts the active flag stored as Boolean, Long or Integer
    public void setAdjustedActive(Object in) {
        // Each branch handles one runtime type; anything else falls through to the Integer cast,
        // where null gives null and other types throw ClassCastException.
        if (in instanceof Boolean) {

            // true becomes 1 and false becomes 0.
            this.active = ((Boolean) in) ? 1 : 0;

        } else if (in instanceof Long) {

            // intValue keeps the low 32 bits; a Long of 1 becomes 1.
            this.active = ((Long) in).intValue();

        } else
            this.active = (Integer) in;
    }

    @Override
    public String toString() {
        return "Alarm{" +
                "user_id='" + user_id + '\'' +
                ", type=" + type +
                ", active=" + active +
                ", created_at_map=" + created_at_map +
                ", created_at=" + created_at +
                ", alarm_response_id='" + alarm_response_id + '\'' +
                ", tracking_id='" + tracking_id + '\'' +
                ", alarm_id='" + alarm_id + '\'' +
                ", activation_source='" + activation_source + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type, active and created_at use writeValue, so a null survives the trip. A null
        // created_at_map is written as a count of -1.
        dest.writeString(this.user_id);
        dest.writeValue(this.type);
        dest.writeValue(this.active);
        dest.writeInt(this.created_at_map == null ? -1 : this.created_at_map.size());
        if (this.created_at_map != null) {
            for (Map.Entry<String, String> entry : this.created_at_map.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
        dest.writeValue(this.created_at);
        dest.writeString(this.alarm_response_id);
        dest.writeString(this.tracking_id);
        dest.writeString(this.alarm_id);
        dest.writeString(this.activation_source);
        dest.writeByte(this.did_escalate ? (byte) 1 : (byte) 0);
    }

    protected Alarm(Parcel in) {
        this.user_id = in.readString();
        // readValue needs a class loader to rebuild the boxed value, and it returns null when null
        // was written.
        this.type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.active = (Integer) in.readValue(Integer.class.getClassLoader());
        // A size of -1 marks a null map; the loop then runs zero times, because 0 < -1 is false.
        int createdAtMapSize = in.readInt();
        this.created_at_map = createdAtMapSize < 0 ? null : new HashMap<String, String>(createdAtMapSize);
        for (int i = 0; i < createdAtMapSize; i++) {
            String key = in.readString();
            String value = in.readString();
            this.created_at_map.put(key, value);
        }
        this.created_at = (Long) in.readValue(Long.class.getClassLoader());
        this.alarm_response_id = in.readString();
        this.tracking_id = in.readString();
        this.alarm_id = in.readString();
        this.activation_source = in.readString();
        this.did_escalate = in.readByte() != 0;
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
