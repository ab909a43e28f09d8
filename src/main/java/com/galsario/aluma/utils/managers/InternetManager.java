/*
 * Tracks connectivity and, when it is lost, schedules a no-internet prompt: a dialog if the app is
 * in the foreground, otherwise a notification. A broadcast receiver reacts to connectivity
 * changes, a network callback caches availability, and isInternetAvailable either uses that cached
 * value (API 24+) or probes with a real HTTP request off the main thread. Static fields share the
 * pending handler, runnable and dialog so a later successful check can cancel or dismiss them.
 */
package com.galsario.aluma.utils.managers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;

import java.net.HttpURLConnection;
import java.net.URL;

public class InternetManager {
    /**
     * Selects the connectivity-change broadcast that INTERNET_RECEIVER handles.
     */
    public static IntentFilter INTERNET_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Handler and runnable for the scheduled prompt, kept so a newer prompt or a reconnection can
     * cancel the one still pending.
     */
    private static Handler hDialog;
    private static Runnable rDialog;
    /**
     * Dialog last shown, kept so a successful probe can dismiss it.
     */
    private static ErrorDialog dialog;
    /**
     * Boxed so null means the network callback has not reported yet; until then every check falls
     * back to probing.
     */
    private static Boolean isInternetAvailable;

    public static BroadcastReceiver INTERNET_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flag stored by the previous broadcast, compared with the new one so only transitions
            // trigger a probe.
            boolean noConnectivity = Tools.getSharedPreferences(context).getCustomBoolean("NoConectivityFlag");
            boolean intentNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            Tools.getSharedPreferences(context).setCustomBoolean("NoConectivityFlag", intentNoConnectivity);

            // Only a change from disconnected to connected probes, e.g. stored flag true and extra
            // false; repeated connected broadcasts are ignored, while every no-connectivity
            // broadcast takes the else branch. The probe asks for a dialog, so a failed probe also
            // prompts.
            if (noConnectivity != intentNoConnectivity && !intentNoConnectivity) {
                InternetManager.isInternetAvailable(context, true, new InternetCheckListener() {
                    @Override
                    public void onResponse(boolean isInternetAvailable) {
                        Tools.getSharedPreferences(context).setCustomBoolean("IsInternetAvailable", isInternetAvailable);

                        // Dismissal is nested under the handler check, so it happens only while
                        // hDialog is set.
                        if (isInternetAvailable) {
                            if (hDialog != null) {
                                hDialog.removeCallbacks(rDialog);

                                hDialog = null;
                                rDialog = null;

                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            }
                        }
                    }
                });
            } else if (intentNoConnectivity) {
                // Losing connectivity stores false without probing and schedules the prompt.
                Tools.getSharedPreferences(context).setCustomBoolean("IsInternetAvailable", false);
                InternetManager.showNoInternetDialog(context);
            }
        }
    };
    /**
     * Keeps isInternetAvailable equal to the latest onAvailable or onLost event.
     */
    public static final ConnectivityManager.NetworkCallback MY_NETWORK_CALLBACK = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            isInternetAvailable = true;
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            isInternetAvailable = false;
        }
    };

    /**
     * Answers at once from the cached callback value on API 24+; otherwise a connected or
     * connecting active network is confirmed by an HTTP request in an AsyncTask, since a network
     * being up does not prove the internet is reachable. In that case the listener runs later, on
     * the main thread, from onPostExecute.
     */
    public static void isInternetAvailable(Context context, boolean shouldShowDialog, InternetCheckListener listener) {
        if(Build.VERSION.SDK_INT >= 24 && isInternetAvailable != null)
            handleNetworkStatusRequest(isInternetAvailable, listener, shouldShowDialog, context);
        else {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

            boolean hasInternet;
            // No active network means no probe: false is delivered synchronously.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                new AsyncTask<Void, Void, Void>() {

                    boolean result = false;

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // The probe URL can be overridden by a system property. Opening the
                            // response stream fails on connection errors and error status codes,
                            // and any exception counts as offline.
                            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("aluma.probe.url", "https://www.google.com")).openConnection();
                            try {
                                connection.getInputStream().close();
                                result = true;
                            } finally {
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            result = false;
                        }

                        return null;
                    }


                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        handleNetworkStatusRequest(result, listener, shouldShowDialog, context);
                    }

                }.execute();


            } else {
                hasInternet = false;
                handleNetworkStatusRequest(hasInternet, listener, shouldShowDialog, context);
            }
        }
    }

    /**
     * Notifies the listener first, then prompts only for a failed check when the caller asked for
     * it.
     */
    private static void handleNetworkStatusRequest(boolean isInternetAvailable, InternetCheckListener listener, boolean shouldShowDialog, Context context) {
        if(listener != null) {
            listener.onResponse(isInternetAvailable);
        }

        if(!isInternetAvailable && shouldShowDialog)
            showNoInternetDialog(context);
    }

    /**
     * Records the event, then replaces any pending prompt with one due in one second; the
     * foreground check runs when it fires, not now. Exceptions are printed and swallowed.
     */
    private static void showNoInternetDialog(Context context) {
        MixpanelManager.MiscEvents.noInternetConnection();
        try {
            if (hDialog != null)
                hDialog.removeCallbacks(rDialog);

            // new Handler() needs a looper on the calling thread; without one it throws, the catch
            // swallows it and no prompt appears.
            hDialog = new Handler();
            rDialog = () -> {
                if (KatanaApp.isAppInForeground) {
                    dialog = ErrorDialog.ShowEditDialog(context.getString(R.string.error_title),
                            context.getString(R.string.error_no_internet_connection_2),
                            null,
                            context.getString(R.string.ok),
                            new ErrorDialog.ErrorDialogInteraction() {

                                @Override public void onTopButtonClick() {}

                                // Confirming closes every activity in the task after 750 ms;
                                // context must be an Activity for this cast.
                                @Override public void onBottomButtonClick() { new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity) context).finishAffinity();
                                    }
                                }, 750); }
                            },
                            context);
                } else {
                    NotificationsManager.showNotification(context, new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                            .setContentTitle(context.getString(R.string.error_title))
                            .setContentText(context.getString(R.string.error_no_internet_connection_notification))
                            .setPriority(1)
                            .setBigTextStyle(context.getString(R.string.error_no_internet_connection_notification))
                            .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                            .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                            .setChannelDescription("General error state tracking channel.")
                            .setChannelImportance(NotificationManager.IMPORTANCE_HIGH)
                            .build());

                }
            };

            hDialog.postDelayed(rDialog, 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /* INTERFACES */
    public interface InternetCheckListener {
        void onResponse(boolean isInternetAvailable);
    }
}
