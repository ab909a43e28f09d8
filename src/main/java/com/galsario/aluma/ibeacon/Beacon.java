/*
 * Immutable iBeacon identity created through Builder. build() requires a UUID and a major and
 * minor in 0..65535. equals compares all three fields exactly, while matches treats a 0 major or
 * minor in this beacon as a wildcard. Parcel writing and reading use the same field order;
 * createFromParcel calls the constructor directly, without the builder's checks.
 */
package com.galsario.aluma.ibeacon;

import android.os.Parcel;
import android.os.Parcelable;

import com.galsario.aluma.ibeacon.exceptions.IllegalMajorException;
import com.galsario.aluma.ibeacon.exceptions.IllegalMinorException;
import com.galsario.aluma.ibeacon.exceptions.IllegalUUIDException;
import com.galsario.aluma.ibeacon.interfaces.BeaconInterface;

import java.util.Objects;
import java.util.UUID;

/**
 * An iBeacon identity. In a monitored beacon a major or minor of 0 matches any value.
 */
public class Beacon implements BeaconInterface, Parcelable {

    private final UUID uuid;
    private final int major;
    private final int minor;

    private Beacon(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    /**
     * Example: a monitored (U, 5, 0) matches seen beacons (U, 5, 17) and (U, 5, 3) but not (U, 6,
     * 17); equals would accept none of these.
     */
    boolean matches(Beacon seen) {
        return uuid.equals(seen.uuid) && (major == 0 || major == seen.major) && (minor == 0 || minor == seen.minor);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) return false;
        Beacon beacon = (Beacon) o;
        // Unlike in matches, 0 here is an ordinary value that must be equal on both sides.
        return major == beacon.major && minor == beacon.minor && uuid.equals(beacon.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, major, minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(uuid.toString());
        dest.writeInt(major);
        dest.writeInt(minor);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is the major and the
            // second is the minor.
            return new Beacon(UUID.fromString(in.readString()), in.readInt(), in.readInt());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    public static class Builder {
        private UUID uuid;
        /**
         * Major and minor default to 0 when never set, which makes them wildcards in matches.
         */
        private int major;
        private int minor;

        /**
         * A string that is not a UUID leaves the UUID unset, so build() throws.
         */
        public Builder setUUID(String uuid) {
            try {
                this.uuid = UUID.fromString(uuid);
            } catch (IllegalArgumentException | NullPointerException e) {
                // A bad string also clears a valid UUID set earlier.
                this.uuid = null;
            }
            return this;
        }

        public Builder setUUID(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setMajor(int major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(int minor) {
            this.minor = minor;
            return this;
        }

        public Beacon build() {
            if (uuid == null) throw new IllegalUUIDException();
            // 65535 is the largest 16-bit unsigned value; -1 or 65536 throws.
            if (major < 0 || major > 65535) throw new IllegalMajorException();
            if (minor < 0 || minor > 65535) throw new IllegalMinorException();
            return new Beacon(uuid, major, minor);
        }
    }
}
