/*
 * Backs the device screens with local and Cloud Firestore storage, and checks whether a wallet has
 * a newer version available. addKATANADevice and updateKATANADevice run the same ordered chain:
 * write to the cloud, write locally, read the cloud updated-at field, store that timestamp
 * locally, then publish the caller's statuses. Each chain brackets its work with startProgress and
 * stopProgress and adds its subscription to the composite disposable from BaseViewModel. Results
 * reach the UI through the single-event versionUrls and myDevicesStatus, and failures through
 * reportError.
 */
package com.galsario.aluma.views.my_devices;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.errors.ApiError;
import com.galsario.aluma.utils.helpers.Event;
import com.galsario.aluma.utils.helpers.SingleLiveEvent;
import com.google.firebase.firestore.FieldValue;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MyDevicesViewModel
        extends BaseViewModel {

    protected MyDevicesRepo myDevicesRepo;
    protected DataUpdateTimestampRepo dataUpdateTimestampRepo;
    protected MyDevicesCloudFirestoreRepo myDevicesCloudFirestoreRepo;
    protected CloudFirestoreRepo cloudFirestoreRepo;
    /**
     * Set only by fetchVersionUrl, on the main thread. A failure sets an empty list rather than
     * leaving the previous value.
     */
    private SingleLiveEvent<List<String>> versionUrls = new SingleLiveEvent<>();
    /**
     * Receives each status from the caller's list after a successful add or update.
     */
    private SingleLiveEvent<Const.MyDevicesStatus> myDevicesStatus = new SingleLiveEvent<>();

    /**
     * Each view model builds its own repository instances from the application.
     */
    public MyDevicesViewModel(Application application) {
        super(application);
        this.myDevicesRepo = new MyDevicesRepo(application);
        this.dataUpdateTimestampRepo = new DataUpdateTimestampRepo(application);
        this.myDevicesCloudFirestoreRepo = new MyDevicesCloudFirestoreRepo();
        this.cloudFirestoreRepo = new CloudFirestoreRepo(application);

    }

    public SingleLiveEvent<Const.MyDevicesStatus> getMyDevicesStatus() {
        return myDevicesStatus;
    }

    /**
     * Exposed as the concrete SingleLiveEvent so callers can use observeEvent, as the fragment
     * does.
     */
    public SingleLiveEvent<List<String>> getVersionUrls() {
        return versionUrls;
    }

    public LiveData<List<MyDevicesEntity>> getMyDevicesLiveData() {
        return myDevicesRepo.getLiveDataMyDevices();
    }

    public LiveData<MyDevicesEntity> getMyDeviceLiveData(String id) {
        return myDevicesRepo.getLiveDataMyDevice(id);
    }

    /**
     * Create a new device.
     *
     * @param id          - Device ID.
     * @param deviceName  - Device name.
     * @param device_type - Device type.
     * @param alarm_type  - Alarm type.
     * @param is_paired   - Whether device is paired.
     * @return - Map of a single device.
     */
    private Map<String, Object> createKATANADevice(String id, String deviceName, String device_type, int alarm_type, boolean is_paired) {
        // The same map is sent to Firestore and copied into the local entity, so both stores get
        // these keys. created_at holds a server-timestamp placeholder that Firestore replaces with
        // its own time on write.
        Map<String, Object> devices = new HashMap<>();
        devices.put("id", id);
        devices.put("alarm_type", alarm_type);
        devices.put("device_type", device_type);
        devices.put("is_paired", is_paired);
        devices.put("device_name", deviceName);
        devices.put("created_at", FieldValue.serverTimestamp());

        return devices;
    }

    /**
     * Add new device.
     *
     * @param status      - Statuses to publish once the device is stored.
     * @param id          - Device ID.
     * @param device_name - Device name.
     * @param device_type - Device type.
     * @param alarm_type  - Alarm type.
     * @param is_paired   - Whether device is paired or not.
     */
    public void addKATANADevice(List<Const.MyDevicesStatus> status, String id, String device_name, String device_type, int alarm_type, boolean is_paired) {
        // Progress stays on until the subscriber runs, which calls stopProgress on success and on
        // failure alike.
        startProgress();

        Map<String, Object> device = createKATANADevice(id, device_name, device_type, alarm_type, is_paired);

        getCompositeDisposable()
                .add(myDevicesCloudFirestoreRepo
                        .updateKATANADevice(id, device)
                        .flatMap((Function<Boolean, SingleSource<List<MyDevicesEntity>>>) updated -> {
                            // A false result from the cloud write becomes an error, so the local
                            // store is left untouched and the subscriber reports UPDATE_ERROR.
                            if (updated) {
                                MyDevicesEntity myDevicesEntity = new MyDevicesEntity();
                                myDevicesEntity.updateEntityFromMap(device);
                                List<MyDevicesEntity> myDevicesEntities = new ArrayList<>();
                                myDevicesEntities.add(myDevicesEntity);

                                // Single.fromObservable needs the write to emit exactly one item.
                                // An empty stream fails with NoSuchElementException and a second
                                // item with IllegalArgumentException, and both reach the error
                                // branch.
                                return Single.fromObservable(myDevicesRepo.writeFreshMyDevices(myDevicesEntities));
                            } else
                                return Single.error(new Throwable("Unable to update device on Cloud Firestore DB! Device ID: %s" + id));
                        })
                        .flatMap((Function<List<MyDevicesEntity>, SingleSource<DataUpdateTimestampEntity>>) writtenDevices -> {
                            if (writtenDevices != null) {
                                // The cloud updated-at value is read only after both the cloud and
                                // local device writes have succeeded.
                                return myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField();
                            } else
                                return Single.error(new Throwable("Unable to update local DB!"));
                        })
                        .flatMap((Function<DataUpdateTimestampEntity, SingleSource<List<DataUpdateTimestampEntity>>>) timestampEntity -> {
                            if (timestampEntity != null) {
                                List<DataUpdateTimestampEntity> timestamps = new ArrayList<>();
                                timestamps.add(timestampEntity);
                                // Stores the fetched timestamp as a one-item list; this write must
                                // also emit exactly one item.
                                return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(timestamps));
                            } else
                                return Single.error(new Throwable("Cannot fetch updated_at field from Cloud Firestore DB!"));
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((writtenTimestamps, throwable) -> {
                            // The subscriber gets either a result or a throwable. Any failure in
                            // the chain ends here as UPDATE_ERROR, and statuses are published only
                            // on success.
                            if (throwable != null) {
                                Timber.e(throwable);
                                reportError(new Event<>(ApiError.Create(ApiError.Error.UPDATE_ERROR)));
                            } else {
                                Timber.i(writtenTimestamps.toString());
                                setMyDevicesStatus(status);
                            }
                            stopProgress();
                        }));

    }

    /**
     * Same chain as addKATANADevice, except the local step merges the map into the device already
     * stored under id. Fields missing from the map keep their local values, while Firestore gets
     * the map as given.
     */
    public void updateKATANADevice(List<Const.MyDevicesStatus> status, String id, Map<String, Object> device) {
        startProgress();

        getCompositeDisposable()
                .add(myDevicesCloudFirestoreRepo
                        .updateKATANADevice(id, device)
                        .flatMap((Function<Boolean, SingleSource<MyDevicesEntity>>) updated -> {
                            if (updated) {
                                return myDevicesRepo.getMyDevice(id);
                            } else
                                return Single.error(new Throwable("Unable to update device on Cloud Firestore DB! Device ID: %s" + id));
                        })
                        .flatMap((Function<MyDevicesEntity, SingleSource<List<MyDevicesEntity>>>) myDevicesEntity -> {
                            // When no stored entity comes back, a fresh one is filled from the map
                            // alone, so it holds only the keys the caller passed.
                            if (myDevicesEntity == null) {
                                myDevicesEntity = new MyDevicesEntity();
                            }

                            myDevicesEntity.updateEntityFromMap(device);

                            List<MyDevicesEntity> myDevicesEntities = new ArrayList<>();
                            myDevicesEntities.add(myDevicesEntity);
                            return Single.fromObservable(myDevicesRepo.writeFreshMyDevices(myDevicesEntities));
                        })
                        .flatMap((Function<List<MyDevicesEntity>, SingleSource<DataUpdateTimestampEntity>>) myDevicesEntities -> {
                            if (myDevicesEntities != null) {
                                return myDevicesCloudFirestoreRepo.getMyDevicesUpdatedAtField();
                            } else
                                return Single.error(new Throwable("Unable to update local DB!"));
                        })
                        .flatMap((Function<DataUpdateTimestampEntity, SingleSource<List<DataUpdateTimestampEntity>>>) timestampEntity -> {
                            if (timestampEntity != null) {
                                List<DataUpdateTimestampEntity> timestamps = new ArrayList<>();
                                timestamps.add(timestampEntity);
                                return Single.fromObservable(dataUpdateTimestampRepo.writeFreshDataTimestamps(timestamps));
                            } else
                                return Single.error(new Throwable("Cannot fetch updated_at field from Cloud Firestore DB!"));
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((writtenTimestamps, throwable) -> {
                            if (throwable != null) {
                                Timber.e(throwable);
                                reportError(new Event<>(ApiError.Create(ApiError.Error.UPDATE_ERROR)));
                            } else {
                                Timber.i(writtenTimestamps.toString());
                                setMyDevicesStatus(status);
                            }
                            stopProgress();
                        }));

    }

    /**
     * Reached from the main-thread subscribers above, so setValue delivers each status at once in
     * list order. From a background thread, postValue is used, and LiveData then delivers only the
     * latest of the values posted before the main thread handles them. An empty list publishes
     * nothing.
     */
    private void setMyDevicesStatus(List<Const.MyDevicesStatus> status) {
        for (Const.MyDevicesStatus myDeviceStatus : status) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                myDevicesStatus.setValue(myDeviceStatus);
            } else {
                myDevicesStatus.postValue(myDeviceStatus);
            }
        }
    }

    /**
     * deviceId is looked up in the local store; the fragment passes its stored device name here.
     * Every run ends with versionUrls set on the main thread: to the fetched URLs, or to an empty
     * list when no newer version is known or after an error.
     */
    public void fetchVersionUrl(String deviceId) {
        startProgress();

        getCompositeDisposable()
                .add(myDevicesRepo
                        .getMyDevice(deviceId)
                        .flatMap((Function<MyDevicesEntity, SingleSource<List<String>>>) myDevicesEntity -> {
                            // URLs are fetched only when a latest version is stored and
                            // versionCompare ranks it above the device's version; otherwise the
                            // list is empty.
                            if (!Tools.getSharedPreferences(KatanaApp.getContext()).getCustomString("latest_wallet_version").isEmpty() &&
                                    Tools.versionCompare(Tools.getSharedPreferences(KatanaApp.getContext()).getCustomString("latest_wallet_version"), myDevicesEntity.version) > 0) {
                                return (cloudFirestoreRepo.fetchUrlsForNewVersion());
                            } else
                                return Single.just(new ArrayList<>());
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((urls, throwable) -> {
                            if (throwable != null) {
                                Timber.e(throwable);
                                // Errors from the local lookup and from the URL fetch both report
                                // SOMETHING_WENT_WRONG, unlike the UPDATE_ERROR used by the write
                                // chains.
                                reportError(new Event<>(ApiError.Create(ApiError.Error.SOMETHING_WENT_WRONG)));
                                versionUrls.setValue(new ArrayList<>());
                            } else {
                                Timber.i("Urls %s", urls);
                                versionUrls.setValue(urls);
                            }
                            stopProgress();
                        }));
    }
}
