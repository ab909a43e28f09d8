/*
 * Links GeneralTutorialFragment's pager and tab layout fields to its inflated views, and sets them
 * back to null on unbind.
 */
package com.galsario.aluma.views.dynamic_tutorial;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsario.aluma.R;
import com.google.android.material.tabs.TabLayout;

public class GeneralTutorialFragment_ViewBinding implements Unbinder {
  private GeneralTutorialFragment target;

  public GeneralTutorialFragment_ViewBinding(GeneralTutorialFragment target, View source) {
    this.target = target;

    // Throws if either id is missing from the layout or the view found has another type.
    target.pager = Utils.findRequiredViewAsType(source, R.id.vp_welcome, "field 'pager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tutorial_tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    GeneralTutorialFragment target = this.target;
    // A second call throws, since the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.tabLayout = null;
  }
}
