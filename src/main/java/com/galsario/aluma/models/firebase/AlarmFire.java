/*
 * Alarm record for the Firebase Realtime Database with a list of activation sources, also passed
 * between components as a Parcelable. toMap gathers only the fields that are set, keyed by their
 * database names. The Parcel form writes the numbers as primitives, in one fixed order shared with
 * the Parcel constructor.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class AlarmFire implements Parcelable {

    public String user_id;

    public Integer alarm_type;

    public Integer active;

    /**
     * Set only through the excluded setter and returned by getCreated_at, so it appears under the
     * name created_at.
     */
    private Map<String, String> created_at_map;

    public Long created_at;

    public String alarm_responses_node_id;

    public String tracking_node_id;

    public String alarm_id;

    public List<String> activation_source;

    public boolean did_escalate;

    public AlarmFire() {
    }

    @Exclude
    public void setCreated_at_map(Map<String, String> created_at_map) {
        this.created_at_map = created_at_map;
    }

    public Map<String, String> getCreated_at() {
        return created_at_map;
    }

    /**
     * Adds a key only when its value is non-null and, for strings and the source list, non-empty;
     * active and did_escalate are never included. For example, alarm_type=1 with an empty
     * activation_source gives a map holding only alarm_type.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(user_id)) result.put("user_id", user_id);
        if (!TextUtils.isEmpty(alarm_responses_node_id))
            result.put("alarm_responses_node_id", alarm_responses_node_id);
        if (!TextUtils.isEmpty(tracking_node_id)) result.put("tracking_node_id", tracking_node_id);
        if (getCreated_at() != null) result.put("created_at", getCreated_at());
        if (alarm_type != null) result.put("alarm_type", alarm_type);
        if (!TextUtils.isEmpty(alarm_id)) result.put("alarm_id", alarm_id);

        if (activation_source != null && !activation_source.isEmpty())
            result.put("activation_source", activation_source);

        return result;
    }


    @Override
    public String toString() {
        return "Alarm{" +
                "user_id='" + user_id + '\'' +
                ", alarm_type=" + alarm_type +
                ", active=" + active +
                ", created_at_map=" + created_at_map +
                ", created_at=" + created_at +
                ", alarm_responses_node_id='" + alarm_responses_node_id + '\'' +
                ", tracking_node_id='" + tracking_node_id + '\'' +
                ", alarm_id='" + alarm_id + '\'' +
                ", activation_source='" + activation_source + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * alarm_type, active and created_at are unboxed to int, int and long here, so the reader must
     * call readInt and readLong at the same positions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_id);
        dest.writeInt(this.alarm_type);
        dest.writeInt(this.active);
        dest.writeLong(this.created_at);
        dest.writeString(this.alarm_responses_node_id);
        dest.writeString(this.tracking_node_id);
        dest.writeString(this.alarm_id);
        dest.writeStringList(this.activation_source);
        dest.writeByte(this.did_escalate ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel field for field; created_at_map is not part of the Parcel form, so it
     * stays null after rebuilding.
     */
    protected AlarmFire(Parcel in) {
        this.user_id = in.readString();
        this.alarm_type = in.readInt();
        this.active = in.readInt();
        this.created_at = in.readLong();
        this.alarm_responses_node_id = in.readString();
        this.tracking_node_id = in.readString();
        this.alarm_id = in.readString();
        // createStringArrayList pairs with writeStringList and rebuilds the sources as an
        // ArrayList.
        this.activation_source = in.createStringArrayList();
        this.did_escalate = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AlarmFire> CREATOR = new Parcelable.Creator<AlarmFire>() {
        @Override
        public AlarmFire createFromParcel(Parcel source) {
            return new AlarmFire(source);
        }

        @Override
        public AlarmFire[] newArray(int size) {
            return new AlarmFire[size];
        }
    };
}
