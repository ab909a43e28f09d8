/*
 * Shows one saved device's details, lets the user rename it, and pairs or unpairs it, while a
 * checklist shows whether Bluetooth, location and the device itself are ready. The device record
 * from MyDevicesViewModel fills the fields and sets the paired state. Each IssueManager.checkIssue
 * result goes to checkIssues, which repaints the status icons and description. Pairing runs
 * discovery through BluetoothWrapper, then connectToDevice adds or updates the record with status
 * values that observeDeviceStatus handles, and CONNECT_TO_DEVICE starts timeout timers that
 * deviceConnectedReceiver cancels. Local broadcasts trigger rechecks, and the host context must
 * implement DevicePairingFragment.ShowSaveListener.
 */
package com.galsario.aluma.views.device_pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.bluetooth.BluetoothWrapper;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.location.ToolsLocation;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.errors.ApiError;
import com.galsario.aluma.utils.managers.issue.IssueManager;
import com.galsario.aluma.utils.workers.NotificationWorker;
import com.galsario.aluma.views.device_update.OTAUpdateActivity;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class HistoryPairingFragment extends BaseFragment {
    @BindView(R.id.btn_start) Button btnStart;

    @BindView(R.id.et_title_my_device) EditText etDeviceName;
    @BindView(R.id.tv_device_id) TextView tvDeviceId;
    @BindView(R.id.tv_battery_status) TextView tvBatteryStatus;
    @BindView(R.id.tv_firmware) TextView tvFirmware;
    @BindView(R.id.iv_device_status) ImageView ivDeviceStatus;
    @BindView(R.id.iv_location_checkmark) ImageView ivLocationCheckmark;
    @BindView(R.id.iv_bluetooth_checkmark) ImageView ivBluetoothCheckmark;
    @BindView(R.id.tv_wallet_status) TextView tvWalletStatus;
    @BindView(R.id.tv_pairing_description) TextView tvPairingDescription;

    /**
     * deviceID starts as the argument and may be null; connectToDevice then takes it from the
     * discovered Bluetooth device's name. deviceType is copied from each device record.
     */
    private String deviceID, deviceType;
    private BluetoothWrapper ble;
    private BluetoothAdapter bluetoothAdapter;
    private MyDevicesViewModel myDevicesViewModel;
    private DevicePairingViewModel devicePairingViewModel;
    /**
     * isPairingAvailable is false from discovery start until the discovery finishes or fails, so
     * startPairing ignores taps in between. isDevicePaired mirrors is_paired of the latest record.
     */
    private boolean isPairingAvailable = true, isDevicePaired = false;
    /**
     * The unescaped name from the latest record; onTextChanged compares typed text against it to
     * decide whether to show the save action.
     */
    private String initialDeviceName = null;
    /**
     * The two handler/runnable pairs form the connection timeout chain started in connect. They
     * are kept in fields so deviceConnectedReceiver can cancel whichever is pending.
     */
    private Handler hConnection = null;
    private Runnable rConnection = null;
    private Handler hConnectionDoubleCheck = null;
    private Runnable rConnectionDoubleCheck = null;
    /**
     * Set after the product id observer is first added, so later paired updates don't add
     * duplicate observers.
     */
    private boolean isProductIdObserved = false;

    /**
     * The host context, cast in onAttach and nulled in onDetach; saveButtonReceiver and the name
     * watcher call it.
     */
    private DevicePairingFragment.ShowSaveListener showSaveListener;
    private boolean isFromMyDevices = false;

    /**
     * Latest non-null device record; null until the first emission, which allIssuesChecked's try
     * block tolerates.
     */
    private MyDevicesEntity katanaDevice;

    /**
     * Set in onResume and nulled in onPause, so issue results arrive in checkIssues only while the
     * fragment is resumed.
     */
    private IssueManager.OnIssuesResult onIssuesResult = null;

    private static final String DEVICE_ID = "katana_device";
    private static final String IS_FROM_MY_DEVICES = "is_from_my_devices";

    /**
     * Packs the device id and origin flag into arguments, which onCreate reads back with the same
     * keys.
     */
    public static HistoryPairingFragment newInstance(String deviceId, boolean isFromMyDevices) {
        HistoryPairingFragment historyPairingFragment = new HistoryPairingFragment();
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_ID, deviceId);
        bundle.putBoolean(IS_FROM_MY_DEVICES, isFromMyDevices);
        historyPairingFragment.setArguments(bundle);
        return historyPairingFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceID = getArguments().getString(DEVICE_ID);
            isFromMyDevices = getArguments().getBoolean(IS_FROM_MY_DEVICES);
        }
        // Registered in onCreate rather than onResume, so a connection that completes while paused
        // still cancels the timeout timers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceConnectedReceiver, new IntentFilter("DeviceConnectedBroadcast"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_pairing, container, false);
        setUnbinder(ButterKnife.bind(this, view));

        // Asks the service to ping the device battery so the battery field can be refreshed.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("PingDeviceBatteryBroadcastHandledInService"));

        // The listener receives discovery results; the adapter may be null on devices without
        // Bluetooth, which is why later checks test it for null.
        ble = new BluetoothWrapper(getContext(), bluetoothListener);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Both view models are scoped to this fragment, so each instance gets its own pair.
        myDevicesViewModel = new ViewModelProvider(this).get(MyDevicesViewModel.class);
        devicePairingViewModel = new ViewModelProvider(this).get(DevicePairingViewModel.class);
        // Observers use the view lifecycle, so they must be set up here after the view is inflated
        // and bound.
        observeDevice(deviceID);
        observeProgressStatus();
        observeDeviceStatus();
        observeErrors();

        deviceNameListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ble.initialize();

        // The callback is set before the check runs, so the result reaches checkIssues.
        onIssuesResult = this::checkIssues;
        IssueManager.checkIssue(getActivity(), onIssuesResult);

        // These receivers are registered in onResume and unregistered in onPause, so broadcasts sent
        // while paused are never delivered here. deviceConnectedReceiver stays registered from
        // onCreate to onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationStateReceiver, new IntentFilter("LocationProviderChanged"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothStateReceiver, new IntentFilter("BluetoothStateChangeBroadcast"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceErrorReceiver, new IntentFilter("DeviceErrorBroadcast"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(saveButtonReceiver, new IntentFilter("save_pressed"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the callback means checks started while paused, such as by
        // deviceConnectedReceiver, don't repaint the view.
        onIssuesResult = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationStateReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceErrorReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(saveButtonReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceConnectedReceiver);
    }

    /**
     * Recheck readiness when location state changes, but only while the fragment is shown.
     */
    private BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HistoryPairingFragment.this.isVisible()) {
                IssueManager.checkIssue(getActivity(), onIssuesResult);
            }
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HistoryPairingFragment.this.isVisible()) {
                IssueManager.checkIssue(getActivity(), onIssuesResult);
            }
        }
    };

    private BroadcastReceiver deviceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("deviceConnectedReceiver");
            // Cancels both stages of the timeout, so a connection that arrives during either the
            // 24 s or the following 12 s wait stops the paired flag from being reset.
            if (hConnection != null) {
                hConnection.removeCallbacks(rConnection);
                hConnection = null;
                rConnection = null;
            }
            if (hConnectionDoubleCheck != null) {
                hConnectionDoubleCheck.removeCallbacks(rConnectionDoubleCheck);
                hConnectionDoubleCheck = null;
                rConnectionDoubleCheck = null;
            }
            // Progress is hidden even when not visible; only the readiness recheck needs the
            // fragment shown.
            hideProgress();
            if (!HistoryPairingFragment.this.isVisible()) {
                return;
            }
            IssueManager.checkIssue(getActivity(), onIssuesResult);
        }
    };

    private BroadcastReceiver deviceErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HistoryPairingFragment.this.isVisible()) {
                IssueManager.checkIssue(getActivity(), onIssuesResult);

                // Falls back to a generic reason when the broadcast carries no error type extra.
                String reason = getString(R.string.unknown);
                if (intent.hasExtra("DeviceErrorTypeBroadcast")) {
                    reason = intent.getStringExtra("DeviceErrorTypeBroadcast");
                }
                hideProgress();
                ErrorDialog.ShowEditDialog(HistoryPairingFragment.this.getString(R.string.error_notification),
                        String.format("%s\n%s", getString(R.string.unknown_error_something), reason),
                        null,
                        getString(R.string.ok),
                        null,
                        getContext());
            }
        }
    };

    private BroadcastReceiver saveButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HistoryPairingFragment.this.isVisible()) {
                IssueManager.checkIssue(getActivity(), onIssuesResult);
                Tools.hideKeyboard(getActivity());

                // An empty name blocks the save with a warning, and the save action stays visible
                // so the user can retry.
                if (TextUtils.isEmpty(etDeviceName.getText()) && getContext() != null) {
                    ErrorDialog.ShowEditDialog(getContext().getString(R.string.error_warning),
                            getContext().getString(R.string.empty_device_name),
                            null, getContext().getString(R.string.ok), null, getContext());
                    return;
                }
                HistoryPairingFragment.this.showSaveListener.onHideSave();

                // Only the name is updated; the DEFAULT status asks for no follow-up action in
                // observeDeviceStatus.
                Map<String, Object> deviceMap = new HashMap<>();
                deviceMap.put("device_name", getDeviceName());

                List<Const.MyDevicesStatus> statuses = new ArrayList<>();
                statuses.add(Const.MyDevicesStatus.DEFAULT);

                myDevicesViewModel.updateKATANADevice(statuses, deviceID, deviceMap);
            }
        }
    };

    private void deviceNameListeners() {

        // Closes the keyboard when the name field loses focus.
        etDeviceName.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                Tools.hideKeyboard(getActivity(), view);
            }
        });

        etDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Save is offered only for existing devices opened from My Devices once a name has
                // loaded. The setText in observeDevice passes the same text, so it never triggers
                // save. For example, with initial name Wallet, typing Wallet2 shows save, and
                // typing back to Wallet does not hide it again, because only onShowSave is called
                // here.
                if (isFromMyDevices
                        && !TextUtils.isEmpty(deviceID)
                        && !TextUtils.isEmpty(initialDeviceName)) {
                    if (!initialDeviceName.equals(charSequence.toString())) {
                        showSaveListener.onShowSave();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Runs again on OBSERVE_DEVICE, after a new device gets its id, adding an observer for that
     * id.
     */
    private void observeDevice(String deviceId) {
        LiveData<MyDevicesEntity> katanaDeviceResponse = myDevicesViewModel.getMyDeviceLiveData(deviceId);

        katanaDeviceResponse.observe(getViewLifecycleOwner(), katanaDevice -> {
            if (katanaDevice != null) {
                this.katanaDevice = katanaDevice;
                // Updates the button and paired flag before the fields, so the readiness check at
                // the end sees the new state.
                setDevicePairedStatus(katanaDevice.is_paired);

                Timber.d("Called");
                // Names are stored with emoji escaped by getDeviceName, so they are unescaped for
                // display.
                initialDeviceName = Tools.unescapeEmoji(katanaDevice.device_name);
                deviceType = katanaDevice.device_type;
                etDeviceName.setText(initialDeviceName);
                tvDeviceId.setText(katanaDevice.id);
                tvBatteryStatus.setText(Tools.getBatteryStatus(katanaDevice.battery_lvl));
                tvFirmware.setText(katanaDevice.version);

                // Opens the OTA update screen once per device: the device id is stored as a
                // preference key set to true, so later emissions skip it. This applies only to
                // katana_wallet records with a non-empty version.
                if (!TextUtils.isEmpty(katanaDevice.version)
                        && !Tools.getSharedPreferences(getActivity()).getCustomBoolean(deviceID)
                        && katanaDevice.device_type.equals("katana_wallet")) {
                    Tools.getSharedPreferences(getActivity()).setCustomBoolean(deviceID, true);
                    OTAUpdateActivity.StartActivity(getActivity());
                }
            }
            // Runs even for a null record, so the status view is always refreshed.
            IssueManager.checkIssue(getActivity(), onIssuesResult);
        });
    }

    /**
     * A paired device with a battery level counts as ready, and a paired device without one as not
     * ready. An unpaired device is painted ready here, but checkIssues then switches it to the
     * error state.
     */
    private void allIssuesChecked() {
        try {
            // An exception, such as from a null katanaDevice or battery level before the first
            // record arrives, is caught and leaves the view unchanged.
            if (isDevicePaired && !katanaDevice.battery_lvl.isEmpty()) {
                applyWalletOkState();
            } else if (isDevicePaired) {
                applyWalletErrorState();
            } else {
                applyWalletOkState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides the wallet status, this resets both checkmarks and the description, clearing earlier
     * error marks.
     */
    private void applyWalletOkState() {
        ivDeviceStatus.setImageResource(R.drawable.devices_pairing_success);
        tvWalletStatus.setText(R.string.ready_let_s_go);
        tvWalletStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

        ivLocationCheckmark.setImageResource(R.drawable.devices_pairing_success);
        ivBluetoothCheckmark.setImageResource(R.drawable.devices_pairing_success);

        tvPairingDescription.setText(getString(R.string.wallet_permission_description));
    }

    /**
     * Only the wallet status changes; the checkmarks and description are left for checkIssues to
     * set.
     */
    private void applyWalletErrorState() {
        ivDeviceStatus.setImageResource(R.drawable.devices_pairing_error);
        tvWalletStatus.setText(R.string.wallet_not_ready);
        tvWalletStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_base));
    }

    /**
     * Steps run in order, and each one overwrites the description, so the last matching step
     * decides the text. For example, with Bluetooth off and LOCATION_OFF both listed, the
     * Bluetooth text is set first and then replaced by the location text. Checkmarks are likewise
     * set more than once.
     */
    private void checkIssues(boolean issue) {
        boolean walletNotReady = false;

        // Any of these four issues marks the wallet not ready; other issues fall through to the
        // battery-based check.
        if (issue) {
            List<IssueManager.IssueType> list = IssueManager.getListOfIssues();

            if (list.contains(IssueManager.IssueType.BLUETOOTH_IS_OFF)
                    || list.contains(IssueManager.IssueType.LOCATION_OFF)
                    || list.contains(IssueManager.IssueType.LOCATION_PERMISSION_REDUCED)
                    || list.contains(IssueManager.IssueType.BLUETOOTH_DEVICE_NOT_CONNECTED)) {
                walletNotReady = true;
                applyWalletErrorState();
            } else allIssuesChecked();
        } else allIssuesChecked();

        // A missing or unpaired record always shows the error state, whatever the issue list says.
        if (katanaDevice == null || !katanaDevice.is_paired) applyWalletErrorState();

        // Bluetooth state is read straight from the adapter, independent of the issue list.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Timber.i("Bluetooth off");
            ivBluetoothCheckmark.setImageResource(R.drawable.devices_pairing_error);
            tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.BLUETOOTH_IS_OFF.getErrorText()));
        } else ivBluetoothCheckmark.setImageResource(R.drawable.devices_pairing_success);

        // An empty battery text, as set from the record in observeDevice, is taken to mean the
        // device is not communicating.
        if (tvBatteryStatus.getText().toString().isEmpty()) {
            Timber.i("Device battery not communicating");
            applyWalletErrorState();
            tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.BLUETOOTH_DEVICE_NOT_COMMUNICATING.getErrorText()));
        }

        // The list is fetched again for the detailed marks. A not-connected device takes priority
        // over Bluetooth text, and location text, when present, replaces both.
        if (walletNotReady) {
            List<IssueManager.IssueType> list = IssueManager.getListOfIssues();

            if (list.contains(IssueManager.IssueType.BLUETOOTH_DEVICE_NOT_CONNECTED)) {
                Timber.i("Device not connected");
                tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.BLUETOOTH_DEVICE_NOT_CONNECTED.getErrorText()));
            } else if (!list.contains(IssueManager.IssueType.BLUETOOTH_IS_OFF)) {
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Timber.i("Bluetooth off");
                    ivBluetoothCheckmark.setImageResource(R.drawable.devices_pairing_error);
                    tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.BLUETOOTH_IS_OFF.getErrorText()));
                } else ivBluetoothCheckmark.setImageResource(R.drawable.devices_pairing_success);
            } else {
                Timber.i("Bluetooth off");
                ivBluetoothCheckmark.setImageResource(R.drawable.devices_pairing_error);
                tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.BLUETOOTH_IS_OFF.getErrorText()));
            }

            if (list.contains(IssueManager.IssueType.LOCATION_OFF)) {
                Timber.i("LocationOff");
                ivLocationCheckmark.setImageResource(R.drawable.devices_pairing_error);
                tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.LOCATION_OFF.getErrorText()));
            } else if (list.contains(IssueManager.IssueType.LOCATION_PERMISSION_REDUCED)) {
                Timber.i("Location permission reduced");
                ivLocationCheckmark.setImageResource(R.drawable.devices_pairing_error);
                tvPairingDescription.setText(Tools.getPairingErrorSpan(getActivity(), IssueManager.IssueType.LOCATION_PERMISSION_REDUCED.getErrorText()));
            } else ivLocationCheckmark.setImageResource(R.drawable.devices_pairing_success);
        }
    }

    /**
     * Called on every record emission, so it also refreshes the product id each time the device is
     * seen as paired.
     */
    private void setDevicePairedStatus(boolean isPaired) {
        Timber.d("setDevicePairedStatus(boolean isPaired) isPaired: %s", isPaired);
        if (isPaired) {
            isDevicePaired = true;
            btnStart.setText(getString(R.string.disconnect_device));
            // A paired device turns the button into a red disconnect action, which startPairing
            // routes to unpair.
            btnStart.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_light_red_selector));

            devicePairingViewModel.getProductId(deviceID);
            if (!isProductIdObserved) {
                isProductIdObserved = true;
                // Observed with the fragment lifecycle, not the view's, so the guard flag also
                // prevents duplicates when the view is recreated. The value is kept in preferences
                // under id_for_promo.
                devicePairingViewModel.getProductIdForDevice().observeEvent(this, promoAssociate -> {
                    Tools.getSharedPreferences(getActivity()).setCustomString("id_for_promo", promoAssociate);
                });
            }
        } else {
            isDevicePaired = false;
            btnStart.setText(getString(R.string.start_pairing_process));
            btnStart.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_turquoise_selector));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MixpanelManager.NavigationEvents.navigateDevicePairing();
        // Throws ClassCastException if the host does not implement ShowSaveListener.
        showSaveListener = (DevicePairingFragment.ShowSaveListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        showSaveListener = null;
    }

    @OnClick(R.id.tv_open_bt_settings)
    public void fixBluetoothIssues() {
        // Opens the general settings screen, since no Bluetooth-specific action is used.
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    @OnClick(R.id.tv_open_location_settings)
    public void fixLocationState() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * A paired device is unpaired. An unpaired one is paired only when Bluetooth is on, the
     * wrapper is ready and location is available; each failure shows its own dialog.
     */
    @OnClick(R.id.btn_start)
    public void startPairing() {
        if (!isPairingAvailable) return;

        Timber.d("Pairing button clicked. Is device paired = %s", isDevicePaired);
        if (isDevicePaired) unpair();
        else {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                showBluetoothOffDialog();
            } else if (ble.isReady()) {
                Timber.i("Pairing process started.");
                MixpanelManager.BluetoothEvents.userStartedDevicePairing();
                // Discovery starts only after the location provider check succeeds. A failure is
                // recorded in preferences as location off.
                ToolsLocation.checkLocationProvider(getContext(), locationError -> {
                    if (locationError == ToolsLocation.LocationError.SUCCESS) {
                        showProgress();
                        setProgressStatus("");
                        ble.deviceDiscovery(true, deviceID);
                    } else {
                        Tools.getSharedPreferences(getContext()).setLocationState(false);
                        showErrorDialog(getString(R.string.content_alert_location));
                    }
                });
            } else {
                // A wrapper that is not ready is recorded in preferences as Bluetooth off.
                Tools.getSharedPreferences(getContext()).setCustomBoolean("IsBluetoothOn", false);
                showErrorDialog(getString(R.string.bluetooth_not_ready));
            }
        }
    }

    /**
     * Only START_PROGRESS and STOP_PROGRESS change the view; other values are ignored.
     */
    private void observeProgressStatus() {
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

    /**
     * These cases match the status lists passed to addKATANADevice and updateKATANADevice
     * elsewhere in this fragment.
     */
    private void observeDeviceStatus() {
        myDevicesViewModel.getMyDevicesStatus().observeEvent(getViewLifecycleOwner(), status -> {
            switch (status) {
                case HANDLE_KATANA_SAFETY_SERVICE:
                    ToolsServices.handleKATANASafetyService(getContext());
                    break;

                case OBSERVE_DEVICE:
                    observeDevice(deviceID);
                    break;

                case CONNECT_TO_DEVICE:
                    connect();
                    break;
            }
        });
    }

    /**
     * Only UPDATE_ERROR is shown; null content and any other error are ignored. Both dialog
     * buttons only dismiss.
     */
    private void observeErrors() {
        myDevicesViewModel.getBaseErrors().observe(getViewLifecycleOwner(), errorEvent -> {
            ApiError error = errorEvent.getContentIfNotHandled();
            if (error != null && ApiError.Error.UPDATE_ERROR == error.getError()) {
                ErrorDialog.ShowEditDialog(getContext().getString(R.string.error_title),
                        getContext().getString(R.string.update_device_info_failed),
                        getContext().getString(R.string.ok),
                        getContext().getString(R.string.try_again),
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {

                            }
                        }, getContext());
            }
        });
    }

    /**
     * Cancels the link loss notification and clears the stored beacon service flag alongside the
     * remote update.
     */
    private void unpair() {
        NotificationWorker.cancelNotification(getContext(), "linkLossID");

        MixpanelManager.BluetoothEvents.userDisconnectedDevice(deviceID);
        updateIsPairedFlagToFalse();
        Tools.getSharedPreferences(getContext()).setCustomBoolean("is_arc_beacon_service_running", false);
    }

    /**
     * Also run by the connection timeout. The disconnect broadcast goes out first, and
     * HANDLE_KATANA_SAFETY_SERVICE makes observeDeviceStatus refresh the safety service after the
     * update.
     */
    private void updateIsPairedFlagToFalse() {
        Timber.d("Updating paired filed to false remotely. Device ID: %s", deviceID);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("DisconnectDeviceBroadcast"));

        List<Const.MyDevicesStatus> statuses = new ArrayList<>();
        statuses.add(Const.MyDevicesStatus.HANDLE_KATANA_SAFETY_SERVICE);

        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("is_paired", false);

        myDevicesViewModel.updateKATANADevice(statuses, deviceID, deviceMap);
        IssueManager.checkIssue(getActivity(), onIssuesResult);
    }

    /**
     * Both button callbacks are empty, so either button just closes the dialog.
     */
    private void showBluetoothOffDialog() {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                getString(R.string.start_bluetooth),
                null, getString(R.string.ok),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {

                    }
                }, getContext());
    }

    /**
     * An empty field falls back to a default name built from id and type; typed names are stored
     * with emoji escaped, which observeDevice reverses.
     */
    private String getDeviceName() {
        return TextUtils.isEmpty(etDeviceName.getText()) ? Tools.formatDefaultDeviceName(getActivity(), deviceID, deviceType) : Tools.escapeEmoji(etDeviceName.getText().toString());
    }

    private BluetoothWrapper.BluetoothListener bluetoothListener = new BluetoothWrapper.BluetoothListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onDiscoveryStarted() {
            // Blocks further taps on the start button until discovery finishes or fails.
            isPairingAvailable = false;
            setProgressStatus(getString(R.string.discovering_devices));
        }

        @Override
        public void onError(BluetoothWrapper.Error error) {
            isPairingAvailable = true;
            // A BLUETOOTH_OFF error shows no dialog; other errors show their name.
            if (error != BluetoothWrapper.Error.BLUETOOTH_OFF)
                showErrorDialog(String.format("%s\n%s", getString(R.string.unknown_error_something), error.toString()));
            hideProgress();
        }

        @Override
        public void onDiscoveryFinished() {
            isPairingAvailable = true;
            List<BluetoothDevice> discoveredDevices = ble.getDiscoveredDevices();
            // Works on a copy of the wrapper's discovered list.
            List<BluetoothDevice> devices = new ArrayList<>(discoveredDevices);
            // Only exactly one found device is connected. With zero or, say, two devices in range,
            // an error is shown instead of picking one, and progress is hidden.
            if (devices.size() == 1) {
                connectToDevice(devices.get(0));
            } else {
                // With a known id, the message names the device kind and upper-cased id; otherwise
                // it reports that no devices are in range.
                if (deviceID != null) {
                    String deviceName = "katana_arc".equals(katanaDevice.device_type) ? getString(R.string.arc) : getString(R.string.wallet);
                    ErrorDialog.ShowEditDialog(getString(R.string.error_notification),
                            String.format(getString(R.string.pairing_error), deviceName, deviceID.toUpperCase()),
                            null,
                            getString(R.string.ok),
                            null,
                            getContext());
                } else {
                    ErrorDialog.ShowEditDialog(getString(R.string.error_notification),
                            getString(R.string.no_devices_in_range_msg),
                            null,
                            getString(R.string.ok),
                            null,
                            getContext());
                }
                hideProgress();
            }
            // Progress stays visible on the single-device path, since connectToDevice keeps it up.
            IssueManager.checkIssue(getContext(), onIssuesResult);
        }
    };

    /**
     * For a new device the id comes from the Bluetooth name, and the record is added with
     * OBSERVE_DEVICE and CONNECT_TO_DEVICE, so its data is observed before connecting.
     */
    private void connectToDevice(BluetoothDevice bluetoothDevice) {
        showProgress();
        setProgressStatus(String.format("%s\n\n%s", getString(R.string.connecting_to_a_device), bluetoothDevice.getName().toUpperCase()));

        if (deviceID == null) {
            deviceID = bluetoothDevice.getName();

            List<Const.MyDevicesStatus> statuses = new ArrayList<>();
            statuses.add(Const.MyDevicesStatus.OBSERVE_DEVICE);
            statuses.add(Const.MyDevicesStatus.CONNECT_TO_DEVICE);

            // Any type other than katana_arc is saved as katana_wallet.
            String type = "katana_arc".equals(deviceType) ? deviceType : "katana_wallet";
            myDevicesViewModel.addKATANADevice(statuses, deviceID, getDeviceName(), type, 0, true);
        } else {
            // An existing device is marked paired, and the current name is saved with it; only
            // CONNECT_TO_DEVICE follows, then the battery ping refreshes its level.
            Map<String, Object> deviceMap = new HashMap<>();
            deviceMap.put("is_paired", true);
            deviceMap.put("device_name", getDeviceName());

            List<Const.MyDevicesStatus> statuses = new ArrayList<>();
            statuses.add(Const.MyDevicesStatus.CONNECT_TO_DEVICE);

            myDevicesViewModel.updateKATANADevice(statuses, deviceID, deviceMap);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("PingDeviceBatteryBroadcastHandledInService"));
        }
    }

    // Gives up on the connection if no connected broadcast arrives within both delays.
    private void connect() {
        showProgress();
        ToolsServices.handleKATANASafetyService(getContext());
        // Handler() binds to the calling thread's looper; the fields keep both stages reachable
        // for cancellation. The first stage waits 24000 ms and the second 12000 ms more, so the
        // attempt is abandoned 36 s after connect unless deviceConnectedReceiver fires first.
        this.hConnection = new Handler();
        this.rConnection = () -> {
            this.hConnectionDoubleCheck = new Handler();
            this.rConnectionDoubleCheck = () -> {
                // A detached fragment skips the cleanup entirely. Otherwise the paired flag is
                // reverted and a dialog is shown only while a context is available.
                if (isDetached()) return;
                hideProgress();
                if (getContext() != null) {
                    updateIsPairedFlagToFalse();
                    showErrorDialog(getString(R.string.gatt_connection_to_long));
                }
            };
            this.hConnectionDoubleCheck.postDelayed(this.rConnectionDoubleCheck, 12000);
        };
        this.hConnection.postDelayed(this.rConnection, 24000);
    }

    /**
     * Shared single-button error dialog with the standard title and no callback.
     */
    private void showErrorDialog(String s) {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title), s, null, getString(R.string.ok), null, getContext());
    }

}
