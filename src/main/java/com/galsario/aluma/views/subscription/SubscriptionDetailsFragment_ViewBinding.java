/*
 * Wires the views of a SubscriptionDetailsFragment layout to its fields and routes two button taps
 * to its methods, then undoes all of it in unbind. The constructor looks up each view by id. The
 * two clickable views get debouncing listeners that call switchToYearly and cancelSubscription.
 * Those two views are kept so unbind can remove their listeners after clearing the fields.
 */
package com.galsario.aluma.views.subscription;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class SubscriptionDetailsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the binding as already cleared.
   */
  private SubscriptionDetailsFragment target;

  /**
   * Kept only so unbind can detach its listener.
   */
  private View switchToYearlyView;

  private View cancelSubscriptionView;

  public SubscriptionDetailsFragment_ViewBinding(SubscriptionDetailsFragment target, View view) {
    this.target = target;

    // Each required lookup throws if the id is missing or, in the typed form, if the view has
    // another type. The description string is used in that error.
    target.cvActiveSubscription = Utils.findRequiredViewAsType(view, R.id.cv_active_subscription, "field 'cvActiveSubscription'", CardView.class);
    target.cvStripeSubscription = Utils.findRequiredViewAsType(view, R.id.cv_stripe_subscription, "field 'cvStripeSubscription'", CardView.class);
    target.tvAutoRenewalDate = Utils.findRequiredViewAsType(view, R.id.tv_auto_renewal_date, "field 'tvAutoRenewalDate'", TextView.class);
    target.tvDaysRemaining = Utils.findRequiredViewAsType(view, R.id.tv_days_remaining, "field 'tvDaysRemaining'", TextView.class);
    target.tvTopTitle = Utils.findRequiredViewAsType(view, R.id.tv_top_subscription_title, "field 'tvTopTitle'", TextView.class);
    // This view fills a field and also takes a click handler, so it is found once and then cast.
    View switchView = Utils.findRequiredView(view, R.id.tv_switch_to_yearly, "field 'tvSwitchPlanDuration' and method 'switchToYearly'");
    target.tvSwitchPlanDuration = Utils.castView(switchView, R.id.tv_switch_to_yearly, "field 'tvSwitchPlanDuration'", TextView.class);
    switchToYearlyView = switchView;
    // DebouncingOnClickListener drops a click that follows another too closely, so a quick double
    // tap calls switchToYearly once.
    switchView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchToYearly();
      }
    });
    target.tvStripeTitle = Utils.findRequiredViewAsType(view, R.id.tv_stripe_title, "field 'tvStripeTitle'", TextView.class);
    target.rvSubscriptionDetails = Utils.findRequiredViewAsType(view, R.id.rv_subscription_details, "field 'rvSubscriptionDetails'", RecyclerView.class);
    target.rvStripeFeatureList = Utils.findRequiredViewAsType(view, R.id.rv_stripe_feature_list, "field 'rvStripeFeatureList'", RecyclerView.class);
    target.separator2 = Utils.findRequiredView(view, R.id.separator_2, "field 'separator2'");
    View cancelView = Utils.findRequiredView(view, R.id.btn_cancel_subscription, "field 'btnCancelSub' and method 'cancelSubscription'");
    target.btnCancelSub = Utils.castView(cancelView, R.id.btn_cancel_subscription, "field 'btnCancelSub'", Button.class);
    cancelSubscriptionView = cancelView;
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelSubscription();
      }
    });
  }

  @Override
  public void unbind() {
    SubscriptionDetailsFragment target = this.target;
    // A second unbind throws rather than silently repeating the clearing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared so the check above catches any later call.
    this.target = null;

    target.cvActiveSubscription = null;
    target.cvStripeSubscription = null;
    target.tvAutoRenewalDate = null;
    target.tvDaysRemaining = null;
    target.tvTopTitle = null;
    target.tvSwitchPlanDuration = null;
    target.tvStripeTitle = null;
    target.rvSubscriptionDetails = null;
    target.rvStripeFeatureList = null;
    target.separator2 = null;
    target.btnCancelSub = null;

    // Removing the listeners means the views no longer reach the fragment through them.
    switchToYearlyView.setOnClickListener(null);
    switchToYearlyView = null;
    cancelSubscriptionView.setOnClickListener(null);
    cancelSubscriptionView = null;
  }
}
