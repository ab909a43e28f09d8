/*
 * Keeps the signed-in user's device list in step across Cloud Firestore, an older Realtime
 * Database node and the local store. synchronizeMyDevices is the entry point. Its first step,
 * migrateMyDevices, copies devices from the Realtime Database into Firestore when Firestore has
 * none. The status it reports picks successfulMigration or alreadyMigrated, and both refill the
 * local devices from Firestore and copy Firestore's my_devices_updated_at value into the local
 * timestamp store. The single-device methods write to Firestore first, then mirror the result
 * locally and copy the same timestamp. Each chain runs its steps in order through flatMap, and an
 * error at any step skips the rest.
 */
package com.galsario.aluma.repositories;

import android.text.TextUtils;
import android.util.Pair;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.KatanaDevice;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class GeneralMyDevicesRepo {
    /**
     * Outcome of migrateMyDevices. FAILED_MIGRATION arrives as a normal success value rather than
     * an error, and synchronizeMyDevices is what turns it into an error.
     */
    enum MIGRATION_STATUS {
        ALREADY_MIGRATED,
        SUCCESSFUL_MIGRATION,
        FAILED_MIGRATION
    }
    /**
     * Local device store. writeFreshMyDevices here receives both device models read from Firestore
     * and locally merged entities.
     */
    private MyDevicesRepo myDevicesRepo;
    /**
     * Local copy of per-table update timestamps. Comparing it with the Firestore copy decides
     * whether local devices need a refresh.
     */
    private DataUpdateTimestampRepo dataUpdateTimestampRepo;
    /**
     * Firestore side of the device data: device documents, their update calls and the
     * my_devices_updated_at field.
     */
    private MyDevicesCloudFirestoreRepo myDevicesCloudFirestoreRepo;

    public GeneralMyDevicesRepo(MyDevicesRepo myDevicesRepo,
                                DataUpdateTimestampRepo dataUpdateTimestampRepo,
                                MyDevicesCloudFirestoreRepo myDevicesCloudFirestoreRepo) {
        this.myDevicesRepo = myDevicesRepo;
        this.dataUpdateTimestampRepo = dataUpdateTimestampRepo;
        this.myDevicesCloudFirestoreRepo = myDevicesCloudFirestoreRepo;
    }

    /**
     * Runs three steps in order: unpair on Firestore, then delete local devices, then delete the
     * local "my_devices_updated_at" timestamp. If the Firestore step fails, the local rows and
     * timestamp are left in place.
     */
    public Single<Object> dropAndUpdateDBs() {
        return myDevicesCloudFirestoreRepo.unpairKATANADevices()
                .flatMap(b -> myDevicesRepo.deleteMyDevices())
                .flatMap(integer -> dataUpdateTimestampRepo.deleteUpdatedAtField("my_devices_updated_at"));
    }

    /**
     * Runs right after a fresh migration. It reads the just-written devices back from Firestore,
     * stores them locally, then stores the Firestore timestamp written by the migration batch.
     */
    private Single<Object> successfulMigration() {
        return myDevicesCloudFirestoreRepo.getKATANADevices()
                .flatMap(myDevices -> {
                    Timber.i("Writing fresh fetched my_devices to local db.");

                    // Single.fromObservable succeeds only if the write observable emits exactly
                    // one item and then completes. No items or more than one item becomes an
                    // error.
                    return Single.fromObservable(myDevicesRepo.writeFreshMyDevices(myDevices));
                })
                .flatMap(myDevices -> {
                    Timber.i("my_devices successfully written to local db");

                    // The Firestore timestamp is read only after the local write succeeds, so a
                    // failed device write leaves the local timestamp unchanged.
                    return myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField();
                })
                .flatMap(myDeviceUpdateTimestampEntity -> {
                    Timber.i("Fetched my_devices_updated_at field. %s",
                            myDeviceUpdateTimestampEntity);

                    // writeFreshDataTimestamps takes a list, so the single entity is wrapped in
                    // one.
                    List<DataUpdateTimestampEntity> dataUpdateTimestampEntityList = new ArrayList<>();
                    dataUpdateTimestampEntityList.add(myDeviceUpdateTimestampEntity);

                    return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(dataUpdateTimestampEntityList));
                });
    }

    /**
     * Compares the Firestore timestamp (first) with the local one (second). A refresh runs when no
     * local timestamp could be read, or when first parses larger than second. Equal values skip
     * the refresh.
     */
    private Single<Object> alreadyMigrated() {
        return myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField()
                .flatMap(timestampEntity -> {
                    Timber.i("Successfully fetched my_devices_updated_at field from Cloud Firestore db. %s",
                            timestampEntity);

                    // Pairs the Cloud Firestore timestamp with the local one; a local read error yields a null second
                    return Single.<Pair<DataUpdateTimestampEntity, DataUpdateTimestampEntity>>create(emitter -> dataUpdateTimestampRepo.getUpdatedAtField(timestampEntity.table_name)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DisposableSingleObserver<DataUpdateTimestampEntity>() {
                                // Pairs the Firestore timestamp with the local row as first and
                                // second of the Pair.
                                @Override
                                public void onSuccess(DataUpdateTimestampEntity dataUpdateTimestampEntity) {
                                    Timber.i("Successfully fetched DataUpdateTimestampEntity from local db. Entity: %s",
                                            dataUpdateTimestampEntity);

                                    emitter.onSuccess(new Pair<>(timestampEntity, dataUpdateTimestampEntity));
                                }

                                // Turns a failed local read into a success with a null second. The
                                // next step then takes the refresh branch instead of failing the
                                // whole chain.
                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e, "Cannot fetch DataUpdateTimestampEntity from local db!");

                                    emitter.onSuccess(new Pair<>(timestampEntity, null));
                                }
                            }));
                })
                .flatMap(myDeviceDataUpdateTimestampsEntities -> {
                    // Only a missing Firestore timestamp (first) is treated as an error; a missing
                    // local one leads to a refresh.
                    if (myDeviceDataUpdateTimestampsEntities == null || myDeviceDataUpdateTimestampsEntities.first == null) {
                        return Single.error(new Throwable("Cannot compare timestamps!"));
                    } else if (myDeviceDataUpdateTimestampsEntities.second == null ||
                            myDeviceDataUpdateTimestampsEntities.first.parseUpdatedAt() >
                                    myDeviceDataUpdateTimestampsEntities.second.parseUpdatedAt()) {
                        // Example: first parsing to 200 and second to 150 refreshes. 150 against
                        // 200, or 150 against 150, skips, so a local value newer than the remote
                        // one never triggers a refresh.
                        Timber.i("my_device table should be refreshed!");

                        // Refresh order: fetch devices from Firestore, write them locally, bump
                        // the Firestore timestamp, read it back, and store that value locally.
                        // Afterwards both sides hold the same value, so later calls skip until the
                        // remote timestamp grows.
                        return myDevicesCloudFirestoreRepo.getKATANADevices()
                                .flatMap(katanaDeviceList -> {
                                    Timber.i("Successfully fetched my_devices from Cloud " +
                                            "Firestore db. Devices: %s", katanaDeviceList);

                                    return Single.fromObservable(myDevicesRepo.writeFreshMyDevices(katanaDeviceList));
                                })
                                .flatMap(myDevicesEntityList -> {
                                    Timber.i("Synchronize updated_at fields on Cloud Firestore " +
                                            "and local db.");

                                    return myDevicesCloudFirestoreRepo.updateMyDevicesUpdatedAtField();
                                })
                                .flatMap(b -> myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField())
                                .flatMap(dataUpdateTimestampEntity -> {
                                    Timber.i("Cloud Firestore db -> my_devices_updated_at field updated.");

                                    List<DataUpdateTimestampEntity> dataUpdateTimestampEntityList = new ArrayList<>();
                                    dataUpdateTimestampEntityList.add(dataUpdateTimestampEntity);

                                    return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(dataUpdateTimestampEntityList));
                                });
                    } else {
                        // The string carries no data; subscribers only need to see a success.
                        return Single.just("No need for updating local DB!");
                    }
                });
    }

    /**
     * Public entry point. A user who is not logged in gets the error from migrateMyDevices, and
     * FAILED_MIGRATION becomes an error here; the other two statuses hand off to their follow-up
     * chains.
     */
    public Single<Object> synchronizeMyDevices() {
        return migrateMyDevices()
                .flatMap(migration_status -> {
                    switch (migration_status) {
                        case SUCCESSFUL_MIGRATION:
                            Timber.i("my_devices migration was successful.");

                            return successfulMigration();

                        case ALREADY_MIGRATED:
                            Timber.i("my_devices already migrated.");

                            return alreadyMigrated();

                        default:
                            return Single.error(new Throwable("Failed to migrate my_devices!"));
                    }
                });
    }

    // Copies my_devices from the Realtime database to Cloud Firestore when Firestore has none yet
    private Single<MIGRATION_STATUS> migrateMyDevices() {
        return Single.create(emitter -> {
            // Everything below is scoped to users/{uid}. Without a current user the Single fails
            // immediately.
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

            if (currentUser != null) {
                FirebaseFirestore.getInstance().collection("users")
                        .document(currentUser.getUid())
                        .collection("my_devices")
                        .get()
                        .addOnCompleteListener(task -> {
                            // A failed Firestore read is reported as FAILED_MIGRATION. A successful
                            // read with a null result falls through to ALREADY_MIGRATED.
                            if (!task.isSuccessful()) {
                                Timber.e(task.getException(), "Unable to fetch my_devices from Cloud Firestore database.");

                                emitter.onSuccess(MIGRATION_STATUS.FAILED_MIGRATION);
                            } else if (task.getResult() != null && task.getResult().getDocuments().isEmpty()) {
                                Timber.i("There is no reference to my_devices collection " +
                                        "on Cloud Firestore database.");

                                FirebaseDatabase.getInstance().getReference()
                                        .child("users").child(currentUser.getUid())
                                        .child("my_devices")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // All device writes and the timestamp go into one
                                                // batch, so a commit stores either all of them or
                                                // none.
                                                WriteBatch batch = FirebaseFirestore.getInstance()
                                                        .batch();

                                                // Each Realtime Database child becomes a Firestore
                                                // document with the same key. A child that cannot be
                                                // mapped to KatanaDevice, or that has an empty key,
                                                // is skipped without failing the migration.
                                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                    KatanaDevice katanaDevice = snapshot.getValue(KatanaDevice.class);
                                                    String id = snapshot.getKey();

                                                    if (katanaDevice != null && !TextUtils.isEmpty(id)) {
                                                        DocumentReference documentReference = FirebaseFirestore.getInstance()
                                                                .collection("users")
                                                                .document(currentUser.getUid())
                                                                .collection("my_devices")
                                                                .document(id);

                                                        // set overwrites any existing document with the same
                                                        // ID.
                                                        batch.set(documentReference, katanaDevice.toCloudFirestoreMap());

                                                        Timber.d("Device with %s ID is ready to be sent.", id);
                                                    }
                                                }

                                                // The timestamp is written even when the Realtime
                                                // node had no children, so that successfulMigration
                                                // finds it for an account with no devices.
                                                Map<String, Object> updatedAt = new HashMap<>();
                                                updatedAt.put("my_devices_updated_at", FieldValue.serverTimestamp());

                                                // set without merge options replaces the whole
                                                // users/{uid} document with this one field.
                                                // FieldValue.serverTimestamp() is filled in by the
                                                // Firestore server when the batch is applied.
                                                batch.set(FirebaseFirestore.getInstance()
                                                        .collection("users")
                                                        .document(currentUser.getUid()), updatedAt);

                                                batch.commit().addOnCompleteListener(task -> {
                                                    if (task.isSuccessful()) {
                                                        Timber.i("my_devices migration completed.");

                                                        emitter.onSuccess(MIGRATION_STATUS.SUCCESSFUL_MIGRATION);
                                                    } else {
                                                        Timber.e(task.getException(), "Unable to set data to Cloud Firestore database.");

                                                        emitter.onSuccess(MIGRATION_STATUS.FAILED_MIGRATION);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                Timber.e("Unable to fetch data from Realtime database.");

                                                emitter.onSuccess(MIGRATION_STATUS.FAILED_MIGRATION);
                                            }
                                        });
                            } else {
                                // Reached when the collection already has documents, or when the
                                // result is null.
                                Timber.i("my_devices migrated already.");

                                emitter.onSuccess(MIGRATION_STATUS.ALREADY_MIGRATED);
                            }
                        });
            } else {
                Timber.i("User is not logged in.");

                // This is the only path in migrateMyDevices that fails the Single instead of
                // emitting a status.
                emitter.onError(new Exception("User is not logged in."));
            }
        });
    }

    /**
     * Firestore is updated first. Only after it reports true is the local entity loaded, merged
     * with updatedFields and written back. The last step copies the Firestore timestamp locally. A
     * false from Firestore stops the chain before any local change.
     */
    public Single<Object> updateKATANADevice(String deviceId, Map<String, Object> updatedFields) {
        return myDevicesCloudFirestoreRepo.updateKATANADevice(deviceId, updatedFields)
                .flatMap(b -> {
                    if (b) {
                        return myDevicesRepo.getMyDevice(deviceId);
                    } else {
                        return Single.error(new Throwable("Unable to update device on Cloud Firestore " +
                                "DB! Device ID: %s" + deviceId));
                    }
                })
                .flatMap(myDevicesEntity -> {
                    if (myDevicesEntity == null) {
                        // A missing local entity is replaced by a new one, so only the fields in
                        // updatedFields end up set on it.
                        myDevicesEntity = new MyDevicesEntity();
                    }

                    // The same map sent to Firestore is applied to the local entity, so both
                    // copies get the same field values without re-reading Firestore.
                    myDevicesEntity.updateEntityFromMap(updatedFields);

                    List<MyDevicesEntity> list = new ArrayList<>();
                    list.add(myDevicesEntity);

                    return Single.fromObservable(myDevicesRepo.writeFreshMyDevices(list));
                })
                .flatMap((list) -> {
                    // A null list from the local write is treated as a failed local update.
                    if (list != null) {
                        return myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField();
                    } else {
                        return Single.error(new Throwable("Unable to update local DB!"));
                    }
                })
                .flatMap(dataUpdateTimestampEntity -> {
                    if (dataUpdateTimestampEntity == null) {
                        return Single.error(new Throwable("Cannot fetch updated_at field from Cloud Firestore DB!"));
                    }

                    List<DataUpdateTimestampEntity> dataUpdateTimestampEntityList = new ArrayList<>();
                    dataUpdateTimestampEntityList.add(dataUpdateTimestampEntity);

                    return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(dataUpdateTimestampEntityList));
                });
    }

    /**
     * Reads the device from Firestore, makes sure it has a battery_status_id, and writes
     * battery_info to Firestore. It then re-reads the device and stores that copy locally, then
     * copies the Firestore timestamp locally.
     */
    public Single<Object> addBatteryInfo(String deviceId, String batteryLevel) {
        return myDevicesCloudFirestoreRepo.getKATANADevice(deviceId)
                .flatMap(myDevicesEntity -> {
                    String battery_status_id = myDevicesEntity.battery_status_id;

                    if (TextUtils.isEmpty(battery_status_id)) {
                        // An existing battery_status_id is reused. Otherwise push().getKey()
                        // creates a new unique key under "battery" on the client, without writing
                        // anything there.
                        battery_status_id = FirebaseDatabase.getInstance()
                                .getReference()
                                .child("battery")
                                .push()
                                .getKey();
                    }

                    Map<String, Object> updatedFields = new HashMap<>();

                    // battery_info is stored as a nested map holding the level and the status key,
                    // and replaces the whole battery_info value in the update.
                    Map<String, String> map = new HashMap<>();
                    map.put("battery_level", batteryLevel);
                    map.put("battery_status_id", battery_status_id);

                    updatedFields.put("battery_info", map);

                    // Called before the Firestore device update; its return value is not used, so
                    // the chain continues whatever it does.
                    FirebaseWrapper.addBatteryEntry(battery_status_id, batteryLevel, null);

                    return myDevicesCloudFirestoreRepo.updateKATANADevice(deviceId, updatedFields);
                })
                .flatMap(b -> {
                    if (b) {
                        // Unlike updateKATANADevice, the device is re-read from Firestore, so the
                        // local copy matches the full Firestore document rather than a locally
                        // merged one.
                        return myDevicesCloudFirestoreRepo.getKATANADevice(deviceId);
                    } else {
                        return Single.error(new Throwable("Unable to update device on Cloud Firestore " +
                                "DB! Device ID: %s" + deviceId));
                    }
                })
                .flatMap(myDevicesEntity -> {
                    List<MyDevicesEntity> list = new ArrayList<>();
                    list.add(myDevicesEntity);

                    return Single.fromObservable(myDevicesRepo.writeFreshMyDevices(list));
                })
                .flatMap((list) -> {
                    if (list != null) {
                        return myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField();
                    } else {
                        return Single.error(new Throwable("Unable to update local DB!"));
                    }
                })
                .flatMap(dataUpdateTimestampEntity -> {
                    if (dataUpdateTimestampEntity == null) {
                        return Single.error(new Throwable("Cannot fetch updated_at field from Cloud " +
                                "Firestore DB!"));
                    }

                    List<DataUpdateTimestampEntity> dataUpdateTimestampEntityList = new ArrayList<>();
                    dataUpdateTimestampEntityList.add(dataUpdateTimestampEntity);

                    return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(dataUpdateTimestampEntityList));
                });
    }

}
