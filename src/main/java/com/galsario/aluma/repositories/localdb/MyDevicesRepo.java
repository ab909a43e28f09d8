/*
 * Keeps the local device list in the shared database. Blocking DAO calls are wrapped so they run
 * on the RxJava io scheduler, while LiveData queries are handed back exactly as the DAO returns
 * them. writeFreshMyDevices writes each usable entry and then reads the whole table back, so
 * subscribers get what is stored rather than what was passed in. Every method goes through the one
 * database instance fetched in the constructor.
 */
package com.galsario.aluma.repositories.localdb;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.MyDevicesEntity;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class MyDevicesRepo {

    private KATANADatabase database;

    public MyDevicesRepo(Application app) {
        database = KATANADatabase.getInstance(app);
    }

    /**
     * The write runs lazily and again on each subscription. A null list throws inside the callable
     * and reaches onError. Returning null at the end makes RxJava 2 signal a NullPointerException
     * instead of emitting a value.
     */
    public Observable<List<MyDevicesEntity>> writeFreshMyDevices(List<MyDevicesEntity> myDevicesEntities) {
        return Observable.fromCallable(() -> {
            Timber.i("writeFreshMyDevices");
            for (MyDevicesEntity md : myDevicesEntities) {
                // Null entries and entries with an empty id are skipped rather than written; for
                // example, a list of three where one id is blank writes two rows.
                if (md == null || TextUtils.isEmpty(md.id)) {
                    continue;
                }
                database.myDevicesDao().updateDevice(md);
                Timber.i("written to local db writeFreshMyDevices %s", md);
            }
            // Validate
            List<MyDevicesEntity> entities = database.myDevicesDao().getMyDevices();
            if (entities != null) {
                // The emitted list is the full table, so it can hold rows that were not in this
                // call's input.
                Timber.i("writeFreshMyDevices success data size: %s", entities.size());
                Timber.i("Data from local db: writeFreshMyDevices %s", entities.toString());
                return entities;
            } else {
                Timber.i("writeFreshMyDevices error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    public LiveData<List<MyDevicesEntity>> getLiveDataMyDevices() {
        return database.myDevicesDao().getLiveDataMyDevices();
    }

    public LiveData<MyDevicesEntity> getLiveDataMyDevice(String id) {
        return database.myDevicesDao().getLiveDataMyDevice(id);
    }

    public Single<Integer> deleteMyDevices() {
        return database.myDevicesDao().deleteMyDevices()
                .subscribeOn(Schedulers.io());
    }

    public Single<MyDevicesEntity> getMyDevice(String id) {
        return database.myDevicesDao().getMyDevice(id)
                .subscribeOn(Schedulers.io());
    }

    public Single<List<MyDevicesEntity>> getMyDevicesRx() {
        return database.myDevicesDao().getMyDevicesRx()
                .subscribeOn(Schedulers.io());
    }

    public Single<Integer> updateArcConnectionStatusLocally(String id, boolean isConnected) {
        return database.myDevicesDao().updateArcConnectionStatus(id, isConnected)
                .subscribeOn(Schedulers.io());
    }

    public Single<MyDevicesEntity> getPairedDevice() {
        return database.myDevicesDao().getPairedDevice("katana_arc", "katana_wallet")
                .subscribeOn(Schedulers.io());
    }

    /**
     * Despite the name, this emits the list itself rather than a boolean, so callers decide by
     * checking whether it is empty.
     */
    public Single<List<MyDevicesEntity>> isAnyDevicePaired() {
        return database.myDevicesDao().getPairedDevices()
                .subscribeOn(Schedulers.io());
    }
}
