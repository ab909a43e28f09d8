/*
 * Shows one key fob's ID, editable name, alert type and pairing state, and sends changes to the
 * devices view model. The view model's live record for the ID fills the screen; when there is no
 * record, the fob is treated as new and a default name is shown. Picking an alert type on a stored
 * fob writes alarm_type at once. The save button either adds a new fob or flips a stored fob's
 * paired state and writes the name and pairing together, while a "save_pressed" local broadcast
 * writes the name without flipping. The flags pairToggleRequested and onDisconnectPressed carry
 * what the pending write meant to the status and error observers, which then hide the save action,
 * show dialogs or undo the flip.
 */
package com.galsario.aluma.views.keyfob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.errors.ApiError;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class KeyFobFragment extends BaseFragment {
    /**
     * Host activity, cast in onAttach and cleared in onDetach; it is told to show the save action
     * when the name is edited and to hide it after a name and pairing write completes.
     */
    private ShowSaveButtonListener saveButtonListener;
    private MyDevicesViewModel myDevicesViewModel;

    private boolean isSubscribed = false;
    /**
     * True while the view model has no stored record for keyFobID; the alert choice then stays
     * only in the flags, and the save button adds the fob instead of toggling it.
     */
    private boolean newKeyFob = false;
    /**
     * Local copy of the paired state, flipped before a write is sent and flipped back by
     * observeErrors if that write fails.
     */
    private boolean isDeviceConnected = false;
    /**
     * Set when the pending write unpairs the fob, so the status and error handlers pick the unpair
     * dialogs.
     */
    private boolean onDisconnectPressed = false;
    private boolean isAudible = false;
    private boolean isSilent = false;
    private boolean isWWM = false;
    private boolean isWwmAvailable = false;
    /**
     * Marks that the pending write flipped isDeviceConnected, so an update error knows to undo the
     * flip.
     */
    private boolean pairToggleRequested = false;
    /**
     * Once the user types in the name field, later record emissions no longer overwrite the text.
     */
    private boolean nameEdited = false;
    private String keyFobID;

    @BindView(R.id.iv_keyfob_check_audible)
    ImageView iv_AudibleCheck;

    @BindView(R.id.iv_keyfob_check_silent)
    ImageView iv_SilentCheck;

    @BindView(R.id.iv_keyfob_check_wwm)
    ImageView iv_WWMCheck;

    @BindView(R.id.keyfob_wwm_layout)
    RelativeLayout keyfobWWMLayout;

    @BindView(R.id.btn_save_kayfob)
    Button btn_SaveKeyFob;

    @BindView(R.id.tv_keyfob_id)
    TextView tv_KeyFobId;

    @BindView(R.id.et_keyfob_name)
    EditText et_KeyFobName;

    /**
     * Handles the local "save_pressed" broadcast registered in onAttach; an empty name is rejected
     * with a dialog, otherwise the current name is written with the unchanged paired state.
     */
    private BroadcastReceiver saveButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tools.hideKeyboard(getActivity());
            if (TextUtils.isEmpty(et_KeyFobName.getText()) && getContext() != null) {
                ErrorDialog.ShowEditDialog(
                    getContext().getString(R.string.error_warning),
                    getContext().getString(R.string.empty_device_name),
                    null, getContext().getString(R.string.ok), null,
                    getContext());
                return;
            }

            // Clearing both flags means this write neither reverts isDeviceConnected on error nor
            // shows the unpair dialogs, because the paired state is not being flipped.
            onDisconnectPressed = false;
            pairToggleRequested = false;
            updateKeyFobNameAndPairedStatus();
        }
    };

    /**
     * Arguments go under "keyfob" and "is_subscribed", the keys onCreate reads back.
     */
    public static KeyFobFragment newInstance(String keyFobId, boolean isSubscribed) {
        KeyFobFragment fragment = new KeyFobFragment();
        Bundle bundle = new Bundle();
        bundle.putString("keyfob", keyFobId);
        bundle.putBoolean("is_subscribed", isSubscribed);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            keyFobID = getArguments().getString("keyfob");
            isSubscribed = getArguments().getBoolean("is_subscribed");
        }

        // The feature query can finish before the view is bound or after it is unbound, so the
        // layout is null-checked; the WWM row is shown only when the user is subscribed and the
        // feature is available.
        getCompositeDisposable().add(
            FeatureFlagProvider.Companion.getInstance().isFeatureAvailable(FeatureKey.UNLIMITED_WWM)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isAvailable -> {
                    MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery(FeatureKey.UNLIMITED_WWM.toString());
                    isWwmAvailable = isAvailable;
                    if (keyfobWWMLayout != null) {
                        keyfobWWMLayout.setVisibility(isSubscribed && isWwmAvailable ? View.VISIBLE : View.GONE);
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyfob, null, false);
        setUnbinder(ButterKnife.bind(this, view));
        // A KeyFobViewModel is requested but held through its MyDevicesViewModel type, since only
        // base-class methods are called.
        myDevicesViewModel = ViewModelProviders.of(this).get(KeyFobViewModel.class);

        // Observers are tied to the view lifecycle, so they stop when the view is destroyed and
        // are registered again on each onCreateView.
        observeKeyFob();
        observeProgressStatus();
        observeKeyFobStatus();
        observeErrors();

        // Visibility is decided here from the current value, and updated again when the feature
        // query returns.
        if (isSubscribed && isWwmAvailable) {
            keyfobWWMLayout.setVisibility(View.VISIBLE);
        } else {
            keyfobWWMLayout.setVisibility(View.GONE);
        }

        et_KeyFobName.setOnFocusChangeListener((nameView, hasFocus) -> {
            if (!hasFocus) Tools.hideKeyboard(getActivity(), nameView);
        });

        et_KeyFobName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The focus check keeps most programmatic setText calls from counting as user
                // edits; a new fob never raises the save action here, since its name is read when
                // the save button adds it.
                if ((et_KeyFobName.getText() != null) && (et_KeyFobName.hasFocus()) && !newKeyFob) {
                    nameEdited = true;
                    saveButtonListener.onShowSave();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return view;
    }

    private void observeErrors() {
        // Only non-null errors of kind UPDATE_ERROR are handled; other errors are ignored here.
        myDevicesViewModel.getBaseErrors().observe(getViewLifecycleOwner(), event -> {
            ApiError error = event.getContentIfNotHandled();
            if (error != null && error.getError() == ApiError.Error.UPDATE_ERROR) {
                // Undoes the flip made in saveKeyFob so the local state matches the stored record
                // again; for example, a fob flipped from connected true to false goes back to
                // true.
                if (pairToggleRequested) {
                    isDeviceConnected = !isDeviceConnected;
                    pairToggleRequested = false;
                }
                // A failed unpair gets its own message; any other failed update gets the generic
                // update-failure message with OK and Try again buttons.
                if (onDisconnectPressed) {
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.device_unpairing_error), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {

                        }

                        @Override
                        public void onBottomButtonClick() {

                        }
                    }, getContext());
                } else {
                    ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.update_device_info_failed), getString(R.string.ok), getString(R.string.try_again), new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {

                        }

                        @Override
                        public void onBottomButtonClick() {

                        }
                    }, getContext());
                }
            }
        });
    }

    private void observeKeyFobStatus() {
        // HANDLE_KATANA_SAFETY_SERVICE is passed on to ToolsServices; KEY_FOB_UI_HANDLE ends a
        // name and pairing write by hiding the save action and clearing the edit and toggle flags;
        // other statuses match no case.
        myDevicesViewModel.getMyDevicesStatus().observeEvent(getViewLifecycleOwner(), status -> {
            switch (status) {
                case HANDLE_KATANA_SAFETY_SERVICE:
                    ToolsServices.handleKATANASafetyService(getContext());
                    break;
                case KEY_FOB_UI_HANDLE:
                    saveButtonListener.onHideSave();
                    pairToggleRequested = false;
                    nameEdited = false;
                    // After an unpair, the info dialog's OK button goes back 500 ms later through
                    // the activity's back handling; the null check covers the fragment having been
                    // detached in the meantime.
                    if (onDisconnectPressed) {
                        ErrorDialog.ShowEditDialog(getString(R.string.error_title_info), getString(R.string.device_unpaired), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {
                                new Handler().postDelayed(() -> {
                                    if (getActivity() != null) getActivity().onBackPressed();
                                }, 500);
                            }
                        }, getContext());
                    }
                    break;
            }
        });
    }

    private void observeProgressStatus() {
        // Drives BaseFragment's progress indicator from the view model's start and stop events.
        myDevicesViewModel.getProgressStatus().observe(getViewLifecycleOwner(), status -> {
            switch (status) {
                case START_PROGRESS:
                    showProgress();
                    break;
                case STOP_PROGRESS:
                    hideProgress();
                    break;
            }
        });
    }

    private void observeKeyFob() {
        // A null record means the ID is not stored yet: the raw ID is shown, and because the field
        // is still empty getKeyFobName returns the formatted default name.
        myDevicesViewModel.getMyDeviceLiveData(keyFobID).observe(getViewLifecycleOwner(), myDevicesEntity -> {
            if (myDevicesEntity == null) {
                tv_KeyFobId.setText(keyFobID);
                et_KeyFobName.setText(getKeyFobName());
                newKeyFob = true;
            } else {
                showKeyFobLayout(myDevicesEntity);
                newKeyFob = false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity implements ShowSaveButtonListener.
        saveButtonListener = (ShowSaveButtonListener) context;
        // Registered here and unregistered in onDetach, so save broadcasts reach the fragment only
        // while it is attached.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(saveButtonReceiver, new IntentFilter("save_pressed"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        saveButtonListener = null;
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(saveButtonReceiver);
    }

    /**
     * Each select method updates the check icons and flags; a stored fob gets alarm_type written
     * at once (code 1 here), while a new fob keeps the choice until saveKeyFob adds it.
     */
    @OnClick(R.id.keyfob_silent_layout)
    public void selectSilentAlert() {
        toggleSilentAlert();
        isAudible = false;
        isSilent = true;
        isWWM = false;
        if (!newKeyFob)
            updateKeyFobAlertType(1);
    }

    @OnClick(R.id.keyfob_audible_layout)
    public void selectAudibleAlert() {
        toggleAudibleAlert();
        isAudible = true;
        isSilent = false;
        isWWM = false;
        if (!newKeyFob)
            updateKeyFobAlertType(2);
    }

    @OnClick(R.id.keyfob_wwm_layout)
    public void selectWWMAlert() {
        toggleWWMAlert();
        isAudible = false;
        isSilent = false;
        isWWM = true;
        if (!newKeyFob)
            updateKeyFobAlertType(3);
    }

    /**
     * Adds a new fob or flips a stored fob's pairing; at least one alert type must be chosen
     * first, or an error dialog is shown.
     */
    @OnClick(R.id.btn_save_kayfob)
    public void saveKeyFob() {
        if (isAudible || isSilent || isWWM) {
            if (newKeyFob) {
                // A new fob starts with isDeviceConnected false, so this flip adds it as paired.
                isDeviceConnected = !isDeviceConnected;
                addKeyFobToDB();
            } else {
                if (TextUtils.isEmpty(et_KeyFobName.getText()) && getContext() != null) {
                    ErrorDialog.ShowEditDialog(
                            getString(R.string.error_warning),
                            getString(R.string.empty_device_name),
                            null, getString(R.string.ok), null,
                            getContext());
                    return;
                }
                // Example: a paired fob (true) becomes false, so onDisconnectPressed is true and
                // the unpair dialogs apply; an unpaired fob becomes true and onDisconnectPressed
                // is false.
                isDeviceConnected = !isDeviceConnected;
                onDisconnectPressed = !isDeviceConnected;
                pairToggleRequested = true;
                updateKeyFobNameAndPairedStatus();
            }
        } else {
            ErrorDialog.ShowEditDialog(getString(R.string.error_title), getString(R.string.error_choose_alert_type), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {
                        }

                        @Override
                        public void onBottomButtonClick() {

                        }
                    },
                    getContext());
        }
    }

    /**
     * Fills the screen from the stored record; alarm_type values other than 1, 2 or 3 leave the
     * current checks and flags as they were.
     */
    private void showKeyFobLayout(MyDevicesEntity myDevicesEntity) {

        tv_KeyFobId.setText(myDevicesEntity.id);
        // Names are stored emoji-escaped by getKeyFobName, so they are unescaped for display; once
        // the user has edited the field, the text is left alone so typing is not lost.
        if (!nameEdited) et_KeyFobName.setText(Tools.unescapeEmoji(myDevicesEntity.device_name));


        if (myDevicesEntity.alarm_type == 1) {
            toggleSilentAlert();
            isSilent = true;
            isAudible = false;
            isWWM = false;
        } else if (myDevicesEntity.alarm_type == 2) {
            toggleAudibleAlert();
            isSilent = false;
            isAudible = true;
            isWWM = false;
        } else if (myDevicesEntity.alarm_type == 3) {
            toggleWWMAlert();
            isSilent = false;
            isAudible = false;
            isWWM = true;
        }

        // The button shows the action it will perform: a paired fob gets the red disconnect look
        // and an unpaired one the turquoise connect look, and isDeviceConnected is resynced from
        // the record.
        if (myDevicesEntity.is_paired) {
            btn_SaveKeyFob.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_light_red_selector));
            btn_SaveKeyFob.setText(R.string.disconnect_device);
            isDeviceConnected = true;
        } else {
            btn_SaveKeyFob.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_turquoise_selector));
            btn_SaveKeyFob.setText(R.string.connect);
            isDeviceConnected = false;
        }
    }

    /**
     * Each toggle method shows its own check and hides the others; the audible and silent toggles
     * hide the WWM check only for subscribed users, while the WWM toggle always hides both other
     * checks.
     */
    private void toggleAudibleAlert() {
        iv_SilentCheck.setVisibility(View.INVISIBLE);
        if (isSubscribed) {
            iv_WWMCheck.setVisibility(View.INVISIBLE);
        }
        if (iv_AudibleCheck.getVisibility()!= View.VISIBLE) {
            iv_AudibleCheck.setVisibility(View.VISIBLE);
        }
    }

    private void toggleSilentAlert() {
        iv_AudibleCheck.setVisibility(View.INVISIBLE);
        if (isSubscribed) {
            iv_WWMCheck.setVisibility(View.INVISIBLE);
        }
        if (iv_SilentCheck.getVisibility() != View.VISIBLE) {
            iv_SilentCheck.setVisibility(View.VISIBLE);
        }
    }

    private void toggleWWMAlert() {
        iv_AudibleCheck.setVisibility(View.INVISIBLE);
        iv_SilentCheck.setVisibility(View.INVISIBLE);

        if (iv_WWMCheck.getVisibility() != View.VISIBLE) {
            iv_WWMCheck.setVisibility(View.VISIBLE);
        }
    }

    private void addKeyFobToDB() {
        // The status list holds only HANDLE_KATANA_SAFETY_SERVICE, unlike the two-entry list in
        // updateKeyFobNameAndPairedStatus; the fob is stored as "katana_keyfob" with the current
        // alert code and the paired state just flipped in saveKeyFob.
        List<Const.MyDevicesStatus> list = new ArrayList<>();
        list.add(Const.MyDevicesStatus.HANDLE_KATANA_SAFETY_SERVICE);
        myDevicesViewModel.addKATANADevice(
            list,
            keyFobID,
            getKeyFobName(),
            "katana_keyfob",
            getKeyFobAlertType(),
            isDeviceConnected
        );
    }

    private void updateKeyFobAlertType(int alertType) {
        // Writes only the alarm_type column for this fob, with a DEFAULT status list rather than a
        // status that observeKeyFobStatus acts on.
        HashMap<String, Object> values = new HashMap<>();
        values.put("alarm_type", alertType);
        List<Const.MyDevicesStatus> list = new ArrayList<>();
        list.add(Const.MyDevicesStatus.DEFAULT);
        myDevicesViewModel.updateKATANADevice(list, keyFobID, values);
    }

    private void updateKeyFobNameAndPairedStatus() {
        Timber.d("Starting to update Key Fob name and is_paired status!");
        // Writes the name and paired state in one update, and the status list carries both cases
        // that observeKeyFobStatus handles.
        HashMap<String, Object> values = new HashMap<>();
        values.put("device_name", getKeyFobName());
        values.put("is_paired", isDeviceConnected);
        List<Const.MyDevicesStatus> list = new ArrayList<>();
        list.add(Const.MyDevicesStatus.HANDLE_KATANA_SAFETY_SERVICE);
        list.add(Const.MyDevicesStatus.KEY_FOB_UI_HANDLE);
        myDevicesViewModel.updateKATANADevice(list, keyFobID, values);
    }

    // 1 = silent, 2 = audible, 3 = WWM, 0 = none selected
    private int getKeyFobAlertType() {
        // The select methods and showKeyFobLayout set exactly one flag, so the check order only
        // matters before any choice, when 0 is returned; saveKeyFob never reaches addKeyFobToDB in
        // that case.
        if (isSilent) {
            return 1;
        } else if (isAudible) {
            return 2;
        } else if (isWWM) {
            return 3;
        } else {
            return 0;
        }
    }

    private String getKeyFobName() {
        // An empty field falls back to a default name built from the ID; typed text is
        // emoji-escaped before storage, and showKeyFobLayout reverses this for display.
        return TextUtils.isEmpty(et_KeyFobName.getText()) ? Tools.formatDefaultKeyFobName(getActivity(), keyFobID)
                : Tools.escapeEmoji(et_KeyFobName.getText().toString());
    }

    /**
     * Implemented by the host activity to show or hide its save action.
     */
    public interface ShowSaveButtonListener {
        void onShowSave();
        void onHideSave();
    }
}
