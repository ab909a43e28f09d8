/*
 * Shows a promotional subscription offer and runs its purchase through Play Billing. Once the view
 * model delivers the stored subscriptions, the entity whose promo_ids holds the saved
 * "id_for_promo" supplies the feature labels and accent colour, and only then does billing
 * connect. A ready client reads any existing subscription and queries the promo SKU for its price.
 * The enable button either buys that SKU or upgrades the current one. onPurchasesUpdated hands
 * each result to handlePurchase, which sends the receipt to the back-end, rewrites the local
 * subscription rows and acknowledges the purchase. The acknowledgement listener then leaves the
 * screen.
 */
package com.galsario.aluma.views.subscription;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.models.PurchaseData;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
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

/**
 * Passed as the BillingClient listener in setUpBilling, so results of both launchBillingFlow paths
 * come back through onPurchasesUpdated.
 */
public class PromoSubscriptionFragment extends BaseFragment implements PurchasesUpdatedListener {

    @BindView(R.id.rv_promo_features)
    RecyclerView rvPromoFeatures;
    @BindView(R.id.tv_top_title)
    TextView tvTopTitle;
    @BindView(R.id.tv_promo_price)
    TextView tvPromoPrice;
    @BindView(R.id.btn_enable_promo)
    Button btnEnablePromo;

    /**
     * Set only in getProductDetails' callback, and used by both purchase paths.
     */
    private SkuDetails details;
    private User me;
    private PromoSubscriptionAdapter adapter;
    private BillingClient billingClient;
    /**
     * Stays empty when no entity matches the promo id. The adapter then shows its 3-entry basic
     * feature set.
     */
    private List<String> subFeatures = new ArrayList<>();
    /**
     * Holds the entities delivered by the view model. handlePurchase updates their expiry and
     * active state and writes them back through subscriptionsRepo.
     */
    private List<SubscriptionEntity> subscriptionEntities = new ArrayList<>();
    private MyDevicesEntity pairedDeviceEntity;
    private SubscriptionsRepo subscriptionsRepo;
    private SubscriptionViewModel viewModel;
    /**
     * purchaseToken and activeSkuId come from the first existing subscription purchase.
     * activeSkuId being empty means there is none, and that choice decides both the purchase path
     * and the skip path.
     */
    private String purchaseToken = "";
    private String activeSkuId = "";
    /**
     * Starts as the store's formatted price and is then cut down to its numeric text. The same
     * value goes into the purchase-completed event.
     */
    private String price;
    private boolean isFromMain = false;

