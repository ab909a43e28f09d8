/*
 * Binds the fragment's layout views to its fields by resource id and routes the two add-contact
 * clicks to its handlers. unbind reverses this, nulling the fields and detaching the listeners,
 * and may run only once.
 */
package com.galsario.aluma.views.my_katana_safety_circle;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class MyKatanaCircleFragment_ViewBinding implements Unbinder {
  private MyKatanaCircleFragment target;

  /**
   * The two clickable views are kept so unbind can remove their listeners.
   */
  private View viewAddContactButton;

  private View viewAddContactIcon;

  public MyKatanaCircleFragment_ViewBinding(final MyKatanaCircleFragment target, View source) {
    this.target = target;

    View view;
    // Each findRequired call throws if the id is missing from the layout or the view has the wrong
    // type; the quoted text names the field in that error.
    target.ll_root_layout = Utils.findRequiredViewAsType(source, R.id.ll_my_circle, "field 'll_root_layout'", LinearLayout.class);
    target.myCircleScreen = Utils.findRequiredViewAsType(source, R.id.my_circle_screen, "field 'myCircleScreen'", NestedScrollView.class);
    target.myCircleEmptyStateScreen = Utils.findRequiredViewAsType(source, R.id.my_cricle_empty_state_screen, "field 'myCircleEmptyStateScreen'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_add_contact, "field 'emptyStateAddContact' and method 'onAddButtonPressed'");
    target.emptyStateAddContact = Utils.castView(view, R.id.btn_add_contact, "field 'emptyStateAddContact'", Button.class);
    viewAddContactButton = view;
    // DebouncingOnClickListener drops a rapid second tap, so quick double taps don't run the
    // handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddButtonPressed();
      }
    });
    target.rvSafetyCircle = Utils.findRequiredViewAsType(source, R.id.rv_safety_circle, "field 'rvSafetyCircle'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_add_contact, "field 'ivAddContact' and method 'onAddContactButtonPressed'");
    target.ivAddContact = Utils.castView(view, R.id.iv_add_contact, "field 'ivAddContact'", ImageView.class);
    viewAddContactIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddContactButtonPressed();
      }
    });
  }

  @Override
  public void unbind() {
    MyKatanaCircleFragment target = this.target;
    // A second unbind fails here because target is cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ll_root_layout = null;
    target.myCircleScreen = null;
    target.myCircleEmptyStateScreen = null;
    target.emptyStateAddContact = null;
    target.rvSafetyCircle = null;
    target.ivAddContact = null;

    // Removing the listeners stops the views from keeping a reference to the fragment.
    viewAddContactButton.setOnClickListener(null);
    viewAddContactButton = null;
    viewAddContactIcon.setOnClickListener(null);
    viewAddContactIcon = null;
  }
}
