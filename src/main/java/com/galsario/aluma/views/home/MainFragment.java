/*
 * Runs the home screen: a map with the user's position marker, the safety-list contacts, a device
 * battery indicator, a promotional button and the alarm controls. onCreate seeds the safe list
 * from the arguments or the host activity's profile. onResume starts location updates, registers
 * the local broadcast receivers and loads the subscription flags; that result then drives
 * updateUI, getSafeListUsers and showPromoButton. Starting an alarm goes through ToolsAlert into
 * activateAlarm and then handleAlarmOn, which animates the bottom panel into the alarm layout.
 * Cancelling goes through handleCancelAlarm and cancelAlarmHandleUi into handleAlarmOff, which
 * animates it back. Alarm state lives in shared preference keys such as ActiveAlarmId,
 * ActiveAlarmResponseId, ActiveAlarmType and escalete_alarm.
 */
package com.galsario.aluma.views.home;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.location.LocationManager;
import com.galsario.aluma.models.firebase.Alarm;
import com.galsario.aluma.models.firebase.AlarmResponse;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.SafeListUserResponse;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.services.ToolsServices;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.subscription.PlanKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.CustomAnimationUtils;
import com.galsario.aluma.utils.KatanaLogger;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.ToolsAlert;
import com.galsario.aluma.utils.managers.KatanaAudioManager;
import com.galsario.aluma.utils.managers.notification.NotificationsManager;
import com.galsario.aluma.utils.permissions.CallPermission;
import com.galsario.aluma.utils.permissions.ContactsPermission;
import com.galsario.aluma.utils.permissions.LocationPermission;
import com.galsario.aluma.utils.views.CircleImageView;
import com.galsario.aluma.utils.views.SafeListLinearLayout;
import com.galsario.aluma.views.main.MainActivity;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * getMapAsync in onCreateView hands the map to onMapReady through OnMapReadyCallback. Until then
 * the map field is null, so setMarker and locationReceiver skip their map work.
 */
