/*
 * Connects the fragment's layout list and refresh-info views to its fields and routes
 * refresh-button clicks to refreshKeyFobList. unbind nulls those fields and detaches the click
 * listener.
 */
package com.galsario.aluma.views.keyfob;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class AvailableKeyfobsFragment_ViewBinding implements Unbinder {
  private AvailableKeyfobsFragment target;

  private View viewRefreshKeyFobList;

  @UiThread
  public AvailableKeyfobsFragment_ViewBinding(final AvailableKeyfobsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the view is absent or of another type, so a layout change
    // that drops these ids fails at bind time.
    target.refreshKeyFobList = Utils.findRequiredViewAsType(source, R.id.refresh_keyfob_info_and_button_layout, "field 'refreshKeyFobList'", LinearLayout.class);
    target.availableKeyFobsRw = Utils.findRequiredViewAsType(source, R.id.available_keyFobs_rw, "field 'availableKeyFobsRw'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_refresh_keyfob_list, "method 'refreshKeyFobList'");
    viewRefreshKeyFobList = view;
    // The debouncing listener ignores a click that follows too closely after another, so one tap
    // cannot start two scans.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.refreshKeyFobList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AvailableKeyfobsFragment target = this.target;
    // Unbinding is allowed only once, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshKeyFobList = null;
    target.availableKeyFobsRw = null;

    // Clearing the listener releases the button's hold on the fragment through the anonymous
    // listener.
    viewRefreshKeyFobList.setOnClickListener(null);
    viewRefreshKeyFobList = null;
  }
}
