/*
 * Connects the dialog's fields and click handlers to the views in its window. The constructor
 * finds each required view by id, casts it to the field's type, and attaches a
 * DebouncingOnClickListener that calls the matching dialog method. It keeps each clickable view so
 * that unbind can detach the listeners later. unbind nulls the fields, removes the listeners, and
 * can run only once per binding.
 */
package com.galsario.aluma.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class SafeListUserDetailsDialog_ViewBinding implements Unbinder {
  private SafeListUserDetailsDialog target;

  private View sendMessageView;
  private View requestCallView;
  private View callNowView;
  private View cancelView;

  public SafeListUserDetailsDialog_ViewBinding(SafeListUserDetailsDialog target) {
    // Uses the window's decor view as the search root, so it must run after setContentView, as it
    // does in the dialog's onCreate.
    this(target, target.getWindow().getDecorView());
  }

  public SafeListUserDetailsDialog_ViewBinding(final SafeListUserDetailsDialog target, View source) {
    this.target = target;

    View view;
    // The description strings name the field and method for the library's error message when a
    // view is missing or has the wrong type.
    target.dialogLayout = Utils.findRequiredViewAsType(source, R.id.safe_list_user_details_view, "field 'dialogLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.safe_list_message, "field 'btnSendMessage' and method 'sendMessage'");
    target.btnSendMessage = Utils.castView(view, R.id.safe_list_message, "field 'btnSendMessage'", Button.class);
    sendMessageView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not run sendMessage
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.request_call, "field 'btnRequestCall' and method 'requestCall'");
    target.btnRequestCall = Utils.castView(view, R.id.request_call, "field 'btnRequestCall'", Button.class);
    requestCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.call_now, "field 'btnCallNow' and method 'callNow'");
    target.btnCallNow = Utils.castView(view, R.id.call_now, "field 'btnCallNow'", Button.class);
    callNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.callNow();
      }
    });
    // Kept as a plain View, so no cast is needed.
    target.transparentView = Utils.findRequiredView(source, R.id.transparent_view, "field 'transparentView'");
    target.avatar = Utils.findRequiredViewAsType(source, R.id.iv_safe_list_avatar, "field 'avatar'", ImageView.class);
    target.tvPersonName = Utils.findRequiredViewAsType(source, R.id.tv_person_name, "field 'tvPersonName'", TextView.class);
    target.tvPersonTel = Utils.findRequiredViewAsType(source, R.id.tv_person_tel, "field 'tvPersonTel'", TextView.class);
    target.tvPersonInitials = Utils.findRequiredViewAsType(source, R.id.tv_person_initials, "field 'tvPersonInitials'", TextView.class);
    // The cancel button has no field, only a handler, so just the view is kept for unbinding.
    view = Utils.findRequiredView(source, R.id.btn_cancel_safe_list, "method 'onCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind() {
    SafeListUserDetailsDialog target = this.target;
    // A second unbind throws because target was already cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogLayout = null;
    target.btnSendMessage = null;
    target.btnRequestCall = null;
    target.btnCallNow = null;
    target.transparentView = null;
    target.avatar = null;
    target.tvPersonName = null;
    target.tvPersonTel = null;
    target.tvPersonInitials = null;

    // Removing the listeners stops the views from keeping the dialog reachable through the
    // anonymous classes.
    sendMessageView.setOnClickListener(null);
    sendMessageView = null;
    requestCallView.setOnClickListener(null);
    requestCallView = null;
    callNowView.setOnClickListener(null);
    callNowView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
