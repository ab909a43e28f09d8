// Stand-in for the Firebase Realtime Database SDK's DatabaseException, kept in memory for this build.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
