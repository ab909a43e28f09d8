/*
 * Keeps subscription records in the shared database and offers them as a one-shot Single, a
 * LiveData and a Flowable, plus a bulk delete. Writes go in as one batch call and are then read
 * back in full, so a subscriber receives the stored table rather than the input.
 */
package com.galsario.aluma.repositories.localdb.general_info;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class SubscriptionsRepo {

    private KATANADatabase database;

    public SubscriptionsRepo(Context context) {
        database = KATANADatabase.getInstance(context);
    }

    public Observable<List<SubscriptionEntity>> writeFreshSubscriptions(List<SubscriptionEntity> subscriptions) {
        return Observable.fromCallable(() -> {
            // A null or empty list skips the insert but still reads and emits the current table.
            // Nothing is deleted, so an empty refresh leaves earlier rows in place.
            if (subscriptions != null && !subscriptions.isEmpty()) {
                Timber.i("writeFreshSubscriptions");
                database.subscriptionsDao().addSubscriptions(subscriptions);
                Timber.i("written to local db writeFreshSubscriptions %s", subscriptions.toString());
            }
            // Validate
            List<SubscriptionEntity> subscriptionEntities = database.subscriptionsDao().getSubscriptions();
            // A null read-back returns null, which RxJava 2 turns into a NullPointerException
            // error rather than an emission.
            if (subscriptionEntities != null) {
                Timber.i("writeFreshSubscriptions success data size: %s", subscriptionEntities.size());
                Timber.i("Data from local db: writeFreshSubscriptions %s", subscriptionEntities.toString());
                return subscriptionEntities;
            } else {
                Timber.i("writeFreshSubscriptions error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    public Single<List<SubscriptionEntity>> getSubscriptionsRx() {
        return database.subscriptionsDao().getSubscriptionsRx()
                .subscribeOn(Schedulers.io());
    }

    public LiveData<List<SubscriptionEntity>> getSubscriptionsLiveData() {
        return database.subscriptionsDao().getLiveDataSubscriptions();
    }

    /**
     * The DAO builds the Flowable; only the subscription is moved to the io scheduler.
     */
    public Flowable<List<SubscriptionEntity>> getSubscriptionsFlowable() {
        return database.subscriptionsDao().getSubscriptionsFlowable()
                .subscribeOn(Schedulers.io());
    }

    /**
     * The Integer comes straight from the DAO delete.
     */
    public Single<Integer> deleteSubscriptions() {
        return database.subscriptionsDao().deleteAllSubscriptions()
                .subscribeOn(Schedulers.io());
    }
}
