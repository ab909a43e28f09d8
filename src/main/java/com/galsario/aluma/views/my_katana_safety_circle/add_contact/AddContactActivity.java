/*
 * Adds a new contact to the user's safety list or edits an existing one, chosen by the extras that
 * StartActivity puts on the launching intent, and sends the outcome back to the caller through
 * setResult. fetchUserInfo reads those extras and either fills the form from a passed contact,
 * starts with defaults, or opens the phonebook picker. A picked phonebook contact is then handled
 * in steps: onActivityResult reads its name, phones and emails, handleContactData crops its photo,
 * and it asks for a choice when there is more than one email or phone. onSave runs the list-wide
 * checks and uploads any cropped avatar, then saveUser validates the form and adds or updates the
 * contact in Firebase. The alert switches, the flags they mirror and fromListUser are the state
 * that all these steps share.
 */
package com.galsario.aluma.views.my_katana_safety_circle.add_contact;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ChooseDataDialog;
import com.galsario.aluma.dialogs.ChoosePhotoCamera;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.ContactData;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.permissions.CameraPermission;
import com.galsario.aluma.utils.permissions.PermissionListener;
import com.galsario.aluma.utils.permissions.StoragePermission;
import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Two alerts, audible and silent, are kept on boolean flags and on switches, and a toggle handler
 * can refuse a change: the last active alert cannot be switched off. The Walk With Me switch only
 * appears when that subscription feature is available.
 */
public class AddContactActivity extends BaseActivity {

    @BindView(R.id.safe_list_user_first_name)
    EditText etFirstName;

    @BindView(R.id.safe_list_user_last_name)
    EditText etLastName;

    @BindView(R.id.email)
    EditText etEmail;

    @BindView(R.id.phone_number)
    EditText etPhoneNumber;

    @BindView(R.id.circle_image_view)
    ImageView ivAvatar;

    @BindView(R.id.btn_delete)
    Button btnDelete;

    @BindView(R.id.btn_menu)
    ImageButton toolbarMenu;
    @BindView(R.id.btn_back)
    ImageButton toolbarBack;
    @BindView(R.id.screen_title)
    TextView tv_ScreenTitle;
    @BindView(R.id.iv_silent_alert_img)
    ImageView ivSilentToggle;
    @BindView(R.id.iv_panic_alert_img)
    ImageView ivAudibleToggle;
    @BindView(R.id.iv_toolbar_map_arrow)
    ImageView iv_toolbarMapArrow;

    @BindView(R.id.screen_title_address)
    TextView tv_ScreenTitleAddress;

    @BindView(R.id.sw_silent_alert)
    SwitchCompat swSilentAlert;

    @BindView(R.id.sw_audible_alert)
    SwitchCompat swAudibleAlert;

    @BindView(R.id.sw_wwm_alert)
    SwitchCompat swWalkWMeAlert;

    @BindView(R.id.ll_edit_contact)
    LinearLayout llEditContact;

    @BindView(R.id.wwm_layout)
    RelativeLayout layWalkWithMe;

    /**
     * Cropped avatar. onSave uploads it before saving whenever it is non-null, and a declined
     * retry after a failed upload clears it.
     */
    Bitmap imageBitmap;
    /**
     * Set to the picked phonebook contact's photo URI. A non-null value when a crop result comes
     * back is how onActivityResult knows it is in the phonebook flow, so every crop outcome resets
     * it to null before calling handleContactData again.
     */
    Uri imageUri;

    /**
     * The contact being added or edited. It can still be null after fetchUserInfo when the
     * phonebook picker was launched, so onActivityResult creates it if needed before saveUser
     * writes the form into it.
     */
    SafeListUser fromListUser;
    /**
     * Flips on every afterTextChanged call of the phone number watcher.
     */
    boolean isTextChange = false;
    /**
     * The camera file path with a "file:" prefix, so Uri.parse turns it into a file URI for the
     * cropper once REQUEST_TAKE_PHOTO returns.
     */
    private String mCurrentPhotoPath;
    /**
     * True only after a passed contact is loaded for editing. saveUser then updates instead of
     * adding, and the result intents carry a true "SafeListParcelable" flag.
     */
    boolean isFromExistingList = false;
    /**
     * Slot number passed in by the caller. It keys the avatar upload and becomes the local id of a
     * contact that has none yet.
     */
    int userNo = 0;
    /**
     * Alert counts passed in by the caller. They change only for an existing contact (isNewUser
     * false), by one on each on or off toggle.
     */
    int audibleNo = 0;
    int silentNo = 0;
    /**
     * Both alerts start on. The toggle handlers read these flags, not the switch state, to decide
     * what a tap means.
     */
    boolean isAudibleActive = true;
    boolean isSilentActive = true;
    boolean isWalkWMeActive = false;
    /**
     * Cleared only when a passed contact is loaded. While true, onSave runs the duplicate email
     * and phone check and the alert counters stay unchanged.
     */
    boolean isNewUser = true;

