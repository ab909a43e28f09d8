/*
 * Detects conditions that keep the app from working as expected and collects them as IssueType
 * values in one shared static list. These cover location, wallet version, subscription, profile
 * contacts, region, paired Bluetooth devices and Data Saver. Each IssueType also maps to the
 * notification text, channel and priority used to show it. checkIssue starts a run: an Rx chain
 * handles location, then wallet, then subscription and profile checks, while the paired-device
 * check and a synchronous Data Saver check run beside it. Four volatile flags record which of the
 * location, wallet, profile and Bluetooth branches is done, and each branch calls onFinish, which
 * reports once all four are set. issueWorkBlocker stops a second checkIssue from starting while a
 * run is in flight.
 */
package com.galsario.aluma.utils.managers.issue;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.location.ToolsLocation;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.Tools;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * A class that encapsulates all issue related methods and properties.
 * Use this class for all operations connected to application issues
 * (for example, location off, safe list issue etc).
 */
public class IssueManager {

    /**
     * Prefix for each KatanaLogger message written here, so entries from these checks can be
     * filtered together.
     */
    public static final String TAG = IssueManager.class.getSimpleName();
    /**
     * Holds the result of the current run. The location check writes to it from the io thread and
     * the other callbacks write from the main thread, which is why it is wrapped as a synchronized
     * list; checkIssue clears it at the start of each run.
     */
    private static List<IssueType> listOfIssues = Collections.synchronizedList(new ArrayList<>());
    /**
     * Context from the latest checkIssue call. The fetchers and every IssueType getter that builds
     * a string dereference it, so checkIssue must have run at least once before those getters are
     * used.
     */
    private static Context mContext;
    /**
     * Each of these four flags marks one branch of a run as done. They are volatile because they
     * are set on io and main threads and read together in onFinish.
     */
    private static volatile boolean isLocationWorkFinished = false;
    private static volatile boolean isSSNWorkFinished = false;
    private static volatile boolean isBluetoothWorkFinished = false;
    private static volatile boolean isWalletWorkFinished = false;
    /**
     * True from the moment checkIssue starts a run until onFinish sees all four flags set; while
     * it is true, further checkIssue calls return early.
     */
    private static volatile boolean issueWorkBlocker = false;

    /**
     * IssueType - holds info about each individual type of tracked issue.
     */
    public enum IssueType {
        /**
         * checkIssue never adds NO_INTERNET_CONNECTION, BLUETOOTH_DEVICE_NOT_COMMUNICATING or
         * MULTIPLE_ISSUES; those constants only carry notification or error data for callers.
         */
        LOCATION_OFF, LOCATION_ACCURACY, LOCATION_PERMISSION_DENIED, LOCATION_PERMISSION_REDUCED, SAFELIST_IS_EMPTY,
        SAFELIST_MISSING_ALERT, BLUETOOTH_IS_OFF, BLUETOOTH_DEVICE_NOT_CONNECTED, BLUETOOTH_DEVICE_NOT_COMMUNICATING,
        NO_INTERNET_CONNECTION, SSN_REJECTION, NOT_SUBSCRIBED, OUTSIDE_US, WALLET_NEEDS_UPDATE, MULTIPLE_ISSUES,
        DATA_SAVER_NOT_WHITELISTED;

        /**
         * Method that will return notification ID for a given type of issue.
         *
         * @return ID of a notification for specific issue.
         */
        public int getNotificationID() {
            // The four location types share one ID. SAFELIST_IS_EMPTY and SSN_REJECTION get
            // different IDs even though they share a notification channel.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                    return Const.Notifications.LOCATION_ID;
                case SAFELIST_IS_EMPTY:
                    return Const.Notifications.SAFE_LIST_ID;
                case SSN_REJECTION:
                    return Const.Notifications.SAFE_LIST_REJECTION;
                case BLUETOOTH_IS_OFF:
                    return Const.Notifications.BLUETOOTH_ID;
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return Const.Notifications.DEVICE_CONNECTION_STATUS;
                case WALLET_NEEDS_UPDATE:
                    return Const.Notifications.WALLET_UPDATE_ISSUE;
                case OUTSIDE_US:
                    return Const.Notifications.OUTSIDE_US_ERROR_ID;
                case MULTIPLE_ISSUES:
                    return Const.Notifications.MULTIPLE_ISSUES;
                // -1 is returned for SAFELIST_MISSING_ALERT, BLUETOOTH_DEVICE_NOT_COMMUNICATING,
                // NO_INTERNET_CONNECTION, NOT_SUBSCRIBED and DATA_SAVER_NOT_WHITELISTED. The
                // notification and channel getters below return null or -1 for the same five
                // constants.
                default:
                    return -1;
            }
        }

