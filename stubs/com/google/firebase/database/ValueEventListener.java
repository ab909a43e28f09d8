// Stand-in for the Firebase Realtime Database SDK's ValueEventListener, kept in memory for this build.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
