/*
 * Static helpers shared across the app: phone, price and name formatting, version comparison,
 * contact book edits, launcher shortcut management, alarm sound file lookup, intents for calls,
 * email, camera and browser, and the logout teardown. The only state the class keeps is the lazily
 * created Preferences instance behind getSharedPreferences, which logout clears and then writes
 * to. Logout waits for confirmation in an ErrorDialog, then starts several asynchronous cleanups
 * through RxJava that finish in no fixed order. Only the safety service shutdown and the optional
 * return to the splash screen wait for the device unpairing result. Firebase lookups for the
 * profile and the devices report back through listener interfaces declared here.
 */
package com.galsario.aluma.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.firebase.MyFirebaseMessagingService;
import com.galsario.aluma.models.AlarmSound;
import com.galsario.aluma.models.firebase.Alarm;
import com.galsario.aluma.models.firebase.KatanaDevice;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.repositories.GeneralMyDevicesRepo;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.repositories.localdb.general_info.UserSettingsRepo;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.galsario.aluma.views.main.MainActivity;
import com.galsario.aluma.views.splash.SplashActivity;
import com.galsario.aluma.views.subscription.SubscriptionActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import timber.log.Timber;

public class Tools {

    /**
     * Preferences wrapper that getSharedPreferences creates on its first call and keeps in this
     * static field for the life of the process. Every preference read or write in this class goes
     * through it.
     */
    private static Preferences appPreferences = null;


    /**
     * Lazy singleton: the first call with a non-null context builds the instance, and later calls
     * ignore whatever context they pass. Before that first build, a null context returns null, so
     * a caller that chains a setter onto the result would fail.
     */
    public static Preferences getSharedPreferences(Context context) {

        if (appPreferences == null && context != null)
            appPreferences = new Preferences(context);

        return appPreferences;
    }


    /**
     * Keeps only digits. The length thresholds test the digit count, not the raw input. Example:
     * "5551234567" gives "555-123-4567" and "5551234" gives "555-1234". Inputs of three digits
     * or fewer come back as bare digits, and null or empty gives "".
     */
    public static String formatPhoneNumber(String phoneNumber) {

        String formatted = "";

        if (TextUtils.isEmpty(phoneNumber))
            return formatted;

        formatted = phoneNumber.replaceAll("\\D+", "");

        // Digits past the tenth stay in the last group, so "15551234567" gives "155-512-34567".
        if (formatted.length() > 7)
            formatted = String.format("%s-%s-%s", formatted.substring(0, 3), formatted.substring(3, 6), formatted.substring(6));
        else if (formatted.length() > 3)
            formatted = String.format("%s-%s", formatted.substring(0, 3), formatted.substring(3));

        return formatted;
    }

    /**
     * Strips every non-digit, so "+1 (555) 123-4567" becomes "15551234567", and null or empty
     * input returns "". Unlike formatPhoneNumber, this adds no dashes back.
     */
    public static String removeSpecialCharsFromPhone(String phoneNumber) {
        String finalNumber = "";

        if (!TextUtils.isEmpty(phoneNumber)) {
            finalNumber = String.format("%s", phoneNumber.replaceAll("\\D+", ""));
        }

        return finalNumber;
    }

    /**
     * Hides the soft keyboard for whichever view has focus. When nothing is focused, a new
     * unattached View supplies the window token. Otherwise focus is cleared first so the field no
     * longer holds it.
     */
    public static void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();

