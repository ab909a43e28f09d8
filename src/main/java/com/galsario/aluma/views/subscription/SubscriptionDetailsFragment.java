/*
 * Shows the user's current subscription and the other plans on offer, and runs Google Play Billing
 * purchases and plan changes from this screen. When the view is created, one value each for the
 * subscribed flag and the plan type is taken from the feature flag provider. Then the billing
 * client connects, the token and SKU of the first owned subscription are read, and stored
 * subscription entities are turned into plan rows for the details adapter together with the SKU
 * details Play returns. Tapping a row or the switch-to-yearly text launches a billing flow that
 * replaces the owned SKU. A completed, unacknowledged purchase is sent through the general repo,
 * the refreshed entities are written locally, and only then is it acknowledged; the
 * acknowledgement listener then rewrites the list loaded at startup with acknowledgement flags.
 */
package com.galsario.aluma.views.subscription;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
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
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.models.PurchaseData;
import com.galsario.aluma.models.Subscriptions;
import com.galsario.aluma.repositories.GeneralSubscriptionRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.PlanKey;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Serves as the billing client's purchase listener and as the details adapter's click listener, so
 * purchase results and plan row taps both arrive in this class.
 */
public class SubscriptionDetailsFragment extends BaseFragment
        implements PurchasesUpdatedListener, SubscriptionDetailsAdapter.SubscriptionListener {
  public static SubscriptionDetailsFragment newInstance() {
    return new SubscriptionDetailsFragment();
  }

  @BindView(R.id.rv_subscription_details)
  RecyclerView rvSubscriptionDetails;

  @BindView(R.id.tv_days_remaining)
  TextView tvDaysRemaining;

  @BindView(R.id.tv_auto_renewal_date)
  TextView tvAutoRenewalDate;

  @BindView(R.id.tv_switch_to_yearly)
  TextView tvSwitchPlanDuration;

  @BindView(R.id.btn_cancel_subscription)
  Button btnCancelSub;

  @BindView(R.id.cv_active_subscription)
  CardView cvActiveSubscription;

  @BindView(R.id.cv_stripe_subscription)
  CardView cvStripeSubscription;

  @BindView(R.id.rv_stripe_feature_list)
  RecyclerView rvStripeFeatureList;

  @BindView(R.id.tv_stripe_title)
  TextView tvStripeTitle;

  @BindView(R.id.tv_top_subscription_title)
  TextView tvTopTitle;

  @BindView(R.id.separator_2)
  View separator2;

  private GeneralSubscriptionRepo generalSubscriptionRepo;

  private BillingClient billingClient;

  private SubscriptionDetailsAdapter adapter;

  private SubscriptionViewModel viewModel;

  private SubscriptionAdapter featuresAdapter;

  private SubscriptionsRepo subscriptionsRepo;

  /**
   * Sent with the purchase-completed analytics event in handlePurchase.
   */
  private String price = "";
  /**
   * Set by the zip combiner in onCreateView just before setUpBilling reads it, and decides which
   * layout branch getSubscriptionData takes.
   */
  private boolean isSubscribed = false;
  /**
   * Plan type from the feature flag provider; it is null until the zip emits, and it picks which
   * alternative plans a subscribed user is offered.
   */
  private PlanKey subType;

  /**
   * Plan rows for the details adapter: two for a subscribed Play user, three for a user with no
   * subscription, rebuilt on every load.
   */
  private List<Subscriptions> subscriptionsList = new ArrayList<>();
  /**
   * Holds the entities from the last load; the acknowledgement listener updates their flags and
   * writes this same list back.
   */
  private List<SubscriptionEntity> subscriptionEntityList = new ArrayList<>();

  /**
   * Together with activeSkuId, filled from the first owned purchase and passed as the old SKU to
   * every billing flow; both stay empty when nothing is owned.
   */
  private String purchaseToken = "";
  private String activeSkuId = "";
  /**
   * Entity flagged active during the last load, read by the cancel and switch-to-yearly handlers;
   * until a load finds one it is a blank entity.
   */
  private SubscriptionEntity activeSub = new SubscriptionEntity();

  /**
   * Used only to hand the latest SKU query result to the adapter, and cleared right after that
   * call.
   */
  private List<SkuDetails> skuDetails = new ArrayList<>();

  // keeps all fetched sku details so the switch to yearly button can find
  // the yearly plan matching the active monthly plan
  private List<SkuDetails> detailsForMonthly = new ArrayList<>();

  /**
   * Ids of every loaded entity in load order; this is the query list sent to Play for SKU details.
   */
  private List<String> skuList = new ArrayList<>();

  /**
   * On success every active entity is marked acknowledged and every other one not acknowledged; on
   * failure only active entities are marked not acknowledged and the rest keep their flags. Both
   * outcomes then write the whole list and close the progress overlay.
   */
  private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
      result -> {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Timber.d("PURCHASE ACKNOWLEDGED");
          for (SubscriptionEntity e : subscriptionEntityList) {
            if (e.isSub_active()) {
              e.setSub_acknowledged(true);
            } else {
              e.setSub_acknowledged(false);
            }
          }
        } else {
          Timber.d("PURCHASE NOT ACKNOWLEDGED %s", result.getResponseCode());
          MixpanelManager.SubscriptionEvents.inAppError(result.getDebugMessage());
          RollbarLogger.logErrorEvent(
              RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "purchase not acknowledged");
          for (SubscriptionEntity e : subscriptionEntityList) {
            if (e.isSub_active()) {
              e.setSub_acknowledged(false);
            }
          }
        }

        // The write is subscribed to directly, outside the composite disposable, and its result is
        // not observed.
        subscriptionsRepo.writeFreshSubscriptions(subscriptionEntityList).subscribe();
        Timber.e("LIST %s", subscriptionEntityList);

        // Closes the overlay that handlePurchase opened before sending the purchase data.
        hideProgress();
      };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Scoped to this fragment, so the same view model instance is returned again while the
    // fragment lives.
    viewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
    subscriptionsRepo = new SubscriptionsRepo(getActivity());
    // The general repo gets the same SubscriptionsRepo instance this fragment writes through, plus
    // a timestamp repo built on the application context.
    generalSubscriptionRepo =
        new GeneralSubscriptionRepo(
            subscriptionsRepo,
            new DataUpdateTimestampRepo((Application) getActivity().getApplicationContext()));
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentRootView = inflater.inflate(R.layout.fragment_subscription_details, container, false);
    // Views must be bound here before setUpRecyclerView and before any callback below touches
    // them.
    setUnbinder(ButterKnife.bind(this, fragmentRootView));

    // Zip pairs the first value of each flag stream; the combiner stores both into fields as a
    // side effect and its emitted true is ignored. The flags are read on the io scheduler and
    // billing setup runs on the main thread.
    getCompositeDisposable().add(Observable.zip(FeatureFlagProvider.Companion.getInstance().isUserSubscribed(),
            FeatureFlagProvider.Companion.getInstance().getUserSubType(),
            (isSubscribed, userSubType) -> {
              this.isSubscribed = isSubscribed;
              this.subType = userSubType;
              return true;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(b -> {
              MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery("is_user_subscribed");
              // Uses the field the combiner has just set, not the lambda parameter.
              setUpBilling(isSubscribed);
            }));
    // Runs synchronously, while the zip result is delivered later through the main-thread
    // scheduler, so both adapters exist before plan data can arrive.
    setUpRecyclerView();
    return fragmentRootView;
  }

  /**
   * The details adapter gets this fragment as its listener, which routes row taps to
   * onSubscriptionItemClicked.
   */
  private void setUpRecyclerView() {
    adapter = new SubscriptionDetailsAdapter(this);
    featuresAdapter = new SubscriptionAdapter();
    rvSubscriptionDetails.setLayoutManager(new LinearLayoutManager(getContext()));
    rvSubscriptionDetails.setAdapter(adapter);
    rvStripeFeatureList.setLayoutManager(new LinearLayoutManager(getContext()));
    rvStripeFeatureList.setAdapter(featuresAdapter);
  }

  /**
   * Reads owned subscriptions synchronously from the billing client. When the list is null or
   * empty, purchaseToken and activeSkuId keep whatever values they had.
   */
  private void fetchPurchaseData() {
    Purchase.PurchasesResult subResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
    if (subResult.getPurchasesList() != null && subResult.getPurchasesList().size() != 0) {
      // only the first purchase is used
      Iterator<Purchase> iterator = subResult.getPurchasesList().iterator();
      if (iterator.hasNext()) {
        Purchase purchase = iterator.next();
        purchaseToken = purchase.getPurchaseToken();
        activeSkuId = purchase.getSku();
      }
    }
  }

  /**
   * Loads stored entities on the view model's stream and rebuilds every list from scratch, which
   * is why all five lists are cleared first; without that a reload would duplicate rows and SKU
   * ids.
   */
  private void getSubscriptionData(boolean isUserSubscribed) {
    viewModel
        .getSubscriptionsRx()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new DisposableSingleObserver<List<SubscriptionEntity>>() {
            @Override
            public void onSuccess(List<SubscriptionEntity> subscriptionEntities) {
              subscriptionsList.clear();
              skuDetails.clear();
              detailsForMonthly.clear();
              skuList.clear();
              subscriptionEntityList.clear();
              // A Stripe subscriber only sees the Stripe card and its feature list; no plan rows
              // are built and no SKU details are requested in that branch.
              if (isUserSubscribed) {
                if (PlanKey.STRIPE.equals(subType)) {
                  tvStripeTitle.setText(getString(R.string.promotional_premier_sub));
                  cvActiveSubscription.setVisibility(View.GONE);
                  cvStripeSubscription.setVisibility(View.VISIBLE);
                  featuresAdapter.setDataStripe();
                } else {
                  if (cvActiveSubscription.getVisibility() == View.GONE) {
                    cvActiveSubscription.setVisibility(View.VISIBLE);
                    cvStripeSubscription.setVisibility(View.GONE);
                  }
                  // the two plans offered besides the current one
                  Subscriptions firstPlan = new Subscriptions();
                  Subscriptions secondPlan = new Subscriptions();
                  subscriptionEntityList.addAll(subscriptionEntities);
                  for (SubscriptionEntity e : subscriptionEntities) {

                    // Each entity is matched by a substring of its id against string resources; an
                    // id that matches neither the monthly nor the yearly resource leaves that plan
                    // unchanged. A premium user is offered premium plus and basic.
                    if (PlanKey.PREMIUM.equals(subType)) {
                      firstPlan.name = getString(R.string.premium_plus_sub_activity);
                      if (e.getSub_id().contains(getString(R.string.premier_monthly))) {
                        firstPlan.monthly_price = e.getSub_price();
                        firstPlan.id_monthly = e.getSub_id();
                        firstPlan.color = e.getSub_color();
                      } else if (e.getSub_id().contains(getString(R.string.premier_yearly))) {
                        firstPlan.id_yearly = e.getSub_id();
                        firstPlan.yearly_price = e.getSub_price();
                      }

                      secondPlan.name = getString(R.string.basic);
                      if (e.getSub_id().contains(getString(R.string.basic_monthly))) {
                        secondPlan.monthly_price = e.getSub_price();
                        secondPlan.id_monthly = e.getSub_id();
                        secondPlan.color = e.getSub_color();
                      } else if (e.getSub_id().contains(getString(R.string.basic_yearly))) {
                        secondPlan.id_yearly = e.getSub_id();
                        secondPlan.yearly_price = e.getSub_price();
                      }
                    } else if (PlanKey.PREMIUM_PLUS.equals(subType)) {
                      firstPlan.name = getString(R.string.premium_sub_activity);
                      if (e.getSub_id().contains(getString(R.string.premium_monthly))) {
                        firstPlan.monthly_price = e.getSub_price();
                        firstPlan.id_monthly = e.getSub_id();
                        firstPlan.color = e.getSub_color();
                      } else if (e.getSub_id().contains(getString(R.string.premium_yearly))) {
                        firstPlan.id_yearly = e.getSub_id();
                        firstPlan.yearly_price = e.getSub_price();
                      }

                      secondPlan.name = getString(R.string.basic);
                      if (e.getSub_id().contains(getString(R.string.basic_monthly))) {
                        secondPlan.monthly_price = e.getSub_price();
                        secondPlan.id_monthly = e.getSub_id();
                        secondPlan.color = e.getSub_color();
                      } else if (e.getSub_id().contains(getString(R.string.basic_yearly))) {
                        secondPlan.id_yearly = e.getSub_id();
                        secondPlan.yearly_price = e.getSub_price();
                      }
                    } else {
                      firstPlan.name = getString(R.string.premium_plus_sub_activity);
                      if (e.getSub_id().contains(getString(R.string.premier_monthly))) {
                        firstPlan.monthly_price = e.getSub_price();
                        firstPlan.id_monthly = e.getSub_id();
                        firstPlan.color = e.getSub_color();
                      } else if (e.getSub_id().contains(getString(R.string.premier_yearly))) {
                        firstPlan.id_yearly = e.getSub_id();
                        firstPlan.yearly_price = e.getSub_price();
                      }

                      secondPlan.name = getString(R.string.premium_sub_activity);
                      if (e.getSub_id().contains(getString(R.string.premium_monthly))) {
                        secondPlan.monthly_price = e.getSub_price();
                        secondPlan.id_monthly = e.getSub_id();
                        secondPlan.color = e.getSub_color();
                      } else if (e.getSub_id().contains(getString(R.string.premium_yearly))) {
                        secondPlan.id_yearly = e.getSub_id();
                        secondPlan.yearly_price = e.getSub_price();
                      }
                    }

                    // If several entities are flagged active, the last one in load order decides
                    // activeSub, the expiry text and the header.
                    if (e.isSub_active()) {
                      activeSub = e;
                      showExpirationDate(e);
                      String duration = "";
                      // An id containing the lowercased monthly resource counts as monthly and
                      // shows the switch option; every other id counts as yearly and hides it.
                      if (e.getSub_id().contains(getString(R.string.monthly).toLowerCase())) {
                        tvSwitchPlanDuration.setVisibility(View.VISIBLE);
                        duration = getString(R.string.monthly);
                      } else {
                        tvSwitchPlanDuration.setVisibility(View.GONE);
                        duration = getString(R.string.yearly);
                      }

                      // The header fills the plan duration into a format resource picked by plan
                      // type; any type other than base or premium uses the premium plus header.
                      if (PlanKey.BASE.equals(subType)) {
                        tvTopTitle.setText(
                            String.format(getString(R.string.basic_subscription_header), duration));
                      } else if (PlanKey.PREMIUM.equals(subType)) {
                        tvTopTitle.setText(
                            String.format(getString(R.string.premium_subscription_header), duration));
                      } else {
                        tvTopTitle.setText(
                                String.format(getString(R.string.premium_plus_subscription_header), duration));
                      }
                    }
                    // Every entity id is queried, including the active plan, so SKU details for
                    // all plans are loaded.
                    skuList.add(e.getSub_id());
                  }

                  // Row order is fixed: the first offered plan comes before the second.
                  subscriptionsList.add(firstPlan);
                  subscriptionsList.add(secondPlan);

                  getProductDetails();
                }
              } else {
                // With no subscription the active card is hidden and all three plans are offered
                // in the order premier, premium, basic.
                if (cvActiveSubscription.getVisibility() == View.VISIBLE) {
                  cvActiveSubscription.setVisibility(View.GONE);
                }
                Subscriptions premier = new Subscriptions();
                Subscriptions premium = new Subscriptions();
                Subscriptions basic = new Subscriptions();

                subscriptionEntityList.addAll(subscriptionEntities);
                for (SubscriptionEntity e : subscriptionEntities) {
                  premier.name = getString(R.string.premium_plus_sub_activity);
                  if (e.getSub_id().contains(getString(R.string.premier_monthly))) {
                    premier.monthly_price = e.getSub_price();
                    premier.id_monthly = e.getSub_id();
                    premier.color = e.getSub_color();
                  } else if (e.getSub_id().contains(getString(R.string.premier_yearly))) {
                    premier.id_yearly = e.getSub_id();
                    premier.yearly_price = e.getSub_price();
                  }

                  premium.name = getString(R.string.premium_sub_activity);
                  if (e.getSub_id().contains(getString(R.string.premium_monthly))) {
                    premium.monthly_price = e.getSub_price();
                    premium.id_monthly = e.getSub_id();
                    premium.color = e.getSub_color();
                  } else if (e.getSub_id().contains(getString(R.string.premium_yearly))) {
                    premium.id_yearly = e.getSub_id();
                    premium.yearly_price = e.getSub_price();
                  }

                  basic.name = getString(R.string.basic);
                  if (e.getSub_id().contains(getString(R.string.basic_monthly))) {
                    basic.monthly_price = e.getSub_price();
                    basic.id_monthly = e.getSub_id();
                    basic.color = e.getSub_color();
                  } else if (e.getSub_id().contains(getString(R.string.basic_yearly))) {
                    basic.id_yearly = e.getSub_id();
                    basic.yearly_price = e.getSub_price();
                  }

                  skuList.add(e.getSub_id());
                }

                subscriptionsList.add(premier);
                subscriptionsList.add(premium);
                subscriptionsList.add(basic);

                getProductDetails();
              }
            }

            @Override
            public void onError(Throwable e) {}
          });
  }

  /**
   * Whole days left, truncated by integer division; an expiry 36 hours ahead gives 129,600,000 /
   * 86,400,000 = 1 day. An expiry already passed gives zero or a negative count.
   */
  private void showExpirationDate(SubscriptionEntity e) {
    // The divisor is 86,400,000 milliseconds per day, computed in int arithmetic, which fits
    // without overflow.
    long days = (e.getSub_expiration_date() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);

    tvDaysRemaining.setText(String.format("%d days left", days));
    tvAutoRenewalDate.setText(
        String.format(
            "%s %s",
            getString(R.string.auto_renewal_will_occur_on),
            Tools.getDate(e.getSub_expiration_date(), "yyyy/MM/dd")));
  }

  /**
   * Reuses a ready client; otherwise builds a new one with pending purchases enabled and this
   * fragment as the purchase listener, then loads only after setup returns OK. Any other setup
   * result loads nothing, and a disconnect is only logged.
   */
  private void setUpBilling(boolean isUserSubscribed) {
    if (billingClient == null || !billingClient.isReady()) {
      billingClient =
          BillingClient.newBuilder(getActivity())
              .enablePendingPurchases()
              .setListener(this)
              .build();

      billingClient.startConnection(
          new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Timber.d("OK");
                fetchPurchaseData();
                getSubscriptionData(isUserSubscribed);
              }
            }

            @Override
            public void onBillingServiceDisconnected() {
              RollbarLogger.logErrorEvent(
                  RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "billing service disconnected");
            }
          });
    } else {
      fetchPurchaseData();
      getSubscriptionData(isUserSubscribed);
    }
  }

  /**
   * setOldSku tells Play that the new SKU replaces the owned one identified by skuId and its
   * token; the flow's outcome arrives later in onPurchasesUpdated, not here.
   */
  private void upgradeSubscription(SkuDetails skuDetails, String skuId, String purchaseToken) {
    MixpanelManager.SubscriptionEvents.userStartingPurchase(skuDetails.getSku());
    MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("initiating_purchase");
    BillingFlowParams billingFlowParams =
        BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .setOldSku(skuId, purchaseToken)
            .build();

    billingClient.launchBillingFlow(getActivity(), billingFlowParams);
  }

  /**
   * The SKU query is asynchronous and runs only after skuList has been filled by
   * getSubscriptionData. An empty or null result is logged and leaves the adapter showing its
   * previous rows.
   */
  private void getProductDetails() {
    MixpanelManager.SubscriptionEvents.inAppPurchaseEvents("requesting_products");
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
    billingClient.querySkuDetailsAsync(
        params.build(),
        (result, list) -> {
          if (list != null && !list.isEmpty()) {
            skuDetails.addAll(list);
            // detailsForMonthly is cleared only in getSubscriptionData, so it holds the SKU
            // details from the latest load for switchToYearly.
            detailsForMonthly.addAll(list);

            // The adapter is cleared first so a reload replaces rows rather than adding to them.
            adapter.clearData();
            adapter.setData(subscriptionsList, skuDetails);

            skuDetails.clear();

          } else {
            RollbarLogger.logErrorEvent(
                RollbarLogger.RollbarEvent.SUBSCRIPTION_GOOGLE_ERROR, "sku query error");
          }
        });
  }

  /**
   * State 1 is Purchase.PurchaseState.PURCHASED, so pending and other states are ignored. The
   * request body holds the purchase's original JSON, its signature and the Firebase user id.
   */
  private void handlePurchase(Purchase purchase) {
    if (purchase.getPurchaseState() == 1) {
      MixpanelManager.SubscriptionEvents.purchaseCompleted(price, purchase.getSku());
      JsonParser parser = new JsonParser();
      JsonObject data = parser.parse(purchase.getOriginalJson()).getAsJsonObject();

      JsonObject requestObj = new JsonObject();
      requestObj.add("data", data);
      requestObj.addProperty("signature", purchase.getSignature());
      requestObj.addProperty("user_id", FirebaseAuth.getInstance().getUid());

      // Already acknowledged purchases are only logged; nothing is sent or written for them.
      if (!purchase.isAcknowledged()) {
        showProgress();
        setProgressStatus(getString(R.string.sending_purchase_data));
          // Sends the purchase and reloads stored entities together; the combiner runs only when
          // both succeed, and an error from either goes to the error handler.
          getCompositeDisposable().add(
          Observable.zip(
                  generalSubscriptionRepo.sendPurchaseData(requestObj),
            generalSubscriptionRepo.getSubscriptionEntities(),
                  (result, subscriptionEntities) -> {
                    Timber.d("SUCCESS");

                    // Each entity is compared with every returned purchase data item in turn, and
                    // every comparison writes its expiry and active flag. With one item whose
                    // product id equals an entity id and whose expiry is in the future, that
                    // entity becomes active with that expiry and every other entity gets expiry 0
                    // and is inactive.
                    for (int i = 0; i < subscriptionEntities.size(); i++ ) {
                      SubscriptionEntity s = subscriptionEntities.get(i);
                      for (PurchaseData e : result.getPurchaseData()) {
                        if (e.getProductId().equals(s.getSub_id())) {
                          subscriptionEntities.get(i).setSub_expiration_date(e.expiryTimeMillis);
                          if (e.expiryTimeMillis > System.currentTimeMillis()) {
                            subscriptionEntities.get(i).setSub_active(true);
                          } else {
                            subscriptionEntities.get(i).setSub_active(false);
                          }
                        } else {
                          subscriptionEntities.get(i).setSub_expiration_date(0L);
                          subscriptionEntities.get(i).setSub_active(false);
                        }
                      }
                    }

                    return subscriptionEntities;
            })
          .flatMap(s -> subscriptionsRepo.writeFreshSubscriptions(s))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(s -> {
                    // The listener that receives this acknowledgement closes the overlay and
                    // writes the entity list loaded at startup.
                    showProgress();
                    setProgressStatus(getString(R.string.acknowledging_purchase));
                    AcknowledgePurchaseParams params =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(
                            params, acknowledgePurchaseResponseListener);
                  }, e -> {
                    Timber.d("FAILED");
                    MixpanelManager.SubscriptionEvents.validateAppReceipt(e.toString());
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SUBSCRIPTION_ACKNOWLEDGEMENT_ERROR, e);
                    hideProgress();
                  }));
      } else {
        Timber.d("Purchase acknowledged");
      }
    }
  }

  /**
   * Builds the yearly id by replacing monthly with yearly in the active entity's id, so x_monthly
   * becomes x_yearly, and launches a replacement flow for each SKU detail whose id matches.
   */
  @OnClick(R.id.tv_switch_to_yearly)
  public void switchToYearly() {
    for (SkuDetails sku : detailsForMonthly) {
      String id = activeSub.getSub_id();
      id = id.replace("monthly", "yearly");
      if (id.equals(sku.getSku())) {
        upgradeSubscription(sku, activeSkuId, purchaseToken);
      }
    }
  }

  /**
   * Opens the Play Store subscription management page for the active SKU and this app's package.
   * If no activity can handle the intent, the exception is printed and nothing else happens.
   */
  @OnClick(R.id.btn_cancel_subscription)
  public void cancelSubscription() {
    MixpanelManager.SubscriptionEvents.userCancelingSubscription();
    try {
      Intent intent =
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse(
                  "https://play.google.com/store/account/subscriptions?sku=" + activeSub.getSub_id() + "&package=" + getActivity().getPackageName()));
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * On OK every returned purchase goes through handlePurchase. A user cancel is only logged, and
   * every other result is reported to both analytics and error logging.
   */
  @Override
  public void onPurchasesUpdated(
      @NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
        && list != null) {
      for (Purchase purchase : list) {
        handlePurchase(purchase);
      }
    } else if (billingResult.getResponseCode()
            == BillingClient.BillingResponseCode.USER_CANCELED) {
      Timber.d("CANCELLED");
    } else {
      MixpanelManager.SubscriptionEvents.inAppError(billingResult.getDebugMessage());
      Timber.d(
          "OTHER ERROR %s %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
      RollbarLogger.logErrorEvent(
              RollbarLogger.RollbarEvent.SUBSCRIPTION_PURCHASE_ERROR, billingResult.getDebugMessage());
    }
  }

  /**
   * A tapped plan row starts a flow that replaces the owned SKU, using the token and SKU captured
   * by fetchPurchaseData.
   */
  @Override
  public void onSubscriptionItemClicked(SkuDetails skuDetail) {
    upgradeSubscription(skuDetail, activeSkuId, purchaseToken);
  }
}
