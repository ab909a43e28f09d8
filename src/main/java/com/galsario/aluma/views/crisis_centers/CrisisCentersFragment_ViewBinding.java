/*
 * Binds the three views that CrisisCentersFragment declares with @BindView: the constructor looks
 * each one up by id in the inflated layout and assigns it to the fragment's field, and unbind
 * clears the fields again.
 */
package com.galsario.aluma.views.crisis_centers;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class CrisisCentersFragment_ViewBinding implements Unbinder {
  private CrisisCentersFragment target;

  @UiThread
  public CrisisCentersFragment_ViewBinding(CrisisCentersFragment target, View source) {
    this.target = target;

    // A missing id, or a view of another type, makes the required lookup throw, and the quoted
    // text names the field.
    target.rvCrisisCenterList = Utils.findRequiredViewAsType(source, R.id.rv_response_center_list, "field 'rvCrisisCenterList'", RecyclerView.class);
    target.cc_crisis_screen = Utils.findRequiredViewAsType(source, R.id.crisis_center_screen, "field 'cc_crisis_screen'", ConstraintLayout.class);
    target.cc_crisis_empty = Utils.findRequiredViewAsType(source, R.id.crisis_center_empty_screen, "field 'cc_crisis_empty'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    CrisisCentersFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvCrisisCenterList = null;
    target.cc_crisis_screen = null;
    target.cc_crisis_empty = null;
  }
}
