package com.galsario.aluma.database.dao.general_info;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;

import io.reactivex.Single;

/**
 * The user's settings row. getUserSettings returns null when none is stored, while
 * getUserSettingsRx errors instead.
 */
public interface UserSettingsDao {

    void addUserSettings(UserSettingsEntity settings);

    UserSettingsEntity getUserSettings();

    LiveData<UserSettingsEntity> getUserSettingsLiveData();

    Single<UserSettingsEntity> getUserSettingsRx();

    Single<Integer> deleteAllSettings();
}
