/*
 * Keeps a foreground service running while the user has paired devices or an active alert. On each
 * start it sets background location tracking from the alert state. It then walks the stored device
 * list, starting monitoring and BLE connections for paired key fobs, arcs and wallets, and
 * stopping monitoring for unpaired ones. With nothing paired and no alert it stops itself. When
 * destroyed it stops tracking and, if still needed, schedules a persisted periodic job on this
 * same class, whose onStartJob sends a restart broadcast unless the static shouldStop flag is set.
 */
package com.galsario.aluma.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galsario.aluma.R;
import com.galsario.aluma.bluetooth.KatanaBleManagerWithCallbacks;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.jobs.ToolsBeacon;
import com.galsario.aluma.location.LocationManager;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.splash.SplashActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import timber.log.Timber;

public class KATANASafetyService extends JobService {

    private KatanaBleManagerWithCallbacks bleManager;
    private LocationManager locationManager;
    private MyDevicesRepo myDevicesRepo;

    /**
     * Static, so it is shared by every instance. onCreate clears it, the stopService override sets
     * it, and restartService reads it to decide whether to broadcast a restart.
     */
    private static boolean shouldStop = false;

    @Override
    public void onCreate() {
        super.onCreate();
        shouldStop = false;
        Timber.i("onCreate");

        // This comes first in onCreate because a service launched through startForegroundService
        // must enter the foreground promptly or the system stops it with an error.
        startForeground(Const.Service.ARC_SERVICE_ID, buildNotification());

        bleManager = new KatanaBleManagerWithCallbacks(getApplicationContext());
        locationManager = new LocationManager(this);
        myDevicesRepo = new MyDevicesRepo(getApplication());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("onStartCommand");
        // Each start command re-applies the tracking level, so a change in the alert flag takes
        // effect the next time the service is started.
        if (Tools.getSharedPreferences(KATANASafetyService.this).isAlertActive()) {
            locationManager.requestLocationUpdatesBackground(Const.LocationSettings.HIGH_TRACKING);
        } else {
            locationManager.requestLocationUpdatesBackground(Const.LocationSettings.NO_TRACKING);
        }

        myDevicesRepo.getMyDevicesRx()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                    @Override
                    public void onSuccess(List<MyDevicesEntity> myDevicesEntityList) {
                        // This stays true only when no entry is paired. Both an empty list and a
                        // list holding only unpaired devices leave it true.
                        boolean isDevicesListEmpty = true;
                        for (MyDevicesEntity myDeviceEntity : myDevicesEntityList) {
                            if (myDeviceEntity.is_paired) {
                                // Key fob ids are parsed with Integer.valueOf, so the id must be
                                // numeric text. For example, "42" starts monitoring fob 42, while
                                // a non-numeric id throws inside onSuccess.
                                if ("katana_keyfob".equals(myDeviceEntity.device_type) && !TextUtils.isEmpty(myDeviceEntity.id)) {
                                    ToolsBeacon.startMonitoringKeyFob(Integer.valueOf(myDeviceEntity.id));
                                } else if ("katana_arc".equals(myDeviceEntity.device_type) || "katana_wallet".equals(myDeviceEntity.device_type)) {
                                    // Arcs and wallets get a BLE connection by id, and also
                                    // iBeacon monitoring when their beacon id passes validation.
                                    bleManager.connectToDevice(myDeviceEntity.id);

                                    if (ToolsBeacon.validateBeaconID(myDeviceEntity.ibeacon_id))
                                        ToolsBeacon.startMonitoringArcBeacon(myDeviceEntity.ibeacon_id);
                                }
                                // Any paired entry clears the flag, even one whose device_type
                                // matches none of the branches above.
                                isDevicesListEmpty = false;
                            } else {
                                // Unpaired devices have their monitoring stopped. Unpaired arcs
                                // and wallets get no BLE disconnect here.
                                if ("katana_keyfob".equals(myDeviceEntity.device_type) && !TextUtils.isEmpty(myDeviceEntity.id)) {
                                    ToolsBeacon.stopMonitoringKeyFob(Integer.valueOf(myDeviceEntity.id));
                                } else if (("katana_arc".equals(myDeviceEntity.device_type) || "katana_wallet".equals(myDeviceEntity.device_type))
                                        && ToolsBeacon.validateBeaconID(myDeviceEntity.ibeacon_id)) {
                                    ToolsBeacon.stopMonitoringArcBeacon(myDeviceEntity.ibeacon_id);
                                }
                            }
                        }

                        // Self-stop needs both conditions, so an active alert keeps the service
                        // running even with no paired device. Stopping leads to onDestroy, which
                        // reschedules the job only if one of the conditions holds.
                        if (isDevicesListEmpty && !Tools.getSharedPreferences(KATANASafetyService.this).isAlertActive()) {
                            Timber.d("stop KATANASafetyService");
                            dispose();
                            stopSelf();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        dispose();
                    }
                });

