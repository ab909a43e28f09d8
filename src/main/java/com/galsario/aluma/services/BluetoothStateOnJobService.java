/*
 * Mirrors the OFF job for Bluetooth turning on, acting only when the stored "IsBluetoothOn" flag
 * reads true. It then logs and reports the change, writes the flag, pushes the user's status and
 * sends "BluetoothStateChangeBroadcast" locally. Finally it removes the Bluetooth alert that the
 * OFF job posts under the same notification id.
 */
package com.galsario.aluma.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;

/**
 * BluetoothStateOnJobService
 * Bluetooth changed state ON -> Notify user
 */

public class BluetoothStateOnJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "BluetoothStateReceiver - BluetoothStateOnJobService - onStartJob()");
        // Work runs only if the flag already reads true; otherwise the job ends without touching
        // any state.
        if (Tools.getSharedPreferences(BluetoothStateOnJobService.this).getCustomBoolean("IsBluetoothOn")) {
            handleBluetoothStateChangeToOn();
        }
        // All work here is synchronous, so the job is complete by the time this returns false.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void handleBluetoothStateChangeToOn() {
        KatanaLogger.log(KatanaLogger.Type.ERROR, "BluetoothStateReceiver - BluetoothStateOnJobService - Bluetooth has been turned ON.");

        MixpanelManager.BluetoothEvents.bluetoothTurnedOn();

        Tools.getSharedPreferences(BluetoothStateOnJobService.this).setCustomBoolean("IsBluetoothOn", true);
        FirebaseWrapper.updateMyCurrentStatus(BluetoothStateOnJobService.this);
        LocalBroadcastManager.getInstance(BluetoothStateOnJobService.this).sendBroadcast(new Intent("BluetoothStateChangeBroadcast"));
        // Clearing BLUETOOTH_ID dismisses any alert left by the OFF job, since Bluetooth is now
        // back on.
        NotificationsManager.removeNotification(BluetoothStateOnJobService.this, Const.Notifications.BLUETOOTH_ID);
    }
}
