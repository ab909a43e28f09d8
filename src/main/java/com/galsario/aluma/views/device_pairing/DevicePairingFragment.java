/*
 * Drives one pairing screen for a Bluetooth device: it starts discovery, connects, renames,
 * unpairs and shows three status rows (Bluetooth, pairing, connection). Subclasses supply the
 * device type, image and usage text. Pressing Start checks the adapter, BluetoothWrapper readiness
 * and the location provider, then starts discovery. bluetoothListener filters the results, and
 * connectToDevice adds or updates the device record through the view model. The view model answers
 * with status events that re-observe the record or start connect's timeout timers.
 * deviceConnectedReceiver cancels those timers, and the record's LiveData redraws the rows. The
 * host activity must implement ShowSaveListener, because onAttach casts the context to it.
 */
package com.galsario.aluma.views.device_pairing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.bluetooth.BluetoothWrapper;
import com.galsario.aluma.dialogs.DeviceListDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.location.ToolsLocation;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.CustomAnimationUtils;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.errors.ApiError;
import com.galsario.aluma.utils.workers.NotificationWorker;
import com.galsario.aluma.views.device_update.OTAUpdateActivity;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Subclasses only answer getDeviceType, getDeviceImage and getUsageDescription; all pairing,
 * record updates and status rows are handled here, keyed by deviceID.
 */
public abstract class DevicePairingFragment extends BaseFragment {

    /**
     * Read from the "katana_device" argument. Null means a first pairing, and connectToDevice then
     * sets it to the discovered device's Bluetooth name. It keys the device record, the one-time
     * OTA flag in shared preferences and the product-id lookup.
     */
    protected String deviceID;
    /**
     * Set false by onDiscoveryStarted and true again by onDiscoveryFinished or onError, so
     * startPairing ignores clicks while a scan runs.
     */
    private boolean isPairingAvailable = true;
    /**
     * Mirrors the last is_paired value passed to setDevicePairedStatus; it decides whether the
     * Start button unpairs or begins pairing.
     */
    private boolean isDevicePaired = false;
    /**
     * When true, discovery targets the known deviceID and edits to the name field can raise the
     * save action.
     */
    private boolean isFromMyDevices;
    private boolean isFromMain = false;
    /**
     * First stage of the connection timeout; it only schedules the second stage, held in
     * hConnectionDoubleCheck and rConnectionDoubleCheck.
     */
    private Handler hConnection = null;
    private Runnable rConnection = null;
    private Handler hConnectionDoubleCheck = null;
    private Runnable rConnectionDoubleCheck = null;
    /**
     * The unescaped name loaded from the record; the text watcher compares edits against it to
     * decide when to show save.
     */
    private String initialDeviceName;

    @BindView(R.id.btn_start) Button btnStart;
    @BindView(R.id.et_title_my_device) EditText etDeviceName;
    @BindView(R.id.hint) TextView tvHint;
    @BindView(R.id.description) TextView tvDescription;
    @BindView(R.id.description_2) TextView tvDescription2;
    @BindView(R.id.iv_bluetooth_status) ImageView ivBluetoothStatus;
    @BindView(R.id.iv_pairing_status) ImageView ivPairingStatus;
    @BindView(R.id.iv_connection_status) ImageView ivConnectionStatus;
    @BindView(R.id.my_device_image) ImageView ivDevice;
    @BindView(R.id.txt_status) TextView tvBluetoothStatus;
    @BindView(R.id.rl_bluetooth_layout) RelativeLayout rlBluetoothLayout;
    @BindView(R.id.rl_pairing_layout) RelativeLayout rlPairingLayout;
    @BindView(R.id.rl_connection_layout) RelativeLayout rlConnectionLayout;

    /**
     * The host activity cast in onAttach and cleared in onDetach; it is called from the text
     * watcher and the save receiver.
     */
    private ShowSaveListener showSaveListener;
    private MyDevicesViewModel myDevicesViewModel;
    private DevicePairingViewModel devicePairingViewModel;

    /**
     * Created anew for each view; its listener callbacks carry the discovery flow forward to
     * connectToDevice.
     */
    private BluetoothWrapper ble;

