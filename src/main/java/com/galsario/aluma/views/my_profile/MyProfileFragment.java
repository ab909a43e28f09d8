/*
 * Shows the signed-in user's profile as an editable form and writes the edits back to Firebase.
 * The user can also replace the avatar from the gallery or the camera, followed by a crop step.
 * onResume fills the fields from the host activity's profile while isInit is raised, so the text
 * watchers do not treat that loading as an edit. Later edits, or a newly cropped avatar, fade in
 * the save button. Saving runs in order through onSaveProfile and checkProvider, which asks for a
 * password when a changed email needs re-authentication, then updateImageAndProfile, which uploads
 * a picked avatar, then updateProfile, which validates the required fields and writes myProfile
 * before updating the Auth display name and photo. Activity results set isFromActivityResult, so
 * the next onResume keeps the form as the user left it instead of reloading it.
 */
package com.galsario.aluma.views.my_profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ChoosePhotoCamera;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.dialogs.InputDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.AdditionalUserData;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.CustomAnimationUtils;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.helpers.ExpandOrCollapse;
import com.galsario.aluma.utils.permissions.CameraPermission;
import com.galsario.aluma.utils.permissions.StoragePermission;
import com.galsario.aluma.views.main.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Views and click handlers are bound by ButterKnife in onCreateView. The five asterisk TextViews
 * mark the required fields: first name, last name, email, phone and year of birth. Each asterisk
 * is shown only while its field is empty.
 */
public class MyProfileFragment extends BaseFragment {

    @BindView(R.id.first_name)
    EditText etFirstName;
    @BindView(R.id.last_name)
    EditText etLastName;
    @BindView(R.id.yob)
    EditText etYearOfBirth;
    @BindView(R.id.email)
    AutoCompleteTextView etEmail;
    @BindView(R.id.phone_number)
    EditText etPhoneNumber;
    @BindView(R.id.circle_image_view)
    ImageView ivAvatar;
    @BindView(R.id.iv_warning_sign)
    ImageView ivWarningSign;
    @BindView(R.id.btn_save)
    Button btnSave;
    @BindView(R.id.et_car_brand)
    EditText etCarBrand;
    @BindView(R.id.et_street)
    EditText etHomeAddress;
    @BindView(R.id.et_state)
    EditText etState;
    @BindView(R.id.et_car_type)
    EditText etCarType;
    @BindView(R.id.et_car_color)
    EditText etCarColor;
    @BindView(R.id.et_city)
    EditText etCity;
    @BindView(R.id.et_zip_code)
    EditText etZipCode;
    @BindView(R.id.iv_collapse_expand_arrow_address)
    ImageView ivArrowAddress;
    @BindView(R.id.cl_hidden_address_layout)
    ConstraintLayout clHiddenAddressLayout;
    @BindView(R.id.cl_hidden_address_views)
    ConstraintLayout clHiddenAddressViews;
    @BindView(R.id.cv_address)
    CardView cvAddress;
    @BindView(R.id.iv_collapse_expand_arrow_car)
    ImageView ivArrowCar;
    @BindView(R.id.cl_hidden_car_details_layout)
    ConstraintLayout clHiddenCarDetailsLayout;
    @BindView(R.id.cll_hidden_car_views)
    ConstraintLayout clHiddenCarViews;
    @BindView(R.id.cv_car_details)
    CardView cvCarDetails;
    @BindView(R.id.sv_parent)
    ScrollView svParent;
    @BindView(R.id.cl_root_layout)
    ConstraintLayout clRootLayout;

    @BindView(R.id.cl_profile_user_info)
    ConstraintLayout clProfileUserInfo;

    // Required fields
    @BindView(R.id.tv_first_name_asterisk)
    TextView tvFirstNameAsterisk;
    @BindView(R.id.tv_last_name_asterisk)
    TextView tvLastNameAsterisk;
    @BindView(R.id.tv_email_asterisk)
    TextView tvEmailAsterisk;
    @BindView(R.id.tv_yob_asterisk)
    TextView tvYobAsterisk;
    @BindView(R.id.tv_phone_number_asterisk)
    TextView tvPhoneNumberAsterisk;

