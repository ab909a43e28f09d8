/*
 * Manages rows that record when each data set was last updated, keyed by string ids. Reads and
 * bulk writes come back as a Single or an Observable for callers to subscribe to. The named delete
 * methods start their own subscription at once and give the caller nothing back. Each named delete
 * removes one fixed key through the same DAO call that deleteUpdatedAtField exposes with a
 * caller-supplied key and a returned count.
 */
package com.galsario.aluma.repositories.localdb.general_info;

import android.app.Application;

import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.DataUpdateTimestampEntity;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class DataUpdateTimestampRepo {

    private KATANADatabase database;

    public DataUpdateTimestampRepo(Application app) {
        database = KATANADatabase.getInstance(app);
    }

    /**
     * Uses Single.create with no subscribeOn, so the DAO read runs on whichever thread subscribes.
     * An empty list still succeeds with size 0; only a null result takes the error path, with a
     * plain Throwable.
     */
    public Single<List<DataUpdateTimestampEntity>> getDataTimestamps() {
        return Single.create(emitter -> {
            List<DataUpdateTimestampEntity> entities = database.dataUpdateTimestampsDao().getEntities();
            if (entities != null) {
                Timber.i("getDataTimestamps success data size:%s", entities.size());
                emitter.onSuccess(entities);
            } else {
                Timber.i("getDataTimestamps error");
                emitter.onError(new Throwable("Local data timestamps are empty!"));
            }
        });
    }

    /**
     * Inserts row by row and then returns the full table, not just the rows passed in. A null list
     * throws inside the callable and reaches onError, and a null read-back becomes a
     * NullPointerException error under RxJava 2.
     */
    public Observable<List<DataUpdateTimestampEntity>> writeFreshDataTimestamps(List<DataUpdateTimestampEntity> timestamps) {
        return Observable.fromCallable(() -> {
            Timber.i("writeFreshDataTimestamps");
            for (DataUpdateTimestampEntity ts : timestamps) {
                database.dataUpdateTimestampsDao().addEntity(ts);
                Timber.i("written to local db writeFreshDataTimestamps %s", ts.toString());
            }
            // Validate
            List<DataUpdateTimestampEntity> timestampEntities = database.dataUpdateTimestampsDao().getEntities();
            if (timestampEntities != null) {
                Timber.i("writeFreshDataTimestamps success data size: %s", timestampEntities.size());
                Timber.i("Data from local db: writeFreshDataTimestamps %s", timestampEntities.toString());
                return timestampEntities;
            } else {
                Timber.i("writeFreshDataTimestamps error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fire-and-forget: the delete runs on the io scheduler and its result arrives on the main
     * thread. The observer disposes itself on success or error, so the deleted count and any
     * failure are discarded.
     */
    public void deleteAlarmSoundsTimestamps() {
        Single.fromCallable(() ->
                database.dataUpdateTimestampsDao().deleteDataTimestampEntity("alarm_sounds"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer o) {
                        // Disposing inside the callback releases the observer once its single
                        // result has arrived.
                        dispose();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dispose();
                    }
                });
    }

    /**
     * Same pattern for the user_settings key; callers cannot tell whether the row existed or
     * whether the delete failed.
     */
    public void deleteUserSettingsTimestamps() {
        Single.fromCallable(() ->
                database.dataUpdateTimestampsDao().deleteDataTimestampEntity("user_settings"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer o) {
                        dispose();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dispose();
                    }
                });
    }

    /**
     * Same fire-and-forget delete, for the "tutorial_screens" row. Errors are dropped after
     * disposal.
     */
    public void deleteTutorialTimestamps() {
        Single.fromCallable(() ->
                database.dataUpdateTimestampsDao().deleteDataTimestampEntity("tutorial_screens"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer o) {
                        dispose();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dispose();
                    }
                });
    }

    /**
     * Removes the crisis_centers key with the same self-disposing subscription.
     */
    public void deleteCrisisCentersTimestamps() {
        Single.fromCallable(() ->
                database.dataUpdateTimestampsDao().deleteDataTimestampEntity("crisis_centers"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer o) {
                        dispose();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dispose();
                    }
                });
    }

    /**
     * Removes the app_subscriptions key the same way; the call returns before the delete has run.
     */
    public void deleteSubscriptionsTimestamps() {
        Single.fromCallable(() ->
                database.dataUpdateTimestampsDao().deleteDataTimestampEntity("app_subscriptions"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer o) {
                        dispose();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dispose();
                    }
                });
    }

    /**
     * The DAO supplies the Single; only the subscription thread is set here.
     */
    public Single<DataUpdateTimestampEntity> getUpdatedAtField(String id) {
        return database.dataUpdateTimestampsDao().getUpdatedAtField(id)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike the named deletes, this waits until something subscribes and hands back the DAO's
     * Integer result so the caller can react to it.
     */
    public Single<Integer> deleteUpdatedAtField(String id) {
        return Single.fromCallable(() -> database.dataUpdateTimestampsDao().deleteDataTimestampEntity(id))
                .subscribeOn(Schedulers.io());
    }
}