    /**
     * Without arguments deviceID stays null and both flags stay false, so the screen runs a fresh
     * pairing for any device of the subclass's type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            deviceID = getArguments().getString("katana_device");
            isFromMyDevices = getArguments().getBoolean("is_from_my_devices");
            isFromMain = getArguments().getBoolean("IsFromMain");
        }
    }

    /**
     * Binding must come first because setInitialLayout and the observers write to the bound views.
     * myDevicesViewModel and devicePairingViewModel are both requested from the same owner with
     * the same class, so ViewModelProvider hands both fields one shared instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_pairing, container, false);
        setUnbinder(ButterKnife.bind(this, view));

        setInitialLayout();

        ble = new BluetoothWrapper(getContext(), bluetoothListener);
        myDevicesViewModel = new ViewModelProvider(this).get(DevicePairingViewModel.class);
        devicePairingViewModel = new ViewModelProvider(this).get(DevicePairingViewModel.class);

        // Observers use getViewLifecycleOwner, so they stop when the view is destroyed;
        // observeDevice may also be called again later through an OBSERVE_DEVICE status.
        observeDevice();
        observeProgressStatus();
        observeDeviceStatus();
        observeErrors();

        // Store the product id of the paired device for the promo
        devicePairingViewModel.getProductIdForDevice().observeEvent(getViewLifecycleOwner(), productID -> {
            // Read back in observeDevice, where a non-empty value makes the OTA screen start with
            // its promo flag set to true.
            Tools.getSharedPreferences(getActivity()).setCustomString("id_for_promo", productID);
        });

        // Device successfully connected; kept for the view's lifetime so a pending connection
        // timer is cancelled even while the fragment is paused.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(deviceConnectedReceiver, new IntentFilter("DeviceConnectedBroadcast"));

        // Add on focus listener to hide soft keyboard on focus change
        etDeviceName.setOnFocusChangeListener((v, hasFocus) -> {
            // Hides the keyboard only when focus leaves the field, not when it arrives.
            if (!hasFocus) {
                Tools.hideKeyboard(getActivity(), v);
            }
        });

        etDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Save is offered only when renaming an existing device opened from My Devices,
                // after its name has loaded. Example: initial "Keys", typing "Keys2" calls
                // onShowSave. Nothing here hides it again; only the save receiver calls
                // onHideSave.
                if (isFromMyDevices &&
                        !TextUtils.isEmpty(deviceID) &&
                        !TextUtils.isEmpty(initialDeviceName) &&
                        !initialDeviceName.equals(charSequence.toString())) {
                    showSaveListener.onShowSave();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These receivers are registered here and removed in onPause, so their broadcasts arrive
        // only while the fragment is resumed.
        ble.initialize();

        // Bluetooth state changed
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(bluetoothStateReceiver, new IntentFilter("BluetoothStateChangeBroadcast"));

        // Error while connecting to device or error while connected to device
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(deviceErrorReceiver, new IntentFilter("DeviceErrorBroadcast"));

        // Save button pressed
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(saveButtonReceiver, new IntentFilter("save_pressed"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the three registrations in onResume. deviceConnectedReceiver stays registered
        // until onDestroyView.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(bluetoothStateReceiver);

        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(deviceErrorReceiver);

        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(saveButtonReceiver);
    }

    @Override
    public void onDestroyView() {
        // Removing the receiver and the timers together means no timeout dialog or record update
        // can fire for a view that no longer exists.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(deviceConnectedReceiver);

        cancelConnectionTimers();

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host activity does not implement
        // ShowSaveListener.
        MixpanelManager.NavigationEvents.navigateDevicePairing();
        showSaveListener = (ShowSaveListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the listener does not hold on to the detached activity.
        showSaveListener = null;
    }

    /**
     * Ignored during discovery. A paired device is unpaired. Otherwise pairing starts only after
     * the adapter is on, the wrapper is ready and the location check succeeds, in that order.
     */
    @OnClick(R.id.btn_start)
    public void startPairing() {
        if (!isPairingAvailable) {
            return;
        }

        Timber.d("Pairing button clicked. Is device paired = %s", isDevicePaired);

        if (isDevicePaired) {
            unpair();
        } else {
            // getDefaultAdapter returns null on hardware without Bluetooth; that case skips the
            // off dialog and falls through to the ble.isReady check.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                showBluetoothOffDialog();
            } else if (ble.isReady()) {
                Timber.i("Pairing process started.");
                MixpanelManager.BluetoothEvents.userStartedDevicePairing();

                // Before we start discovery we have to check is location provider enabled
                ToolsLocation.checkLocationProvider(getContext(), errorType -> {
                    // Any other LocationError records location as off in preferences and shows the
                    // location alert instead of scanning.
                    if (errorType == ToolsLocation.LocationError.SUCCESS) {
                        // Location state is ok, continue to device discovery
                        showProgress();
                        // Clears any earlier status text; onDiscoveryStarted later replaces it
                        // with the discovering message.
                        setProgressStatus("");

                        if (isFromMyDevices) {
                            // Discovery for the already known device
                            ble.deviceDiscovery(true, deviceID);
                        } else {
                            // Discovery for any device
                            ble.deviceDiscovery(true, null);
                        }
                    } else {
                        Tools.getSharedPreferences(getContext()).setLocationState(false);
                        showErrorDialog(getString(R.string.content_alert_location));
                    }
                });
            } else {
                // Bluetooth is not ready, mark it as off
                Tools.getSharedPreferences(getContext()).setCustomBoolean("IsBluetoothOn", false);
                // Writes false and reads the same key back, so the Bluetooth row always shows OFF
                // with the error icon here.
                setBluetoothStatus(Tools.getSharedPreferences(getContext()).getCustomBoolean("IsBluetoothOn"));
                showErrorDialog(getString(R.string.bluetooth_not_ready));
            }
        }
    }

    /**
     * Each emission first refreshes the Bluetooth row from the stored flag. A non-null record then
     * fills the name, the pairing row and the connection row, and may launch the OTA update once.
     */
    private void observeDevice() {
        myDevicesViewModel.getMyDeviceLiveData(deviceID).observe(getViewLifecycleOwner(), myDevice -> {
            setBluetoothStatus(Tools.getSharedPreferences(getContext()).getCustomBoolean("IsBluetoothOn"));

            if (myDevice != null) {
                initialDeviceName = Tools.unescapeEmoji(myDevice.device_name);
                etDeviceName.setText(initialDeviceName);
                setDevicePairedStatus(myDevice.is_paired);
                setDeviceConnectionStatus(myDevice.is_connected, myDevice.is_paired, myDevice.device_name);

                // The OTA screen opens only for a katana_wallet record with a non-empty version,
                // and only once per deviceID. The preference flag keyed by deviceID is set to true
                // before launching, so later emissions skip it.
                if (!TextUtils.isEmpty(myDevice.version)) {
                    if (!Tools.getSharedPreferences(getActivity()).getCustomBoolean(deviceID) && myDevice.device_type.equals("katana_wallet")) {
                        Tools.getSharedPreferences(getActivity()).setCustomBoolean(deviceID,true);
                        // The promo flag passed to OTAUpdateActivity is true only when a product
                        // id was stored by the observer in onCreateView.
                        if (!Tools.getSharedPreferences(getActivity()).getCustomString("id_for_promo").isEmpty()) {
                            OTAUpdateActivity.StartActivity(getActivity(), true, isFromMain);
                        } else {
                            OTAUpdateActivity.StartActivity(getActivity(), false, isFromMain);
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets the view model force the progress indicator on or off; other states fall through the
     * switch unchanged.
     */
    private void observeProgressStatus() {
        myDevicesViewModel.getProgressStatus().observe(getViewLifecycleOwner(), forceProgressState -> {
            switch (forceProgressState) {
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
     * Statuses arrive as one-shot events. OBSERVE_DEVICE re-subscribes so the record for a newly
     * assigned deviceID is watched. CONNECT_TO_DEVICE starts the timeout timers.
     */
    private void observeDeviceStatus() {
        myDevicesViewModel.getMyDevicesStatus().observeEvent(getViewLifecycleOwner(), myDevicesStatus -> {
            switch (myDevicesStatus) {
                case HANDLE_KATANA_SAFETY_SERVICE:
                    ToolsServices.handleKATANASafetyService(getContext());
                    break;
                case OBSERVE_DEVICE:
                    observeDevice();
                    break;
                case CONNECT_TO_DEVICE:
                    connect(); // Starting timer to check if device is connected
                    break;
            }
        });
    }

    /**
     * getContentIfNotHandled returns null once an error has been consumed, so each error is
     * handled once; only UPDATE_ERROR produces a dialog, and both of its buttons do nothing beyond
     * closing it.
     */
    private void observeErrors() {
        myDevicesViewModel.getBaseErrors().observe(getViewLifecycleOwner(), it -> {
            ApiError apiError = it.getContentIfNotHandled();
            if (apiError == null) {
                return;
            }
            if (ApiError.Error.UPDATE_ERROR == apiError.getError()) {
                ErrorDialog.ShowEditDialog(getContext().getString(R.string.error_title), getContext().getString(R.string.update_device_info_failed),
                        getContext().getString(R.string.ok), getContext().getString(R.string.try_again), new ErrorDialog.ErrorDialogInteraction() {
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
     * Cancels the link-loss notification and records the event before clearing is_paired.
     * Resetting the beacon flag also changes which branch setDeviceConnectionStatus takes on the
     * next record update.
     */
    private void unpair() {
        NotificationWorker.cancelNotification(getContext(), "linkLossID");
        MixpanelManager.BluetoothEvents.userDisconnectedDevice(deviceID);

        updateIsPairedFlagToFalse();

        // Reset the Arc beacon service flag
        Tools.getSharedPreferences(getContext()).setCustomBoolean("is_arc_beacon_service_running", false);
    }

    /**
     * The disconnect broadcast goes out before the record write. The status list contains
     * HANDLE_KATANA_SAFETY_SERVICE, which observeDeviceStatus answers by calling
     * ToolsServices.handleKATANASafetyService. Also used by the connection timeout.
     */
    private void updateIsPairedFlagToFalse() {
        Timber.d("Updating paired filed to false remotely. Device ID: %s", deviceID);
        // Broadcast to handle disconnect
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("DisconnectDeviceBroadcast"));

        List<Const.MyDevicesStatus> deviceListStatus = new ArrayList<>();
        deviceListStatus.add(Const.MyDevicesStatus.HANDLE_KATANA_SAFETY_SERVICE);

        Map<String, Object> deviceInfoMap = new HashMap<>();
        deviceInfoMap.put("is_paired", false);

        myDevicesViewModel.updateKATANADevice(deviceListStatus, deviceID, deviceInfoMap);
    }

    /**
     * Only a bottom OK button is shown; both callbacks are empty, so closing the dialog is the
     * only effect.
     */
    private void showBluetoothOffDialog() {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title),
                getString(R.string.start_bluetooth), null, getString(R.string.ok),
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
     * An empty field falls back to the default name formatted from deviceID and device type.
     * Otherwise the text is emoji-escaped, the counterpart of the unescapeEmoji call in
     * observeDevice.
     */
    private String getDeviceName() {
        return TextUtils.isEmpty(etDeviceName.getText()) ?
                Tools.formatDefaultDeviceName(getActivity(), deviceID, getDeviceType()) :
                Tools.escapeEmoji(etDeviceName.getText().toString());
    }

    /**
     * Progress text is "connecting" message, blank line, then the device name in upper case. A
     * null deviceID creates a new record; a known one updates is_paired to true and the name. Both
     * branches end with a CONNECT_TO_DEVICE status.
     */
    private void connectToDevice(BluetoothDevice device) {
        showProgress();
        setProgressStatus(String.format("%s\n\n%s",
                getString(R.string.connecting_to_a_device), device.getName().toUpperCase()));

        if (deviceID == null) { // Initial pairing process
            // From here on deviceID is the Bluetooth name, so the OBSERVE_DEVICE status makes
            // observeDevice watch that record.
            deviceID = device.getName();

            List<Const.MyDevicesStatus> deviceListStatus = new ArrayList<>();
            deviceListStatus.add(Const.MyDevicesStatus.OBSERVE_DEVICE);
            deviceListStatus.add(Const.MyDevicesStatus.CONNECT_TO_DEVICE);

            // Example: a subclass returning "katana_arc" stores "katana_arc"; any other return
            // value, including null, stores "katana_wallet".
            String deviceType = "katana_arc".equals(getDeviceType()) ? getDeviceType() : "katana_wallet";

            myDevicesViewModel.addKATANADevice(deviceListStatus, deviceID, getDeviceName(), deviceType, 0, true);

        } else {
            Map<String, Object> deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("is_paired", true);
            deviceInfoMap.put("device_name", getDeviceName());

            List<Const.MyDevicesStatus> deviceListStatus = new ArrayList<>();
            deviceListStatus.add(Const.MyDevicesStatus.CONNECT_TO_DEVICE);

            myDevicesViewModel.updateKATANADevice(deviceListStatus, deviceID, deviceInfoMap);
        }
    }

    /**
     * Two-stage timeout: after 24000 ms the first runnable only schedules a second of 12000 ms, so
     * the error appears 36 s after connect unless deviceConnectedReceiver or onDestroyView cancels
     * the pending stage. On timeout it hides progress, clears is_paired and shows the too-long
     * message.
     */
    private void connect() {
        showProgress();

        ToolsServices.handleKATANASafetyService(getContext());

        hConnection = new Handler();
        rConnection = () -> {
            hConnectionDoubleCheck = new Handler();
            rConnectionDoubleCheck = () -> {
                // Stops the timeout from touching a fragment that has been detached in the
                // meantime.
                if (isDetached()) {
                    return;
                }

                hideProgress();
                if (getContext() != null) {
                    updateIsPairedFlagToFalse();
                    showErrorDialog(getString(R.string.gatt_connection_to_long));
                }
            };
            hConnectionDoubleCheck.postDelayed(rConnectionDoubleCheck, 12000L);
        };
        hConnection.postDelayed(rConnection, 24000L);
    }

    /**
     * Sets the ON or OFF text and icon every time. The 650 ms fade runs only while the row is not
     * yet visible, so later calls just swap content without animating.
     */
    private void setBluetoothStatus(boolean flag) {
        Timber.d("setBluetoothStatus(boolean isReady) isReady: %s", flag);

        if (flag) {
            tvBluetoothStatus.setText(getString(R.string.on_caps));
            ivBluetoothStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_checkmark_icon));
        } else {
            tvBluetoothStatus.setText(getString(R.string.off_caps));
            ivBluetoothStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_error_icon));
        }

        if (rlBluetoothLayout.getVisibility() != View.VISIBLE) { // Used to animate layout only in initial state of checking statuses
            CustomAnimationUtils.fadeIn(rlBluetoothLayout, 650, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    // The row is made visible when the fade starts; the null check covers a view
                    // binding that has been cleared by then.
                    if (rlBluetoothLayout != null) {
                        rlBluetoothLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Updates isDevicePaired and turns the button into a red disconnect or turquoise start button.
     * A paired device triggers a product-id request whose result reaches the observer in
     * onCreateView.
     */
    private void setDevicePairedStatus(boolean flag) {
        Timber.d("setDevicePairedStatus(boolean isPaired) isPaired: %s", flag);

        if (flag) {
            isDevicePaired = true;
            ivPairingStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_checkmark_icon));
            btnStart.setText(getString(R.string.disconnect_device));
            btnStart.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_light_red_selector));

            // Get product id of the paired device and store it for the promo
            devicePairingViewModel.getProductId(deviceID);

        } else {
            isDevicePaired = false;
            ivPairingStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_error_icon));
            btnStart.setText(getString(R.string.start_pairing_process));
            btnStart.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_turquoise_selector));
        }

        // Rows appear in a chain: pairing fades in with a 300 ms delay and only if the Bluetooth
        // row is already visible. An unpaired state uses INVISIBLE, so the row keeps its space.
        if (flag) { // Show if paired
            if (rlPairingLayout.getVisibility() != View.VISIBLE) { // Used to animate layout only in initial state of checking statuses
                CustomAnimationUtils.fadeIn(rlPairingLayout, 650, 300, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        if (rlPairingLayout != null && rlBluetoothLayout.getVisibility() == View.VISIBLE) {
                            rlPairingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                if (rlBluetoothLayout.getVisibility() == View.VISIBLE) { // Show only if the bluetooth layout is VISIBLE
                    rlPairingLayout.setVisibility(View.VISIBLE);
                }
            }
        } else { // Hide it if not paired
            rlPairingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Three cases pick the icon. Connected gives a checkmark. Paired with the beacon service flag
     * set gives a blue checkmark. Anything else gives the error icon plus the type-specific "make
     * sure it is on" hint, the usage description and the second description.
     */
    private void setDeviceConnectionStatus(boolean isConnected, boolean isPaired, String deviceName) {
        Timber.d("setDeviceConnectionStatus(boolean isConnected, boolean isPaired, String deviceName) isConnected: %s, " +
                "isPaired: %s, device name: %s", isConnected, isPaired, deviceName);

        if (isConnected) { // Device is paired and connected
            ivConnectionStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_checkmark_icon));

            // A stored name is shown unescaped in upper case; an empty name falls back to the
            // type-specific "make sure the device is on" text.
            if (!TextUtils.isEmpty(deviceName)) {
                tvHint.setText(Tools.unescapeEmoji(deviceName).toUpperCase());
            } else {
                if ("katana_arc".equals(getDeviceType())) {
                    tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on),
                            getString(R.string.arc)));
                } else {
                    tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on),
                            getString(R.string.wallet)));
                }
            }

            if ("katana_arc".equals(getDeviceType())) {
                tvDescription.setText(String.format(getString(R.string.pairing_description), getString(R.string.arc)));
            } else {
                tvDescription.setText(String.format(getString(R.string.pairing_description), getString(R.string.wallet)));
            }

            tvDescription2.setVisibility(View.GONE);

            // Only a connected device updates the last device name in Firebase.
            FirebaseWrapper.updateLastDeviceName(deviceName, getContext());

        } else if (isPaired && (Tools.getSharedPreferences(getContext()).getCustomBoolean("is_arc_beacon_service_running"))) {
            ivConnectionStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_blue_checkmark_icon));

            if (!TextUtils.isEmpty(deviceName)) {
                tvHint.setText(Tools.unescapeEmoji(deviceName).toUpperCase());
            } else {
                if ("katana_arc".equals(getDeviceType())) {
                    tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on),
                            getString(R.string.arc)));
                } else {
                    tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on),
                            getString(R.string.wallet)));
                }
            }

            if ("katana_arc".equals(getDeviceType())) {
                tvDescription.setText(String.format(getString(R.string.pairing_description), getString(R.string.arc)));
            } else {
                tvDescription.setText(String.format(getString(R.string.pairing_description), getString(R.string.wallet)));
            }

            tvDescription2.setVisibility(View.GONE);

        } else {
            ivConnectionStatus.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.my_devices_error_icon));

            if ("katana_arc".equals(getDeviceType())) {
                tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on),
                        getString(R.string.arc)));
            } else {
                tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on),
                        getString(R.string.wallet)));
            }

            tvDescription.setText(getUsageDescription());
            tvDescription2.setVisibility(View.VISIBLE);
        }

        // The row is hidden exactly when neither of the first two branches applied. Example: not
        // connected, paired, beacon flag false gives INVISIBLE; paired with the flag true fades
        // the row in after a 600 ms delay, once the pairing row is visible.
        if (!isConnected && (!isPaired || !Tools.getSharedPreferences(getContext()).getCustomBoolean("is_arc_beacon_service_running"))) {
            rlConnectionLayout.setVisibility(View.INVISIBLE);
        } else {
            if (rlConnectionLayout.getVisibility() != View.VISIBLE) { // Used to animate layout only in initial state of checking statuses
                CustomAnimationUtils.fadeIn(rlConnectionLayout, 650, 600, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        if (rlConnectionLayout != null && rlPairingLayout.getVisibility() == View.VISIBLE) {
                            rlConnectionLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                if (rlPairingLayout.getVisibility() == View.VISIBLE) { // Show only if the pairing layout is VISIBLE
                    rlConnectionLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fills type-dependent hint, placeholder and descriptions before any record arrives;
     * observeDevice and setDeviceConnectionStatus overwrite some of them later.
     */
    private void setInitialLayout() {
        if ("katana_arc".equals(getDeviceType())) {
            etDeviceName.setHint(String.format(getString(R.string.device_name_placeholder), getString(R.string.arc)));
            tvDescription2.setText(String.format(getString(R.string.my_device_description_2),
                    getString(R.string.arc), getString(R.string.arc)));
            tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on), getString(R.string.arc)));
        } else {
            etDeviceName.setHint(String.format(getString(R.string.device_name_placeholder), getString(R.string.wallet)));
            tvDescription2.setText(String.format(getString(R.string.my_device_description_2),
                    getString(R.string.wallet), getString(R.string.wallet)));
            tvHint.setText(String.format(getString(R.string.please_make_sure_the_device_is_on), getString(R.string.wallet)));
        }

        ivDevice.setImageResource(getDeviceImage());
        tvDescription.setText(getUsageDescription());
    }

    /**
     * Single OK button with no callback, so the dialog only informs.
     */
    private void showErrorDialog(String message) {
        ErrorDialog.ShowEditDialog(getString(R.string.error_title), message, null,
                getString(R.string.ok), null, getContext());
    }


    /******************************************
     * BroadcastReceivers
     ******************************************/
    // Bluetooth state changed
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Reads the flag stored in preferences rather than anything in the intent.
        @Override
        public void onReceive(Context context, Intent intent) {
            setBluetoothStatus(Tools.getSharedPreferences(getContext()).getCustomBoolean("IsBluetoothOn"));
        }
    };

    // Device successfully connected
    private BroadcastReceiver deviceConnectedReceiver = new BroadcastReceiver() {
        // Ends the connection attempt: neither timeout stage can fire afterwards, and the progress
        // indicator is removed.
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("deviceConnectedReceiver");

            cancelConnectionTimers();

            hideProgress();
        }
    };

    // Both timers are cancelled so the timeout cannot fire after a successful connection or once
    // the view is gone. The second one exists only if the first has already fired.
    private void cancelConnectionTimers() {
        // Each pair is nulled after removal, so a second call, for example from onDestroyView
        // after a successful connection, does nothing.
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
    }

    // Error while connecting to device or error while connected to device
    private BroadcastReceiver deviceErrorReceiver = new BroadcastReceiver() {
        // The error text comes from the "DeviceErrorTypeBroadcast" extra, or the unknown string
        // when the extra is absent; it is shown below a generic error line.
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceErrorMsg = getString(R.string.unknown);

            if (intent.hasExtra("DeviceErrorTypeBroadcast")) {
                deviceErrorMsg = intent.getStringExtra("DeviceErrorTypeBroadcast");
            }

            hideProgress();
            ErrorDialog.ShowEditDialog(getString(R.string.error_notification),
                    String.format("%s\n%s", getString(R.string.unknown_error_something), deviceErrorMsg),
                    null, getString(R.string.ok), null, getContext());
        }
    };

    // Save button pressed
    private BroadcastReceiver saveButtonReceiver = new BroadcastReceiver() {
        // An empty name shows a warning and returns, leaving the save action visible. Otherwise
        // save is hidden and only device_name is written, with a DEFAULT status that none of the
        // observeDeviceStatus cases handle.
        @Override
        public void onReceive(Context context, Intent intent) {
            Tools.hideKeyboard(getActivity());

            if (TextUtils.isEmpty(etDeviceName.getText()) && getContext() != null) {
                ErrorDialog.ShowEditDialog(getContext().getString(R.string.error_warning), getContext().getString(R.string.empty_device_name), null,
                        getContext().getString(R.string.ok), null, getContext());
                return;
            }

            showSaveListener.onHideSave();

            // Update device_name
            Map<String, Object> deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("device_name", getDeviceName());

            List<Const.MyDevicesStatus> deviceListStatus = new ArrayList<>();
            deviceListStatus.add(Const.MyDevicesStatus.DEFAULT);

            myDevicesViewModel.updateKATANADevice(deviceListStatus, deviceID, deviceInfoMap);
        }
    };


    /******************************************
     * BluetoothListener
     *****************************************/
    private BluetoothWrapper.BluetoothListener bluetoothListener = new BluetoothWrapper.BluetoothListener() {
        @Override
        public void onReady() {
            // Called when the wrapper becomes ready; startPairing checks the same readiness
            // through ble.isReady.
            setBluetoothStatus(true);
        }

        @Override
        public void onError(BluetoothWrapper.Error errorType) {
            setBluetoothStatus(false);

            // Any error re-enables pairing. BLUETOOTH_OFF is reported only through the status row;
            // other errors also show a dialog with the enum name.
            isPairingAvailable = true;

            if (errorType != BluetoothWrapper.Error.BLUETOOTH_OFF) {
                showErrorDialog(String.format("%s\n%s", getString(R.string.unknown_error_something), errorType.toString()));
            }

            hideProgress();
        }

        @Override
        public void onDiscoveryStarted() {
            // Blocks further Start clicks until discovery finishes or fails.
            isPairingAvailable = false;
            setProgressStatus(getString(R.string.discovering_devices));
        }

        @Override
        public void onDiscoveryFinished() {
            isPairingAvailable = true;

            List<BluetoothDevice> result = new ArrayList<>();

            // A name containing "KATANAWallet:" is kept only while a WalletFragment is in
            // content_frame, and one containing "Katana:" only while an ArcFragment is there.
            // Other devices are dropped.
            for (BluetoothDevice device : ble.getDiscoveredDevices()) {
                if (device.getName().contains("KATANAWallet:") &&
                        getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WalletFragment) {
                    result.add(device);
                } else if (device.getName().contains("Katana:") &&
                        getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArcFragment) {
                    result.add(device);
                }
            }

            // More than one match opens a picker, and cancelling it leaves nothing in progress.
            // Exactly one connects directly. None shows an error that names the expected deviceID
            // when there is one.
            if (result.size() > 1) {
                hideProgress();
                DeviceListDialog.ShowDialog(result, new DeviceListDialog.DeviceListInteraction() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        connectToDevice(device);
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                }, getContext());
            } else if (result.size() == 1) {
                connectToDevice(result.get(0));
            } else {
                if (deviceID != null) {
                    String deviceType = "katana_arc".equals(getDeviceType()) ? getString(R.string.arc) : getString(R.string.wallet);

                    ErrorDialog.ShowEditDialog(getString(R.string.error_notification),
                            String.format(getString(R.string.pairing_error), deviceType, deviceID.toUpperCase()),
                            null, getString(R.string.ok), null, getContext());
                } else {
                    ErrorDialog.ShowEditDialog(getString(R.string.error_notification),
                            getString(R.string.no_devices_in_range_msg), null,
                            getString(R.string.ok), null, getContext());
                }

                hideProgress();
            }
        }
    };


    /******************************************
     * Abstract methods
     *****************************************/
    /** Returns the device type, "katana_arc" for Arc devices */
    protected abstract String getDeviceType();

    /**
     * Drawable resource id placed in the device image by setInitialLayout.
     */
    protected abstract int getDeviceImage();

    /**
     * Shown as the description on first layout and whenever the connection row is in its error
     * state.
     */
    protected abstract String getUsageDescription();


    /******************************************
     * Listener
     *****************************************/
    public interface ShowSaveListener {
        /**
         * Called from the text watcher when the name differs from the loaded one.
         */
        void onShowSave();

        /**
         * Called by the save receiver after the name passes the empty check, just before the
         * record update.
         */
        void onHideSave();
    }
}
