/*
 * Connects SubscriptionFragment to its layout. The constructor looks up each required view by id,
 * stores it in the fragment's field, and wires the subscribe label and the go-back button to
 * onSubscribeClick and goBack through ButterKnife's debouncing click listener. It keeps its own
 * references to those two clickable views so that unbind can detach their listeners after clearing
 * the fragment's fields.
 */
package com.galsario.aluma.views.subscription;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class SubscriptionFragment_ViewBinding implements Unbinder {
  private SubscriptionFragment target;

  private View tvPleaseSubscribeView;

  private View btnGoBackView;

  @UiThread
  public SubscriptionFragment_ViewBinding(final SubscriptionFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the field when the id is missing or the
    // view has another type, so the layout and the field types must agree.
    target.tvBasicPlan = Utils.findRequiredViewAsType(source, R.id.tv_basic_plan, "field 'tvBasicPlan'", TextView.class);
    target.tvPremiumPlan = Utils.findRequiredViewAsType(source, R.id.tv_premium_plan, "field 'tvPremiumPlan'", TextView.class);
    target.tvPremierPlan = Utils.findRequiredViewAsType(source, R.id.tv_premier_plan, "field 'tvPremierPlan'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_please_subscribe, "field 'tvPleaseSubscribe' and method 'onSubscribeClick'");
    target.tvPleaseSubscribe = Utils.castView(view, R.id.tv_please_subscribe, "field 'tvPleaseSubscribe'", TextView.class);
    tvPleaseSubscribeView = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap does not launch the
    // billing flow twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubscribeClick();
      }
    });
    target.tvTopTitle = Utils.findRequiredViewAsType(source, R.id.tv_top_title, "field 'tvTopTitle'", TextView.class);
    target.rvFeatures = Utils.findRequiredViewAsType(source, R.id.rv_features, "field 'rvFeatures'", RecyclerView.class);
    target.rvSubscriptionPlans = Utils.findRequiredViewAsType(source, R.id.rv_subscription_plans, "field 'rvSubscriptionPlans'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_go_back, "field 'btnGoBack' and method 'goBack'");
    target.btnGoBack = Utils.castView(view, R.id.btn_go_back, "field 'btnGoBack'", Button.class);
    btnGoBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SubscriptionFragment target = this.target;
    // A second unbind throws, since target is set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBasicPlan = null;
    target.tvPremiumPlan = null;
    target.tvPremierPlan = null;
    target.tvPleaseSubscribe = null;
    target.tvTopTitle = null;
    target.rvFeatures = null;
    target.rvSubscriptionPlans = null;
    target.btnGoBack = null;

    // The listeners are removed so these views no longer call into the fragment after unbind.
    tvPleaseSubscribeView.setOnClickListener(null);
    tvPleaseSubscribeView = null;
    btnGoBackView.setOnClickListener(null);
    btnGoBackView = null;

  }
}
