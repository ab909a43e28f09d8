/*
 * Keeps locally cached reference data in step with Cloud Firestore and Firebase Storage.
 * fetchFreshDataTimestamps compares each remote table's update stamp with the local one. For every
 * table that is newer or unknown locally, it starts a background refetch (alarm sound files,
 * crisis centers, tutorials, or the wallet firmware version) and writes the new stamps. When a
 * refetch fails or comes back empty, the table's local stamp is deleted through
 * DataUpdateTimestampRepo. The other public methods are one-shot Firestore reads and writes for
 * promotional devices, tutorial screen ordering and firmware download URLs.
 */
package com.galsario.aluma.repositories.firedb.general_info;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.extendables.BaseThrowable;
import com.galsario.aluma.models.PromotionalDevices;
import com.galsario.aluma.repositories.localdb.general_info.CrisisCentersRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.repositories.localdb.general_info.TutorialRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.errors.FirestoreErrors;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CloudFirestoreRepo {
    private Context mContext;
    private FirebaseFirestore cloudFirestore;
    private DataUpdateTimestampRepo dataUpdateTimestampRepo;
    private CrisisCentersRepo crisisCentersRepo;
    private TutorialRepo tutorialRepo;
    private SubscriptionsRepo subscriptionsRepo;

    public CloudFirestoreRepo(Application application) {
        // The application context is kept rather than the caller's context, so long-lived
        // Firestore, Storage and DownloadManager callbacks don't hold on to a screen.
        this.mContext = application.getApplicationContext();
        this.cloudFirestore = FirebaseFirestore.getInstance();
        this.tutorialRepo = new TutorialRepo(application);
        this.dataUpdateTimestampRepo = new DataUpdateTimestampRepo(application);
        this.crisisCentersRepo = new CrisisCentersRepo(application);
        this.subscriptionsRepo = new SubscriptionsRepo(application);

    }

    /**
     * Emits the local stamp list unchanged when nothing is newer. Otherwise it emits the value
     * produced by writing the newer stamps. It errors if the Firestore read fails or returns a
     * null result.
     */
    public Single<List<DataUpdateTimestampEntity>> fetchFreshDataTimestamps() {
        Timber.i("fetchFreshDataTimestamps");
        return dataUpdateTimestampRepo
                .getDataTimestamps()
                .flatMap(list -> Single.<Pair<List<DataUpdateTimestampEntity>, QuerySnapshot>>create(emitter -> {
                    Timber.i("fetchFreshDataTimestamps started");
                    cloudFirestore.collection("data_update_timestamps").get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                Timber.i("fetchFreshDataTimestamps success");
                                emitter.onSuccess(new Pair<>(list, task.getResult()));
                            } else {
                                Timber.w("fetchFreshDataTimestamps success but result null");
                                // A null result is still passed on as a success carrying null; the
                                // next step turns it into a SOMETHING_WENT_WRONG error.
                                emitter.onSuccess(new Pair<>(list, null));
                            }
                        } else {
                            Timber.e("fetchFreshDataTimestamps failed");
                            // Only the failure path checks disposal before signalling; the success
                            // paths above call onSuccess directly.
                            if (!emitter.isDisposed())
                                emitter.onError(
                                        task.getException()
                                                != null ? task.getException()
                                                : new Throwable(("Cloud Firestore failed - fetching data_timestamp_updates")));
                        }
                    });
                })).flatMap(pair -> {
                    // A null snapshot can only come from the success-with-null-result branch
                    // above.
                    if (pair.second == null) {
                        Timber.i("fetchFreshDataTimestamps something went wrong result is NULL");
                        return Single.error(
                                new BaseThrowable(FirestoreErrors.Create(FirestoreErrors.Error.SOMETHING_WENT_WRONG))
                        );
                    } else {
                        Timber.i("fetchFreshDataTimestamps Starting local and fresh data comparement.");
                        List<DataUpdateTimestampEntity> newForUpdateEntity = new ArrayList<>();

                        // Iterate all fresh entities.
                        for (DocumentSnapshot freshDataEntity : pair.second.getDocuments()) {

                            // Assign fresh data to entity.
                            DataUpdateTimestampEntity newEntity = new DataUpdateTimestampEntity();
                            // Remote documents are matched to local rows by this name field, not
                            // by document id.
                            newEntity.table_name = freshDataEntity.get("name", String.class);
                            // The Firestore Timestamp is stored as Date.toString() text. Both
                            // sides are then compared through parseUpdatedAt. A document without
                            // updated_at throws here, and the exception surfaces as this Single's
                            // error.
                            newEntity.updated_at = freshDataEntity.get("updated_at", Timestamp.class).toDate().toString();

                            // Starts as true so that a table with no local row is always queued.
                            boolean isForUpdate = true;

                            Timber.i("fetchFreshDataTimestamps fresh entity: %s", newEntity.toString());

                            // Check entity exists in local database.
                            for (DataUpdateTimestampEntity existingEntity : pair.first) {
                                // Names are matched case-insensitively, and the break means only
                                // the first matching local row is used.
                                if (newEntity.table_name.equalsIgnoreCase(existingEntity.table_name)) {
                                    Timber.i("fetchFreshDataTimestamps existing entity: %s", existingEntity.toString());
                                    // Only a strictly newer remote stamp queues an update. For
                                    // example, if local parses to 100, remote 100 is skipped and
                                    // remote 101 is queued.
                                    if (newEntity.parseUpdatedAt() <= existingEntity.parseUpdatedAt()) {
                                        isForUpdate = false;
                                    }
                                    // The newer stamp replaces this row rather than adding another.
                                    newEntity.id = existingEntity.id;

                                    break;
                                }
                            }

                            // If local entity ts is less than fresh entity ts - we need to update local version.
                            if (isForUpdate) {
                                Timber.i("fetchFreshDataTimestamps fresh entity should update local db.");
                                newForUpdateEntity.add(newEntity);
                            } else {
                                Timber.i("fetchFreshDataTimestamps local db entity up to date.");
                            }
                        }

                        // Nothing newer, so the local list is returned and no refetch or write
                        // happens.
                        if (newForUpdateEntity.isEmpty()) {
                            Timber.i("fetchFreshDataTimestamps local data already in sync");
                            return Single.just(pair.first);
                        }

                        /// Detect what was updated.
                        updatedFetchFreshCloudData(newForUpdateEntity);

                        Timber.i("fetchFreshDataTimestamps writing new data to local db");
                        /// Write new updated timestamps.
                        return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(newForUpdateEntity));
                    }
                }).subscribeOn(Schedulers.io());
    }


    /**
     * Fans the queued stamps out one by one, choosing the refetch to start from each stamp's
     * table_name.
     */
    private void updatedFetchFreshCloudData(List<DataUpdateTimestampEntity> freshEntities) {
        Observable
                .<DataUpdateTimestampEntity>create(emitter -> {
                    try {
                        for (DataUpdateTimestampEntity entity : freshEntities) {
                            emitter.onNext(entity);
                        }

                        emitter.onComplete();
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DataUpdateTimestampEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataUpdateTimestampEntity entity) {
                        Timber.i("updatedFetchFreshCloudData new entity: %s", entity.toString());

                        // This inner observable never emits or completes. It exists only to run
                        // the dispatch on the io scheduler, separately for each entity.
                        Observable.create(emitter -> {
                            // Matching here is exact and case-sensitive, unlike the comparison
                            // above. A table name not listed falls through and starts nothing.
                            switch (entity.table_name) {
                                case "alarm_sounds":
                                    Timber.i("updatedFetchFreshCloudData new entity table detected: %s", "alarm_sounds");
                                    // Alarm sounds are refetched from Firebase Storage, not
                                    // Firestore.
                                    downloadNeededAlarmSounds(mContext);
                                    break;
                                case "crisis_centers":
                                    Timber.i("updatedFetchFreshCloudData new entity table detected: %s", "crisis_centers");
                                    fetchFreshCrisisCenters();
                                    break;
                                case "tutorial_screens":
                                    Timber.i("updatedFetchFreshCloudData new entity table detected: %s", "tutorial_screens");
                                    fetchFreshTutorialCategoriesAndScreens();
                                    break;
                                case "wallet_firmware":
                                    Timber.i("updatedFetchFreshCloudData new entity table detected %s", "wallet_firmware");
                                    // For firmware, only the latest version string is fetched and
                                    // saved to preferences; the URLs are read later by
                                    // fetchUrlsForNewVersion.
                                    fetchLatestWalletFirestoreVersion();
                                    break;

                            }
                        }).subscribeOn(Schedulers.io()).subscribe();
                    }

                    // On an emission failure, stamps are cleared for user settings, tutorials,
                    // crisis centers and subscriptions, but not for alarm sounds or wallet
                    // firmware.
                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        dataUpdateTimestampRepo.deleteUserSettingsTimestamps();
                        dataUpdateTimestampRepo.deleteTutorialTimestamps();
                        dataUpdateTimestampRepo.deleteCrisisCentersTimestamps();
                        dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                    }

                    @Override
                    public void onComplete() {
                        Timber.i("fetching fresh updated data complete");
                    }
                });
    }

    /**
     * Reads the whole promotional_devices collection and emits the product_id of the first
     * document whose id equals deviceId and whose is_used is false. If no document matches, the
     * Single neither succeeds nor errors.
     */
    public Single<String> checkPromotionalDevice(String deviceId) {
        return Single.<String>create(emitter -> cloudFirestore.collection("promotional_devices").get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    // The unused check compares the stored value with Boolean false through
                    // equals, so it needs is_used present on every document scanned.
                    if (document.getId().equals(deviceId) && document.get("is_used").equals(false)) {
                        String productId = document.toObject(PromotionalDevices.class).getProduct_id();
                        emitter.onSuccess(productId);
                        break;
                    }
                }
            } else {
                emitter.onError(task.getException() != null ? task.getException() : new Throwable("Failed to fetch promotional devices!"));
            }
        })).subscribeOn(Schedulers.io());
    }

    /**
     * Sets is_used to true on the document whose id is deviceId and emits true once Firestore
     * confirms. A Firestore update on a missing document fails, and that failure is passed on as
     * the error.
     */
    public Single<Boolean> updatePromotionalDeviceUsedField(String deviceId) {
        return Single.<Boolean>create(emitter -> {
            cloudFirestore.collection("promotional_devices").document(deviceId).update("is_used", true).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    emitter.onSuccess(true);
                } else {
                    emitter.onError(task.getException() != null ? task.getException() : new Throwable("Failed to update promotional device!"));
                }
            });
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Replaces the cached crisis centers with the full remote collection. Each entity takes its
     * Firestore document id as its local id.
     */
    private void fetchFreshCrisisCenters() {
        Timber.i("fetchFreshCrisisCenters");
        cloudFirestore.collection("crisis_centers").get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    Timber.i("fetchFreshCrisisCenters success");
                    List<CrisisCentersEntity> entities = new ArrayList<>();

                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        CrisisCentersEntity entity = document.toObject(CrisisCentersEntity.class);
                        entity.setId(document.getId());
                        entities.add(entity);
                    }

                    // An empty collection is treated as a failure: nothing is written and the
                    // stamp is cleared.
                    if (entities.isEmpty()) {
                        Timber.w("writing data to crisis_centers table failed");
                        dataUpdateTimestampRepo.deleteCrisisCentersTimestamps();
                    } else {
                        Timber.w("writing data to crisis centers table %s", new Gson().toJson(entities));
                        // subscribe() with no handlers starts the write and ignores its outcome.
                        crisisCentersRepo.writeFreshCrisisCenters(entities).subscribe();
                    }
                } else {
                    Timber.w("fetchFreshCrisisCenters success but result null");
                    dataUpdateTimestampRepo.deleteCrisisCentersTimestamps();
                }
            } else {
                Timber.e("fetchFreshCrisisCenters failed");
                dataUpdateTimestampRepo.deleteCrisisCentersTimestamps();
            }
        });
    }

    /**
     * Loads tutorials in two levels. First, the categories are read ordered by sort and filtered
     * by is_available, and then written as one batch. Then each category document's screens
     * subcollection is fetched and written on its own.
     */
    public void fetchFreshTutorialCategoriesAndScreens() {
        cloudFirestore.collection("tutorial_screens").orderBy("sort").get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    Timber.i("fetchFreshTutorialScreens success");
                    List<TutorialCategoryEntity> categoryEntities = new ArrayList<>();

                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        TutorialCategoryEntity tutorialCategoryEntity = document.toObject(TutorialCategoryEntity.class);
                        // A null mapping or an unavailable category is dropped, and the remaining
                        // categories keep the query's sort order.
                        if (tutorialCategoryEntity != null && tutorialCategoryEntity.isIs_available()) {
                            tutorialCategoryEntity.setId(document.getId());
                            categoryEntities.add(tutorialCategoryEntity);
                        }
                    }

                    if (categoryEntities.isEmpty()) {
                        Timber.w("writing data to tutorials table failed");
                        dataUpdateTimestampRepo.deleteTutorialTimestamps();
                    } else {
                        Timber.w("writing data to tutorials table %s", new Gson().toJson(categoryEntities));
                        tutorialRepo.writeFreshTutorials(categoryEntities).subscribe();

                        // This loop covers every category document in the result, including
                        // unavailable ones. So screens are fetched even for categories left out of
                        // the written list.
                        for (QueryDocumentSnapshot documents : task.getResult()) {
                            cloudFirestore.collection("tutorial_screens")
                                    .document(documents.getId()).collection("screens")
                                    .orderBy("sort").get().addOnCompleteListener(result -> {
                                // Each category's screen query succeeds or fails on its own. One
                                // failure clears the tutorial stamp even if other categories'
                                // screens were written.
                                if (!result.isSuccessful() || result.getResult() == null) {
                                    Timber.e("fetchFreshTutorialScreens failed");
                                    dataUpdateTimestampRepo.deleteTutorialTimestamps();
                                    return;
                                }
                                List<TutorialScreenEntity> screenEntities = new ArrayList<>();

                                for (DocumentSnapshot document : result.getResult().getDocuments()) {
                                    TutorialScreenEntity tutorialScreenEntity = document.toObject(TutorialScreenEntity.class);
                                    if (tutorialScreenEntity != null && tutorialScreenEntity.isIs_available()) {
                                        tutorialScreenEntity.setId(document.getId());
                                        // Links the screen to its parent category by that
                                        // category's document id.
                                        tutorialScreenEntity.setTutorial_screen_id(documents.getId());
                                        // The document's own id field is kept separately from the
                                        // document id. fetchAndSortAllTutorialScreens matches
                                        // onboarding order against this value.
                                        tutorialScreenEntity.setFirestore_id(document.getString("id"));
                                        screenEntities.add(tutorialScreenEntity);
                                    }
                                }

                                // Any single category with no available screens also clears the
                                // whole tutorial stamp.
                                if (!screenEntities.isEmpty()) {
                                    Timber.w("writing data to tutorialsScreens table %s", new Gson().toJson(screenEntities));
                                    tutorialRepo.writeFreshTutorialScreens(screenEntities).subscribe();
                                } else {
                                    dataUpdateTimestampRepo.deleteTutorialTimestamps();
                                }
                            });
                        }
                    }
                } else {
                    Timber.w("fetchFreshTutorials success but result null");
                    dataUpdateTimestampRepo.deleteTutorialTimestamps();
                }
            } else {
                Timber.e("fetchFreshTutorials failed");
                dataUpdateTimestampRepo.deleteTutorialTimestamps();
            }
        });
    }

    /**
     * Reorders the given screens to follow onboarding_tutorials sorted by sort, matching each
     * document's id field against getFirestore_id. Screens with no matching document are dropped.
     * For example, documents ordered [b, a] with listOri [a, b, c] give [b, a]. An empty result is
     * an error.
     */
    public Single<List<TutorialScreenEntity>> fetchAndSortAllTutorialScreens(List<TutorialScreenEntity> listOri) {
        return Single.<List<TutorialScreenEntity>>create(emitter -> {
            cloudFirestore.collection("onboarding_tutorials").orderBy("sort").get().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    List<TutorialScreenEntity> listOfTutorialScreens = new ArrayList<>();
                    //Use the returned List from the callback for iteration and compare with existing list
                    for (DocumentSnapshot sortedTutorial : task.getResult()) {
                        // The scan is nested, so a screen matched by more than one onboarding
                        // document appears once per match.
                        for (TutorialScreenEntity tutorialScreen : listOri) {
                            if (sortedTutorial.get("id").equals(tutorialScreen.getFirestore_id()))
                                listOfTutorialScreens.add(tutorialScreen);
                        }
                    }
                    if (!listOfTutorialScreens.isEmpty()) {
                        Timber.i("LIST OF SORTED ENTITIES %s", listOfTutorialScreens);
                        emitter.onSuccess(listOfTutorialScreens);
                    } else {
                        // On this path the task succeeded, so getException is normally null and
                        // the generic message is used.
                        emitter.onError(task.getException() != null ? task.getException() : new Throwable("Failed to fetch sorted list of tutorials!"));
                    }
                } else {
                    emitter.onError(task.getException() != null ? task.getException() : new Throwable("Failed to fetch sorted list of tutorials!"));
                }
            });
        }).subscribeOn(Schedulers.io());
    }
    /**
     * Emits the URL list from the wallet_firmware document named by the latest_wallet_version
     * preference. That preference is written by fetchLatestWalletFirestoreVersion, and the read
     * errors when no Firebase user is signed in.
     */
    public Single<List<String>> fetchUrlsForNewVersion() {
        return Single.<List<String>>create(emitter -> {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                Timber.d("User logged in.");
                cloudFirestore.collection("wallet_firmware").
                        document(Tools.getSharedPreferences(KatanaApp.getContext()).getCustomString("latest_wallet_version")).get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // The urls field is cast to List<String> without checks on its
                                // element types.
                                List<String> urlList = (List<String>) task.getResult().get("urls");
                                Timber.i("Fetched URL %s:", urlList);
                                emitter.onSuccess(urlList);
                            } else {
                                Timber.w("Failed to fetch URL!");
                                emitter.onError(task.getException() != null ? task.getException() : new Throwable("Failed to fetch Url!"));
                            }
                        });
            } else {
                emitter.onError(new Throwable("User not logged in."));
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Copies the version field of data_update_timestamps/wallet_firmware into preferences. A
     * failure is only logged and no stamp is cleared.
     */
    public void fetchLatestWalletFirestoreVersion() {
        cloudFirestore.collection("data_update_timestamps").document("wallet_firmware").get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Tools.getSharedPreferences(KatanaApp.getContext()).setCustomString("latest_wallet_version", task.getResult().getString("version"));
            } else {
                Timber.e("Error fetching latest wallet version");
            }
        });
    }


    /**
     * Lists the alarm_sound_files folder in Firebase Storage. It downloads each file whose name is
     * not yet among the files in internal storage. The file names are read once, before the
     * listing starts.
     */
    public void downloadNeededAlarmSounds(Context context) {
        final List<String> alarmSoundFileNames = Tools.getAlarmSoundFileNamesFromInternalStorage(context);

        FirebaseStorage.getInstance()
                .getReference()
                .child("alarm_sound_files")
                .listAll()
                .addOnSuccessListener(taskSnapshot -> {
                    for (StorageReference item : taskSnapshot.getItems()) {
                        Timber.d("Item name: %s", item.getName());
                        // A file is skipped only when a local file with exactly the same name
                        // already exists.
                        if (alarmSoundFileNames.isEmpty() || !alarmSoundFileNames.contains(item.getName())) {
                            item
                                    .getDownloadUrl()
                                    .addOnSuccessListener(uri -> {
                                        Timber.d("Downloading %s file.", item.getName());
                                        Uri imgUri = Uri.parse(uri.toString());
                                        // Each missing file gets its own DownloadManager request,
                                        // and download progress is shown in the notification
                                        // shade.
                                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                        DownloadManager.Request request = new DownloadManager.Request(imgUri);

                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                                        // DownloadManager writes into the app's external files
                                        // directory. The completion receiver later moves the file
                                        // into internal storage.
                                        request.setDestinationInExternalFilesDir(context, "katana_alarms", item.getName());

                                        // The returned id is the only link between this request
                                        // and the completion broadcast.
                                        long downloadID = downloadManager.enqueue(request);

                                        // The receiver is registered after enqueue, so it waits on
                                        // this specific download id.
                                        registerOnDownloadCompleteReceiver(context, downloadID, item.getName());
                                    })
                                    .addOnFailureListener(exception -> {
                                        // A failure to resolve any one file's URL clears the alarm
                                        // sounds stamp and shows the error notification.
                                        dataUpdateTimestampRepo.deleteAlarmSoundsTimestamps();
                                        Timber.e(exception);
                                        downloadFailedNotification(context);
                                    });
                        }
                    }
                })
                .addOnFailureListener(exception -> {
                    dataUpdateTimestampRepo.deleteAlarmSoundsTimestamps();
                    Timber.e(exception);
                    downloadFailedNotification(context);
                });
    }

    /**
     * Registers one receiver per download. The receiver finishes the move from external to
     * internal storage when DownloadManager reports this id complete.
     */
    private void registerOnDownloadCompleteReceiver(Context context, final long downloadID, final String fileName) {
        Timber.e("Receiver for: %s", fileName);
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                String action = intent.getAction();
                Timber.e(action);
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the id in the
                    // extra must equal this receiver's id. The default of -1 never matches an id
                    // returned by enqueue.
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if (referenceId == downloadID) {
                        // Unregisters on its own completion only, whatever the outcome, so each
                        // receiver handles exactly one broadcast for its id.
                        ctxt.unregisterReceiver(this);
                        // The completion broadcast also fires for failed downloads, so the stored
                        // status is checked before moving anything.
                        if (!isDownloadSuccessful(ctxt, downloadID)) {
                            dataUpdateTimestampRepo.deleteAlarmSoundsTimestamps();
                            downloadFailedNotification(ctxt);
                            return;
                        }
                        final String alarmSoundFileFromExternalStorage = Tools.getAlarmSoundFilePathFromExternalStorage(ctxt, "katana_alarms", fileName);

                        // Files end up in filesDir/katana_alarms, the same subfolder name used on
                        // external storage.
                        final File alarmSoundLocalDir = new File(ctxt.getFilesDir().getAbsolutePath() + File.separator + "katana_alarms");
                        if (!alarmSoundLocalDir.exists()) {
                            // mkdir creates only this last folder; filesDir itself is expected to
                            // exist.
                            alarmSoundLocalDir.mkdir();
                        }

                        final File src = new File(alarmSoundFileFromExternalStorage);

                        Timber.i("Move file %s to directory %s.", src.getAbsolutePath(), alarmSoundLocalDir.getAbsolutePath());
                        Tools.moveFile(src, alarmSoundLocalDir);

                        /// Delete external files directory
                        ctxt.getExternalFilesDir("katana_alarms").delete();

                    }

                } else {
                    dataUpdateTimestampRepo.deleteAlarmSoundsTimestamps();
                    downloadFailedNotification(ctxt);
                }

            }
        };

        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns true only when DownloadManager still has a row for this id and its status column is
     * STATUS_SUCCESSFUL. A null cursor, an empty cursor or any other status gives false.
     */
    private boolean isDownloadSuccessful(Context context, long downloadID) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID));
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            // The cursor is closed in finally, so it is released on both the success and the
            // exception path.
            cursor.close();
        }
    }

    /**
     * Builds a high-importance notification on the general error channel and shows it through
     * NotificationsManager. Every alarm-download failure path in this class calls it.
     */
    private void downloadFailedNotification(Context context) {
        // All calls use the same GENERAL_ERROR_ID, so repeated failures are posted under one
        // notification id.
        Notification notification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                .setContentTitle(context.getString(R.string.error_warning))
                .setContentText(context.getString(R.string.alarm_sounds_being_downloaded))
                // High priority
                .setPriority(1)
                .setBigTextStyle(context.getString(R.string.alarm_sounds_being_downloaded))
                .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                .setChannelDescription("General error state tracking channel.")
                .setChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                .build();

        NotificationsManager.showNotification(context, notification);

    }

}
