/*
 * Handles push callbacks. A new token goes to RefreshFirebaseToken.saveToken. Each message is
 * first checked for a rejection, which sends a local broadcast. It is then turned into a
 * notification from either the notification payload or the data map. The notification kind and its
 * channel are chosen by whether the message is a rejection.
 */
package com.galsario.aluma.firebase;

import android.app.NotificationManager;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Push messages: a safe-list rejection (data "type" "1") refreshes the profile through
 * "RejectionSSNUpdate"; the message's text is shown as a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        RefreshFirebaseToken.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Written as "1".equals so a message without a type key counts as not a rejection instead
        // of throwing.
        boolean isRejection = "1".equals(remoteMessage.getData().get("type"));
        if (isRejection) {
            // Sent before the text check, so the profile refresh happens even when the message
            // carries no text.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RejectionSSNUpdate"));
        }

        RemoteMessage.Notification message = remoteMessage.getNotification();
        // Both title and body come from the notification payload when there is one, otherwise both
        // come from the data map; the two sources are never mixed.
        String title = message != null ? message.getTitle() : remoteMessage.getData().get("title");
        String body = message != null ? message.getBody() : remoteMessage.getData().get("body");
        // One non-empty part is enough, e.g. a body with no title is shown with the app name as
        // its title.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) return;

        // Rejections and general messages get different channel IDs, so they appear as separate
        // notification channels.
        NotificationsManager.showNotification(this, new Notification.Builder(isRejection ? Const.Notifications.SAFE_LIST_REJECTION : Const.Notifications.GENERAL_MESSAGE)
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.KATANA_APP_NAME) : title)
                .setContentText(body)
                .setBigTextStyle(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setChannelID(getString(R.string.KATANA_APP_NAME) + (isRejection ? "SafeListErrorNotifications" : "GeneralMessageNotifications"))
                .setChannelName(getString(R.string.KATANA_APP_NAME) + (isRejection ? " Safe List related notifications channel" : " general messages channel"))
                .setChannelDescription(isRejection ? "SSN state tracking channel." : "General messages channel.")
                .setChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                .build());
    }
}
