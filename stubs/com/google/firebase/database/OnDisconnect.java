// Stand-in for the Firebase Realtime Database SDK's OnDisconnect, kept in memory for this build.
// Nothing is ever queued for a disconnect here, so cancel has nothing to drop.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    public Task<Void> cancel() {
        return Tasks.forResult(null);
    }
}
