/*
 * Serves the home screen's data: it exposes local device and subscription data as LiveData and
 * runs synchronizations of user settings and devices. Settings sync reads remotely, writes the
 * result locally, and reports on the main thread while driving the progress state. Device sync
 * delegates to GeneralMyDevicesRepo and only logs the outcome. getUserSettingsRx reads the local
 * store first and calls synchronizeUserSettings when that read fails.
 */
package com.galsario.aluma.views.home;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.GeneralMyDevicesRepo;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.firedb.SettingsRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.repositories.localdb.general_info.UserSettingsRepo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import timber.log.Timber;

public class MainViewModel extends BaseViewModel {

    /**
     * Wraps its own MyDevicesRepo, separate from myDevicesRepo below, together with the timestamp
     * and cloud repos used during synchronization.
     */
    private GeneralMyDevicesRepo repo;
    private MyDevicesRepo myDevicesRepo;

    private SettingsRepo settingsRemoteRepo;
    private UserSettingsRepo settingsLocalRepo;

    private SubscriptionsRepo subscriptionsRepo;

    public MainViewModel(Application application) {
        super(application);
        repo = new GeneralMyDevicesRepo(new MyDevicesRepo(application),
                new DataUpdateTimestampRepo(application),
                new MyDevicesCloudFirestoreRepo());

        myDevicesRepo = new MyDevicesRepo(application);
        subscriptionsRepo = new SubscriptionsRepo(application);

        settingsRemoteRepo = new SettingsRepo();
        settingsLocalRepo = new UserSettingsRepo(application);
    }

    /**
     * Reads only the local store; no synchronization starts here.
     */
    public LiveData<List<MyDevicesEntity>> getMyDevicesLiveData() {
        return myDevicesRepo.getLiveDataMyDevices();
    }

    public LiveData<List<SubscriptionEntity>> getSubscriptionsLiveData() {
        return subscriptionsRepo.getSubscriptionsLiveData();
    }

    // Falls back to fetching the settings remotely when none are stored locally.
    public void getUserSettingsRx() {
        // Any error from the local read starts the remote sync, not only a missing record, and a
        // successful read does nothing further.
        settingsLocalRepo.getUserSettings().subscribe(
                new DisposableSingleObserver<UserSettingsEntity>() {
                    @Override
                    public void onSuccess(UserSettingsEntity userSettingsEntity) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        synchronizeUserSettings();
                    }
                }
        );
    }

    public void synchronizeUserSettings() {
        // This progress start pairs with the stopProgress calls in the success and error branches below.
        startProgress();

        // flatMap starts the local write only after the remote read succeeds, and the subscriber
        // gets the entity the write returns; a failure in either step reaches the error branch,
        // which runs on the main thread. Adding the subscription to the composite disposable lets
        // it be disposed along with the view model's other subscriptions.
        getCompositeDisposable().add(
                settingsRemoteRepo.getUserSettings()
                        .flatMap(userSettingsEntity -> settingsLocalRepo.writeFreshUserSettings(userSettingsEntity))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userSettingsEntity -> {
                                    if (userSettingsEntity != null) {
                                        Timber.i(userSettingsEntity.toString());
                                        stopProgress();
                                    }
                                },
                                throwable -> {
                                    if (throwable != null) {
                                        Timber.e(throwable);
                                    }
                                    stopProgress();
                                })
        );
    }

    public void synchronizeMyDevices() {
        getCompositeDisposable().add(
                repo.synchronizeMyDevices()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((myDeviceEntities, throwable) -> {
                            // The two-argument subscribe gets one callback for both outcomes: on
                            // failure the throwable is set, and on success the list is set and the
                            // throwable is null, so the else branch can read the list.
                            if (throwable != null) {
                                Timber.i("Synchronization failed!");
                                Timber.e(throwable);
                            } else {
                                Timber.i("Synchronization done!");
                                Timber.i(myDeviceEntities.toString());
                            }
                        })
        );
    }

    /**
     * Looks up one device by this ID in the local store only.
     */
    public LiveData<MyDevicesEntity> getMyDeviceLiveData(String deviceID) {
        return myDevicesRepo.getLiveDataMyDevice(deviceID);
    }
}
