/*
 * Handles the job that runs after Bluetooth turns off, but acts only when the stored
 * "IsBluetoothOn" flag already reads false. It then logs and reports the change, writes the flag,
 * pushes the user's status through FirebaseWrapper and sends "BluetoothStateChangeBroadcast"
 * locally. Next it queries the device repository and, back on the main thread, posts a
 * high-priority Bluetooth alert if the query returns at least one entry and that alert is not
 * already showing. The ON job reads and writes the same preference key and clears the same
 * notification id, so the two share that state.
 */
package com.galsario.aluma.services;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import timber.log.Timber;

/**
 * Job run when Bluetooth changed state to OFF.
 * Notifies the user if any device is paired.
 */
public class BluetoothStateOffJobService extends JobService {

    /**
     * Created in onCreate, so it is set before the system calls onStartJob.
     */
    private MyDevicesRepo myDevicesRepo;

    @Override
    public void onCreate() {
        super.onCreate();
        myDevicesRepo = new MyDevicesRepo(getApplication());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - BluetoothStateOffJobService - onStartJob()");

        // Work happens only when the shared flag already reads false. If it still reads true, the
        // job ends with no effect.
        if (!Tools.getSharedPreferences(BluetoothStateOffJobService.this).getCustomBoolean("IsBluetoothOn")) {
            handleBluetoothStateChangeToOff();
        }
        // Returning false marks the job finished at once, and the repository query started in the
        // handler completes later on its own.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry this job if it is stopped early.
        return false;
    }

    private void handleBluetoothStateChangeToOff() {
        KatanaLogger.log(KatanaLogger.Type.ERROR, "BluetoothStateReceiver - BluetoothStateOffJobService - Bluetooth has been turned OFF.");

        MixpanelManager.BluetoothEvents.bluetoothTurnedOff();
        RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.BLUETOOTH_UPDATE_STATE_ERROR, "Bluetooth has been turned OFF.");

        // This writes the same key that the ON job reads and sets, so both jobs see the latest
        // state.
        Tools.getSharedPreferences(BluetoothStateOffJobService.this).setCustomBoolean("IsBluetoothOn", false);
        FirebaseWrapper.updateMyCurrentStatus(BluetoothStateOffJobService.this);
        LocalBroadcastManager.getInstance(BluetoothStateOffJobService.this).sendBroadcast(new Intent("BluetoothStateChangeBroadcast"));

        // A non-empty result means at least one device is paired. For example, an empty or null
        // list skips the alert, while a single paired entry shows it.
        myDevicesRepo.isAnyDevicePaired()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                    @Override
                    public void onSuccess(List<MyDevicesEntity> myDevicesEntityList) {
                        // The visibility check on BLUETOOTH_ID stops a second identical alert
                        // being posted while one is still on screen.
                        if (myDevicesEntityList != null && !myDevicesEntityList.isEmpty() && !NotificationsManager.isNotificationVisible(BluetoothStateOffJobService.this, Const.Notifications.BLUETOOTH_ID)) {
                            Notification notification = new Notification.Builder(Const.Notifications.BLUETOOTH_ID)
                                    .setContentTitle(getApplicationContext().getString(R.string.title_alert_bluetooth))
                                    .setContentText(getApplicationContext().getString(R.string.content_alert_bluetooth))
                                    .setPriority(android.app.Notification.PRIORITY_HIGH)
                                    .setBigTextStyle(getApplicationContext().getString(R.string.content_alert_bluetooth))
                                    .setChannelID(getApplicationContext().getString(R.string.KATANA_APP_NAME) + "BluetoothNotifications")
                                    .setChannelName(getApplicationContext().getString(R.string.KATANA_APP_NAME) + " bluetooth related notifications channel")
                                    .setChannelDescription("Bluetooth state tracking channel.")
                                    .setChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                                    .build();
                            NotificationsManager.showNotification(getApplicationContext(), notification);
                        }
                        // The observer disposes itself after either outcome, because nothing else
                        // holds a reference to it.
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        dispose();
                    }
                });
    }

}
