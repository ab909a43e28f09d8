/*
 * Schedules, cancels and runs a one-time WorkManager job that posts a notification built from its
 * input Data. scheduleNotification enqueues the job under a unique name and cancelNotification
 * cancels it by that same name. When the delay ends, doWork reads the notification ID, title, text
 * and channel keys from Data and hands a high-priority notification to NotificationsManager.
 * Callers must put those keys into the Data they schedule.
 */
package com.galsario.aluma.utils.workers;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;

import java.util.concurrent.TimeUnit;

/**
 * Shows a notification after a delay unless its unique work is cancelled first.
 */
public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The delay is in minutes. Scheduling again under the same unique name replaces the pending
     * notification.
     */
    public static void scheduleNotification(Context context, long delay, Data data, String uniqueName) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(delay, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        // With REPLACE, any pending job under the same name is cancelled, so only the most
        // recently scheduled notification fires.
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancelNotification(Context context, String uniqueName) {
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        // A missing notificationID falls back to 0, and a missing string key gives null. The same
        // text is used both as the content text and as the expanded big text.
        NotificationsManager.showNotification(getApplicationContext(), new Notification.Builder(data.getInt("notificationID", 0))
                .setContentTitle(data.getString("notificationTitle"))
                .setContentText(data.getString("notificationText"))
                .setBigTextStyle(data.getString("notificationText"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setChannelID(data.getString("channelID"))
                .setChannelName(data.getString("channelName"))
                .setChannelDescription(data.getString("channelDescription"))
                .setChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                .build());
        // The job always reports success, so WorkManager never retries it.
        return Result.success();
    }
}
