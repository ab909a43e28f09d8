/*
 * Holds one device record of two strings and two ints and makes it Parcelable, so Android can pass
 * it between components.
 */
package com.galsario.aluma.models.firebase;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDevice implements Parcelable {

    public String uuid;
    public int major;
    public int minor;
    public String parent_user_id;

    /**
     * The empty constructor leaves the strings null and the ints zero, so callers can build an
     * instance and fill the public fields directly.
     */
    public UserDevice()  {

    }

    public static final Parcelable.Creator<UserDevice> CREATOR = new Parcelable.Creator<UserDevice>() {
        @Override
        public UserDevice createFromParcel(Parcel in) {
            return new UserDevice(in);
        }

        @Override
        public UserDevice[] newArray(int size) {
            return new UserDevice[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(parent_user_id);
    }

    /**
     * Reads uuid, major, minor and parent_user_id in the exact order writeToParcel wrote them;
     * reordering either side would shift every later value.
     */
    protected UserDevice(Parcel in) {
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        parent_user_id = in.readString();
    }

}
