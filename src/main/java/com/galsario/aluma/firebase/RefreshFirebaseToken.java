/*
 * Started service that asks for the current push token, passes it to saveToken and then stops
 * itself. saveToken is also called directly from the messaging service. It always writes the token
 * to local preferences, and also writes it to the database when a user is signed in.
 */
package com.galsario.aluma.firebase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galsario.aluma.utils.Tools;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

/**
 * Fetches the current push token, stores it and stops.
 */
public class RefreshFirebaseToken extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                saveToken(this, task.getResult());
            } else {
                Timber.e(task.getException());
            }
            // Stops on both success and failure; passing startId stops the service only if no
            // newer start request has arrived since.
            stopSelf(startId);
        });
        // START_NOT_STICKY: if the process is killed, the service is not restarted to retry.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is only started.
        return null;
    }

    /**
     * Keeps the token locally and, for a signed-in user, as users/<uid>/push_token.
     */
    static void saveToken(Context context, String token) {
        Tools.getSharedPreferences(context).setToken(token);
        // The local copy is already saved even when no user is signed in.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("push_token")
                .setValue(token);
    }
}
