/*
 * Binds VerifySmsActivity's annotated view fields and click handlers to views found under a root
 * view, and undoes that in unbind. Views are looked up by id and checked for type, so a missing id
 * or a wrong type makes the lookup throw instead of leaving a field null. The three clickable
 * views are kept so unbind can remove their listeners.
 */
package com.galsario.aluma.views.verify_sms;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class VerifySmsActivity_ViewBinding implements Unbinder {
  private VerifySmsActivity target;

  /**
   * Kept only so unbind can detach the click listener; the same holds for the two fields below.
   */
  private View viewBtnBack;

  private View viewBtnVerify;

  private View viewBtnResend;

  @UiThread
  public VerifySmsActivity_ViewBinding(VerifySmsActivity target) {
    // Uses the window's decor view as the root, so ids are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VerifySmsActivity_ViewBinding(final VerifySmsActivity target, View source) {
    this.target = target;

    View view;
    target.ibMenu = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'ibMenu'", ImageButton.class);
    // One lookup serves both the ibBack field and its click handler, and the description names
    // both for error messages.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'ibBack' and method 'cancel'");
    target.ibBack = Utils.castView(view, R.id.btn_back, "field 'ibBack'", ImageButton.class);
    viewBtnBack = view;
    // DebouncingOnClickListener drops clicks that come too soon after another, so a double tap
    // calls cancel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'tvTitle'", TextView.class);
    target.btnRight = Utils.findRequiredViewAsType(source, R.id.btn_right, "field 'btnRight'", Button.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.code, "field 'etCode'", EditText.class);
    target.ivToolbarArrow = Utils.findRequiredViewAsType(source, R.id.iv_toolbar_map_arrow, "field 'ivToolbarArrow'", ImageView.class);
    target.tvSmsTelNumber = Utils.findRequiredViewAsType(source, R.id.tv_sms_number, "field 'tvSmsTelNumber'", TextView.class);
    // btn_verify and btn_resend have handlers but no fields, so only a listener is attached.
    view = Utils.findRequiredView(source, R.id.btn_verify, "method 'verify'");
    viewBtnVerify = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.verify();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_resend, "method 'resend'");
    viewBtnResend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resend();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VerifySmsActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ibMenu = null;
    target.ibBack = null;
    target.tvTitle = null;
    target.btnRight = null;
    target.etCode = null;
    target.ivToolbarArrow = null;
    target.tvSmsTelNumber = null;

    // Listeners are removed so the views no longer call into the activity.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnVerify.setOnClickListener(null);
    viewBtnVerify = null;
    viewBtnResend.setOnClickListener(null);
    viewBtnResend = null;
  }
}
