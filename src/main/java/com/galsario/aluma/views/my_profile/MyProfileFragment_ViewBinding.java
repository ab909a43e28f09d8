/*
 * Looks up each view of the profile screen by resource id under the given root view and stores it
 * in the matching fragment field. It also wires five clickable views to fragment methods: save,
 * expand address, expand car details, dismiss keyboard and change avatar. Every lookup is
 * required, so the layout must already be inflated: a missing id or a view of another type makes
 * the constructor throw. unbind undoes all of this by clearing the fragment's fields and detaching
 * the five listeners, and it may run only once per binding.
 */
package com.galsario.aluma.views.my_profile;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class MyProfileFragment_ViewBinding implements Unbinder {
    /**
     * Kept so unbind can reach the fragment; set to null by unbind, which is how a second unbind
     * is detected.
     */
    private MyProfileFragment target;

    /**
     * The five click sources are kept here, apart from the fragment fields, because two of them
     * (the child layout and the avatar button) have no fragment field at all, and unbind needs
     * every one of them to remove its listener.
     */
    private View btnSaveView;
    private View cvAddressView;
    private View cvCarDetailsView;
    private View layoutMyProfileChildView;
    private View btnAvatarView;

    /**
     * source is the root whose subtree is searched for each id; the quoted string passed to each
     * lookup only names the field or method in the error raised when the view is absent.
     */
    public MyProfileFragment_ViewBinding(final MyProfileFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType does lookup and cast together, so a layout whose view for this id
        // has another type fails here, at bind time, rather than later in fragment code.
        target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.circle_image_view, "field 'ivAvatar'", ImageView.class);
        target.ivArrowAddress = Utils.findRequiredViewAsType(source, R.id.iv_collapse_expand_arrow_address, "field 'ivArrowAddress'", ImageView.class);
        target.ivArrowCar = Utils.findRequiredViewAsType(source, R.id.iv_collapse_expand_arrow_car, "field 'ivArrowCar'", ImageView.class);
        target.ivWarningSign = Utils.findRequiredViewAsType(source, R.id.iv_warning_sign, "field 'ivWarningSign'", ImageView.class);

        target.clHiddenAddressLayout = Utils.findRequiredViewAsType(source, R.id.cl_hidden_address_layout, "field 'clHiddenAddressLayout'", ConstraintLayout.class);
        target.clHiddenCarDetailsLayout = Utils.findRequiredViewAsType(source, R.id.cl_hidden_car_details_layout, "field 'clHiddenCarDetailsLayout'", ConstraintLayout.class);
        target.clRootLayout = Utils.findRequiredViewAsType(source, R.id.cl_root_layout, "field 'clRootLayout'", ConstraintLayout.class);
        target.clHiddenAddressViews = Utils.findRequiredViewAsType(source, R.id.cl_hidden_address_views, "field 'clHiddenAddressViews'", ConstraintLayout.class);
        target.clHiddenCarViews = Utils.findRequiredViewAsType(source, R.id.cll_hidden_car_views, "field 'clHiddenCarViews'", ConstraintLayout.class);
        target.svParent = Utils.findRequiredViewAsType(source, R.id.sv_parent, "field 'svParent'", ScrollView.class);

        target.etFirstName = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'etFirstName'", EditText.class);
        target.etLastName = Utils.findRequiredViewAsType(source, R.id.last_name, "field 'etLastName'", EditText.class);
        target.etEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'etEmail'", AutoCompleteTextView.class);
        target.etYearOfBirth = Utils.findRequiredViewAsType(source, R.id.yob, "field 'etYearOfBirth'", EditText.class);
        target.etState = Utils.findRequiredViewAsType(source, R.id.et_state, "field 'etState'", EditText.class);
        target.etCity = Utils.findRequiredViewAsType(source, R.id.et_city, "field 'etCity'", EditText.class);
        target.etZipCode = Utils.findRequiredViewAsType(source, R.id.et_zip_code, "field 'etZipCode'", EditText.class);
        target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'etPhoneNumber'", EditText.class);

        // Views that have both a field and a click method are first found untyped, so the same
        // View object can be cast into the field and also kept in btnSaveView for listener removal
        // in unbind.
        view = Utils.findRequiredView(source, R.id.btn_save, "field 'btnSave' and method 'onSaveProfile'");
        target.btnSave = Utils.castView(view, R.id.btn_save, "field 'btnSave'", Button.class);
        btnSaveView = view;
        // The debouncing listener drops rapid repeated clicks; doClick ignores the clicked view p0
        // and calls onSaveProfile with no arguments.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSaveProfile();
            }
        });

        target.etHomeAddress = Utils.findRequiredViewAsType(source, R.id.et_street, "field 'etHomeAddress'", EditText.class);
        target.etCarType = Utils.findRequiredViewAsType(source, R.id.et_car_type, "field 'etCarType'", EditText.class);
        target.etCarBrand = Utils.findRequiredViewAsType(source, R.id.et_car_brand, "field 'etCarBrand'", EditText.class);
        target.etCarColor = Utils.findRequiredViewAsType(source, R.id.et_car_color, "field 'etCarColor'", EditText.class);

        target.clProfileUserInfo = Utils.findRequiredViewAsType(source, R.id.cl_profile_user_info, "field 'clProfileUserInfo'", ConstraintLayout.class);
        // Same pattern as the save button: one lookup feeds the CardView field, the stored view
        // for unbind, and a click that calls expandAddress.
        view = Utils.findRequiredView(source, R.id.cv_address, "field 'cvAddress' and method 'expandAddress'");
        target.cvAddress = Utils.castView(view, R.id.cv_address, "field 'cvAddress'", CardView.class);
        cvAddressView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.expandAddress();
            }
        });

        // Clicking the car details card calls expandCarDetails; the card is also cast into
        // cvCarDetails and kept in cvCarDetailsView for unbind.
        view = Utils.findRequiredView(source, R.id.cv_car_details, "field 'cvCarDetails' and method 'expandCarDetails'");
        target.cvCarDetails = Utils.castView(view, R.id.cv_car_details, "field 'cvCarDetails'", CardView.class);
        cvCarDetailsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.expandCarDetails();
            }
        });

        target.tvFirstNameAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_first_name_asterisk, "field 'tvFirstNameAsterisk'", TextView.class);
        target.tvLastNameAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_last_name_asterisk, "field 'tvLastNameAsterisk'", TextView.class);
        target.tvPhoneNumberAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_phone_number_asterisk, "field 'tvPhoneNumberAsterisk'", TextView.class);
        target.tvEmailAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_email_asterisk, "field 'tvEmailAsterisk'", TextView.class);
        target.tvYobAsterisk = Utils.findRequiredViewAsType(source, R.id.tv_yob_asterisk, "field 'tvYobAsterisk'", TextView.class);

        // This view is bound only for its click, which calls dismissKeyboard, so no fragment field
        // holds it and layoutMyProfileChildView is its only reference here.
        view = Utils.findRequiredView(source, R.id.layout_my_profile_child, "method 'dismissKeyboard'");
        layoutMyProfileChildView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.dismissKeyboard();
            }
        });

        // Like the child layout, the avatar button exists here only as a click source for
        // changeAvatar and is not stored in the fragment.
        view = Utils.findRequiredView(source, R.id.btn_avatar, "method 'changeAvatar'");
        btnAvatarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.changeAvatar();
            }
        });
    }

    @Override
    public void unbind() {
        // Copying target to a local and nulling the field before anything else makes a repeated
        // unbind throw IllegalStateException instead of clearing fields a second time.
        MyProfileFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        // Nulling the fields drops the fragment's references to the old views, so code in the
        // fragment that touches them after unbind sees null rather than a detached view.
        target.ivAvatar = null;
        target.ivArrowAddress = null;
        target.ivArrowCar = null;
        target.ivWarningSign = null;
        target.clHiddenAddressLayout = null;
        target.clHiddenCarDetailsLayout = null;
        target.clRootLayout = null;
        target.clHiddenAddressViews = null;
        target.clHiddenCarViews = null;
        target.svParent = null;

        target.etFirstName = null;
        target.etLastName = null;
        target.etEmail = null;
        target.etYearOfBirth = null;
        target.etState = null;
        target.etCity = null;
        target.etZipCode = null;
        target.etPhoneNumber = null;
        target.btnSave = null;
        target.etHomeAddress = null;
        target.etCarType = null;
        target.etCarBrand = null;
        target.etCarColor = null;
        target.clProfileUserInfo = null;
        target.cvAddress = null;
        target.cvCarDetails = null;
        target.tvFirstNameAsterisk = null;
        target.tvLastNameAsterisk = null;
        target.tvPhoneNumberAsterisk = null;
        target.tvEmailAsterisk = null;
        target.tvYobAsterisk = null;

        // Each listener captures target, so removing it stops clicks from reaching the fragment
        // and stops the views from referencing it; this relies on the constructor having set all
        // five stored views.
        btnSaveView.setOnClickListener(null);
        btnSaveView = null;
        cvAddressView.setOnClickListener(null);
        cvAddressView = null;
        cvCarDetailsView.setOnClickListener(null);
        cvCarDetailsView = null;
        layoutMyProfileChildView.setOnClickListener(null);
        layoutMyProfileChildView = null;
        btnAvatarView.setOnClickListener(null);
        btnAvatarView = null;
    }
}
