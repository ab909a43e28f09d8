/*
 * Lets the user pick and buy a subscription plan through Google Play Billing. The fragment loads
 * stored subscription entities from the view model and uses their ids to start or reuse a
 * BillingClient and query SUBS product details. It folds the returned details into three
 * Subscriptions plans (premier, premium, base) for the plan list and sets the header labels. A tap
 * on a plan launches the billing flow, and onPurchasesUpdated passes each purchase to
 * handlePurchase, which sends the receipt to the server, updates and stores the entities' expiry
 * and active flags, and only then acknowledges the purchase; the acknowledgement listener
 * navigates on.
 */
package com.galsario.aluma.views.subscription;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.models.PurchaseData;
import com.galsario.aluma.models.Subscriptions;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.subscription.PlanKey;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SubscriptionFragment extends BaseFragment implements PurchasesUpdatedListener,
        SubscriptionPlansAdapter.SubscriptionListener {

    private BillingClient billingClient;
    /**
     * Product ids in the same order as subscriptionEntities. Both lists are rebuilt together in
     * getSubscriptionsData, and skuList is what the billing query asks for.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * Plans handed to the plans adapter, cleared and rebuilt on every product query.
     */
    private List<Subscriptions> subscriptions = new ArrayList<>();
    /**
     * Entities from local storage. getProductDetails writes price and plan key into them, and
     * handlePurchase writes expiry and active state before storing them again.
     */
    private List<SubscriptionEntity> subscriptionEntities = new ArrayList<>();
    private SubscriptionViewModel viewModel;
    private SubscriptionAdapter subscriptionAdapter;
    private SubscriptionPlansAdapter subscriptionPlansAdapter;
    private SubscriptionsRepo subscriptionsRepo;
    private User me;
    /**
     * Read from the arguments. It decides where the acknowledgement listener navigates and is
     * passed back to the promo screen.
     */
    private boolean isFromMain = false;
    /**
     * When true, the go-back button is shown.
     */
    private boolean isFromPromo = false;
    @BindView(R.id.tv_basic_plan) TextView tvBasicPlan;
    @BindView(R.id.tv_premium_plan) TextView tvPremiumPlan;
    @BindView(R.id.tv_premier_plan) TextView tvPremierPlan;
    @BindView(R.id.tv_please_subscribe) TextView tvPleaseSubscribe;
    @BindView(R.id.tv_top_title) TextView tvTopTitle;
    @BindView(R.id.rv_features) RecyclerView rvFeatures;
    @BindView(R.id.rv_subscription_plans) RecyclerView rvSubscriptionPlans;
    @BindView(R.id.btn_go_back) Button btnGoBack;

    /**
     * The product that onSubscribeClick launches the billing flow for.
     */
    SkuDetails skuDetails;
    /**
     * Price of the last tapped plan, kept so purchaseCompleted can report it once the purchase
     * comes back.
     */
    private String price = "";

    /**
     * The argument keys written here are the ones onCreate reads, so both must change together.
     */
    public static SubscriptionFragment newInstance(User user, boolean isFromMain, boolean isFromPromoCode){
        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("FireUser",user);
        bundle.putBoolean("IsFromMain",isFromMain);
        bundle.putBoolean("is_from_promo", isFromPromoCode);
        subscriptionFragment.setArguments(bundle);
        return subscriptionFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            me = getArguments().getParcelable("FireUser");
            isFromMain = getArguments().getBoolean("IsFromMain");
            isFromPromo = getArguments().getBoolean("is_from_promo");
        }
        // Scoped to this fragment rather than to its activity.
        viewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionsRepo = new SubscriptionsRepo(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        if (isFromPromo)
            btnGoBack.setVisibility(View.VISIBLE);
        // The data request starts before the adapters exist. Its result comes back through
        // observeOn on the main thread, which posts it, so setUpRecyclerView has run before any
        // adapter is used.
        getSubscriptionsData();
        setUpRecyclerView();
        return view;
    }

    private void setUpRecyclerView() {
        subscriptionAdapter = new SubscriptionAdapter();
        subscriptionPlansAdapter = new SubscriptionPlansAdapter(this);

        LinearLayoutManager featuresLayoutManager = new LinearLayoutManager(getContext());
        rvFeatures.setLayoutManager(featuresLayoutManager);
        rvFeatures.setAdapter(subscriptionAdapter);

        // Plans scroll sideways; features use the default vertical layout.
        LinearLayoutManager plansLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        rvSubscriptionPlans.setLayoutManager(plansLayoutManager);
        rvSubscriptionPlans.setAdapter(subscriptionPlansAdapter);
    }

    private void getSubscriptionsData() {
        viewModel.getSubscriptionsRx()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<SubscriptionEntity>>() {
                    @Override
                    public void onSuccess(List<SubscriptionEntity> subscriptionEntityList) {
                        // Both lists are cleared first so a repeat load does not append
                        // duplicates. Each entity then adds its sub_id to skuList.
                        skuList.clear();
                        subscriptionEntities.clear();
                        for (SubscriptionEntity subscriptionEntity: subscriptionEntityList) {
                            skuList.add(subscriptionEntity.getSub_id());
                            subscriptionEntities.add(subscriptionEntity);
                        }
                        // Billing starts only after the ids are known, since the product query
                        // needs them.
                        setUpBilling();

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    private void setUpBilling() {
        // A new client is built when none exists or the existing one is not ready, for example
        // after a disconnect. A ready client goes straight to the product query.
        if (billingClient == null || !billingClient.isReady()) {
            // Built on the application context with this fragment as the purchases listener, so
            // purchase results arrive in onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(KatanaApp.getContext())
                                         .enablePendingPurchases()
                                         .setListener(this)
                                         .build();

            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only an OK setup queries products; any other response code ends the flow
                    // here with nothing shown.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Timber.d("OK");
                        getProductDetails();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect is only reported. The next setUpBilling call sees a client that
                    // is not ready and builds a new one.
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "billing service disconnected");
                }
            });
        } else {
            getProductDetails();
        }
    }

    private void getProductDetails() {
        // Cleared before the asynchronous query so the plan list is rebuilt rather than appended
        // to.
        subscriptions.clear();
        MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("requesting_products");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(),
                        (billingResult, skuDetailsList) -> {
                            Timber.d("Result Ok");

                            Timber.d("SKU received %s", skuDetailsList);
                            Timber.d("SKU local %s", skuList);

                            // A result counts only when it is OK and holds at least one detail.
                            // Otherwise subscriptions stays empty and the error is reported, but
                            // the adapters below are still refreshed.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null
                                    && !skuDetailsList.isEmpty()) {

                                Subscriptions basePlan = new Subscriptions();
                                Subscriptions premiumPlan = new Subscriptions();
                                Subscriptions premierPlan = new Subscriptions();

                                // Each detail is used twice. First, the inner loop finds the
                                // stored entity with the same id and copies the Play price into
                                // it. It then compares the title, ignoring case, with the base,
                                // premium and premier strings to set that plan's header label and
                                // color, the plan's color and its PlanKey. A title matching none
                                // of them leaves the entity with only the new price.
                                for (SkuDetails skuDetail : skuDetailsList) {
                                    for (SubscriptionEntity entity: subscriptionEntities) {
                                        Timber.d("ENTITY %s", entity);
                                        if (entity.getSub_id().equals(skuDetail.getSku())) {
                                            entity.setSub_price(skuDetail.getPrice());
                                            Timber.d("DETAILS %s", skuDetail.getTitle());
                                            if (skuDetail.getTitle().equalsIgnoreCase(getString(R.string.base))) {
                                                tvBasicPlan.setText(entity.getSub_name());
                                                tvBasicPlan.setTextColor(Color.parseColor(entity.getSub_color()));
                                                basePlan.color = entity.getSub_color();
                                                entity.setSub_enum(PlanKey.BASE.toString());
                                            } else if (skuDetail.getTitle().equalsIgnoreCase(getString(R.string.premium))) {
                                                tvPremiumPlan.setText(entity.getSub_name());
                                                tvPremiumPlan.setTextColor(Color.parseColor(entity.getSub_color()));
                                                premiumPlan.color = entity.getSub_color();
                                                entity.setSub_enum(PlanKey.PREMIUM.toString());
                                            } else if (skuDetail.getTitle().equalsIgnoreCase(getString(R.string.premier))) {
                                                tvPremierPlan.setText(entity.getSub_name());
                                                tvPremierPlan.setTextColor(Color.parseColor(entity.getSub_color()));
                                                premierPlan.color = entity.getSub_color();
                                                entity.setSub_enum(PlanKey.PREMIUM_PLUS.toString());
                                            }
                                        }
                                    }

                                    // The same title test picks the plan object. Within it, an id
                                    // containing the lowercased monthly string fills the monthly
                                    // id and price, and any other id fills the yearly pair. So two
                                    // details with the base title, one id holding that string and
                                    // one not, fill both halves of basePlan.
                                    if (skuDetail.getTitle().equalsIgnoreCase(getString(R.string.base))) {
                                        basePlan.name = skuDetail.getTitle();

                                        if (skuDetail.getSku().contains(getString(R.string.monthly).toLowerCase())) {
                                            basePlan.id_monthly = skuDetail.getSku();
                                            basePlan.monthly_price = skuDetail.getPrice();
                                        } else {
                                            basePlan.id_yearly = skuDetail.getSku();
                                            basePlan.yearly_price = skuDetail.getPrice();
                                        }

                                    } else if (skuDetail.getTitle().equalsIgnoreCase(getString(R.string.premium))) {
                                        premiumPlan.name = skuDetail.getTitle();

                                        if (skuDetail.getSku().contains(getString(R.string.monthly).toLowerCase())) {
                                            premiumPlan.id_monthly = skuDetail.getSku();
                                            premiumPlan.monthly_price = skuDetail.getPrice();
                                        } else {
                                            premiumPlan.id_yearly = skuDetail.getSku();
                                            premiumPlan.yearly_price = skuDetail.getPrice();
                                        }

                                    } else if (skuDetail.getTitle().equalsIgnoreCase(getString(R.string.premier))) {
                                        premierPlan.name = skuDetail.getTitle();

                                        if (skuDetail.getSku().contains(getString(R.string.monthly).toLowerCase())) {
                                            premierPlan.id_monthly = skuDetail.getSku();
                                            premierPlan.monthly_price = skuDetail.getPrice();
                                        } else {
                                            premierPlan.id_yearly = skuDetail.getSku();
                                            premierPlan.yearly_price = skuDetail.getPrice();
                                        }
                                    }
                                }

                                // All three plans are added in this order, premier first, even if
                                // no detail matched one of them; such a plan keeps its initial
                                // values.
                                subscriptions.add(premierPlan);
                                subscriptions.add(premiumPlan);
                                subscriptions.add(basePlan);
                            } else {
                                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "sku query error");
                            }
                            // Runs after both success and failure. On failure, skuDetailsList is
                            // passed as received, which may be null or empty.
                            subscriptionAdapter.setData();
                            subscriptionPlansAdapter.setData(subscriptions, skuDetailsList);
                        });
    }

    /**
     * Launches the purchase sheet for the skuDetails field. The outcome arrives in
     * onPurchasesUpdated, as with a plan tap.
     */
    @OnClick(R.id.tv_please_subscribe)
    public void onSubscribeClick() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(getActivity(), flowParams);
    }

    @OnClick(R.id.btn_go_back)
    public void goBack() {
        // Replaces the content frame with the promo screen, passing the user and isFromMain along.
        // No back-stack entry is added, so back does not return here.
        getActivity().getSupportFragmentManager().beginTransaction().
                replace(R.id.content_frame, PromoSubscriptionFragment.newInstance(me, isFromMain), PromoSubscriptionFragment.class.toString()).
                commit();
    }

    private void handlePurchase(Purchase purchase) {

        // Only purchases in the PURCHASED state are processed; pending ones and any other state
        // get no handling here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // price is the one stored by the last onSubscriptionItemClicked, so it is still empty
            // if no plan was tapped in this fragment.
            MixpanelManager.SubscriptionEvents.purchaseCompleted(price, purchase.getSku());
            JsonObject original;
            original = new JsonParser().parse(purchase.getOriginalJson()).getAsJsonObject();
            // The server body wraps the Play receipt JSON under data, alongside the signature and
            // the signed-in Firebase user id.
            JsonObject data = new JsonObject();
            data.add("data", original);
            data.addProperty("signature", purchase.getSignature());
            data.addProperty("user_id", FirebaseAuth.getInstance().getUid());
            // Already acknowledged purchases are only logged, so server validation and entity
            // updates happen only for purchases still awaiting acknowledgement.
            if (!purchase.isAcknowledged()) {
                showProgress();
                // The request runs on the io scheduler and its result is handled on the main
                // thread. The progress shown here is hidden by the acknowledgement listener on
                // success or by the error handler on failure.
                getCompositeDisposable().add(RetrofitClient.getClient().sendPurchaseToken(data)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newSubscriptionData -> {

                            Timber.d("SUCCESS");
                            // Acknowledge the purchase if it hasn't already been acknowledged.

                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            // For each entity, the inner loop scans the returned purchase data.
                            // Every id that does not match sets expiry 0 and inactive, while a
                            // match sets the returned expiry and breaks, so a matching entry wins
                            // and an entity with no match ends at 0 and inactive. An empty
                            // purchase data list leaves the entities unchanged. For example, an
                            // expiry an hour ahead of now marks the entity active, and one an hour
                            // past marks it inactive.
                            for (int i = 0; i < subscriptionEntities.size(); i++) {
                                SubscriptionEntity entity = subscriptionEntities.get(i);

                                for (PurchaseData purchaseData: newSubscriptionData.getPurchaseData()) {

                                    if (purchaseData.getProductId().equals(entity.getSub_id())) {
                                        subscriptionEntities.get(i).setSub_expiration_date(purchaseData.expiryTimeMillis);

                                        if (purchaseData.expiryTimeMillis > System.currentTimeMillis()) {
                                            subscriptionEntities.get(i).setSub_active(true);
                                        } else {
                                            subscriptionEntities.get(i).setSub_active(false);
                                        }
                                        break;
                                    } else {
                                        subscriptionEntities.get(i).setSub_expiration_date(0);
                                        subscriptionEntities.get(i).setSub_active(false);
                                    }
                                }
                            }

                            // Stored without waiting for completion; acknowledgement follows at
                            // once.
                            subscriptionsRepo.writeFreshSubscriptions(subscriptionEntities)
                                    .subscribe();

                            // Acknowledgement is sent only after the server accepted the receipt.
                            // If the request fails, the purchase stays unacknowledged.
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        }, error -> {
                            Timber.d("FAILED");
                            MixpanelManager.SubscriptionEvents.validateAppReceipt(error.toString());
                            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_ACKNOWLEDGEMENT_ERROR, error);
                            hideProgress();
                        }));
            } else {
                Timber.d("Purchase acknowledged");
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        }
    }

    // Listener for purchases initiated
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list fails this test and, since it is not USER_CANCELED, falls to
        // the error branch below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // Each purchase is handled on its own, so one batch can start several server requests.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel is only logged, with no error report.
            Timber.d("CANCELLED");
        } else {
            // Handle any other error codes.
            Timber.d("OTHER ERROR %s %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            MixpanelManager.SubscriptionEvents.inAppError(billingResult.getDebugMessage());
            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_PURCHASE_ERROR, billingResult.getDebugMessage());
        }
    }

    // Purchase acknowledgement responses
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        // On success the user moves on: to home when opened from the main screen, otherwise to the
        // next setup step. isFromMain must only be true when the host activity is a MainActivity,
        // or the cast fails.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Timber.d("PURCHASE ACKNOWLEDGED");
            if (isFromMain)
                ((MainActivity) getActivity()).goHome();
            else
                StepManager.getInstance().checkInitStep(getActivity());
        } else {
            Timber.d("PURCHASE NOT ACKNOWLEDGED %s", billingResult.getResponseCode());
            MixpanelManager.SubscriptionEvents.inAppError(billingResult.getDebugMessage());
            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "purchase not acknowledged");
        }
        // Progress is hidden whatever the result, ending the spinner that handlePurchase showed.
        hideProgress();
    };

    @Override
    public void onSubscriptionItemClicked(SkuDetails skuDetails) {
        // Stored so handlePurchase can report this price when the purchase completes.
        price = skuDetails.getPrice();
        MixpanelManager.SubscriptionEvents.userStartingPurchase(skuDetails.getSku());
        MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("initiating_purchase");
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The result is delivered later to onPurchasesUpdated.
        billingClient.launchBillingFlow(getActivity(), flowParams);
    }
}
