/*
 * Wires PromoSubscriptionFragment's annotated fields and click handlers to views in its inflated
 * layout, and undoes that in unbind. The fragment gets this object from ButterKnife.bind in
 * onCreateView and passes it to setUnbinder.
 */
package com.galsario.aluma.views.subscription;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class PromoSubscriptionFragment_ViewBinding implements Unbinder {
  private PromoSubscriptionFragment target;

  /**
   * These four fields keep the clickable views so that unbind can detach their listeners.
   */
  private View view7f0a008d;

  private View view7f0a00ab;

  private View view7f0a00b1;

  private View view7f0a009f;

  public PromoSubscriptionFragment_ViewBinding(final PromoSubscriptionFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has the wrong type. The
    // quoted text names the field in the error message.
    target.rvPromoFeatures = Utils.findRequiredViewAsType(source, R.id.rv_promo_features, "field 'rvPromoFeatures'", RecyclerView.class);
    target.tvTopTitle = Utils.findRequiredViewAsType(source, R.id.tv_top_title, "field 'tvTopTitle'", TextView.class);
    target.tvPromoPrice = Utils.findRequiredViewAsType(source, R.id.tv_promo_price, "field 'tvPromoPrice'", TextView.class);
    // btn_enable_promo is both a bound field and a click target, so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.btn_enable_promo, "field 'btnEnablePromo' and method 'subscribeToPromo'");
    target.btnEnablePromo = Utils.castView(view, R.id.btn_enable_promo, "field 'btnEnablePromo'", Button.class);
    view7f0a008d = view;
    // DebouncingOnClickListener drops a further click that arrives before the first has been
    // handled, so a double tap starts one billing flow.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.subscribeToPromo();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip_promo, "method 'skipPromo'");
    view7f0a00ab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipPromo();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_terms_service, "method 'goTermsAndService'");
    view7f0a00b1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goTermsAndService();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_privacy_policy, "method 'goPrivacyPolicy'");
    view7f0a009f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goPrivacyPolicy();
      }
    });
  }

  @Override
  public void unbind() {
    PromoSubscriptionFragment target = this.target;
    // Calling unbind a second time throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the fragment's references to views of a destroyed hierarchy.
    target.rvPromoFeatures = null;
    target.tvTopTitle = null;
    target.tvPromoPrice = null;
    target.btnEnablePromo = null;

    // Removing the listeners drops the anonymous classes, which hold target.
    view7f0a008d.setOnClickListener(null);
    view7f0a008d = null;
    view7f0a00ab.setOnClickListener(null);
    view7f0a00ab = null;
    view7f0a00b1.setOnClickListener(null);
    view7f0a00b1 = null;
    view7f0a009f.setOnClickListener(null);
    view7f0a009f = null;
  }
}
