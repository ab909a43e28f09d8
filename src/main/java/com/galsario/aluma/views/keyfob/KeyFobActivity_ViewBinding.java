/*
 * Connects KeyFobActivity's annotated fields and back-button click handler to views in its layout,
 * and clears them on unbind. Each view lookup is required and type-checked. The back button's view
 * is kept so unbind can remove its listener.
 */
package com.galsario.aluma.views.keyfob;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class KeyFobActivity_ViewBinding implements Unbinder {
  private KeyFobActivity target;

  private View view2131361919;

  public KeyFobActivity_ViewBinding(KeyFobActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public KeyFobActivity_ViewBinding(final KeyFobActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'ibBack' and method 'onBackNavClick'");
    target.ibBack = Utils.castView(view, R.id.btn_back, "field 'ibBack'", ImageButton.class);
    view2131361919 = view;
    // DebouncingOnClickListener routes the back click to onBackNavClick and filters rapid repeated
    // clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackNavClick();
      }
    });
    target.ibMenuButton = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'ibMenuButton'", ImageButton.class);
    target.ibDone = Utils.findRequiredViewAsType(source, R.id.btn_right, "field 'ibDone'", Button.class);
    target.tvScreenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'tvScreenTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    KeyFobActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ibBack = null;
    target.ibMenuButton = null;
    target.ibDone = null;
    target.tvScreenTitle = null;

    view2131361919.setOnClickListener(null);
    view2131361919 = null;
  }
}
