package com.galsario.aluma.utils.managers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.galsario.aluma.R;
import com.galsario.aluma.views.splash.SplashActivity;

import java.util.Objects;

/**
 * This class is responsible for displaying and removing notifications.
 */
public class NotificationsManager {
    /**
     * Create the notification and display it
     *
     * @param context The {@link Context} in which the {@link Notification} is presented.
     * @param notification The {@link Notification} to be displayed
     */
    public static void showNotification(final Context context, final Notification notification) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fails fast with a NullPointerException carrying this message if the system service is
        // unavailable.
        Objects.requireNonNull(notificationManager, "Notification manager reference is null.");

        // Create the notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every show. Creating a channel whose ID already exists does not reset its
            // importance, so a new importance only takes effect under a new channel ID.
            final NotificationChannel notificationChannel = new NotificationChannel(notification.getChannelID(), notification.getChannelName(), notification.getChannelImportance());
            notificationChannel.setDescription(notification.getChannelDescription());
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Build the notification
        final Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.setAction(Intent.ACTION_MAIN);
        splashIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shown here shares one
        // PendingIntent, and each one opens SplashActivity.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Must use the same channel ID as the channel created above. On 8.0+ the channel
        // importance governs, and setPriority only affects older versions.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notification.getChannelID())
                .setSmallIcon(R.drawable.katana_system_white)
                .setContentTitle(notification.getContentTitle())
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notification.getBigTextStyle()))
                .setContentText(notification.getContentText())
                .setPriority(notification.getPriority());

        // Show the notification
        notificationManager.notify(notification.getID(), notificationBuilder.build());
    }

    /**
     * This method removes the notification from the notification space
     * @param context The {@link Context} in which the {@link Notification} is presented.
     * @param notificationID The ID of the {@link Notification} to be removed
     */
    public static void removeNotification(final Context context, final int notificationID) {
        // On API 23+, skips the cancel whenever the ID is not among the active notifications.
        // Below that the check is unavailable, so the cancel is always attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isNotificationVisible(context, notificationID)) {
            return;
        }

        // Any failure here, such as a null NotificationManager, is only printed, so removal never
        // throws to the caller.
        try {
            final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(notificationID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method returns true if the notification is visible to the user and false otherwise.
     *
     * @param context The {@link Context} in which the {@link Notification} is presented.
     * @param notificationID The ID of the {@link Notification} to be checked
     * @return True if the notification is visible to the user and false otherwise.
     */
    public static boolean isNotificationVisible(final Context context, final int notificationID) {
        // getActiveNotifications needs API 23. Below that, or with a null context, this always
        // reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification notification : notifications) {
                    // Matches on ID alone and ignores tags. Only this app's own notifications are
                    // listed.
                    if (notification.getId() == notificationID) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
