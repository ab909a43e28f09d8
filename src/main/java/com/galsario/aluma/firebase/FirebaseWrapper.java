/*
 * Wraps Firebase Realtime Database, Firebase Storage and Retrofit calls for the signed-in user:
 * alarms, safe-list contacts, the profile, paired devices, status and location, avatars, and
 * battery and device logs. Alarm activation runs sendAlarm, then createAlarm, then finalizeAlarm.
 * createAlarm makes one multi-path write of the user's alarm pointer, the alarm and its response
 * node. finalizeAlarm attaches two shared singleton watchers, writes tracking and history, and
 * asks the server to send the alarm. The alarm watcher keeps the latest AlarmEvents callback; when
 * the alarm's active flag turns 0 it detaches both watchers and runs cancelAlarm. Most paths sit
 * under users/<uid> of FirebaseAuth's current user, and results come back through the small
 * callback interfaces declared here.
 */
package com.galsario.aluma.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.KatanaApp;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseApiResponse;
import com.galsario.aluma.models.firebase.AdditionalUserData;
import com.galsario.aluma.models.firebase.Alarm;
import com.galsario.aluma.models.firebase.AlarmFire;
import com.galsario.aluma.models.firebase.AlarmResponse;
import com.galsario.aluma.models.firebase.Battery;
import com.galsario.aluma.models.firebase.BatteryFire;
import com.galsario.aluma.models.firebase.BatteryInfo;
import com.galsario.aluma.models.firebase.DevicesFire;
import com.galsario.aluma.models.firebase.KatanaDevice;
import com.galsario.aluma.models.firebase.LocationFire;
import com.galsario.aluma.models.firebase.LocationInfo;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.SafeListUserResponse;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.models.firebase.UserStatus;
import com.galsario.aluma.networking.CustomResponse;
import com.galsario.aluma.networking.EmptyCallback;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.DeserializeOldUser;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.ToolsImage;
import com.galsario.aluma.utils.managers.notification.Notification;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Only static methods and nested types, with no instance fields; the only shared state is held by
 * the two nested singleton listeners at the end.
 */
public class FirebaseWrapper {

    /**
     * Reads alarms/<alarmId> once. A null or empty id returns before anything is attached, so the
     * caller's listener is then never called at all.
     */
    public static void getAlarm(String alarmId, ValueEventListener eventListener) {
        if (TextUtils.isEmpty(alarmId)) return;
        Timber.d("alarmId: %s", alarmId);
        FirebaseDatabase.getInstance().getReference().child("alarms")
                .child(alarmId)
                .addListenerForSingleValueEvent(eventListener);
    }

