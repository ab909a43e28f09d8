/*
 * Connects an AddContactActivity to the views of its window using ButterKnife helpers. The
 * constructor looks up each required view by resource id and stores it in the activity's fields.
 * It also attaches click listeners that call the activity's handler methods, and keeps each
 * clickable view here. unbind later clears the activity's fields and detaches those listeners, and
 * it may run only once per binding.
 */
package com.galsario.aluma.views.my_katana_safety_circle.add_contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class AddContactActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind sets it to null and treats that null as the sign that bindings are
   * already cleared.
   */
  private AddContactActivity target;

  /**
   * Views that carry click listeners, kept so unbind can detach each one; for cancel, avatar and
   * save the activity has no field, so these are the only references held.
   */
  private View btnBackView;

  private View swAudibleAlertView;

  private View swSilentAlertView;

  private View swWalkWMeAlertView;

  private View btnDeleteView;

  private View btnCancelView;

  private View btnAvatarView;

  private View btnSaveView;

  /**
   * Searches the window's decor view, so every id below must already be in the activity's content;
   * if the layout is not set yet, the first required lookup throws IllegalStateException.
   */
  public AddContactActivity_ViewBinding(AddContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binds against an explicit root. A missing id throws IllegalStateException quoting the
   * description string, and a view of another type fails the cast, so a layout change breaks here
   * instead of leaving a null field.
   */
  public AddContactActivity_ViewBinding(final AddContactActivity target, View source) {
    this.target = target;

    View view;
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.circle_image_view, "field 'ivAvatar'", ImageView.class);
    target.etFirstName = Utils.findRequiredViewAsType(source, R.id.safe_list_user_first_name, "field 'etFirstName'", EditText.class);
    target.etLastName = Utils.findRequiredViewAsType(source, R.id.safe_list_user_last_name, "field 'etLastName'", EditText.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'etEmail'", EditText.class);
    target.toolbarMenu = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'toolbarMenu'", ImageButton.class);
    // One lookup serves both the field and the click handler, so the same back button ends up in
    // the activity and in btnBackView.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'toolbarBack' and method 'returnBack'");
    target.toolbarBack = Utils.castView(view, R.id.btn_back, "field 'toolbarBack'", ImageButton.class);
    btnBackView = view;
    // ButterKnife's debouncing listener drops clicks until the main thread re-enables them, a flag
    // shared by all such listeners, so a fast double tap reaches returnBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.returnBack();
      }
    });
    target.layWalkWithMe = Utils.findRequiredViewAsType(source, R.id.wwm_layout, "field 'layWalkWithMe'", RelativeLayout.class);
    target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'etPhoneNumber'", EditText.class);
    target.ivAudibleToggle = Utils.findRequiredViewAsType(source, R.id.iv_panic_alert_img, "field 'ivAudibleToggle'", ImageView.class);
    // The switch gets a click listener, not a checked-change listener, and the clicked view is not
    // passed on, so onAudibleToogle can learn the new state only through swAudibleAlert.
    view = Utils.findRequiredView(source, R.id.sw_audible_alert, "field 'swAudibleAlert' and method 'onAudibleToogle'");
    target.swAudibleAlert = Utils.castView(view, R.id.sw_audible_alert, "field 'swAudibleAlert'", SwitchCompat.class);
    swAudibleAlertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAudibleToogle();
      }
    });
    target.ivSilentToggle = Utils.findRequiredViewAsType(source, R.id.iv_silent_alert_img, "field 'ivSilentToggle'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.sw_silent_alert, "field 'swSilentAlert' and method 'onSilentToogle'");
    target.swSilentAlert = Utils.castView(view, R.id.sw_silent_alert, "field 'swSilentAlert'", SwitchCompat.class);
    swSilentAlertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSilentToogle();
      }
    });
    view = Utils.findRequiredView(source, R.id.sw_wwm_alert, "field 'swWalkWMeAlert' and method 'onWalkWMeToogle'");
    target.swWalkWMeAlert = Utils.castView(view, R.id.sw_wwm_alert, "field 'swWalkWMeAlert'", SwitchCompat.class);
    swWalkWMeAlertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWalkWMeToogle();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "field 'btnDelete' and method 'removeContact'");
    target.btnDelete = Utils.castView(view, R.id.btn_delete, "field 'btnDelete'", Button.class);
    btnDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.removeContact();
      }
    });
    target.tv_ScreenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'tv_ScreenTitle'", TextView.class);
    target.tv_ScreenTitleAddress = Utils.findRequiredViewAsType(source, R.id.screen_title_address, "field 'tv_ScreenTitleAddress'", TextView.class);
    target.iv_toolbarMapArrow = Utils.findRequiredViewAsType(source, R.id.iv_toolbar_map_arrow, "field 'iv_toolbarMapArrow'", ImageView.class);
    target.llEditContact = Utils.findRequiredViewAsType(source, R.id.ll_edit_contact, "field 'llEditContact'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'cancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_avatar, "method 'addPhoto'");
    btnAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addPhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save, "method 'onSave'");
    btnSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
  }

  @Override
  public void unbind() {
    // Reads the target before clearing it; a second call finds null and throws, so unbind must run
    // at most once.
    AddContactActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references into the view tree once the views are no longer used.
    target.ivAvatar = null;
    target.etFirstName = null;
    target.etLastName = null;
    target.etEmail = null;
    target.toolbarMenu = null;
    target.toolbarBack = null;
    target.layWalkWithMe = null;
    target.etPhoneNumber = null;
    target.ivAudibleToggle = null;
    target.swAudibleAlert = null;
    target.ivSilentToggle = null;
    target.swSilentAlert = null;
    target.swWalkWMeAlert = null;
    target.btnDelete = null;
    target.tv_ScreenTitle = null;
    target.tv_ScreenTitleAddress = null;
    target.iv_toolbarMapArrow = null;
    target.llEditContact = null;

    // Each anonymous listener captures the activity, so removing it stops the views from holding
    // the activity after unbind; none of these fields can be null here, because the constructor
    // either set them all or threw.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    swAudibleAlertView.setOnClickListener(null);
    swAudibleAlertView = null;
    swSilentAlertView.setOnClickListener(null);
    swSilentAlertView = null;
    swWalkWMeAlertView.setOnClickListener(null);
    swWalkWMeAlertView = null;
    btnDeleteView.setOnClickListener(null);
    btnDeleteView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnAvatarView.setOnClickListener(null);
    btnAvatarView = null;
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }
}
