/*
 * Collects and edits a user's profile: name, email, phone, year of birth, optional address and car
 * details, and an avatar picture. StartActivity passes a parcelled user and an optional picture
 * Uri, and onCreate prefills the form from them. A new avatar comes from the gallery or the
 * camera, goes through permission checks and the crop screen, and ends up in imageBitmap. onSave
 * uploads that bitmap first when there is one, then updateProfile validates the required fields in
 * a fixed order, fills userFromFire and sends it. Success leads either to the next init step or to
 * an SMS request and the verify screen.
 */
package com.galsario.aluma.views.my_profile;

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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.adapters.EmailSuggestionsAdapter;
import com.galsario.aluma.dialogs.ChoosePhotoCamera;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseApiResponse;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.AdditionalUserData;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.models.firebase.UserStatus;
import com.galsario.aluma.networking.CustomResponse;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.helpers.ExpandOrCollapse;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.utils.permissions.CameraPermission;
import com.galsario.aluma.utils.permissions.StoragePermission;
import com.galsario.aluma.views.verify_sms.VerifySmsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class GeneralUserInfoActivity extends BaseActivity {

    /**
     * Scrolled to the bottom once an expand animation ends, so a newly opened section comes into
     * view.
     */
    @BindView(R.id.sv_parent)
    ScrollView svParent;

    @BindView(R.id.cl_root_layout)
    ConstraintLayout clRootLayout;

    /* Address Section */
    @BindView(R.id.cl_hidden_address_layout)
    ConstraintLayout clHiddenAddressLayout;
    /**
     * Rotated 0 to 90 degrees on expand and back on collapse by animateLayout; fillAfter keeps it
     * at the end angle.
     */
    @BindView(R.id.iv_collapse_expand_arrow_address)
    ImageView ivArrowAddress;
    @BindView(R.id.et_zip_code)
    EditText etZipCode;
    @BindView(R.id.et_city)
    EditText etCity;
    @BindView(R.id.et_state)
    EditText etState;
    @BindView(R.id.et_street)
    EditText etHomeAddress;
    /**
     * Handed to ExpandOrCollapse.expand together with the address container when that section
     * opens.
     */
    @BindView(R.id.cl_hidden_address_views)
    ConstraintLayout clHiddenAddressViews;

    /* Car Details */
    @BindView(R.id.cl_hidden_car_details_layout)
    ConstraintLayout clHiddenCarDetailsLayout;
    @BindView(R.id.iv_collapse_expand_arrow_car)
    ImageView ivArrowCar;
    @BindView(R.id.et_car_brand)
    EditText etCarBrand;
    @BindView(R.id.et_car_type)
    EditText etCarType;
    @BindView(R.id.et_car_color)
    EditText etCarColor;
    /**
     * Handed to ExpandOrCollapse.expand together with the car container when that section opens.
     */
    @BindView(R.id.cll_hidden_car_views)
    ConstraintLayout clHiddenCarViews;

    /* Settings */
    @BindView(R.id.switch_age)
    SwitchCompat swTermsAndConditions;
    @BindView(R.id.ll_terms_conditions)
    LinearLayout lltermsAndConditions;
    @BindView(R.id.iv_warning_sign)
    ImageView ivWarningSign;

    /**
     * Avatar waiting to be uploaded; null means no new picture. It is set by the provider-photo
     * load or by the crop result, and cleared when the user declines an upload retry. onSave
     * uploads it only when it is non-null.
     */
    Bitmap imageBitmap;
    @BindView(R.id.circle_image_view)
    ImageView ivAvatar;

    @BindView(R.id.first_name)
    EditText etFirstName;
    @BindView(R.id.last_name)
    EditText etLastName;
    @BindView(R.id.email)
    AutoCompleteTextView etEmail;
    @BindView(R.id.phone_number)
    EditText etPhoneNumber;
    @BindView(R.id.yob)
    EditText etYearOfBirth;
    /**
     * Temp file path for the camera, prefixed with "file:" so that Uri.parse yields a file Uri for
     * the crop screen. onActivityResult reads it when the camera returns.
     */
    String mCurrentPhotoPath;
    /**
     * User parcelled in the intent. It stays null if the extra is missing, and updateProfile then
     * creates an empty one. The form writes into this object in place before it is sent.
     */
    User userFromFire;
    /**
     * Flips on every afterTextChanged of the phone field, so the formatting helper is called on
     * alternate passes only.
     */
    boolean isTextChange = false;
    @BindView(R.id.tv_first_name_asterisk)
    TextView tvFirstNameAsterisk;
    @BindView(R.id.tv_last_name_asterisk)
    TextView tvLastNameAsterisk;
    @BindView(R.id.tv_yob_asterisk)
    TextView tvYobAsterisk;
    @BindView(R.id.tv_email_asterisk)
    TextView tvEmailAsterisk;
    @BindView(R.id.tv_phone_number_asterisk)
    TextView tvPhoneNumberAsterisk;

    /**
     * The user always goes under "FireUser". The picture Uri is added only when non-null, so
     * onCreate reads null for "GoogleImageUri" otherwise.
     */
    public static void StartActivity(User user, Uri imageUri, Context context) {

        Intent intent = new Intent(context, GeneralUserInfoActivity.class);
        intent.putExtra("FireUser", user);
        if (imageUri != null) {
            intent.putExtra("GoogleImageUri", imageUri);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ButterKnife.bind(this);

        // Gives the email field a suggestion dropdown from EmailSuggestionsAdapter.
        etEmail.setAdapter(new EmailSuggestionsAdapter(this));
        lltermsAndConditions.setVisibility(View.VISIBLE);
        clRootLayout.setVisibility(View.VISIBLE);
        // The form is prefilled only when the user extra is present; without it all fields start
        // empty.
        if (getIntent().hasExtra("FireUser")) {
            userFromFire = getIntent().getParcelableExtra("FireUser");
            if (userFromFire != null) {

                // A stored image URL takes priority over the provider Uri. In that case
                // imageBitmap stays null, so onSave skips the upload and the existing image is
                // kept.
                if (!TextUtils.isEmpty(userFromFire.image)) {
                    ImageLoader.getInstance().displayImage(userFromFire.image, ivAvatar);
                } else {
                    // Safe to read extras here because hasExtra already returned true; the Uri
                    // itself may still be null.
                    Uri imageUri = (Uri) getIntent().getExtras().get("GoogleImageUri");
                    if (imageUri != null) {
                        // Loads asynchronously. On completion the bitmap is both shown and kept in
                        // imageBitmap, so the provider photo is uploaded on save. Failures and
                        // cancels are ignored and the view keeps its placeholder.
                        ImageLoader.getInstance().loadImage(imageUri.toString(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                imageBitmap = bitmap;
                                ivAvatar.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                }
                etFirstName.requestFocus();
                // Names are unescaped here, the reverse of the escapeEmoji step updateProfile
                // applies before saving.
                if (!TextUtils.isEmpty(userFromFire.first_name)) {
                    etFirstName.setText(Tools.unescapeEmoji(userFromFire.first_name));
                }
                if (!TextUtils.isEmpty(userFromFire.last_name)) {
                    etLastName.setText(Tools.unescapeEmoji(userFromFire.last_name));
                }
                // Falls back to the signed-in account's email when the profile has none.
                if (!TextUtils.isEmpty(userFromFire.email)) {
                    etEmail.setText(userFromFire.email);
                } else if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null) {
                    etEmail.setText(FirebaseAuth.getInstance().getCurrentUser().getEmail());
                }

                if (!TextUtils.isEmpty(userFromFire.mobile_number)) {
                    etPhoneNumber.setText(userFromFire.mobile_number);
                }


                // The optional fields are copied as they are, so a null value leaves the field
                // empty.
                if (userFromFire.additional_user_info != null) {
                    if (userFromFire.additional_user_info.birth_date != null) {
                        etYearOfBirth.setText(userFromFire.additional_user_info.birth_date);
                    }
                    etCarBrand.setText(userFromFire.additional_user_info.car_brand);
                    etCarType.setText(userFromFire.additional_user_info.car_type);
                    etCarColor.setText(userFromFire.additional_user_info.car_color);
                    etHomeAddress.setText(userFromFire.additional_user_info.street_address);
                    etState.setText(userFromFire.additional_user_info.state);
                    etCity.setText(userFromFire.additional_user_info.city);
                    etZipCode.setText(userFromFire.additional_user_info.zip_code);
                }
                // Needed because the text watchers are attached only below, so the setText calls
                // above did not update the asterisks.
                toggleAsterisk();
            }
        }

        // Attached after prefilling so the setText calls above do not reach the watchers.
        addTextWatchers();
        // Shown on every onCreate, including when the activity is recreated.
        ErrorDialog.ShowEditDialog(getString(R.string.error_title_info), getString(R.string.profile_explanation), null, getString(R.string.ok), null, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A granted camera or storage permission resumes the action that asked for it. Denials and
        // any other request codes are passed to the superclass.
        if (Const.IntentData.REQUEST_CODE_ASK_CAMERA_PERMISSIONS == requestCode) {
            boolean granted = CameraPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, GeneralUserInfoActivity.this);
            if (granted) {
                takePhotoWithCamera();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Const.IntentData.REQUEST_CODE_ASK_STORAGE_PERMISSIONS == requestCode) {
            boolean granted = StoragePermission.onRequestPermissionsResult(requestCode, permissions, grantResults, GeneralUserInfoActivity.this);
            if (granted) {
                choosePhoto();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Toggles the address section open or closed, depending on its current visibility.
     */
    @OnClick(R.id.cl_hidden_address_layout)
    public void expandAddress() {
        animateLayout(clHiddenAddressLayout, ivArrowAddress, clHiddenAddressViews);
    }

    /**
     * Toggles the car details section the same way as the address section.
     */
    @OnClick(R.id.cl_hidden_car_details_layout)
    public void expandCarDetails() {
        animateLayout(clHiddenCarDetailsLayout, ivArrowCar, clHiddenCarViews);
    }

    @OnClick(R.id.circle_image_view)
    public void changeAvatar() {
        // Each choice hands its follow-up action to a permission helper. When permission must
        // first be asked, the answer arrives in onRequestPermissionsResult, which calls the same
        // action.
        ChoosePhotoCamera.ShowDialog(GeneralUserInfoActivity.this, new ChoosePhotoCamera.DialogInteraction() {
            @Override
            public void onGallery() {
                StoragePermission.handleStoragePermissions(GeneralUserInfoActivity.this, GeneralUserInfoActivity.this::choosePhoto);
            }

            @Override
            public void onCamera() {
                CameraPermission.handleCameraPermissions(GeneralUserInfoActivity.this, GeneralUserInfoActivity.this::takePhotoWithCamera);
            }
        });
    }

    /**
     * Opens the terms page through Tools.openURL when the terms row is tapped.
     */
    @OnClick(R.id.ll_terms_conditions)
    public void onTAndCClick() {
        Tools.openURL(GeneralUserInfoActivity.this, "https://www.terms.example/terms-and-conditions/");
    }

    private void addTextWatchers() {
        // The four plain watchers below share one rule: the asterisk shows while the field is
        // empty. In beforeTextChanged the field still holds the old text, so onTextChanged is the
        // call that reflects the edit.
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(etFirstName.getText().toString())) {
                    tvFirstNameAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvFirstNameAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(etFirstName.getText().toString())) {
                    tvFirstNameAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvFirstNameAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(etLastName.getText().toString())) {
                    tvLastNameAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvLastNameAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(etLastName.getText().toString())) {
                    tvLastNameAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvLastNameAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        etYearOfBirth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(etYearOfBirth.getText().toString())) {
                    tvYobAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvYobAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(etYearOfBirth.getText().toString())) {
                    tvYobAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvYobAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(etEmail.getText().toString())) {
                    tvEmailAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvEmailAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(etEmail.getText().toString())) {
                    tvEmailAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvEmailAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Extends the platform phone-number formatter; the super calls keep its own formatting
        // running before the asterisk check.
        etPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (TextUtils.isEmpty(etPhoneNumber.getText().toString())) {
                    tvPhoneNumberAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvPhoneNumberAsterisk.setVisibility(View.GONE);
                }
            }

            @Override
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (TextUtils.isEmpty(etPhoneNumber.getText().toString())) {
                    tvPhoneNumberAsterisk.setVisibility(View.VISIBLE);
                } else {
                    tvPhoneNumberAsterisk.setVisibility(View.GONE);
                }
                // Alternates: when the flag is false, the text is passed to
                // Tools.formatTelephoneNumberUS and the flag is set. The next call only clears it
                // again.
                if (!isTextChange) {
                    isTextChange = true;
                    Tools.formatTelephoneNumberUS(s.toString());
                } else {
                    isTextChange = false;
                }
                // Moves the cursor to the end after each change, so characters inserted by
                // formatting do not leave it inside the number.
                etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());
            }
        });
    }


    /**
     * Uses the container's GONE visibility as the collapsed state: GONE means expand, anything
     * else means collapse. Both directions rotate the arrow over 200 ms with a linear
     * interpolator.
     */
    private void animateLayout(ConstraintLayout clChangeSize, ImageView ivArrow, View hiddenViews) {
        if (clChangeSize.getVisibility() == View.GONE) {
            RotateAnimation anim = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted so the scroll runs after the layout pass has measured the expanded
                    // content; scrolling at once would stop short of it.
                    svParent.post(() -> svParent.fullScroll(View.FOCUS_DOWN));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            anim.setFillAfter(true);
            // The section starts expanding first, and the arrow animation runs alongside it.
            ExpandOrCollapse.expand(clChangeSize, hiddenViews);
            ivArrow.startAnimation(anim);
        } else {
            // Collapse is not followed by a scroll, unlike expand.
            ExpandOrCollapse.collapse(clChangeSize);
            RotateAnimation anim = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            anim.setFillAfter(true);
            ivArrow.startAnimation(anim);
        }
    }

    /**
     * Asks for any image type through a system chooser; the result returns to onActivityResult
     * under PICK_IMAGE_FROM_PHONE.
     */
    private void choosePhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo_my_profile)), Const.IntentData.PICK_IMAGE_FROM_PHONE);
    }

    /**
     * If Tools.makeTempFile returns null, nothing happens and no camera is opened. Otherwise the
     * path is stored before the camera starts, because the camera result carries no Uri here.
     */
    private void takePhotoWithCamera() {
        File photoFile = Tools.makeTempFile(GeneralUserInfoActivity.this);
        if (photoFile != null) {
            mCurrentPhotoPath = "file:" + photoFile.getAbsolutePath();

            Tools.callCameraIntent(photoFile, GeneralUserInfoActivity.this);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera writes into the temp file, so the crop starts from mCurrentPhotoPath and not
        // from data. A non-OK result is dropped without a dialog.
        if (requestCode == Const.IntentData.REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                    CropImage.activity(Uri.parse(mCurrentPhotoPath)).setGuidelines(CropImageView.Guidelines.ON).start(this);
                }
            }
        } else if (requestCode == Const.IntentData.PICK_IMAGE_FROM_PHONE) {
            if (resultCode == Activity.RESULT_OK) {
                // The selected image's content Uri goes straight to the crop screen with
                // guidelines on.
                Uri imageUri = data.getData();
                CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).start(GeneralUserInfoActivity.this);
            } else if (resultCode != Activity.RESULT_CANCELED) {
                imageErrorDialog("");
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, because both the success
            // branch and the error branch need it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                try {
                    // Decodes the cropped file into memory so onSave can upload it. An IOException
                    // shows the image error with no extra detail.
                    imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    ivAvatar.setImageBitmap(imageBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    imageErrorDialog("");
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                imageErrorDialog(error.getMessage());
            } else if (resultCode != Activity.RESULT_CANCELED) {
                imageErrorDialog("");
            }
        }
    }

    /**
     * Joins the generic image error text and the message with one space. For example, a message
     * "timeout" yields the error text followed by " timeout"; an empty message leaves only a
     * trailing space.
     */
    private void imageErrorDialog(String message) {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                String.format(Locale.getDefault(), "%s %s", getString(R.string.error_image), message), null,
                getString(R.string.ok), null,
                GeneralUserInfoActivity.this);
    }

    /**
     * Cancelling logs the user out through Tools.logoutSavePrefs instead of just closing the
     * screen.
     */
    @OnClick(R.id.btn_cancel)
    public void onCancel() {
        Tools.logoutSavePrefs(GeneralUserInfoActivity.this);
    }

    /**
     * Back does the same as the cancel button.
     */
    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * The avatar upload runs first so its URL can go into the profile update. On upload failure,
     * the dialog's top callback drops the new avatar without saving, so Save must be pressed
     * again. The bottom callback reruns the whole save, upload included.
     */
    @OnClick(R.id.btn_save)
    public void onSave() {
        Tools.hideKeyboard(GeneralUserInfoActivity.this);
        showProgress();
        if (imageBitmap != null) {
            FirebaseWrapper.uploadMyAvatar(imageBitmap, new FirebaseWrapper.UploadingImage() {
                @Override
                public void onSuccessImageUpload(String uri) {
                    updateProfile(uri);
                }

                @Override
                public void onFailedImageUpload() {
                    hideProgress();
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.error_image_upload),
                            getString(R.string.no),
                            getString(R.string.yes),
                            new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {
                                    imageBitmap = null;
                                    ivAvatar.setImageBitmap(null);
                                }

                                @Override
                                public void onBottomButtonClick() {
                                    onSave();
                                }
                            }, GeneralUserInfoActivity.this);
                }
            });
        } else {
            updateProfile(null);
        }
    }

    /**
     * Fields are checked in this order: first name, last name, email (present, then valid), phone,
     * year of birth, terms switch. The first failure hides progress, shows a dialog and returns
     * before anything is sent. Values already written into userFromFire before that point stay
     * there until the next attempt overwrites them.
     */
    private void updateProfile(String uri) {
        if (userFromFire == null) {
            userFromFire = new User();
        }
        // A fresh status is built on each save with the current time and the location flag read
        // from shared preferences.
        UserStatus userStatus = new UserStatus();
        userStatus.updated_at = System.currentTimeMillis();
        userStatus.is_location_services_on = Tools.getSharedPreferences(GeneralUserInfoActivity.this).getCustomBoolean("AreLocationServicesON");
        userFromFire.status = userStatus;

        // The image is replaced only when an upload returned a non-empty URL; a null uri keeps the
        // previous image.
        if (!TextUtils.isEmpty(uri)) {
            userFromFire.image = uri;
        }
        if (!TextUtils.isEmpty(etFirstName.getText().toString().trim())) {
            userFromFire.first_name = Tools.escapeEmoji(etFirstName.getText().toString().trim());
        } else {
            etFirstName.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), getString(R.string.error_full_name), null,
                    getString(R.string.ok), null,
                    GeneralUserInfoActivity.this);
            return;
        }
        if (!TextUtils.isEmpty(etLastName.getText().toString().trim())) {
            userFromFire.last_name = Tools.escapeEmoji(etLastName.getText().toString().trim());
        } else {
            etLastName.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), getString(R.string.error_full_name), null,
                    getString(R.string.ok), null,
                    GeneralUserInfoActivity.this);
            return;
        }
        // The email is validated and stored untrimmed, unlike the other fields, which are trimmed
        // first.
        if (!TextUtils.isEmpty(etEmail.getText().toString())) {
            if (Tools.isValidEmail(etEmail.getText().toString())) {
                userFromFire.email = etEmail.getText().toString();
            } else {

                etEmail.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.error_my_email_invalid),
                        null,
                        getString(R.string.ok), null,
                        GeneralUserInfoActivity.this);
                return;
            }
        } else {
            etEmail.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), getString(R.string.error_my_email), null,
                    getString(R.string.ok), null,
                    GeneralUserInfoActivity.this);
            return;
        }
        if (!TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())) {
            userFromFire.mobile_number = etPhoneNumber.getText().toString().trim();
        } else {
            etPhoneNumber.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), getString(R.string.error_my_phone_number), null, getString(R.string.ok), null,
                    GeneralUserInfoActivity.this);
            return;
        }

        // Joins the escaped first and last names with one space; for example "Ana" and "Lee" give
        // "Ana Lee".
        if (!TextUtils.isEmpty(etFirstName.getText().toString().trim()) && !TextUtils.isEmpty(etLastName.getText().toString().trim())) {
            userFromFire.full_name = Tools.escapeEmoji(etFirstName.getText().toString().trim()) + " " + Tools.escapeEmoji(etLastName.getText().toString().trim());
        }
        // Created when missing, so the birth year and the optional fields below have an object to
        // go into.
        if (userFromFire.additional_user_info == null) {
            userFromFire.additional_user_info = new AdditionalUserData();
        }

        if (!TextUtils.isEmpty(etYearOfBirth.getText().toString().trim())) {
            userFromFire.additional_user_info.birth_date = etYearOfBirth.getText().toString().trim();
        } else {
            etYearOfBirth.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), getString(R.string.error_year_of_birth), null,
                    getString(R.string.ok), null,
                    GeneralUserInfoActivity.this);
            return;
        }

        if (!swTermsAndConditions.isChecked()) {
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing), getString(R.string.error_terms_not_agreed),
                    null, getString(R.string.ok), null, GeneralUserInfoActivity.this);
            return;
        }
        // Address and car fields are optional: they are stored trimmed, and empty strings are
        // accepted.
        userFromFire.additional_user_info.street_address = etHomeAddress.getText().toString().trim();
        userFromFire.additional_user_info.car_type = etCarType.getText().toString().trim();
        userFromFire.additional_user_info.car_color = etCarColor.getText().toString().trim();
        userFromFire.additional_user_info.state = etState.getText().toString().trim();
        userFromFire.additional_user_info.city = etCity.getText().toString().trim();
        userFromFire.additional_user_info.zip_code = etZipCode.getText().toString().trim();
        userFromFire.additional_user_info.car_brand = etCarBrand.getText().toString().trim();

        // On success, a user whose verify_sms is 1 moves on to the next init step; any other value
        // starts the SMS request. On failure, the dialog's top callback logs out and the bottom
        // callback reruns onSave from the start.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseWrapper.updateMyProfile(userFromFire, task -> {
                if (userFromFire.verify_sms == 1) {
                    hideProgress();
                    StepManager.getInstance().checkInitStep(GeneralUserInfoActivity.this);
                } else {
                    verifySms();
                }
            }, e -> {
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                        getString(R.string.error_editing_profile),
                        getString(R.string.cancel),
                        getString(R.string.try_again),
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {
                                Tools.logout(GeneralUserInfoActivity.this);
                            }

                            @Override
                            public void onBottomButtonClick() {
                                onSave();
                            }
                        }, this);
            });
            // Called right after the update is started, without waiting for its result.
            FirebaseWrapper.updateMyCurrentStatus(this);
        } else {
            FirebaseWrapper.updateMyCurrentStatus(this, false);
            Tools.logoutSavePrefs(this);
        }
    }

    /**
     * Callback shaped for a Void success result: hides progress and lets StepManager pick the next
     * init step.
     */
    private void onProfileUpdated(Void aVoid) {
        hideProgress();
        StepManager.getInstance().checkInitStep(this);
    }

    /**
     * Callback shaped for a failure: hides progress and shows an error dialog with a try-again
     * button.
     */
    private void onProfileUpdateFailed(Exception e) {
        hideProgress();
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                getString(R.string.error_verify_sms), null,
                getString(R.string.try_again), null, this);
    }

    /**
     * Shows progress again because retries come from a dialog after progress was hidden. On
     * success, the verify screen opens with the updated user and this activity finishes, so Back
     * does not return to the form.
     */
    private void verifySms() {
        showProgress();
        // Reached from updateProfile only after it found a signed-in user, and from this method's
        // own retry button.
        RetrofitClient.getClient().sendSmsApi(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .enqueue(new CustomResponse<BaseApiResponse>(this, false) {
                    @Override
                    public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                        super.onCustomSuccess(call, response);
                        hideProgress();
                        VerifySmsActivity.StartActivity(GeneralUserInfoActivity.this, userFromFire);
                        finish();
                    }

                    @Override
                    public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                        super.onCustomFailed(call, response);
                        hideProgress();
                        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                                getString(R.string.twilio_error),
                                getString(R.string.cancel),
                                getString(R.string.try_again),
                                new ErrorDialog.ErrorDialogInteraction() {
                                    // The top button only closes the dialog and leaves the user on
                                    // the form.
                                    @Override
                                    public void onTopButtonClick() {

                                    }

                                    @Override
                                    public void onBottomButtonClick() {
                                        verifySms();
                                    }
                                }, GeneralUserInfoActivity.this);
                    }
                });
    }

    /**
     * Applies the same empty-means-asterisk rule to all five required fields at once; onCreate
     * calls it after prefilling.
     */
    private void toggleAsterisk() {
        if (TextUtils.isEmpty(etFirstName.getText().toString())) {
            tvFirstNameAsterisk.setVisibility(View.VISIBLE);
        } else {
            tvFirstNameAsterisk.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(etLastName.getText().toString())) {
            tvLastNameAsterisk.setVisibility(View.VISIBLE);
        } else {
            tvLastNameAsterisk.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            tvEmailAsterisk.setVisibility(View.VISIBLE);
        } else {
            tvEmailAsterisk.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(etPhoneNumber.getText().toString())) {
            tvPhoneNumberAsterisk.setVisibility(View.VISIBLE);
        } else {
            tvPhoneNumberAsterisk.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(etYearOfBirth.getText().toString())) {
            tvYobAsterisk.setVisibility(View.VISIBLE);
        } else {
            tvYobAsterisk.setVisibility(View.GONE);
        }
    }
}
