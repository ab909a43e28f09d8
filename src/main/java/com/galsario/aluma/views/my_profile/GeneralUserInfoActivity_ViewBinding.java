/*
 * Connects a GeneralUserInfoActivity to its form views using ButterKnife helpers. The constructor
 * first fills the activity's fields with the name, birth-year, email, address, car, phone and
 * terms views, plus the asterisk labels and collapsible sections. It then attaches click handlers
 * to six views that the activity has no fields for, and keeps those views here. unbind clears the
 * fields and detaches the listeners, and throws if called a second time.
 */
package com.galsario.aluma.views.my_profile;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class GeneralUserInfoActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind nulls it, and a later unbind call sees that null and throws
   * IllegalStateException.
   */
  private GeneralUserInfoActivity target;

  /**
   * Click targets held only by this binding, since the activity gets no field for any of them;
   * unbind needs them to remove their listeners.
   */
  private View cvAddressView;

  private View cvCarDetailsView;

  private View btnAvatarView;

  private View btnTAndCLinkView;

  private View btnCancelView;

  private View btnSaveView;

  /**
   * Uses the window's decor view as the search root, so the content layout must already be set, or
   * the first required lookup throws.
   */
  public GeneralUserInfoActivity_ViewBinding(GeneralUserInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: an absent id or a view of the wrong class throws
   * IllegalStateException quoting the field name, so all listed ids must exist in any layout this
   * is used with.
   */
  public GeneralUserInfoActivity_ViewBinding(final GeneralUserInfoActivity target, View source) {
    this.target = target;

    View view;
    // This first block binds fields only; none of these views gets a listener here, so any
    // response they have to input is set up by the activity itself.
    target.ivWarningSign = Utils.findRequiredViewAsType(source, R.id.iv_warning_sign, "field 'ivWarningSign'", ImageView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.circle_image_view, "field 'ivAvatar'", ImageView.class);
    target.ivArrowAddress = Utils.findRequiredViewAsType(source, R.id.iv_collapse_expand_arrow_address, "field 'ivArrowAddress'", ImageView.class);
    target.ivArrowCar = Utils.findRequiredViewAsType(source, R.id.iv_collapse_expand_arrow_car, "field 'ivArrowCar'", ImageView.class);
    target.clHiddenAddressLayout = Utils.findRequiredViewAsType(source, R.id.cl_hidden_address_layout, "field 'clHiddenAddressLayout'", ConstraintLayout.class);
    target.clHiddenCarDetailsLayout = Utils.findRequiredViewAsType(source, R.id.cl_hidden_car_details_layout, "field 'clHiddenCarDetailsLayout'", ConstraintLayout.class);
    target.clHiddenAddressViews = Utils.findRequiredViewAsType(source, R.id.cl_hidden_address_views, "field 'clHiddenAddressViews'", ConstraintLayout.class);
    target.clHiddenCarViews = Utils.findRequiredViewAsType(source, R.id.cll_hidden_car_views, "field 'clHiddenCarViews'", ConstraintLayout.class);
    target.svParent = Utils.findRequiredViewAsType(source, R.id.sv_parent, "field 'svParent'", ScrollView.class);
    target.etFirstName = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'etFirstName'", EditText.class);
    target.etLastName = Utils.findRequiredViewAsType(source, R.id.last_name, "field 'etLastName'", EditText.class);
    target.etYearOfBirth = Utils.findRequiredViewAsType(source, R.id.yob, "field 'etYearOfBirth'", EditText.class);
    // The email view is bound as an AutoCompleteTextView, so the activity's etEmail field must
    // accept that type, or the assignment does not compile.
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'etEmail'", AutoCompleteTextView.class);
    target.etState = Utils.findRequiredViewAsType(source, R.id.et_state, "field 'etState'", EditText.class);
    target.etCity = Utils.findRequiredViewAsType(source, R.id.et_city, "field 'etCity'", EditText.class);
    target.etZipCode = Utils.findRequiredViewAsType(source, R.id.et_zip_code, "field 'etZipCode'", EditText.class);
    target.etHomeAddress = Utils.findRequiredViewAsType(source, R.id.et_street, "field 'etHomeAddress'", EditText.class);
    target.etCarType = Utils.findRequiredViewAsType(source, R.id.et_car_type, "field 'etCarType'", EditText.class);
    target.etCarBrand = Utils.findRequiredViewAsType(source, R.id.et_car_brand, "field 'etCarBrand'", EditText.class);
    target.etCarColor = Utils.findRequiredViewAsType(source, R.id.et_car_color, "field 'etCarColor'", EditText.class);
    target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'etPhoneNumber'", EditText.class);
    target.lltermsAndConditions = Utils.findRequiredViewAsType(source, R.id.ll_terms_conditions, "field 'lltermsAndConditions'", LinearLayout.class);
    target.clRootLayout = Utils.findRequiredViewAsType(source, R.id.cl_root_layout, "field 'clRootLayout'", ConstraintLayout.class);
    // The switch is stored as a field only, with no listener attached here, so its checked state
    // has to be read from the field when it is needed.
    target.swTermsAndConditions = Utils.findRequiredViewAsType(source, R.id.switch_age, "field 'swTermsAndConditions'", SwitchCompat.class);
    target.tvFirstNameAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_first_name_asterisk, "field 'tvFirstNameAsterisk'", TextView.class);
    target.tvLastNameAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_last_name_asterisk, "field 'tvLastNameAsterisk'", TextView.class);
    target.tvPhoneNumberAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_phone_number_asterisk, "field 'tvPhoneNumberAsterisk'", TextView.class);
    target.tvEmailAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_email_asterisk, "field 'tvEmailAsterisk'", TextView.class);
    target.tvYobAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_yob_asterisk, "field 'tvYobAsterisk'", TextView.class);
    // Clicking the address card calls expandAddress with no argument; the method itself decides
    // whether to show or hide the hidden address views.
    view = Utils.findRequiredView(source, R.id.cv_address, "method 'expandAddress'");
    cvAddressView = view;
    // The debouncing listener shares one enabled flag with all other such listeners, so two quick
    // taps on any of the card headers or buttons reach a handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.expandAddress();
      }
    });
    view = Utils.findRequiredView(source, R.id.cv_car_details, "method 'expandCarDetails'");
    cvCarDetailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.expandCarDetails();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_avatar, "method 'changeAvatar'");
    btnAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeAvatar();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_t_and_c_link, "method 'onTAndCClick'");
    btnTAndCLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTAndCClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    // Save and cancel go through the same debounce, so a double tap on save reaches onSave once
    // per re-enable on the main thread.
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
    // Takes the target into a local before nulling the field, so the rest of the method can still
    // clear it.
    GeneralUserInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields releases the activity's references to the whole form view tree.
    target.ivWarningSign = null;
    target.ivAvatar = null;
    target.ivArrowAddress = null;
    target.ivArrowCar = null;
    target.clHiddenAddressLayout = null;
    target.clHiddenCarDetailsLayout = null;
    target.clHiddenAddressViews = null;
    target.clHiddenCarViews = null;
    target.svParent = null;
    target.etFirstName = null;
    target.etLastName = null;
    target.etYearOfBirth = null;
    target.etEmail = null;
    target.etState = null;
    target.etCity = null;
    target.etZipCode = null;
    target.etHomeAddress = null;
    target.etCarType = null;
    target.etCarBrand = null;
    target.etCarColor = null;
    target.etPhoneNumber = null;
    target.lltermsAndConditions = null;
    target.clRootLayout = null;
    target.swTermsAndConditions = null;
    target.tvFirstNameAsterisk = null;
    target.tvLastNameAsterisk = null;
    target.tvPhoneNumberAsterisk = null;
    target.tvEmailAsterisk = null;
    target.tvYobAsterisk = null;

    // Each listener holds the activity through its captured target, so removing the listeners cuts
    // the views' path back to the activity; the six views are non-null here because the
    // constructor completed.
    cvAddressView.setOnClickListener(null);
    cvAddressView = null;
    cvCarDetailsView.setOnClickListener(null);
    cvCarDetailsView = null;
    btnAvatarView.setOnClickListener(null);
    btnAvatarView = null;
    btnTAndCLinkView.setOnClickListener(null);
    btnTAndCLinkView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }
}
