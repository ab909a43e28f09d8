/*
 * Reacts to system Bluetooth state broadcasts by storing the new state under the "IsBluetoothOn"
 * preference, notifying in-app listeners through two local broadcasts, and replacing the app's
 * scheduled jobs with a periodic job for the new state. Only the fully on and fully off states
 * act; transitional states and a missing state extra match no case. On the on path the
 * paired-device lookup runs asynchronously, so the broadcasts and job scheduling happen before its
 * result arrives. The safety service is started later on the main thread, and only when at least
 * one device entity comes back.
 */
package com.galsario.aluma.bluetooth;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.services.BluetoothStateOffJobService;
import com.galsario.aluma.services.BluetoothStateOnJobService;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.Tools;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import timber.log.Timber;

/**
 * BroadcastReceiver to detect change in Bluetooth state
 *
 * When BluetoothAdapter turned on:
 *      1. Start the safety service if any device is paired
 *      2. Broadcast new state
 *      3. schedule On JobService every 15min
 *
 * When BluetoothAdapter turned off:
 *      1. Broadcast new state
 *      2. schedule Off JobService every 15min
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - onReceive() " + intent.getAction());

        if (intent.getAction() != null && intent.getAction().matches(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Tools.getSharedPreferences(context).setCustomBoolean("IsBluetoothOn", false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BluetoothStateChangeBroadcast"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DeviceStatusBroadcast"));
                    scheduleServiceJob(context, false);
                    break;

                case BluetoothAdapter.STATE_ON:
                    Tools.getSharedPreferences(context).setCustomBoolean("IsBluetoothOn", true);
                    Application myApplication = (Application) context.getApplicationContext();

                    MyDevicesRepo myDevicesRepo = new MyDevicesRepo(myApplication);
                    myDevicesRepo.isAnyDevicePaired()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                                @Override
                                public void onSuccess(List<MyDevicesEntity> myDevicesEntities) {
                                    // A null or empty list means no device is paired, so the
                                    // service is left alone.
                                    if (myDevicesEntities != null && !myDevicesEntities.isEmpty()) {
                                        ToolsServices.handleKATANASafetyService(context);
                                    }
                                    // The observer disposes itself on either outcome because the
                                    // subscription is not kept anywhere else.
                                    dispose();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);
                                    dispose();
                                }
                            });

                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BluetoothStateChangeBroadcast"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DeviceStatusBroadcast"));
                    scheduleServiceJob(context, true);
                    break;
            }
        } else {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - no action");
        }
    }

    private void scheduleServiceJob(Context context, boolean isOn) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // cancelAll removes every job scheduled by this app, not just the previous Bluetooth job,
        // before the job for the new state is created.
        jobScheduler.cancelAll();
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - previous jobs cleared");

        // The on and off jobs share this ID, so at most one of them is scheduled at a time;
        // scheduling with an existing ID replaces that job.
        int JOB_ID = 1919;
        ComponentName componentName = new ComponentName(context, isOn ? BluetoothStateOnJobService.class : BluetoothStateOffJobService.class);
        // 900000 ms is 15 minutes, the shortest period JobScheduler accepts for periodic jobs.
        long JOB_INTERVAL = 900000; // every 15min

        // The job runs only while some network connection is available. setPersisted keeps it
        // across device reboots, which needs the RECEIVE_BOOT_COMPLETED permission.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL);

        int resultCode = jobScheduler.schedule(builder.build());
        switch (resultCode) {
            case JobScheduler.RESULT_SUCCESS:
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - job scheduled successfully");
                break;
            // Any result other than success, including unexpected codes, is logged as not
            // scheduled, and no retry is made.
            case JobScheduler.RESULT_FAILURE:
            default:
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - job not scheduled");
                break;
        }
    }
}