public class MainFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * The map fragment.
     * */
    SupportMapFragment fragmentMap;
    /**
     * The map.
     */
    GoogleMap map;

    /**
     * Root layout whose measured height sets how tall the bottom control panel grows in
     * handleAlarmOn.
     */
    @BindView(R.id.root_View)
    RelativeLayout rlRoot;

    /**
     * The safe list item layout.
     * */
    @BindView(R.id.ll_small_safe_list)
    LinearLayout ll_safeListLayout;

    /**
     * The button layout.
     */
    @BindView(R.id.button_layout)
    LinearLayout layButtons;

    /**
     * Promotional button view.
     */
    @BindView(R.id.btn_promotional)
    Button btnPromotional;

    /**
     * Shown only when a device name is saved in preferences; tapping it pings the device through
     * checkBatteryOnClick.
     */
    @BindView(R.id.btn_battery_status)
    ImageButton btnBatteryStatus;

    /**
     * Spinner shown while a battery reading is pending and hidden once the observed device entity
     * arrives.
     */
    @BindView(R.id.progress_bar_battery)
    ProgressBar progressBarBattery;

    /**
     * Scroll container for the alarm-mode safe list; handleAlarmOn fades it in and handleAlarmOff
     * fades it out.
     */
    @BindView(R.id.nsv_safety_circle_alert_layout)
    NestedScrollView nsvSafetyCircleAlertLayout;

    /**
     * Uses a horizontal layout manager while idle and a vertical one while an alarm is active.
     * adapterBig is attached to it only in setAlarmActiveSafeList.
     */
    @BindView(R.id.rv_safe_list)
    RecyclerView rvSafeList;

    /**
     * Transparent overlay whose touch listener detects the user dragging the map, which stops the
     * camera from following new fixes.
     */
    @BindView(R.id.v_map_touch_detection)
    View vMapTouchDetection;

    /**
     * Restyled on every alarm state change: colored background and alarm title while an alarm
     * runs, white background and dark text when idle.
     */
    @BindView(R.id.safe_list_section_title)
    TextView safeListSectionTitle;

    // CLEAR BUTTON
    @BindView(R.id.layout_bottom_control)
    LinearLayout layBottomControl;

    /**
     * Its visibility doubles as the "alarm layout already shown" check in handleAlarmOn.
     * cancelAlarm disables it, and it is re-enabled when its fade-in ends.
     */
    @BindView(R.id.btn_im_ok)
    Button btnCancelAlarm;
    // END CLEAR BUTTON


    // LOCATE ME BUTTON/ICON
    @BindView(R.id.v_locate_me)
    ImageView ivLocateMe;

    /**
     * Replaces ivLocateMe while the alarm layout is shown; both ids trigger locateMe.
     */
    @BindView(R.id.v_locate_me_secondary)
    ImageView ivLocateMeSecondary;
    // END LOCATE ME BUTTON/ICON

    private Location mOldLocation;

    /**
     * Minimum movement, in meters as returned by Location.distanceTo, before a new fix may update
     * the toolbar address.
     */
    private static final int DISTANCE_OLD_TO_NEW_LOCATION = 5;
    /**
     * Minimum gap, in milliseconds of Location.getTime, between the accepted fix and a new one
     * before the toolbar address may change.
     */
    private static final long LOCATION_REFRESH_TIME_OFFSET = 5000;
    /**
     * Assigned from the host context in onAttach and cleared in onDetach; handleAlarmOff calls it
     * to show the issue banner again.
     */
    private HandleIssueBanner issueBannerListener;

    /**
     * The button to send an alert.
     */
    @BindView(R.id.btn_send_alert)
    Button btnSendAlarm;

    /**
     * Battery row that onBannerShown and onBannerHidden slide vertically when a banner appears or
     * goes away.
     */
    @BindView(R.id.cl_home_battery)
    ConstraintLayout clHomeBattery;

    /**
     * Shown only when the walk-with-me feature is available and no alarm is active. The button row
     * then uses weight sum 3 instead of 2.
     */
    @BindView(R.id.btn_wwm_alert)
    Button btnWalkWMe;

    /**
     * Empty set slogan.
     */
    @BindView(R.id.empty_safe_list_text)
    TextView tvEmptySafeList;

    /**
     * Empty-state layout shown by getSafeListUsers when the loaded safe list has no entries.
     */
    @BindView(R.id.lay_empty_safe_list)
    LinearLayout layEmptySafeList;

    // USER'S SAFETY SIGN UNDER ALARM OPTION
    @BindView(R.id.cl_safety_engaged)
    ConstraintLayout clSafetyEngaged;

    @BindView(R.id.image_safety_engaged)
    CircleImageView civSafetyEngaged;

    @BindView(R.id.name_safety_engaged)
    TextView tvSafetyEngaged;
    // END USER'S SAFETY SIGN UNDER ALARM OPTION

    static int controlLayoutHeightAlarmOff;


    /**
     * Adapter for the big safe list.
     */
    SafeListBigAdapter adapterBig;

    /**
     * Both view models are scoped to this fragment in onCreate; this one supplies the
     * paired-device list that drives the promo button.
     */
    private MainViewModel viewModel;
    /**
     * Supplies live data for the saved device, whose battery level sets the battery icon.
     */
    private MyDevicesViewModel myDevicesViewModel;
    /**
     * entity My devices.
     */
    private MyDevicesEntity entity;

    /**
     * Stores the list under the "SafeListParcelable" key that onCreate reads back, so the fragment
     * can show contacts before any profile fetch finishes.
     */
    public static MainFragment newInstance(ArrayList<SafeListUser> safeList) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("SafeListParcelable", safeList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Battery observation starts here rather than in onCreate because it touches bound views and
     * the view lifecycle owner, which exist only after onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeLiveBatteryLvl();
    }

    /**
     * Builds the view models and the big-list adapter, then picks an initial safe list before any
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        myDevicesViewModel = new ViewModelProvider(this).get(MyDevicesViewModel.class);
        adapterBig = new SafeListBigAdapter();
        // Arguments win over the host activity's cached profile. If neither has a list,
        // mSafeListUsers stays null and the adapter receives null.
        if (getArguments() != null && getArguments().getParcelableArrayList("SafeListParcelable") != null) {
            mSafeListUsers = getArguments().getParcelableArrayList("SafeListParcelable");
        } else if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getMyProfile() != null){
            // Caches the profile here too, so updateUI and handleAlarmOn can check cachedUser
            // before getSafeListUsers refreshes it.
            cachedUser = ((MainActivity) getActivity()).getMyProfile();
            mSafeListUsers = cachedUser.getSafeListUsers();
        }

        // Gives the adapter this starting list; setAlarmActiveSafeList later replaces it with the
        // filtered alarm list.
        adapterBig.setSafeList(this.mSafeListUsers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // ButterKnife must bind before any annotated view field is touched; the returned unbinder
        // is handed to the base class.
        setUnbinder(ButterKnife.bind(this, view));

        // The map is a child fragment declared in the layout, so it is looked up through the child
        // fragment manager after inflation.
        fragmentMap = ((SupportMapFragment) getChildFragmentManager().
                findFragmentById(R.id.map_fragment));
        fragmentMap.getMapAsync(this);

        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Idle mode shows the safe list horizontally; handleAlarmOn and handleAlarmOff swap this
        // manager for vertical and back.
        rvSafeList.setLayoutManager(horizontalLayoutManager);

        // Returning false leaves the event unconsumed, so the map under the overlay still pans.
        // Tracking resumes on locateMe or onStop.
        vMapTouchDetection.setOnTouchListener((v, event) -> {
            // the user moved the map, so stop following the location
            isTrackingMe = false;
            return false ;
        });

        // Created per view; onResume, onPause, locateMe and the permission callbacks all use it.
        locationManager = new LocationManager(getContext());
        return view;
    }

    /**
     * Rebuilds the small safe-list strip from scratch and sets the walk-with-me button from cached
     * state. For example, with active_alarm_id "0" and the feature available, the row gets weight
     * 3 and the button shows. A null profile or any other alarm id gives weight 2 and hides it.
     */
    private void updateUI(){

        ll_safeListLayout.removeAllViews();
        SafeListLinearLayout safeListLinearLayout = new SafeListLinearLayout(getContext());
        ll_safeListLayout.addView(safeListLinearLayout);

        if(cachedUser != null && (cachedUser.active_alarm_id == null || (cachedUser.active_alarm_id != null
                && "0".equals(cachedUser.active_alarm_id))) && isWwmAvailable) {
            layButtons.setWeightSum(3f);
            btnWalkWMe.setVisibility(View.VISIBLE);
        } else {
            layButtons.setWeightSum(2f);
            btnWalkWMe.setVisibility(View.GONE);
        }
    }

    /**
     * Map Ready Callback.
     *
     * @param googleMap the ready map
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for setMarker and the location receiver, then applies the display options
        // once.
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);

        // Loads the map style JSON from the raw resource before applying it.
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.silver);
        map.setMapStyle(mapStyleOptions);

        // Turns gestures and the compass on, and turns the zoom buttons and the map toolbar off,
        // so the custom locate-me controls are the only overlays.
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(false);
        mapSettings.setCompassEnabled(true);
        mapSettings.setScrollGesturesEnabled(true);
        mapSettings.setZoomGesturesEnabled(true);
        mapSettings.setTiltGesturesEnabled(true);
        mapSettings.setRotateGesturesEnabled(true);
        mapSettings.setMapToolbarEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map fragment is forwarded this fragment's lifecycle calls here and in onPause,
        // onDestroy, onLowMemory and onSaveInstanceState.
        fragmentMap.onResume();
        // Asks for the last known location so a marker can appear before the next fresh fix.
        locationManager.requestLastKnownLocation();

        if (isAppJustOpened) {
            isAppJustOpened = false;
        }
        // Switches location updates to the foreground mode; onPause sets NO_TRACKING.
        locationManager.requestLocationUpdatesBackground(Const.LocationSettings.HIGH_TRACKING);

        // Trigger the cancel alarm button if the app was opened from the cancel alarm shortcut
        if(getActivity().getIntent() != null 
                && getActivity().getIntent().getAction() != null) {
            // The launcher shortcut created by the alarm flows opens the activity with this action
            // to end an active alarm.
            String shortcutAction = getActivity().getIntent().getAction();
            if(shortcutAction.equals("cancel_alarm_shortcut")) {
                // Clears the action first so a later resume of the same activity does not cancel
                // again.
                getActivity().getIntent().setAction(null);
                // Waits 2000 ms so the view and alarm state have time to settle, then clicks the
                // cancel button as if the user tapped it.
                new Handler().postDelayed(() -> btnCancelAlarm.callOnClick(), 2000);
            }
        }

        // Loading the subscription flags also refreshes the UI, the safe list and the promo button
        // once its result arrives.
        getSubscriptionLiveData();

        // =========================  Broadcast Receivers =============================== //
        // Receiver for updating the user's location.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                locationReceiver, new IntentFilter("IntentLocationUpdateFilter"));

        // Each receiver registered here is unregistered in onPause, so alarm and location
        // broadcasts reach the fragment only while it is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                manageBigSafeListStatusesReceiver,
                new IntentFilter("AlarmResponseDataUpdate"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(escalatedAlarmReceiver,
                new IntentFilter("escalated_panic_alarm"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cancelAlarmReceiver,
                new IntentFilter("alarm_canceled"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cancelAlarmNotSubscribed,
                new IntentFilter("alarm_canceled_not_subscribed"));

    }

    /**
     * Handle the results from the permission requests and the Contacts permissions requests.
     *
     * @param requestCode  The requestCode for fragment.
     * @param permissions  The permission Strings.
     * @param grantResults The status of the permissions.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The main request loop reads the current permission state for each listed permission
        // rather than the grantResults array.
        if (Const.IntentData.REQUEST_CODE_ASK_MAIN_PERMISSIONS == requestCode) {
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
                    if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                        showAddKatanaContactDialog();
                    }

                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdatesBackground(Const.LocationSettings.HIGH_TRACKING);
                    }
                } else if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // Background location is a separate runtime permission only from Android Q on,
                    // so older versions skip this branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // If background location is denied, a dialog explains that "all the time"
                        // access is needed; the OK button does nothing else.
                        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.location_permission_all_time)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    }).create().show();
                        } else {
                            locationManager.requestLocationUpdatesBackground(Const.LocationSettings.HIGH_TRACKING);
                        }
                    }
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Each request continues its own action when granted; otherwise the result goes to the
        // superclass.
        if (Const.IntentData.REQUEST_CODE_ASK_LOCATION_PERMISSIONS == requestCode) {
            // Each helper returns true when the request was granted, and the matching action then
            // continues: location updates, the emergency call or the contact import.
            if (LocationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                locationManager.requestLocationUpdatesBackground(Const.LocationSettings.HIGH_TRACKING);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_FRAGMENT == requestCode) {
            if (CallPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity())) {
                Tools.call911(getActivity());
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Const.IntentData.REQUEST_CODE_ASK_CONTACTS_PERMISSIONS == requestCode) {
            if (ContactsPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity())) {
                addResponseCenterContacts();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refreshes the UI when a started activity returns successfully.
     *
     * @param requestCode The request code
     * @param resultCode  The result code.
     * @param data        The intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result refreshes the strip and the walk-with-me button; cancelled
        // activities change nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            updateUI();
        }
    }

    /**
     * Unregisters the receivers and changes the location update mode.
     */
    @Override
    public void onPause() {
        // Unregisters every receiver registered in onResume and drops location tracking to
        // NO_TRACKING until the next resume.
        fragmentMap.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(manageBigSafeListStatusesReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(escalatedAlarmReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cancelAlarmReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cancelAlarmNotSubscribed);
        locationManager.requestLocationUpdatesBackground(Const.LocationSettings.NO_TRACKING);
        super.onPause();
    }

    /**
     * Show promotional button. If there are no paired devices, the button will redirect user to
     * purchase devices, otherwise it will share or rate our app based on the last saved timers.
     */
    private void showPromoButton() {
        // Removing earlier observers first keeps repeated calls, one per subscription result, from
        // stacking observers that would each re-run the promo logic.
        viewModel.getMyDevicesLiveData().removeObservers(getViewLifecycleOwner());
        viewModel.getMyDevicesLiveData().observe(getViewLifecycleOwner(), paired -> {
            // When several devices are paired, the last paired one in the list becomes entity,
            // which handleCancelAlarm uses to pick the device command.
            for (MyDevicesEntity e : paired) {
                if (e.is_paired) {
                    entity = e;
                }
            }

            // setupPromoButton sets the button's icon and text and reports whether any offer
            // applies; with none, the button is hidden.
            if (!setupPromoButton(paired.isEmpty())) {
                dismissPromoButton();
            } else {
                btnPromotional.setVisibility(View.VISIBLE);
            }
        });

    }

    private void dismissPromoButton() {
        // isShown also requires every ancestor to be visible, so an already hidden button is left
        // as it is.
        if (btnPromotional != null && btnPromotional.isShown()) {
            btnPromotional.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start pinging device for its battery status.
     */
    private void checkBatteryOnClick() {
        // Shows the spinner and a neutral icon until the device reports back; the reply arrives
        // through the device live data observed in observeLiveBatteryLvl.
        progressBarBattery.setVisibility(View.VISIBLE);
        btnBatteryStatus.setImageResource(R.drawable.home_device_clean_element);
        LocalBroadcastManager.getInstance(getActivity()).
                sendBroadcast(new Intent("PingDeviceBatteryBroadcastHandledInService"));
    }

    /**
     * Observe the battery level of the saved device.
     */
    public void observeLiveBatteryLvl() {
        // An empty or missing saved device name means no device, so the battery controls are
        // hidden.
        String arcDeviceName = Tools.getSharedPreferences(getActivity()).getCustomString("ArcDeviceName");
        if (!TextUtils.isEmpty(arcDeviceName)) {
            if (btnBatteryStatus.getVisibility() == View.GONE) {
                btnBatteryStatus.setVisibility(View.VISIBLE);
                progressBarBattery.setVisibility(View.VISIBLE);
            }
            btnBatteryStatus.setEnabled(true);

            // The observer stays tied to the view lifecycle and fires on every stored battery
            // change for that device name.
            myDevicesViewModel.getMyDeviceLiveData(arcDeviceName)
                    .observe(getViewLifecycleOwner(), myDevicesEntity -> {
                        progressBarBattery.setVisibility(View.GONE);
                        try {
                            // Levels at or above BATTERY_GREAT_LEVEL show the excellent icon,
                            // levels at or above BATTERY_GOOD_LEVEL the good icon, and anything
                            // lower the low icon. A null or non-numeric battery_lvl throws inside
                            // the try, leaving the previous icon with the spinner already hidden.
                            if(Const.Control.BATTERY_GREAT_LEVEL <= Double.parseDouble(myDevicesEntity.battery_lvl)) {
                                btnBatteryStatus.setImageResource(R.drawable.home_device_battery_excellent_element);
                            } else if(Const.Control.BATTERY_GOOD_LEVEL <= Double.parseDouble(myDevicesEntity.battery_lvl)){
                                btnBatteryStatus.setImageResource(R.drawable.home_device_battery_good_element);
                            } else {
                                btnBatteryStatus.setImageResource(R.drawable.home_device_battery_low_element);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    });
        } else {
            btnBatteryStatus.setVisibility(View.GONE);
            progressBarBattery.setVisibility(View.GONE);
        }
    }

    /**
     * Click event for ping battery status.
     */
    @OnClick(R.id.btn_battery_status)
    public void pingBatteryStatus() {
        checkBatteryOnClick();
    }

    /**
     * Click event for Promotional button.
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.btn_promotional)
    public void clickPromoButton() {
        // Chooses the action by comparing the button's current text with the labels set by
        // setupPromoButton and setupRateUsFields, so those labels and these checks must stay in
        // sync.
        if (btnPromotional.getText().equals(getString(R.string.buy_arc_btn))) {
            MixpanelManager.AdvertisementEvents.buyArcClicked(this.getClass().getName());
            Tools.openURL(getActivity(), "https://store.example/safety-wallet/");
        } else if (btnPromotional.getText().equals(getString(R.string.share_btn))) {
            MixpanelManager.AdvertisementEvents.shareClicked(this.getClass().getName());
            Tools.shareKatana(getActivity());
        }
        else if (btnPromotional.getText().equals(getString(R.string.rate_us_btn))) {
            MixpanelManager.AdvertisementEvents.rateUsClicked(this.getClass().getName());
            // Setting this flag stops setupPromoButton from offering the rating prompt again.
            Tools.getSharedPreferences(getContext()).setCustomBoolean("user_already_rated", true);
            Tools.rateUs(getActivity());
        }
        else if (btnPromotional.getText().equals(getString(R.string.premium_subscription))) {
            ((MainActivity) getActivity()).goSubscription();
        }
    }

    /**
     * Observe subscription data.
     */
    private void getSubscriptionLiveData() {

        // zip pairs the feature flag with the subscription type. The flags are set off the main
        // thread, and the UI work runs on the main thread. The disposable is kept in the base
        // fragment's composite.
        getCompositeDisposable().add(
                Observable.zip(

                        FeatureFlagProvider.Companion.getInstance()
                                .isFeatureAvailable(FeatureKey.UNLIMITED_WWM),
                        FeatureFlagProvider.Companion.getInstance().getUserSubType(),
                        (isWwmAvailable, userType) -> {
                            this.isWwmAvailable = isWwmAvailable;
                               // Any of the three listed plan keys counts as premium; any other
                               // value, or null, counts as free and makes setupPromoButton offer
                               // the subscription.
                               this.isUserPremium = PlanKey.PREMIUM.equals(userType)
                                       || PlanKey.PREMIUM_PLUS.equals(userType)
                                       || PlanKey.STRIPE.equals(userType);
                            return true;
                        }
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                  // Runs in this order because updateUI and getSafeListUsers read isWwmAvailable,
                  // and showPromoButton reads isUserPremium, both just set above.
                  updateUI();
                  getSafeListUsers();
                  showPromoButton();
                })
        );

    }

    
    /**
     * Falls back to the app name string when geocoding fails or finds no street. For example, a
     * thoroughfare "Main Street" with sub-thoroughfare "12" yields "Main Street 12"; a missing
     * sub-thoroughfare yields just "Main Street". The Geocoder call is synchronous and asks for at
     * most one result in the device locale.
     */
    private String getStreetAddress(Location newLocation) {
        String streetAddress = getString(R.string.katana_name);
        try {
            List<Address> addresses = new Geocoder(getContext(), getResources().getConfiguration().locale).
                    getFromLocation(newLocation.getLatitude(), newLocation.getLongitude(), 1);

        if (addresses != null && !addresses.isEmpty()) {
            if (addresses.get(0).getThoroughfare() == null) {
                streetAddress = getString(R.string.katana_name);
            } else {
                streetAddress = addresses.get(0).getThoroughfare() + (addresses.get(0).getSubThoroughfare() != null
                        ? " " + addresses.get(0).getSubThoroughfare() : "");
            }

        }
        } catch (IOException e) {
            // An IOException from the geocoder is only logged; the method then returns the app
            // name fallback.
            e.printStackTrace();
        }

        return streetAddress;
    }

    public void onBannerShown(float bannerHeight) {
        // Slides the battery row from bannerHeight to its own height plus bannerHeight over 500
        // ms; the listener adds nothing beyond the default behavior.
        CustomAnimationUtils.translateY(
                clHomeBattery,
                bannerHeight,
                clHomeBattery.getHeight() + bannerHeight,
                500,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                    }
                }
        );
    }


    public void onBannerHidden(float bannerHeight) {
        // Reverse of onBannerShown: moves from its height plus bannerHeight back to bannerHeight
        // over 500 ms.
        CustomAnimationUtils.translateY(
                clHomeBattery,
                clHomeBattery.getHeight() + bannerHeight,
                bannerHeight,
                500,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                }
        );
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Records a navigation analytics event each time the fragment attaches.
        MixpanelManager.NavigationEvents.navigateHome();
        try {
            // If the host does not implement HandleIssueBanner, the exception skips the second
            // cast and both listeners stay null. If only the second cast fails, the banner
            // listener is set and the location listener stays null.
            issueBannerListener = (HandleIssueBanner)context;
            locationAcquiredListener = (LocationAcquired) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references prevents calls into a detached activity.
        issueBannerListener = null;
        locationAcquiredListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the last accepted fix makes the first fix after a restart update the toolbar
        // address at once, and the camera follows again.
        mOldLocation = null;
        isTrackingMe = true;

    }

    public interface HandleIssueBanner {
        void showIssueBanner();
    }

    /**
     * Turns camera following back on and asks for the last known fix, so the camera recenters on
     * the next marker update.
     */
    @OnClick({R.id.v_locate_me, R.id.v_locate_me_secondary})
    public void locateMe() {
        MixpanelManager.MiscEvents.locateMeClicked();
        isTrackingMe = true;
        locationManager.requestLastKnownLocation();
    }

    /**
     * Needs a non-null fix, a visible fragment and a ready map. clear() removes every earlier
     * marker, so only one pin exists, centered through anchor 0.5/0.5. The camera jumps to zoom 16
     * only while isTrackingMe is true.
     */
    private void setMarker(Location newLocationData) {
        if (newLocationData != null  && isVisible()) {
            if(map != null) {
                map.clear();
                MarkerOptions mapMarkerOptions = new MarkerOptions()
                        .position(new LatLng(newLocationData.getLatitude(),
                                newLocationData.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(currentMarkerRes)).anchor(0.5f, 0.5f);
                map.addMarker(mapMarkerOptions);

                if (isTrackingMe) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLocationData.getLatitude(),
                            newLocationData.getLongitude()), 16f));
                }
            }
        }
    }

    /**
     * Open safeList screen
     */
    @SuppressLint("NonConstantResourceId")
    @OnClick(R.id.button_safelist)
    @Optional
    public void openSafeListScreen() {
        // @Optional lets binding succeed when the layout has no view with this id.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).goSafeList();
        }
    }


    @OnClick(R.id.btn_send_alert)
    public void sendAlert() {
        // Disabling the button blocks double taps; each callback below re-enables it, and a
        // successful start hides it in handleAlarmOn.
        btnSendAlarm.setEnabled(false);
        showProgress(false);
        // Starts a silent alarm. The callbacks report activation, cancellation, an empty safe list
        // or failure.
        ToolsAlert.activateAlert(getActivity(), Const.DbConsts.ALARM_SILENT, Const.AlarmSource.DEVICE_APP, new FirebaseWrapper.AlarmEvents() {
            @Override
            public void onAlarmActivated(String alarm_id, String alarm_response_id) {
                MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.SILENT_HOMESCREEN);
                activateAlarm(alarm_response_id, Const.DbConsts.ALARM_SILENT);
                // Launcher shortcuts exist from API 25 (N_MR1). The activity intent is cleared so
                // onResume cannot replay an old shortcut action, and the send shortcuts are
                // swapped for a cancel shortcut. The false flag marks the silent alarm kind,
                // whereas onWalkWMe passes true.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    getActivity().setIntent(null);
                    Tools.removeAppShortcuts(getContext());
                    Tools.createCancelAlarmShortcut(getContext(), false);
                }
            }

            @Override
            public void onAlarmCanceled() {
                btnSendAlarm.setEnabled(true);
                if(getContext() != null) {
                    // The "alarm_canceled" broadcast reaches cancelAlarmReceiver while the
                    // fragment is resumed, which runs handleCancelAlarm.
                    LocalBroadcastManager.getInstance(getContext()).
                            sendBroadcast(new Intent("alarm_canceled"));
                }
                hideProgress();
            }

            @Override
            public void onAlarmSafeListEmpty() {
                btnSendAlarm.setEnabled(true);
                hideProgress();
            }

            @Override
            public void onAlarmFailed() {
                // The button reference is touched only while the fragment is attached, since
                // failure can arrive after the user has left.
                if(isAdded()) {
                    btnSendAlarm.setEnabled(true);
                }
                hideProgress();
            }
        });
    }

    @OnClick(R.id.btn_wwm_alert)
    public void onWalkWMe() {
        btnWalkWMe.setEnabled(false);
        showProgress(false);
        // Same flow as sendAlert but with the walk-with-me alarm type, which handleAlarmOn styles
        // differently and setAlarmActiveSafeList filters on is_walk_with_me.
        ToolsAlert.activateAlert(getActivity(),
                Const.DbConsts.ALARM_WALK_W_ME, Const.AlarmSource.DEVICE_APP, new FirebaseWrapper.AlarmEvents() {

                    @Override
                    public void onAlarmActivated(String alarm_id, String alarm_response_id) {
                        MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.SILENT_HOMESCREEN);
                        activateAlarm(alarm_response_id, Const.DbConsts.ALARM_WALK_W_ME);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            getActivity().setIntent(null);
                            Tools.removeAppShortcuts(getContext());
                            Tools.createCancelAlarmShortcut(getContext(), true);
                        }
                    }

                    @Override
                    public void onAlarmCanceled() {
                        btnWalkWMe.setEnabled(true);
                        if(getContext() != null) {
                            LocalBroadcastManager.getInstance(getContext()).
                                    sendBroadcast(new Intent("alarm_canceled"));
                        }
                        hideProgress();
                    }

                    @Override
                    public void onAlarmSafeListEmpty() {
                        btnWalkWMe.setEnabled(true);
                        hideProgress();
                    }

                    @Override
                    public void onAlarmFailed() {
                        if(isAdded()) {
                            btnWalkWMe.setEnabled(true);
                        }
                        hideProgress();
                    }
                });
    }

    @OnClick(R.id.btn_im_ok)
    public void cancelAlarm() {
        // If a beacon had started the alarm, its flag is cleared and a region broadcast is sent
        // before the cancel request.
        if(Tools.getSharedPreferences(getContext()).getCustomBoolean("beaconAlarmActivation")){
            Tools.getSharedPreferences(getContext()).setCustomBoolean("beaconAlarmActivation", false);
            LocalBroadcastManager.getInstance(getContext()).
                sendBroadcast(new Intent("beaconEnterExitRegion"));
        }

        // The button stays disabled until handleAlarmOn next fades it in and re-enables it at the
        // end of that animation.
        btnCancelAlarm.setEnabled(false);
        ToolsAlert.dispose();
        // Only the cancelled callback acts; activation, empty-list and failure results are ignored
        // here.
        ToolsAlert.cancelAlert(new FirebaseWrapper.AlarmEvents() {
            @Override
            public void onAlarmActivated(String alarm_id, String alarm_response_id) {
            }

            @Override
            public void onAlarmCanceled() {
                handleCancelAlarm();
            }

            @Override
            public void onAlarmSafeListEmpty() {
            }

            @Override
            public void onAlarmFailed() {
            }
        }, getActivity());
    }

    /**
     * Resets the UI and prefs, clears the escalation flag so setAlarmActiveSafeList filters by
     * type next time, and notifies the paired device.
     */
    private void handleCancelAlarm() {
        cancelAlarmHandleUi();
        Tools.getSharedPreferences(getContext()).setCustomBoolean("escalete_alarm", false);
        Intent intent = new Intent("SendDataToDevice");
        // The device command depends on the paired device's type. With no paired device, or
        // another type, the broadcast is still sent but without the content extra.
        if (entity != null && entity.device_type.equals("katana_wallet")) {
            intent.putExtra("SendDataToDeviceContent",
                    "KTN:p");
        }else if (entity != null && entity.device_type.equals("katana_arc")) {
            intent.putExtra("SendDataToDeviceContent",
                    "Aluma:p");
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        // On API 25 and up the cancel shortcut is replaced by the send-alarm shortcut, and by the
        // walk-with-me shortcut when that feature is available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Tools.removeAppShortcuts(getContext());
            Tools.createSendAlarmShortcut(getContext());
            if(isWwmAvailable) {
                Tools.createWWMShortcut(getContext());
            }
        }

        // Then the safety service is re-evaluated and any playing alarm audio is stopped.
        ToolsServices.handleKATANASafetyService(getContext());
        KatanaAudioManager.getInstance(getContext()).stopAudioAlarm();
    }

    /**
     * Cancel alert.
     */
    public void cancelAlarmHandleUi() {
        // Puts the marker icon back to the idle pin, wipes the stored alarm ids, reverts the
        // layout, unlocks the sidebar and removes the alert notification.
        currentMarkerRes = R.drawable.home_location_pin_icon;
        Tools.getSharedPreferences(getActivity()).deactivateAlert();
        Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmId", null);
        Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmResponseId", null);
        handleAlarmOff();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).unlockSidebar();
        }

        NotificationsManager.removeNotification(getContext(), Const.Notifications.ALERT_ID);
    }

    @OnClick(R.id.btn_call_911)
    public void call911() {
        // When the permission is already granted the lambda calls at once. Otherwise the request
        // code routes the grant back through onRequestPermissionsResult, which makes the same
        // call.
        CallPermission.handleCallPermissions(getActivity(), Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_FRAGMENT,
                () -> Tools.call911(getActivity())
        );
    }

    /**
     * Handle alarm messaging from another source and giving the app the ability to update the view.
     */
    public void handleAlarmFromOutside() {
        // Re-reads the stored alarm from the database. An active value of 1 stores its response id
        // and type, rebuilds the filtered list and enters alarm mode. Anything else, or a missing
        // alarm, clears local state, writes active_alarm_id "0" to the profile and resets the UI.
        Timber.d("Tools.getSharedPreferences(getActivity()).getCustomString(Const.Prefs.ACTIVE_ALARM_ID): %s", Tools.getSharedPreferences(getActivity()).getCustomString("ActiveAlarmId"));
        FirebaseWrapper.getAlarm(Tools.getSharedPreferences(getActivity()).getCustomString("ActiveAlarmId"),
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // The raw snapshot map is converted into an Alarm; a null result takes the
                        // inactive branch.
                        Alarm alarmObj = Tools.convertMapToAlarm((Map) dataSnapshot.getValue());
                        if (alarmObj != null && alarmObj.active.intValue() == 1) {
                            Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmResponseId",
                                    alarmObj.alarm_response_id);
                            Tools.getSharedPreferences(getActivity()).setCustomInt("ActiveAlarmType",
                                    alarmObj.type);

                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - handleAlarmFromOutside()");
                            // The list is filtered before activateAlarm because the filter reads
                            // ActiveAlarmType, which was just stored.
                            setAlarmActiveSafeList();

                            activateAlarm(alarmObj.alarm_response_id, alarmObj.type);
                        } else {
                            Tools.getSharedPreferences(getActivity()).deactivateAlert();
                            Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmId", null);
                            Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmResponseId", null);
                            final User myProfile = new User();
                            myProfile.active_alarm_id = "0";
                            FirebaseWrapper.updateMyProfile(myProfile);
                            cancelAlarmHandleUi();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Tools.getSharedPreferences(getActivity()).deactivateAlert();
                        Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmId", null);
                        Tools.getSharedPreferences(getActivity()).setCustomString("ActiveAlarmResponseId", null);
                        final User myProfile = new User();
                        myProfile.active_alarm_id = "0";
                        FirebaseWrapper.updateMyProfile(myProfile);
                    }
                });
    }

    /**
     * On Alarm Activated.
     */
    private void activateAlarm(String alarmResponseId, int alertTypeId) {
        // With no response id from the caller it falls back to the stored one: it reads the
        // current responses once, applies them, then starts watching. A non-empty id is stored so
        // later reads and watches find it.
        if (TextUtils.isEmpty(alarmResponseId)) {
            if (!TextUtils.isEmpty(Tools.getSharedPreferences(getActivity())
                    .getCustomString("ActiveAlarmResponseId"))) {
                FirebaseWrapper.getAlarmSafeListResponses(Tools.getSharedPreferences(getActivity())
                        .getCustomString("ActiveAlarmResponseId"), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        AlarmResponse alarmResponse = dataSnapshot.getValue(AlarmResponse.class);

                        if (alarmResponse != null) {
                            manageBigSafeListStatuses(alarmResponse);
                        }

                        // Checks the stored id again because a cancel may have cleared it while
                        // the read was in flight.
                        if (!TextUtils.isEmpty(Tools.getSharedPreferences(getActivity())
                                .getCustomString("ActiveAlarmResponseId"))) {
                            FirebaseWrapper.addWatchSafeListResponses(Tools.getSharedPreferences(getActivity())
                                    .getCustomString("ActiveAlarmResponseId"));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        } else {
            Tools.getSharedPreferences(getActivity())
                    .setCustomString("ActiveAlarmResponseId", alarmResponseId);
        }
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - activateAlarm()");
        // The layout switches to alarm mode whether or not a response id was found, and the
        // sidebar is locked until cancelAlarmHandleUi unlocks it.
        handleAlarmOn(alertTypeId);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockSidebar();
        }
    }



    /**
     * Update the big safe list with the users' alarm responses.
     *
     * @param alarmResponse the alarm response.
     */
    private void manageBigSafeListStatuses(AlarmResponse alarmResponse) {
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - manageBigSafeListStatuses");
        // The adapter is created in onCreate; the check only guards a broadcast arriving before
        // that.
        if(adapterBig != null) {
            adapterBig.updateSafeListInfo(alarmResponse);
        }
    }

    /**
     * Fill the big safe list with the users notified for the active alarm type.
     */
    private void setAlarmActiveSafeList() {
        // Filters the safe list down to the users notified for the stored alarm type. For example,
        // with type silent, user A with is_silent and user B with only is_panic give [A]; with
        // escalete_alarm set, both show. A null list returns early, leaving the adapter as it was.
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - setAlarmActiveSafeList()");
        List<SafeListUser> alarmSafeList = new ArrayList<>();
        int alertTypeId = Tools.getSharedPreferences(getActivity())
                .getCustomInt("ActiveAlarmType");

        boolean escaleteToAll = Tools.getSharedPreferences(getActivity())
                .getCustomBoolean("escalete_alarm");
        
        if(mSafeListUsers == null) {
            return;
        }
        for (SafeListUser user : mSafeListUsers) {
            // When "escalete_alarm" is set, everyone in the safe list is shown. Otherwise only
            // users opted in for the active alarm type are shown. Any other type yields an empty
            // list.
            if (escaleteToAll) {
                alarmSafeList.add(user);
            } else {
                if (Const.DbConsts.ALARM_PANIC == alertTypeId && user.is_panic) {
                    alarmSafeList.add(user);
                } else if (Const.DbConsts.ALARM_SILENT == alertTypeId && user.is_silent) {
                    alarmSafeList.add(user);
                } else if (Const.DbConsts.ALARM_WALK_W_ME == alertTypeId && user.is_walk_with_me) {
                    alarmSafeList.add(user);
                }
            }
        }
        // Attaching the adapter here is what makes the big list appear in the recycler.
        adapterBig.setSafeList(alarmSafeList);
        if (rvSafeList != null) {
            rvSafeList.setAdapter(adapterBig);
        }
    }

    /**
     * Set in handleAlarmOn and used as the starting height when handleAlarmOff collapses the
     * panel; zero until the first alarm layout.
     */
    int controlLayoutHeightAlarmOn = 0;

    private void handleAlarmOn(int alertTypeId) {
        // Runs the full transition only while visible and not already in the alarm layout, since
        // several paths call this. Otherwise it falls to the restyle branch below.
        if (isVisible() && btnCancelAlarm.getVisibility() != View.VISIBLE) {
            btnPromotional.setVisibility(View.INVISIBLE);
            ivLocateMe.setVisibility(View.INVISIBLE);
            ivLocateMeSecondary.setVisibility(View.VISIBLE);

            // Records the idle panel height before expanding. A value under 100 px, such as 0
            // before layout, is replaced by 450. The field is static, so all instances share it.
            if((controlLayoutHeightAlarmOff = layBottomControl.getHeight()) < 100) {
                controlLayoutHeightAlarmOff = 450;
            }

            // The expanded panel takes 55% of the root height minus the button row. For example, a
            // 2000 px root and a 200 px row give 1100 - 200 = 900 px.
            controlLayoutHeightAlarmOn = (int)(rlRoot.getHeight() * 0.55) -
                    layButtons.getHeight();

            CustomAnimationUtils.expandDescription(layBottomControl, controlLayoutHeightAlarmOff,
                    controlLayoutHeightAlarmOn,250);

            int dps = 20;
            // Converts 20 dp to pixels with rounding. At density 2.75 that is 55 + 0.5 = 55.5,
            // truncated to 55 px.
            int padding = (int) (dps * getResources().getDisplayMetrics().density + 0.5f);

            // Silent and panic differ only in title color and text. Walk-with-me also changes the
            // cancel label to "end walk" and uses yellow styling. Unknown types keep the current
            // styling.
            switch (alertTypeId) {
                case Const.DbConsts.ALARM_SILENT:
                    safeListSectionTitle.setBackgroundColor(getResources().getColor(R.color.turquoise));
                    safeListSectionTitle.setPadding(padding, padding, padding, padding);
                    safeListSectionTitle.setText(getString(R.string.title_silent_alert));
                    btnCancelAlarm.setText(R.string.i_am_ok);
                    btnCancelAlarm.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_turquoise_selector));
                    civSafetyEngaged.setImageDrawable(getActivity().getDrawable(R.drawable.home_katana_safety_engaged_icon));
                    tvSafetyEngaged.setText(getString(R.string.katana_safety_engaged));
                    break;
                case Const.DbConsts.ALARM_PANIC:
                    safeListSectionTitle.setBackgroundColor(getResources().getColor(R.color.red_button));
                    safeListSectionTitle.setText(getString(R.string.title_audible_alert));
                    safeListSectionTitle.setPadding(padding, padding, padding, padding);
                    btnCancelAlarm.setText(R.string.i_am_ok);
                    btnCancelAlarm.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_turquoise_selector));
                    civSafetyEngaged.setImageDrawable(getActivity().getDrawable(R.drawable.home_katana_safety_engaged_icon));
                    tvSafetyEngaged.setText(getString(R.string.katana_safety_engaged));
                    break;
                case Const.DbConsts.ALARM_WALK_W_ME:
                    safeListSectionTitle.setBackgroundColor(getResources().getColor(R.color.wwm_yellow));
                    safeListSectionTitle.setText(getString(R.string.title_walk_with_me));
                    safeListSectionTitle.setPadding(padding, padding, padding, padding);
                    btnCancelAlarm.setText(R.string.end_walk);
                    btnCancelAlarm.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_yellow_selector));
                    civSafetyEngaged.setImageDrawable(getActivity().getDrawable(R.drawable.walk_with_me_rounded_button));
                    tvSafetyEngaged.setText(R.string.katana_safety_engaged_wwm);
                    break;
                default:
                    break;
            }

            safeListSectionTitle.setTextColor(getResources().getColor(android.R.color.white));

            // The cancel button becomes visible when its fade starts, and is enabled with the
            // spinner hidden only when the fade ends, so it cannot be tapped half-faded.
            CustomAnimationUtils.fadeIn(btnCancelAlarm, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btnCancelAlarm.setEnabled(true);
                    hideProgress();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    btnCancelAlarm.setVisibility(View.VISIBLE);
                }
            });

            // The row weight drops to 2 once the send button is gone so the remaining buttons fill
            // the space.
            CustomAnimationUtils.fadeOut(btnSendAlarm, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btnSendAlarm.setVisibility(View.GONE);
                    layButtons.setWeightSum(2f);
                }
            });

            if(isWwmAvailable) {
                if (btnWalkWMe.getVisibility() == View.VISIBLE) {
                    CustomAnimationUtils.fadeOut(btnWalkWMe, 250, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            btnWalkWMe.setVisibility(View.GONE);
                            layButtons.setWeightSum(2f);
                        }
                    });
                }
            }

            // The list swap waits for the small strip to finish fading. The recycler is switched
            // to vertical, refilled with the alarm-filtered users, then shown inside the fading-in
            // alert layout.
            CustomAnimationUtils.fadeOut(ll_safeListLayout, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    rvSafeList.setVisibility(View.INVISIBLE);


                    clSafetyEngaged.setVisibility(View.GONE);

                    LinearLayoutManager verticalLayoutManager =
                            new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    rvSafeList.setLayoutManager(verticalLayoutManager);


                    KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - handleAlarmOn()");
                    setAlarmActiveSafeList();

                    CustomAnimationUtils.fadeIn(nsvSafetyCircleAlertLayout, 250, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            nsvSafetyCircleAlertLayout.setVisibility(View.VISIBLE);
                            // The "safety engaged" card appears only when a profile is cached.
                            if(cachedUser != null) {
                                clSafetyEngaged.setVisibility(View.VISIBLE);
                            }

                            rvSafeList.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }  else {
            // Reached when the alarm layout is already up or the fragment is hidden; only a panic
            // type restyles the title and cancel button, such as after an escalation broadcast.
            if (alertTypeId == Const.DbConsts.ALARM_PANIC) {
                safeListSectionTitle.setBackgroundColor(getResources().getColor(R.color.red_button));
                safeListSectionTitle.setText(getString(R.string.title_audible_alert));
                btnCancelAlarm.setBackground(getResources().getDrawable(R.drawable.btn_rectangle_turquoise_selector));
                btnCancelAlarm.setText(R.string.i_am_ok);
            }
        }
    }

    /**
     * Cleared when the user drags the map and set again by locateMe and onStop; setMarker moves
     * the camera only while it is true.
     */
    private boolean isTrackingMe = true;
    /**
     * Drawable for the position marker, reset to the idle pin when an alarm is cancelled.
     */
    private int currentMarkerRes = R.drawable.home_location_pin_icon;

    private void handleAlarmOff() {
        // A hidden send button means the alarm layout is showing, so the revert runs only once per
        // alarm.
        if (btnSendAlarm != null && btnSendAlarm.getVisibility() != View.VISIBLE) {


            int dps = 10;
            // Idle padding is 10 dp, half the alarm padding, converted the same rounded way.
            int padding = (int) (dps * getResources().getDisplayMetrics().density + 0.5f);

            issueBannerListener.showIssueBanner();

            ivLocateMe.setVisibility(View.VISIBLE);
            ivLocateMeSecondary.setVisibility(View.INVISIBLE);


            safeListSectionTitle.setBackgroundColor(getResources().getColor(android.R.color.white));
            safeListSectionTitle.setText(getString(R.string.katana_circle));
            safeListSectionTitle.setTextColor(getResources().getColor(R.color.gray_dark));
            safeListSectionTitle.setPadding(padding, padding, padding, padding);

            // Shrinks from the expanded height recorded by handleAlarmOn back to the idle height
            // captured before expansion.
            CustomAnimationUtils.collapseDescription(layBottomControl, controlLayoutHeightAlarmOn,
                    controlLayoutHeightAlarmOff, 250);

            CustomAnimationUtils.fadeIn(btnSendAlarm, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btnSendAlarm.setEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    btnSendAlarm.setVisibility(View.VISIBLE);
                }
            });

            // The walk-with-me button grows back from zero width; the row regains weight 3 as the
            // animation starts, and the button is enabled at its end.
            if (isWwmAvailable) {
                CustomAnimationUtils.scaleX(btnWalkWMe, 0.0f, 1.0f, 250, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        btnWalkWMe.setEnabled(true);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        layButtons.setWeightSum(3f);
                        btnWalkWMe.setAlpha(1.0f);
                        btnWalkWMe.setVisibility(View.VISIBLE);
                    }
                });
            }

            CustomAnimationUtils.fadeOut(btnCancelAlarm, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btnCancelAlarm.setVisibility(View.GONE);
                }
            });

            // Reverse of the alarm swap: after the alert layout fades out, the recycler goes back
            // to horizontal and the small strip fades in.
            CustomAnimationUtils.fadeOut(nsvSafetyCircleAlertLayout, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    rvSafeList.setVisibility(View.GONE);

                    clSafetyEngaged.setVisibility(View.GONE);

                    LinearLayoutManager  horizontalLayoutManager =
                            new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvSafeList.setLayoutManager(horizontalLayoutManager);

                    CustomAnimationUtils.fadeIn(ll_safeListLayout, 250, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            ll_safeListLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Stays false until the subscription result arrives, so a first promo evaluation before then
     * offers the subscription.
     */
    private boolean isUserPremium = false;
    private boolean isAppJustOpened = true;
    /**
     * Stays false until the subscription result arrives, keeping the walk-with-me button and
     * shortcut hidden.
     */
    private boolean isWwmAvailable = false;

    /**
     * New location lister.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Every fix moves the marker, and the toolbar address is set on the first fix. Later fixes
        // update it only if their time is past the accepted fix's time plus 5000 ms and they lie
        // at least 5 m away. For example, with an accepted fix at 10000 ms, a fix at 14000 ms is
        // ignored, while one at 16000 ms and 7 m away is accepted.
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("locationReceiver");

            if(intent != null && intent.getExtras() != null &&
                    intent.hasExtra("LocationDataUpdate") && map != null) {
                Location location = (Location)intent.getExtras().get("LocationDataUpdate");
                if(location != null) {
                    Timber.d("Location object obtained.");
                    setMarker(location);

                    // The address is looked up for every fix, even when the title is not updated.
                    String newAddress = getStreetAddress(location);
                    if (mOldLocation == null) {
                        mOldLocation = location;
                        locationAcquiredListener.onUpdateToolbarTitle(newAddress);
                        Timber.d("New address: %s", newAddress);
                    } else {
                        long timeOffset = (mOldLocation.getTime() +
                                LOCATION_REFRESH_TIME_OFFSET);

                        if (timeOffset < location.getTime()) {
                            if (mOldLocation.distanceTo(location)
                                    >= DISTANCE_OLD_TO_NEW_LOCATION) {
                                mOldLocation = location;
                                locationAcquiredListener.onUpdateToolbarTitle(newAddress);
                                Timber.d("Updated address: %s", newAddress);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * If user is Not Subscribed
     */
    private BroadcastReceiver cancelAlarmNotSubscribed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows a one-button error dialog; neither callback does anything beyond closing it.
            ErrorDialog.ShowEditDialog(getActivity().getString(R.string.alert_error),
                    getActivity().getString(R.string.alert_error_description),
                    null,
                    getActivity().getString(R.string.ok),
                    new ErrorDialog.ErrorDialogInteraction() {
                        @Override
                        public void onTopButtonClick() {

                        }

                        @Override
                        public void onBottomButtonClick() {

                        }
                    }, getActivity());
        }
    };

    /**
     * Escalate alarm BR from outside the fragment object.
     */
    private BroadcastReceiver escalatedAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An escalation is handled by re-reading the alarm, which may restyle the layout for
            // the panic type.
            if (intent != null) {
                KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - escalatedAlarmReceiver");
                handleAlarmFromOutside();
            }
        }
    };

    /**
     * Get alert`s user responses BR from outside the fragment object.
     */
    private BroadcastReceiver manageBigSafeListStatusesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - manageBigSafeListStatusesReceiver");
            // Broadcasts without the AlarmResponseData extra are ignored.
            if (intent.hasExtra("AlarmResponseData")) {
                manageBigSafeListStatuses((AlarmResponse) intent.getParcelableExtra("AlarmResponseData"));
            }
        }
    };

    /**
     * Alarm BR from outside the fragment object.
     */
    private BroadcastReceiver cancelAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Also receives the "alarm_canceled" broadcast sent from this fragment's own alarm
            // callbacks while it is resumed.
            handleCancelAlarm();
        }
    };



    /**
     * User's safe list.
     */
    private List<SafeListUser> mSafeListUsers;

    // ============================= Sidebar/MainActivity Interaction ============================== //
    private LocationAcquired locationAcquiredListener;
    /**
     * Created in onCreateView; tracking is set high in onResume and off in onPause.
     */
    private LocationManager locationManager;

    /**
     * Set from the host activity in onCreate or from the profile fetch; when null, updateUI hides
     * walk-with-me and handleAlarmOn skips the safety-engaged card.
     */
    private User cachedUser;


    /**
     * Implemented by the host activity; locationReceiver calls it with the resolved street
     * address.
     */
    public interface LocationAcquired {
        /**
         * Update a toolbar title accordingly.
         *
         * @param newAddress the user address.
         */
        void onUpdateToolbarTitle(String newAddress);

    }

    // ===================================== END =================================================== //


    /**
     * Getting a user's profile.
     */
    public void getSafeListUsers() {
        // Replaces mSafeListUsers with a new empty list, then fills it from the fetched profile.
        // During an active alarm it also reads each contact's stored response once and starts
        // watching for changes. The empty-state layout reflects the result.
        KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - getSafeListUsers()");
        mSafeListUsers = new ArrayList<>();
        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User myProfile) {
                // Results that arrive after the fragment detaches are dropped.
                if (myProfile != null && isAdded()) {

                    cachedUser = myProfile;

                    // Same walk-with-me rule as updateUI, applied to the fresh profile.
                    if ((cachedUser.active_alarm_id == null || "0".equals(cachedUser.active_alarm_id)) && isWwmAvailable) {
                        layButtons.setWeightSum(3f);
                        btnWalkWMe.setVisibility(View.VISIBLE);
                    } else {
                        layButtons.setWeightSum(2f);
                        btnWalkWMe.setVisibility(View.GONE);
                    }

                    mSafeListUsers.clear();

                    if(myProfile.safe_list != null) {
                        KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - addAll()");
                        mSafeListUsers.addAll(myProfile.getSafeListUsers());

                        // User`s responses listener while alarm is active.
                        if (!TextUtils.isEmpty(Tools.getSharedPreferences(getActivity())
                                .getCustomString("ActiveAlarmResponseId"))) {
                            // Reads the response record once under alarms_responses keyed by the
                            // stored response id.
                            FirebaseDatabase.getInstance().getReference()
                                    .child("alarms_responses")
                                    .child(Tools.getSharedPreferences(getActivity())
                                            .getCustomString("ActiveAlarmResponseId"))
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            AlarmResponse alarm = dataSnapshot.getValue(AlarmResponse.class);
                                            if (alarm != null && alarm.safe_list_user_response != null) {

                                                // Pairs each contact with the first response whose
                                                // safe_list_user_id matches the contact's local id
                                                // read as an integer. For example, local id "7"
                                                // takes the response with id 7; contacts without a
                                                // match keep no response.
                                                for (int i = 0; i < mSafeListUsers.size(); i++) {
                                                    for (SafeListUserResponse response : alarm.safe_list_user_response) {
                                                        if (response.safe_list_user_id == Integer.valueOf(mSafeListUsers.get(i).getLocalId())) {
                                                            mSafeListUsers.get(i).setResponse(response);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            KatanaLogger.log(KatanaLogger.Type.DEBUG, "MainFragment - mSafeListUsers responses mapped: " + mSafeListUsers);
                                            if (!TextUtils.isEmpty(Tools.getSharedPreferences(getActivity())
                                                    .getCustomString("ActiveAlarmResponseId"))) {
                                                FirebaseWrapper.addWatchSafeListResponses(Tools.getSharedPreferences(getActivity())
                                                        .getCustomString("ActiveAlarmResponseId"));
                                            }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                        }
                    }

                    // When the fetched list is empty, the adapter falls back to the host
                    // activity's cached profile list. The check runs before the response read
                    // above completes.
                    if ((mSafeListUsers == null || mSafeListUsers.size() == 0)
                            && getActivity() instanceof MainActivity
                            && ((MainActivity) getActivity()).getMyProfile() != null) {
                        adapterBig.setSafeList(((MainActivity) getActivity()).getMyProfile().getSafeListUsers());
                    }
                    // Shows or hides the empty-state layout only when its visibility actually
                    // needs to change.
                    if (isAdded()) {
                        if (mSafeListUsers != null && mSafeListUsers.size() != 0) {
                            if (layEmptySafeList.getVisibility() == View.VISIBLE) {
                                layEmptySafeList.setVisibility(View.GONE);
                                tvEmptySafeList.setVisibility(View.INVISIBLE);
                            }
                            rvSafeList.invalidate();
                        } else {
                            if (layEmptySafeList.getVisibility() != View.VISIBLE) {
                                layEmptySafeList.setVisibility(View.VISIBLE);
                                tvEmptySafeList.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            @Override
            public void onProfileFailed() {
                // "Try again" reruns getSubscriptionLiveData, whose result calls this method once
                // more.
                if (getContext() == null) {
                    return;
                }
                ErrorDialog.ShowEditDialog(getContext().getString(R.string.error_title),
                        getContext().getString(R.string.something_wrong_fetching_ssn),
                        null, getContext().getString(R.string.try_again),
                        new ErrorDialog.ErrorDialogInteraction() {
                            @Override
                            public void onTopButtonClick() {

                            }

                            @Override
                            public void onBottomButtonClick() {
                                getSubscriptionLiveData();
                            }
                        }, getContext());
            }
        });
    }

    /**
     * Set a promotional button automatically.
     *
     * @param isDeviceListEmpty If true, the user has no devices and may be offered to buy one.
     * @return true if the promotional button should be shown.
     */
    private boolean setupPromoButton(boolean isDeviceListEmpty) {
        // Runs once: while the isFirstLogin flag is false, all three timers start at now, so no
        // offer except the subscription one fires immediately.
        if (!Tools.getSharedPreferences(getContext()).isFirstLogin()) {
            Tools.getSharedPreferences(getContext()).setCustomLong("share_long",
                    System.currentTimeMillis());
            Tools.getSharedPreferences(getContext()).setCustomLong("rate_us_long",
                    System.currentTimeMillis());
            Tools.getSharedPreferences(getContext()).setCustomLong("device_long",
                    System.currentTimeMillis());
            Tools.getSharedPreferences(getContext()).setCustomBoolean("isFirstLogin", true);
        }

        long shareTimer = Tools.getSharedPreferences(getContext()).getCustomLong("share_long");
        long rateMeTimer = Tools.getSharedPreferences(getContext()).getCustomLong("rate_us_long");
        long deviceTimer = Tools.getSharedPreferences(getContext()).getCustomLong("device_long");

        // Priority: non-premium users always get the subscription offer. Premium users with no
        // devices get the buy offer once the device timer is 7 days old. Otherwise the share offer
        // appears after a month, then the rating offer after a month if not yet rated. Each chosen
        // offer resets its own timer. For example, a premium user with devices and a 40-day-old
        // share timer sees share, and that timer restarts.
        if(!isUserPremium) {
            btnPromotional.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.home_premium_subscription_icon), null, null, null);
            btnPromotional.setText(R.string.premium_subscription);
            btnPromotional.setTextColor(getResources().getColor(R.color.wwm_yellow));
            return true;
        }
        if (isDeviceListEmpty && isOlderThan7Days(deviceTimer)) {
            Tools.getSharedPreferences(getContext()).setCustomLong("device_long",
                    System.currentTimeMillis());
            btnPromotional.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.home_buy_devices_icon), null, null, null);
            btnPromotional.setText(getString(R.string.buy_arc_btn));
            btnPromotional.setTextColor(getResources().getColor(R.color.red_button));
            return true;
        } else if (isOlderThanMonth(shareTimer)) {
            Tools.getSharedPreferences(getContext()).setCustomLong("share_long",
                    System.currentTimeMillis());
            btnPromotional.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.home_share_icon), null, null, null);
            btnPromotional.setText(getString(R.string.share_btn));
            btnPromotional.setTextColor(getResources().getColor(R.color.red_button));
            return true;
        } else {
            if (!Tools.getSharedPreferences(getContext()).getCustomBoolean(
                    "user_already_rated") && isOlderThanMonth(rateMeTimer)) {
                setupRateUsFields();
                return true;
            }
            // False means no offer applies, and showPromoButton hides the button.
            return false;
        }
    }

    /**
     * Restarts the rating timer so the prompt waits another month before reappearing.
     */
    private void setupRateUsFields() {
        Tools.getSharedPreferences(getContext()).setCustomLong("rate_us_long",
                System.currentTimeMillis());
        btnPromotional.setCompoundDrawablesWithIntrinsicBounds(getResources()
                .getDrawable(R.drawable.home_rate_us_icon), null, null, null);
        btnPromotional.setText(getString(R.string.rate_us_btn));
        btnPromotional.setTextColor(getResources().getColor(R.color.red_button));
    }


    /**
     * Compares elapsed time with one calendar week added to the timestamp, which handles
     * daylight-saving shifts. For example, a timestamp 6 days old gives false and one 8 days old
     * gives true.
     */
    private boolean isOlderThan7Days(long timeInMillis) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(timeInMillis);
        startCal.add(Calendar.WEEK_OF_MONTH, 1);
        long duration = System.currentTimeMillis() - timeInMillis;
        return duration >= (startCal.getTimeInMillis() - timeInMillis);
    }

    /**
     * Uses a calendar month from the timestamp, so the threshold is 28 to 31 days. For example,
     * from 31 January it ends on the last day of February, because Calendar clamps the day.
     */
    private boolean isOlderThanMonth(long timeInMillis) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(timeInMillis);
        startCal.add(Calendar.MONTH, 1);
        long duration = System.currentTimeMillis() - timeInMillis;
        return duration >= (startCal.getTimeInMillis() - timeInMillis);
    }

    /**
     * Add Katana contact dialog.
     */
    private void showAddKatanaContactDialog() {
        // Cancel records that the user declined; OK requests the contacts permissions and, once
        // they are granted, adds the contact.
        ErrorDialog.ShowEditDialog(getString(R.string.save_contact_title),
                getString(R.string.save_contact_body),
                getString(R.string.cancel),
                getString(R.string.ok),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {
                        Tools.getSharedPreferences(getContext()).setCustomBoolean("user_declined_adding_contacts", true);
                    }

                    @Override
                    public void onBottomButtonClick() {
                        String[] permissions = new String[]{getContext().getResources().getString(R.string.write_contacts_permission),
                                getContext().getResources().getString(R.string.read_contacts_permission)};
                        ContactsPermission.handleContactsPermissions(getActivity(), permissions,
                                () -> addResponseCenterContacts()
                        );
                    }
                }, getContext());
    }

    /**
     * Add Response Center contacts.
     */
    private void addResponseCenterContacts() {
        // Old entries are deleted first so only the current single contact, holding both numbers,
        // remains. The success flag and event are recorded only if that contact can be found
        // afterwards.
        String[] phones = {
                getString(R.string.tel_response_center),
                getString(R.string.tel_sms),
        };
        deleteOldContacts();
        Tools.addContact(getContext(), getString(R.string.single_contact_name), phones,
                null, R.drawable.katana_app_icon_512px);
        if(Tools.doesKATANAContactExist(getContext(), getString(R.string.single_contact_name))) {
            Tools.getSharedPreferences(getContext()).setCustomBoolean("all_contacts_added", true);
            MixpanelManager.PhonebookContacts.phoneBookContactAdded(MixpanelManager.KatanaPhonebookContact.RESPONSE_CENTER);
        }
    }

    /**
     * Removes the old Katana contacts before the current one is added.
     */
    private void deleteOldContacts() {
        // Removes every earlier contact name, including the separate response-center and SMS
        // entries, before the combined contact is added.
        Tools.deleteKATANAContact(getContext(), getString(R.string.contact_name_response_center));
        Tools.deleteKATANAContact(getContext(), getString(R.string.contact_name_sms));
        Tools.deleteKATANAContact(getContext(), getString(R.string.sms_old_name));
        Tools.deleteKATANAContact(getContext(), getString(R.string.response_center_old_name));
        Tools.deleteKATANAContact(getContext(), getContext().getString(R.string.single_contact_old_name));
    }


    // ================================================ SUPPORT MAP FRAGMENT  ======================================================== //
    @Override
    public void onDestroy() {
        // The map fragment gets these remaining lifecycle calls too, forwarded after this
        // fragment's own handling.
        super.onDestroy();
        fragmentMap.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        fragmentMap.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentMap.onSaveInstanceState(outState);
    }
}
// ================================================ END ======================================================== //
