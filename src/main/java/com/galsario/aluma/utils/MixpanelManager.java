/*
 * Sends analytics events to Mixpanel through static methods grouped by app area. Each group's
 * methods map one call to a fixed event name, with either no properties, one property or a small
 * JSON payload. Most of them go through trackEvent or trackEventProperty, which fetch the Mixpanel
 * instance via getMixpanel on every call. The Bluetooth and beacon payloads also read a cached
 * wallet firmware version that getDeviceVersion refreshes from the local device database in the
 * background. Identity calls (createAlias, identifyUser, setUserFullName, resetMixpanel) tie later
 * events to a user profile, and createAlias needs its alias, identify, track, flush order.
 */
package com.galsario.aluma.utils;

import android.text.TextUtils;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.utils.managers.issue.IssueManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MixpanelManager {

    /**
     * Cached wallet firmware version shared by every payload that reports a version. It is written
     * only by getDeviceVersion's success callback on the main thread. It is null until the first
     * lookup completes, and "" when the looked-up device is not a wallet.
     */
    private static String version;

    /**
     * Subscription and purchase events. Every method here sends a single property or none, except
     * purchaseCompleted.
     */
    public static class SubscriptionEvents {
        public static void updateDatabase() {
            trackEvent("sub_product_database_updating_products");
        }

        public static void firestoreFetchError() {
            trackEvent("firestore_subscription_fetch_error");
        }

        public static void firestoreSubscriptionFeaturesFetchError(String productId) {
            trackEventProperty("firestore_subscription_feature_fetch_error", "product_id", productId);
        }

        public static void userCancelingSubscription() {
            trackEvent("on_user_canceling_subscription");
        }

        public static void userStartingPurchase(String productId) {
            trackEventProperty("user_starting_purchase", "product_id", productId);
        }

        public static void subscriptionFeatureQuery(String feature) {
            trackEventProperty("features_from_subscription_manager", "feature", feature);
        }

        public static void validateAppReceipt(String error) {
            trackEventProperty("validate_app_receipt_error", "error", error);
        }

        public static void inAppPurchaseEvents(String event) {
            trackEventProperty("iap_event", "event", event);
        }

        public static void inAppError(String error) {
            trackEventProperty("iap_error", "error", error);
        }

        public static void purchaseCompleted(String localizedPrice, String productId) {

            // Both prices and ids are put into one payload. If a put throws, the trace is printed
            // and the event is still sent with whatever keys were already added.
            JSONObject details = new JSONObject();
            try {
                details.put("localized_price", localizedPrice);
                details.put("product_id", productId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getMixpanel().track("on_purchase_completed", details);
        }
    }

    /**
     * Reported through toString, so the constant name itself becomes the property value. For
     * example, PANIC_ARC is sent as alarm_type "PANIC_ARC", and renaming a constant changes what
     * is reported.
     */
    public enum AlarmType {
        PANIC_ARC, SILENT_ARC, SILENT_HOMESCREEN, SILENT_SIDEBAR,
        SILENT_APP_SHORTCUTS, WWM_SHORTCUTS, KEYFOB_ALARM
    }

    public static class AlarmEvents {
        public static void alarmStarting(AlarmType alarm) {
            // A null alarm throws NullPointerException from toString before anything is tracked.
            trackEventProperty("alarm_starting", "alarm_type", alarm.toString());
        }

        public static void alarmActivationStepSuccessful(String stepName) {
            trackEventProperty("alarm_activation_step_successful", "alarm_activation_step", stepName);
        }

        public static void alarmActivationStepError(String error) {
            // The error text is sent under a property whose name matches the event name.
            trackEventProperty("alarm_activation_error", "alarm_activation_error", error);
        }

        public static void userDeactivatedAlarm() {
            trackEvent("alarm_user_deactivating");
        }

        public static void alarmDeactivationStepSuccessful(String step) {
            trackEventProperty("alarm_deactivation_step_successful", "alarm_deactivation_step", step);
        }

        public static void alarmDeactivationStepError(String error) {
            trackEventProperty("alarm_deactivation_error", "alarm_deactivation_error", error);
        }

        public static void onAlarmEscalated(String alarmId) {
            trackEventProperty("alarm_escelated", "alarm_id", alarmId);
        }
    }

    /**
     * Screen navigation events, one per screen, with no properties.
     */
    public static class NavigationEvents {
        public static void navigateHome() {
            trackEvent("navigated_to_home");
        }

        public static void navigateMyProfile() {
            trackEvent("navigated_to_my_profile");
        }

        public static void navigateSafeList() {
            trackEvent("navigated_to_safe_list");
        }

        public static void navigateDevicePairing() {
            trackEvent("navigated_to_pairing");
        }

        public static void navigateHelp() {
            trackEvent("navigated_to_help");
        }

        public static void navigateAbout() {
            trackEvent("navigated_to_about");
        }

        public static void navigateSubscription() {
            trackEvent("navigated_to_subscription");
        }
    }

    public static class AdvertisementEvents {
        public static void buyArcClicked(String firmwareVersion) {
            // The firmware version argument is stored under the property name buy_arc_clicked.
            trackEventProperty("user_clicked_buy_arc", "buy_arc_clicked", firmwareVersion);
        }

        public static void shareClicked(String packageName) {
            trackEventProperty("user_clicked_share", "share_clicked", packageName);
        }

        public static void rateUsClicked(String packageName) {
            trackEventProperty("user_clicked_rate_app", "rate_clicked", packageName);
        }
    }

    public static class FixIssueEvents {
        public static void bannerFixProblemsClicked() {
            trackEvent("on_fix_issues");
        }

        public static void fixItClicked(IssueManager.IssueType issueType) {
            // The issue type is reported by its toString value; a null issueType throws before
            // tracking.
            trackEventProperty("on_fix_an_issue", "fix_it_clicked", issueType.toString());
        }

        public static void userIsOutsideUS() {
            trackEvent("on_user_outside_us");
        }

        public static void subscribeFromBannerClicked() {
            trackEvent("on_subscribe_from_home_banner");
        }
    }

    public static class MiscEvents {

        public static void bannerDismissed() {
            trackEvent("user_dismissed_issue_banner");
        }

        public static void call911Clicked() {
            trackEvent("user_clicked_call_911");
        }

        public static void emailAddressChanged() {
            trackEvent("on_user_changed_email");
        }

        public static void appPackageUpdated() {
            trackEvent("on_app_updated");
        }

        public static void clientAppDoesNotExist(String applicationName) {
            trackEventProperty("client_app_does_not exist", "app_doesnt_exist", applicationName);
        }

        public static void openGalleryClicked() {
            trackEvent("on_user_accessed_photo_library");
        }

        public static void openCameraClicked() {
            trackEvent("on_user_accessed_photo_camera");
        }

        public static void sendFeedbackClicked() {
            trackEvent("on_user_sent_feedback");
        }

        public static void socialNetworkClicked(SocialNetwork socialNetwork) {
            // The enum constant name, such as FACEBOOK, becomes the social_network_clicked value.
            trackEventProperty("on_user_visited_social_site", "social_network_clicked", socialNetwork.toString());
        }

        public static void noInternetConnection() {
            trackEvent("on_internet_status");
        }

        public static void locateMeClicked() {
            trackEvent("user_centered_map");
        }
    }

    public static class OnboardingEvents {
        public static void appLaunched() {
            trackEvent("app_launch");
        }

        public static void tutorialStarted() {
            trackEvent("tutorial_start");
        }

        public static void tutorialEnd() {
            trackEvent("tutorial_end");
        }

        public static void userLogin(String loginProvider) {
            trackEventProperty("user_login", "login_provider", loginProvider);
        }

        public static void userLoginError() {
            trackEvent("user_login_error");
        }

        public static void createNewAccount() {
            trackEvent("user_created_account");
        }

        public static void createAccountError() {
            trackEvent("user_created_account_error");
        }

        public static void smsVerified() {
            trackEvent("sms_verified");
        }

        public static void safeListCompleted() {
            trackEvent("safe_list_completed");
        }

        public static void logOut() {
            trackEvent("user_logged_out");
        }
    }

    /**
     * Reported by constant name through PhonebookContacts.phoneBookContactAdded.
     */
    public enum KatanaPhonebookContact {
        SMS, RESPONSE_CENTER, ALL
    }

    /**
     * Reported by constant name through SafeListEvents.SSNDetailsInteraction.
     */
    public enum SafeListDetailsInteraction {
        SEND_EMAIL_OR_SMS, REQUEST_CALL, CALL_NOW
    }

    /**
     * Safe-list contact events. Success events carry no property, and each error event carries the
     * error text under its own property key.
     */
    public static class SafeListEvents {
        public static void SSNContactAdded(String ssn) {
            trackEventProperty("user_added_safelist_contact", "ssn_added", ssn);
        }

        public static void SSNAddedToFirebase() {
            trackEvent("safelist_contact_success_adding_firebase");
        }

        public static void SSNAddedToFirebaseError(String error) {
            trackEventProperty("safelist_contact_error_adding_firebase", "ssn_adding_firebase_error", error);
        }

        public static void editSSNSuccess() {
            trackEvent("safelist_contact_success_editing_firebase");
        }

        public static void editSSNError(String error) {
            trackEventProperty("safelist_contact_error_editing_firebase", "ssn_edit_error", error);
        }

        public static void deleteSSNSuccess() {
            trackEvent("safelist_contact_success_deleting_firebase");
        }

        public static void deleteSSNError(String error) {
            trackEventProperty("safelist_contact_error_deleting_firebase", "ssn_delete_error", error);
        }

        public static void SSNDetailsInteraction(SafeListDetailsInteraction detailsInteraction) {
            trackEventProperty("safelist_home_screen_interaction", "ssn_homescreen_interaction", detailsInteraction.toString());
        }
    }

    public static class PhonebookContacts {
        public static void phoneBookContactAdded(KatanaPhonebookContact type) {
            trackEventProperty("katana_phonebook_contact_added", "phonebook_contact_added", type.toString());
        }

        public static void phoneBookContactError(String error) {
            trackEventProperty("katana_phonebook_contact_failed", "phonebook_contact_error", error);
        }
    }

    public enum LoginProvider {
        EMAIL, FACEBOOK, TWITTER, INSTAGRAM, LINKEDIN
    }

    /**
     * Used by MiscEvents.socialNetworkClicked, which reports the constant name.
     */
    public enum SocialNetwork {
        FACEBOOK, TWITTER, INSTAGRAM, LINKEDIN
    }

    public static class BluetoothEvents {
        public static void userStartedDevicePairing() {
            trackEvent("user_clicked_pair");
        }

        public static void userDisconnectedDevice(String arcId) {
            trackEventProperty("arc_disconnected_by_user", "arc_id", arcId);
        }

        public static void panicAlarmTransmitted(String arcId) {
            trackEventProperty("arc_transmitted_panic_alarm", "arc_id", arcId);
        }

        public static void silentAlarmTransmitted(String arcId) {
            trackEventProperty("arc_transmitted_silent_alarm", "arc_id", arcId);
        }

        public static void bluetoothTurnedOn() {
            trackEvent("bluetooth_turned_on");
        }

        public static void bluetoothTurnedOff() {
            trackEvent("bluetooth_turned_off");
        }

        public static void onBluetoothEvent(String btEvent) {
            JSONObject details = new JSONObject();

            try {
                // btEvent is already a String, so toString only changes behaviour for null, where
                // it throws NullPointerException. getDeviceVersion returns null until its first
                // lookup finishes, and putting null removes the key, so early events carry no
                // firmware_version.
                details.put("bt_event", btEvent.toString());
                details.put("firmware_version", getDeviceVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getMixpanel().track("on_bluetooth_event", details);
        }

        public static void onBluetoothTransmittedToArc(String transmission) {
            // Same payload shape as onBluetoothEvent, with firmware_version taken from the cached
            // version. The key is absent while the cache is still null.
            JSONObject details = new JSONObject();

            try {
                details.put("transmission", transmission);
                details.put("firmware_version", getDeviceVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getMixpanel().track("bluetooth_transmitted_to_arc", details);
        }

        public static void onBluetoothReceivedFromArc(String transmission) {
            // Mirrors onBluetoothTransmittedToArc for the receive direction, under a different
            // event name.
            JSONObject details = new JSONObject();

            try {
                details.put("transmission", transmission);
                details.put("firmware_version", getDeviceVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getMixpanel().track("bluetooth_received_from_arc", details);
        }

        public static void onWalletVersionCheck(String version) {
            // Inside this method, version means the argument, not the static cache field.
            trackEventProperty("checking_for_latest_version", "firmware_version", version);
        }

        public static void onUpdatingWallet(String version) {
            trackEventProperty("updating_wallet", "updating_to_version", version);
        }

        /**
         * Shares the updating_wallet event name with the String overload. This one copies every
         * map entry as its own property, so an empty map sends the event with no properties. If a
         * put throws, copying stops and the entries added so far are still sent.
         */
        public static void onUpdatingWallet(Map<String, String> phonesJSON) {
            JSONObject details = new JSONObject();

            try {
                for (Map.Entry<String, String> phone : phonesJSON.entrySet()) {
                    details.put(phone.getKey(), phone.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            getMixpanel().track("updating_wallet", details);
        }
    }

    public static class BeaconEvents {

        public static void onBeaconTestingSignalReceived(String major, String minor) {
            // The major and minor values are packaged by createProperties.
            getMixpanel().track("keyfob_beacon_testing_received", createProperties(major, minor));
        }

        public static void onBeaconAlarmReceived(String major, String minor) {
            getMixpanel().track("keyfob_beacon_alarm_received", createProperties(major, minor));
        }

        public static void onArcBeaconReceived(String major, String minor) {
            // Reports the cached firmware version under the key version, unlike the Bluetooth
            // events, which use firmware_version.
            JSONObject details = new JSONObject();
            try {
                details.put("minor", minor);
                details.put("major", major);
                details.put("version", getDeviceVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getMixpanel().track("arc_beacon_received", details);
        }

        public static void onWalletPeriodicUpdate(String mac, String updateCode, String property0X01, String property0X21, List<String> exceptions) {
            // Each argument is renamed into the payload. mac becomes device_id, updateCode becomes
            // beacon_id, property0X01 becomes major, property0X21 becomes minor, and exceptions
            // becomes issues. device_timestamp is the phone's clock in milliseconds at the moment
            // the event is sent.
            JSONObject details = new JSONObject();
            try {
                details.put("device_id", mac);
                details.put("beacon_id", updateCode);
                details.put("major", property0X01);
                details.put("minor", property0X21);
                details.put("issues", exceptions);
                details.put("version",getDeviceVersion());
                details.put("device_timestamp", System.currentTimeMillis());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            getMixpanel().track("wallet_periodic_update", details);
        }

        private static JSONObject createProperties(String major, String minor) {
            // Builds the payload shared by the two keyfob beacon events.
            JSONObject details = new JSONObject();
            try {
                details.put("major", major);
                details.put("minor", minor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return details;
        }
    }

    /**
     * Location permission and upload events, with no properties.
     */
    public static class LocationEvents {
        public static void locationPermissionAcquired() {
            trackEvent("location_permission_full_acquired");
        }

        public static void locationPermissionDenied() {
            trackEvent("location_permission_denied");
        }

        public static void locationUpdatedOnFirebase() {
            trackEvent("location_update");

        }
    }

    /**
     * Pushes queued events to Mixpanel now instead of waiting for the library's own upload
     * schedule.
     */
    public static void flushMixpanel() {
        if (getMixpanel() == null) return;
        getMixpanel().flush();
    }

    /**
     * The order matters. alias links userId to the current distinct id (null selects the current
     * one), identify switches later events to userId, the distinct_id_changed event is then
     * recorded under the new identity, and flush sends it right away.
     */
    public static void createAlias(String userId) {
        if (getMixpanel() == null) return;
        getMixpanel().alias(userId, null);
        identifyUser(userId);
        trackEventProperty("distinct_id_changed", "distinct_id", userId);
        flushMixpanel();
    }

    /**
     * Sets the same id for the event stream and the People profile, and stores it as the profile
     * property id.
     */
    public static void identifyUser(String userId) {
        if (getMixpanel() == null) return;
        getMixpanel().identify(userId);
        getMixpanel().getPeople().identify(userId);
        getMixpanel().getPeople().set("id", userId);
    }

    public static void setUserFullName(String fullName) {
        // The method returns early only when no instance is available. When an instance exists, an
        // empty or null name is still written to $name, the profile's display name.
        if (getMixpanel() == null && TextUtils.isEmpty(fullName)) return;
        if (getMixpanel() == null) return;
        getMixpanel().getPeople().set("$name", fullName);
    }

    // Returns the last known wallet version; the lookup updates it asynchronously.
    private static String getDeviceVersion() {
        // Each call starts a new database query and returns before it completes. The first call
        // therefore returns null, and later calls return whatever the previous query stored.
        KATANADatabase.getInstance(KatanaApp.getContext()).myDevicesDao()
                .getPairedDevice("katana_arc", "katana_wallet")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<MyDevicesEntity>() {
                    @Override
                    public void onSuccess(MyDevicesEntity myDevicesEntity) {
                        // Only a record whose device_type is katana_wallet sets the version. Any
                        // other record clears the cache to "", so later payloads report an empty
                        // version.
                        if ("katana_wallet".equals(myDevicesEntity.device_type)) {
                            version = myDevicesEntity.version;
                        } else {
                            version= "";
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, and the cached version keeps its previous
                        // value.
                        Timber.e(e);
                    }
                });
        return version;
    }

    private static MixpanelAPI getMixpanel() {
        // The instance is looked up on every call with the application context. The library keeps
        // one instance per token, so event queues and identity are shared across all callers.
        return MixpanelAPI.getInstance(KatanaApp.getContext(), "YOUR_MIXPANEL_TOKEN");
    }

    private static void trackEvent(String eventName) {
        if (getMixpanel() == null) return;
        getMixpanel().track(eventName);
    }

    /**
     * If propertyValue is null, put removes the key, and the event is sent without that property.
     */
    private static void trackEventProperty(String eventName, String propertyName, String propertyValue) {
        if (getMixpanel() == null) return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(propertyName, propertyValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getMixpanel().track(eventName, jsonObject);
    }

    /**
     * Package-private. It clears the locally stored identity, so later events are no longer tied
     * to the user set by identifyUser.
     */
    static void resetMixpanel() {
        if (getMixpanel() == null) return;
        getMixpanel().reset();
    }
}