    /**
     * Entry point for raising an alarm. With no signed-in user it returns at once without calling
     * the listener. The location check below only warns: whether or not location is good,
     * execution falls through to the safe-list check and to alarm creation.
     */
    public static void sendAlarm(final User userPassed, final int alarmType, final int activationSource, final Context context,
                                 final AlarmEvents listener) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        if (!Tools.getSharedPreferences(context).isLocationGood()) {
            // A dialog needs a visible screen, so in the background the warning is posted as a
            // notification instead; the visibility check keeps repeated alarms from stacking
            // several copies under the same LOCATION_ID.
            if (!KatanaApp.isAppInForeground) {
                if (!NotificationsManager.isNotificationVisible(context, Const.Notifications.LOCATION_ID)) {
                    NotificationsManager.showNotification(context,
                            new Notification.Builder(Const.Notifications.LOCATION_ID)
                                    .setContentTitle(context.getString(R.string.title_alert_location))
                                    .setContentText(context.getString(R.string.content_alert_location))
                                    .setPriority(1)
                                    .setBigTextStyle(context.getString(R.string.content_alert_location))
                                    .setChannelID(context.getString(R.string.KATANA_APP_NAME) + "LocationNotifications")
                                    .setChannelName(context.getString(R.string.KATANA_APP_NAME) + " location related notifications channel")
                                    .setChannelDescription("Location services state tracking channel.")
                                    .setChannelImportance(4)
                                    .build());
                }
            } else {
                // In the foreground the warning is a two-button dialog: the top (cancel) button
                // does nothing, and the bottom (enable) button opens the system location settings.
                ErrorDialog.ShowEditDialog(context.getString(R.string.error_warning),
                        context.getString(R.string.content_alert_location_disabled),
                        context.getString(R.string.cancel),
                        context.getString(R.string.enable),
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {
                            }

                            @Override
                            public void onBottomButtonClick() {
                                // startActivityForResult exists only on an Activity, so with any
                                // other Context the button just closes the dialog; the result
                                // arrives in that activity's onActivityResult with
                                // GPS_ACTIVITY_RESULT as its request code.
                                if (context instanceof Activity)
                                    ((Activity) context).startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), Const.IntentData.GPS_ACTIVITY_RESULT);
                            }
                        }, context);
            }
        }

        // ServerValue.TIMESTAMP is a placeholder map that the database replaces with its own clock
        // when written; the same map is reused for the alarm, the history entry and every response
        // entry, so all of them carry server time rather than phone time.
        final Map timestampCreated = ServerValue.TIMESTAMP;
        // push().getKey() makes a unique, time-ordered key on the device without writing anything;
        // both ids are reserved before any write so each node can point at the other within the
        // single update in createAlarm.
        final String alarmId = FirebaseDatabase.getInstance().getReference().child("alarms").push().getKey();
        final String alarmResponseId = FirebaseDatabase.getInstance().getReference().child("alarms_responses").push().getKey();

        final User user = userPassed;
        // With no user or an empty safe list nothing is written and the reserved keys are just
        // dropped. The listener hears onAlarmSafeListEmpty; with a null listener the method
        // returns silently.
        if (user == null || user.safe_list == null || user.getSafeListUsers().isEmpty()) {
            if (listener != null) {
                MixpanelManager.AlarmEvents.alarmActivationStepError("alarm_error_safe_list_empty");
                listener.onAlarmSafeListEmpty();
            }
            return;
        }
        // Sets the field on the caller's own User object. setLocationTracking later builds its
        // alarms/ and tracking/ paths from this field, so it must be set before createAlarm runs.
        user.active_alarm_id = alarmId;
        createAlarm(alarmType, timestampCreated, alarmId, alarmResponseId, user, activationSource, context, listener);
    }

    /**
     * Builds three shapes of the same alarm: Alarm for alarms/<id>, AlarmFire for the user's
     * history, and AlarmResponse with one slot per safe-list contact. Only the first and third are
     * written here; AlarmFire goes on to finalizeAlarm.
     */
    private static void createAlarm(int alarmType, Map timestamp, String alarmId, String alarmResponseId, User user, int activationSource, Context context, final AlarmEvents listener) {
        Alarm alarm = new Alarm();
        alarm.alarm_id = alarmId;
        alarm.activation_source = Tools.alarmSource(activationSource);
        alarm.user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        alarm.type = alarmType;
        alarm.setAdjustedActive(1);
        alarm.setCreated_at_map(timestamp);
        alarm.alarm_response_id = alarmResponseId;
        // Starts false; escalatePanicAlarm later sets did_escalate to true in the history copy.
        alarm.did_escalate = false;
        Map alarmToUpdate = alarm.toMap();

        // activation_source is a list here, unlike the single string on Alarm, so
        // escalatePanicAlarm can append the escalation source to the first one. This object gets
        // its tracking_node_id in setLocationTracking before it is stored.
        AlarmFire alarmFire = new AlarmFire();
        alarmFire.alarm_id = alarmId;
        List<String> activationSourceList = new ArrayList<>();
        activationSourceList.add(Tools.alarmSource(activationSource));
        alarmFire.activation_source = activationSourceList;
        alarmFire.alarm_type = alarmType;
        alarmFire.setCreated_at_map(timestamp);
        alarmFire.alarm_responses_node_id = alarmResponseId;
        alarmFire.did_escalate = false;

        AlarmResponse alarmResponse = new AlarmResponse();
        alarmResponse.alarm_id = alarmId;
        alarmResponse.safe_list_user_response = new ArrayList<>();
        // One response slot per contact, with the contact's position in getSafeListUsers() as its
        // id; for example three contacts give slots 0, 1 and 2, each starting as RESPONSE_NOTHING,
        // so the order of that list links a slot to its contact.
        for (int i = 0; i < user.getSafeListUsers().size(); i++) {
            SafeListUserResponse safeListUserResponse = new SafeListUserResponse();
            safeListUserResponse.setCreated_at_map(timestamp);
            safeListUserResponse.safe_list_user_id = i;
            safeListUserResponse.response_type = Const.DbConsts.RESPONSE_NOTHING;
            alarmResponse.safe_list_user_response.add(safeListUserResponse);
        }
        Map alarmResponseToUpdate = alarmResponse.toMap();

        // One updateChildren at the database root with full paths applies all three writes
        // together: the user's active_alarm_id, the alarm and its response node either all land or
        // none do.
        final String baseUserAlarmIdNode = "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map activeAlarmMap = new HashMap<>();
        activeAlarmMap.put(baseUserAlarmIdNode + "/active_alarm_id", alarmId);
        activeAlarmMap.put("alarms/" + alarmId, alarmToUpdate);
        activeAlarmMap.put("alarms_responses/" + alarmResponseId, alarmResponseToUpdate);
        // finalizeAlarm runs only after the server confirms the write. On failure nothing further
        // happens, and the listener, when present, hears onAlarmFailed.
        FirebaseDatabase.getInstance().getReference().updateChildren(activeAlarmMap).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                finalizeAlarm(user, alarmFire, alarmId, alarmResponseId, activationSource, context, listener);
            } else {
                if (listener != null) {
                    MixpanelManager.AlarmEvents.alarmActivationStepError("alarm_add_error");
                    listener.onAlarmFailed();
                }
            }
        });
    }

    /**
     * Attaches the alarm watcher and the responses watcher, hands this call's listener to the
     * shared alarm watcher, starts tracking and history, then calls the server. Because the
     * watcher is a singleton, its AlarmEvents is replaced here, so only the most recent
     * activation's listener hears a later deactivation.
     */
    private static void finalizeAlarm(User user, AlarmFire alarmFire, String alarmId, String alarmResponseId, int activationSource, Context context, final AlarmEvents listener) {
        Timber.d("alarmId: %s", alarmId);
        addActiveAlarmIdListener(alarmId);
        AlarmIdValueEventListener.getInstance().setListener(listener);
        addWatchSafeListResponses(alarmResponseId);
        // Not awaited: the tracking write and the history write run alongside the server request
        // below.
        setLocationTracking(user, alarmFire);

        // The server request goes out only after the Firebase nodes exist, so the server can read
        // the alarm by id. onAlarmActivated is reported only on an HTTP success.
        RetrofitClient.getClient().sendAlarm(alarmId, activationSource).enqueue(new CustomResponse<BaseApiResponse>(context, context instanceof Activity) {
            @Override
            public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                super.onCustomSuccess(call, response);
                MixpanelManager.AlarmEvents.alarmActivationStepSuccessful("alarm_finalize_success");
                if (listener != null) {
                    try {
                        // The progress indicator is hidden only when the context is a
                        // BaseActivity; any exception from hiding it is swallowed so it cannot
                        // stop the success callback.
                        if (context instanceof BaseActivity) ((BaseActivity) context).hideProgress();
                    } catch (Exception ignored) {
                    }
                    listener.onAlarmActivated(alarmId, alarmResponseId);
                }
            }

            @Override
            public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                super.onCustomFailed(call, response);
                MixpanelManager.AlarmEvents.alarmActivationStepError("alarm_finalize_error");
                if (response != null) {
                    // HTTP code and message are logged only when a response object exists; a
                    // failure without one gets just the analytics event.
                    RollbarLogger.logHTTPErrorEvent(RollbarLogger.RollbarEvent.ALARM_ACTIVATION_ERROR, response.code(), response.message());
                }
                try {
                    if (context instanceof BaseActivity) ((BaseActivity) context).hideProgress();
                } catch (Exception ignored) {
                }
                if (listener != null) listener.onAlarmFailed();
            }
        });
    }

    /**
     * This reads the user node once and, unless it already holds no active alarm, resets the
     * active alarm pointer, marks the alarm inactive, stamps the history entry and notifies the
     * server. None of these writes is awaited; the listener is told the alarm was canceled as soon
     * as they are issued.
     */
    public static void cancelAlarm(final AlarmEvents listener, final Context context) {
        // Reads the whole user node once to find which alarm is active before changing anything.
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MixpanelManager.AlarmEvents.alarmDeactivationStepSuccessful("alarm_deactivate_get_user_success");
                        User user = dataSnapshot.getValue(User.class);
                        final String oldActiveAlarmId = user.active_alarm_id;
                        // The string "0" is the marker for no active alarm, and it is the value
                        // this method writes below. Finding it means there is nothing to undo, so
                        // the listener is told the alarm is canceled and nothing is written.
                        if (String.valueOf(0).equals(oldActiveAlarmId)) {
                            if (listener != null) listener.onAlarmCanceled();
                            return;
                        }
                        // Clears the user's active alarm pointer through a merge, leaving the rest
                        // of the user node in place.
                        User userToUpdate = new User();
                        userToUpdate.active_alarm_id = String.valueOf(0);
                        FirebaseDatabase.getInstance().getReference().child("users")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .updateChildren(userToUpdate.toMap());

                        Alarm alarm = new Alarm();
                        alarm.setAdjustedActive(0);

                        // This flip to 0 is what AlarmIdValueEventListener watches. When it sees
                        // active 0 it detaches both watchers and calls cancelAlarm again with a
                        // null listener; that pass stops early if it reads active_alarm_id as "0",
                        // which the write above sets.
                        FirebaseDatabase.getInstance().getReference().child("alarms")
                                .child(user.active_alarm_id)
                                .child("active")
                                .setValue(0);

                        // Stamps server time on the history entry that addAlarmToHistory created
                        // under the same alarm id, merging so the rest of the entry is kept.
                        Map update = new HashMap();
                        update.put("terminated_timestamp", ServerValue.TIMESTAMP);
                        FirebaseDatabase.getInstance().getReference().child("users")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .child("alarm_history")
                                .child(oldActiveAlarmId)
                                .updateChildren(update);

                        // Tells the server the user is OK. Both callbacks only defer to
                        // CustomResponse, and the outcome never reaches the listener, which is
                        // told right after this request is queued.
                        RetrofitClient.getClient().sendIAmOK(oldActiveAlarmId).enqueue(new CustomResponse<BaseApiResponse>(context, false) {
                            @Override
                            public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                super.onCustomSuccess(call, response);
                            }

                            @Override
                            public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                super.onCustomFailed(call, response);
                            }
                        });

                        // Only a caller-supplied listener triggers the deactivation analytics
                        // event; the singleton's internal call passes null, so neither the event
                        // nor a callback happens then.
                        if (listener != null) {
                            MixpanelManager.AlarmEvents.userDeactivatedAlarm();
                            listener.onAlarmCanceled();
                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed read means none of the writes above were made, and the listener
                        // hears onAlarmFailed instead of a cancel.
                        if (listener != null) {
                            MixpanelManager.AlarmEvents.alarmDeactivationStepError("alarm_deactivation_error");
                            listener.onAlarmFailed();
                        }
                    }
                });

    }

    /**
     * Attaches the shared singleton as a lasting listener on alarms/<alarmId>, so it runs on the
     * first read and on every later change of that node until it is removed.
     */
    public static void addActiveAlarmIdListener(String alarmId) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** alarm LISTENER ADD ***");

        FirebaseDatabase.getInstance().getReference().child("alarms")
                .child(alarmId)
                .addValueEventListener(AlarmIdValueEventListener.getInstance());
    }

    /**
     * Detaching needs both the same path and the same listener instance; using the singleton
     * guarantees the instance, so the alarm id passed must match the one passed to
     * addActiveAlarmIdListener.
     */
    public static void removeActiveAlarmIdListener(String alarmId) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** alarm LISTENER REMOVE ***");

        FirebaseDatabase.getInstance().getReference().child("alarms")
                .child(alarmId)
                .removeEventListener(AlarmIdValueEventListener.getInstance());
    }

    /**
     * Attaches the responses singleton to alarms_responses/<alarmResponseId>. An empty id returns
     * without attaching, so no response broadcasts will follow.
     */
    public static void addWatchSafeListResponses(String alarmResponseId) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - addWatchSafeListResponses(String alarmResponseId). alarmResponseId: " + alarmResponseId);
        if (TextUtils.isEmpty(alarmResponseId)) return;
        FirebaseDatabase.getInstance().getReference().child("alarms_responses")
                .child(alarmResponseId)
                .addValueEventListener(SafeListResponsesValueEventListener.getInstance());
    }

    /**
     * Called only from AlarmIdValueEventListener once the alarm turns inactive; it mirrors
     * addWatchSafeListResponses and likewise ignores an empty id.
     */
    private static void removeWatchSafeListResponses(String alarmResponseId) {
        if (TextUtils.isEmpty(alarmResponseId)) return;
        FirebaseDatabase.getInstance().getReference().child("alarms_responses")
                .child(alarmResponseId)
                .removeEventListener(SafeListResponsesValueEventListener.getInstance());
    }

    /**
     * The alarm type is switched to panic first and not awaited; the history read and the server
     * request follow independently, so an error reported later does not undo this type change.
     */
    public static void escalatePanicAlarm(String alarmId, int activationSource, Context context, final EscalatePanicAlarm listener) {
        FirebaseDatabase.getInstance().getReference().child("alarms")
                .child(alarmId)
                .child("type")
                .setValue(Integer.valueOf(Const.DbConsts.ALARM_PANIC));

        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("alarm_history")
                .child(alarmId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A missing history entry maps to null, for example when addAlarmToHistory
                        // never completed; the escalation then reports an error without touching
                        // the history or calling the server.
                        AlarmFire alarmFire = dataSnapshot.getValue(AlarmFire.class);
                        if (alarmFire == null) {
                            if (listener != null) {
                                listener.onAlarmEscalationError();
                            }
                            return;
                        }
                        // Appends the escalation source to the list read from history, so a
                        // one-item list becomes two items in activation order; the whole list is
                        // then written back through the merge below.
                        List<String> activationSources = alarmFire.activation_source;
                        activationSources.add(Tools.alarmSource(activationSource));

                        Map update = new HashMap();

                        update.put("did_escalate", true);
                        update.put("activation_source", activationSources);
                        FirebaseDatabase.getInstance().getReference().child("users")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .child("alarm_history")
                                .child(alarmId)
                                .updateChildren(update);

                        // Reuses the activation endpoint with the same alarm id and the new
                        // source. The success analytics event takes its alarm id from the shared
                        // preference "ActiveAlarmId" rather than from the alarmId parameter.
                        RetrofitClient.getClient().sendAlarm(alarmId, activationSource).enqueue(new CustomResponse<BaseApiResponse>(context, context instanceof Activity) {
                            @Override
                            public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                super.onCustomSuccess(call, response);
                                MixpanelManager.AlarmEvents.onAlarmEscalated(Tools.getSharedPreferences(context).getCustomString("ActiveAlarmId"));

                                if (listener != null) {
                                    listener.onAlarmEscalated();
                                }
                            }

                            @Override
                            public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                super.onCustomFailed(call, response);
                                MixpanelManager.AlarmEvents.alarmActivationStepError("alarm_escalate_error");
                                if (response != null) {
                                    RollbarLogger.logHTTPErrorEvent(RollbarLogger.RollbarEvent.ALARM_ACTIVATION_ERROR, response.code(), response.message());
                                }

                                if (listener != null) {
                                    listener.onAlarmEscalationError();
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (listener != null) {
                            listener.onAlarmEscalationError();
                        }
                    }
                });
    }

    /**
     * onAlarmCanceled can arrive from cancelAlarm or from AlarmIdValueEventListener when it sees
     * the alarm's active flag reach 0.
     */
    public interface AlarmEvents {
        void onAlarmActivated(String alarmId, String alarmResponseId);

        void onAlarmFailed();

        void onAlarmCanceled();

        void onAlarmSafeListEmpty();
    }

    /**
     * Callbacks for escalatePanicAlarm; an error can come from a failed history read, a missing
     * history entry or a failed server request.
     */
    public interface EscalatePanicAlarm {

        void onAlarmEscalated();

        void onAlarmEscalationError();
    }

    /**
     * Removes users/<uid>/device_data; does nothing when no user is signed in, and the result is
     * not observed.
     */
    public static void deleteDeviceDataNode() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("device_data")
                .removeValue();
    }

    /**
     * Removes users/<uid>/battery_info; migrateBatteryinfo calls it once the copy into my_devices
     * has succeeded.
     */
    public static void deleteBatteryInfoNode() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("battery_info")
                .removeValue();
    }

    /**
     * Moves battery_info into my_devices/<macDeviceName> through a KatanaDevice holding only that
     * info. The old node is removed only after the merge succeeds, so a failed copy leaves the
     * data where it was. A cancelled read does nothing.
     */
    public static void migrateBatteryinfo(final String macDeviceName) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("battery_info")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        BatteryInfo batteryInfo = dataSnapshot.getValue(BatteryInfo.class);
                        KatanaDevice device = new KatanaDevice();
                        device.battery_info = batteryInfo;
                        FirebaseDatabase.getInstance().getReference().child("users")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .child("my_devices")
                                .child(macDeviceName)
                                .updateChildren(device.toMap())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            FirebaseWrapper.deleteBatteryInfoNode();

                                        }
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Merges the contact's fields into safe_list/<localId>; keys missing from toMap() keep their
     * stored values. The caller's listeners are attached directly to the write task.
     */
    public static void updateMySafeList(final SafeListUser safeListUser, OnSuccessListener<Void> successListener, OnFailureListener onFailureListener) {
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("safe_list")
                .child(safeListUser.getLocalId())
                .updateChildren(safeListUser.toMap())
                .addOnSuccessListener(successListener)
                .addOnFailureListener(onFailureListener);
    }

    public static void addMySafeList(final SafeListUser safeListUser, final String myName, final OnSafeListAdd listener, final BaseActivity activity) {
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("safe_list")
                .child(safeListUser.getLocalId())
                .push();

        // setValue replaces the whole contact node, unlike the merge in updateMySafeList, so a
        // contact added again under an existing local id loses any fields not in the new object.
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("safe_list")
                .child(safeListUser.getLocalId())
                .setValue(safeListUser)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MixpanelManager.SafeListEvents.SSNAddedToFirebase();

                        // After the database write, the server is told about the addition with
                        // ADD_USER; its result is not awaited, and the listener hears success as
                        // soon as the request is queued.
                        RetrofitClient.getClient().addRemoveSafeListUser(myName, safeListUser.full_name, safeListUser.mobile_number,
                                safeListUser.email, FirebaseAuth.getInstance().getCurrentUser().getUid(), safeListUser.getLocalId(),
                                Const.DbConsts.ADD_USER)
                                .enqueue(new CustomResponse<BaseApiResponse>(activity, false) {
                                    @Override
                                    public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                        super.onCustomSuccess(call, response);
                                    }

                                    @Override
                                    public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                        super.onCustomFailed(call, response);
                                    }
                                });
                        if (listener != null) listener.onSafeListAddSuccess();
                    }
                })
                .addOnFailureListener(e -> {
                    // When the database write fails the server is never contacted; the error is
                    // logged and the listener hears onSafeListAddFailed.
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SAFELIST_CONTACT_ERROR_ADDING_FIREBASE, e);
                    MixpanelManager.SafeListEvents.SSNAddedToFirebaseError(e.getMessage());
                    if (listener != null) listener.onSafeListAddFailed();
                });
    }


    public interface OnSafeListAdd {
        void onSafeListAddSuccess();

        void onSafeListAddFailed();
    }

    /**
     * Writing null removes safe_list/<userId>. The caller passes the contact's name, number and
     * email because the node is gone by the time the server is told with REMOVE_USER.
     */
    public static void deleteUserFromMySafeList(final String userId, final String myName, final String safeListUserName,
                                                final String safeListUserNumber, final String safeListUserEmail, final OnSafeListRemoval listener, final BaseActivity activity) {
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("safe_list")
                .child(userId)
                .setValue(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MixpanelManager.SafeListEvents.deleteSSNSuccess();
                        RetrofitClient.getClient().addRemoveSafeListUser(myName, safeListUserName, safeListUserNumber,
                                safeListUserEmail, FirebaseAuth.getInstance().getCurrentUser().getUid(), userId,
                                Const.DbConsts.REMOVE_USER)
                                .enqueue(new CustomResponse<BaseApiResponse>(activity, false) {
                                    @Override
                                    public void onCustomSuccess(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                        super.onCustomSuccess(call, response);
                                    }

                                    @Override
                                    public void onCustomFailed(Call<BaseApiResponse> call, Response<BaseApiResponse> response) {
                                        super.onCustomFailed(call, response);
                                    }
                                });
                        if (listener != null) listener.onSafeListRemoveSuccess();
                    }
                })
                .addOnFailureListener(e -> {
                    RollbarLogger.logErrorEvent(RollbarLogger.RollbarEvent.SAFELIST_CONTACT_ERROR_DELETING_FIREBASE, e);
                    MixpanelManager.SafeListEvents.deleteSSNError(e.getMessage());
                    if (listener != null) listener.onSafeListRemoveFailed();
                });
    }

    public interface OnSafeListRemoval {
        void onSafeListRemoveSuccess();

        void onSafeListRemoveFailed();
    }


    /**
     * Single read of alarms_responses/<alarmResponseId> for callers that want a snapshot rather
     * than the broadcasts from SafeListResponsesValueEventListener.
     */
    public static void getAlarmSafeListResponses(String alarmResponseId, ValueEventListener valueEventListener) {
        FirebaseDatabase.getInstance().getReference().child("alarms_responses")
                .child(alarmResponseId)
                .addListenerForSingleValueEvent(valueEventListener);
    }


    /**
     * keepSynced(true) keeps the user node mirrored in the local cache from then on, so later
     * reads of it, here and elsewhere, can be answered from that copy. No callback is called when
     * no user is signed in.
     */
    public static void getMyProfile(final MyProfileEvents listener) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).keepSynced(true);

        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User user;
                        try {
                            // The raw value is turned into JSON and parsed again with Gson so the
                            // DeserializeOldUser adapter can build the AdditionalUserData field. A
                            // missing node gives null, which Gson writes as "null" and reads back
                            // as null, leading to onProfileFailed.
                            Object obj = dataSnapshot.getValue();
                            // A root value that is not a map makes this cast throw; the catch
                            // below then returns without calling either callback.
                            HashMap<String, Object> map = (HashMap<String, Object>) obj;

                            Gson gson = new Gson();
                            String json = gson.toJson(map);

                            Gson deserializeOldUser = new GsonBuilder()
                                    .registerTypeAdapter(AdditionalUserData.class, new DeserializeOldUser())
                                    .create();
                            user = deserializeOldUser.fromJson(json, User.class);
                        } catch (DatabaseException | ClassCastException e) {
                            Timber.e(e, "There was an error fetching user data");
                            return;
                        }

                        if (user != null) {
                            // The safe list from Gson is replaced by one rebuilt from the
                            // snapshot, keeping only children with all-digit keys, each tagged
                            // with its key as local id; keys "0", "1" and "abc" give two contacts,
                            // "0" and "1". updateMySafeList and deleteUserFromMySafeList address
                            // contacts by that local id.
                            if (user.safe_list != null && user.getSafeListUsers().iterator().hasNext()) {
                                List<SafeListUser> deserializedSafeList = new ArrayList<>();
                                for (DataSnapshot child : dataSnapshot.child("safe_list").getChildren()) {
                                    if (TextUtils.isDigitsOnly(child.getKey()) && child.getKey() != null) {
                                        SafeListUser safeListUser = child.getValue(SafeListUser.class);
                                        safeListUser.setLocalId(child.getKey());
                                        deserializedSafeList.add(safeListUser);
                                    }
                                }
                                user.safe_list = deserializedSafeList;
                            }
                            if (listener != null) listener.onProfileSuccess(user);
                        } else {
                            if (listener != null) listener.onProfileFailed();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (listener != null) listener.onProfileFailed();
                    }
                });
    }

    public interface MyProfileEvents {
        void onProfileSuccess(User user);

        void onProfileFailed();
    }

    /**
     * Same as the full overload with no callbacks; the server is still told about the change after
     * a successful write.
     */
    public static void updateMyProfile(final User user) {
        updateMyProfile(user, null, null);
    }

    /**
     * Merges toMap() into users/<uid>. After a successful write the caller's listener runs first
     * and then the server is asked to refresh the account, with EmptyCallback discarding the
     * reply. With no signed-in user neither listener is called.
     */
    public static void updateMyProfile(final User user, OnSuccessListener<Void> listener, OnFailureListener failureListener) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(firebaseUser.getUid())
                .updateChildren(user.toMap())
                .addOnSuccessListener(success -> {
                    if (listener != null) listener.onSuccess(success);
                    RetrofitClient.getClient().updateAccount(firebaseUser.getUid()).enqueue(new EmptyCallback<>());
                })
                .addOnFailureListener(failureListener);
    }

    /**
     * An empty id reports an error, but a missing user returns silently. updated_at is added to
     * the caller's own map before the merge, so that map holds the timestamp placeholder
     * afterwards.
     */
    public static void updateKATANADevice(final String id, final Map<String, Object> device, final UpdateDeviceListener listener) {
        if (TextUtils.isEmpty(id)) {
            if (listener != null) listener.onDeviceUpdatingError();
            return;
        }
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;
        device.put("updated_at", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance()
                .getReference()
                .child("users")
                .child(firebaseUser.getUid())
                .child("my_devices")
                .child(id)
                .updateChildren(device)
                .addOnCompleteListener(task -> {
                    if (listener != null) {
                        if (task.isSuccessful()) listener.onDeviceUpdated();
                        else listener.onDeviceUpdatingError();
                    }
                });
    }

    public interface UpdateDeviceListener {
        void onDeviceUpdated();

        void onDeviceUpdatingError();
    }

    /**
     * A key fob keeps its id in major together with its alarm type; any other device keeps its id
     * in arc_id and the alarm type is dropped. For example id "123" as a paired key fob with type
     * 2 gives major "123", alarm_type 2 and device_type "katana_keyfob".
     */
    private static KatanaDevice createKATANADevice(String id, boolean isKeyFob, int alarmType, boolean isPaired) {
        KatanaDevice katanaDevice = new KatanaDevice();
        if (isKeyFob) {
            katanaDevice.major = id;
            katanaDevice.alarm_type = alarmType;
        } else {
            katanaDevice.arc_id = id;
        }
        katanaDevice.device_type = isKeyFob ? "katana_keyfob" : "katana_arc";
        katanaDevice.is_paired = isPaired;
        katanaDevice.setCreated_at_map(ServerValue.TIMESTAMP);
        katanaDevice.setUpdated_at_map(ServerValue.TIMESTAMP);

        return katanaDevice;
    }

    /**
     * An empty id fails at once. The local preference is updated before the signed-in check, so it
     * changes even when no user is signed in and nothing is written.
     */
    public static void addKATANADevice(final Context context, final String id, final boolean isKeyFob,
                                       final int alarmType, final boolean isPaired, final AddDeviceListener listener) {
        if (TextUtils.isEmpty(id)) {
            if (listener != null) listener.onDeviceAddingError();
            return;
        }
        KatanaDevice katanaDevice = createKATANADevice(id, isKeyFob, alarmType, isPaired);

        // For key fobs a preference keyed by the device id stores its alarm type while paired and
        // is removed once unpaired; other devices leave preferences alone.
        if (isKeyFob) {
            if (!isPaired) {
                Tools.getSharedPreferences(context).removePreference(id);
            } else {
                Tools.getSharedPreferences(context).setCustomInt(id, alarmType);
            }
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;

        // Merged under my_devices/<id>, the same path updateKATANADevice writes to, so it does not
        // erase fields written there before.
        FirebaseDatabase.getInstance()
                .getReference()
                .child("users")
                .child(firebaseUser.getUid())
                .child("my_devices")
                .child(id)
                .updateChildren(katanaDevice.toMap())
                .addOnCompleteListener(task -> {
                    if (listener != null) {
                        if (task.isSuccessful()) listener.onDeviceAdded();
                        else listener.onDeviceAddingError();
                    }
                });
    }

    public interface AddDeviceListener {
        void onDeviceAdded();

        void onDeviceAddingError();
    }


    /**
     * Children that fail to convert are logged and skipped, so the list can be shorter than the
     * node, and an empty node gives an empty list. The listener is required: it is called without
     * a null check.
     */
    public static void getKATANADevices(final KATANADevicesListener listener) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;

        FirebaseDatabase.getInstance()
                .getReference()
                .child("users")
                .child(firebaseUser.getUid())
                .child("my_devices")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<KatanaDevice> devices = new ArrayList<>();
                        for (DataSnapshot deviceData : dataSnapshot.getChildren()) {
                            try {
                                KatanaDevice device = deviceData.getValue(KatanaDevice.class);
                                devices.add(device);
                            } catch (DatabaseException exception) {
                                Timber.e("There was an error fetching katana devices");
                            }
                        }
                        listener.onHandleDevices(devices);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onGetDevicesError();
                    }
                });
    }

    public interface KATANADevicesListener {
        void onHandleDevices(List<KatanaDevice> devices);

        void onGetDevicesError();
    }


    /**
     * Builds one relative path per device, so devices A and B give {"A/is_paired": false,
     * "B/is_paired": false}, applied together in one update under my_devices. The listener is
     * required, as it is called without a null check.
     */
    public static void unpairKATANADevices(final UnpairKATANADevicesListener listener) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;

        FirebaseDatabase.getInstance()
                .getReference()
                .child("users")
                .child(firebaseUser.getUid())
                .child("my_devices")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Map<String, Object> devices = new HashMap<>();
                        for (DataSnapshot deviceData : dataSnapshot.getChildren()) {
                            devices.put(deviceData.getKey() + "/is_paired", false);
                        }
                        FirebaseDatabase.getInstance()
                                .getReference()
                                .child("users")
                                .child(firebaseUser.getUid())
                                .child("my_devices")
                                .updateChildren(devices)
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        listener.onUnpair();
                                    } else listener.onUnpairError();
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onUnpairError();
                    }
                });
    }

    public interface UnpairKATANADevicesListener {
        void onUnpair();

        void onUnpairError();
    }

    /**
     * Defaults to reporting the user as logged in.
     */
    public static void updateMyCurrentStatus(Context context) {
        updateMyCurrentStatus(context, true);
    }

    /**
     * Reports the location and Bluetooth flags from shared preferences along with the login state;
     * only the status is set on the User, and it is merged into the user node without waiting for
     * the result.
     */
    public static void updateMyCurrentStatus(Context context, boolean isLoggedIn) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        UserStatus userStatus = new UserStatus();
        userStatus.is_location_services_on = Tools.getSharedPreferences(context).isLocationGood();
        userStatus.is_bluetooth_on = Tools.getSharedPreferences(context).getCustomBoolean("IsBluetoothOn");
        userStatus.is_logged_in = isLoggedIn;
        userStatus.setUpdated_at_map(ServerValue.TIMESTAMP);

        User userToUpdate = new User();
        userToUpdate.status = userStatus;

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .updateChildren(userToUpdate.toMap());
    }

    /**
     * Stores the latest coordinates under the user's location_info; setLocationTracking reads this
     * as the first tracking point of an alarm. A null location or no signed-in user writes
     * nothing.
     */
    public static void updateMyCurrentLocation(Location location) {
        if (location == null || FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.lat = location.getLatitude();
        locationInfo.lon = location.getLongitude();
        locationInfo.setUpdated_at_map(ServerValue.TIMESTAMP);

        User userToUpdate = new User();
        userToUpdate.location_info = locationInfo;

        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .updateChildren(userToUpdate.toMap());

    }

    /**
     * Callback-free overload; finalizeAlarm is its only caller.
     */
    private static void setLocationTracking(User user, AlarmFire alarmFire) {
        setLocationTracking(user, alarmFire, null);
    }

    private interface MyLocationEvents {
        void onTrackingCreated();

        void onTrackingCreationFailed();
    }

    /**
     * The first tracking point is the user's last stored location, or 0.0, 0.0 when the user has
     * none.
     */
    private static void setLocationTracking(User user, AlarmFire alarmFire, final MyLocationEvents listener) {
        LocationFire locationFire = new LocationFire();
        if (user.location_info != null) {
            locationFire.lat = user.location_info.lat;
            locationFire.lon = user.location_info.lon;
        } else {
            locationFire.lat = 0.0;
            locationFire.lon = 0.0;
        }

        locationFire.setCreated_at_map(ServerValue.TIMESTAMP);

        // Both keys are reserved locally. The tracking id is put on alarmFire before the history
        // write below, so the stored history entry points at this tracking node.
        final String trackingNodeId = FirebaseDatabase.getInstance().getReference().child("tracking").push().getKey();
        String trackingDataNodeId = FirebaseDatabase.getInstance().getReference().child("tracking")
                .child(trackingNodeId)
                .child("tracking_data").push().getKey();
        alarmFire.tracking_node_id = trackingNodeId;

        // One root update sets the alarm active, links it to the tracking node, links the tracking
        // node back to the alarm and adds the first point. All paths use user.active_alarm_id,
        // which sendAlarm set.
        Map update = new HashMap();
        update.put("alarms/" + user.active_alarm_id + "/active", 1);
        update.put("alarms/" + user.active_alarm_id + "/tracking_id", trackingNodeId);

        update.put("tracking/" + trackingNodeId + "/alarm_id", user.active_alarm_id);
        update.put("tracking/" + trackingNodeId + "/tracking_data/" + trackingDataNodeId, locationFire.toMap());

        FirebaseDatabase.getInstance().getReference().updateChildren(update).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (listener != null) listener.onTrackingCreated();
            } else {
                if (listener != null) listener.onTrackingCreationFailed();
            }
        });

        // The history write is issued alongside the tracking update with no ordering between them;
        // either failing is only logged.
        addAlarmToHistory(alarmFire, new AlarmHistoryListener() {
            @Override
            public void onAlarmAddedToHistory() {
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "alarm added to history");
            }

            @Override
            public void onAlarmHistoryError() {
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "error adding alarm to history");

            }
        });
    }

    /**
     * Appends a point to the alarm's tracking data under a new push key. A cancelled read does
     * nothing, and a failed append is ignored.
     */
    public static void addLocationTracking(final Location newLocation, final String alarmId, final Context context) {
        FirebaseDatabase.getInstance().getReference()
                .child("alarms")
                .child(alarmId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        Alarm alarm = Tools.convertMapToAlarm((Map) dataSnapshot.getValue());
                        if (alarm != null) { // alarm exists

                            LocationFire locationFire = new LocationFire();
                            locationFire.lat = newLocation.getLatitude();
                            locationFire.lon = newLocation.getLongitude();
                            locationFire.setCreated_at_map(ServerValue.TIMESTAMP);

                            // The point is dropped when the alarm has no tracking_id yet, for
                            // example before setLocationTracking's write has landed.
                            if (TextUtils.isEmpty(alarm.tracking_id)) {
                                return;
                            }

                            FirebaseDatabase.getInstance().getReference().child("tracking")
                                    .child(alarm.tracking_id)
                                    .child("tracking_data")
                                    .push()
                                    .setValue(locationFire)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {

                                        }
                                    });
                        } else { // alarm doesn't exist
                            // No alarm under that id means it is gone on the server, so the local
                            // alert state and the stored "ActiveAlarmId" are cleared.
                            Tools.getSharedPreferences(context).deactivateAlert();
                            Tools.getSharedPreferences(context).setCustomString("ActiveAlarmId", null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Reports the result of writing an alarm to the user's alarm_history.
     */
    public interface AlarmHistoryListener {
        void onAlarmAddedToHistory();

        void onAlarmHistoryError();
    }

    /**
     * setValue replaces the whole history entry with alarmFire. The listener is required, since it
     * is called without a null check; with no signed-in user neither callback runs.
     */
    private static void addAlarmToHistory(AlarmFire alarmFire, final AlarmHistoryListener alarmHistoryListener) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("alarm_history")
                .child(alarmFire.alarm_id)
                .setValue(alarmFire)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            alarmHistoryListener.onAlarmAddedToHistory();
                        } else {
                            alarmHistoryListener.onAlarmHistoryError();
                        }
                    }
                });
    }

    /**
     * The file is named by the user id alone, so each upload overwrites the previous avatar. On
     * success a second request fetches the download URL, and the listener gets that URL as a
     * string or a failure from either step.
     */
    public static void uploadMyAvatar(Bitmap bitmap, final UploadingImage listener) {
        byte[] data = ToolsImage.compressForUpload(bitmap);
        String filename = String.format(Locale.getDefault(), "%s", FirebaseAuth.getInstance().getCurrentUser().getUid());

        FirebaseStorage.getInstance().getReference()
                .child("user_avatars")
                .child(filename)
                .putBytes(data)

                .addOnFailureListener(e -> {
                    if (listener != null)
                        listener.onFailedImageUpload();
                })
                .addOnSuccessListener(taskSnapshot -> FirebaseStorage.getInstance().getReference()
                        .child("user_avatars")
                        .child(filename)
                        .getDownloadUrl()
                        .addOnSuccessListener(downloadUrl -> {
                            if (listener != null)
                                listener.onSuccessImageUpload(downloadUrl.toString());
                        })
                        .addOnFailureListener(e -> {
                            if (listener != null)
                                listener.onFailedImageUpload();
                        }));
    }

    public interface UploadingImage {
        void onFailedImageUpload();

        void onSuccessImageUpload(String url);
    }

    /**
     * The file name joins the user id and the contact id with a dash, so user "abc" and contact 3
     * give "abc-3"; each contact has one file that new uploads replace.
     */
    public static void uploadMySafeListUserAvatar(Bitmap bitmap, int safeListUserId, final UploadingImage listener) {
        byte[] data = ToolsImage.compressForUpload(bitmap);
        String filename = String.format(Locale.getDefault(), "%s-%d", FirebaseAuth.getInstance().getCurrentUser().getUid(), safeListUserId);
        FirebaseStorage.getInstance().getReference()
                .child("safe_list_avatars")
                .child(filename)
                .putBytes(data)

                .addOnFailureListener(e -> {
                    if (listener != null)
                        listener.onFailedImageUpload();
                })
                .addOnSuccessListener(taskSnapshot -> FirebaseStorage.getInstance().getReference()
                        .child("safe_list_avatars")
                        .child(filename)
                        .getDownloadUrl()
                        .addOnSuccessListener(downloadUrl -> {
                            if (listener != null)
                                listener.onSuccessImageUpload(downloadUrl.toString());
                        })
                        .addOnFailureListener(e -> {
                            if (listener != null)
                                listener.onFailedImageUpload();
                        }));
    }

    public interface MyBatteryLog {
        void onBatteryLogCreated();

        void onBatteryLogFailed();
    }

    /**
     * Makes sure battery/<batteryStatusName> exists, owned by the current user, before adding a
     * log entry. A missing node is first created and then logged to; an existing one is logged to
     * directly. A cancelled read reports nothing.
     */
    public static void addBatteryEntry(final String batteryStatusName, final String batteryLevel, final MyBatteryLog listener) {
        FirebaseDatabase.getInstance().getReference().child("battery")
                .child(batteryStatusName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Battery batteryStatus = dataSnapshot.getValue(Battery.class);
                        BatteryFire batteryLogEntry = new BatteryFire();
                        batteryLogEntry.battery_level = batteryLevel;
                        batteryLogEntry.setCreated_at_map(ServerValue.TIMESTAMP);

                        // The full setValue runs only when the node is absent, so an existing node
                        // and its log are never replaced.
                        if (batteryStatus == null) {
                            Battery newStatus = new Battery();
                            newStatus.user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

                            FirebaseDatabase.getInstance().getReference().child("battery")
                                    .child(batteryStatusName)
                                    .setValue(newStatus)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            addLogEntry(batteryStatusName, batteryLogEntry, listener);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            if (listener != null) {
                                                listener.onBatteryLogFailed();
                                            }
                                        }
                                    });
                        } else {
                            addLogEntry(batteryStatusName, batteryLogEntry, listener);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * The push key is taken first and then written with setValue; entries land under log with
     * time-ordered keys, and the listener is optional.
     */
    private static void addLogEntry(String batteryStatusName, BatteryFire batteryLogEntry, final MyBatteryLog listener) {
        final String nodeId = FirebaseDatabase.getInstance().getReference().child("battery")
                .child(batteryStatusName)
                .child("log")
                .push()
                .getKey();

        FirebaseDatabase.getInstance().getReference().child("battery")
                .child(batteryStatusName)
                .child("log")
                .child(nodeId)
                .setValue(batteryLogEntry)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (listener != null) {
                            listener.onBatteryLogCreated();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (listener != null) {
                            listener.onBatteryLogFailed();
                        }
                    }
                });
    }

    public interface DevicesEntry {
        void onEntryCreated();

        void onErrorCreatingEntry();
    }

    /**
     * A non-empty major picks the key "KeyFob:<major>" and stores major; otherwise the key is the
     * mac, also stored as kDeviceName. For example major "42" writes to devices/KeyFob:42.
     * setValue replaces any existing entry under that key.
     */
    public static void addDevicesEntry(final String mac, final String ibeaconId, final String major, final DevicesEntry listener) {

        final DevicesFire devicesEntry = new DevicesFire();

        if (TextUtils.isEmpty(major)) {
            devicesEntry.kDeviceName = mac;
        }
        devicesEntry.setCreated_at_map(ServerValue.TIMESTAMP);
        devicesEntry.ibeacon_id = ibeaconId;
        if (!TextUtils.isEmpty(major)) {
            devicesEntry.major = major;
        }

        String deviceName = !TextUtils.isEmpty(major) ? "KeyFob:" + major : mac;
        FirebaseDatabase.getInstance().getReference().child("devices")
                .child(deviceName)
                .setValue(devicesEntry)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (listener != null) {
                            listener.onEntryCreated();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (listener != null) {
                            listener.onErrorCreatingEntry();
                        }
                    }
                });
    }

    /**
     * Single read of devices/<mac>; for a key fob the caller must pass "KeyFob:<major>", the key
     * addDevicesEntry used.
     */
    public static void getDevices(String mac, ValueEventListener valueEventListener) {
        FirebaseDatabase.getInstance().getReference().child("devices")
                .child(mac)
                .addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Starts RefreshFirebaseToken only when no token is stored yet or the caller forces a refresh.
     */
    public static void refreshFirebaseToken(boolean shouldForce, Context context) {
        if (TextUtils.isEmpty(Tools.getSharedPreferences(context).getToken()) || shouldForce) {
            context.startService(new Intent(context, RefreshFirebaseToken.class));
        }
    }

    /**
     * The preference is saved at once and the database write is not awaited, so the two can differ
     * if the write fails.
     */
    public static void updateLastDeviceName(String deviceName, Context context) {
        Tools.getSharedPreferences(context).setCustomString("lastDeviceName", deviceName);
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("last_device_name")
                .setValue(deviceName);
    }

    /**
     * A null user does nothing. Otherwise the device id is put on the passed object as well as in
     * the database, so the caller's copy matches what was written.
     */
    public static void updateDeviceId(User user, Context context) {
        if (user != null) {
            user.active_phone_uuid = Tools.getDeviceId(context);

            Map updateUser = new HashMap<>();
            updateUser.put("active_phone_uuid", user.active_phone_uuid);
            FirebaseDatabase.getInstance().getReference().child("users")
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .updateChildren(updateUser);
        }
    }

    /**
     * Records the phone platform as the android string resource, merged into the user node.
     */
    public static void updatePhoneOS(Context context) {
        Map<String, Object> update = new HashMap<>();
        update.put("phone_os", context.getString(R.string.android));
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .updateChildren(update);
    }

    /**
     * The flag under additional_user_info, named by the mixpanel_registered resource, decides the
     * path: without it an alias is created and the flag is set to true, so every later call goes
     * to the identify branch. A cancelled read is only logged.
     */
    public static void handleMixpanelUserRegistration(Context context, FirebaseAuth auth) {
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("additional_user_info")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (Boolean.FALSE.equals(dataSnapshot.hasChild(context.getString(R.string.mixpanel_registered)))) {

                            String userId = auth.getCurrentUser().getUid();
                            if (userId != null) {
                                MixpanelManager.createAlias(userId);
                            } else {
                                KatanaLogger.log(KatanaLogger.Type.DEBUG, "mixpanel: error getting userId");
                            }


                            FirebaseDatabase.getInstance().getReference().child("users")
                                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                    .child("additional_user_info")
                                    .child(context.getString(R.string.mixpanel_registered))
                                    .setValue(true);
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "mixpanel: alias created ");
                        } else {
                            MixpanelManager.identifyUser(auth.getCurrentUser().getUid());
                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "mixpanel: identify called ");
                        }
                    }


                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        KatanaLogger.log(KatanaLogger.Type.DEBUG, "mixpanel: user init canceled ");
                    }
                });
    }

    /**
     * One shared instance, so add and remove calls act on the same listener object. It keeps only
     * the most recent AlarmEvents, replaced by each finalizeAlarm, and that stays set after the
     * alarm ends.
     */
    public static class AlarmIdValueEventListener implements ValueEventListener {
        private static AlarmIdValueEventListener instance;
        private AlarmEvents listener;

        public static AlarmIdValueEventListener getInstance() {
            if (instance == null) {
                instance = new AlarmIdValueEventListener();
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** alarm active LISTENER CREATE ***");
            }
            return instance;
        }

        /**
         * Private, yet callable from FirebaseWrapper because Java lets an enclosing class reach a
         * nested class's private members.
         */
        private void setListener(AlarmEvents listener) {
            this.listener = listener;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // Runs on the first read and on each change of the watched alarm; a deleted alarm
            // converts to null and is ignored.
            Alarm alarm = Tools.convertMapToAlarm((Map) dataSnapshot.getValue());
            Timber.d("alarm: %s", alarm);
            if (alarm == null) return;

            // When the alarm turns inactive, both watchers are detached first so no further
            // updates arrive, the kept listener is told, and cancelAlarm with no listener then
            // resets the user's pointer, stamps the history and notifies the server.
            if (alarm.active.intValue() == 0) {
                removeActiveAlarmIdListener(alarm.alarm_id);
                removeWatchSafeListResponses(alarm.alarm_response_id);

                KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** alarm active OFF *** " + alarm.alarm_id);

                if (listener != null) {
                    listener.onAlarmCanceled();
                }
                cancelAlarm(null, KatanaApp.getContext());
            } else {
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** alarm active ON *** " + alarm.alarm_id);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Shared watcher that forwards each full AlarmResponse as a local broadcast with action
     * "AlarmResponseDataUpdate" and extra "AlarmResponseData"; screens receive it only while
     * registered with LocalBroadcastManager for that action.
     */
    public static class SafeListResponsesValueEventListener implements ValueEventListener {
        private static SafeListResponsesValueEventListener instance;

        public static SafeListResponsesValueEventListener getInstance() {
            if (instance == null) {
                instance = new SafeListResponsesValueEventListener();
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** SafeList active CREATE ***");
            }
            return instance;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Without an application context no broadcast can be sent, so the update is dropped.
            if (KatanaApp.getContext() == null) {
                return;
            }
            // A deleted or empty response node maps to null and sends nothing; otherwise every
            // change resends the whole response list rather than the changed slot.
            AlarmResponse alarmResponse = dataSnapshot.getValue(AlarmResponse.class);
            if (alarmResponse != null) {
                Intent intent = new Intent("AlarmResponseDataUpdate");

                intent.putExtra("AlarmResponseData", alarmResponse);
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "*** SafeList active UPDATE ***" + alarmResponse.alarm_id + alarmResponse.safe_list_user_response);
                LocalBroadcastManager.getInstance(KatanaApp.getContext()).sendBroadcast(intent);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

}
