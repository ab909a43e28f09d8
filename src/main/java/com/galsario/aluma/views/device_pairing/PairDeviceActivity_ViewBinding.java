/*
 * Connects PairDeviceActivity's annotated view fields and click methods to the views inside a
 * source view, and undoes that on unbind. The constructor looks up each id and casts it to the
 * field's type. For the back and right buttons it also installs click listeners that call
 * navigateBack and save. Those two views are kept in fields so unbind can remove their listeners.
 * unbind clears the target reference first, then each bound field, then both listeners.
 */
package com.galsario.aluma.views.device_pairing;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class PairDeviceActivity_ViewBinding implements Unbinder {
  private PairDeviceActivity target;

  private View view2131361919;

  private View view2131361955;

  public PairDeviceActivity_ViewBinding(PairDeviceActivity target) {
    // The window's decor view is the search root, so ids are looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public PairDeviceActivity_ViewBinding(final PairDeviceActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is absent from source, and the quoted text names the
    // field in the error message.
    target.ibMenu = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'ibMenu'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'ibBack' and method 'navigateBack'");
    target.ibBack = Utils.castView(view, R.id.btn_back, "field 'ibBack'", ImageButton.class);
    view2131361919 = view;
    // The debouncing listener drops clicks that arrive before the current one has been released
    // back on the main thread, so a fast double tap calls navigateBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigateBack();
      }
    });
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_left, "field 'btnCancel'", Button.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_right, "field 'btnRight' and method 'save'");
    target.btnRight = Utils.castView(view, R.id.btn_right, "field 'btnRight'", Button.class);
    view2131361955 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
    target.ivToolbarTitleArrow = Utils.findRequiredViewAsType(source, R.id.iv_toolbar_map_arrow, "field 'ivToolbarTitleArrow'", ImageView.class);
    target.tvStreetAddress = Utils.findRequiredViewAsType(source, R.id.screen_title_address, "field 'tvStreetAddress'", TextView.class);
  }

  @Override
  public void unbind() {
    PairDeviceActivity target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ibMenu = null;
    target.ibBack = null;
    target.btnCancel = null;
    target.tvTitle = null;
    target.btnRight = null;
    target.ivToolbarTitleArrow = null;
    target.tvStreetAddress = null;

    // Removing the listeners stops a later click from calling into the activity after unbind.
    view2131361919.setOnClickListener(null);
    view2131361919 = null;
    view2131361955.setOnClickListener(null);
    view2131361955 = null;
  }
}