    /**
     * The caller's whole safety list. It is used for the last-contact warning on delete, the
     * duplicate check and the check that some other contact keeps each alert on.
     */
    List<SafeListUser> safeListUsers;

    /**
     * Puts all inputs on the intent. A non-zero resultCode opens the screen for a result, and zero
     * opens it with no result expected. Only the presence of "GetFromPhoneBook" is checked later,
     * so the safeListNo value stored under that key has no effect.
     */
    public static void StartActivity(Activity activity, int safeListNo, boolean fromPhoneBook,
                                     SafeListUser fireUserSafeList, int resultCode, int panicNo,
                                     int silentNo, ArrayList<SafeListUser> safeListUsers) {
        Intent intent = new Intent(activity, AddContactActivity.class);
        intent.putExtra("FireUserSafeListNo", safeListNo);
        intent.putExtra("FireUserSafeList", fireUserSafeList);
        intent.putExtra("PanicNo", panicNo);
        intent.putExtra("SilentNO", silentNo);
        intent.putExtra("SafeListParcelable", safeListUsers);

        if (fromPhoneBook) {
            intent.putExtra("GetFromPhoneBook", safeListNo);
        }

        if (resultCode != 0) {
            activity.startActivityForResult(intent, resultCode);
        } else
            activity.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run before any step below touches a bound view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        ButterKnife.bind(this);

        // observeOn(mainThread) delivers the flag on a later main-thread message, after onCreate
        // has returned. By then fetchUserInfo has set fromListUser, which showHideWwmLayout reads
        // to preset the switch.
        getCompositeDisposable().add(FeatureFlagProvider.Companion.getInstance()
                .isFeatureAvailable(FeatureKey.UNLIMITED_WWM)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(featureAvailable -> {
                    MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery(FeatureKey.UNLIMITED_WWM.toString());
                    showHideWwmLayout(featureAvailable);
                }));

        // configureToolbarTitle and fetchUserInfo call getExtras() without a null check, so this
        // screen expects to be opened through StartActivity, which always adds extras.
        configureToolbarTitle();
        fetchUserInfo();
        formatPhoneNumber();
        hideKeyboard();
    }

    @OnClick(R.id.btn_back)
    public void returnBack() {
        // Same outcome as cancel: the caller gets RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        this.finish();
    }

    @OnClick(R.id.sw_audible_alert)
    public void onAudibleToogle() {
        if (isAudibleActive) {
            // is active
            if (!isSilentActive) {
                //the other alert is off, so this one must stay on
                ErrorDialog.ShowEditDialog(getString(R.string.error_warning),
                        getString(R.string.one_must_be_active),
                        null, getString(R.string.ok), null, this);

                swAudibleAlert.setChecked(true);

            } else {
                //turn off audible
                swAudibleAlert.setChecked(false);
                isAudibleActive = false;
                if (!isNewUser) {
                    audibleNo--;
                }
            }
        } else {
            // Re-enabling restores the audible icon. The off branch leaves the icon as it is.
            ivAudibleToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_audible_alert_icon));
            swAudibleAlert.setChecked(true);

