// Stand-in for the Firebase Realtime Database SDK's DatabaseError, kept in memory for this build.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
