/*
 * Alarm sound entry pairing a display title with a file path, passed between Android components as
 * a Parcelable and sortable by a number embedded in the title. Both strings are written and read
 * in one order, title then path.
 */
package com.galsario.aluma.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import timber.log.Timber;

public class AlarmSound implements Parcelable {

    public String title;
    public String path;

    public AlarmSound() {
    }

    public AlarmSound(String title,
                      String path) {
        this.title = title;
        this.path = path;

    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so changing one side without
     * the other would swap title and path.
     */
    protected AlarmSound(Parcel in) {
        title = in.readString();
        path = in.readString();
    }

    public static final Creator<AlarmSound> CREATOR = new Creator<AlarmSound>() {
        @Override
        public AlarmSound createFromParcel(Parcel in) {
            return new AlarmSound(in);
        }

        @Override
        public AlarmSound[] newArray(int size) {
            return new AlarmSound[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
    }

    @Override
    public String toString() {
        return "AlarmSound{" +
                "title='" + title + '\'' +
                ", path='" + path + '\'' +
                '}';
    }

    // Orders sounds by the number between the last '_' and the extension in their titles
    public final static Comparator<AlarmSound> SORT_BY_NUMBER = (sound, sound2) -> {

        int sound_position = 0;
        int sound2_position = 0;

        try {

            // For "alarm_12.mp3" this takes the text after the last '_' and before the last '.',
            // giving "12". A title with no '.' makes lastIndexOf return -1 and substring throw,
            // and parseInt throws on non-digits.
            String num = sound.title.substring(sound.title.lastIndexOf('_') + 1, sound.title.lastIndexOf('.'));
            sound_position = Integer.parseInt(num);

        } catch (Exception ex) {

            Timber.e(ex);
            // Any title that fails to parse makes the pair compare as equal.
            return 0;

        }

        try {

            String num2 = sound2.title.substring(sound2.title.lastIndexOf('_') + 1, sound2.title.lastIndexOf('.'));
            sound2_position = Integer.parseInt(num2);

        } catch (Exception ex) {

            Timber.e(ex);
            return 0;

        }

        // Sorts ascending by numeric value, so 2 comes before 10, unlike plain string order.
        // Integer.compare avoids the overflow a subtraction could hit.
        return Integer.compare(sound_position, sound2_position);

    };

}
