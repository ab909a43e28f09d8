/*
 * Binds SplashActivity's annotated fields to views of its layout by id and wires the join and
 * existing-user buttons to join() and iAmAlreadyAUser() through debouncing click listeners. The
 * single-argument constructor searches the window's decor view. unbind reverses every binding and
 * can run only once.
 */
package com.galsario.aluma.views.splash;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  private View btnJoinView;

  private View btnIAmAlreadyAUserView;

  public SplashActivity_ViewBinding(SplashActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SplashActivity_ViewBinding(final SplashActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing id or the wrong view type fails with a message naming the
    // field, and for buttons the method too.
    target.pbWork = Utils.findRequiredViewAsType(source, R.id.pb_work, "field 'pbWork'", ProgressBar.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", RelativeLayout.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'tvMessage'", TextView.class);
    target.tvMessage2 = Utils.findRequiredViewAsType(source, R.id.message_2, "field 'tvMessage2'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_join, "field 'btnJoin' and method 'join'");
    target.btnJoin = Utils.castView(view, R.id.btn_join, "field 'btnJoin'", Button.class);
    // The button view is kept so unbind can detach its listener after the field is cleared.
    btnJoinView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so join() is not run twice by a double
    // tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.join();
      }
    });
    target.tvSeparatorOr = Utils.findRequiredViewAsType(source, R.id.or_separator, "field 'tvSeparatorOr'", TextView.class);
    view = Utils.findRequiredView(source, R.id.i_am_already_a_user, "field 'btnIAmAlreadyAUser' and method 'iAmAlreadyAUser'");
    target.btnIAmAlreadyAUser = Utils.castView(view, R.id.i_am_already_a_user, "field 'btnIAmAlreadyAUser'", Button.class);
    btnIAmAlreadyAUserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.iAmAlreadyAUser();
      }
    });
  }

  @Override
  public void unbind() {
    SplashActivity target = this.target;
    // A second unbind fails instead of silently clearing bindings that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pbWork = null;
    target.rootView = null;
    target.tvMessage = null;
    target.tvMessage2 = null;
    target.btnJoin = null;
    target.tvSeparatorOr = null;
    target.btnIAmAlreadyAUser = null;

    // Removing the listeners stops the views from holding references back to the activity through
    // the click callbacks.
    btnJoinView.setOnClickListener(null);
    btnJoinView = null;
    btnIAmAlreadyAUserView.setOnClickListener(null);
    btnIAmAlreadyAUserView = null;
  }
}
