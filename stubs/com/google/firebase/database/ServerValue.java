// Stand-in for the Firebase Realtime Database SDK's ServerValue, kept in memory for this build.
// The placeholder is written as the current time in millis (see Tree).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
