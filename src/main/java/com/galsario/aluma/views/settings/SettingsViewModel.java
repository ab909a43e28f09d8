/*
 * Gives the settings screen access to the stored user settings and saves changes to two stores.
 * Reads come from UserSettingsRepo, either once through getUserSettingsRx or as LiveData.
 * updateUserSettings sends the entity to SettingsRepo first and writes it to the local store only
 * after that completes, with startProgress before the work and stopProgress after it.
 */
package com.galsario.aluma.views.settings;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.firedb.SettingsRepo;
import com.galsario.aluma.repositories.localdb.general_info.UserSettingsRepo;
import com.galsario.aluma.utils.errors.ApiError;
import com.galsario.aluma.utils.helpers.Event;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class SettingsViewModel extends BaseViewModel {

    private SettingsRepo settingsRemoteRepo;
    private UserSettingsRepo settingsLocalRepo;

    public SettingsViewModel(@NonNull Application application) {
        super(application);
        this.settingsRemoteRepo = new SettingsRepo();
        this.settingsLocalRepo = new UserSettingsRepo(getApplication());
    }

    public LiveData<UserSettingsEntity> getUserSettingsLiveData() {
        return settingsLocalRepo.getUserSettingsLiveData();
    }

    public Single<UserSettingsEntity> getUserSettingsRx() {
        return settingsLocalRepo.getUserSettings();
    }

    public void updateUserSettings(@NonNull UserSettingsEntity userSettingsEntity) {
        startProgress();
        // Every save uses this fixed id, whatever id the caller set, so only one settings record
        // is written.
        userSettingsEntity.setId("alarm_settings");
        getCompositeDisposable().add(
                /*
                 *
                 * Update RemoteDB.
                 *
                 * */
                settingsRemoteRepo.updateUserSettings(userSettingsEntity)
                        .andThen(
                                /*
                                 *
                                 * Update LocalDB.
                                 *
                                 * */
                                Single.fromObservable(settingsLocalRepo
                                        .writeFreshUserSettings(userSettingsEntity))
                        ).observeOn(AndroidSchedulers.mainThread())
                        .subscribe((savedEntity, throwable) -> {
                            if (throwable != null) {
                                Timber.e(throwable);
                                reportError(new Event<>(ApiError.Create(ApiError.Error.UPDATE_ERROR)));
                            } else {
                                Timber.i(savedEntity.toString());
                            }

                            // Runs on both paths, so each startProgress is matched by one
                            // stopProgress.
                            stopProgress();
                        }));
    }
}
