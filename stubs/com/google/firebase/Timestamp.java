// Stand-in for Firebase's com.google.firebase.Timestamp (not served): a point in time kept in milliseconds.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(millis);
    }
}
