/*
 * Routes intents about a paired device's events once an internet check succeeds. Battery reports
 * go to the backend and to the device repository. Silent and panic events schedule an alert after
 * a five-second delay, and a "dongle back in" event cancels that pending alert and stops the alarm
 * audio. Without internet, the user sees a dialog if the app is in the foreground and a
 * notification otherwise, and the event itself is dropped. The static handler, runnable and
 * pending flag are shared state: one delayed alert is pending at most, and each alarm outcome
 * clears it through invalidateAlertHandler.
 */
package com.galsario.aluma.bluetooth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseApiResponse;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.networking.CustomResponse;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.repositories.GeneralMyDevicesRepo;
import com.galsario.aluma.repositories.firedb.MyDevicesCloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.DataUpdateTimestampRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.ToolsAlert;
import com.galsario.aluma.utils.managers.InternetManager;
import com.galsario.aluma.utils.managers.KatanaAudioManager;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class ToolsDevice
{
    /**
     * Main-looper handler and runnable of the pending delayed alert; both are null whenever no
     * alert is pending.
     */
    private static Handler hAlert;
    private static Runnable rAlert;
    /**
     * Set by sendAlertFromDevice and reset only by invalidateAlertHandler, so repeated device
     * events within the delay cannot schedule a second alert.
     */
    private static boolean isAlertPending;


    /**
     * Convenience overload that passes a null device ID, so a battery report handled through it is
     * sent to the backend with a null deviceID.
     */
    public static void handleDeviceMessage(Context context, Intent intent, String msg)
    {
        handleDeviceMessage(context, intent, msg, null);
    }


    /**
     * The internet check is asynchronous, so the event is handled in its callback after this
     * method returns; when offline the event is not queued or retried later.
     */
    public static void handleDeviceMessage(Context context, Intent intent, String msg, String deviceID)
    {
        InternetManager.isInternetAvailable(context, false, isInternetAvailable ->
        {
            if (isInternetAvailable)
            {
                continueDeviceMessageWork(context, intent, msg, deviceID);
            }
            else
            {
                // A dialog is shown only while the app is in the foreground; otherwise a system
                // notification on the general error channel carries the same message.
                if (KatanaApp.isAppInForeground)
                {
                    ErrorDialog.ShowEditDialog(context.getString(R.string.error_warning),
                    context.getString(R.string.error_no_internet_connection_notification), null,
                    context.getString(R.string.ok), null, context);
                }
                else
                {
                    Notification notification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                    .setContentTitle(context.getString(R.string.internet_connectivity_error))
                    .setContentText(context.getString(R.string.error_no_internet_connection_notification))
                    .setPriority(1)
                    .setBigTextStyle(context.getString(R.string.error_no_internet_connection_notification))
                    .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                    .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                    .setChannelDescription("General error state tracking channel.")
                    .setChannelImportance(4)
                    .build();

                    NotificationsManager.showNotification(context, notification);
                }
            }
        });
    }


    /**
     * Only the first matching flag is acted on, in the order battery, silent, panic,
     * dongle-back-in; an intent with no extras or none of these flags does nothing.
     */
    private static void continueDeviceMessageWork(Context context, Intent intent, String msg, String deviceID)
    {
        if (intent != null && intent.getExtras() != null)
        {
            if (intent.getBooleanExtra("AlumaBatteryEvent", false))
            {
                saveBatteryInfo(intent.getStringExtra("AlumaBatteryLvl"), context, deviceID);
            }
            else if (intent.getBooleanExtra("AlumaSilentDeviceEvent", false))
            {
                sendAlertFromDevice(Const.DbConsts.ALARM_SILENT, context, msg);
            }
            else if (intent.getBooleanExtra("AlumaPanicDeviceEvent", false))
            {
                sendAlertFromDevice(Const.DbConsts.ALARM_PANIC, context, msg);
            }
            else if (intent.getBooleanExtra("AlumaPanicDeviceDongleBackInEvent", false))
            {
                // Cancels a delayed alert that has not fired yet and clears the pending flag
                // before the alarm audio is stopped.
                invalidateAlertHandler();
                KatanaAudioManager.getInstance(context).stopAudioAlarm();
            }
        }
    }


    /**
     * Posts the alert to the main looper 5000 ms later; a call made while one is pending is
     * ignored, so a silent event followed by a panic event 2 s later sends only the silent alert.
     */
    private static void sendAlertFromDevice(int alert, Context context, String msg)
    {
        KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - isAlertPending=" + isAlertPending);

        if (!isAlertPending)
        {
            isAlertPending = true;
            hAlert = new Handler(Looper.getMainLooper());
            rAlert = () -> sendFinalDonglePanicAlert(alert, context, msg);

            hAlert.postDelayed(rAlert, 5000L);
            Timber.i("KatanaAlert - alert starting in 5 sec");
        }
    }


    /**
     * The source is DEVICE_ARC only when msg equals one of the five listed strings exactly,
     * otherwise DEVICE_WALLET, including for null; every outcome callback clears the pending state
     * so the next device event can schedule a new alert.
     */
    private static void sendFinalDonglePanicAlert(int alert, Context context, String msg)
    {
        ToolsAlert.activateAlert(context, alert,
        ("Aluma:S".equals(msg) || "Aluma:s".equals(msg) ||
        "Aluma:P".equals(msg) || "Aluma:p".equals(msg) ||
        "Aluma:OK".equals(msg)) ? Const.AlarmSource.DEVICE_ARC : Const.AlarmSource.DEVICE_WALLET,
        new FirebaseWrapper.AlarmEvents()
        {
            @Override
            public void onAlarmActivated(String safeListId, String alertId)
            {
                invalidateAlertHandler();
            }

            @Override
            public void onAlarmCanceled()
            {
                invalidateAlertHandler();
                // A cancel is also announced as a local "alarm_canceled" broadcast to receivers
                // inside this process.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).
                sendBroadcast(new Intent("alarm_canceled"));
            }

            @Override
            public void onAlarmSafeListEmpty()
            {
                invalidateAlertHandler();
            }

            @Override
            public void onAlarmFailed()
            {
                invalidateAlertHandler();
            }
        });
    }


    /**
     * Removes rAlert from the queue if it has not run yet, then resets all three fields; the null
     * check lets it run when nothing is pending.
     */
    private static void invalidateAlertHandler()
    {
        if (hAlert != null)
        {hAlert.removeCallbacks(rAlert);}
        hAlert = null;
        rAlert = null;
        isAlertPending = false;

        KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - alert 5s handler invalidated");
    }


    /**
     * Keeps only the text before the first "/", so "85/100" becomes "85"; a null or empty level
     * returns without logging anything.
     */
    private static void saveBatteryInfo(String batteryLvl, Context context, String deviceID)
    {
        if (TextUtils.isEmpty(batteryLvl)) {return;}
        else if (batteryLvl.contains("/"))
        {batteryLvl = batteryLvl.substring(0, batteryLvl.indexOf("/"));}

        String userID = FirebaseAuth.getInstance().getUid();
        // The lambda-style callback needs an effectively final copy because batteryLvl is
        // reassigned above.
        String finalBatteryLvl = batteryLvl;// Used in the Retrofit callback
        RetrofitClient.getClient().logBatteryEvent(batteryLvl, userID, deviceID)
        .enqueue(new CustomResponse<BaseApiResponse>(context, false)
        {
            @Override
            public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response)
            {
                super.onCustomSuccess(call, response);

                try
                {
                    // A level at or below BATTERY_GOOD_LEVEL raises a low-battery notification,
                    // shown only after the backend call succeeds; a level that does not parse as a
                    // number is caught and shows nothing.
                    if (Const.Control.BATTERY_GOOD_LEVEL >= Double.parseDouble(finalBatteryLvl))
                    {
                        Notification notification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                        .setContentTitle(context.getString(R.string.error_battery_title))
                        .setContentText(context.getString(R.string.error_battery_content))
                        .setPriority(1)
                        .setBigTextStyle(context.getString(R.string.error_battery_content))
                        .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                        .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                        .setChannelDescription("General error state tracking channel.")
                        .setChannelImportance(4)
                        .build();

                        NotificationsManager.showNotification(context, notification);
                    }
                }
                catch (Exception e)
                {}
            }


            @Override
            public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response)
            {
                super.onCustomFailed(call, response);
            }
        });

        // Runs right after the request is queued, without waiting for the backend response, so the
        // repository is updated even if the network call later fails.
        addBatterLog(batteryLvl, context);
    }


    /**
     * Needs a device name stored under "ArcDeviceName", otherwise returns; the context is cast to
     * Application, so callers must pass the application context, and the result is only logged on
     * the main thread.
     */
    private static void addBatterLog(String batteryLvl, Context context)
    {
        String deviceName = Tools.getSharedPreferences(context).getCustomString("ArcDeviceName");
        if (TextUtils.isEmpty(deviceName)) {return;}

        new GeneralMyDevicesRepo(
        new MyDevicesRepo(((Application) (context))),
        new DataUpdateTimestampRepo(((Application) (context))),
        new MyDevicesCloudFirestoreRepo())
        .addBatteryInfo(deviceName, batteryLvl)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Object>()
        {
            @Override
            public void onSuccess(Object obj)
            {
                Timber.i("Successfully updated battery info!");
            }


            @Override
            public void onError(Throwable throwable)
            {
                Timber.e(throwable);
            }
        });
    }


    /**
     * Looks up the device by name and creates an entry with the iBeacon ID only when no snapshot
     * exists; creation and lookup outcomes are not acted on.
     */
    @SuppressWarnings("unused")
    public static void saveDevice(String deviceName, String iBeaconID)
    {
        FirebaseWrapper.getDevices(deviceName, new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (!dataSnapshot.exists())
                {
                    FirebaseWrapper.addDevicesEntry(deviceName, iBeaconID,
                    null, new FirebaseWrapper.DevicesEntry()
                    {
                        @Override
                        public void onEntryCreated()
                        {}


                        @Override
                        public void onErrorCreatingEntry()
                        {}
                    });
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError)
            {}
        });
    }
}
