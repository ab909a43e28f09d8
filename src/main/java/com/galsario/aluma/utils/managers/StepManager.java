/*
 * Routes a signed-in user to the next onboarding or app screen. It decides from the cloud profile
 * and, when the account is not flagged active, from subscription state gathered from local
 * storage, Play Billing and a purchase-verification server. checkInitStep loads the profile, then
 * checkInitStepInner decides whether subscription state must be confirmed before checkSteps picks
 * a screen. On the subscription path, checkActiveSubs reads stored subscriptions and may fall back
 * to setUpBilling, which refreshes them and ends in checkSteps, directly or through
 * acknowledgePurchase. These methods share one singleton whose repositories, billing client,
 * disposable container and pending purchase token are set by earlier steps and read by later ones,
 * so checkActiveSubs must run before setUpBilling, and setUpBilling before acknowledgePurchase.
 */
package com.galsario.aluma.utils.managers;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.PurchaseData;
import com.galsario.aluma.models.SubscriptionResult;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.repositories.GeneralSubscriptionRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.PlanKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.galsario.aluma.views.additional_user_info.AdditionalUserInfoActivity;
import com.galsario.aluma.views.additional_user_info.AdditionalUserInfoDeviceActivity;
import com.galsario.aluma.views.main.MainActivity;
import com.galsario.aluma.views.my_profile.GeneralUserInfoActivity;
import com.galsario.aluma.views.onboarding_steps.login_signup.OnboardingActivity;
import com.galsario.aluma.views.onboarding_steps.summary.SummaryActivity;
import com.galsario.aluma.views.onboarding_steps.welcome.WelcomeActivity;
import com.galsario.aluma.views.splash.SplashActivity;
import com.galsario.aluma.views.subscription.SubscriptionActivity;
import com.galsario.aluma.views.verify_sms.VerifySmsActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StepManager {
    /**
     * Created eagerly and shared by every caller, so fields such as welcomeFinished keep their
     * values across activities for the life of the process.
     */
    private static StepManager INSTANCE = new StepManager();
    /**
     * Set by the setter or by checkSteps once the profile has a mobile number; while false,
     * checkSteps sends the user to the welcome screen before any other check.
     */
    private boolean welcomeFinished = false;
    /**
     * Only forwarded to the profile-details screen when the profile lacks a required field.
     */
    private Uri googleImageUri;
    /**
     * Replaced on each checkActiveSubs call; setUpBilling adds its whole subscription chain to it,
     * so it relies on checkActiveSubs having run first.
     */
    private CompositeDisposable disposable;
    /**
     * Built in setUpBilling and reused by acknowledgePurchase, which needs the same connected
     * client.
     */
    private BillingClient billingClient;
    /**
     * Created in checkActiveSubs and written to again inside the setUpBilling and
     * acknowledgePurchase callbacks.
     */
    private SubscriptionsRepo subscriptionsRepo;
    /**
     * Also created in checkActiveSubs; setUpBilling uses it for the Firestore catalogue, Play
     * purchases, SKU details and features.
     */
    private GeneralSubscriptionRepo generalSubscriptionRepo;
    /**
     * Holds the token of the last active but unacknowledged purchase met while merging
     * verification results; if several qualify, the last one processed wins, and
     * acknowledgePurchase acknowledges only that token.
     */
    private String purchaseToken ="";

    public static StepManager getInstance() {
        return INSTANCE;
    }

    private StepManager() {
    }

    public void setGoogleImageUri(Uri googleImageUri) {
        this.googleImageUri = googleImageUri;
    }

    public void setWelcomeFinished(boolean welcomeFinished) {
        this.welcomeFinished = welcomeFinished;
    }

    /**
     * Loads the current user's profile and routes from it, or reports the failure; how the failure
     * is reported depends on whether the app is in the foreground, since a dialog needs a visible
     * activity.
     */
    public void checkInitStep(Activity activity) {
        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User me) {
                // When the profile has no active phone id and this device's id can be read, the
                // wrapper records it on the profile before routing continues.
                if (me.active_phone_uuid == null && Tools.getDeviceId(activity) != null) {
                    FirebaseWrapper.updateDeviceId(me, activity);
                }
                checkInitStepInner(me, activity);
            }

            @Override
            public void onProfileFailed() {
                // Foreground case: a dialog whose only action logs out and reopens onboarding; the
                // top button has no label and an empty handler.
                if (KatanaApp.isAppInForeground) {
                    ErrorDialog.ShowEditDialog(
                            activity.getString(R.string.error_title),
                            activity.getString(R.string.unknown_error_something),
                            null, activity.getString(R.string.logout), new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {
                                }

                                @Override
                                public void onBottomButtonClick() {
                                    // Signing out first means onboarding starts without a session.
                                    FirebaseAuth.getInstance().signOut();
                                    OnboardingActivity.StartActivity(activity, true);
                                }
                            }, activity);
                } else {
                    // Background case: a high-importance notification on its own general-error
                    // channel is shown instead of the dialog.
                    Notification.Builder tempBuilder = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID);
                    tempBuilder.setContentTitle(activity.getString(R.string.error_title))
                            .setContentText(activity.getString(R.string.unknown_error_something))
                            .setPriority(1)
                            .setBigTextStyle(activity.getString(R.string.unknown_error_something))
                            .setChannelID(activity.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                            .setChannelName(activity.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                            .setChannelDescription("General error state tracking channel.")
                            .setChannelImportance(NotificationManager.IMPORTANCE_HIGH);
                    NotificationsManager.showNotification(activity, tempBuilder.build());
                }
            }
        });
    }

    /**
     * Chooses how subscription state is confirmed. An account flagged active counts as subscribed
     * outright; otherwise the feature-flag provider is asked whether the user has an acknowledged
     * subscription, and only if not does the longer check in checkActiveSubs run.
     */
    private void checkInitStepInner(User me, Activity activity) {
        if (!me.active)  {
            // Records the inactive flag in preferences before the asynchronous check; the else
            // branch stores true instead.
            Tools.getSharedPreferences(activity).setCustomBoolean("stripeSubscribed", false);
            FeatureFlagProvider.Companion.getInstance().isUserSubbedAndAcknowledged()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean isUserSubbedAndAcknowledged) {
                            // true routes with subscription checks on; false goes through stored
                            // and billing state first.
                            if (isUserSubbedAndAcknowledged) {
                                checkSteps(me, activity, true);
                            } else {
                                checkActiveSubs(activity, me);
                            }
                            // Disposing after the first value stops a later emission from routing
                            // the user a second time.
                            dispose();
                            onComplete();
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }else{
            Tools.getSharedPreferences(activity).setCustomBoolean("stripeSubscribed", true);
            checkSteps(me, activity, true);
        }
    }

    /**
     * Picks the first unmet step in a fixed order: welcome, required profile fields, SMS
     * verification, device setup, subscription gate, safe list, summary, phone match, then the
     * main screen. checkSubs false means no valid subscription was confirmed, which sends a user
     * who passed the first four steps to the subscription screen. Each branch starts the next
     * screen and finishes the activity, except the multiple-phone dialog, which waits for the
     * user's choice.
     */
    private void checkSteps(User me, Activity activity, boolean checkSubs) {
        // A saved mobile number shows the welcome steps were completed earlier, so the flag is set
        // and kept for later calls on this singleton.
        if (!welcomeFinished && !TextUtils.isEmpty(me.mobile_number)) {
            welcomeFinished = true;
        }
        if (!welcomeFinished) {
            WelcomeActivity.StartActivity(activity);
            activity.finish();
        } else if (me == null || TextUtils.isEmpty(me.first_name) || TextUtils.isEmpty(me.last_name) ||
                TextUtils.isEmpty(me.email) || TextUtils.isEmpty(me.mobile_number)) {
            // Builds a placeholder user holding only the signed-in email so the profile form can
            // be prefilled; if reading the email throws, the email stays unset.
            if (me == null) {
                me = new User();
                try {
                    me.email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
                } catch (Exception e) {
                }
            }
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideProgress();
            }
            GeneralUserInfoActivity.StartActivity(me, googleImageUri, activity);
            activity.finish();
        } else {
            // Reached only when first name, last name, email and mobile number are all present.
            Tools.getSharedPreferences(activity).setCustomString("lastDeviceName", me.last_device_name);
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideProgress();
            }
            Tools.getSharedPreferences(activity).setCustomString("MyName", me.full_name);
            MixpanelManager.setUserFullName(me.full_name);
            // Any value other than 1 counts as unverified. The summary flag set here makes the
            // summary screen appear before the main screen once the later steps pass.
            if (me.verify_sms != 1) {
                VerifySmsActivity.StartActivity(activity, me);
                Tools.getSharedPreferences(activity).setCustomBoolean("ShouldShowOnboardingSummary", true);
                MixpanelManager.OnboardingEvents.smsVerified();
                activity.finish();
            }
            else if(!Tools.getSharedPreferences(activity).getCustomBoolean("device_checked_signup")){
                AdditionalUserInfoDeviceActivity.StartActivity(activity, me, false);
                activity.finish();
            }
            else if (checkSubs && ((Tools.getSharedPreferences(activity).getCustomString("id_for_promo").isEmpty() || Tools.getSharedPreferences(activity).getCustomBoolean("user_has_promo_sub")) || Tools.getSharedPreferences(activity).getCustomBoolean("skipped_promo"))) {
                // With a null or empty safe list both checks are false, so the user is sent to add
                // safe-list contacts.
                if (!isSafeListValid(me) && !areBothAlertsAvailable(me)) {
                    AdditionalUserInfoActivity.StartActivity(activity,me, false);
                    Tools.getSharedPreferences(activity).setCustomBoolean("ShouldShowOnboardingSummary", true);
                    MixpanelManager.OnboardingEvents.safeListCompleted();
                    activity.finish();
                } else if (Tools.getSharedPreferences(activity).getCustomBoolean("ShouldShowOnboardingSummary")) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showProgress();
                    }
                    // A separate variable is needed because me is reassigned above and so cannot
                    // be captured by the callback.
                    User finalMe = me;
                    // The profile is fetched again so the summary shows data saved during the
                    // earlier steps; on failure the profile held here is shown instead.
                    FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
                        @Override
                        public void onProfileSuccess(User me) {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).hideProgress();
                            }
                            SummaryActivity.StartActivity(activity, me);
                            activity.finish();
                        }

                        @Override
                        public void onProfileFailed() {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).hideProgress();
                            }
                            SummaryActivity.StartActivity(activity, finalMe);
                            activity.finish();
                        }
                    });
                } else {
                    // The profile is bound to a different phone id, so the user chooses between
                    // signing out and taking over the account on this phone.
                    if (!Tools.getDeviceId(activity).equals(me.active_phone_uuid)) {
                        //multiple phones check
                        User finalMe1 = me;
                        ErrorDialog.ShowEditDialog(
                                activity.getString(R.string.multiple_phones_title),
                                activity.getString(R.string.continue_new_phone),
                                activity.getString(R.string.no),
                                activity.getString(R.string.yes), new ErrorDialog.ErrorDialogInteraction() {
                                    @Override
                                    public void onTopButtonClick() {
                                        // Top button ("no"): sign out and return to onboarding.
                                        FirebaseAuth.getInstance().signOut();
                                        OnboardingActivity.StartActivity(activity, false);
                                        activity.finish();
                                    }

                                    @Override
                                    public void onBottomButtonClick() {
                                        // Bottom button ("yes"): update the phone OS and device id
                                        // on the profile, then rerun the decision from
                                        // checkInitStepInner so subscription state is checked
                                        // again.
                                        FirebaseWrapper.updatePhoneOS(activity);
                                        FirebaseWrapper.updateDeviceId(finalMe1, activity);
                                        checkInitStepInner(finalMe1, activity);
                                    }
                                }, activity);
                    } else {
                        KatanaLogger.log(KatanaLogger.Type.DEBUG, "StepManager - checking if any device is paired.");
                        Application application = (Application) activity.getApplicationContext();
                        // The paired-devices query runs asynchronously; MainActivity starts right
                        // after subscribing and does not wait for the result.
                        new MyDevicesRepo(application).isAnyDevicePaired().observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                            @Override
                            public void onSuccess(List<MyDevicesEntity> myDevicesEntities) {
                                if (myDevicesEntities != null) {
                                    // The safety service is started only when at least one paired
                                    // device is stored; a null or empty list starts nothing.
                                    if (!myDevicesEntities.isEmpty()) {
                                        KatanaLogger.log(KatanaLogger.Type.DEBUG, "StepManager - starting KATANASafetyService.");
                                        ToolsServices.handleKATANASafetyService(activity.getBaseContext());
                                    }
                                }
                                // Releases the observer after its single result; onError does the
                                // same after logging.
                                dispose();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e);
                                dispose();
                            }
                        });
                        MainActivity.StartActivity(activity);
                        activity.finish();
                    }
                }
            } else {
                // Reached when checkSubs is false or the promo gate fails.
                SubscriptionActivity.StartActivity(activity);
                activity.finish();
            }
        }
    }


    /**
     * Valid means safe_list is set and getSafeListUsers has at least one contact.
     */
    private static boolean isSafeListValid(User user) {
        return user.safe_list != null && !user.getSafeListUsers().isEmpty();
    }


    /**
     * The two flags may come from different contacts, and one contact marked both panic and silent
     * also satisfies the check; a null safe_list gives false.
     */
    private static boolean areBothAlertsAvailable(User user) {  // Checking if the safe list has both a panic and a silent alert contact
        boolean isPanicAlertAvailable;
        boolean isSilentAlertAvailable;
        if (user.safe_list != null) {
            isPanicAlertAvailable = false;
            isSilentAlertAvailable = false;
            for (SafeListUser safeListUser : user.getSafeListUsers()) {
                if (safeListUser.is_panic) {
                    isPanicAlertAvailable = true;
                }
                if (safeListUser.is_silent) {
                    isSilentAlertAvailable = true;
                }
            }
        } else {
            isPanicAlertAvailable = false;
            isSilentAlertAvailable = false;
        }

        return isPanicAlertAvailable && isSilentAlertAvailable;
    }

    /**
     * Decides from stored subscriptions whether billing must be consulted. A stored subscription
     * counts as active only with a nonzero expiry at or after now and the acknowledged flag set;
     * an expiry an hour ahead that is not acknowledged counts as inactive. Any active entry routes
     * with checks on; otherwise setUpBilling refreshes state from Play and the server.
     */
    private void checkActiveSubs(Activity activity, User me){
        // Sets the fields setUpBilling depends on, so it must run before that call.
        disposable = new CompositeDisposable();
        subscriptionsRepo = new SubscriptionsRepo(KatanaApp.getContext());
        generalSubscriptionRepo = new GeneralSubscriptionRepo(subscriptionsRepo, new DataUpdateTimestampRepo((Application)activity.getApplicationContext()));


        subscriptionsRepo.getSubscriptionsRx().observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSingleObserver<List<SubscriptionEntity>>() {
            @Override
            public void onSuccess(final List<SubscriptionEntity> entities) {
                Timber.d("KatanaApp - getSubscriptionsRx onSuccess");
                boolean activePurchase = false;
                List<SubscriptionEntity> inactive = new ArrayList<>();
                for (SubscriptionEntity se : entities) {
                    if (se.getSub_expiration_date() != 0 && se.getSub_expiration_date() >= System.currentTimeMillis() && se.isSub_acknowledged()) {
                        Timber.d("Active sub detected");
                        activePurchase = true;
                    } else {
                        Timber.d("Sub not active");
                        // Entries failing the test are marked inactive and written back so stored
                        // state matches; the write's result is not awaited.
                        se.setSub_active(false);

                        inactive.add(se);
                    }
                }
                if (!inactive.isEmpty()) {
                    subscriptionsRepo.writeFreshSubscriptions(inactive).subscribe();
                }
                if(!activePurchase){
                    setUpBilling(me, activity);
                }
                else{
                    checkSteps(me, activity, true);
                }

            }

            @Override
            public void onError(Throwable e) {
                Timber.d(e);
            }
        });
    }

    /**
     * Connects a new billing client and builds one chain: the Firestore subscription catalogue is
     * zipped with the server's verification of every current Play purchase, results are merged
     * into the entities, which are saved, priced and labelled from SKU details, given features,
     * saved again and then used for routing.
     */
    private void setUpBilling(User me, Activity activity){
        billingClient = BillingClient.newBuilder(FacebookSdk.getApplicationContext())
                .enablePendingPurchases().setListener((billingResult, list) -> {}).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // billing OK
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.d("billing OK");

                    // zip waits for one value from each side; the purchase side ends in toList,
                    // which emits a list even with no purchases, so zip still emits then.
                    disposable.add(Observable.zip(
                            generalSubscriptionRepo.fetchSubscriptionsFromFirestore(),
                            generalSubscriptionRepo.queryPurchases(billingClient).flatMap(list -> {
                                        Timber.d("purchasesList: %s", list);
                                        List<JsonObject> requestsList = new ArrayList<>();
                                        for (Purchase purchase : list) {
                                            // Each request body carries the raw purchase JSON
                                            // under data, the Play signature and the Firebase uid.
                                            JsonObject purchaseDataJson = new JsonParser().parse(purchase.getOriginalJson()).getAsJsonObject();

                                            JsonObject requestBody = new JsonObject();
                                            requestBody.add("data", purchaseDataJson);
                                            requestBody.addProperty("signature", purchase.getSignature());
                                            requestBody.addProperty("user_id", FirebaseAuth.getInstance().getUid());

                                            requestsList.add(requestBody);
                                        }
                                        if (requestsList.isEmpty()) {
                                            return Observable.empty();
                                        } else {
                                            return Observable.fromIterable(requestsList);
                                        }
                                    }
                            ).flatMap(request -> {
                                Timber.d("request: %s", request);
                                // One server call per purchase; flatMap collects replies as they
                                // arrive, not necessarily in purchase order.
                                return RetrofitClient.getClient().sendPurchaseToken(request).toObservable();
                            }).toList().toObservable(),
                            (subscriptionEntities, subscriptionResultList) -> {

                                Timber.d("subscriptionEntities 1: %s", subscriptionEntities);
                                Timber.d("subscriptionResultList: %s", subscriptionResultList);

                                // Each catalogue entity is checked against every purchase record
                                // of every reply. A record matches on the entity's product id, or
                                // on the entity's promo_ids when that list is non-null and holds
                                // no null. A match copies the expiry; a future expiry marks the
                                // entity active and copies acknowledgement, keeping the token when
                                // unacknowledged, while a past expiry marks it inactive. Entities
                                // with no match keep their fetched values.
                                for (int i = 0; i < subscriptionEntities.size(); i++) {
                                    SubscriptionEntity subscription = subscriptionEntities.get(i);

                                    for (SubscriptionResult sr : subscriptionResultList) {
                                        List<PurchaseData> purchaseDataList = sr.getPurchaseData();

                                        for (PurchaseData purchaseData : purchaseDataList) {
                                            if (purchaseData.getProductId().equals(subscription.getSub_id())) {
                                                subscriptionEntities.get(i).setSub_expiration_date(purchaseData.expiryTimeMillis);
                                                if (purchaseData.expiryTimeMillis > System.currentTimeMillis()) {
                                                    subscriptionEntities.get(i).setSub_active(true);
                                                    if (purchaseData.acknowledged) {
                                                        subscriptionEntities.get(i).setSub_acknowledged(true);
                                                    } else {
                                                        subscriptionEntities.get(i).setSub_acknowledged(false);
                                                        purchaseToken = purchaseData.purchaseToken;
                                                    }
                                                } else {
                                                    subscriptionEntities.get(i).setSub_active(false);
                                                }
                                            } else if (subscription.getPromo_ids() != null && !subscription.getPromo_ids().contains(null) &&
                                                    subscription.getPromo_ids().contains(purchaseData.getProductId())) {
                                                subscriptionEntities.get(i).setSub_expiration_date(purchaseData.expiryTimeMillis);
                                                if (purchaseData.expiryTimeMillis > System.currentTimeMillis()) {
                                                    subscriptionEntities.get(i).setSub_active(true);
                                                    // A promo match also records that the user holds a
                                                    // promo subscription, which opens the promo gate in
                                                    // checkSteps.
                                                    Tools.getSharedPreferences(KatanaApp.getContext()).setCustomBoolean("user_has_promo_sub", true);
                                                    if (purchaseData.acknowledged) {
                                                        subscriptionEntities.get(i).setSub_acknowledged(true);
                                                    } else {
                                                        subscriptionEntities.get(i).setSub_acknowledged(false);
                                                        purchaseToken = purchaseData.purchaseToken;
                                                    }
                                                } else {
                                                    subscriptionEntities.get(i).setSub_active(false);
                                                }
                                            }
                                        }
                                    }
                                }

                                Timber.d("subscriptionEntities 2: %s", subscriptionEntities);
                                return subscriptionEntities;
                            })
                            .flatMap(entities -> subscriptionsRepo.writeFreshSubscriptions(entities))
                            .flatMap(entities -> {
                                Timber.d("ENTITIES2 %s", entities);

                                // A null or empty saved list ends the chain without emitting, so
                                // the final subscriber does not run.
                                if(entities == null || entities.isEmpty()){
                                    return Observable.empty();
                                }

                                List<String> subIds = new ArrayList<>();
                                for (SubscriptionEntity entity : entities) {
                                    subIds.add(entity.getSub_id());
                                }

                                // SKU details are requested for every saved entity's id; the
                                // combiner that follows pairs the result with those entities.
                                return generalSubscriptionRepo.skuDetailsList(subIds, billingClient);
                            }, (entities, skuDetails) -> {

                                Timber.d("ENTITIES3 %s", entities);
                                Timber.d("skuDetails %s", skuDetails);
                                for(int i =0; i< entities.size(); i++){
                                    SubscriptionEntity entity = entities.get(i);
                                    for(SkuDetails details: skuDetails){
                                        // A matching SKU copies its price, and the plan key is set
                                        // by comparing the store title with localized plan names,
                                        // ignoring case; the premier title maps to PREMIUM_PLUS,
                                        // and a title matching none leaves the key unchanged.
                                        if(entity.getSub_id().equals(details.getSku())){
                                            entity.setSub_price(details.getPrice());
                                            if(details.getTitle().equalsIgnoreCase(KatanaApp.getContext().getString(R.string.base))){
                                                entities.get(i).setSub_enum(PlanKey.BASE.toString());
                                            }else if(details.getTitle().equalsIgnoreCase(KatanaApp.getContext().getString(R.string.premium))){
                                                entities.get(i).setSub_enum(PlanKey.PREMIUM.toString());
                                            }else if(details.getTitle().equalsIgnoreCase(KatanaApp.getContext().getString(R.string.premier))){
                                                entities.get(i).setSub_enum(PlanKey.PREMIUM_PLUS.toString());
                                            }
                                        }
                                    }
                                }
                                return entities;
                            })
                            .flatMap(entities -> generalSubscriptionRepo.fetchSubscriptionFeatures(entities))
                            .flatMap(entities -> subscriptionsRepo.writeFreshSubscriptions(entities))
                            .subscribeOn(Schedulers.io())
                            .subscribe(entities -> {
                                Timber.d("subscriptionEntities 3: %s", entities);

                                // Each flag is set by any entity, so activity and acknowledgement
                                // can come from different subscriptions. Both true routes with
                                // checks on; active with nothing acknowledged triggers
                                // acknowledgePurchase; no active plan routes with checks off,
                                // reaching the subscription screen once the earlier steps pass.
                                boolean activePlan = false;
                                boolean acknowledgePlan = false;
                                for(SubscriptionEntity subscriptionEntity : entities){
                                    if(subscriptionEntity.isSub_active())
                                        activePlan = true;
                                    if(subscriptionEntity.isSub_acknowledged())
                                        acknowledgePlan = true;
                                }
                                if(activePlan&&acknowledgePlan) {
                                    checkSteps(me, activity, true);
                                } else if(activePlan){
                                    // Uses the token stored in the field during the merge step.
                                    acknowledgePurchase(purchaseToken, me, activity, entities);
                                } else{
                                    checkSteps(me, activity, false);
                                }
                            }, Timber::e));
                } else {
                    // billing setup failure
                    Timber.d("billing not ok :%s", billingResult.getResponseCode());
                    // Billing setup failed: a dialog informs the user, while routing continues
                    // immediately with checks off instead of waiting for the button.
                    ErrorDialog.ShowEditDialog(activity.getString(R.string.subscription_error), activity.getString(R.string.subscription_error_description),
                            activity.getString(R.string.ok) , null,
                            new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {
                                    // OK closes the activity only on the splash screen; elsewhere
                                    // the handler does nothing.
                                    if (activity instanceof SplashActivity){
                                        activity.finish();
                                    }
                                }

                                @Override
                                public void onBottomButtonClick() {

                                }
                            }, activity);
                    checkSteps(me, activity, false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; nothing here reconnects or routes.
                Timber.d("onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Confirms an active purchase with Play Billing. The outcome is recorded on the fresh
     * entities, and routing then continues either way.
     */
    private void acknowledgePurchase(String purchaseToken, User me, Activity activity, List<SubscriptionEntity> entities) {
        // Acknowledges the purchase identified by the token kept during the merge.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            // 0 is the value of BillingResponseCode.OK.
            if (billingResult.getResponseCode() == 0) {
                Timber.d("PURCHASE ACKNOWLEDGED");
                // On success, every active entity is marked acknowledged, not only the one behind
                // the token.
                for (SubscriptionEntity entity : entities) {
                    if (entity.isSub_active())
                        entity.setSub_acknowledged(true);
                }
            } else {
                // On failure, the error is sent to analytics and error logging, and active
                // entities are marked unacknowledged.
                Timber.d("PURCHASE NOT ACKNOWLEDGED %s", billingResult.getResponseCode());
                MixpanelManager.SubscriptionEvents.inAppError(billingResult.getDebugMessage());
                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "purchase not acknowledged");
                for (SubscriptionEntity entity : entities) {
                    if (entity.isSub_active())
                        entity.setSub_acknowledged(false);
                }
            }
            // The write is not awaited; checkSteps runs with checkSubs true even after a failed
            // acknowledgement, so only the promo state decides the subscription gate.
            subscriptionsRepo.writeFreshSubscriptions(entities).subscribe();
            checkSteps(me, activity, true);
        });
    }
}
