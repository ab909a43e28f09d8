/*
 * Runs the onboarding screen's background work as Rx chains: device synchronization followed by a
 * timestamp fetch, remote user settings copied into local storage, and the repo's dropAndUpdateDBs
 * on login. Every chain is added to the base class's composite disposable and observed on the main
 * thread. The two sync calls bracket their work with startProgress and stopProgress. The unpair
 * result reaches the UI through the single-shot event returned by getStatusOfDeviceUnpairProcess
 * rather than through progress.
 */
package com.galsario.aluma.views.onboarding_steps.login_signup;

import android.app.Application;
import android.os.Looper;

import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.GeneralMyDevicesRepo;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.firedb.SettingsRepo;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.UserSettingsRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.helpers.SingleLiveEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class OnBoardingViewModel extends BaseViewModel {
    private GeneralMyDevicesRepo repo;
    private CloudFirestoreRepo cloudFirestoreRepo;
    private SettingsRepo settingsRemoteRepo;
    private UserSettingsRepo settingsLocalRepo;
    private SingleLiveEvent<Const.GeneralStatus> deviceUnpairProcessStatus = new SingleLiveEvent<>();

    /**
     * The device repo combines a local device store, a local timestamp store and a cloud store;
     * settings use separate remote and local repos.
     */
    public OnBoardingViewModel(Application application) {
        super(application);
        repo = new GeneralMyDevicesRepo(new MyDevicesRepo(application),
                new DataUpdateTimestampRepo(application),
                new MyDevicesCloudFirestoreRepo());
        cloudFirestoreRepo = new CloudFirestoreRepo(application);
        settingsRemoteRepo = new SettingsRepo();
        settingsLocalRepo = new UserSettingsRepo(getApplication());
    }

    /**
     * The timestamp fetch starts only after the device sync emits, so a failure in either step
     * skips the rest and arrives as error; the two-argument callback gets either a result or an
     * error, and stopProgress runs in both branches.
     */
    void synchronizeMyDevices() {
        startProgress();
        getCompositeDisposable().add(
                repo.synchronizeMyDevices()
                        .flatMap(ready -> cloudFirestoreRepo.fetchFreshDataTimestamps())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((list, error) -> {
                            if (error != null) {
                                Timber.i("Synchronization failed!");
                                Timber.e(error);
                            } else {
                                Timber.i("Synchronization done!");
                                Timber.i(list.toString());
                            }
                            stopProgress();
                        })
        );
    }

    public void synchronizeUserSettings() {
        startProgress();
        getCompositeDisposable().add(
                settingsRemoteRepo.getUserSettings()
                        .doOnNext(entity -> getCompositeDisposable().add(
                                settingsLocalRepo.writeFreshUserSettings(entity)
                                        .subscribe(written -> { }, writeError -> Timber.e(writeError))))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(entity -> {
                                    // Progress stops when the first entity arrives; the error
                                    // callback below stops it unconditionally, so a failing fetch
                                    // also ends the progress.
                                    if (entity != null) {
                                        Timber.i(entity.toString());
                                        stopProgress();
                                    }
                                },
                                error -> {
                                    if (error != null) {
                                        Timber.e(error);
                                    }
                                    stopProgress();
                                })
        );
    }

    SingleLiveEvent<Const.GeneralStatus> getStatusOfDeviceUnpairProcess() {
        return deviceUnpairProcessStatus;
    }

    /**
     * No progress is shown here; the outcome is reported only as SUCCESS or FAIL through the
     * status event.
     */
    void unpairFromKATANADevicesOnLogin() {
        Timber.d("unpairKATANADevicesAndContinueWithLogin");
        getCompositeDisposable().add(
                repo.dropAndUpdateDBs().observeOn(AndroidSchedulers.mainThread())
                        .subscribe((done, error) -> {
                            if (error != null) {
                                Timber.e(error);
                                postUnpairProcessStatus(Const.GeneralStatus.FAIL);
                            } else {
                                Timber.i(done.toString());
                                postUnpairProcessStatus(Const.GeneralStatus.SUCCESS);
                            }
                        })
        );
    }

    // setValue is only allowed on the main thread; postValue otherwise
    private void postUnpairProcessStatus(Const.GeneralStatus status) {
        // The chain already observes on the main thread, so the setValue branch is the usual one;
        // postValue covers a call made from any other thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            deviceUnpairProcessStatus.setValue(status);
        } else {
            deviceUnpairProcessStatus.postValue(status);
        }
    }
}
