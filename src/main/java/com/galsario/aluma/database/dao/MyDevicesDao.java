/*
 * Declares the data-access operations for device records held as MyDevicesEntity rows. Each read
 * comes in several forms: a blocking list, RxJava Single results, and LiveData that observers can
 * watch. The delete and status-update operations each return a Single of Integer.
 */
package com.galsario.aluma.database.dao;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.MyDevicesEntity;

import io.reactivex.Single;

import java.util.List;

public interface MyDevicesDao {

    void updateDevice(MyDevicesEntity myDevicesEntity);

    public Single<List<MyDevicesEntity>> getPairedDevices();

    public Single<List<MyDevicesEntity>> getMyDevicesRx();

    public List<MyDevicesEntity> getMyDevices();

    public LiveData<List<MyDevicesEntity>> getLiveDataMyDevices();

    public LiveData<MyDevicesEntity> getLiveDataMyDevice(String id);

    public Single<MyDevicesEntity> getPairedDevice(String firstDeviceType, String secondDeviceType);

    public Single<MyDevicesEntity> getMyDevice(String id);

    public Single<Integer> deleteMyDevices();

    public Single<Integer> updateArcConnectionStatus(String device_id, boolean status);

}