    /**
     * Working profile that the form is loaded from and saved into. updateProfile copies each field
     * into it as that field passes its check. When a later check fails, the fields checked earlier
     * already hold the new values.
     */
    User myProfile;
    /**
     * True only while onResume fills the fields. Every watcher checks it, so programmatic setText
     * calls are not counted as user edits.
     */
    boolean isInit = false;
    /**
     * Raised in onActivityResult, which runs before the next onResume. That onResume then skips
     * reloading and hiding the save button, and clears the flag.
     */
    boolean isFromActivityResult = false;
    /**
     * Alternates on user edits of the phone field. One afterTextChanged call runs the US
     * formatting helper and sets it to true; the next call sets it back to false without running
     * the helper.
     */
    boolean isTextChange = false;
    /**
     * A file: URI string for the temp file handed to the camera. An OK camera result is cropped
     * only when this string is set.
     */
    private String mCurrentPhotoPath;
    /**
     * Avatar decoded from the crop result and held until save. Null means the save leaves the
     * stored avatar unchanged.
     */
    private Bitmap imageBitmap;
    /**
     * Reset here because the freshly bound views have no listeners yet. The first onResume after
     * this sets it, so later resumes do not add duplicate watchers.
     */
    private boolean isWatcherSet = false;

    /**
     * Takes no arguments; the fragment reads its data from the host activity in onResume.
     */
    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizing the window for the soft keyboard lets the scroll view shrink, so focused fields
        // stay reachable above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        isWatcherSet = false;