        // START_STICKY asks the system to recreate the service after it is killed. The system then
        // calls onStartCommand again with a null intent, which this method does not read.
        return START_STICKY;
    }


    @Override
    public boolean stopService(Intent name) {
        shouldStop = true;
        Timber.d("stopService");
        return super.stopService(name);
    }

    private Notification buildNotification() {
        // On API 26 and later a notification must name an existing channel, so the channel is
        // created before the notification is built.
        String CHANNEL_ID = getString(R.string.KATANA_APP_NAME) + " KATANA Safety channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_NAME = getString(R.string.KATANA_APP_NAME) + " KATANA Safety running";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("KATANA Safety service running channel.");
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot on every build,
        // and tapping the notification opens SplashActivity as the launcher entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.katana_system_white)
                .setContentTitle(getResources().getString(R.string.KATANA_APP_NAME))
                .setContentIntent(pendingIntent)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(getResources().getString(R.string.katana_safety_service_running))
                .build();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");

        // The BLE manager's receivers are unregistered and tracking is set to NO_TRACKING, so
        // nothing keeps reporting once the service is gone.
        bleManager.unregisterReceivers();
        locationManager.requestLocationUpdatesBackground(Const.LocationSettings.NO_TRACKING);
        super.onDestroy();

        // Runs asynchronously after onDestroy is entered. The job is scheduled only if a device is
        // paired or an alert is active.
        myDevicesRepo.isAnyDevicePaired()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                    @Override
                    public void onSuccess(List<MyDevicesEntity> myDevicesEntityList) {
                        // For example, no paired device and no alert leaves no job scheduled, so
                        // the service stays down until something starts it again.
                        if ((myDevicesEntityList != null && !myDevicesEntityList.isEmpty()) || Tools.getSharedPreferences(KATANASafetyService.this).isAlertActive()) {
                            scheduleServiceJob();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                });
    }

    private void restartService() {
        // Set by stopService, this blocks the restart broadcast after a deliberate stop. onCreate
        // clears it on the next start.
        if (shouldStop)
            return;
        // The service is not started directly here; restarting is left to whatever receiver
        // handles this action.
        sendBroadcast(new Intent("com.galsario.aluma.KatanaApp_RESTART"));
    }

    private void scheduleServiceJob() {
        Timber.d("scheduleServiceJob()");
        ComponentName componentName = new ComponentName(this, KATANASafetyService.class);
        // 900000 ms is 15 minutes, the minimum periodic
        // interval. Persisting across reboots needs RECEIVE_BOOT_COMPLETED. Scheduling again with
        // id 1919 replaces the existing job.
        JobInfo jobInfo = new JobInfo.Builder(Const.Service.RESTART_SERVICE_JOB, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(900000L)
                .build();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // On failure the result is only logged, with no retry.
        int resultCode = jobScheduler.schedule(jobInfo);

        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Timber.d("job scheduled successfully");
        } else {
            Timber.d("job not scheduled");
        }
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.d("onStartJob");
        // Each periodic run rechecks the same conditions as onDestroy before asking for a restart.
        // The job therefore does nothing once devices are unpaired and no alert is active.
        myDevicesRepo.isAnyDevicePaired()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                    @Override
                    public void onSuccess(List<MyDevicesEntity> myDevicesEntityList) {
                        if ((myDevicesEntityList != null && !myDevicesEntityList.isEmpty()) || Tools.getSharedPreferences(KATANASafetyService.this).isAlertActive()) {
                            restartService();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                });

        // Returning false ends the job at once, and the query result arrives later on the main
        // thread.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Timber.d("onStopJob");
        return false;
    }
}