            isAudibleActive = true;
            if (!isNewUser) {
                audibleNo++;
            }
        }

    }

    @OnClick(R.id.sw_silent_alert)
    public void onSilentToogle() {
        if (isSilentActive) {
            // is active
            if (!isAudibleActive) {
                //the other alert is off, so this one must stay on
                ErrorDialog.ShowEditDialog(getString(R.string.error_warning),
                        getString(R.string.one_must_be_active),
                        null, getString(R.string.ok), null, this);

                swSilentAlert.setChecked(true);

            } else {
                //turn off silent
                swSilentAlert.setChecked(false);
                isSilentActive = false;
                if (!isNewUser) {
                    silentNo--;
                }
            }
        } else {
            ivSilentToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_silent_alert_icon));
            swSilentAlert.setChecked(true);
            isSilentActive = true;
            if (!isNewUser) {
                silentNo++;
            }
        }

    }

    @OnClick(R.id.sw_wwm_alert)
    public void onWalkWMeToogle() {
        // Walk With Me has no "one must stay on" rule. The field and the switch flip together.
        isWalkWMeActive = !isWalkWMeActive;
        swWalkWMeAlert.setChecked(isWalkWMeActive);
    }

    @OnClick(R.id.btn_cancel)
    public void cancel() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel
        cancel();
    }

    @OnClick(R.id.circle_image_view)
    public void addPhoto() {
        ChoosePhotoCamera.ShowDialog(AddContactActivity.this, new ChoosePhotoCamera.DialogInteraction() {
            @Override
            public void onGallery() {
                StoragePermission.handleStoragePermissions(AddContactActivity.this, new PermissionListener() {
                    @Override
                    public void continueWork() {
                        choosePhoto();
                    }
                });
            }

            @Override
            public void onCamera() {
                CameraPermission.handleCameraPermissions(AddContactActivity.this, new PermissionListener() {
                    @Override
                    public void continueWork() {
                        takePhotoWithCamera();
                    }
                });
            }
        });


    }

    private void hideKeyboard() {
        // Hides the soft keyboard whenever the form container itself takes focus.
        llEditContact.setOnFocusChangeListener((view, b) -> {
            if (b) {
                Tools.hideKeyboard(AddContactActivity.this, view);
            }
        });

    }

    /**
     * Runs when an existing contact is opened for editing. It warns that the contact cannot be
     * notified when both channels are off, or when email is off and the phone is empty, or when
     * SMS is off and the email is empty. Example: is_email false and mobile_number "" shows the
     * dialog. Both dialog buttons only close it.
     */
    private void showSSNWarningDialog(SafeListUser fromListUser) {
        if ((!fromListUser.is_email && !fromListUser.is_sms)
                || (!fromListUser.is_email && fromListUser.mobile_number.equals(""))
                || (!fromListUser.is_sms && fromListUser.email.equals(""))) {
            // No remaining way to notify this contact
            ErrorDialog.ShowEditDialog("Contact Error",
                    "This contact has rejected to be notified " +
                            "over sms and over email about the " +
                            "alerts you send.", getString(R.string.ok),
                    null, new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {

                        }

                        @Override
                        public void onBottomButtonClick() {

                        }
                    }, this);
        }
    }

    private void choosePhoto() {
        // Asks for any image type through a chooser. The result arrives as PICK_IMAGE_FROM_PHONE
        // and goes to the cropper.
        MixpanelManager.MiscEvents.openGalleryClicked();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo_my_profile)), Const.IntentData.PICK_IMAGE_FROM_PHONE);
    }

    private void takePhotoWithCamera() {
        // When no temp file can be made, nothing happens and no message is shown.
        File photoFile = Tools.makeTempFile(this);
        if (photoFile != null) {
            mCurrentPhotoPath = "file:" + photoFile.getAbsolutePath();
            Tools.callCameraIntent(photoFile, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // A grant resumes the action that asked for it, and anything else goes to the base class.
        if (Const.IntentData.REQUEST_CODE_ASK_CAMERA_PERMISSIONS == permsRequestCode) {
            // The helper's true result is treated as a grant, which resumes the camera capture.
            if (CameraPermission.onRequestPermissionsResult(permsRequestCode, permissions, grantResults, this)) {
                takePhotoWithCamera();
            } else {
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
            }
        } else if (Const.IntentData.REQUEST_CODE_ASK_STORAGE_PERMISSIONS == permsRequestCode) {
            if (StoragePermission.onRequestPermissionsResult(permsRequestCode, permissions, grantResults, this)) {
                choosePhoto();
            } else {
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
            }
        } else
            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
    }

    @OnClick(R.id.btn_delete)
    public void removeContact() {
        // Removing the only contact left needs a yes or no confirmation. The bottom "yes" button
        // deletes, and the top "no" button only closes the dialog. With more contacts, deletion
        // starts at once.
        if (safeListUsers.size() == 1) {
            ErrorDialog.ShowEditDialog(getString(R.string.error_warning),
                    getString(R.string.safety_list_remove_last_contact_warning),
                    getString(R.string.no), getString(R.string.yes),
                    new ErrorDialog.ErrorDialogInteraction() {
                @Override
                public void onTopButtonClick() {

                }

                @Override
                public void onBottomButtonClick() {
                    handleRemoveContact();
                }
            }, AddContactActivity.this);
        } else {
            handleRemoveContact();
        }
    }

    private void handleRemoveContact() {
        showProgress();
        // The id is copied before the async delete, so the result carries it even though the
        // callback runs later.
        final String safeListUserLocalId = fromListUser.getLocalId();

        // The user's own name from shared preferences is sent along with the contact's name, phone
        // and email.
        FirebaseWrapper.deleteUserFromMySafeList(fromListUser.getLocalId(),
                Tools.getSharedPreferences(this).getCustomString("MyName"),
                fromListUser.full_name,
                fromListUser.mobile_number,
                fromListUser.email,
                new FirebaseWrapper.OnSafeListRemoval() {
                    @Override
                    public void onSafeListRemoveSuccess() {
                        hideProgress();

                        Intent returnIntent = new Intent();
                        // Here the key holds the deleted contact's local id as a String.
                        // StartActivity puts an int under the same key.
                        returnIntent.putExtra("FireUserSafeListNo", safeListUserLocalId);

                        if (isFromExistingList)
                            returnIntent.putExtra("SafeListParcelable", true);

                        setResult(RESULT_OK, returnIntent);
                        AddContactActivity.this.finish();
                    }

                    @Override
                    public void onSafeListRemoveFailed() {
                        // On failure the screen stays open with the form intact, so the user can
                        // try again.
                        hideProgress();
                        ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.error_safe_list_delete), null, getString(R.string.ok), null, AddContactActivity.this);
                    }
                }, this);
    }

    /**
     * Phones and emails read from a picked phonebook contact. handleContactData uses them up and
     * sets each list to null once the user has chosen from it.
     */
    List<ContactData> userPhoneNumbers, userEmails;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After every request code is handled, the end of this method makes sure fromListUser
        // exists, so saveUser always has an object to fill.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Const.IntentData.REQUEST_TAKE_PHOTO) {

            if (resultCode == Activity.RESULT_OK) {
                // Opens the cropper on the photo the camera wrote to mCurrentPhotoPath. If no path
                // was stored, the capture is ignored.
                if (!TextUtils.isEmpty(mCurrentPhotoPath))
                    CropImage.activity(Uri.parse(mCurrentPhotoPath))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .start(this);
            }

        } else if (requestCode == Const.IntentData.PICK_IMAGE_FROM_PHONE) {

            if (resultCode == RESULT_OK) {
                // Sends the gallery image to the cropper. A cancelled pick does nothing, and any
                // other non-OK result shows the image error.
                CropImage.activity(data.getData())
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this);
            } else if (resultCode != RESULT_CANCELED) {
                // With an empty message the dialog text is the image error string plus a trailing
                // space, because of the "%s %s" format.
                imageErrorDialog("");
            }

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // Every crop result ends here, whether the image came from the camera, the gallery or
            // a phonebook photo.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // Decodes the cropped file into imageBitmap and shows it. onSave uploads it
                    // later.
                    imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    ivAvatar.setImageBitmap(imageBitmap);

                    //THIS DOES INDEED MEAN THAT WE ARE GETTING OUR CONTACT FROM PHONEBOOK
                    if (imageUri != null) {
                        imageUri = null;
                        handleContactData();
                    }

                } catch (IOException e) {
                    // A decode failure shows an error but still continues the phonebook flow, so
                    // the email and phone steps are not skipped.
                    e.printStackTrace();
                    imageErrorDialog("");
                    if (imageUri != null) {
                        imageUri = null;
                        handleContactData();
                    }
                }

            } else {
                // Cropping was cancelled or failed, for example when the picked contact has no
                // photo. The next phonebook step still runs. Outside the phonebook flow both lists
                // are null and handleContactData does nothing.
                imageUri = null;
                handleContactData();
            }

        } else if (requestCode == Const.IntentData.PHONE_CONTACT_RESULT_CODE) {

            if (data != null) {
                // Resets the lists and the photo URI so data from an earlier pick does not mix
                // with this one.
                imageUri = null;
                userPhoneNumbers = new ArrayList<>();
                userEmails = new ArrayList<>();

                Uri uri = data.getData();
                // A null result from the contact query shows the error dialog in the else branch,
                // which offers to pick again.
                Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                String contactName = null, contactNumber = null;

                if (fromListUser == null) {
                    fromListUser = new SafeListUser();
                }

                if (cursor != null) {
                    // For each returned row, the contact's photo URI and all its phones and emails
                    // are collected. If several rows come back, name, id and photo come from the
                    // last one.
                    while (cursor.moveToNext()) {
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // The photo directory URI is built from the contact id. handleContactData
                        // sends it to the cropper.
                        imageUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                        String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER comes back as a numeric string, and any value above 0
                        // means there are phone rows to read.
                        if (Integer.parseInt(hasNumber) > 0) {
                            Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{contactId}, null);

                            if (phones != null) {
                                while (phones.moveToNext()) {
                                    contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    userPhoneNumbers.add(new ContactData(contactNumber));
                                }
                                phones.close();
                            }
                        }

                        // Emails are looked up for every contact, whether or not it has a phone.
                        Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                                new String[]{contactId}, null);
                        if (emails != null) {
                            while (emails.moveToNext()) {
                                String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                userEmails.add(new ContactData(emailAddress));
                            }
                            emails.close();
                        }
                    }

                    cursor.close();

                    // Only the first two space-separated words are used. Example: "Mary Ann Smith"
                    // gives first name "Mary" and last name "Ann". A one-word name leaves the last
                    // name empty.
                    if (!TextUtils.isEmpty(contactName)) {
                        String[] contactNames = splitContactName(contactName);
                        String firstName = contactNames[0];
                        String lastName = contactNames.length > 1 ? contactNames[1] : "";

                        etFirstName.setText(firstName);
                        etLastName.setText(lastName);

                    }

                    // Usually starts the crop on the contact photo. The email and phone choices
                    // follow when that crop result comes back, so the alert defaults below are set
                    // before those choices.
                    handleContactData();

                    // A picked contact starts with both alerts on, the same as a manually added
                    // one.
                    fromListUser.is_silent = true;
                    isSilentActive = true;
                    ivSilentToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_silent_alert_icon));
                    swSilentAlert.setChecked(true);

                    fromListUser.is_panic = true;
                    isAudibleActive = true;
                    ivAudibleToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_audible_alert_icon));
                    swAudibleAlert.setChecked(true);

                    // The counters move only when an existing contact was loaded (isNewUser
                    // false).
                    if (!isNewUser)
                        audibleNo++;

                    if (!isNewUser)
                        silentNo++;

                } else {
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.error_from_phonebook),
                            getString(R.string.manual), getString(R.string.try_again), new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {

                                }

                                @Override
                                public void onBottomButtonClick() {
                                    // "Try again" opens the picker again. "Manual" only closes the
                                    // dialog and leaves the form empty.
                                    getContactFromPhone();
                                }
                            },
                            this);
                }


            }

        }

        if (fromListUser == null) {
            fromListUser = new SafeListUser();
        }
    }

    private String[] splitContactName(String contactName) {
        // Splits on runs of whitespace, so several spaces between words count as one separator.
        return contactName.split("\\s+");
    }

    private void getContactFromPhone() {
        // A contact taken from the phonebook is new, so there is nothing to delete.
        btnDelete.setVisibility(View.GONE);
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, Const.IntentData.PHONE_CONTACT_RESULT_CODE);
    }

    private void imageErrorDialog(String errorMessage) {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                String.format(Locale.getDefault(), "%s %s", getString(R.string.error_image), errorMessage), null, getString(R.string.ok), null, this);
    }

    /**
     * Handles the phonebook data one step at a time, and each dialog callback calls this method
     * again. The order is: the photo crop (while imageUri is set), then an email choice when there
     * are at least two emails, then a phone choice when there are at least two phones. Finally the
     * first single email and phone go into the form. A list becomes null once it has been handled,
     * so each pass moves on to the next step.
     */
    private void handleContactData() {
        //FIRST WE HANDLE OUR IMAGE
        if (imageUri != null) {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        } else {
            //AND THEN HANDLE OUR EMAIL AND PHONE NUMBER
            //EMAIL FIRST
            if (userEmails != null && !userEmails.isEmpty() && userEmails.size() > 1) {
                //we have emails from phonebook to handle
                ChooseDataDialog.ShowDataDialog(getString(R.string.choose_email),
                        userEmails, false, getString(R.string.cancel), getString(R.string.select),
                        new ChooseDataDialog.ChooseDataDialogInteraction() {
                            @Override
                            public void onLeftButtonClick() {
                                // Cancel drops the email choices without filling the field, then
                                // moves on to phones.
                                userEmails = null;
                                handleContactData();
                            }

                            @Override
                            public void onRightButtonClick(String phone, boolean isFromEmail) {
                                userEmails = null;
                                // The dialog passes the chosen value through its phone parameter,
                                // here an email.
                                etEmail.setText(phone);
                                handleContactData();
                            }
                        }, this);
            } else {
                // WHEN EMAILS ARE HANDLED THEN HANDLE PHONES
                if (userPhoneNumbers != null && !userPhoneNumbers.isEmpty() && userPhoneNumbers.size() > 1) {
                    // we have numbers from phonebook to handle
                    ChooseDataDialog.ShowDataDialog(getString(R.string.choose_phone),
                            userPhoneNumbers, false, getString(R.string.cancel), getString(R.string.select),
                            new ChooseDataDialog.ChooseDataDialogInteraction() {
                                @Override
                                public void onLeftButtonClick() {

                                }

                                @Override
                                public void onRightButtonClick(String phone, boolean isFromEmail) {
                                    // After choosing, the list is set to null. This phone dialog
                                    // does not call back into handleContactData.
                                    userPhoneNumbers = null;
                                    etPhoneNumber.setText(phone);
                                }
                            }, this);
                    // At this point the email list holds at most one entry, because a longer list
                    // was already handled above. Its value is filled in while the phone dialog is
                    // open.
                    if (userEmails != null && !userEmails.isEmpty())
                        etEmail.setText(userEmails.get(0).name);
                } else {
                    //default case with having at most 1 email and phone to choose from
                    if (userEmails != null && !userEmails.isEmpty())
                        etEmail.setText(userEmails.get(0).name);

                    if (userPhoneNumbers != null && !userPhoneNumbers.isEmpty())
                        etPhoneNumber.setText(userPhoneNumbers.get(0).name);

                }

            }
        }
    }

    @OnClick(R.id.done_btn)
    public void onSave() {

            // The duplicate check runs only for new contacts, so saving an edited contact with its
            // own email or phone unchanged is not blocked.
            if(isNewUser && doesSSNAlreadyExist()) {
                ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.ssn_already_exists),
                        null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {

                            }
                        }, this);
            } else {
                boolean isThereAtLeastOnePanic = false, isThereAtLeastOneSilent = false;

                // Counts the alerts of every other contact, and entries with the same full_name as
                // the one being saved are skipped. For a new contact whose full_name is still
                // null, equals(null) is false, so every entry is counted. Example: the list holds
                // A (audible on, silent off) and B, which is being edited. Turning B's silent
                // alert off finds no other silent contact and shows the warning.
                for (SafeListUser safeListUser : safeListUsers) {
                    //So we don't fetch equal names from Fire and compare objects in Parcel
                    if (!safeListUser.full_name.equals(fromListUser.full_name)) {
                        if (safeListUser.is_panic) {
                            isThereAtLeastOnePanic = true;
                        }
                        if (safeListUser.is_silent) {
                            isThereAtLeastOneSilent = true;
                        }
                    }
                }

                if (!isThereAtLeastOnePanic && !isAudibleActive) {
                    //we need to do this check because if it is the last _ user we are editing and the
                    //is_panic is tunr off, that alert will never be sent. That is why we
                    //make sure before wee edit the contact that at least one have is_panic = true
                    ErrorDialog.ShowEditDialog(getString(R.string.error_warning),
                            getString(R.string.at_least_one_audible_user),
                            getString(R.string.ok),
                            null,
                            new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {

                                }

                                @Override
                                public void onBottomButtonClick() {

                                }
                            },
                            AddContactActivity.this);

                } else if (!isThereAtLeastOneSilent && !isSilentActive) {
                    ErrorDialog.ShowEditDialog(getString(R.string.error_warning),
                            getString(R.string.at_least_one_silent_user),
                            getString(R.string.ok),
                            null,
                            new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {

                                }

                                @Override
                                public void onBottomButtonClick() {

                                }
                            },
                            AddContactActivity.this);
                } else {
                    Tools.hideKeyboard(this);
                    showProgress();

                    // Saving waits for the upload so that saveUser gets the image URL.
                    if (imageBitmap != null) {
                        //there is a bitmap, so we need to first upload it and then fetch the url, and then save user with that url
                        FirebaseWrapper.uploadMySafeListUserAvatar(imageBitmap, userNo,
                                new FirebaseWrapper.UploadingImage() {
                                    @Override
                                    public void onSuccessImageUpload(String imageUrl) {
                                        saveUser(imageUrl);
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

                                                        // "No" drops the avatar so the next save skips the
                                                        // upload. "Yes" runs all of onSave again, including
                                                        // its checks.
                                                        imageBitmap = null;
                                                        ivAvatar.setImageBitmap(null);
                                                    }

                                                    @Override
                                                    public void onBottomButtonClick() {
                                                        onSave();
                                                    }
                                                },
                                                AddContactActivity.this);
                                    }
                                });

                    } else {
                        // With no new avatar, any image URL already on fromListUser is kept,
                        // because saveUser only overwrites it when given a URL.
                        saveUser(null);
                    }
                }
        }

    }

    /**
     * Returns true when the typed email or phone is non-empty and exactly matches any entry in the
     * list. Comparison is on the raw text, so the same number with different formatting is not
     * caught.
     */
    private boolean doesSSNAlreadyExist() {
        for(SafeListUser safeListUser : safeListUsers) {
           if(!TextUtils.isEmpty(etEmail.getText().toString())
           && etEmail.getText().toString().equals(safeListUser.email)) {
               return true;
           } else if(!TextUtils.isEmpty(etPhoneNumber.getText().toString())
           && etPhoneNumber.getText().toString().equals(safeListUser.mobile_number)){
               return true;
           }
        }
        return false;
    }

    final void saveUser(String imageUrl) {

        // Keeps an existing local id, or else uses the slot number from the caller as a string,
        // for example userNo 3 gives "3".
        if (!TextUtils.isEmpty(fromListUser.getLocalId())) {
            fromListUser.setLocalId(fromListUser.getLocalId());
        } else {
            fromListUser.setLocalId(String.valueOf(userNo));
        }

        // A null URL, as on the retry paths, leaves the image from an earlier attempt in place.
        if (!TextUtils.isEmpty(imageUrl))
            fromListUser.image = imageUrl;

        // Assumes a signed-in Firebase user. getCurrentUser() is not null-checked here.
        fromListUser.parent_user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // The first name is required. Names are trimmed and passed through escapeEmoji before
        // storing, and fetchUserInfo reverses this with unescapeEmoji when loading. Fields written
        // before a later validation fails stay on fromListUser until the next save overwrites
        // them.
        if (!TextUtils.isEmpty(etFirstName.getText().toString().trim())) {
            fromListUser.first_name = Tools.escapeEmoji(etFirstName.getText().toString().trim());

            if (!TextUtils.isEmpty(etLastName.getText().toString().trim())) {
                fromListUser.last_name = Tools.escapeEmoji(etLastName.getText().toString().trim());
            } else {
                fromListUser.last_name = "";
            }

            if (!TextUtils.isEmpty(etFirstName.getText().toString().trim())) {
                String finalName = Tools.escapeEmoji(etFirstName.getText().toString().trim());
                if (!TextUtils.isEmpty(etLastName.getText().toString().trim())) {
                    // The full name is "first last", or just "first" when the last name is empty.
                    // onSave compares list entries by this value.
                    finalName += " " + Tools.escapeEmoji(etLastName.getText().toString().trim());
                }

                fromListUser.full_name = finalName;
            }

            boolean isEmailEmpty = false;
            boolean isPhoneEmpty = false;
            // A non-empty email must pass isValidEmail or the save stops. An empty email also
            // turns the email channel off.
            if (!TextUtils.isEmpty(etEmail.getText().toString())) {
                if (!Tools.isValidEmail(etEmail.getText().toString())) {
                    etEmail.requestFocus();
                    hideProgress();
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.error_email_ssn),
                            null,
                            getString(R.string.ok),
                            null,
                            this);
                    return;
                } else {
                    fromListUser.email = etEmail.getText().toString();
                }
            } else {
                isEmailEmpty = true;
                fromListUser.email = "";
                fromListUser.is_email = false;
            }

            // The phone goes through the same check with isValidPhoneFormat, and an empty phone
            // turns SMS off. A phone entered without an email still saves.
            if (!TextUtils.isEmpty(etPhoneNumber.getText().toString())) {
                if (!Tools.isValidPhoneFormat(etPhoneNumber.getText().toString())) {
                    hideProgress();
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                            getString(R.string.error_phone_format),
                            null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                @Override
                                public void onTopButtonClick() {

                                }

                                @Override
                                public void onBottomButtonClick() {

                                }
                            },
                            this);
                    return;
                } else {
                    fromListUser.mobile_number = etPhoneNumber.getText().toString();
                }
            } else {
                isPhoneEmpty = true;
                fromListUser.mobile_number = "";
                fromListUser.is_sms = false;
            }

            // At least one of email or phone is required
            if (isEmailEmpty && isPhoneEmpty) {
                etEmail.requestFocus();
                hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                        getString(R.string.error_email_phone_empty_ssn),
                        null,
                        getString(R.string.ok),
                        null,
                        this);

                return;
            }

            // The switch flags are copied over only after all validation passes.
            fromListUser.is_panic = isAudibleActive;
            fromListUser.is_silent = isSilentActive;
            fromListUser.is_walk_with_me = isWalkWMeActive;
            fromListUser.updated_at = System.currentTimeMillis();
            if (isFromExistingList) {
                // An existing contact is updated in place, and only its updated_at changes. A
                // failure is logged and offers a retry through saveUser(null), which keeps the
                // image URL stored on the first attempt.
                FirebaseWrapper.updateMySafeList(fromListUser,
                        success -> {
                            MixpanelManager.SafeListEvents.editSSNSuccess();
                            hideProgress();
                            returnFromAdd();
                        },
                        error -> {
                            // Failure
                            RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SAFELIST_CONTACT_ERROR_EDITING_FIREBASE, error);
                            MixpanelManager.SafeListEvents.editSSNError(error.getMessage());
                            hideProgress();
                            ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                                    getString(R.string.error_safe_list_update),
                                    getString(R.string.no),
                                    getString(R.string.yes),
                                    new ErrorDialog.ErrorDialogInteraction() {
                                        @Override
                                        public void onTopButtonClick() {

                                        }

                                        @Override
                                        public void onBottomButtonClick() {
                                            showProgress();
                                            saveUser(null);
                                        }
                                    },
                                    AddContactActivity.this);
                        });

            } else {
                // Only new contacts get a created_at timestamp.
                fromListUser.created_at = System.currentTimeMillis();

                FirebaseWrapper.addMySafeList(fromListUser, Tools.getSharedPreferences(this).getCustomString("MyName"),
                        new FirebaseWrapper.OnSafeListAdd() {
                            @Override
                            public void onSafeListAddSuccess() {
                                hideProgress();
                                returnFromAdd();
                            }

                            @Override
                            public void onSafeListAddFailed() {
                                hideProgress();
                                ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                                        getString(R.string.error_safe_list_add),
                                        getString(R.string.no),
                                        getString(R.string.yes),
                                        new ErrorDialog.ErrorDialogInteraction() {
                                            @Override
                                            public void onTopButtonClick() {

                                            }

                                            @Override
                                            public void onBottomButtonClick() {
                                                showProgress();
                                                saveUser(null);
                                            }
                                        },
                                        AddContactActivity.this);
                            }
                        }, this);
            }
        } else {
            etFirstName.requestFocus();
            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_title_missing),
                    getString(R.string.error_safe_list_first_name),
                    null,
                    getString(R.string.ok),
                    null,
                    this);
        }

    }

    private void returnFromAdd() {
        Intent returnIntent = new Intent();
        // The saved contact goes back to the caller as a parcelable. For edits,
        // "SafeListParcelable" is set to true so the caller can tell an edit from an add.
        returnIntent.putExtra("FireUserSafeList", fromListUser);

        if (isFromExistingList)
            returnIntent.putExtra("SafeListParcelable", true);

        setResult(RESULT_OK, returnIntent);
        AddContactActivity.this.finish();
    }

    private void configureToolbarTitle() {
        iv_toolbarMapArrow.setVisibility(View.GONE);
        tv_ScreenTitleAddress.setVisibility(View.GONE);
        tv_ScreenTitle.setVisibility(View.VISIBLE);

        // Whether a contact was passed decides between the add and edit titles. The phonebook flow
        // gets the add title.
        if (getIntent().getExtras().getParcelable("FireUserSafeList") == null) {
            tv_ScreenTitle.setText(R.string.add_new_contact);
        } else {
            tv_ScreenTitle.setText(R.string.edit_contact);
        }

        toolbarMenu.setVisibility(View.GONE);
        toolbarBack.setVisibility(View.VISIBLE);

    }

    private void fetchUserInfo() {

        // Missing counts default to 0. A missing list leaves safeListUsers null, and the delete
        // and save checks iterate it.
        userNo = getIntent().getExtras().getInt("FireUserSafeListNo", 0);
        audibleNo = getIntent().getExtras().getInt("PanicNo");
        silentNo = getIntent().getExtras().getInt("SilentNO");
        safeListUsers = getIntent().getExtras().getParcelableArrayList("SafeListParcelable");

        // The phonebook flag is checked before the edit case, so when both extras are present the
        // picker opens and the passed contact is ignored.
        if (getIntent().hasExtra("GetFromPhoneBook")) {
            getContactFromPhone();
        } else if (getIntent().hasExtra("FireUserSafeList")) {
            fromListUser = (SafeListUser) getIntent().getExtras().getParcelable("FireUserSafeList");
            if (fromListUser != null) {
                isNewUser = false;
                if (!TextUtils.isEmpty(fromListUser.image))
                    ImageLoader.getInstance().displayImage(fromListUser.image, ivAvatar);

                etFirstName.setText(Tools.unescapeEmoji(fromListUser.first_name));
                etLastName.setText(Tools.unescapeEmoji(fromListUser.last_name));

                etEmail.setText(fromListUser.email);
                etPhoneNumber.setText(fromListUser.mobile_number);


                // The stored alert flags set the switches. The icons change only for alerts that
                // are on.
                isAudibleActive = fromListUser.is_panic;
                if (isAudibleActive) {
                    ivAudibleToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_audible_alert_icon));
                    ivAudibleToggle.setVisibility(View.VISIBLE);
                    swAudibleAlert.setChecked(true);
                }
                else {
                    swAudibleAlert.setChecked(false);
                }

                isSilentActive = fromListUser.is_silent;
                if (isSilentActive) {
                    ivSilentToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_silent_alert_icon));
                    ivSilentToggle.setVisibility(View.VISIBLE);
                    swSilentAlert.setChecked(true);
                }
                else {
                    swSilentAlert.setChecked(false);
                }

                // Warns when the stored contact can no longer be reached by SMS or email.
                showSSNWarningDialog(fromListUser);

                isFromExistingList = true;
            } else {
                // A null FireUserSafeList extra means a new contact: delete is hidden and both
                // alerts start on.
                fromListUser = new SafeListUser();

                btnDelete.setVisibility(View.GONE);

                fromListUser.is_silent = true;
                isSilentActive = true;
                ivSilentToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_silent_alert_icon));
                swSilentAlert.setChecked(true);

                fromListUser.is_panic = true;
                isAudibleActive = true;
                ivAudibleToggle.setBackground(ContextCompat.getDrawable(AddContactActivity.this, R.drawable.safety_circle_audible_alert_icon));
                swAudibleAlert.setChecked(true);

            }
        } else {
            // Here neither extra is present, so the screen starts as a blank new contact with
            // delete hidden.
            if (fromListUser == null) {
                fromListUser = new SafeListUser();
                btnDelete.setVisibility(View.GONE);
            }
        }

    }

    private void showHideWwmLayout(boolean isWWMAvailable) {
        // The switch starts from the stored contact's Walk With Me flag. When the feature is not
        // available the field is left as it is, false unless set elsewhere, and saveUser stores
        // that value.
        if (isWWMAvailable) {
            layWalkWithMe.setVisibility(View.VISIBLE);
            boolean isWwmActivated = false;
            if (fromListUser != null && fromListUser.is_walk_with_me) {
                isWwmActivated = true;
            }
            isWalkWMeActive = isWwmActivated;
            swWalkWMeAlert.setChecked(isWwmActivated);
        } else {
            layWalkWithMe.setVisibility(View.GONE);
        }
    }

    private void formatPhoneNumber() {
        // The platform watcher formats the number as it is typed.
        etPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);

            }

            @Override
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (!isTextChange) {
                    isTextChange = true;
                    Tools.formatTelephoneNumberUS(s.toString());
                } else
                    isTextChange = false;
                // After each edit, including formatting inserts, the cursor goes to the end so
                // typing continues after the last digit.
                etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());
            }
        });
    }
}