        if (view == null)
            view = new View(activity);
        else
            view.clearFocus();

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Variant for callers that already know which view owns the keyboard. That view's window token
     * picks the window, and its focus is left as it is.
     */
    public static void hideKeyboard(Activity ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Logout that keeps shared preferences but still returns to the splash screen after unpairing.
     */
    public static void logoutSavePrefs(Activity activity) {
        logout(activity, true,false);
    }
    /**
     * Full logout: wipes shared preferences and returns to the splash screen.
     */
    public static void logout(Activity activity) {
        logout(activity, true,true);
    }

    /**
     * Nothing is torn down until the user confirms in the dialog, and the top button does nothing.
     * startSplash decides whether, once unpairing ends, the splash screen opens and this task's
     * activities finish. isClearPrefs decides whether the Preferences store is wiped.
     */
    public static void logout(Activity activity, boolean startSplash,boolean isClearPrefs) {

        ErrorDialog.ShowEditDialog(
                activity.getString(R.string.error_title_info),
                activity.getString(R.string.logout_dialog_text),
                activity.getString(R.string.no),
                activity.getString(R.string.yes),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {

                        // The ShortcutManager APIs exist only from API 25, so removal is skipped
                        // on older releases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                            Tools.removeAppShortcuts(activity);

                        // The steps below start in order on the main thread, but unpairing,
                        // subscription and settings deletion, and instance ID removal are
                        // asynchronous and finish later in no fixed order. Only the safety service
                        // shutdown, inside the unpair callback, waits for the device records to be
                        // dropped. The Mixpanel reset at the end therefore runs before those tasks
                        // complete.
                        MixpanelManager.OnboardingEvents.logOut();
                        // disconnect device
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DisconnectDeviceBroadcast"));
                        // set status to offline
                        FirebaseWrapper.updateMyCurrentStatus(activity, false);
                        // unpair all devices
                        unpairAllDevices(activity.getApplication(), activity,() -> {

                            // shutdown device safety service
                            ToolsServices.forcedShutdownKATANASafetyService(activity);

                        },startSplash);
                        // delete subscriptions
                        deleteSubscriptions(activity.getApplication());
                        // delete user UI settings
                        deleteUserSettings(activity.getApplication());
                        // clear shared prefs
                        if(isClearPrefs){
                            // The clear runs before the two device-key writes further down, so
                            // those reset values are present after both logout variants.
                            getSharedPreferences(activity).clear();
                        }
                        // stop firebase service
                        activity.stopService(new Intent(activity, MyFirebaseMessagingService.class));
                        // delete firebase instance ID
                        Observable.fromCallable(() -> {
                            // Runs on the IO scheduler so the blocking deleteInstanceId call stays
                            // off the main thread. The main-thread subscriber does nothing with
                            // the emitted value.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                            // RxJava 2 does not let a callable return null, so a throwaway false
                            // is emitted instead.
                            return false;
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe();
                        // remove cached device firmware version
                        getSharedPreferences(activity).setCustomLong("IsDeviceConnectedFirmwareVersionTimestamp", -1L);
                        // Both device keys are written after any clear, so after logout the
                        // firmware timestamp reads -1 and the failure count reads 0, whether or
                        // not the other preferences were kept.
                        getSharedPreferences(activity).setCustomInt("DeviceConnectFaliureNo",0);
                        // reset mixpanel
                        MixpanelManager.resetMixpanel();


                    }

                }, activity);
    }

    /**
     * Drops the local and cloud device records through a GeneralMyDevicesRepo built from the local
     * device repo, the update timestamp repo and the Firestore repo. Success and failure end the
     * same way: the listener runs, then, if startSplash is set, the splash screen starts and
     * finishAffinity closes this task's activities. Only the failure path signs out of Firebase
     * Auth here.
     */
    private static void unpairAllDevices(Application application, Activity activity, LogoutReadyListener logoutReadyListener,boolean startSplash) {

        GeneralMyDevicesRepo repo = new GeneralMyDevicesRepo(
                new MyDevicesRepo(application),
                new DataUpdateTimestampRepo(application),
                new MyDevicesCloudFirestoreRepo());

        repo.dropAndUpdateDBs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Object>() {

                    @Override
                    public void onSuccess(Object o) {

                        dispose();
                        Timber.i("Devices unpaired");
                        logoutReadyListener.onLogoutReady();

                        if(startSplash) {
                            SplashActivity.StartActivity(activity, true);
                            activity.finishAffinity();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        Timber.e(e);
                        dispose();
                        FirebaseAuth.getInstance().signOut();
                        logoutReadyListener.onLogoutReady();
                        if(startSplash) {
                            SplashActivity.StartActivity(activity, true);
                            activity.finishAffinity();
                        }
                    }
                });
    }

    // delete subscriptions
    private static void deleteSubscriptions(Application application) {

        // Fire-and-forget: the deleted row count is ignored and errors are only logged, so logout
        // carries on whatever the outcome.
        new SubscriptionsRepo(application).deleteSubscriptions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer aLong) {
                        dispose();

                        Timber.i("Subs deleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        dispose();

                        Timber.e(e);
                    }
                });
    }

