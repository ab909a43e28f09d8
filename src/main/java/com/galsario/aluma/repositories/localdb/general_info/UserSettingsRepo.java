/*
 * Stores the single user-settings record and offers it as an Rx write with read-back, a LiveData,
 * a one-shot Single and a delete. Work wrapped in Rx runs on the io scheduler, while the LiveData
 * comes straight from the DAO.
 */
package com.galsario.aluma.repositories.localdb.general_info;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class UserSettingsRepo {

    private KATANADatabase database;

    public UserSettingsRepo(Context context) {
        database = KATANADatabase.getInstance(context);
    }

    /**
     * Writes the given settings, then emits what the DAO reads back rather than the argument. A
     * null argument fails inside the callable and reaches onError.
     */
    public Observable<UserSettingsEntity> writeFreshUserSettings(UserSettingsEntity settings) {
        return Observable.fromCallable(() -> {
            Timber.i("writeFreshUserSettings");
            database.userSettingsDao().addUserSettings(settings);
            Timber.i("written to local db writeFreshUserSettings %s", settings.toString());
            // Validate
            UserSettingsEntity userSettingsEntity = database.userSettingsDao().getUserSettings();
            // A null read returns null, which RxJava 2 reports as a NullPointerException error.
            if (userSettingsEntity != null) {
                Timber.i("Data from local db: writeFreshUserSettings %s", userSettingsEntity.toString());
                return userSettingsEntity;
            } else {
                Timber.i("writeFreshUserSettings error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    public LiveData<UserSettingsEntity> getUserSettingsLiveData() {
        return database.userSettingsDao().getUserSettingsLiveData();
    }

    public Single<UserSettingsEntity> getUserSettings() {
        return database.userSettingsDao().getUserSettingsRx()
                .subscribeOn(Schedulers.io());
    }

    public Single<Integer> deleteUserSettings() {
        return database.userSettingsDao().deleteAllSettings()
                .subscribeOn(Schedulers.io());
    }
}
