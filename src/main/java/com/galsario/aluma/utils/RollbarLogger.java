/*
 * Reports errors to Rollbar through one shared static client, labeling each report with a name
 * from the nested event enum. initializeRollbarLogger must run first: it sets up the SDK with a
 * token read from string resources, stores the instance and attaches the signed-in Firebase user's
 * id, name and email when there is one. Each logging method builds its detail map and sends an
 * error-level report, but does nothing while the shared instance is null, so calls made before
 * initialization are dropped.
 */
package com.galsario.aluma.utils;

import android.content.Context;

import com.galsario.aluma.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rollbar.android.Rollbar;

import java.util.HashMap;
import java.util.Map;

public class RollbarLogger {

    //region: Properties

    private static Rollbar rollbar;

    //endregion

    //region: Rollbar methods

    public static void initializeRollbarLogger(Context context, String environment) {
        Rollbar.init(context, context.getString(R.string.ROLLBAR_TOKEN), environment);

        // Every logging method checks this field for null before sending.
        rollbar = Rollbar.instance();

        // Retrieve information about current user
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Set user information if there is one
        if (user != null && rollbar != null) {
            // User data is attached only here, so a user who signs in later is not attached until
            // initialization runs again.
            rollbar.setPersonData(user.getUid(), user.getDisplayName(), user.getEmail());
        }
    }

    public static void logErrorEvent(RollbarEvent event, Throwable throwable) {
        if (rollbar != null) {
            // The event name becomes the report's description next to the throwable.
            rollbar.error(throwable, event.toString());
        }
    }

    public static void logErrorEvent(RollbarEvent event, String description) {
        Map<String, Object> data = new HashMap<>();
        data.put("description", description);

        if (rollbar != null) {
            rollbar.error(event.toString(), data);
        }
    }

    public static void logErrorEvent(RollbarEvent event, int responseCode, String throwableMessage) {
        Map<String, Object> data = new HashMap<>();
        // These keys differ from the HTTP variant's keys, so the two kinds of failure can be told
        // apart in reports.
        data.put("error_code", responseCode);
        data.put("error_message", throwableMessage);

        if (rollbar != null) {
            rollbar.error(event.toString(), data);
        }
    }

    public static void logHTTPErrorEvent(RollbarEvent event, int statusCode, String statusMessage) {
        Map<String, Object> data = new HashMap<>();
        data.put("HTTP_status_code", statusCode);
        data.put("HTTP_status_message", statusMessage);

        if (rollbar != null) {
            rollbar.error(event.toString(), data);
        }
    }

    //endregion

    //region: Rollbar events

    public enum RollbarEvent {
        USER_LOGIN_ERROR("user_login_error"),
        USER_CREATED_ERROR_ACCOUNT("user_created_error_account"),

        GIFT_SUBSCRIPTION_ERROR("gift_subscription_error"),
        NORMAL_SUBSCRIPTION_ERROR("normal_subscription_error"),

        BLUETOOTH_FAILED_TO_CONNECT("bluetooth_failed_to_connect"),
        BLUETOOTH_DISCONNECT_ERROR("bluetooth_disconnect_error"),
        BLUETOOTH_SERVICES_DISCOVER_ERROR("bluetooth_services_discover_error"),
        BLUETOOTH_UPDATE_STATE_ERROR("bluetooth_update_state_error"),

        LOCATION_MANAGER_FAILED("location_manager_failed"),

        ALARM_ACTIVATION_ERROR("alarm_activation_error"),

        SAFELIST_CONTACT_ERROR_ADDING_FIREBASE("safelist_contact_error_adding_firebase"),
        SAFELIST_CONTACT_ERROR_EDITING_FIREBASE("safelist_contact_error_editing_firebase"),
        SAFELIST_CONTACT_ERROR_DELETING_FIREBASE("safelist_contact_error_deleting_firebase"),

        SUBSCRIPTION_FIRESTORE_PRODUCT_FETCH_ERROR("firestore_sub_product_fetch_error"),
        SUBSCRIPTION_FIRESTORE_FEATURE_FETCH_ERROR("firestore_sub_feature_fetch_error"),
        SUBSCRIPTION_GOOGLE_ERROR("iap_request_error"),
        SUBSCRIPTION_ACKNOWLEDGEMENT_ERROR("acknowledge_app_receipt_error"),
        SUBSCRIPTION_PURCHASE_ERROR("purchase_subscription_error");


        /**
         * The constant's own name is never sent; for example, SUBSCRIPTION_GOOGLE_ERROR is
         * reported as "iap_request_error", so renaming a constant keeps its reported title.
         */
        private String eventName;

        RollbarEvent(String title) {
            eventName = title;
        }

        @Override
        public String toString() {
            return eventName;
        }
    }

    //endregion
}
