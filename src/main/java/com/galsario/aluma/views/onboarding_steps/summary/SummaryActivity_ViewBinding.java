/*
 * Wires SummaryActivity's view fields and its gotIt click handler to the views in a layout, and
 * undoes that wiring on unbind. Each field lookup requires the view to exist with the given type.
 * The click listener's view is kept in view7f0a0090 so that unbind can remove the listener.
 */
package com.galsario.aluma.views.onboarding_steps.summary;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class SummaryActivity_ViewBinding implements Unbinder {
  private SummaryActivity target;

  private View view7f0a0090;

  public SummaryActivity_ViewBinding(SummaryActivity target) {
    // Uses the window's decor view as the search root, so any view in the activity's content can
    // be found.
    this(target, target.getWindow().getDecorView());
  }

  public SummaryActivity_ViewBinding(final SummaryActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // string names the field in that error.
    target.ivArcStatus = Utils.findRequiredViewAsType(source, R.id.iv_arc_status, "field 'ivArcStatus'", ImageView.class);
    target.tvArcStatus = Utils.findRequiredViewAsType(source, R.id.tv_arc_status, "field 'tvArcStatus'", TextView.class);
    target.tvDeviceLabel = Utils.findRequiredViewAsType(source, R.id.tv_arc_label, "field 'tvDeviceLabel'", TextView.class);
    target.ivResponseCenterStatus = Utils.findRequiredViewAsType(source, R.id.iv_response_center_status, "field 'ivResponseCenterStatus'", ImageView.class);
    target.tvResponseCenterStatus = Utils.findRequiredViewAsType(source, R.id.tv_response_center_status, "field 'tvResponseCenterStatus'", TextView.class);
    target.tvKeyFobStatus = Utils.findRequiredViewAsType(source, R.id.tv_keyfob_status, "field 'tvKeyFobStatus'", TextView.class);
    target.ivKeyFobStatus = Utils.findRequiredViewAsType(source, R.id.iv_keyfob_status, "field 'ivKeyFobStatus'", ImageView.class);
    target.layKeyFobStatus = Utils.findRequiredViewAsType(source, R.id.lay_keyfob_status, "field 'layKeyFobStatus'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'gotIt'");
    view7f0a0090 = view;
    // DebouncingOnClickListener drops clicks that arrive too soon after one already handled, so a
    // rapid double tap calls gotIt once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotIt();
      }
    });
  }

  @Override
  public void unbind() {
    SummaryActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivArcStatus = null;
    target.tvArcStatus = null;
    target.tvDeviceLabel = null;
    target.ivResponseCenterStatus = null;
    target.tvResponseCenterStatus = null;
    target.tvKeyFobStatus = null;
    target.ivKeyFobStatus = null;
    target.layKeyFobStatus = null;

    // Removing the listener drops the anonymous class's reference to the activity, along with the
    // view reference.
    view7f0a0090.setOnClickListener(null);
    view7f0a0090 = null;
  }
}
