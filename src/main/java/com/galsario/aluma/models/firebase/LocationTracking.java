/*
 * Groups the location points recorded for one alarm id and passes them between Android components
 * as a Parcelable. The list is written with writeTypedList and rebuilt with createTypedArrayList
 * using LocationFire.CREATOR, so each point goes through LocationFire's own parcel code.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LocationTracking implements Parcelable {
    public String alarm_id;
    public List<LocationFire> tracking_data;

    public LocationTracking() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.alarm_id);
        // A null list is written as a -1 count, and createTypedArrayList returns null for it, so
        // null comes back as null.
        dest.writeTypedList(this.tracking_data);
    }

    protected LocationTracking(Parcel in) {
        this.alarm_id = in.readString();
        this.tracking_data = in.createTypedArrayList(LocationFire.CREATOR);
    }

    public static final Creator<LocationTracking> CREATOR = new Creator<LocationTracking>() {
        @Override
        public LocationTracking createFromParcel(Parcel source) {
            return new LocationTracking(source);
        }

        @Override
        public LocationTracking[] newArray(int size) {
            return new LocationTracking[size];
        }
    };
}
