/*
 * Response record for an alarm, holding the alarm id and a list of SafeListUserResponse entries;
 * it can be passed as a Parcelable or turned into a map for the database.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmResponse implements Parcelable {

    public String alarm_id;

    public List<SafeListUserResponse> safe_list_user_response;

    public AlarmResponse() {

    }

    @Override
    public String toString() {
        return "AlarmResponse{" +
                "alarm_id='" + alarm_id + '\'' +
                ", safe_list_user_response=" + safe_list_user_response +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first, then the list as a typed list, so the Parcel constructor can rebuild
        // the list with SafeListUserResponse.CREATOR.
        dest.writeString(this.alarm_id);
        dest.writeTypedList(this.safe_list_user_response);
    }

    protected AlarmResponse(Parcel in) {
        this.alarm_id = in.readString();
        this.safe_list_user_response = in.createTypedArrayList(SafeListUserResponse.CREATOR);
    }

    public static final Creator<AlarmResponse> CREATOR = new Creator<AlarmResponse>() {
        @Override
        public AlarmResponse createFromParcel(Parcel source) {
            return new AlarmResponse(source);
        }

        @Override
        public AlarmResponse[] newArray(int size) {
            return new AlarmResponse[size];
        }
    };

    /**
     * alarm_id is added only when non-empty. The list is added whenever it is non-null, even when
     * empty, and is put as the same list object, not a copy.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(alarm_id)) result.put("alarm_id", alarm_id);
        if (safe_list_user_response != null)
            result.put("safe_list_user_response", safe_list_user_response);

        return result;
    }

}
