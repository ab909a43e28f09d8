/*
 * Declares storage and reads for subscription records. It offers insert of a list or of one
 * entity, a bulk delete returned as a Single of Integer, and reads as a blocking list, LiveData,
 * an RxJava Flowable or a Single.
 */
package com.galsario.aluma.database.dao.general_info;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

public interface SubscriptionsDao {

    public void addSubscriptions(List<SubscriptionEntity> subscription);

    public void addSubscription(SubscriptionEntity subscription);

    public Single<Integer> deleteAllSubscriptions();

    public List<SubscriptionEntity> getSubscriptions();

    public LiveData<List<SubscriptionEntity>> getLiveDataSubscriptions();

    public Flowable<List<SubscriptionEntity>> getSubscriptionsFlowable();

    public Single<List<SubscriptionEntity>> getSubscriptionsRx();
}
