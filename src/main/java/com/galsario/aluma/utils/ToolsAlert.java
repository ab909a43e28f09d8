/*
 * Starts, escalates and cancels a user's alert, and shows a dialog or a notification for each
 * outcome. activateAlert applies a foreground gate and a feature-flag check. handleAlertCreation
 * then loads the profile, confirms this device is the profile's active phone, and asks isAlertAGo
 * whether to send a new alarm or escalate an active silent one to panic. Alert state is shared
 * through preference keys: the active flag, ActiveAlarmType, ActiveAlarmLocalTimestamp,
 * ActiveAlarmId, ActiveAlarmResponseId, and escalete_alarm, which isAlertAGo writes and
 * handleAlertCreation reads right after. A successful send also starts a 30-minute reminder timer,
 * held in the static disposable, which dispose() cancels.
 */
package com.galsario.aluma.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.repositories.localdb.general_info.UserSettingsRepo;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.utils.managers.KatanaAudioManager;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.galsario.aluma.views.onboarding_steps.login_signup.OnboardingActivity;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Holds only static methods; besides the preference keys, the one piece of shared state is the
 * reminder timer subscription below.
 */
public class ToolsAlert {

    /**
     * Subscription of the pending 30-minute reminder started by setAlarmNotificationTimeout. Each
     * new timer replaces the reference, so dispose() only reaches the most recent one.
     */
    private static Disposable disposable;
    /**
     * Entry point for starting an alert from a given source. When the app is in the foreground and
     * the "should_enable_alert" preference is false, it returns without calling the listener at
     * all. In the background it always goes on to the feature-flag check, whatever that preference
     * holds.
     */
    public static void activateAlert(final Context context, final int alarmType, final int activationSource, final FirebaseWrapper.AlarmEvents listener) {
        //avoid creating an alert when not intended
        if (KatanaApp.isAppInForeground && !Tools.getSharedPreferences(context).getCustomBoolean("should_enable_alert")) {
            return;
        }
        // The flag query runs on the io scheduler and its result is delivered on the main thread,
        // because the callbacks show dialogs and notifications.
        FeatureFlagProvider.Companion.getInstance().isAlertAvailable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Boolean>() {
            // The first emitted value decides the outcome: true continues to profile loading,
            // false shows a subscription error notification and reports a cancel.
            @Override
            public void onNext(Boolean isSubscribed) {
                MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery("is_user_subscribed");
                if (isSubscribed) {
                    handleAlertCreation(context, alarmType, activationSource, listener);
                } else {
                    // The subscription error always goes out as a notification, even in the
                    // foreground, and uses the general error id and channel.
                    Notification subscriptionNotification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                            .setContentTitle(context.getString(R.string.alert_issue_canceled))
                            .setContentText(context.getString(R.string.alert_subscription_error))
                            .setPriority(1)
                            .setBigTextStyle(context.getString(R.string.alert_subscription_error))
                            .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                            .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                            .setChannelDescription("General error state tracking channel.")
                            .setChannelImportance(4)
                            .build();
                    NotificationsManager.showNotification(context, subscriptionNotification);
                    listener.onAlarmCanceled();
                }
                // Inside this anonymous observer, dispose() resolves to the observer's own method,
                // not ToolsAlert.dispose(). It ends this subscription, so later flag emissions do
                // not start a second alert.
                dispose();
            }

            @Override
            public void onError(Throwable e) {
                // A failed flag query is logged and reported as a failed alarm; no dialog or
                // notification is shown for it.
                Timber.e(e);
                if (listener != null) {
                    listener.onAlarmFailed();
                }
            }

            // Completion without a value leaves the listener uncalled.
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Runs the alert flow after the subscription check. It loads the profile, rejects a device
     * that is not the profile's active phone, and then either sends a new alarm or tries to
     * escalate, depending on isAlertAGo. Every exit path reports to the listener when it is
     * non-null, except an alert that is sent successfully, which reports onAlarmActivated.
     */
    private static void handleAlertCreation(final Context context, final int alarmType, final int activationSource, final FirebaseWrapper.AlarmEvents listener) {
        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(final User user) {
                // Analytics step marking that the profile was read; it fires before the device
                // check, so it also fires for rejected devices.
                MixpanelManager.AlarmEvents.alarmActivationStepSuccessful("obtained_user_profile");
                // Compares the profile's active_phone_uuid with this device's id. Any mismatch
                // stops the alert before any alert state is written.
                if (!user.active_phone_uuid.equals(Tools.getDeviceId(context))) {
                    // A dialog needs an Activity window, so it is used only when the app is in the
                    // foreground and the context is an Activity; every other case falls back to a
                    // notification.
                    if (KatanaApp.isAppInForeground && context instanceof Activity) {
                        ErrorDialog.ShowEditDialog(context.getString(R.string.multiple_phones_title), context.getString(R.string.multiple_phones_log_out), null, context.getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {
                                // Pressing OK signs the user out of Firebase and then opens
                                // onboarding, so the user can sign in again on this device.
                                FirebaseAuth.getInstance().signOut();
                                OnboardingActivity.StartActivity(context, false);
                            }
                        }, context);
                    } else {
                        Notification generalErrorNotification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                                .setContentTitle(context.getString(R.string.multiple_phones_title))
                                .setContentText(context.getString(R.string.multiple_phones_log_out))
                                .setPriority(1)
                                .setBigTextStyle(context.getString(R.string.multiple_phones_log_out))
                                .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                                .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                                .setChannelDescription("General error state tracking channel.")
                                .setChannelImportance(4)
                                .build();
                        NotificationsManager.showNotification(context, generalErrorNotification);
                    }
                    if (listener != null) {
                        listener.onAlarmFailed();
                    }
                    // Returning here keeps a device that is not the active phone from sending an
                    // alarm or touching the stored alert state.
                    return ;
                }
                // isAlertAGo also resets and possibly sets escalete_alarm, which the else branch
                // below reads, so the two must stay in this order.
                if (isAlertAGo(context, alarmType)) {
                    MixpanelManager.AlarmEvents.alarmActivationStepSuccessful("alert_is_a_go");
                    // Only silent and panic alarms get an alarmStarting analytics event;
                    // walk-with-me and other types get none.
                    if (Const.DbConsts.ALARM_SILENT == alarmType) {
                        MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.SILENT_ARC);
                    } else if (Const.DbConsts.ALARM_PANIC == alarmType) {
                        MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.PANIC_ARC);
                    }
                    // The active flag, type and local timestamp are stored before sending, so the
                    // 5-hour check in isAlertAGo sees this alert while it is being sent; the
                    // timestamp is stored again on success.
                    Tools.getSharedPreferences(context).activateAlert();
                    Tools.getSharedPreferences(context).setCustomLong("ActiveAlarmLocalTimestamp", System.currentTimeMillis());
                    Tools.getSharedPreferences(context).setCustomInt("ActiveAlarmType", alarmType);
                    // Sends the alarm with the loaded profile. Each callback below first clears or
                    // updates the local state written just above, and then informs the user and
                    // the listener.
                    FirebaseWrapper.sendAlarm(user, alarmType, activationSource, context, new FirebaseWrapper.AlarmEvents() {
                        @Override
                        public void onAlarmActivated(final String alarmId, final String responseId) {
                            // Runs first on success, before sound, stored ids or listener calls.
                            Tools.handleUserOutsideUS(context);
                            activateSound(context, alarmType);

                            //store alarm data

                            Tools.getSharedPreferences(context).setCustomString("ActiveAlarmId", alarmId);
                            // These ids are read later: the escalation path sends ActiveAlarmId
                            // and reports both ids, and cancelAlert uses ActiveAlarmId to remove
                            // its listener.
                            Tools.getSharedPreferences(context).setCustomString("ActiveAlarmResponseId", responseId);
                            // Rewriting the timestamp makes the 5-hour window in isAlertAGo count
                            // from confirmed activation rather than from the start of sending.
                            Tools.getSharedPreferences(context).setCustomLong("ActiveAlarmLocalTimestamp", System.currentTimeMillis());

                            //take action based on given params
                            if (listener != null) {
                                listener.onAlarmActivated(alarmId, responseId);
                            }

                            // send broadcast to receivers
                            Intent deviceAlarmIntent = new Intent("AlumaDeviceInnerEvent");
                            // LocalBroadcastManager delivers this intent only to receivers
                            // registered inside this app process.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(deviceAlarmIntent);

                            //make sure the SafetyService is ON
                            ToolsServices.handleKATANASafetyService(context);

                            // The alert notification is posted only when no screen is in the
                            // foreground.
                            if (!KatanaApp.isAppInForeground) {
                                showAlertNotification(context, alarmType);
                            }

                            // Picks the title for the 30-minute reminder. Any type other than the
                            // three cases leaves the title as the empty string.
                            String title = "";
                            switch (alarmType) {
                                case Const.DbConsts.ALARM_SILENT:
                                    title = context.getString(R.string.title_alert_silent);
                                    break;
                                case Const.DbConsts.ALARM_PANIC:
                                    title = context.getString(R.string.title_alert_panic);
                                    break;
                                case Const.DbConsts.ALARM_WALK_W_ME:
                                    title = context.getString(R.string.notification_title_walk_with_me);
                                    break;
                            }

                            // Starts or replaces the reminder timer; see
                            // setAlarmNotificationTimeout.
                            ToolsAlert.setAlarmNotificationTimeout(context, title);

                            // display notification about the alert being sent to the contact center, after 2 seconds
                            Observable.fromCallable(() -> {
                                // The 2-second sleep runs on the io scheduler, not the main
                                // thread. ActiveAlarmType is read after the wait, so an escalation
                                // finished within those 2 seconds already shows the panic title.
                                Thread.sleep(2 * 1000);
                                if (!KatanaApp.isAppInForeground) {
                                    showContactCenterNotification(context, Tools.getSharedPreferences(context).getCustomInt("ActiveAlarmType"));
                                }
                                return false;
                            })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe();
                        }

                        @Override
                        public void onAlarmCanceled() {
                            // Clears the active flag set before sending; otherwise isAlertAGo
                            // would treat the cancelled alert as still running for up to 5 hours.
                            Tools.getSharedPreferences(context).deactivateAlert();
                            // The isDestroyed check matters because showing a dialog on a
                            // destroyed Activity fails; in that case a notification is posted
                            // instead.
                            if (KatanaApp.isAppInForeground && context instanceof Activity && !((Activity)context).isDestroyed()) {
                                ErrorDialog.ShowEditDialog(context.getString(R.string.alert_issue_canceled), context.getString(R.string.alert_canceled_from_firebase), null, context.getString(R.string.ok), null, context);
                            } else {
                                Notification generalErrorNotification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                                        .setContentTitle(context.getString(R.string.alert_issue_canceled))
                                        .setContentText(context.getString(R.string.alert_canceled_from_firebase))
                                        .setPriority(1)
                                        .setBigTextStyle(context.getString(R.string.alert_canceled_from_firebase))
                                        .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                                        .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                                        .setChannelDescription("General error state tracking channel.")
                                        .setChannelImportance(4)
                                        .build();
                                NotificationsManager.showNotification(context, generalErrorNotification);
                            }
                            // The listener hears about the cancel only when the context is a live
                            // Activity; with any other context it is not called.
                            if (listener != null && context instanceof Activity && !((Activity)context).isDestroyed()) {
                                listener.onAlarmCanceled();
                            }
                            // Stops any alarm audio that may already be playing for this alert.
                            KatanaAudioManager.getInstance(context).stopAudioAlarm();
                        }

                        @Override
                        public void onAlarmSafeListEmpty() {
                            // Same reason as in onAlarmCanceled: the active flag must not outlive
                            // an alert that was never sent.
                            Tools.getSharedPreferences(context).deactivateAlert();
                            if (KatanaApp.isAppInForeground && context instanceof Activity) {
                                ErrorDialog.ShowEditDialog(context.getString(R.string.title_alert_safe_list), context.getString(R.string.content_alert_safe_list), null, context.getString(R.string.ok), null, context);
                            } else {
                                // Uses its own notification id and channel instead of the general
                                // error ones used by the other failures.
                                Notification safeListErrorNotification = new Notification.Builder(Const.Notifications.SAFE_LIST_ID)
                                        .setContentTitle(context.getString(R.string.title_alert_safe_list))
                                        .setContentText(context.getString(R.string.content_alert_safe_list))
                                        .setPriority(1)
                                        .setBigTextStyle(context.getString(R.string.content_alert_safe_list))
                                        .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "SafeListErrorNotifications")
                                        .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " Safe List related notifications channel")
                                        .setChannelDescription("SSN state tracking channel.")
                                        .setChannelImportance(4)
                                        .build();
                                NotificationsManager.showNotification(context, safeListErrorNotification);
                            }
                            if (listener != null) {
                                listener.onAlarmSafeListEmpty();
                            }
                        }

                        @Override
                        public void onAlarmFailed() {
                            // Clears the active flag so a retry is not blocked by isAlertAGo.
                            Tools.getSharedPreferences(context).deactivateAlert();
                            if (KatanaApp.isAppInForeground && context instanceof Activity) {
                                ErrorDialog.ShowEditDialog(context.getString(R.string.title_alert_issue), context.getString(R.string.content_alert_issue), null, context.getString(R.string.ok), null, context);
                            } else {
                                Notification generalErrorNotification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                                        .setContentTitle(context.getString(R.string.title_alert_issue))
                                        .setContentText(context.getString(R.string.content_alert_issue))
                                        .setPriority(1)
                                        .setBigTextStyle(context.getString(R.string.content_alert_issue))
                                        .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                                        .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                                        .setChannelDescription("General error state tracking channel.")
                                        .setChannelImportance(4)
                                        .build();
                                NotificationsManager.showNotification(context, generalErrorNotification);
                            }
                            if (listener != null) {
                                listener.onAlarmFailed();
                            }
                        }
                    });
                } else {
                    //alert is not a go, so we check whether we need to escalate to Panic
                    if (Tools.getSharedPreferences(context).getCustomBoolean("escalete_alarm") && Tools.getSharedPreferences(context).getCustomInt("ActiveAlarmType") != Const.DbConsts.ALARM_PANIC) {
                        //try to escalate alert to panic
                        FirebaseWrapper.escalatePanicAlarm(Tools.getSharedPreferences(context).getCustomString("ActiveAlarmId"), activationSource, context, new FirebaseWrapper.EscalatePanicAlarm() {
                            @Override
                            public void onAlarmEscalated() {
                                // Storing panic as the active type makes the next isAlertAGo call
                                // return false without escalating, and it also drives the
                                // notification titles below.
                                Tools.getSharedPreferences(context).setCustomInt("ActiveAlarmType", Const.DbConsts.ALARM_PANIC);
                                // alarmType is the requested type, which is panic on this path
                                // because isAlertAGo sets escalete_alarm only for a panic request,
                                // so panic audio starts.
                                activateSound(context, alarmType);

                                Timber.d("KatanaAlert: Alarm has been escalated");

                                //since the Alarm is escalated, we need to decide whether to send a broadcast, or create a notification for the Alarm
                                if (!KatanaApp.isAppInForeground) {
                                    // Reads the type just stored, so the notification shows panic
                                    // texts.
                                    showAlertNotification(context, Tools.getSharedPreferences(context).getCustomInt("ActiveAlarmType"));
                                } else {
                                    // In the foreground the escalation is reported by a local
                                    // broadcast and by a listener call. No new alarm was created,
                                    // so the stored ids of the existing alert are passed.
                                    Intent escalatedPanicAlarmBroadcastIntent = new Intent("escalated_panic_alarm");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(escalatedPanicAlarmBroadcastIntent);
                                    listener.onAlarmActivated(Tools.getSharedPreferences(context).getCustomString("ActiveAlarmId"), Tools.getSharedPreferences(context).getCustomString("ActiveAlarmResponseId"));
                                }
                                // display notification about the alert being sent to the contact center
                                Observable.fromCallable(() -> {
                                    // Same delayed contact-center notification as after a new
                                    // alert, sleeping on the io scheduler.
                                    Thread.sleep(2 * 1000);
                                    if (!KatanaApp.isAppInForeground) {
                                        showContactCenterNotification(context, Tools.getSharedPreferences(context).getCustomInt("ActiveAlarmType"));
                                    }
                                    return false;
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe();
                            }

                            @Override
                            public void onAlarmEscalationError() {
                                // On escalation failure the existing silent alert's stored state
                                // is kept as it was.
                                listener.onAlarmFailed();
                            }
                        });
                    } else {
                        // Reached when isAlertAGo returned false without asking for escalation.
                        // Example: a silent alert is active and another silent one is requested,
                        // or any request is made while a panic or walk-with-me alert is active.
                        if (listener != null) {
                            listener.onAlarmFailed();
                        }
                    }
                }
            }

            @Override
            public void onProfileFailed() {
                // A failed profile load ends the flow before any alert state is written.
                if (listener != null) {
                    listener.onAlarmFailed();
                }
            }
        });
    }

    /**
     * Posts the ongoing-alert notification under ALERT_ID with type-specific title and text. An
     * unknown type posts a notification with empty strings.
     */
    private static void showAlertNotification(Context context, int alarmType) {
        String title = "";
        String content = "";
        String bigText = "";

        switch (alarmType) {
            case Const.DbConsts.ALARM_SILENT:
                title = context.getString(R.string.title_alert_silent);
                content = context.getString(R.string.content_alert_silent);
                bigText = context.getString(R.string.content_alert_silent);
                break;
            case Const.DbConsts.ALARM_PANIC:
                title = context.getString(R.string.title_alert_panic);
                content = context.getString(R.string.content_alert_panic);
                bigText = context.getString(R.string.content_alert_panic);
                break;
            case Const.DbConsts.ALARM_WALK_W_ME:
                title = context.getString(R.string.notification_title_walk_with_me);
                content = context.getString(R.string.notification_content_walk_with_me);
                bigText = context.getString(R.string.notification_content_walk_with_me);
                break;
        }

        // The content text and the big text are the same string for each type.
        Notification alertNotification = new Notification.Builder(Const.Notifications.ALERT_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(1)
                .setBigTextStyle(bigText)
                .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "AlertNotifications")
                .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " alert related notifications channel")
                .setChannelDescription("Alert channel.")
                .setChannelImportance(4)
                .build();

        NotificationsManager.showNotification(context, alertNotification);
    }

    /**
     * Posts the notice that the alert reached the contact center under CENTER_ID, which
     * cancelAlert removes. Only the title depends on the type.
     */
    private static void showContactCenterNotification(Context context, int alarmType) {
        String title = "";

        switch (alarmType) {
            case Const.DbConsts.ALARM_SILENT:
                title = context.getString(R.string.title_alert_silent);
                break;
            case Const.DbConsts.ALARM_PANIC:
                title = context.getString(R.string.title_alert_panic);
                break;
            case Const.DbConsts.ALARM_WALK_W_ME:
                title = context.getString(R.string.notification_title_walk_with_me);
                break;
        }

        Notification alertNotification = new Notification.Builder(Const.Notifications.CENTER_ID)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.contact_center_notified))
                .setPriority(1)
                .setBigTextStyle(context.getString(R.string.contact_center_notified))
                .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "AlertNotificationsCenter")
                .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " alert related notifications center channel")
                .setChannelDescription("Alert center channel.")
                .setChannelImportance(4)
                .build();

        NotificationsManager.showNotification(context, alertNotification);
    }

    /**
     * Decides whether a new alarm should be sent. Returns true when no alert is active, when the
     * active one started more than 5 hours ago, or when the stored type matches none of the three
     * known types. As a side effect it leaves escalete_alarm true only for a panic request while a
     * silent alert is active.
     */
    private static boolean isAlertAGo(final Context context, final int alarmType) {
        // Cleared first so that a true value left by an earlier call cannot trigger escalation for
        // this request.
        Tools.getSharedPreferences(context).setCustomBoolean("escalete_alarm", false);
        // isAlertActive reflects the flag set by activateAlert() before sending, and cleared by
        // deactivateAlert() on cancel, empty safe list or failure.
        if (Tools.getSharedPreferences(context).isAlertActive()) {
            //there is an existing alert
            final int existingAlertType = Tools.getSharedPreferences(context).getCustomInt("ActiveAlarmType");
            // Worked example: stored 1,000,000 and now 19,000,001 gives a difference of
            // 18,000,001, which is above 18,000,000, so a new alert is created. A difference of
            // exactly 18,000,000 does not count.
            final long existingAlertLocalTimestamp = Tools.getSharedPreferences(context).getCustomLong("ActiveAlarmLocalTimestamp");
            //check if should proceed with a new alert creation
            final long current_timestamp = System.currentTimeMillis();

            //should create a new alert if previous alert started more than 5 hrs ago
            //5hrs * 60 mins * 60 secs * 1000 milliseconds = 18000000
            if (current_timestamp - existingAlertLocalTimestamp > 18000000) {
                //log the fact that an alert is being activated for real
                KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - NEW ALERT!");
                // The time check runs before the type checks, so even an old panic alert is
                // replaced by a new one.
                return true;
            }

            //there is an active panic alert
            if (Const.DbConsts.ALARM_PANIC == existingAlertType) {
                //don't create a new alarm instance, it's a waste of system resources
                KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - Alert already active.");
                // Any request, even a silent one, is refused while a recent panic alert is active.
                return false;
            } else if (Const.DbConsts.ALARM_SILENT == existingAlertType) {
                //there is an active silent alert
                //don't create a new alert
                if (existingAlertType == alarmType) {
                    // A repeated silent request only logs; escalete_alarm stays false, so the
                    // caller reports a failure.
                    KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - Alert already active.");
                    //check if needs to be escalated
                } else if (Const.DbConsts.ALARM_PANIC == alarmType) {
                    // Panic over silent is not sent as a new alarm. Setting escalete_alarm makes
                    // handleAlertCreation escalate the existing alarm instead.
                    KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - NEW ALERT!");
                    Tools.getSharedPreferences(context).setCustomBoolean("escalete_alarm", true);
                }
                //send this info to the callback in case it needs to escalate
                return false;
            } else if (Const.DbConsts.ALARM_WALK_W_ME == existingAlertType) {
                //don't create a new alarm instance, as it's already active
                KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert- Walk with me already activated");
                // Every request is refused while a recent walk-with-me alert is active.
                return false;
            }
        }

        // Reached when no alert is active or the stored type is none of the three known types.
        KatanaLogger.log(KatanaLogger.Type.INFO, "KatanaAlert - NEW ALERT!");
        return true;
    }

    /**
     * Cancels the current alert. It removes three notifications, detaches the listener for the
     * stored alarm id, and asks FirebaseWrapper to cancel. Only onAlarmCanceled and onAlarmFailed
     * are forwarded; the activated and empty-safe-list callbacks do nothing here.
     */
    public static void cancelAlert(final FirebaseWrapper.AlarmEvents listener, final Activity activity) {
        //check if other notifications are present, and remove them
        if (NotificationsManager.isNotificationVisible(activity, Const.Notifications.OUTSIDE_US_ERROR_ID)) {
            // Each removal is guarded by a visibility check, so ids that are not on screen are
            // skipped.
            NotificationsManager.removeNotification(activity, Const.Notifications.OUTSIDE_US_ERROR_ID);
        }
        if (NotificationsManager.isNotificationVisible(activity, Const.Notifications.CENTER_ID)) {
            NotificationsManager.removeNotification(activity, Const.Notifications.CENTER_ID);
        }
        if (NotificationsManager.isNotificationVisible(activity, Const.Notifications.ALARM_ON_ISSUE)) {
            // ALARM_ON_ISSUE is the 30-minute reminder posted by showAlarmOnNotification; the
            // reminder timer itself is stopped separately through dispose().
            NotificationsManager.removeNotification(activity, Const.Notifications.ALARM_ON_ISSUE);
        }


        // Reads ActiveAlarmId from preferences before the cancel request is made.
        FirebaseWrapper.removeActiveAlarmIdListener(Tools.getSharedPreferences(activity).getCustomString("ActiveAlarmId"));

        FirebaseWrapper.cancelAlarm(new FirebaseWrapper.AlarmEvents() {
            @Override
            public void onAlarmCanceled() {
                if (listener != null) {
                    listener.onAlarmCanceled();
                }
            }

            @Override
            public void onAlarmActivated(String alarmId, String responseId) {

            }

            @Override
            public void onAlarmSafeListEmpty() {

            }

            @Override
            public void onAlarmFailed() {
                // Only the foreground flag is checked here, because the parameter is already an
                // Activity.
                if (KatanaApp.isAppInForeground) {
                    ErrorDialog.ShowEditDialog(activity.getString(R.string.title_alert_issue), activity.getString(R.string.alert_issue_canceled_issue), null, activity.getString(R.string.ok), null, activity);
                } else {
                    Notification generalErrorNotification = new Notification.Builder(Const.Notifications.GENERAL_ERROR_ID)
                            .setContentTitle(activity.getString(R.string.title_alert_issue))
                            .setContentText(activity.getString(R.string.alert_issue_canceled_issue))
                            .setPriority(1)
                            .setBigTextStyle(activity.getString(R.string.alert_issue_canceled_issue))
                            .setChannelID(activity.getString(R.string.KATANA_APP_NAME) + "GeneralErrorNotifications")
                            .setChannelName(activity.getString(R.string.KATANA_APP_NAME) + " general error related notifications channel")
                            .setChannelDescription("General error state tracking channel.")
                            .setChannelImportance(4)
                            .build();
                    NotificationsManager.showNotification(activity, generalErrorNotification);
                }
                if (listener != null) {
                    // After a failed cancel, the listener is told the alarm failed, not that it
                    // was cancelled.
                    listener.onAlarmFailed();
                }

            }
        }, activity);
    }

    /**
     * Waits 30 minutes on the io scheduler and then posts the alarm-on reminder. The subscription
     * is stored in the static disposable, so dispose() can cancel a pending reminder, and a newer
     * call overwrites the reference to an older one.
     */
    private static void setAlarmNotificationTimeout(Context context, String title) {
        disposable = Completable.
                timer(30, TimeUnit.MINUTES).
                andThen(showAlarmOnNotification(context, title))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * The body runs only when subscribed, which here is after the timer fires. If an
     * ALARM_ON_ISSUE notification is already visible, it posts nothing.
     */
    private static Completable showAlarmOnNotification(final Context context, String title) {
         return Completable.create(emitter -> {
             if (!NotificationsManager.isNotificationVisible(context, Const.Notifications.ALARM_ON_ISSUE)) {
                 Notification alarmOnNotification = new Notification.Builder(Const.Notifications.ALARM_ON_ISSUE)
                         .setContentTitle(title)
                         .setContentText(context.getString(R.string.alarm_on_notification_text))
                         .setPriority(1)
                         .setBigTextStyle(context.getString(R.string.alarm_on_notification_text))
                         .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "AlarmOnNotifications")
                         .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " Alarm on related notifications channel")
                         .setChannelDescription("Alarm on services state tracking channel.")
                         .setChannelImportance(4)
                         .build();

                 NotificationsManager.showNotification(context, alarmOnNotification);
             }
             // Disposes the stored timer subscription once the reminder has been handled.
             disposable.dispose();
         });
    }

    /**
     * The null and isDisposed checks let this be called before any timer was started or after the
     * reminder already ran.
     */
    public static void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Plays sound only for panic; every other type returns at once. With settings present it plays
     * the chosen sound file from internal storage. With null settings, or when the settings read
     * fails, it falls back to the no-argument startAudioAlarm().
     */
    private static void activateSound(final Context context, final int alarmType) {
        if (Const.DbConsts.ALARM_PANIC == alarmType) {
            new UserSettingsRepo(context).getUserSettings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<UserSettingsEntity>() {
                        @Override
                        public void onSuccess(UserSettingsEntity settings) {
                            if (settings != null) {
                                KatanaAudioManager
                                        .getInstance(context)
                                        .startAudioAlarm(
                                                Tools.getAlarmSoundPathFromInternalStorage(
                                                        context,
                                                        settings.getAudible_sound()
                                                ),
                                                false
                                        );
                            } else {
                                KatanaAudioManager.getInstance(context).startAudioAlarm();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);
                            KatanaAudioManager.getInstance(context).startAudioAlarm();
                        }
                    });
        }
    }
}
