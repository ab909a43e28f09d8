/*
 * Reads and writes the signed-in user's devices in Cloud Firestore at users/{uid}/my_devices,
 * together with a my_devices_updated_at timestamp on the user document that marks when that list
 * last changed. Each method wraps Firestore work in an RxJava Single that is created on
 * subscription and subscribed on the io scheduler. The Firestore completion callback then emits
 * success, or an error carrying the task's exception when there is one and a message Throwable
 * otherwise. A missing signed-in user ends in an error before any Firestore call.
 * updateKATANADevice and unpairKATANADevices change device documents and stamp the server time in
 * one batch.
 */
package com.galsario.aluma.repositories.firedb;

import android.text.TextUtils;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MyDevicesCloudFirestoreRepo {

    public MyDevicesCloudFirestoreRepo() {
    }

    /**
     * Fetches one device document by its ID and maps it to MyDevicesEntity. toObject maps the
     * top-level fields, and the battery fields are then filled from the nested battery_info map
     * with explicit setters.
     */
    public Single<MyDevicesEntity> getKATANADevice(String deviceId) {
        return Single.<MyDevicesEntity>create(emitter -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .collection("my_devices")
                        .document(deviceId)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                MyDevicesEntity device = task.getResult().toObject(MyDevicesEntity.class);
                                // The battery fields are set only when battery_info is present;
                                // battery_level and battery_status_id must be stored as strings,
                                // since they are cast to String.
                                if (task.getResult().contains("battery_info")) {
                                    Map<String, Object> battery_map = (Map<String, Object>) task.getResult().getData().get("battery_info");
                                    device.setBattery_lvl((String) battery_map.get("battery_level"));
                                    device.setBattery_status_id((String) battery_map.get("battery_status_id"));
                                }
                                Timber.i("Fetching device from Cloud Firestore completed. %s", device);
                                // This callback runs when the Firestore task completes, after the
                                // create lambda has already returned, so the Single emits
                                // asynchronously.
                                emitter.onSuccess(device);
                            } else {
                                Timber.i("Unable to fetch device from Cloud Firestore.");
                                // Firestore's own exception is passed on when present; otherwise a
                                // Throwable carrying the same message as the log line is emitted.
                                emitter.onError(task.getException() != null ?
                                        task.getException() :
                                        new Throwable("Unable to fetch device from Cloud Firestore."));
                            }
                        });
            } else {
                Timber.i("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Lists every document in the user's my_devices collection, mapping each one as
     * getKATANADevice does; an empty collection yields an empty list rather than an error.
     */
    public Single<List<MyDevicesEntity>> getKATANADevices() {
        return Single.<List<MyDevicesEntity>>create(emitter -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .collection("my_devices")
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // The list follows the snapshot's order, and battery fields are
                                // copied per document in the same way as for a single device.
                                List<MyDevicesEntity> devices = new ArrayList<>();
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    MyDevicesEntity device = document.toObject(MyDevicesEntity.class);
                                    if (document.contains("battery_info")) {
                                        Map<String, Object> battery_map = (Map<String, Object>) document.getData().get("battery_info");
                                        device.setBattery_lvl((String) battery_map.get("battery_level"));
                                        device.setBattery_status_id((String) battery_map.get("battery_status_id"));
                                    }
                                    Timber.d("Fetched %s", device);
                                    devices.add(device);
                                }
                                Timber.i("Fetching devices from Cloud Firestore completed. %s", devices);
                                emitter.onSuccess(devices);
                            } else {
                                Timber.i("Unable to fetch my_device from Cloud Firestore.");
                                emitter.onError(task.getException() != null ?
                                        task.getException() :
                                        new Throwable("Unable to fetch my_device from Cloud Firestore."));
                            }
                        });
            } else {
                Timber.i("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Stamps my_devices_updated_at on the user document with the server time and emits true once
     * the write succeeds.
     */
    public Single<Boolean> updateMyDevicesUpdatedAtField() {
        return Single.<Boolean>create(emitter -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                Map<String, Object> myDevices = new HashMap<>();
                myDevices.put("my_devices_updated_at", FieldValue.serverTimestamp());
                // set without SetOptions.merge replaces the whole user document, so after this
                // write it holds only my_devices_updated_at.
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .set(myDevices)
                        .addOnCompleteListener(task -> {
                            // Unlike the reads, this checks only isSuccessful, because a write
                            // task carries no result to test.
                            if (task.isSuccessful()) {
                                Timber.i("Updated my_devices_updated_at field on Cloud Firestore db.");
                                emitter.onSuccess(true);
                            } else {
                                Timber.w("Failed to update my_devices_updated_at field on Cloud Firestore db.");
                                emitter.onError(task.getException() != null ?
                                        task.getException() :
                                        new Throwable("Failed to update my_devices_updated_at field on Cloud Firestore db."));
                            }
                        });
            } else {
                Timber.w("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Reads my_devices_updated_at back and wraps it in a DataUpdateTimestampEntity, with the field
     * name used as table_name.
     */
    public Single<DataUpdateTimestampEntity> getMyDevicesUpdatedAtField() {
        return Single.<DataUpdateTimestampEntity>create(emitter -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // getDate returns null when the document or the field is missing.
                                // That case takes the inner error branch, where the task succeeded
                                // and has no exception, so the generic Throwable is emitted.
                                Date myDevicesUpdatedAt = task.getResult().getDate("my_devices_updated_at");
                                if (myDevicesUpdatedAt != null) {
                                    DataUpdateTimestampEntity dataUpdateTimestamp = new DataUpdateTimestampEntity();
                                    dataUpdateTimestamp.table_name = "my_devices_updated_at";
                                    // updated_at holds Date.toString(), which is formatted in the
                                    // device's default time zone and is not an ISO string or an
                                    // epoch value.
                                    dataUpdateTimestamp.updated_at = myDevicesUpdatedAt.toString();
                                    Timber.i("Successfully fetched my_devices_updated_at field from Cloud Firestore db.");
                                    emitter.onSuccess(dataUpdateTimestamp);
                                } else {
                                    Timber.w("Unable to fetch my_devices_updated_at field from Cloud Firestore db.");
                                    emitter.onError(task.getException() != null ?
                                            task.getException() :
                                            new Throwable("Unable to fetch my_devices_updated_at field from Cloud Firestore db."));
                                }
                            } else {
                                Timber.w("Unable to fetch my_devices_updated_at field from Cloud Firestore db.");
                                emitter.onError(task.getException() != null ?
                                        task.getException() :
                                        new Throwable("Unable to fetch my_devices_updated_at field from Cloud Firestore db."));
                            }
                        });
            } else {
                Timber.w("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Merges the given field map into one device document and stamps my_devices_updated_at,
     * committing both writes as one atomic batch so that neither lands without the other.
     */
    public Single<Boolean> updateKATANADevice(final String deviceId, Map<String, Object> device) {
        return Single.<Boolean>create(emitter -> {
            Timber.i("updateKATANADevice deviceID: %s", deviceId);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                Timber.d("User logged in.");
                WriteBatch batch = FirebaseFirestore.getInstance().batch();

                DocumentReference deviceRef = FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .collection("my_devices")
                        .document(deviceId);
                // With merge, fields of the device document that are not named in the map are
                // kept, keys in the map overwrite existing values, and a missing document is
                // created.
                batch.set(deviceRef, device, SetOptions.merge());

                Map<String, Object> updatedAt = new HashMap<>();
                updatedAt.put("my_devices_updated_at", FieldValue.serverTimestamp());
                DocumentReference myDevicesRef = FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid());
                // As in updateMyDevicesUpdatedAtField, this set has no merge, so the user document
                // is replaced with just the timestamp.
                batch.set(myDevicesRef, updatedAt);

                // The Single emits true only after the whole batch commits; on failure neither
                // document is changed.
                batch.commit().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Timber.i("Device updated!");
                        emitter.onSuccess(true);
                    } else {
                        Timber.w("Failed to update device!");
                        emitter.onError(task.getException() != null ?
                                task.getException() :
                                new Throwable("Failed to update device!"));
                    }
                });
            } else {
                Timber.w("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Marks every stored device as unpaired. It first reads all my_devices documents, then in one
     * batch sets is_paired to false on each and stamps my_devices_updated_at.
     */
    public Single<Boolean> unpairKATANADevices() {
        return Single.<Boolean>create(emitter -> {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                Timber.d("User logged in.");
                FirebaseFirestore
                        .getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .collection("my_devices")
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // The batch is created inside the read callback, so it holds only
                                // the writes built from this particular read.
                                WriteBatch batch = FirebaseFirestore.getInstance().batch();

                                List<DocumentSnapshot> documentSnapshots = task.getResult().getDocuments();
                                for (DocumentSnapshot documentSnapshot : documentSnapshots) {
                                    final MyDevicesEntity device = documentSnapshot.toObject(MyDevicesEntity.class);
                                    // Devices whose mapped id field is empty or null are skipped.
                                    // The write target is built from that id field, not from the
                                    // snapshot's document ID, so the two must match for the
                                    // fetched document to be the one changed.
                                    if (device != null && (!TextUtils.isEmpty(device.id))) {
                                        Map<String, Object> updatedDevice = new HashMap<>();
                                        updatedDevice.put("is_paired", false);
                                        DocumentReference deviceRef = FirebaseFirestore.getInstance()
                                                .collection("users")
                                                .document(user.getUid())
                                                .collection("my_devices")
                                                .document(device.id);
                                        // Merge touches only is_paired and leaves the rest of each
                                        // device document as it is.
                                        batch.set(deviceRef, updatedDevice, SetOptions.merge());
                                    }
                                }

                                Map<String, Object> updatedAt = new HashMap<>();
                                updatedAt.put("my_devices_updated_at", FieldValue.serverTimestamp());
                                DocumentReference myDevicesRef = FirebaseFirestore.getInstance()
                                        .collection("users")
                                        .document(user.getUid());
                                // The timestamp write is added even when no device qualified, so
                                // an empty collection still commits a batch holding only this
                                // write and emits true.
                                batch.set(myDevicesRef, updatedAt);

                                // The commit is nested in the read callback, so the emitter
                                // reports the commit's result; a failed read goes to the outer
                                // error branch without writing anything.
                                batch.commit().addOnCompleteListener(commitTask -> {
                                    if (commitTask.isSuccessful()) {
                                        Timber.i("Devices unpaired!");
                                        emitter.onSuccess(true);
                                    } else {
                                        Timber.w("Unable to unpair devices!");
                                        emitter.onError(commitTask.getException() != null ?
                                                commitTask.getException() :
                                                new Throwable("Unable to unpair devices!"));
                                    }
                                });

                            } else {
                                Timber.w("Failed to fetch devices from CloudFirestore db!");
                                emitter.onError(task.getException() != null ?
                                        task.getException() :
                                        new Throwable("Failed to fetch devices from CloudFirestore db!"));
                            }
                        });
            } else {
                Timber.w("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }
}