        // Installs focus listeners on the containers; it does not close the keyboard by itself.
        hideKeyboard();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Logs the analytics navigation event on every attach, including re-attaches.
        MixpanelManager.NavigationEvents.navigateMyProfile();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before any setText call so that watchers already attached on later resumes ignore
        // the reload. It is cleared at the end of this method.
        isInit = true;
        // After an activity result the form is left as it is, so a cropped avatar or unsaved edits
        // are not overwritten by the stored profile.
        if (!isFromActivityResult) {
            // The host must be MainActivity, since the cast fails otherwise. If it has no profile,
            // myProfile keeps its previous value, and on a first resume it stays null, so nothing
            // is filled.
            if (((MainActivity) getActivity()).getMyProfile() != null) {
                myProfile = new User(((MainActivity) getActivity()).getMyProfile());
            }
            if (myProfile != null) {
                // The avatar URL is loaded asynchronously into the view. A picked but unsaved
                // avatar survives because this whole block is skipped after activity results.
                ImageLoader.getInstance().displayImage(myProfile.image, ivAvatar);

                etEmail.setText(myProfile.email);
                // Names are stored emoji-escaped and are unescaped for display; updateProfile
                // escapes them again on save.
                etFirstName.setText(Tools.unescapeEmoji(myProfile.first_name));
                etLastName.setText(Tools.unescapeEmoji(myProfile.last_name));
                etPhoneNumber.setText(myProfile.mobile_number);

                // All extra fields are filled only when birth_date is set. If the additional info
                // exists but has no birth date, the address and car fields stay unfilled.
                if (myProfile.additional_user_info != null && myProfile.additional_user_info.birth_date != null) {
                    etYearOfBirth.setText(myProfile.additional_user_info.birth_date);
                    etCarBrand.setText(myProfile.additional_user_info.car_brand);
                    etCarType.setText(myProfile.additional_user_info.car_type);
                    etCarColor.setText(myProfile.additional_user_info.car_color);
                    etHomeAddress.setText(myProfile.additional_user_info.street_address);
                    etState.setText(myProfile.additional_user_info.state);
                    etCity.setText(myProfile.additional_user_info.city);
                    etZipCode.setText(myProfile.additional_user_info.zip_code);
                }

                // Needed on the first load because the watchers are attached after these setText
                // calls, so they have not updated the asterisks yet.
                toggleAsterisk();
            }

            if (!isWatcherSet) {
            isWatcherSet = true;
            // For first name, last name and year of birth, the save button is shown from
            // beforeTextChanged and the asterisk from onTextChanged, reading the field's current
            // text.
            etFirstName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (TextUtils.isEmpty(etFirstName.getText().toString()))
                        tvFirstNameAsterisk.setVisibility(View.VISIBLE);
                    else
                        tvFirstNameAsterisk.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etLastName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (TextUtils.isEmpty(etLastName.getText().toString()))
                        tvLastNameAsterisk.setVisibility(View.VISIBLE);
                    else
                        tvLastNameAsterisk.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etYearOfBirth.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (TextUtils.isEmpty(etYearOfBirth.getText().toString()))
                        tvYobAsterisk.setVisibility(View.VISIBLE);
                    else
                        tvYobAsterisk.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Email, phone and the optional fields show the save button from onTextChanged
            // instead. The optional address and car fields have no asterisk.
            etEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();

                    if (TextUtils.isEmpty(etEmail.getText().toString()))
                        tvEmailAsterisk.setVisibility(View.VISIBLE);
                    else
                        tvEmailAsterisk.setVisibility(View.GONE);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Extends the platform phone formatting watcher, so each override calls super first to
            // keep that watcher's own processing.
            etPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    if (!isInit)
                        showSaveBtn();

                    if (TextUtils.isEmpty(etPhoneNumber.getText().toString()))
                        tvPhoneNumberAsterisk.setVisibility(View.VISIBLE);
                    else
                        tvPhoneNumberAsterisk.setVisibility(View.GONE);
                }

                // Does nothing while isInit is true, so loading a stored number neither runs the
                // helper nor moves the cursor.
                @Override
                public synchronized void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);
                    if (!isInit) {
                        // Because isTextChange alternates, Tools.formatTelephoneNumberUS is called
                        // on every other edit of the field.
                        if (!isTextChange) {
                            isTextChange = true;
                            Tools.formatTelephoneNumberUS(editable.toString());
                        } else {
                            isTextChange = false;
                        }
                        // Puts the cursor at the end of the text after each user edit.
                        etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());
                    }
                }
            });

            etHomeAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etState.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etCity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etZipCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etCarBrand.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etCarType.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etCarColor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!isInit)
                        showSaveBtn();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            }

            // A fresh load has no pending edits, so the save button and its container stay hidden
            // until showSaveBtn runs.
            clRootLayout.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);
        } else {
            // Consumed here so that the next ordinary resume reloads the form again.
            isFromActivityResult = false;
        }
        isInit = false;
    }

    @OnClick(R.id.cv_address)
    public void expandAddress() {
        animateLayout(clHiddenAddressLayout, ivArrowAddress, clHiddenAddressViews);
    }

    @OnClick(R.id.cv_car_details)
    public void expandCarDetails() {
        animateLayout(clHiddenCarDetailsLayout, ivArrowCar, clHiddenCarViews);
    }

    /**
     * Tapping the scroll view's background closes the keyboard.
     */
    @OnClick(R.id.sv_parent)
    public void dismissKeyboard() {
        Tools.hideKeyboard(getActivity());
    }

    @OnClick(R.id.circle_image_view)
    public void changeAvatar() {
        // Each choice passes its action to a permission helper as a callback. When the helper has
        // to ask for the permission, onRequestPermissionsResult runs the same action after a
        // grant.
        ChoosePhotoCamera.ShowDialog(getActivity(), new ChoosePhotoCamera.DialogInteraction() {
            @Override
            public void onGallery() {
                StoragePermission.handleStoragePermissions(getActivity(), () -> MyProfileFragment.this.choosePhoto());
            }

            @Override
            public void onCamera() {
                CameraPermission.handleCameraPermissions(getActivity(), () -> takePhotoWithCamera());

            }
        });

        isInit = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code goes to the helper that handles it. If the helper reports the permission
        // was not granted, the base class handles the result.
        if (Const.IntentData.REQUEST_CODE_ASK_CAMERA_PERMISSIONS == requestCode) {
            if (CameraPermission.onRequestPermissionsResult(requestCode, permissions,
                    grantResults, getActivity())) {
                takePhotoWithCamera();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Const.IntentData.REQUEST_CODE_ASK_STORAGE_PERMISSIONS == requestCode) {
            if (StoragePermission.onRequestPermissionsResult(requestCode, permissions,
                    grantResults, getActivity())) {
                choosePhoto();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Method that hides the keyboard when one of the containers gains focus
     */
    private void hideKeyboard() {
        // Each listener acts only when focus is gained (b is true). It closes the keyboard against
        // the container that took focus, so moving focus from a field onto one of these containers
        // dismisses the keyboard.
        clProfileUserInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    Tools.hideKeyboard(getActivity(), view);
            }
        });

        cvAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    Tools.hideKeyboard(getActivity(), view);
            }
        });

        cvCarDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    Tools.hideKeyboard(getActivity(), view);
            }
        });

    }

    /**
     * Method to animate expand and collapse for the car details and address collapsables
     *
     * @param layout collapsable layout
     * @param arrow  arrow that is rotated
     * @param view   views shown inside the layout
     */
    private void animateLayout(ConstraintLayout layout, ImageView arrow, View view) {
        // The visibility of the hidden layout decides the direction. GONE expands the section and
        // turns the arrow from 0 to 90 degrees; any other visibility collapses it and turns the
        // arrow back.
        if (layout.getVisibility() == View.GONE) {
            // The pivot is at half the arrow's width and height, so the arrow turns about its
            // centre.
            RotateAnimation rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted so that the scroll runs after the expanded layout has been laid out,
                    // bringing the newly shown section into view at the bottom.
                    svParent.post(() -> svParent.fullScroll(ScrollView.FOCUS_DOWN));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rotate.setDuration(200);
            rotate.setInterpolator(new LinearInterpolator());
            // Keeps the arrow at its end angle after the 200 ms linear turn; without it the arrow
            // would snap back to its start angle.
            rotate.setFillAfter(true);

            // Expansion starts together with the arrow turn; the scroll waits only for the end of
            // the turn.
            ExpandOrCollapse.expand(layout, view);
            arrow.startAnimation(rotate);

        } else {
            // Collapsing does not scroll; the section shrinks while the arrow turns back over the
            // same 200 ms.
            ExpandOrCollapse.collapse(layout);
            RotateAnimation rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(200);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setFillAfter(true);

            arrow.startAnimation(rotate);
        }
    }

    /**
     * Open gallery for user to choose a profile picture (Activity result)
     */
    private void choosePhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent
                        .createChooser(intent, getString(R.string.select_photo_my_profile)),
                Const.IntentData.PICK_IMAGE_FROM_PHONE);
    }

    /**
     * Take photo with the camera (Activity result)
     */
    private void takePhotoWithCamera() {
        // If no temp file can be made, the method returns without opening a camera app.
        File file = Tools.makeTempFile(getActivity());

        if (file != null) {
            // The file: scheme lets Uri.parse in onActivityResult turn this string back into a
            // file URI for the cropper.
            mCurrentPhotoPath = "file:" + file.getAbsolutePath();
            Tools.callCameraIntent(file, getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set for every request code, including ones this method ignores, so any returned result
        // keeps the form as it is on the next resume.
        isFromActivityResult = true;

        if (requestCode == Const.IntentData.REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK camera result with no stored photo path is dropped without a message.
                if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                    // The crop screen gets the camera photo's file URI; its result is handled in
                    // the CROP_IMAGE_ACTIVITY_REQUEST_CODE branch.
                    CropImage.activity(Uri.parse(mCurrentPhotoPath))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(getActivity());
                }
            }
        } else if (requestCode == Const.IntentData.PICK_IMAGE_FROM_PHONE) {
            // Gallery result.
            if (resultCode == Activity.RESULT_OK) {
                // data.getData() is the URI of the chosen image. The crop screen opens with
                // guidelines turned on and is started from the activity.
                CropImage.activity(data.getData())
                        .setGuidelines(CropImageView.Guidelines.ON) // enable image guidlines
                        .start(getActivity());
            } else {
                // Cancelling the picker shows nothing; any other non-OK code shows the image error
                // with no detail text.
                if (resultCode != Activity.RESULT_CANCELED) {
                    imageErrorDialog("");
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked because the crop error branch needs it too.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                try {
                    // If the cropped image cannot be read, the error is logged and shown, and the
                    // save button stays as it was.
                    imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), resultUri);
                    ivAvatar.setImageBitmap(imageBitmap);
                    // A new avatar counts as an edit, so the save button appears even when no text
                    // changed.
                    showSaveBtn();
                } catch (IOException e) {
                    e.printStackTrace();
                    imageErrorDialog(e.getMessage());
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The cropper's exception message is appended to the dialog text.
                Exception error = result.getError();
                imageErrorDialog(error.getMessage());
            } else {
                if (resultCode != Activity.RESULT_CANCELED) {
                    imageErrorDialog("");
                }
            }
        }
    }

    /**
     * Method for an error dialog when picking or cropping the image failed
     *
     * @param message details appended to the error text
     */
    private void imageErrorDialog(String message) {
        // Formats the text as the error string, a space, then message. An empty message therefore
        // leaves the plain error string followed by one space.
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                String.format(Locale.getDefault(), "%s %s",
                        getString(R.string.error_image), message), null,
                getString(R.string.ok), null, getActivity());
    }

    /**
     * Method when the user makes changes to show the save bottom button
     */
    private void showSaveBtn() {
        // Runs only while the button is hidden, so repeated edits do not restart the 250 ms fade.
        if (btnSave.getVisibility() != View.VISIBLE) {
            CustomAnimationUtils.fadeIn(btnSave, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The container and the button are made visible at the start of the fade, so
                    // they appear together with the animation.
                    clRootLayout.setVisibility(View.VISIBLE);
                    btnSave.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Save profile settings including picture
     */
    @OnClick(R.id.btn_save)
    public void onSaveProfile() {
        Tools.hideKeyboard(getActivity());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // With no signed-in Firebase user the tap does nothing.
        if (user != null) {
            checkProvider(user.getProviderId());
        }
    }

    /**
     * Method to check for the user login provider
     *
     * @param providerId provider id of the current user
     */
    private void checkProvider(String providerId) {
        // Re-authentication is skipped when the provider id is one of the three social ids, or
        // when the email field still equals the stored email. Otherwise a changed email requires a
        // password first. myProfile.email still holds the stored value here, because updateProfile
        // overwrites it only later.
        if (providerId.equals("facebook.com") || providerId.equals("twitter.com")
                || providerId.equals("google.com")
                || myProfile.email.equals(etEmail.getText().toString())) {
            showProgress();
            updateImageAndProfile();
        } else {
            // The new address is checked before the password prompt. An invalid address shows its
            // own dialog, and no prompt opens.
            if (validateEmailAddress()) {
                InputDialog.ShowEditDialog(getString(R.string.enter_password_title), getString(R.string.cancel),
                        getString(R.string.ok), new InputDialog.InputDialogInteraction() {
                            // Cancel ends the save; no progress has been shown yet and nothing is
                            // written.
                            @Override
                            public void onLeftButtonClick() {
                            }

                            @Override
                            public void onRightButtonClick(String message) {
                                showProgress();
                                // Get auth credentials from the user for re-authentication.
                                AuthCredential credential = EmailAuthProvider
                                        .getCredential(myProfile.email, message);

                                // Re-authenticate with the entered password before changing the email
                                FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential)
                                        .addOnCompleteListener(task -> {
                                            // The Auth email is changed to the field's text only
                                            // after re-authentication succeeds. The avatar and
                                            // profile are written only after that change succeeds,
                                            // so the Auth email already holds the new value when
                                            // updateProfile runs.
                                            if (task.isSuccessful()) {
                                                FirebaseAuth.getInstance().getCurrentUser()
                                                        .updateEmail(etEmail.getText().toString())
                                                        .addOnCompleteListener(updateEmailTask -> {
                                                            if (updateEmailTask.isSuccessful()) {
                                                                // updateImageAndProfile continues asynchronously;
                                                                // the analytics event is logged right after it
                                                                // starts, not after the profile is written.
                                                                updateImageAndProfile();
                                                                MixpanelManager.MiscEvents.emailAddressChanged();
                                                            } else {
                                                                // A failed email change hides the progress and ends
                                                                // the save, and nothing is written to the profile.
                                                                hideProgress();
                                                                ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title),
                                                                        getString(R.string.error_changing_email), null,
                                                                        getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                                                            @Override
                                                                            public void onTopButtonClick() {

                                                                            }

                                                                            @Override
                                                                            public void onBottomButtonClick() {

                                                                            }
                                                                        }, getContext());
                                                            }
                                                        });

                                            } else {
                                                // A failed re-authentication is always reported with
                                                // the incorrect-password message, whatever the cause
                                                // of the failure.
                                                hideProgress();
                                                ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title),
                                                        getString(R.string.incorrect_password), null,
                                                        getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                                            @Override
                                                            public void onTopButtonClick() {

                                                            }

                                                            @Override
                                                            public void onBottomButtonClick() {

                                                            }
                                                        }, getContext());
                                            }
                                        });
                            }
                        }, getContext());
            }
        }
    }

    /**
     * Method to check if there is a new profile picture to upload
     */
    final void updateImageAndProfile() {
        // A picked avatar is uploaded first so that its download URL can go into the profile
        // write. Without one, the profile is written with no URL and the stored image stays as it
        // is.
        if (imageBitmap != null) {
            FirebaseWrapper.uploadMyAvatar(imageBitmap, new FirebaseWrapper.UploadingImage() {
                @Override
                public void onSuccessImageUpload(String downloadUrl) {
                    updateProfile(downloadUrl);
                }

                @Override
                public void onFailedImageUpload() {
                    hideProgress();

                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.error_image_upload),
                            getString(R.string.no), getString(R.string.yes),
                            new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {
                                    // No drops the picked avatar and blanks the avatar view; text
                                    // edits stay in the form unsaved.
                                    imageBitmap = null;
                                    ivAvatar.setImageBitmap(null);
                                }

                                @Override
                                public void onBottomButtonClick() {
                                    // Yes restarts from onSaveProfile, so the provider check runs
                                    // again before the upload is retried. If the email was
                                    // changed, the password prompt runs again too.
                                    onSaveProfile();
                                }
                            }, getActivity());
                }
            });
        } else {
            updateProfile(null);
        }
    }

    /**
     * Method for updating user profile
     *
     * @param downloadUrl - Image url string
     */
    final void updateProfile(String downloadUrl) {
        UserProfileChangeRequest.Builder userProfileChangeRequest = new UserProfileChangeRequest.Builder();

        // A null or empty URL leaves both the stored image and the Auth photo unchanged.
        if (!TextUtils.isEmpty(downloadUrl)) {
            myProfile.image = downloadUrl;
            userProfileChangeRequest.setPhotoUri(Uri.parse(downloadUrl));
        }

        // The whole update is skipped when the fragment is detached, because every check below
        // reads views and string resources.
        if (isAdded()) {
            // first name
            if (!TextUtils.isEmpty(etFirstName.getText().toString().trim())) {
                myProfile.first_name = Tools.escapeEmoji(etFirstName.getText().toString().trim());
            } else {
                etFirstName.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                        getString(R.string.error_first_name), null, getString(R.string.ok),
                        null, getActivity());
                return;
            }

            // last name
            if (!TextUtils.isEmpty(etLastName.getText().toString().trim())) {
                myProfile.last_name = Tools.escapeEmoji(etLastName.getText().toString().trim());
            } else {
                etLastName.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                        getString(R.string.error_last_name), null, getString(R.string.ok),
                        null, getActivity());
                return;
            }

            // combine first and last name
            if (!TextUtils.isEmpty(etFirstName.getText().toString().trim()) && !TextUtils.isEmpty(etLastName.getText().toString().trim())) {
                // Each half is trimmed and emoji-escaped separately, then the two are joined by
                // one space; for example "A" and "B" give "A B". The same string becomes the Auth
                // display name.
                myProfile.full_name = Tools.escapeEmoji(etFirstName.getText().toString().trim())
                        + " " + Tools.escapeEmoji(etLastName.getText().toString().trim());
                userProfileChangeRequest.setDisplayName(myProfile.full_name);
            }

            // Email address
            if (validateEmailAddress()) {
                myProfile.email = etEmail.getText().toString();
            } else {
                return;
            }

            // Phone number
            if (!TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())) {
                if (Tools.isValidPhoneFormat(etPhoneNumber.getText().toString().trim())) {
                    myProfile.mobile_number = etPhoneNumber.getText().toString().trim();
                } else {
                    hideProgress();
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.error_phone_format), null,
                            getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {

                                }

                                @Override
                                public void onBottomButtonClick() {

                                }
                            }, getContext());
                    return;
                }
            } else {
                etPhoneNumber.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                        getString(R.string.error_my_phone_number), null, getString(R.string.ok),
                        null, getActivity());
                return;
            }

            // Created on demand so that a user without extra data has an object for the
            // assignments below.
            if (myProfile.additional_user_info == null) {
                myProfile.additional_user_info = new AdditionalUserData();
            }

            // Year of birth
            if (!TextUtils.isEmpty(etYearOfBirth.getText().toString().trim())) {
                myProfile.additional_user_info.birth_date = etYearOfBirth.getText().toString().trim();
            } else {
                etYearOfBirth.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                        getString(R.string.error_year_of_birth), null, getString(R.string.ok),
                        null, getActivity());
                return;
            }

            // Optional fields are always overwritten with their trimmed text, so clearing a field
            // stores an empty string.
            myProfile.additional_user_info.street_address = etHomeAddress.getText().toString().trim();
            myProfile.additional_user_info.car_type = etCarType.getText().toString().trim();
            myProfile.additional_user_info.car_color = etCarColor.getText().toString().trim();
            myProfile.additional_user_info.state = etState.getText().toString().trim();
            myProfile.additional_user_info.city = etCity.getText().toString().trim();
            myProfile.additional_user_info.zip_code = etZipCode.getText().toString().trim();
            myProfile.additional_user_info.car_brand = etCarBrand.getText().toString().trim();

            showProgress();

            FirebaseWrapper.updateMyProfile(myProfile, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The callback can arrive after the user has left the screen. isAdded and the
                    // null check on a bound view guard against a detached fragment or unbound
                    // views.
                    if (!isAdded() || etFirstName == null) {
                        return;
                    }
                    // The cached name uses the raw field text, untrimmed and unescaped, unlike
                    // full_name in the profile. A trailing space in the first-name field therefore
                    // stays in the cached name.
                    if (!TextUtils.isEmpty(etFirstName.getText().toString()) && !TextUtils.isEmpty(etLastName.getText().toString())) {
                        String name = etFirstName.getText().toString() + " " + etLastName.getText().toString();
                        Tools.getSharedPreferences(getActivity()).setCustomString("MyName", name);
                        MixpanelManager.setUserFullName(name);
                    }

                    if (btnSave.getVisibility() == View.VISIBLE) {
                        CustomAnimationUtils.fadeOut(btnSave, 250, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                // Checked again after the 250 ms fade because the views may have
                                // been unbound in the meantime.
                                if (btnSave != null) {
                                    clRootLayout.setVisibility(View.GONE);
                                    btnSave.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    UserProfileChangeRequest userProfileChangeRequest1 =
                            userProfileChangeRequest.build();

                    // The Auth profile change is sent only when the builder holds a display name
                    // or a photo URI. It is sent after the profile write succeeds, never together
                    // with it.
                    if (userProfileChangeRequest1.getDisplayName() != null
                            || userProfileChangeRequest1.getPhotoUri() != null) {
                        updateUserProfile(userProfileChangeRequest1);
                    }

                    // Progress is hidden before the Auth update finishes; that update reports its
                    // own failures through a dialog.
                    hideProgress();

                    ((MainActivity) getActivity()).refreshMyProfile();
                }
            }, e -> {
                // After a failure the save button stays visible. The retry reads and validates
                // every field again.
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                        getString(R.string.errot_update_profile), getString(R.string.cancel),
                        getString(R.string.try_again), new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {
                            }

                            @Override
                            public void onBottomButtonClick() {
                                showProgress();
                                // The retry passes the same URL, so the Auth request again carries
                                // the new photo URI.
                                updateProfile(downloadUrl);
                            }
                        }, getActivity());
            });

            // Called right after the write is queued, not from its callbacks, so it runs whether
            // or not the profile write succeeds.
            FirebaseWrapper.updateMyCurrentStatus(getActivity());
        }
    }

    /**
     * @return - True if email address is valid
     */
    private boolean validateEmailAddress() {
        // Empty and malformed addresses get different dialogs. Either way the field gets focus,
        // the progress is hidden and false is returned. The check runs in checkProvider before the
        // password prompt and again in updateProfile.
        if (!TextUtils.isEmpty(etEmail.getText().toString())) {
            if (!Tools.isValidEmail(etEmail.getText().toString())) {
                etEmail.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                        getString(R.string.error_my_email_invalid), null, getString(R.string.ok),
                        null, getActivity());
                return false;
            }
        } else {
            etEmail.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                    getString(R.string.error_my_email), null, getString(R.string.ok),
                    null, getActivity());
            return false;
        }
        return true;
    }

    /**
     * Method to update the display name and photo of the signed-in Firebase user
     *
     * @param userProfileChangeRequest changes to apply
     */
    final void updateUserProfile(UserProfileChangeRequest userProfileChangeRequest) {
        // A failure offers a retry that resends the same request object, applying the same name
        // and photo again; a success is only logged.
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(userProfileChangeRequest)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        KatanaLogger.log(KatanaLogger.Type.DEBUG, "User profile updated.");
                    } else {
                        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                                getString(R.string.error_update_profile_additional_data),
                                getString(R.string.cancel), getString(R.string.try_again),
                                new ErrorDialog.ErrorDialogInteraction() {
                                    @Override
                                    public void onTopButtonClick() {

                                    }

                                    @Override
                                    public void onBottomButtonClick() {
                                        updateUserProfile(userProfileChangeRequest);
                                    }
                                }, getActivity());
                    }
                });
    }

    /**
     * Method to toggle the asterisk in editText on and off
     */
    private void toggleAsterisk() {
        // Applies the watchers' empty-field rule to all five required fields at once, setting each
        // asterisk from the field's current text.
        if (TextUtils.isEmpty(etFirstName.getText().toString()))
            tvFirstNameAsterisk.setVisibility(View.VISIBLE);
        else
            tvFirstNameAsterisk.setVisibility(View.GONE);

        if (TextUtils.isEmpty(etLastName.getText().toString()))
            tvLastNameAsterisk.setVisibility(View.VISIBLE);
        else
            tvLastNameAsterisk.setVisibility(View.GONE);

        if (TextUtils.isEmpty(etEmail.getText().toString()))
            tvEmailAsterisk.setVisibility(View.VISIBLE);
        else
            tvEmailAsterisk.setVisibility(View.GONE);

        if (TextUtils.isEmpty(etPhoneNumber.getText().toString()))
            tvPhoneNumberAsterisk.setVisibility(View.VISIBLE);
        else
            tvPhoneNumberAsterisk.setVisibility(View.GONE);

        if (TextUtils.isEmpty(etYearOfBirth.getText().toString()))
            tvYobAsterisk.setVisibility(View.VISIBLE);
        else
            tvYobAsterisk.setVisibility(View.GONE);
    }
}