    /**
     * The values go into the arguments Bundle so that they survive recreation of the fragment.
     * onCreate reads them back under the same keys.
     */
    public static PromoSubscriptionFragment newInstance(User me, boolean isFromMain) {
        PromoSubscriptionFragment fragment = new PromoSubscriptionFragment();
        Bundle args = new Bundle();
        args.putParcelable("FireUser", me);
        args.putBoolean("IsFromMain", isFromMain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            me = getArguments().getParcelable("FireUser");
            isFromMain = getArguments().getBoolean("IsFromMain");
        }
        subscriptionsRepo = new SubscriptionsRepo(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View externalView = inflater.inflate(R.layout.fragment_promo_subscription, container, false);

        setUnbinder( ButterKnife.bind(this, externalView) );

        setUpRecyclerView();

        // The view model is scoped to the activity, so this fragment shares it with any other
        // fragment of the same activity.
        viewModel =
                new ViewModelProvider(getActivity()).get(SubscriptionViewModel.class);
        // This call starts the device load, and the result arrives through getPairedDevice.
        // handlePurchase reads pairedDeviceEntity.id, so this observer must have fired before a
        // purchase completes.
        viewModel.getPairedKATANADevice();
        viewModel.getPairedDevice()
                .observeEvent(getViewLifecycleOwner(), myDevicesEntity -> {
                    pairedDeviceEntity = myDevicesEntity;
                });

        // Only the result handling is moved to the main thread, where the views are touched. The
        // thread the query runs on is left to getSubscriptionsRx.
        viewModel.getSubscriptionsRx()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<SubscriptionEntity>>() {
                    @Override
                    public void onSuccess(List<SubscriptionEntity> subscriptionEntity) {
                        for (SubscriptionEntity s : subscriptionEntity) {
                            subscriptionEntities.addAll(subscriptionEntity);
                            // An entity matches when its promo_ids contains the stored
                            // "id_for_promo". Because of the break, the first match wins.
                            if ( s.getPromo_ids() != null && !s.getPromo_ids().isEmpty() && s.getPromo_ids().contains( Tools.getSharedPreferences(getActivity()).getCustomString("id_for_promo") ) ) {
                                subFeatures = s.getSub_features();
                                // Color.parseColor throws IllegalArgumentException for a colour
                                // string it can't read, for example anything other than forms such
                                // as "#RRGGBB".
                                tvTopTitle.setTextColor(ColorStateList.valueOf(Color.parseColor( s.getSub_color() )));
                                btnEnablePromo.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor( s.getSub_color() )));
                                break;
                            }
                        }
                        // Billing setup waits for the subscriptions, so the price query always
                        // follows the feature list. If the subscriptions fail, billing is never
                        // started.
                        adapter.setData(subFeatures);
                        setUpBilling();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                });

