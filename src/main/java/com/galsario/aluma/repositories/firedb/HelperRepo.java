/*
 * Writes two kinds of telemetry record to Cloud Firestore under the signed-in user's document:
 * periodic device location and issue pings, and button-press events. Both methods build a field
 * map, store it as a new auto-ID document in a per-device subcollection, and only log the outcome,
 * so callers get no result or error back. With no signed-in user, nothing is written.
 */
package com.galsario.aluma.repositories.firedb;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class HelperRepo {

    /**
     * Each call adds a new ping under periodic_device_updates/{deviceId}/device_pings, so pings
     * accumulate and never overwrite one another.
     */
    public static void walletPeriodicUpdate(final String deviceId, final GeoPoint gp, final List<String> issues) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            final Map<String, Object> event = new HashMap<>();
            event.put("location", gp);
            // Timestamp.now() takes the device clock at call time, unlike the server-assigned
            // timestamp used for button events.
            event.put("updated_at", Timestamp.now());
            event.put("issues", issues);
            // document() with no argument generates a fresh ID, so every call writes a separate
            // record.
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(user.getUid())
                    .collection("periodic_device_updates")
                    .document(deviceId)
                    .collection("device_pings")
                    .document()
                    .set(event)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.isComplete()) {
                            Timber.i("Successfully updated!");
                        } else {
                            Timber.w("Unable to update!");
                        }
                    });
        } else {
            Timber.i("User is not logged in.");
        }
    }

    public static void walletButtonLogging(final String deviceId, final String button) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            final Map<String, Object> event = new HashMap<>();
            event.put("button_pressed", button);
            // The server fills in created_at when the write reaches Firestore, so event order does
            // not depend on the phone's clock.
            event.put("created_at", FieldValue.serverTimestamp());
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(user.getUid())
                    .collection("my_devices")
                    .document(deviceId)
                    .collection("events")
                    .document()
                    .set(event)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.isComplete()) {
                            Timber.i("Successfully logged!");
                        } else {
                            Timber.w("Unable to log!");
                        }
                    });
        } else {
            Timber.i("User is not logged in.");
        }
    }
}
