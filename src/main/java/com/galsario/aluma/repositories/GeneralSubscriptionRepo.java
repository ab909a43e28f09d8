/*
 * Supplies subscription data for the app from three sources: product and feature documents in
 * Cloud Firestore, the Play billing client, and a backend reached through Retrofit.
 * fetchSubscriptionsFromFirestore builds two entities per product document from the monthly_id and
 * yearly_id fields. Its output is the input of fetchSubscriptionFeatures, which attaches feature
 * ID lists to those entities. Each Firestore failure path logs the failure to Timber, Mixpanel and
 * Rollbar, and deletes the local subscription timestamps before emitting an error. Purchases and
 * SKU details come from the billing client, purchase tokens go to the backend, and
 * getSubscriptionEntities streams what the local subscription store holds.
 */
package com.galsario.aluma.repositories;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.models.SubscriptionResult;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GeneralSubscriptionRepo {

    /**
     * Taken from FirebaseFirestore.getInstance() in the constructor rather than passed in, unlike
     * the two local repositories.
     */
    private FirebaseFirestore cloudFirestore;
    private SubscriptionsRepo subscriptionsRepo;
    private DataUpdateTimestampRepo dataUpdateTimestampRepo;


    public GeneralSubscriptionRepo(SubscriptionsRepo subscriptionsRepo, DataUpdateTimestampRepo dataUpdateTimestampRepo) {
        this.cloudFirestore = FirebaseFirestore.getInstance();
        this.subscriptionsRepo = subscriptionsRepo;
        this.dataUpdateTimestampRepo = dataUpdateTimestampRepo;
    }

    /**
     * Emits one list and never calls onComplete, so a subscriber waiting for completion keeps
     * waiting after the list arrives.
     */
    public Observable<List<SubscriptionEntity>> fetchSubscriptionsFromFirestore() {
        return Observable.create(emitter -> {
            Timber.i("fetchFreshSubscriptions");
            MixpanelManager.SubscriptionEvents.updateDatabase();
            cloudFirestore.collection("subscription_products")
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                Timber.i("fetchFreshSubscriptions success");
                                List<SubscriptionEntity> entities = new ArrayList<>();
                                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                    // Each product document yields two entities: one with
                                    // monthly_id as sub_id and one with yearly_id. Both share the
                                    // document's color and name. A product collection of 3
                                    // documents therefore gives 6 entities.
                                    SubscriptionEntity basic = new SubscriptionEntity();
                                    basic.setSub_color(document.get("color").toString());
                                    basic.setSub_id(document.get("monthly_id").toString());
                                    basic.setSub_name(document.get("name").toString());
                                    ArrayList promo_ids = (ArrayList) document.get("promo_ids");
                                    // promo_ids are attached only to an entity whose sub_id
                                    // contains "monthly". The yearly entity gets the same check,
                                    // so a yearly_id without that word gets no promo IDs.
                                    if (basic.getSub_id().contains("monthly")) {
                                        basic.setPromo_ids(promo_ids);
                                    }
                                    entities.add(basic);
                                    SubscriptionEntity premium = new SubscriptionEntity();
                                    premium.setSub_color(document.get("color").toString());
                                    premium.setSub_id(document.get("yearly_id").toString());
                                    premium.setSub_name(document.get("name").toString());
                                    if (premium.getSub_id().contains("monthly")) {
                                        premium.setPromo_ids(promo_ids);
                                    }
                                    entities.add(premium);
                                }
                                // No documents means an empty list, which is handled like a failed
                                // fetch and ends in an error.
                                if (!entities.isEmpty()) {
                                    emitter.onNext(entities);
                                } else {
                                    Timber.w("subscription list is empty");
                                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_FIRESTORE_FEATURE_FETCH_ERROR, "subscription list is empty");
                                    // Deleting the subscription timestamps here, and on the other
                                    // failure paths, keeps a failed fetch from being recorded
                                    // locally as up to date.
                                    dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                                    emitter.onError(new Exception("Error"));
                                }
                            } else {
                                Timber.w("fetchFreshSubscriptions success but result null");
                                MixpanelManager.SubscriptionEvents.firestoreFetchError();
                                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_FIRESTORE_PRODUCT_FETCH_ERROR, "fetchFreshSubscriptions success but result null");
                                dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                                emitter.onError(new Exception("Result is null"));
                            }

                        } else {
                            Timber.e("fetchFreshSubscriptions failed");
                            MixpanelManager.SubscriptionEvents.firestoreFetchError();
                            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_FIRESTORE_PRODUCT_FETCH_ERROR, "fetchFreshSubscriptions failed");
                            dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                            emitter.onError(new Exception("Fetch failed"));
                        }
                    });
        });
    }

    /**
     * Runs one features query per product document, ordered by "sort". A document id of "base"
     * fills the basic list, "premium" fills the premium list, and any other id fills the pro list.
     * Entities are matched by sub_id containing "basic", then "premium", otherwise pro. The one
     * emission follows the last completed features query.
     */
    public Observable<List<SubscriptionEntity>> fetchSubscriptionFeatures(List<SubscriptionEntity> entities) {
        return Observable.create(emitter -> {
            cloudFirestore.collection("subscription_products")
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                ArrayList<String> basicFeatures = new ArrayList<>();
                                ArrayList<String> premiumFeatures = new ArrayList<>();
                                ArrayList<String> proFeatures = new ArrayList<>();
                                // A one-element array, so the completion listeners can share and
                                // decrement a count. For 3 product documents it starts at 3, and
                                // only the third completed query reaches the matching code. With
                                // no product documents, no features query starts and nothing is
                                // emitted.
                                int[] pending = {task.getResult().getDocuments().size()};

                                for (QueryDocumentSnapshot snapshot : task.getResult()) {
                                    cloudFirestore.collection("subscription_products")
                                            .document(snapshot.getId()).collection("features").orderBy("sort")
                                            .get()
                                            .addOnCompleteListener(runnable -> {
                                                // Feature IDs are appended in each query's "sort"
                                                // order. Each product's IDs go to one of the three
                                                // lists shared by all listeners.
                                                for (DocumentSnapshot document : runnable.getResult().getDocuments()) {
                                                    if (snapshot.getId().equals("base")) {
                                                        basicFeatures.add(document.get("id").toString());
                                                    } else if (snapshot.getId().equals("premium")) {
                                                        premiumFeatures.add(document.get("id").toString());
                                                    } else {
                                                        proFeatures.add(document.get("id").toString());
                                                    }
                                                }
                                                // Every completion except the last returns here, so
                                                // the entities are matched and emitted once, after
                                                // all features queries finish.
                                                if (--pending[0] > 0) return;
                                                // An empty input list produces an error.
                                                if (!entities.isEmpty()) {
                                                    for (SubscriptionEntity entity : entities) {
                                                        // The checks run in order, so a sub_id containing
                                                        // both "basic" and "premium" is matched as basic.
                                                        // The same list object is passed to every entity
                                                        // that matches it.
                                                        if (entity.getSub_id().contains("basic")) {
                                                            entity.setSub_features(basicFeatures);
                                                        } else if (entity.getSub_id().contains("premium")) {
                                                            entity.setSub_features(premiumFeatures);
                                                        } else {
                                                            entity.setSub_features(proFeatures);
                                                        }
                                                    }
                                                    Timber.d("SUCCESS");
                                                    Timber.e("LIST %s", entities);
                                                    emitter.onNext(entities);
                                                } else {
                                                    Timber.w("subscription list is empty");
                                                    MixpanelManager.SubscriptionEvents.firestoreSubscriptionFeaturesFetchError(snapshot.getId());
                                                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_FIRESTORE_FEATURE_FETCH_ERROR, "subscription list is empty");
                                                    dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                                                    emitter.onError(new Exception("Error"));
                                                }
                                            });
                                }

                            } else {
                                Timber.w("fetchFreshSubscriptions success but result null");
                                MixpanelManager.SubscriptionEvents.firestoreFetchError();
                                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_FIRESTORE_PRODUCT_FETCH_ERROR, "fetchFreshSubscriptions success but result null");
                                dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                                emitter.onError(new Exception("Result is null"));
                            }

                        } else {
                            Timber.e("fetchFreshSubscriptions failed");
                            MixpanelManager.SubscriptionEvents.firestoreFetchError();
                            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_FIRESTORE_PRODUCT_FETCH_ERROR, "fetchFreshSubscriptions failed");
                            dataUpdateTimestampRepo.deleteSubscriptionsTimestamps();
                            emitter.onError(new Exception("Fetch failed"));
                        }
                    });
        });
    }


    public Observable<List<Purchase>> queryPurchases(BillingClient billingClient) {
        return Observable.create(emitter -> {
            // The purchases query runs synchronously inside create, on whichever thread
            // subscribes. It emits one list and then completes.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result.getPurchasesList() == null) {
                emitter.onError(new Exception("List is null"));
            } else {
                Timber.d("SUCCESS");
                emitter.onNext(result.getPurchasesList());
                emitter.onComplete();
            }
        });
    }


    public Observable<List<SkuDetails>> skuDetailsList(List<String> entities, BillingClient billingClient) {
        return Observable.create(emitter -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Asks the billing client only for subscription-type details of the given SKU IDs.
            params.setSkusList(entities).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    (responseCode, skuDetailsList) -> {
                        // A null or empty result is an error whatever the response code. A
                        // successful result emits once and does not complete.
                        if (skuDetailsList == null || skuDetailsList.size() == 0) {
                            emitter.onError(new Exception("Error fetching sku details"));
                        } else {
                            Timber.d("SUCCESS");
                            emitter.onNext(skuDetailsList);
                        }
                    });
        });
    }

    /**
     * Posts the purchase JSON to the backend. The network call is subscribed on the IO scheduler,
     * and the result is adapted to an Observable for the caller.
     */
    public Observable<SubscriptionResult> sendPurchaseData(JsonObject response) {
        return RetrofitClient.getClient()
                .sendPurchaseToken(response)
                .subscribeOn(Schedulers.io())
                .toObservable();
    }

    /**
     * Streams the local subscription store through its Flowable, adapted to an Observable so
     * callers match the other methods here.
     */
    public Observable<List<SubscriptionEntity>> getSubscriptionEntities() {
        return subscriptionsRepo.getSubscriptionsFlowable().toObservable();
    }



}