        return externalView;
    }

    private void setUpRecyclerView() {
        adapter = new PromoSubscriptionAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(getContext());

        rvPromoFeatures.setLayoutManager(manager);
        rvPromoFeatures.setAdapter(adapter);
    }

    private void setUpBilling() {
        // A client that is already connected is reused. Otherwise a new one is built, and Play
        // Billing requires enablePendingPurchases before build.
        if ( billingClient != null && billingClient.isReady() ) {
            fetchPurchaseData();
            getProductDetails();
        }else {
            billingClient = BillingClient.newBuilder(getActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            // startConnection is asynchronous. The purchase read and the price query run only when
            // setup reports OK, and any other code skips them without logging.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if ( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Timber.d("OK");
                        fetchPurchaseData();
                        getProductDetails();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnection is only reported here.
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "billing service disconnected");
                }
            });
        }
    }

    private void fetchPurchaseData() {
        // queryPurchases returns synchronously and covers only subscription purchases.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getPurchasesList() != null && result.getPurchasesList().size() != 0) {
            // only the first active purchase is taken
            for (Purchase purchase : result.getPurchasesList()) {
                purchaseToken = purchase.getPurchaseToken();
                activeSkuId = purchase.getSku();
                break;
            }
        }
    }

    private void getProductDetails() {
        MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("requesting_products");
        List<String> skuLists = new ArrayList<>();
        // Only one SKU is requested: the same stored promo id that picked the entity and its
        // features.
        skuLists.add( Tools.getSharedPreferences(getActivity()).getCustomString("id_for_promo") );

        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuLists).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), (billingResult, skuDetailsList) -> {
            Timber.d("Result Ok");
            Timber.d("SKU received %s", skuDetailsList);
            Timber.d("SKU local %s", skuLists);
            if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty() ) {
                // With one SKU requested the list normally holds one entry. If more came back, the
                // last one sets both details and price.
                for (SkuDetails skuDetails : skuDetailsList) {
                    details = skuDetails;
                    price = skuDetails.getPrice();
                }

                // strip the currency symbol in front of the amount
                for (char myChar : price.toCharArray()) {
                    // The price is cut at the first digit. For example "$4.49" becomes "4.49".
                    if ( Character.isDigit( myChar ) ) {
                        price = price.substring( price.indexOf(myChar) );
                        break;
                    }
                }

                // The price is rounded up to a whole amount and then lowered by one cent. Example:
                // 4.49 → ceil 5.0 → 4.99, and 5.00 → 5.0 → 4.99.
                double num = Math.ceil(Double.parseDouble(price))-0.01;

                // The displayed sign always comes from the dollar_sign resource, whatever the
                // store currency is.
                tvPromoPrice.setText( String.format( getString(R.string.promo_price_description), getString(R.string.dollar_sign), num ) );
            } else {
                RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "sku query error");
            }
        });
    }

    /**
     * setOldSku passes the current SKU and its token, so the billing flow replaces that
     * subscription instead of adding a second one. The result arrives in onPurchasesUpdated.
     */
    private void upgradeSubscription(SkuDetails sku, String skuOld, String purchaseToken) {
        MixpanelManager.SubscriptionEvents.userStartingPurchase(sku.getSku());
        MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("initiating_purchase");
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .setOldSku(skuOld, purchaseToken)
                .build();
        billingClient.launchBillingFlow(getActivity(), params);
    }

    private void handlePurchase(Purchase purchase) {
        // Any state other than PURCHASED falls through with no action, including a pending
        // purchase.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            MixpanelManager.SubscriptionEvents.purchaseCompleted(price, purchase.getSku());
            viewModel.updatePromotionalDeviceField( pairedDeviceEntity.id );
            // Clearing the stored promo id makes SubscriptionActivity's fragmentNavigation pick
            // the regular SubscriptionFragment from then on.
            Tools.getSharedPreferences(getActivity()).setCustomString("id_for_promo","");

            // send purchase data over to back-end
            JsonObject receipt = new JsonParser().parse( purchase.getOriginalJson() ).getAsJsonObject();
            // The body sent is {"data": <purchase JSON>, "signature": ..., "user_id": <Firebase
            // uid>}.
            JsonObject token = new JsonObject();
            token.add("data", receipt);
            token.addProperty("signature", purchase.getSignature());
            token.addProperty("user_id", FirebaseAuth.getInstance().getUid());

            // A purchase that is already acknowledged skips both the back-end call and the
            // acknowledgement, and is only logged.
            if (!purchase.isAcknowledged()) {
                showProgress();
                getCompositeDisposable().add(
                        RetrofitClient.getClient().sendPurchaseToken(token)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(result -> {
                                    Timber.d("SUCCESS");
                                    // The acknowledgement uses this purchase's token. It is sent
                                    // only after the back-end has answered and the local rows have
                                    // been rewritten.
                                    AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                                    // Each entity is checked against every returned PurchaseData.
                                    // A direct sub_id match takes the expiry and is active if that
                                    // expiry is later than now. A promo_ids match does the same
                                    // and also sets "user_has_promo_sub" when active. Any other
                                    // pairing sets the expiry to 0 and makes the entity inactive.
                                    for (int i = 0; i < subscriptionEntities.size(); i++) {
                                        SubscriptionEntity s = subscriptionEntities.get(i);
                                        for (PurchaseData data : result.getPurchaseData()) {
                                            Timber.i(data.getProductId());
                                            if (data.getProductId().equals(s.getSub_id())) {
                                                subscriptionEntities.get(i).setSub_expiration_date(data.expiryTimeMillis);
                                                if (data.expiryTimeMillis > System.currentTimeMillis()) {
                                                    subscriptionEntities.get(i).setSub_active(true);
                                                } else {
                                                    subscriptionEntities.get(i).setSub_active(false);
                                                }
                                            } else if ( s.getPromo_ids() != null && !s.getPromo_ids().contains( null ) && s.getPromo_ids().contains( data.getProductId() ) ) {
                                                subscriptionEntities.get(i).setSub_expiration_date(data.expiryTimeMillis);
                                                if (data.expiryTimeMillis > System.currentTimeMillis()) {
                                                    subscriptionEntities.get(i).setSub_active(true);
                                                    Tools.getSharedPreferences(getActivity()).setCustomBoolean("user_has_promo_sub",true);
                                                } else {
                                                    subscriptionEntities.get(i).setSub_active(false);
                                                }
                                            } else {
                                                subscriptionEntities.get(i).setSub_expiration_date( 0 );
                                                subscriptionEntities.get(i).setSub_active(false);
                                            }
                                        }
                                    }
                                    subscriptionsRepo.writeFreshSubscriptions( subscriptionEntities ).subscribe();
                                    // The listener then navigates. If the back-end call fails, the
                                    // error branch hides progress and the purchase is left
                                    // unacknowledged.
                                    billingClient.acknowledgePurchase(acknowledge, acknowledgePurchaseResponseListener);
                                }, error -> {
                                    Timber.d("FAILED");
                                    MixpanelManager.SubscriptionEvents.validateAppReceipt(error.toString());
                                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_ACKNOWLEDGEMENT_ERROR, error);
                                    hideProgress();
                                }));
            } else {
                Timber.d("Purchase acknowledged");
            }
        }
    }

    /**
     * hideProgress runs for every response code, so the progress shown in handlePurchase always
     * ends. Navigation happens only on OK.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
            Timber.d( "PURCHASE ACKNOWLEDGED" );
            // When opened from main, the host MainActivity goes home; otherwise the init step flow
            // continues.
            if ( isFromMain ) {
                ((MainActivity) getActivity()).goHome();
            } else {
                StepManager.getInstance().checkInitStep(getActivity());
            }
        } else {
            Timber.d( "PURCHASE NOT ACKNOWLEDGED %s", billingResult.getResponseCode() );
            MixpanelManager.SubscriptionEvents.inAppError( billingResult.getDebugMessage() );
            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "purchase not acknowledged");
        }
        hideProgress();
    };

    @OnClick(R.id.btn_enable_promo)
    public void subscribeToPromo() {
        // details is filled by getProductDetails' callback, so this expects the SKU query to have
        // succeeded first.
        MixpanelManager.SubscriptionEvents.userStartingPurchase(details.getSku());
        MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("initiating_purchase");
        // An existing subscription (activeSkuId not empty) is upgraded in place. Otherwise the
        // promo SKU is bought as a new subscription.
        if (!activeSkuId.isEmpty()) {
            upgradeSubscription( details, activeSkuId, purchaseToken );
        } else {
            // Launch the billing flow
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            billingClient.launchBillingFlow(getActivity(), params);
        }
    }

    @OnClick(R.id.btn_skip_promo)
    public void skipPromo() {
        // A user who already has a subscription records "skipped_promo", moves on to the next init
        // step and closes the activity. Anyone else is sent to the full SubscriptionFragment in
        // the same container, with true as its third argument.
        if (!activeSkuId.isEmpty()) {
            Tools.getSharedPreferences(getActivity()).setCustomBoolean("skipped_promo",true);
            StepManager.getInstance().checkInitStep(getActivity());
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, SubscriptionFragment.newInstance(me, isFromMain, true), SubscriptionFragment.class.toString())
                    .commit();
        }
    }

    @OnClick(R.id.btn_terms_service)
    public void goTermsAndService() {
        Tools.openURL(getActivity(), "https://www.app-vendor.example/terms-and-conditions/");
    }

    @OnClick(R.id.btn_privacy_policy)
    public void goPrivacyPolicy() {
        Tools.openURL(getActivity(), "https://www.app-vendor.example/privacy-policy/");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a non-null list handles each purchase. USER_CANCELED is only logged, and every
        // other code is reported to analytics and to the error logger.
        if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null ) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ) {
            Timber.d( "CANCELLED" );
        } else {
            Timber.d( "OTHER ERROR %s %s", billingResult.getResponseCode(), billingResult.getDebugMessage() );
            MixpanelManager.SubscriptionEvents.inAppError( billingResult.getDebugMessage() );
            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_PURCHASE_ERROR, billingResult.getDebugMessage());
        }
    }
}