        /**
         * Method that will return notification title for a given type of issue.
         *
         * @return Notification title String for specific issue.
         */
        public String getNotificationTitle() {
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                    // Titles are read from resources through mContext on each call.
                    // SAFELIST_IS_EMPTY and SSN_REJECTION share a title and differ only in their
                    // text.
                    return mContext.getString(R.string.title_alert_location);
                case SAFELIST_IS_EMPTY:
                case SSN_REJECTION:
                    return mContext.getString(R.string.title_alert_safe_list);
                case BLUETOOTH_IS_OFF:
                    return mContext.getString(R.string.title_alert_bluetooth);
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return mContext.getString(R.string.title_alert_device);
                case WALLET_NEEDS_UPDATE:
                    return mContext.getString(R.string.wallet_update_ready);
                case OUTSIDE_US:
                    return mContext.getString(R.string.outside_us);
                case MULTIPLE_ISSUES:
                    return mContext.getString(R.string.title_multiple_issues);
                default:
                    return null;
            }
        }

        /**
         * Method that will return notification text for a given type of issue.
         *
         * @return Notification text String for specific issue.
         */
        public String getNotificationText() {
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                    return mContext.getString(R.string.content_alert_location);
                // LOCATION_PERMISSION_REDUCED is the one location type with its own text, although
                // all four location types share a title, ID and channel.
                case LOCATION_PERMISSION_REDUCED:
                    return mContext.getString(R.string.content_alert_location_reduced);
                case SAFELIST_IS_EMPTY:
                    return mContext.getString(R.string.content_alert_safe_list);
                case SSN_REJECTION:
                    return mContext.getString(R.string.ssn_rejection);
                case BLUETOOTH_IS_OFF:
                    return mContext.getString(R.string.content_alert_bluetooth);
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return mContext.getString(R.string.content_alert_device_issue);
                case WALLET_NEEDS_UPDATE:
                    return mContext.getString(R.string.wallet_update_ready_description);
                case OUTSIDE_US:
                    return mContext.getString(R.string.outside_us_description);
                case MULTIPLE_ISSUES:
                    return mContext.getString(R.string.content_multiple_issues);
                default:
                    return null;
            }
        }

        /**
         * Method that will return notification priority for a given type of issue.
         *
         * @return Priority of a notification for specific issue.
         */
        public int getNotificationPriority() {
            // Every type that has a notification ID gets 1, and the rest get -1, matching the
            // coverage of getNotificationID.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                case SAFELIST_IS_EMPTY:
                case SSN_REJECTION:
                case BLUETOOTH_IS_OFF:
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                case WALLET_NEEDS_UPDATE:
                case OUTSIDE_US:
                case MULTIPLE_ISSUES:
                    return 1;
                default:
                    return -1;
            }
        }

        /**
         * Method that will return error text for a given type of issue.
         *
         * @return Error text String for specific issue.
         */
        public String getErrorText() {
            // This covers a different set from the notification getters: only five types have
            // error text. BLUETOOTH_DEVICE_NOT_COMMUNICATING has error text but no notification
            // data, while LOCATION_ACCURACY and LOCATION_PERMISSION_DENIED return null here.
            switch (this) {
                case LOCATION_OFF:
                    return mContext.getString(R.string.location_off_error);
                case LOCATION_PERMISSION_REDUCED:
                    return mContext.getString(R.string.location_reduced_error);
                case BLUETOOTH_IS_OFF:
                    return mContext.getString(R.string.bluetooth_turned_off_error);
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return mContext.getString(R.string.device_not_connected_error);
                case BLUETOOTH_DEVICE_NOT_COMMUNICATING:
                    return mContext.getString(R.string.device_communication_error);
                default:
                    return null;
            }
        }

        /**
         * Method that will return exact notification string style for a given type of issue.
         *
         * @return Notification string style String for specific issue.
         */
        public String getNotificationBigTextStyle() {
            // Returns exactly the same resource as getNotificationText for every constant, so both
            // switches must be edited together to keep the two texts matching.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                    return mContext.getString(R.string.content_alert_location);
                case LOCATION_PERMISSION_REDUCED:
                    return mContext.getString(R.string.content_alert_location_reduced);
                case SAFELIST_IS_EMPTY:
                    return mContext.getString(R.string.content_alert_safe_list);
                case SSN_REJECTION:
                    return mContext.getString(R.string.ssn_rejection);
                case BLUETOOTH_IS_OFF:
                    return mContext.getString(R.string.content_alert_bluetooth);
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return mContext.getString(R.string.content_alert_device_issue);
                case WALLET_NEEDS_UPDATE:
                    return mContext.getString(R.string.wallet_update_ready_description);
                case OUTSIDE_US:
                    return mContext.getString(R.string.outside_us_description);
                case MULTIPLE_ISSUES:
                    return mContext.getString(R.string.content_multiple_issues);
                default:
                    return null;
            }
        }

        /**
         * Method that will return channel ID for a given type of issue.
         *
         * @return Channel ID for specific issue.
         */
        public String getNotificationChannelID() {
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                    // The ID is the app-name resource plus a fixed suffix, and the types grouped
                    // under one case share a channel: the four location types share one, and
                    // SAFELIST_IS_EMPTY with SSN_REJECTION share another. Changing a suffix gives
                    // a new ID, which Android treats as a separate channel.
                    return mContext.getString(R.string.KATANA_APP_NAME) + "LocationNotifications";
                case SAFELIST_IS_EMPTY:
                case SSN_REJECTION:
                    return mContext.getString(R.string.KATANA_APP_NAME) + "SafeListErrorNotifications";
                case BLUETOOTH_IS_OFF:
                    return mContext.getString(R.string.KATANA_APP_NAME) + "BluetoothNotifications";
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return mContext.getString(R.string.KATANA_APP_NAME) + "DeviceNotifications";
                case WALLET_NEEDS_UPDATE:
                    return mContext.getString(R.string.KATANA_APP_NAME) + "WalletNotifications";
                case OUTSIDE_US:
                    return mContext.getString(R.string.KATANA_APP_NAME) + "OutsideUSNotifications";
                case MULTIPLE_ISSUES:
                    return mContext.getString(R.string.KATANA_APP_NAME) + "MultipleIssuesNotifications";
                default:
                    return null;
            }
        }

        /**
         * Method that will return channel name for a given type of issue.
         *
         * @return Channel name for specific issue.
         */
        public String getNotificationChannelName() {
            // Names follow the same grouping as the channel IDs, so a type moved between groups
            // must move in both switches to keep one name per channel ID.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " location related notifications channel";
                case SAFELIST_IS_EMPTY:
                case SSN_REJECTION:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " Safe List related notifications channel";
                case BLUETOOTH_IS_OFF:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " bluetooth related notifications channel";
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " device related notifications channel";
                case WALLET_NEEDS_UPDATE:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " wallet related notifications channel";
                case OUTSIDE_US:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " outside us notifications channel";
                case MULTIPLE_ISSUES:
                    return mContext.getString(R.string.KATANA_APP_NAME) + " multiple issues notifications channel";
                default:
                    return null;
            }
        }

        /**
         * Method that will return channel description for a given type of issue.
         *
         * @return Channel description for specific issue.
         */
        public String getNotificationChannelDescription() {
            // Unlike titles and texts, these are literal strings rather than resources, so they
            // are not translated.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                    return "Location services state tracking channel.";
                case SAFELIST_IS_EMPTY:
                case SSN_REJECTION:
                    return "SSN state tracking channel.";
                case BLUETOOTH_IS_OFF:
                    return "Bluetooth state tracking channel.";
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return "Device state tracking channel.";
                case WALLET_NEEDS_UPDATE:
                    return "Wallet state tracking channel";
                case OUTSIDE_US:
                    return "Outside US state tracking channel";
                case MULTIPLE_ISSUES:
                    return "Multiple issues state tracking channel.";
                default:
                    return null;
            }
        }

        /**
         * Method that will return channel importance (priority) for a given type of issue.
         *
         * @return Channel importance (priority) for specific issue.
         */
        public int getNotificationChannelImportance() {
            // IMPORTANCE_HIGH is used for all eleven types that have a notification ID.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                case SAFELIST_IS_EMPTY:
                case SSN_REJECTION:
                case BLUETOOTH_IS_OFF:
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                case WALLET_NEEDS_UPDATE:
                case OUTSIDE_US:
                case MULTIPLE_ISSUES:
                    return NotificationManager.IMPORTANCE_HIGH;
                default:
                    return -1;
            }
        }

        /**
         * {@value getMixpanelIssueTitle} - user-friendly issue title for Mixpanel logging.
         *
         * @return a user-friendly {@link String} representing issue title for Mixpanel.
         */
        public String getMixpanelIssueTitle() {
            // There is no default branch, so unlisted constants, including SSN_REJECTION and
            // MULTIPLE_ISSUES, fall out of the switch to the null return. The four location types
            // share one event title.
            switch (this) {
                case LOCATION_OFF:
                case LOCATION_ACCURACY:
                case LOCATION_PERMISSION_DENIED:
                case LOCATION_PERMISSION_REDUCED:
                    return "location_issue_detected";
                case SAFELIST_IS_EMPTY:
                    return "safe_list_empty";
                case BLUETOOTH_IS_OFF:
                    return "bluetooth_disabled";
                case BLUETOOTH_DEVICE_NOT_CONNECTED:
                    return "arc_disconnected";
                case WALLET_NEEDS_UPDATE:
                    return "wallet_needs_update";
                case OUTSIDE_US:
                    return "outside_us";
            }

            // if nothing is specified, just return nothing.
            return null;
        }
    }

    /**
     * Method used to access the list of currently tracked issues.
     *
     * @return the list of currently tracked issues.
     */
    public static List<IssueType> getListOfIssues() {
        // Returns the live shared list, not a copy. It keeps changing while a run is in progress
        // and is cleared by the next checkIssue, and iterating it requires synchronizing on the
        // returned list, as with any Collections.synchronizedList.
        return listOfIssues;
    }

    /**
     * {@value OnIssuesResult} - callback holding information about potential fetched issues.
     */
    public interface OnIssuesResult {
        /**
         * hasIssues is true when the list is non-empty at the moment onFinish sees all four
         * branches done.
         */
        void onResult(boolean hasIssues);
    }

    /**
     * Method used to check if any issues exist at the moment.
     *
     * @param context caller context.
     */
    public static void checkIssue(Context context) {
        // Runs the same checks with no callback; onFinish still clears the blocker and writes the
        // subscription-only preference.
        checkIssue(context, null);
    }

    /**
     * {@see checkIssue(Context)} with callback for the fetched issues.
     */
    public static void checkIssue(final Context context, final OnIssuesResult listener) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - checkIssue(final Context context, final OnIssuesResult listener)");
        // The context is stored before the blocker check, so even a call rejected below replaces
        // the context that the running checks and the IssueType getters use.
        mContext = context;

        // An overlapping call returns here without starting any work, and its listener is never
        // called; results reach only the listener of the call that started the run.
        if (issueWorkBlocker){
            return;
        }

        // reset the work variables.
        isLocationWorkFinished = false;
        isSSNWorkFinished = false;
        isBluetoothWorkFinished = false;
        isWalletWorkFinished = false;
        // The blocker is set before any branch starts, so onFinish can report for this run only.
        // The list is cleared next, which also empties any reference returned earlier by
        // getListOfIssues.
        issueWorkBlocker = true;

        // clear the issues list for new analysis.
        listOfIssues.clear();

        // repo for accessing the local database.
        MyDevicesRepo myDevicesRepo = new MyDevicesRepo((Application) context.getApplicationContext());

        // fetch all issues one by one.
        // 1. Location issues at first.
        fetchLocationissues(listener)
                .flatMap(aBoolean -> fetchWalletIssues(listener))
                .flatMap(aBoolean -> fetchUserIssues())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Boolean>() {
                    // Receives the subscription state from fetchUserIssues, after the location
                    // callable has run and the wallet query has been started; the wallet result
                    // may still be pending here. The profile checks below run on the main thread.
                    @Override
                    public void onNext(final Boolean isUserSubscribed) {
                        // 3. Fetch user related issues (SSN rejections, user not subscribed etc).
                        if (!isUserSubscribed) {
                            // NOT_SUBSCRIBED has no finish flag of its own; it is recorded as part
                            // of the profile branch, and it is the one type that onFinish treats
                            // specially.
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - NOT_SUBSCRIBED issue.");
                            listOfIssues.add(IssueType.NOT_SUBSCRIBED);
                        }

                        KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - user issues thread started.");
                        // A local copy of the profile contacts for the loop below. It is created
                        // for each emission and cleared again before use.
                        final List<SafeListUser> safeListUsers = new ArrayList<>();

                        // SSN rejection.
                        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
                            // getMyProfile answers through callbacks. Both callbacks set
                            // isSSNWorkFinished and call onFinish, so the run can complete whether
                            // or not the profile loads.
                            @Override
                            public void onProfileSuccess(User user) {
                                // When the profile comes back null, no contact or region issue is
                                // recorded, but the branch is still marked finished below.
                                if (user != null) {
                                    safeListUsers.clear();

                                    // A missing safe_list field and an empty contact list both
                                    // count as empty, and in that case the per-contact checks and
                                    // the alert-coverage check are skipped.
                                    if (user.safe_list == null || user.getSafeListUsers().isEmpty()) {
                                        KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - SAFELIST_IS_EMPTY issue.");
                                        listOfIssues.add(IssueType.SAFELIST_IS_EMPTY);
                                    } else {
                                        safeListUsers.addAll(user.getSafeListUsers());

                                        // missingAlertBoth ends up true when both kinds of alert
                                        // are covered: one contact has both is_panic and
                                        // is_silent, or one contact has is_panic and another has
                                        // is_silent, in either order. is_alert_seen and
                                        // is_silent_seen remember which single kind has been seen
                                        // so far.
                                        boolean missingAlertBoth = false;
                                        boolean is_alert_seen = false;
                                        boolean is_silent_seen = false;
                                        for (SafeListUser sl : safeListUsers) {
                                            // SSN_REJECTION is added at most once per run, for the
                                            // first contact that has neither channel on, has email
                                            // off with an empty mobile_number, or has SMS off with
                                            // an empty email. For example, a contact with is_email
                                            // true, is_sms false and email "" matches the third
                                            // case.
                                            if (((!sl.is_email && !sl.is_sms) || (!sl.is_email && sl.mobile_number.equals("")) || (!sl.is_sms && sl.email.equals(""))) && !listOfIssues.contains(IssueType.SSN_REJECTION)) {
                                                KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - SSN_REJECTION issue.");
                                                listOfIssues.add(IssueType.SSN_REJECTION);
                                            }

                                            // A single contact with both flags settles the
                                            // question, so the alert checks are skipped for it and
                                            // the remaining contacts are still checked for
                                            // SSN_REJECTION.
                                            if (sl.is_panic && sl.is_silent) {
                                                missingAlertBoth = true;
                                                continue;
                                            }

                                            // Example: contacts [panic only, silent only] set
                                            // is_alert_seen first, and the second contact then
                                            // sets missingAlertBoth. The order [silent only, panic
                                            // only] reaches the same result through
                                            // is_silent_seen, while [panic only, panic only] never
                                            // sets it.
                                            if (sl.is_panic) {
                                                if (is_silent_seen) {
                                                    missingAlertBoth = true;
                                                }
                                                is_alert_seen = true;
                                            } else if (sl.is_silent) {
                                                is_silent_seen = true;
                                                if (is_alert_seen) {
                                                    missingAlertBoth = true;
                                                }
                                            }
                                        }

                                        // Added when coverage is incomplete, for example when
                                        // every contact has only is_panic, only is_silent, or
                                        // neither flag.
                                        if (!missingAlertBoth) {
                                            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - SAFELIST_MISSING_ALERT issue.");
                                            listOfIssues.add(IssueType.SAFELIST_MISSING_ALERT);
                                        }
                                    }

                                    // outside US issue
                                    if (!Tools.getSharedPreferences(mContext).getCountryCode("country_code").equals(Locale.US.getCountry())) {
                                        // The country code stored under "country_code" is compared
                                        // with Locale.US.getCountry(), which is "US", and any
                                        // other value adds OUTSIDE_US. This check runs for every
                                        // non-null profile, whether or not the contact list was
                                        // empty.
                                        KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - OUTSIDE_US issue.");
                                        listOfIssues.add(IssueType.OUTSIDE_US);
                                    }
                                }

                                // mark the profile work as finished.
                                isSSNWorkFinished = true;

                                // finish the check.
                                onFinish(listener);
                            }

                            @Override
                            public void onProfileFailed() {
                                // A failed profile fetch adds no issues but still completes the
                                // branch, so onFinish can report.
                                isSSNWorkFinished = true;
                                onFinish(listener);
                            }
                        });

                        // Disposes the observer right after the first value, which cancels the
                        // upstream chain. The profile request above is not part of that chain and
                        // keeps running.
                        this.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error anywhere in the chain skips the profile checks. Only the
                        // profile flag is set here, and onFinish reports only once the other three
                        // flags are also true.
                        isSSNWorkFinished = true;
                        onFinish(listener);
                    }

                    @Override
                    public void onComplete() {
                        // Reached by hand from onNext; the guard skips dispose when the observer
                        // is already disposed.
                        if (!this.isDisposed())
                            this.dispose();
                    }
                });

        // 2. Fetch possible Bluetooth issues.
        myDevicesRepo.isAnyDevicePaired()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                    // The Bluetooth branch runs beside the chain and delivers its result on the
                    // main thread. Only entries whose is_paired is true can raise an issue.
                    @Override
                    public void onSuccess(List<MyDevicesEntity> myDevices) {
                        // No stored devices, whether the list is null or empty, means no Bluetooth
                        // issue, but the branch is still finished below.
                        if (!(myDevices == null || myDevices.isEmpty())) {

                            // If the system returns no BluetoothManager, neither Bluetooth issue
                            // is recorded.
                            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                            if (bluetoothManager != null) {
                                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                                // isBluetoothAdapterNull holds adapter != null and is tested
                                // before adapter.isEnabled(), so that call is never made on a null
                                // adapter. The two flags after it record whether each issue was
                                // found, so each issue is added at most once however many devices
                                // match.
                                boolean isBluetoothAdapterNull = adapter != null;
                                boolean isBluetoothOffChecked = false;
                                boolean isDeviceConnectedChecked = false;

                                for (MyDevicesEntity device : myDevices) {
                                    // One paired device is enough to report that Bluetooth is off.
                                    if (device.is_paired && isBluetoothAdapterNull && !adapter.isEnabled() && !isBluetoothOffChecked) {
                                        // check if bluetooth is turned off (adapter can be null if there is no phone support).
                                        isBluetoothOffChecked = true;
                                    }

                                    // Connection is judged from the single shared
                                    // "isDeviceConnected" preference, not per device. Any paired
                                    // device of either of the two types raises
                                    // BLUETOOTH_DEVICE_NOT_CONNECTED while that preference is
                                    // false.
                                    if ("katana_arc".equals(device.device_type) &&
                                            device.is_paired &&
                                            !Tools.getSharedPreferences(context).getCustomBoolean("isDeviceConnected") &&
                                            !isDeviceConnectedChecked) {
                                        // check if Katana Arc is connected.
                                        isDeviceConnectedChecked = true;
                                    }

                                    // Repeats the test for the wallet device_type;
                                    // isDeviceConnectedChecked stops the flag from being set
                                    // twice.
                                    if ("katana_wallet".equals(device.device_type) &&
                                            device.is_paired &&
                                            !Tools.getSharedPreferences(context).getCustomBoolean("isDeviceConnected") &&
                                            !isDeviceConnectedChecked) {
                                        // check if Wallet is connected.
                                        isDeviceConnectedChecked = true;
                                    }

                                    // if both checked - break the loop.
                                    if (isDeviceConnectedChecked && isBluetoothOffChecked)
                                        break;
                                }

                                // Example: two paired devices, a disabled adapter and the
                                // preference false set both flags on the first iteration, so the
                                // loop breaks and each issue is added once.
                                if (isBluetoothOffChecked) {
                                    KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - BLUETOOTH_IS_OFF issue.");
                                    listOfIssues.add(IssueType.BLUETOOTH_IS_OFF);
                                }

                                if (isDeviceConnectedChecked) {
                                    KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - BLUETOOTH_DEVICE_NOT_CONNECTED issue.");
                                    listOfIssues.add(IssueType.BLUETOOTH_DEVICE_NOT_CONNECTED);
                                }
                            }
                        }
                        // The flag is set and onFinish is called on every success path, including
                        // the empty-list and missing-manager cases.
                        isBluetoothWorkFinished = true;
                        onFinish(listener);
                        this.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are logged and treated as no Bluetooth issue, so the run can
                        // still finish.
                        Timber.e(e);
                        isBluetoothWorkFinished = true;
                        onFinish(listener);
                        this.dispose();
                    }
                });

        // 4. Data Saver issue
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The Data Saver check runs synchronously on the calling thread after the async
            // branches are started. It has no finish flag and is not awaited by onFinish.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reported only on a metered active network when background data is restricted for
            // this app, meaning the status is neither DISABLED nor WHITELISTED. These calls need
            // API 24, which the version check above ensures.
            if (connectivityManager != null && connectivityManager.isActiveNetworkMetered() &&
                    connectivityManager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED &&
                    connectivityManager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - DATA_SAVER_NOT_WHITELISTED issue.");
                listOfIssues.add(IssueType.DATA_SAVER_NOT_WHITELISTED);
            }
        }

    }

    /**
     * Method for accessing all location related issues via rx.
     *
     * @return a non-closeable Observable that terminates when fetch job is finished.
     */
    private static Observable<Boolean> fetchLocationissues(final OnIssuesResult listener) {
        // fromCallable runs the body when the chain is subscribed, on the io scheduler set in
        // checkIssue.
        return Observable.fromCallable(() -> {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - location issues thread started.");
            // checkLocationProvider returns a single LocationError, so at most one location type
            // is added per run.
            ToolsLocation.LocationError locationError = ToolsLocation.checkLocationProvider(mContext, null);

            if (locationError != ToolsLocation.LocationError.SUCCESS) {
                switch (locationError) {
                    case LOCATION_OFF:
                        listOfIssues.add(IssueType.LOCATION_OFF);
                        break;
                    case PERMISSION:
                        listOfIssues.add(IssueType.LOCATION_PERMISSION_DENIED);
                        break;
                    case ACCURACY:
                        listOfIssues.add(IssueType.LOCATION_ACCURACY);
                        break;

                    // PERMISSION_FULL maps to LOCATION_PERMISSION_REDUCED on API 29 (Q) and above,
                    // and to LOCATION_OFF below it. Any LocationError not listed in the switch
                    // adds nothing.
                    case PERMISSION_FULL:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            listOfIssues.add(IssueType.LOCATION_PERMISSION_REDUCED);
                        } else {
                            listOfIssues.add(IssueType.LOCATION_OFF);
                        }
                        break;
                }
            }

            // mark the location work as finished.
            isLocationWorkFinished = true;

            // This onFinish call runs on the io thread while the others run on the main thread,
            // which is why onFinish is synchronized and the flags are volatile.
            onFinish(listener);
            // The flatMap that follows ignores this value; it only moves the chain on to the
            // wallet step.
            return true;
        });
    }

    /**
     * Method for accessing wallet related issues via rx.
     *
     * @return a non-closeable Observable that terminates when fetch job is finished.
     */
    private static Observable<Boolean> fetchWalletIssues(final OnIssuesResult listener) {
        // The callable starts the wallet query and returns at once. The query's result arrives
        // later on the main thread and sets isWalletWorkFinished, so the chain goes on to the
        // subscription step without waiting for it.
        return Observable.fromCallable(() -> {
            MyDevicesRepo myDevicesRepo = new MyDevicesRepo((Application) mContext.getApplicationContext());
            KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - wallet issues thread started.");

            // check wallet version.
            CloudFirestoreRepo cloudFirestoreRepo = new CloudFirestoreRepo((Application) mContext.getApplicationContext());
            // Looks up the stored device whose name is kept under "ArcDeviceName"; if the lookup
            // errors, onError below still completes the branch.
            myDevicesRepo.getMyDevice(Tools.getSharedPreferences(mContext).getCustomString("ArcDeviceName"))
                    .flatMap(myDevice -> {
                        // New-version URLs are fetched only when that device has the wallet
                        // device_type, is paired, a latest version is stored, and
                        // Tools.versionCompare(latest, installed) is positive. Otherwise an empty
                        // list is emitted, which adds no issue.
                        if ("katana_wallet".equals(myDevice.device_type)
                                && myDevice.is_paired && !Tools.getSharedPreferences(KatanaApp.getContext()).getCustomString("latest_wallet_version").isEmpty()
                                && Tools.versionCompare(Tools.getSharedPreferences(KatanaApp.getContext()).getCustomString("latest_wallet_version"), myDevice.version) > 0)
                            return cloudFirestoreRepo.fetchUrlsForNewVersion();
                        else
                            return Single.just(new ArrayList<>());
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<List<?>>() {
                        @Override
                        public void onSuccess(List<?> objects) {
                            // WALLET_NEEDS_UPDATE is added only when the fetch returns a non-empty
                            // list; an empty or null result leaves it out.
                            if (objects != null && !objects.isEmpty()) {
                                KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - WALLET_NEEDS_UPDATE issue.");
                                listOfIssues.add(IssueType.WALLET_NEEDS_UPDATE);
                            }
                            // mark the wallet work as finished.
                            isWalletWorkFinished = true;
                            onFinish(listener);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors finish the wallet branch without recording an issue.
                            Timber.e(e);
                            isWalletWorkFinished = true;
                            onFinish(listener);
                        }
                    });
            // Returned before the query above has answered.
            return true;
        });
    }

    /**
     * Method for accessing all user related issues via rx.
     *
     * @return a non-closeable Observable that is used to notify whether user is subscribed or not.
     */
    private static Observable<Boolean> fetchUserIssues() {
        // Each subscription value from FeatureFlagProvider reaches onNext in checkIssue, which
        // acts only on the first one.
        return FeatureFlagProvider.Companion.getInstance().isUserSubscribed()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Method that gets called after each piece of work is finished.
     * It's checked here whether all work is finished and, if it is, continuation/callback action continues.
     * If not, we keep waiting for some remaining work.
     *
     * @param listener callback.
     */
    private static synchronized void onFinish(final OnIssuesResult listener) {
        // Completion calls come from io and main threads, and the lock makes the check and clear
        // of issueWorkBlocker atomic, so the listener is reported to once per run. Example: if
        // location, wallet and Bluetooth finish first, the profile callback is the call that sees
        // all four flags true and reports.
        if (issueWorkBlocker && isLocationWorkFinished && isSSNWorkFinished && isBluetoothWorkFinished && isWalletWorkFinished) {
            issueWorkBlocker = false;

            // isSubsOnlyIssue is true only when the list holds exactly one entry, NOT_SUBSCRIBED.
            // A list of [NOT_SUBSCRIBED, OUTSIDE_US] stores false, and so does an empty list.
            if (listOfIssues.size() == 1 && listOfIssues.get(0).equals(IssueType.NOT_SUBSCRIBED)) {
                Tools.getSharedPreferences(mContext).setCustomBoolean("isSubsOnlyIssue", true);
            } else {
                Tools.getSharedPreferences(mContext).setCustomBoolean("isSubsOnlyIssue", false);
            }

            if (listener != null) {
                KatanaLogger.log(KatanaLogger.Type.DEBUG, TAG + " - onFinish(OnIssuesResult listener)");
                // hasIssues is true for any entry, including NOT_SUBSCRIBED alone or
                // DATA_SAVER_NOT_WHITELISTED.
                listener.onResult(!listOfIssues.isEmpty());
            }
        }
    }
}