    /**
     * Removes stored user UI settings with the same fire-and-forget pattern as the subscription
     * delete. The count is ignored and failures are only logged.
     */
    private static void deleteUserSettings(Application application) {

        new UserSettingsRepo(application).deleteUserSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer aLong) {
                        dispose();

                        Timber.i("Settings deleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        dispose();

                        Timber.e(e);
                    }
                });
    }


    /**
     * Only deviceType "katana_arc" skips 7 characters of the serial. Every other type, null
     * included, takes the suffix from index 13. The suffix is upper-cased into the placeholder, so
     * an arc serial "abcdefgx1y2" gives "X1Y2". Serials shorter than the skip throw
     * StringIndexOutOfBoundsException.
     */
    public static String formatDefaultDeviceName(Context context, String deviceSerial, String deviceType) {

        if ("katana_arc".equals(deviceType))
            return String.format(context.getString(R.string.katana_arc_placeholder), deviceSerial.substring(7).toUpperCase());
        else
            return String.format(context.getString(R.string.katana_wallet_placeholder), deviceSerial.substring(13).toUpperCase());
    }

    /**
     * Gives the same result as the arc branch of formatDefaultDeviceName, for callers that already
     * know the type, and has the same 7-character minimum.
     */
    public static String formatDefaultArcName(Context context, String deviceSerial) {
        return String.format(context.getString(R.string.katana_arc_placeholder), deviceSerial.substring(7).toUpperCase());
    }

    public static String formatDefaultKeyFobName(Context context, String keyFobNumber) {
        return String.format(context.getString(R.string.katana_keyfob_placeholder), keyFobNumber);
    }

    /**
     * Logs the analytics event first. ACTION_CALL then places the call at once instead of opening
     * the dialer, and Android only allows that when CALL_PHONE has been granted.
     */
    public static void call911(Activity activity) {
        MixpanelManager.MiscEvents.call911Clicked();
        Intent call911 = new Intent(Intent.ACTION_CALL);
        call911.setData(Uri.parse("tel:911"));
        activity.startActivity(call911);
    }

    /**
     * On API 23 and later the call is dropped without any message when CALL_PHONE has not been
     * granted, and no permission request is made. Older releases grant the permission at install
     * time, so they skip the check.
     */
    public static void callCrisisCenter(Activity activity, String crisisCenterPhoneNumber){

        Intent callToCrisisCenter = new Intent(Intent.ACTION_CALL);
        callToCrisisCenter.setData(Uri.parse("tel:" +
                crisisCenterPhoneNumber));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        activity.startActivity(callToCrisisCenter);
    }

    /**
     * Null or empty text fails first, so the Android email pattern only ever sees non-empty input.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures directory for the camera to write
     * into. createTempFile adds random characters between the timestamp prefix and ".jpg", so
     * names do not collide within the same second. On IOException it shows an error dialog and
     * returns null, so callers must check the result before passing it to callCameraIntent.
     */
    public static File makeTempFile(Activity activity) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
            ErrorDialog.ShowEditDialog(activity.getString(R.string.error_title),
                    activity.getString(R.string.error_image_photo),
                    null,
                    activity.getString(R.string.ok), null, activity);
        }

        return image;
    }

    /**
     * The camera app receives a content URI from FileProvider rather than a file path. The
     * authority built here must match a provider declared in the manifest, or getUriForFile
     * throws. The photo result comes back to the activity's onActivityResult under
     * REQUEST_TAKE_PHOTO. When no activity can capture images, the user sees an error dialog
     * instead.
     */
    public static void callCameraIntent(File imageFile, Activity activity) {

        MixpanelManager.MiscEvents.openCameraClicked();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Get the content URI for the image file
            Uri photoURI = FileProvider.getUriForFile(activity,
                    String.format("%s.fileprovider",
                            "com.katana.android"),
                    imageFile);
            // Add the URI so the camera can store the image
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Launch the camera activity
            activity.startActivityForResult(intent, Const.IntentData.REQUEST_TAKE_PHOTO);
        } else {
            ErrorDialog.ShowEditDialog(activity.getString(R.string.error_title),
                    activity.getString(R.string.error_image_photo),
                    null,
                    activity.getString(R.string.ok), null, activity);
        }
    }

    /**
     * Compares dot-separated versions part by part and returns -1, 0 or 1. Equal leading parts are
     * skipped as strings, and the first differing pair is compared as integers, so "1.10" is newer
     * than "1.9". If one version runs out of parts first, the longer one wins: "1.2.0" against
     * "1.2" stops at index 2 and returns 1. A non-numeric differing part makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static int versionCompare(String comparingVersion, String supportedVersion) {

        String[] str1Split = comparingVersion.split("\\.");
        String[] str2Split = supportedVersion.split("\\.");

        int i = 0;

        while (i < str1Split.length && i < str2Split.length && str1Split[i].equals(str2Split[i])) {
            i++;
        }

        if (i < str1Split.length && i < str2Split.length)
            return Integer.signum(Integer.valueOf(str1Split[i]).compareTo(Integer.valueOf(str2Split[i])));

        return Integer.signum(str1Split.length - str2Split.length);
    }

    /**
     * Finds a local ID by sorting the used IDs and returning the first index whose value is larger
     * than the index itself. For example, IDs 0, 1 and 3 give 2. When no such index exists, the
     * list size is returned, so 0, 1 and 2 give 3, and an empty list gives 0.
     */
    public static int getFirstAvailableLocalId(List<SafeListUser> safeUsers) {

        List<Integer> localIds = new ArrayList<>();

        for (SafeListUser user : safeUsers) {
            localIds.add(Integer.valueOf(user.getLocalId()));
        }

        // This comparator gives plain ascending order, the same as natural Integer ordering.
        Collections.sort(localIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer id1, Integer id2) {

                if (id1 > id2)
                    return 1;

                if (id1 < id2)
                    return -1;

                return 0;
            }
        });

        for (int i = 0; i < localIds.size(); i++) {
            if (localIds.get(i) > i)
                return i;
        }

        return safeUsers.size();
    }

    public static void formatTelephoneNumberUS(String telephoneNumber){
        AsYouTypeFormatter phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("US");

        for (int i = 0; i < telephoneNumber.length(); i++){
            phoneFormatter.inputDigit(telephoneNumber.charAt(i));
        }
    }

    /**
     * Any receiver registered with LocalBroadcastManager for the "IssuesCheckBroadcast" action
     * gets this broadcast, and only within this process.
     */
    public static void broadcastIssuesCheck(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("IssuesCheckBroadcast"));
    }

    public static String removePlusOneFromPhone(String phone) {

        if(phone.startsWith("+1"))
            return phone.substring(3);

        return phone;
    }

    /**
     * Callback that unpairAllDevices runs once the device records have been dropped, and also when
     * the drop fails.
     */
    public interface LogoutReadyListener {

        void onLogoutReady();
    }

    /**
     * Returns true when the activity's support fragment manager holds any DialogFragment.
     * Fragments held by child fragment managers are not in this list and are not checked.
     */
    public static boolean hasOpenedDialogs(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) return true;
            }
        }

        return false;
    }

    /**
     * setDynamicShortcuts replaces the whole dynamic set, so exactly one shortcut is left, the
     * silent alert. Its intent carries the action "shortcut_alarm_id" and
     * FLAG_ACTIVITY_SINGLE_TOP, so a MainActivity already on top receives it through onNewIntent
     * instead of a new instance.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void createSendAlarmShortcut(Context context){
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
        final Intent shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent.setAction("shortcut_alarm_id");
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "shortcut_alarm_id")
                .setShortLabel("Start Alert")
                .setLongLabel("Start a silent Alert")
                .setIcon(Icon.createWithResource(context, R.drawable.safety_circle_silent_alert_icon))
                .setIntent(shortcutIntent)
                .build();
        shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
    }

    /**
     * Publishes the alert shortcut together with the walk shortcut, in that order. Each has its
     * own id and action, so the launcher lists two entries and MainActivity receives distinct
     * actions.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void createWWMShortcut(Context context){
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
        final Intent shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent.setAction("shortcut_alarm_id");

        final Intent shortcutIntent2 = new Intent(context, MainActivity.class);
        shortcutIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shortcutIntent2.setAction("shortcut_wwm");

        ShortcutInfo shortcut1 = new ShortcutInfo.Builder(context, "shortcut_alarm_id")
                .setShortLabel("Start Alert")
                .setLongLabel("Start a silent Alert")
                .setIcon(Icon.createWithResource(context, R.drawable.safety_circle_silent_alert_icon))
                .setIntent(shortcutIntent)
                .build();

        ShortcutInfo shortcut2 = new ShortcutInfo.Builder(context, "shortcut_wwm")
                .setShortLabel("Walk With Me")
                .setLongLabel("Walk with me")
                .setIcon(Icon.createWithResource(context, R.drawable.safety_circle_walk_with_me_icon))
                .setIntent(shortcutIntent2)
                .build();
        shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut1, shortcut2));
    }

    /**
     * Leaves only the alert shortcut, the same end state that createSendAlarmShortcut produces.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void removeWWMShortcut(Context context){
        removeAppShortcuts(context);
        createSendAlarmShortcut(context);
    }

    /**
     * Reuses the id "shortcut_alarm_id", so the published shortcut takes the alert's place but
     * carries the action "cancel_alarm_shortcut". isWWM only chooses the labels and the icon; both
     * variants send the same intent. Because setDynamicShortcuts replaces the whole set, any walk
     * shortcut disappears here as well.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void createCancelAlarmShortcut(Context context, boolean isWWM){
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        final Intent shortcutIntent = new Intent(context, MainActivity.class);
        shortcutIntent.setAction("cancel_alarm_shortcut");
        ShortcutInfo shortcut1;
        if(isWWM)
             shortcut1 = new ShortcutInfo.Builder(context, "shortcut_alarm_id")
                    .setShortLabel("End walk")
                    .setLongLabel("Cancel the Walk W/ Me feature")
                    .setIcon(Icon.createWithResource(context, R.drawable.safety_circle_walk_with_me_icon))
                    .setIntent(shortcutIntent)
                    .build();

           else
             shortcut1 = new ShortcutInfo.Builder(context, "shortcut_alarm_id")
                    .setShortLabel("Cancel Alert")
                    .setLongLabel("Cancel the silent Alert")
                    .setIcon(Icon.createWithResource(context, R.drawable.safety_circle_silent_alert_icon))
                    .setIntent(shortcutIntent)
                    .build();


        shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut1));
    }

    /**
     * Removes every dynamic shortcut. Shortcuts the user has pinned are not dynamic and stay in
     * place.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void removeAppShortcuts(Context context){
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
    }

    /**
     * Reads ANDROID_ID from the secure settings store. The lint suppression covers reading this
     * device identifier, and no hardware serial is read.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The profile fetch only acts as the trigger; the check reads the cached "country_code"
     * preference through getCountryCode, which defaults to "US" as IssueManager's check does. A
     * dialog needs a foreground Activity. Otherwise the same text goes out as notification 1509 on
     * its own channel.
     */
    public static void handleUserOutsideUS(Context ctx) {
        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User user) {
                if (!getSharedPreferences(ctx).getCountryCode("country_code").equals(Locale.US.getCountry())) {
                    if (KatanaApp.isAppInForeground && ctx instanceof Activity) {
                        ErrorDialog.ShowEditDialog(ctx.getString(R.string.not_in_us),
                                ctx.getString(R.string.response_center_not_available),
                                null,
                                ctx.getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                                    @Override
                                    public void onTopButtonClick() {

                                    }

                                    @Override
                                    public void onBottomButtonClick() {

                                    }
                                }, ctx);
                    } else {
                        // Both the channel id and the channel name are prefixed with the app name
                        // string, and high importance is requested for the channel. The big-text
                        // style holds the full message for the expanded view.
                        Notification notification = new Notification.Builder(Const.Notifications.OUTSIDE_US_ERROR_ID)
                                .setContentTitle(ctx.getString(R.string.not_in_us))
                                .setContentText(ctx.getString(R.string.response_center_not_available))
                                .setPriority(1)
                                .setBigTextStyle(ctx.getString(R.string.response_center_not_available))
                                .setChannelID(ctx.getString(R.string.KATANA_APP_NAME) + " OutsideUSNotification")
                                .setChannelName(ctx.getString(R.string.KATANA_APP_NAME) + " detected location is not in the US")
                                .setChannelDescription("General error state tracking channel.")

                                .setChannelImportance(NotificationManagerCompat.IMPORTANCE_HIGH)
                                .build();
                        NotificationsManager.showNotification(ctx, notification);
                    }
                }
            }

            // A failed profile fetch shows nothing at all, neither a dialog nor a notification.
            @Override
            public void onProfileFailed() {

            }
        });
    }

    /**
     * Asks Firebase for the user's devices and keeps only those whose is_paired flag is set. The
     * listener receives null both when none are paired and when the fetch fails, never an empty
     * list, so a null result cannot tell those two cases apart.
     */
    public static void isAnyDevicePaired(DevicePairedListener listener) {

        FirebaseWrapper.getKATANADevices(new FirebaseWrapper.KATANADevicesListener() {
            @Override
            public void onHandleDevices(List<KatanaDevice> connectedDevices) {

                List<KatanaDevice> pairedDevices = new ArrayList<>();

                for (KatanaDevice connectedDevice : connectedDevices) {

                    if (connectedDevice.is_paired)
                        pairedDevices.add(connectedDevice);
                }

                if (pairedDevices.isEmpty()) {
                    listener.onResult(null);
                    return;
                }

                listener.onResult(pairedDevices);
            }

            @Override
            public void onGetDevicesError() {
                listener.onResult(null);
            }
        });
    }

    public interface DevicePairedListener {

        void onResult(List<KatanaDevice> pairedDevices);
    }

    /**
     * Adds a device-local contact only when none of the given numbers already matches an existing
     * contact. All rows go into one applyBatch call. The first operation inserts a raw contact
     * with a null account type and name, which keeps it on the device only. Every data row links
     * to it through a back reference to operation index 0. A batch failure is printed and reported
     * to Mixpanel, with no retry.
     */
    public static void addContact(Context context, String name, String phone[], String email, int imageID) {

        if(doesContactExist(context, phone))
            return;


            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            //------------------------------------------------------ Photo
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap;
            // The drawable is decoded and re-encoded as PNG to give the Photo row its byte blob.
            // The quality value of 100 has no effect for PNG.
            bitmap = BitmapFactory.decodeResource(context.getResources(), imageID);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageInByte = baos.toByteArray();
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, imageInByte)
                    .build());

            //------------------------------------------------------ Names
            if (name != null) {
                // The whole name goes into the given-name field, and no family-name row is
                // written.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name).build());
            }
            //------------------------------------------------------ Phone Numbers
            if (phone != null) {
                // Each number gets its own Phone row, and every row is typed as home.
                for (String contactNumber : phone) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumber)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            .build());
                }
            }
            // ------------------------------------------------------ Email
            if (email != null) {
                // The email is stored as a single row typed as work.
                ops.add(ContentProviderOperation.
                        newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());
            }

            // Asking the Contact provider to create a new contact
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                e.printStackTrace();
                MixpanelManager.PhonebookContacts.phoneBookContactError(e.getMessage());
            }
    }

    /**
     * Looks up the name through the contacts filter URI and checks only the first returned row. It
     * deletes that contact only when its display name equals name, ignoring case, and later rows
     * are never examined. The lookup key builds a CONTENT_LOOKUP_URI, which still finds the
     * contact if its row ID has changed. try-with-resources closes the cursor on every path.
     */
    public static void deleteKATANAContact(Context context, String name){

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));  // transform user name into contact uri
        // querying contact data store
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {

            if (cursor == null || !cursor.moveToFirst())
                return;

            // Logs the lookup key at error level only; the log line has no effect on the deletion.
            Timber.e("DATA %s", cursor.getString(cursor.getColumnIndex("lookup")));
            if(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).equalsIgnoreCase(name)){

                // create normal look up uri from filter uri
                String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri look_uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact_id);

                // delete contact
                context.getContentResolver().delete(look_uri, null, null);

            }
        }
    }
    /**
     * Returns true when the name filter returns any row at all. Unlike deleteKATANAContact, it
     * does not compare the display name exactly, so a contact that merely matches the filter also
     * counts.
     */
    public static boolean doesKATANAContactExist(Context context, String name){

        boolean found = false;

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));  // transform user name into contact uri

        String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME  };// columns to return
        String selection = null;  // no row filter
        String[] selectionArgs = null; // filter arguments

        // querying contact data store
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {

            if (cursor == null || !cursor.moveToFirst()) {
                return false;

            }

            Timber.e("Contact exists!");
            found = true;
        }
        return found;
    }

    /**
     * Checks each number through PhoneLookup, which matches phone numbers rather than exact
     * strings. It stops at the first hit and closes each cursor it opens. An empty array returns
     * false.
     */
    public static boolean doesContactExist(Context context, String[] phones) {
        boolean doesExist = false;
        for (String number: phones) {
            Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = {ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };
            String selection = null;
            String[] selectionArgs = null;
            Cursor cursor = context.getContentResolver().query(phoneUri,
                    projection,
                    selection,
                    selectionArgs,
                    null);
            try {
                if (cursor.moveToFirst()) {
                    doesExist = true;
                    break;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return doesExist;
    }
    /**
     * The message/rfc822 type limits the chooser to apps that handle email. If starting the
     * chooser throws ActivityNotFoundException, the exception is logged and the user sees nothing.
     */
    public static void sendEmail(Context ctx, String to, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);

        try {
            ctx.startActivity(Intent.createChooser(email, "Send Email with: "));

        } catch (ActivityNotFoundException ex) {
            KatanaLogger.log(KatanaLogger.Type.ERROR, "There are no email clients installed.");
        }
    }

    /**
     * Returns the version name and the integer version code joined by a space, for example "3.2
     * 41". A null activity or a package lookup failure gives "".
     */
    public static String getBuildVersion(Activity activity) {

        if (null == activity)
            return "";

        PackageInfo packageInfo = null;

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return String.format(Locale.getDefault(), "%s %d", packageInfo.versionName, packageInfo.versionCode);
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW. It uses startActivityForResult, so the
     * caller's onActivityResult sees the OPEN_LINK_IN_BROWSER request code when the user returns.
     * A null activity does nothing.
     */
    public static void openURL(Activity activity, String url) {

        if (null != activity) {
            Intent browseWebPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivityForResult(browseWebPageIntent, Const.IntentData.OPEN_LINK_IN_BROWSER);
        }
    }

    public static void shareKatana(Activity activity) {

        if (null != activity) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_body));
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_using)));
        }
    }

    /**
     * Tries the app-link resource first. If no app can handle it, the web-link resource opens
     * instead in whatever handles ACTION_VIEW.
     */
    public static void rateUs(Activity activity) {

        if (null != activity) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.open_playstore_app))));

            } catch (ActivityNotFoundException ignored) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.open_playstore_web))));
            }
        }
    }

    public static void subscribe(Activity activity) {

        if (null != activity) {
            activity.startActivity(new Intent(activity, SubscriptionActivity.class));
        }
    }

    /**
     * Whole-dollar amounts skip the currency formatter, so 1500 gives "$15". Amounts with cents
     * use the US currency format, so 1550 gives "$15.50" and 1234567 gives "$12,345.67".
     */
    public static String convertCentsToDollars(double amountInCents) {

        double dollars = amountInCents / 100;

        if (dollars == (long) dollars) // This means there are no cents. Use the System Integer
            return "$" + String.valueOf((int) dollars);

        else {

            NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.US);
            return defaultFormat.format(dollars);

        }
    }

    /**
     * Converts from dp to pixels
     *
     * @param dp:      The pixels as dp float value.
     * @param context: Necessary to get the display metrics.
     * @return : pixels.
     */
    public static float convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }


    /**
     * Allows only digits, plus, dash, parentheses and spaces, in any order and any number. "(555)
     * 123-4567" passes and "555.1234" fails. The empty string also passes because the pattern uses
     * *, and a null argument throws.
     */
    public static boolean isValidPhoneFormat(String phoneNumber) {

        if (phoneNumber.matches("[+0-9-() ]*"))
            return true;

        return false;
    }


    /**
     * Scans the running process list for a process named after this package with
     * IMPORTANCE_FOREGROUND. A null list from getRunningAppProcesses counts as not foreground.
     */
    public static boolean isAppInForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();

        if (tasks == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo task : tasks) {

            if (task.processName.equals(context.getPackageName()) && task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies a raw alarm map onto a new Alarm, and null or empty input returns null. Numeric
     * values are cast to Long, so the map must hold them as Long rather than Integer. "type" must
     * be present because intValue is called on it. "active" goes as it is to setAdjustedActive,
     * which interprets it.
     */
    public static Alarm convertMapToAlarm(Map<String, Object> activeAlarmMap) {

        Timber.d("activeAlarmMap: %s", activeAlarmMap);
        Alarm activeAlarm = null;

        if (activeAlarmMap != null && !activeAlarmMap.isEmpty()) {

            activeAlarm = new Alarm();

            activeAlarm.user_id = (String) activeAlarmMap.get("user_id");
            activeAlarm.type = ((Long) activeAlarmMap.get("type")).intValue();
            activeAlarm.setAdjustedActive(activeAlarmMap.get("active"));
            activeAlarm.created_at = (Long) activeAlarmMap.get("created_at");
            activeAlarm.alarm_response_id = (String) activeAlarmMap.get("alarm_response_id");
            activeAlarm.tracking_id = (String) activeAlarmMap.get("tracking_id");
            activeAlarm.alarm_id = (String) activeAlarmMap.get("alarm_id");
        }

        Timber.d("activeAlarm: %s", activeAlarm);
        return activeAlarm;
    }

    /**
     * escapeJava turns non-ASCII characters, emoji included, into Java unicode escapes, with one
     * escape per UTF-16 unit. It also escapes quotes, backslashes and control characters, so the
     * result is plain ASCII, and unescapeEmoji reverses it.
     */
    public static String escapeEmoji(String text) {
        return StringEscapeUtils.escapeJava(text);
    }

    public static String unescapeEmoji(String text) {
        return StringEscapeUtils.unescapeJava(text);
    }

    /**
     * Tags Crashlytics reports with the signed-in Firebase user's uid. With nobody signed in, it
     * returns without touching the user id Crashlytics already has.
     */
    public static void identifyUser() {

        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            return;

        FirebaseCrashlytics.getInstance().setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /**
     * Lists the file names directly inside the "katana_alarms" folder under internal files
     * storage, without looking into subfolders. The outer scan stops once that folder is found. An
     * absent folder or a null listing gives an empty list.
     */
    public static List<String> getAlarmSoundFileNamesFromInternalStorage(Context context) {

        File filesDir = null;

        List<String> fileNamesList = new ArrayList<>();

        if ((filesDir = context.getFilesDir()) == null)
            return fileNamesList;

        File[] files;

        if ((files = filesDir.listFiles()) != null) {

            for (File file : files) {

                if ("katana_alarms".equals(file.getName())) {

                    File[] alarmFiles;

                    if ((alarmFiles = file.listFiles()) != null) {

                        for (File alarmFile : alarmFiles) {

                            Timber.d("FILE %s", alarmFile.getName());
                            fileNamesList.add(alarmFile.getName());
                        }
                    }

                    break;
                }
            }
        }

        return fileNamesList;
    }

    /**
     * Does the same scan as getAlarmSoundFileNamesFromInternalStorage, but each entry is an
     * AlarmSound that carries both the file name and its full path.
     */
    public static List<AlarmSound> getAlarmSoundFilesFromInternalStorage(Context context) {

        File filesDir = null;

        List<AlarmSound> fileNamesList = new ArrayList<>();

        if ((filesDir = context.getFilesDir()) == null)
            return fileNamesList;

        File[] files;

        if ((files = filesDir.listFiles()) != null) {

            for (File file : files) {

                if ("katana_alarms".equals(file.getName())) {

                    File[] alarmFiles;

                    if ((alarmFiles = file.listFiles()) != null) {

                        for (File alarmFile : alarmFiles) {

                            fileNamesList.add(new AlarmSound(alarmFile.getName(), alarmFile.getPath()));
                        }
                    }

                    break;
                }
            }
        }

        return fileNamesList;
    }

    /**
     * Returns the path of the first file in "katana_alarms" whose name equals fileName exactly,
     * comparing case too. Returns "" when files storage or the folder is missing, or when no name
     * matches.
     */
    public static String getAlarmSoundPathFromInternalStorage(Context context, String fileName) {

        File filesDir = null;

        if ((filesDir = context.getFilesDir()) == null)
            return "";

        File[] files;

        if ((files = filesDir.listFiles()) != null) {

            for (File file : files) {

                if ("katana_alarms".equals(file.getName())) {

                    File[] alarmFiles;

                    if ((alarmFiles = file.listFiles()) != null) {

                        for (File alarmFile : alarmFiles) {

                            if (alarmFile.getName().equals(fileName)) {
                                return alarmFile.getPath();
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Searches only the top level of the app's external files directory for storagePath; a null
     * storagePath means the root of that directory. Returns "" when getExternalFilesDir gives
     * null, for example when shared storage is unavailable, or when no name matches.
     */
    public static String getAlarmSoundFilePathFromExternalStorage(Context context, String storagePath, String fileName) {

        File filesDir = null;

        if ((filesDir = context.getExternalFilesDir(storagePath)) == null)
            return "";

        File[] files;

        if ((files = filesDir.listFiles()) != null) {

            for (File file : files) {

                if (file.getName().equals(fileName))
                    return file.getPath();
            }
        }

        return "";
    }

    /**
     * Maps the four raw wallet button codes to labels, and any other code gives "unknown". A null
     * code throws NullPointerException from the string switch.
     */
    public static String formatWalletButton(String pressedButton) {
        switch (pressedButton) {
            case "KTN:bl":
                return "left_button";
            case "KTN:br":
                return "right_button";
            case "KTN:P":
                return "panic_button";
            case "KTN:S":
                return "silent_button";
        }
        return "unknown";
    }

    /**
     * Turns a file name such as "soft_chime_01.mp3" into "Soft chime 1": underscores become
     * spaces, the extension is cut, the first letter is capitalised and the last word is parsed as
     * an integer. The name must contain a dot and a space-separated trailing number, or substring
     * or parseInt throws.
     */
    public static String formatAlarmSoundTitle(String name) {

        String nameFormatted = name.replace("_", " ");

        //remove extension from name
        nameFormatted = StringUtils.capitalize(nameFormatted.subSequence(0, nameFormatted.lastIndexOf('.')).toString());

        int index = nameFormatted.lastIndexOf(' ');

        //drop leading zeros from the trailing number
        return nameFormatted.substring(0, index) + " " + Integer.parseInt(nameFormatted.substring(index + 1));
    }

    /**
     * Copies the file into targetDir under the same name, overwriting any file already there. The
     * source is deleted only when the copy did not throw. On failure the error is logged, the
     * source stays in place and a partial copy may remain. Both channels are closed in the finally
     * block.
     */
    public static void moveFile(File file, File targetDir) {
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;

        File newFile = new File(targetDir, file.getName());
        try {
            outputChannel = new FileOutputStream(newFile).getChannel();
            inputChannel = new FileInputStream(file).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            file.delete();

        } catch (IOException e) {
            Timber.e(e);
        } finally {
            try {
                if (inputChannel != null) inputChannel.close();
                if (outputChannel != null) outputChannel.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }
    /**
     * Formats epoch milliseconds with the given pattern, using the default time zone and locale.
     */
    public static String getDate(long time, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return sdf.format(calendar.getTime());
    }
    /**
     * Parses text in the pattern "yyyy/MM/dd" as midnight in the default time zone and returns
     * epoch milliseconds.
     */
    public static long getMilliseconds(String dateStr){
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    public static SpannableString getSuperscriptedPrice(Context context, String formattedPrice, boolean isMonthly){
        char[] chars = formattedPrice.toCharArray();
        String priceNumber = "";

        // Keeps everything from the first digit on, so "$119.99" yields "119.99". With no digit at
        // all, priceNumber stays empty and parseDouble throws. Commas are removed before parsing
        // so "1,199.00" still parses. When isMonthly is set, the parsed price is divided by 12.
        for (char myChar : chars) {
            if (Character.isDigit(myChar)) {
                priceNumber =  formattedPrice.substring(formattedPrice.indexOf(myChar));
                break;
            }
        }

        double dPrice = Double.parseDouble(priceNumber.replace(",",""));

        double dPriceMonthly  = dPrice;

        if(isMonthly){
            dPriceMonthly = dPrice/12;
        }

        // Rounds up to a whole dollar and subtracts one cent, so 9.999 becomes 10 and then 9.99,
        // and 29 becomes 28.99. The dot is then removed, giving "999", and the full text is the
        // dollar sign, those digits and the per-month suffix.
        String formatPrice = String.format("%.2f", Math.ceil(dPriceMonthly) - 0.01).replace(".", "");
        SpannableString spannableString = new SpannableString(context.getString(R.string.dollar_sign) +
                formatPrice
                + context.getString(R.string.slash_month));

        // The offsets are measured on the whole string, but the lengths come from formatPrice
        // alone. With a one-character dollar sign, "$999" puts the span on indexes 2 and 3, the
        // two cent digits.
        int start = formatPrice.length() - 1;
        int end = formatPrice.length() + 1;
        spannableString.setSpan(new TopAlignSuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Parses the voltage and returns the low label at or below BATTERY_GOOD_LEVEL and the good
     * label above it. Any parse failure, null or non-numeric text included, gives the
     * not-available string. All strings come from the application context, not from an activity.
     */
    public static String getBatteryStatus(String batteryVoltage) {
        String status;

        try{

            double voltage = Double.parseDouble(batteryVoltage);
            if(voltage <= Const.Control.BATTERY_GOOD_LEVEL)
                status = KatanaApp.getContext().getString(R.string.low);

            else
                status = KatanaApp.getContext().getString(R.string.good);

        } catch (Exception e) {
            status = KatanaApp.getContext().getString(R.string.battery_stats_not_available);
            e.printStackTrace();
        }

        return status;
    }
    /**
     * Prefixes the message with the urgent string and a space, then colours only that prefix red.
     * The span length is taken from the same string resource, so it always covers exactly the
     * prefix.
     */
    public static SpannableStringBuilder getPairingErrorSpan(Context context, String message){
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        message = String.format("%s %s", context.getString(R.string.urgent), message);
        SpannableString span1 = new SpannableString(message);
        span1.setSpan(new ForegroundColorSpan(Color.RED), 0, context.getString(R.string.urgent).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(span1);

        return ssb;
    }

    /**
     * Maps the three Const.AlarmSource device codes to labels, and any other value becomes "app".
     */
    public static String alarmSource(int arg) {

        switch (arg) {
            case Const.AlarmSource.DEVICE_ARC: return "arc";
            case Const.AlarmSource.DEVICE_KEY_FOB: return "key_fob";
            case Const.AlarmSource.DEVICE_WALLET: return "wallet";

            default: return "app";
        }
    }
}
