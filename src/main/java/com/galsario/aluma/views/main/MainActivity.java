/*
 * Runs the app's main screen: a side drawer of menu buttons, a content frame whose fragment is
 * swapped by switchContent, a sliding tutorial-category panel and an issue banner under the
 * toolbar. onCreate binds views, creates the view models and the reused home and profile
 * fragments, then opens either home or the devices screen. Each onResume reads feature flags and
 * then reloads the Firebase profile, re-checks device and location issues, acts on app-shortcut
 * intents, registers local broadcast receivers (removed again in onPause) and runs a throttled
 * app-version check. Sidebar selection state, banner visibility, the cached user and the
 * walk-with-me flag are fields shared by these paths, and starting an alarm locks the drawer until
 * the profile shows no active alarm.
 */
package com.galsario.aluma.views.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.DebugActivity;
import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryAndTutorialScreens;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.dialogs.SafeListUserDetailsDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.api.AppVersion;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.networking.CustomResponse;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.subscription.FeatureFlagProvider;
import com.galsario.aluma.subscription.FeatureKey;
import com.galsario.aluma.subscription.PlanKey;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.CustomAnimationUtils;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.ToolsAlert;
import com.galsario.aluma.utils.managers.issue.IssueManager;
import com.galsario.aluma.utils.permissions.CallPermission;
import com.galsario.aluma.utils.permissions.MainPermissions;
import com.galsario.aluma.utils.permissions.PermissionListener;
import com.galsario.aluma.utils.views.CircularLoadingAnimWithImage;
import com.galsario.aluma.views.about.AboutFragment;
import com.galsario.aluma.views.crisis_centers.CrisisCentersFragment;
import com.galsario.aluma.views.device_update.OTAUpdateActivity;
import com.galsario.aluma.views.dynamic_tutorial.GeneralTutorialFragment;
import com.galsario.aluma.views.dynamic_tutorial.TutorialsViewModel;
import com.galsario.aluma.views.fix_issues.FixIssueActivity;
import com.galsario.aluma.views.help.HelpFragment;
import com.galsario.aluma.views.home.MainFragment;
import com.galsario.aluma.views.home.MainViewModel;
import com.galsario.aluma.views.keyfob.AvailableKeyfobsFragment;
import com.galsario.aluma.views.my_devices.MyDevicesFragment;
import com.galsario.aluma.views.my_katana_safety_circle.MyKatanaCircleFragment;
import com.galsario.aluma.views.my_profile.MyProfileFragment;
import com.galsario.aluma.views.onboarding_steps.welcome.TutorialAdapter;
import com.galsario.aluma.views.settings.SettingsFragment;
import com.galsario.aluma.views.subscription.SubscriptionActivity;
import com.galsario.aluma.views.subscription.SubscriptionDetailsFragment;
import com.theartofdev.edmodo.cropper.CropImage;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class MainActivity extends BaseActivity implements MainFragment.LocationAcquired, MyKatanaCircleFragment.UpdateSSNWarning, MainFragment.HandleIssueBanner, MyDevicesFragment.NavigateDeviceScreens, AvailableKeyfobsFragment.NavigateToKeyFobFragmentListener, MyDevicesFragment.ShowSkipDoneButton {

    /**
     * Cached profile, written by refreshMyProfile and showWarning and read by the safe-list
     * styling, the devices screen and the banner's fix-issue link; it stays null until the first
     * profile load succeeds.
     */
    private User user;
    private MainViewModel mainViewModel;
    private TutorialsViewModel tutorialsViewModel;
    /**
     * Plan type from FeatureFlagProvider, filled in by the onResume zip; it is null before that,
     * and the comparisons call equals on the PlanKey constants, so a null value just hides the
     * settings layout.
     */
    private PlanKey userSubType;
    /**
     * Set to true by getSubscriptionData as soon as any subscription entity reports an active
     * subscription; nothing in this class sets it back to false.
     */
    private boolean isUserActive = false;
    /**
     * Result of the UNLIMITED_WWM feature query from onResume; it decides whether refreshMyProfile
     * shows the walk-with-me button and shortcut, and whether a cancelled alarm brings the
     * walk-with-me shortcut back.
     */
    private boolean isWWMAvailable = false;

    /**
     * Opens the main screen on its home content, the same as passing false to the overload below.
     */
    public static void StartActivity(Context context) {
        StartActivity(context, false);
    }

    /**
     * The "GoToPairScreen" extra is read once in onCreate: true opens the devices screen instead
     * of home.
     */
    public static void StartActivity(Context context, boolean shouldGoToPair) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("GoToPairScreen", shouldGoToPair);
        context.startActivity(intent);
    }

    public User getMyProfile() {
        return user;
    }

    public void setMyProfile(User user) {
        this.user = user;
    }

    @BindView(R.id.iv_toolbar_map_arrow)
    ImageView iv_toolbarMapArrow;
    @BindView(R.id.screen_title)
    TextView tv_ScreenTitle;
    @BindView(R.id.screen_title_address)
    TextView tv_ScreenTitleAddress;
    @BindView(R.id.btn_menu)
    ImageButton openDrawerButton;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.cl_home_layout)
    ConstraintLayout homeLayout;
    @BindView(R.id.btn_home)
    Button btnHome;
    @BindView(R.id.btn_my_profile)
    Button btnMyProfile;
    @BindView(R.id.btn_safe_list)
    Button btnSafeList;
    @BindView(R.id.btn_my_devices)
    Button btnMyDevices;
    @BindView(R.id.btn_settings)
    Button btnSettings;
    @BindView(R.id.btn_help)
    Button btnHelp;
    @BindView(R.id.btn_crisis_centers)
    Button btnCallCenters;
    @BindView(R.id.btn_about)
    Button btnAbout;
    @BindView(R.id.btn_subscription)
    Button btnSubscription;
    @BindView(R.id.btn_tutorial)
    Button btnTutorial;
    @BindView(R.id.btn_debug_screen)
    Button btnDebugScreen;
    @BindView(R.id.iv_home_icon)
    ImageView ivHomeIcon;
    @BindView(R.id.iv_my_profile_icon)
    ImageView ivMyProfileIcon;
    @BindView(R.id.iv_safety_circle_icon)
    ImageView ivSafetyCircleIcon;
    @BindView(R.id.iv_my_device_icon)
    ImageView ivMyDeviceIcon;
    @BindView(R.id.iv_settings_icon)
    ImageView ivSettingsIcon;
    @BindView(R.id.iv_help_icon)
    ImageView ivHelpIcon;
    @BindView(R.id.iv_tutorial_icon)
    ImageView ivTutorialIcon;
    @BindView(R.id.iv_crisis_centers_icon)
    ImageView ivCrisisCentersIcon;
    @BindView(R.id.iv_about_icon)
    ImageView ivAboutIcon;
    @BindView(R.id.iv_logout_icon)
    ImageView ivLogoutIcon;
    @BindView(R.id.iv_subscription_icon)
    ImageView ivSubscriptionIcon;
    /**
     * Lists tutorial categories in the hidden tutorial panel; its data comes from the category
     * observer set up in onCreate.
     */
    private TutorialAdapter adapter;
    @BindView(R.id.ll_debug_option)
    ConstraintLayout llDebugButton;
    /**
     * Set by setupSidebar when the drawer is opened by button or by its first slide with a
     * positive offset.
     */
    private boolean isDrawerSetup = false;
    @BindView(R.id.iv_warning)
    ImageView ivSSNWarnning;
    @BindView(R.id.menu_items_layout)
    LinearLayout layMenuItems;
    @BindView(R.id.tv_menu)
    TextView tvMenu;
    @BindView(R.id.loadingView)
    CircularLoadingAnimWithImage beaconCooldownSpinner;
    /**
     * Set in onActivityResult when the subscription screen returns RESULT_OK and consumed in
     * onPostResume, so home is shown only once per such result.
     */
    private boolean isReturningWithResult = false;
    @BindView(R.id.btn_walk_with_me)
    ImageButton btnWalkWMe;
    @BindView(R.id.cl_hidden_tutorial)
    ConstraintLayout clHiddenTutorial;
    @BindView(R.id.cl_settings_layout)
    ConstraintLayout clSettingsLayout;
    @BindView(R.id.tv_back)
    TextView tvBack;
    @BindView(R.id.rv_tutorial_data)
    RecyclerView rvTutorialData;
    @BindView(R.id.banner_layout)
    ConstraintLayout llBanner;
    @BindView(R.id.main_activity_toolbar)
    RelativeLayout toolbar;
    @BindView(R.id.tv_tutorial_error)
    TextView tvTutorialError;
    @BindView(R.id.banner_text)
    TextView tvBannerText;
    @BindView(R.id.left_drawer)
    View layoutDrawer;

    /**
     * Ignores the intent's contents and reads the stored "inRegion" flag instead: inside the
     * region the spinner starts and shows at once; outside it stops spinning and is hidden 1500 ms
     * later.
     */
    private BroadcastReceiver beaconCooldownSpinnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isIn = Tools.getSharedPreferences(context).getCustomBoolean("inRegion");

            if (isIn) {
                beaconCooldownSpinner.startSpinning();
                beaconCooldownSpinner.setVisibility(View.VISIBLE);

            } else {
                beaconCooldownSpinner.stopSpinning();
                new Handler().postDelayed(() -> beaconCooldownSpinner.setVisibility(View.GONE), 1500);
            }
        }
    };
    /**
     * This receiver and the location, Bluetooth, connected and disconnected receivers below all
     * just re-run checkForIssues, so the banner follows any change in device or phone state while
     * the screen is resumed.
     */
    private BroadcastReceiver deviceErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForIssues();
        }
    };

    private BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForIssues();
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForIssues();
        }
    };

    private BroadcastReceiver deviceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForIssues();
        }
    };

    private BroadcastReceiver deviceDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForIssues();
        }
    };

    /**
     * A device event received in the app switches the screen into alarm mode through
     * activateAlertUI.
     */
    private BroadcastReceiver deviceInAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activateAlertUI();
        }
    };

    /**
     * A safe-list rejection update reloads the profile, which restyles the safe-list button if a
     * contact is unverified.
     */
    private BroadcastReceiver ssnRejectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMyProfile();
        }
    };

    /**
     * fragmentMain is created in onCreate and this receiver is only registered in onResume, so the
     * reference is set when a broadcast arrives.
     */
    private BroadcastReceiver cancelAlarmFromDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fragmentMain.cancelAlarmHandleUi();
        }
    };

    /**
     * Both fragments are created once in onCreate and reused each time home or profile is opened,
     * unlike the other menu targets, which get a new instance per click.
     */
    MainFragment fragmentMain;
    MyProfileFragment fragmentMyProfile;
    @BindView(R.id.view_subscription_underline)
    View vSubscriptionUnderline;


    /**
     * The order matters: views must be bound before any field is touched, the view models must
     * exist before getSubscriptionData observes one of them, and fragmentMain must exist before
     * goHome or goMyDevices schedules a switch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        Tools.identifyUser();

        tutorialsViewModel = new ViewModelProvider(this).get(TutorialsViewModel.class);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Only the first launch ever creates the alarm and walk-with-me shortcuts and shows the
        // permission explanation dialog.
        boolean isFirstLaunch = checkIfFirstLaunch();

        if (isFirstLaunch) {
            // Dynamic app shortcuts need API 25 (N_MR1), so older phones skip them; the same check
            // guards every shortcut call below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                Tools.createSendAlarmShortcut(this);
                Tools.createWWMShortcut(this);
            }

            showPermissionDescriptionDialog();
        }

        getUserSettings();
        getSubscriptionData();

        // Picking a category clears all menu selections, selects the tutorial button and icon, and
        // asks the view model for that category's screens; the observer further down then shows
        // them. Tapping the already-chosen category only closes the drawer.
        adapter = new TutorialAdapter(new TutorialAdapter.TutorialListInteraction() {
            @Override
            public void onTutorialItemClicked(TutorialCategoryEntity tutorialCategoryEntity) {
                setDefaultBtnBg();
                setOnBtnBg(btnTutorial);
                ivTutorialIcon.setSelected(true);
                tutorialsViewModel.getTutorialScreens(tutorialCategoryEntity.getId());
            }

            @Override
            public void onSameTutorialItemClicked() {
                closeSidebar();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvTutorialData.setLayoutManager(linearLayoutManager);
        rvTutorialData.setAdapter(adapter);

        // The drawer is set to 80% of the display width, cut down to a whole pixel: a 1080 px wide
        // screen gives (int)(1080 * 0.8) = 864 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) layoutDrawer.getLayoutParams();
        layoutParams.width = (int) (width * 0.8);
        layoutDrawer.setLayoutParams(layoutParams);

        drawerLayout.addDrawerListener(listenerDrawer);

        fragmentMain = MainFragment.newInstance(null);
        fragmentMyProfile = MyProfileFragment.newInstance();

        // Sent with false here; refreshMyProfile sends it again with true when the stored push
        // token and the profile's token differ.
        FirebaseWrapper.refreshFirebaseToken(false, this);

        // Any intent without the extra defaults to false, so normal launches land on home with the
        // banner check enabled.
        boolean shouldGoToPair = getIntent().getBooleanExtra("GoToPairScreen", false);
        if (shouldGoToPair) {
            goMyDevices();
        } else {
            goHome(false);
        }

        // Asks the background service, through a local broadcast, to ping the device once the main
        // screen opens.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PingDeviceBroadcastHandledInService"));

        llDebugButton.setVisibility(View.GONE);

        // Stored each time the screen is created, so "should_enable_alert" is true whenever this
        // activity has started.
        Tools.getSharedPreferences(this).setCustomBoolean("should_enable_alert", true);

        // Keeps only categories that have at least one screen whose os text contains "android";
        // for a category with screens "ios" and "ios,android" the inner loop stops at the second
        // and the category is added. isPresent is reset after each add so the next category starts
        // unmarked. An empty result from the view model shows the error text and leaves the
        // adapter's earlier list untouched.
        tutorialsViewModel
                .getTutorialCategories()
                .observe(this, tutorialCategoryAndTutorialScreensList -> {

                    if (tutorialCategoryAndTutorialScreensList.isEmpty()) {
                        tvTutorialError.setVisibility(View.VISIBLE);
                    } else {
                        tvTutorialError.setVisibility(View.GONE);

                        List<TutorialCategoryEntity> listOfCategories = new ArrayList<>();
                        boolean isPresent = false;

                        for (TutorialCategoryAndTutorialScreens tutorialCategoryAndTutorialScreens : tutorialCategoryAndTutorialScreensList) {
                            for (TutorialScreenEntity screenEntity : tutorialCategoryAndTutorialScreens.tutorialScreens) {
                                if (screenEntity.getOs().contains("android")) {
                                    isPresent = true;
                                    break;
                                }
                            }

                            if (isPresent) {
                                listOfCategories.add(tutorialCategoryAndTutorialScreens.tutorialCategoryEntity);
                                isPresent = false;
                            }
                        }

                        adapter.setData(listOfCategories);
                    }
                });

        // Delivered once per request (observeEvent), so a tutorial fragment is opened for each
        // category click and not again when the observer is re-attached.
        tutorialsViewModel.getTutorialScreenEntity().observeEvent(this, tutorialScreensList -> {
            switchContent(GeneralTutorialFragment.newInstance(tutorialScreensList), false);
        });
    }

    /**
     * Scans the observed subscriptions and stops at the first active one.
     */
    private void getSubscriptionData() {
        mainViewModel.getSubscriptionsLiveData().observe(this, subscriptionEntityList -> {
            for (SubscriptionEntity subscriptionEntity : subscriptionEntityList) {
                if (subscriptionEntity.isSub_active()) {
                    isUserActive = true;
                    break;
                }
            }
        });
    }

    /**
     * Only triggers the load in MainViewModel; nothing here reads a result.
     */
    private void getUserSettings() {
        mainViewModel.getUserSettingsRx();
    }

    /**
     * Tests whether the key exists, not its value: the first call writes it (as false) and returns
     * true, and every later call finds the key and returns false.
     */
    private boolean checkIfFirstLaunch() {

        if (!Tools.getSharedPreferences(this).contains("isFirstTimeLaunch")) {
            Tools.getSharedPreferences(this).setCustomBoolean("isFirstTimeLaunch", false);
            return true;
        }

        return false;
    }

    /**
     * zip waits for both feature-flag sources to emit; the combiner logs the feature query and
     * stores both values on the io thread, and the main-thread subscriber then shows the settings
     * layout only for the STRIPE or PREMIUM_PLUS plans. refreshMyProfile runs after the fields are
     * set, so its walk-with-me branch sees the current flag; if either source never emits, the
     * profile is not reloaded here. The disposable goes into the base activity's composite.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getCompositeDisposable().add(Observable.zip(
                FeatureFlagProvider.Companion.getInstance().isFeatureAvailable(FeatureKey.UNLIMITED_WWM),
                FeatureFlagProvider.Companion.getInstance().getUserSubType(),
                (isAvailable, userSubType) -> {
                    MixpanelManager.SubscriptionEvents.subscriptionFeatureQuery(FeatureKey.UNLIMITED_WWM.toString());
                    isWWMAvailable = isAvailable;
                    this.userSubType = userSubType;
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if (PlanKey.STRIPE.equals(this.userSubType) || PlanKey.PREMIUM_PLUS.equals(this.userSubType)) {
                        clSettingsLayout.setVisibility(View.VISIBLE);
                    } else {
                        clSettingsLayout.setVisibility(View.GONE);
                    }

                    refreshMyProfile();

                }));

        // A banner left VISIBLE from before is reset to INVISIBLE so checkForIssues below decides
        // afresh whether to show it.
        if (llBanner.getVisibility() == View.VISIBLE) {
            llBanner.setVisibility(View.INVISIBLE);
        }

        // The drawer stays locked on return while an alert is stored as active.
        boolean isAlarmActive = Tools.getSharedPreferences(this).isAlertActive();
        if (isAlarmActive) {
            lockSidebar();
        }

        checkForIssues();

        // Uses the current intent, which onNewIntent replaces, so a shortcut tapped while the
        // activity already exists is handled here as well.
        checkIfLaunchedFromShortcut(getIntent());

        // Nine local receivers are registered here and each is unregistered in onPause, so they
        // only react while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationStateReceiver, new IntentFilter("LocationProviderChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateReceiver, new IntentFilter("BluetoothStateChangeBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceErrorReceiver, new IntentFilter("DeviceErrorBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceInAppReceiver, new IntentFilter("AlumaDeviceInnerEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(ssnRejectionReceiver, new IntentFilter("RejectionSSNUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelAlarmFromDevice, new IntentFilter("AlarmCancelationFromDevice"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceConnectedReceiver, new IntentFilter("DeviceConnectedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceDisconnectedReceiver, new IntentFilter("DeviceDisconnectedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(beaconCooldownSpinnerReceiver, new IntentFilter("beaconEnterExitRegion"));

        // Sends the region broadcast right after its receiver is registered, so the spinner is
        // synced to the stored "inRegion" value; it is skipped while an alert is active.
        if (!Tools.getSharedPreferences(this).isAlertActive()) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("beaconEnterExitRegion"));
        }

        getVersionCheck();
    }

    /*
     * Starts an alarm or a walk-with-me session when the activity was opened from an app shortcut
     */
    private void checkIfLaunchedFromShortcut(Intent intent) {
        // Either shortcut acts 2000 ms after resume on API 25 and above; setIntent(null) clears
        // the action before the alarm starts so a later onResume does not fire it again. Other
        // actions, or no action, do nothing.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("shortcut_alarm_id")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    new Handler().postDelayed(() -> {
                        MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.SILENT_APP_SHORTCUTS);
                        setIntent(null);
                        sendAlertFromSidebar();
                    }, 2000);
                }
            } else if (intent.getAction().equals("shortcut_wwm")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    new Handler().postDelayed(() -> {
                        MixpanelManager.AlarmEvents.alarmStarting(MixpanelManager.AlarmType.WWM_SHORTCUTS);
                        setIntent(null);
                        walkWMeFromSidebar();
                    }, 2000);
                }
            }
        }
    }

    /**
     * Checks at most once per 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms) since the stored
     * timestamp: with a check stored at 09:00, a resume at 08:00 the next day skips it and one at
     * 10:00 runs it. No check runs while an alert is active.
     */
    private void getVersionCheck() {
        long time = System.currentTimeMillis() - Tools.getSharedPreferences(this).getCustomLong("AppVersionTimestamp");
        boolean isOldCheck = time > 24 * 60 * 60 * 1000;
        if (!Tools.getSharedPreferences(this).isAlertActive() && isOldCheck) {
            RetrofitClient.getClient().getAppVersion("android").enqueue(new CustomResponse<AppVersion>(this, true) {
                @Override
                public void onCustomSuccess(Call<AppVersion> call, Response<AppVersion> response) {
                    super.onCustomSuccess(call, response);
                    // A server version greater than the fixed string "3.6.3" resets the timestamp
                    // to 0, so every resume re-checks until the app stops getting an update
                    // result, and shows the dialog; any other success stores the current time.
                    if (response != null && response.body() != null && Tools.versionCompare(response.body().version, "3.6.3") > 0) {
                        Tools.getSharedPreferences(MainActivity.this).setCustomLong("AppVersionTimestamp", 0L);

                        ErrorDialog.ShowEditDialog(
                                getString(R.string.error_warning),
                                getString(R.string.update_error),
                                getString(R.string.cancel),
                                getString(R.string.update),
                                new ErrorDialog.ErrorDialogInteraction() {
                                    // The top button, labelled cancel, logs the user out.
                                    @Override
                                    public void onTopButtonClick() {
                                        Tools.logout(MainActivity.this, true, false);
                                    }

                                    @Override
                                    public void onBottomButtonClick() {
                                        // Opens the store page through a market URI and, if no app
                                        // can handle that, through the web store page;
                                        // finishAffinity then closes this task's activities either
                                        // way.
                                        final String appPackageName = getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        finishAffinity();
                                    }
                                }, MainActivity.this);
                    } else {
                        Tools.getSharedPreferences(MainActivity.this).setCustomLong("AppVersionTimestamp", System.currentTimeMillis());
                    }
                }

                @Override
                public void onCustomFailed(Call<AppVersion> call, Response<AppVersion> response) {
                    super.onCustomFailed(call, response);
                    Tools.getSharedPreferences(MainActivity.this).setCustomLong("AppVersionTimestamp", 0L);
                }
            });
        }
    }

    /**
     * The result is handled through runOnUiThread because the banner is changed in it. OUTSIDE_US
     * alone gives the outside-US banner; any list with WALLET_NEEDS_UPDATE gives the wallet
     * banner, so [OUTSIDE_US, WALLET_NEEDS_UPDATE] picks the wallet one; everything else gives the
     * general fix-issue banner. No issue dismisses it.
     */
    private void checkForIssues() {
        IssueManager.checkIssue(this, isIssue -> {
            if (isIssue) {
                runOnUiThread(() -> {
                    List<IssueManager.IssueType> listOfIssues = IssueManager.getListOfIssues();
                    if (listOfIssues.size() == 1 && listOfIssues.contains(IssueManager.IssueType.OUTSIDE_US)) {
                        MixpanelManager.FixIssueEvents.userIsOutsideUS();
                        showBanner(true, false);
                    } else if (listOfIssues.contains(IssueManager.IssueType.WALLET_NEEDS_UPDATE)) {
                        showBanner(false, true);
                    } else {
                        showBanner(false, false);
                    }
                });
            } else {
                runOnUiThread(() -> dismissBanner());
            }
        });
    }

    /**
     * Removes exactly the nine receivers registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceInAppReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ssnRejectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelAlarmFromDevice);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceConnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceDisconnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconCooldownSpinnerReceiver);

    }

    /**
     * Replaces the stored intent so the shortcut check in the following onResume reads the new
     * action and not the one that first started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The camera, contacts, storage, location, fragment call and main permission codes are passed
     * to the fragment in content_frame when it is a BaseFragment. The call code, used by call911,
     * dials at once when CallPermission reports success; every other code goes to the default
     * handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (Const.IntentData.REQUEST_CODE_ASK_CAMERA_PERMISSIONS == requestCode
                || Const.IntentData.REQUEST_CODE_ASK_CONTACTS_PERMISSIONS == requestCode
                || Const.IntentData.REQUEST_CODE_ASK_STORAGE_PERMISSIONS == requestCode
                || Const.IntentData.REQUEST_CODE_ASK_LOCATION_PERMISSIONS == requestCode
                || Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_FRAGMENT == requestCode
                || Const.IntentData.REQUEST_CODE_ASK_MAIN_PERMISSIONS == requestCode) {

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof BaseFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_CALL == requestCode) {
            if (CallPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, this)) {
                Tools.call911(this);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Image pick, crop, photo and add-user results reload the profile and are then passed to the
     * current fragment; a crop error result code matches on its own, whatever the request code. A
     * RESULT_OK from the subscription screen only sets the flag used by onPostResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Const.IntentData.PICK_IMAGE_FROM_PHONE
                || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
                || resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
                || requestCode == Const.IntentData.REQUEST_TAKE_PHOTO
                || requestCode == Const.IntentData.ADD_USER_RESULT_CODE) {

            refreshMyProfile();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof BaseFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == SubscriptionActivity.FROM_MAIN_RESULT && resultCode == Activity.RESULT_OK) {
            isReturningWithResult = true;
        }

        // Checked separately from the branch above. This is the result of FixIssueActivity started
        // by the banner link for a missing subscription: on OK the subscription button is selected
        // and the subscription details are shown.
        if (requestCode == Const.IntentData.LAUNCH_SUB_DETAILS_REQUEST && resultCode == Activity.RESULT_OK) {
            Timber.d("ENTERED");
            setDefaultBtnBg();
            setOnBtnBg(btnSubscription);
            ivSubscriptionIcon.setSelected(true);
            configureToolbarTitle();
            switchContent(SubscriptionDetailsFragment.newInstance(), false);
        }
    }

    /*
     * Goes home once resumed if a result flagged in onActivityResult is pending
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (isReturningWithResult) {
            goHome(false);
        }
        // Cleared on every post-resume, whether or not it was set, so a single result leads home
        // only once.
        isReturningWithResult = false;
    }

    /**
     * Each drag hides the keyboard; the first positive slide offset marks the drawer as set up.
     * The other drawer events are not used.
     */
    private DrawerLayout.DrawerListener listenerDrawer = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float v) {
            Tools.hideKeyboard(MainActivity.this);
            if (!isDrawerSetup && v > 0) {
                setupSidebar();
            }
        }

        @Override
        public void onDrawerClosed(View view) {
        }

        @Override
        public void onDrawerOpened(View view) {
        }

        @Override
        public void onDrawerStateChanged(int i) {
        }
    };

    /**
     * Hides the tutorial panel unless a tutorial is showing, and opens the drawer only when no
     * alert is active.
     */
    @OnClick(R.id.btn_menu)
    public void openSidebar() {
        setupSidebar();
        hideSidemenuIfShowing();
        Tools.hideKeyboard(this);
        if (!Tools.getSharedPreferences(this).isAlertActive()) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void setupSidebar() {
        isDrawerSetup = true;
    }

    /**
     * Closing is guarded by isDrawerOpen, so calling it with a closed drawer, as switchContent and
     * logout do, has no effect.
     */
    @OnClick(2131362197)
    public void closeSidebar() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer from being swiped open as well, since the hidden
     * button alone would not stop the gesture.
     */
    public void lockSidebar() {
        if (openDrawerButton.getVisibility() == View.VISIBLE) {
            openDrawerButton.setVisibility(View.INVISIBLE);
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Reverses lockSidebar: the menu button shows again and swiping opens the drawer.
     */
    public void unlockSidebar() {
        if (openDrawerButton.getVisibility() == View.INVISIBLE) {
            openDrawerButton.setVisibility(View.VISIBLE);
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @OnClick(2131362019)
    public void goHome() {
        goHome(false);
    }

    /**
     * shouldHideBanner is true only from activateAlertUI: switchContent then dismisses the banner
     * instead of re-checking issues. Passing false lets home show any pending issue.
     */
    private void goHome(boolean shouldHideBanner) {
        setDefaultBtnBg();
        setOnBtnBg(btnHome);
        ivHomeIcon.setSelected(true);
        switchContent(fragmentMain, shouldHideBanner);
    }

    /**
     * Each menu target follows the same order: clear every selection, select its own button and
     * icon, switch the toolbar to the plain title, then swap the fragment.
     */
    @OnClick(2131362025)
    public void goMyProfile() {
        setDefaultBtnBg();
        setOnBtnBg(btnMyProfile);
        ivMyProfileIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(fragmentMyProfile, false);
    }

    @OnClick(2131362033)
    public void goSafeList() {
        setDefaultBtnBg();
        setOnBtnBg(btnSafeList);
        ivSafetyCircleIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(MyKatanaCircleFragment.newInstance(), false);
    }

    /**
     * Passes the cached profile, which is still null if no profile load has succeeded yet.
     */
    @OnClick(2131362024)
    public void goMyDevices() {
        setDefaultBtnBg();
        setOnBtnBg(btnMyDevices);
        ivMyDeviceIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(MyDevicesFragment.newInstance(getMyProfile(), true), false);
    }

    /**
     * Does not clear the other selections: the first click selects the tutorial icon, and a second
     * click deselects it again unless a tutorial fragment is on screen. showTutorial then toggles
     * the panel on each click.
     */
    @OnClick(2131362040)
    public void goTutorial() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        setOnBtnBg(btnTutorial);

        if (!ivTutorialIcon.isSelected()) {
            ivTutorialIcon.setSelected(true);
        } else {
            if (!(fragment instanceof GeneralTutorialFragment)) {
                ivTutorialIcon.setSelected(false);
                btnTutorial.setSelected(false);
            }
        }

        configureToolbarTitle();
        showTutorial();
    }

    @OnClick(2131362037)
    public void goSettings() {
        setDefaultBtnBg();
        setOnBtnBg(btnSettings);
        ivSettingsIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(SettingsFragment.newInstance(), false);
    }

    /**
     * A GONE panel is made visible and slides in; otherwise it slides out and becomes GONE when
     * the animation ends, so the panel can be reopened by the next call.
     */
    private void showTutorial() {
        if (clHiddenTutorial.getVisibility() == View.GONE) {
            clHiddenTutorial.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_slide);
            clHiddenTutorial.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_slide);
            clHiddenTutorial.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clHiddenTutorial.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @OnClick(2131362013)
    public void goHelp() {
        setDefaultBtnBg();
        setOnBtnBg(btnHelp);
        ivHelpIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(HelpFragment.newInstance(), false);
    }

    @OnClick(2131362009)
    public void goCallCenters() {
        setDefaultBtnBg();
        setOnBtnBg(btnCallCenters);
        ivCrisisCentersIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(CrisisCentersFragment.newInstance(), false);
    }

    @OnClick(2131362004)
    public void goAbout() {
        setDefaultBtnBg();
        setOnBtnBg(btnAbout);
        ivAboutIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(AboutFragment.newInstance(), false);
    }

    @OnClick(R.id.btn_debug_screen)
    public void openDebugScreen() {
        DebugActivity.StartActivity(this);
    }

    @OnClick(2131362038)
    public void goSubscription() {
        setDefaultBtnBg();
        setOnBtnBg(btnSubscription);
        ivSubscriptionIcon.setSelected(true);
        configureToolbarTitle();
        switchContent(SubscriptionDetailsFragment.newInstance(), false);
    }

    /**
     * The content fragment is read before the animation starts; if it is not a tutorial, the
     * tutorial icon and button are deselected as the panel slides out, and the panel is hidden at
     * the end.
     */
    @OnClick(R.id.tv_back)
    public void tutorialBackButton() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_slide);
        clHiddenTutorial.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (!(fragment instanceof GeneralTutorialFragment)) {
                    ivTutorialIcon.setSelected(false);
                    btnTutorial.setSelected(false);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clHiddenTutorial.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Shown on first launch with no top button; OK requests the main permission set with
     * REQUEST_CODE_ASK_MAIN_PERMISSIONS, whose result onRequestPermissionsResult forwards to the
     * current fragment.
     */
    private void showPermissionDescriptionDialog() {
        ErrorDialog.ShowEditDialog(
                getString(R.string.katana_permissions_title),
                getString(R.string.katana_all_permissions),
                null,
                getString(R.string.ok),
                new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {
                        MainPermissions.handleMainPermissions(MainActivity.this, Const.IntentData.REQUEST_CODE_ASK_MAIN_PERMISSIONS, () -> {

                        });
                    }
                }, this);
    }

    /**
     * Plain-title mode; onUpdateToolbarTitle switches to the arrow and address line instead.
     */
    private void configureToolbarTitle() {
        iv_toolbarMapArrow.setVisibility(View.GONE);
        tv_ScreenTitleAddress.setVisibility(View.GONE);
        tv_ScreenTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the home fragment is visible. LinkMovementMethod is needed for the
     * ClickableSpan in the text to react to taps. The banner slides from toolbar y to toolbar y +
     * its height over 500 ms: a toolbar at y 0 and a 120 px banner move from 0 to 120. It becomes
     * visible as the slide starts, and the home fragment is told the toolbar position.
     */
    private void showBanner(boolean isOutsideUSA, boolean isWalletUpdate) {
        if (!fragmentMain.isVisible()) {
            return;
        }

        if (isOutsideUSA) {
            tvBannerText.setText(getString(R.string.outside_us));
        } else if (isWalletUpdate) {
            tvBannerText.setText(createSpannableBannerText(true));
        } else {
            tvBannerText.setText(createSpannableBannerText(false));
        }
        tvBannerText.setMovementMethod(LinkMovementMethod.getInstance());

        CustomAnimationUtils.translateY(llBanner, toolbar.getY(), toolbar.getY() + llBanner.getHeight(), 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                llBanner.setVisibility(View.VISIBLE);
            }
        });

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).onBannerShown(toolbar.getY());
        }
    }

    /**
     * The link opens the device update screen for a wallet update. Otherwise, if NOT_SUBSCRIBED is
     * among the issues, the fix screen is started for LAUNCH_SUB_DETAILS_REQUEST, which
     * onActivityResult turns into the subscription details; for any other issue it is started
     * plainly. The link is drawn underlined, in the medium font and in yellow.
     */
    private SpannableString createSpannableBannerText(boolean isWalletUpdate) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MixpanelManager.FixIssueEvents.bannerFixProblemsClicked();
                if (isWalletUpdate) {
                    OTAUpdateActivity.StartActivity(MainActivity.this);
                } else {
                    if (IssueManager.getListOfIssues().contains(IssueManager.IssueType.NOT_SUBSCRIBED)) {
                        FixIssueActivity.StartActivityForResult(MainActivity.this, user, Const.IntentData.LAUNCH_SUB_DETAILS_REQUEST);
                    } else {
                        FixIssueActivity.StartActivity(MainActivity.this, user);
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.gotham_medium));
                ds.setColor(getResources().getColor(R.color.yellow));
            }
        };

        SpannableString spannableString;

        // The stored "isSubsOnlyIssue" flag wins over the wallet flag. Each string gets its span
        // over fixed character ranges, 0 to 31, 21 to 32 or 27 to 38, so each string must be at
        // least as long as its range end, or setSpan throws IndexOutOfBoundsException; the
        // subscription text also shrinks the same range to 0.8 of its size.
        boolean isSubsOnlyIssue = Tools.getSharedPreferences(this).getCustomBoolean("isSubsOnlyIssue");
        if (isSubsOnlyIssue) {
            spannableString = new SpannableString(getString(R.string.subscription_fix_text));
            spannableString.setSpan(clickableSpan, 0, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (isWalletUpdate) {
            spannableString = new SpannableString(getString(R.string.wallet_update_banner_text));
            spannableString.setSpan(clickableSpan, 21, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString = new SpannableString(getString(R.string.issue_fix_text));
            spannableString.setSpan(clickableSpan, 27, 38, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Acts only when the banner is VISIBLE, so repeated calls from switchContent and
     * checkForIssues do not replay the slide. It slides back up from toolbar y + height to toolbar
     * y and ends INVISIBLE, the state onResume and this check expect, and the home fragment is
     * told the toolbar position.
     */
    @OnClick(2131361892)
    public void dismissBanner() {
        if (llBanner.getVisibility() == View.VISIBLE) {
            MixpanelManager.MiscEvents.bannerDismissed();

            CustomAnimationUtils.translateY(llBanner, toolbar.getY() + llBanner.getHeight(), toolbar.getY(), 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    llBanner.setVisibility(View.INVISIBLE);
                }
            });

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).onBannerHidden(toolbar.getY());
            }
        }
    }

    /**
     * Each menu row is a ConstraintLayout whose child 0 is the Button and child 1 the icon; both
     * are deselected for every such row, and then the safe-list button is given its normal or
     * warning style.
     */
    private void setDefaultBtnBg() {
        for (int j = 0; j < layMenuItems.getChildCount(); j++) {
            if (layMenuItems.getChildAt(j) instanceof ConstraintLayout && ((ConstraintLayout) layMenuItems.getChildAt(j)).getChildAt(0) instanceof Button) {
                ((Button) ((ConstraintLayout) layMenuItems.getChildAt(j)).getChildAt(0)).setSelected(false);
            }
        }

        for (int j = 0; j < layMenuItems.getChildCount(); j++) {
            if (layMenuItems.getChildAt(j) instanceof ConstraintLayout && ((ConstraintLayout) layMenuItems.getChildAt(j)).getChildAt(1) instanceof ImageView) {
                ((ImageView) ((ConstraintLayout) layMenuItems.getChildAt(j)).getChildAt(1)).setSelected(false);
            }
        }
        setSSNRejectionButtonLayout(false);
    }

    /**
     * A contact counts as unverified when it has neither email nor SMS, has no email and an empty
     * mobile number, or has no SMS and an empty email (&& binds before ||): is_email false, is_sms
     * true and mobile "" match. One such contact turns the safe-list button red and shows the
     * warning icon; otherwise, or with no profile or safe list, the gray unselected style is used.
     */
    private void setSSNRejectionButtonLayout(boolean isFromSafeListFragment) {
        boolean isNeedToSetDefaultLayout = false;
        if (getMyProfile() == null || getMyProfile().safe_list == null) {
            isNeedToSetDefaultLayout = true;
        } else {
            boolean isContacsNotVerified = false;
            for (SafeListUser user : getMyProfile().getSafeListUsers()) {
                if (!user.is_email && !user.is_sms || !user.is_email && user.mobile_number.equals("") || !user.is_sms && user.email.equals("")) {
                    isContacsNotVerified = true;
                    break;
                }
            }

            if (isContacsNotVerified) {
                btnSafeList.setTextColor(ContextCompat.getColor(this, R.color.red_button));
                ivSSNWarnning.setVisibility(View.VISIBLE);
            } else {
                isNeedToSetDefaultLayout = true;
            }
        }
        if (isNeedToSetDefaultLayout) {
            btnSafeList.setTextColor(ContextCompat.getColor(this, R.color.gray_light));
            btnSafeList.setSelected(false);
            ivSSNWarnning.setVisibility(View.INVISIBLE);
        }
        // The fragment is looked up by the class-name tag that switchContent gives it, so
        // selection only sticks while the safe-list screen is present; a contact without a warning
        // then shows in turquoise.
        if (isFromSafeListFragment) {
            MyKatanaCircleFragment safeFragment = (MyKatanaCircleFragment) getSupportFragmentManager().findFragmentByTag(MyKatanaCircleFragment.class.toString());
            if (safeFragment != null) {
                if (isNeedToSetDefaultLayout) {
                    btnSafeList.setTextColor(ContextCompat.getColor(this, R.color.turquoise));
                }
                btnSafeList.setSelected(true);
            }
        }
    }

    private void setOnBtnBg(Button btn) {
        btn.setSelected(true);
    }

    @OnClick(2131362021)
    public void logout() {
        closeSidebar();
        Tools.logout(this);
    }

    /**
     * A silent alarm from the app. Once active, the screen goes into alarm mode and the shortcuts
     * are replaced by a cancel-alarm shortcut (false here, true for walk-with-me). On cancel the
     * send shortcut returns, the walk-with-me shortcut only if the feature is available, and
     * "alarm_canceled" is broadcast locally.
     */
    @OnClick(2131361960)
    public void sendAlertFromSidebar() {
        showProgress();
        ToolsAlert.activateAlert(MainActivity.this, Const.DbConsts.ALARM_SILENT, Const.AlarmSource.DEVICE_APP, new FirebaseWrapper.AlarmEvents() {
            @Override
            public void onAlarmActivated(String alarmId, String message) {
                activateAlertUI();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Tools.removeAppShortcuts(MainActivity.this);
                    Tools.createCancelAlarmShortcut(MainActivity.this, false);
                }
            }

            @Override
            public void onAlarmCanceled() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Tools.createSendAlarmShortcut(MainActivity.this);
                    if (isWWMAvailable) {
                        Tools.createWWMShortcut(MainActivity.this);
                    }
                }
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("alarm_canceled"));
            }

            @Override
            public void onAlarmFailed() {

            }

            @Override
            public void onAlarmSafeListEmpty() {

            }
        });
    }

    /**
     * Same flow as sendAlertFromSidebar with ALARM_WALK_W_ME, also used by the walk-with-me app
     * shortcut.
     */
    @OnClick(R.id.btn_walk_with_me)
    public void walkWMeFromSidebar() {
        showProgress();
        ToolsAlert.activateAlert(MainActivity.this, Const.DbConsts.ALARM_WALK_W_ME, Const.AlarmSource.DEVICE_APP, new FirebaseWrapper.AlarmEvents() {
            @Override
            public void onAlarmActivated(String alarmId, String message) {
                activateAlertUI();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Tools.removeAppShortcuts(MainActivity.this);
                    Tools.createCancelAlarmShortcut(MainActivity.this, true);
                }
            }

            @Override
            public void onAlarmCanceled() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Tools.createSendAlarmShortcut(MainActivity.this);
                    if (isWWMAvailable) {
                        Tools.createWWMShortcut(MainActivity.this);
                    }
                }
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("alarm_canceled"));
            }

            @Override
            public void onAlarmFailed() {

            }

            @Override
            public void onAlarmSafeListEmpty() {

            }
        });
    }

    /**
     * Alarm mode: home with the banner dismissed, any open safe-list user dialog closed, and the
     * drawer locked closed.
     */
    private void activateAlertUI() {
        goHome(true);
        SafeListUserDetailsDialog.closeDialog();
        lockSidebar();
    }

    /**
     * continueWork is run when the permission is already granted; when it has to be requested, the
     * answer arrives in onRequestPermissionsResult under the same call code, which dials there.
     */
    @OnClick(R.id.btn_call_911)
    public void call911() {
        PermissionListener listener = new PermissionListener() {
            @Override
            public void continueWork() {
                Tools.call911(MainActivity.this);
            }
        };
        CallPermission.handleCallPermissions(this, Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_CALL, listener);
    }

    /**
     * The keyboard and drawer close at once, while the rest runs 250 ms later. A tutorial fragment
     * keeps the tutorial panel and category highlight; any other target clears them. Only home
     * without shouldHideBanner re-checks issues; every other switch dismisses the banner. The
     * fragment is tagged with its class name for findFragmentByTag, and commitAllowingStateLoss
     * lets the delayed commit go ahead even if state was saved in the meantime.
     */
    public void switchContent(Fragment fragment, boolean shouldHideBanner) {
        Tools.hideKeyboard(this);
        closeSidebar();
        new Handler().postDelayed(() -> {
            if (!(fragment instanceof GeneralTutorialFragment)) {
                hideSidemenuIfShowing();
                resetTutorialCategories();
            }

            if (fragment instanceof MainFragment && !shouldHideBanner) {
                checkForIssues();
            } else {
                dismissBanner();
            }

            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in_activity, R.anim.fade_out_activity)
                        .replace(R.id.content_frame, fragment, fragment.getClass().toString())
                        .commitAllowingStateLoss();
            }

            // With an alert stored as active, opening home hands the alarm to the home fragment
            // 500 ms after the swap, 750 ms after this method was called.
            if (fragment instanceof MainFragment && Tools.getSharedPreferences(this).isAlertActive()) {
                new Handler().postDelayed(() -> {
                    fragmentMain.handleAlarmFromOutside();
                }, 500);
            }
        }, 250);
    }

    /**
     * Uses isWWMAvailable as last set in onResume to show or hide the walk-with-me button and
     * shortcut. Safe-list styling is redone only for a non-empty safe list. The push token is
     * refreshed when the profile has none or it differs from the stored one.
     */
    public void refreshMyProfile() {
        FirebaseWrapper.getMyProfile(new FirebaseWrapper.MyProfileEvents() {
            @Override
            public void onProfileSuccess(User user) {
                setMyProfile(user);

                if (isWWMAvailable) {
                    btnWalkWMe.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        Tools.createWWMShortcut(MainActivity.this);
                    }
                } else {
                    btnWalkWMe.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        Tools.removeWWMShortcut(MainActivity.this);
                    }
                }

                if (!TextUtils.isEmpty(user.full_name)) {
                    Tools.getSharedPreferences(MainActivity.this).setCustomString("MyName", user.full_name);
                }

                if (user.safe_list != null && !user.getSafeListUsers().isEmpty()) {
                    setSSNRejectionButtonLayout(true);
                }

                if (TextUtils.isEmpty(user.push_token) || !Tools.getSharedPreferences(MainActivity.this).getToken().equals(user.push_token)) {
                    FirebaseWrapper.refreshFirebaseToken(true, MainActivity.this);
                }

                // Alarm mode is kept only when the stored flag is active and the profile's
                // active_alarm_id is neither empty nor "0"; a stored active alert with id "0" is
                // deactivated here and the home fragment's alarm UI reset.
                if (Tools.getSharedPreferences(MainActivity.this).isAlertActive() &&
                        !TextUtils.isEmpty(user.active_alarm_id) && !"0".equals(user.active_alarm_id)) {
                    Tools.getSharedPreferences(MainActivity.this).activateAlert();
                    Tools.getSharedPreferences(MainActivity.this).setCustomString("ActiveAlarmId", user.active_alarm_id);
                    activateAlertUI();
                } else {
                    Tools.getSharedPreferences(MainActivity.this).deactivateAlert();
                    fragmentMain.cancelAlarmHandleUi();
                }

                Tools.getSharedPreferences(MainActivity.this).setCustomString("lastDeviceName", user.last_device_name);
            }

            // Without a profile the screen cannot go on, so the only button in the dialog logs
            // out.
            @Override
            public void onProfileFailed() {
                MainActivity.this.hideProgress();
                ErrorDialog.ShowEditDialog(getString(R.string.error_warning), getString(R.string.error_no_profile), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {

                    }

                    @Override
                    public void onBottomButtonClick() {
                        Tools.logout(MainActivity.this);
                    }
                }, MainActivity.this);
            }
        });
    }

    /**
     * Keeps the panel and tutorial selection while a tutorial fragment is showing, and clears them
     * otherwise.
     */
    public void hideSidemenuIfShowing() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(fragment instanceof GeneralTutorialFragment)) {
            clHiddenTutorial.setVisibility(View.GONE);
            ivTutorialIcon.setSelected(false);
            btnTutorial.setSelected(false);
        }
    }

    /**
     * Shows the plain screen title when the given title is the app name, otherwise the "near" address line
     */
    @Override
    public void onUpdateToolbarTitle(String newTitle) {
        // Starts in address mode, then goes back to the plain title when the new title equals the
        // app name; any other title is shown as the "near" string, a space and the title, such as
        // "<near> Main St".
        tv_ScreenTitle.setVisibility(View.GONE);
        iv_toolbarMapArrow.setVisibility(View.VISIBLE);
        tv_ScreenTitleAddress.setVisibility(View.VISIBLE);
        if (newTitle.equals(getString(R.string.katana_name))) {
            tv_ScreenTitle.setVisibility(View.VISIBLE);
            iv_toolbarMapArrow.setVisibility(View.GONE);
            tv_ScreenTitleAddress.setVisibility(View.GONE);
        } else {
            tv_ScreenTitleAddress.setText(String.format("%s %s", getString(R.string.near), newTitle));
        }
    }

    /**
     * Callback from the safe-list fragment: stores the updated user and restyles the safe-list
     * button with that fragment kept selected.
     */
    @Override
    public void showWarning(User user) {
        setMyProfile(user);
        setSSNRejectionButtonLayout(true);
    }

    @Override
    public void onNavigateToKeyFob() {
    }

    /**
     * Lets the home fragment ask for a fresh issue check and banner.
     */
    @Override
    public void showIssueBanner() {
        checkForIssues();
    }

    @Override
    public void onNavigateToKeyFobFragment(String deviceId, boolean isAPureBeacon) {

    }

    @Override
    public void onShowSkipButton() {

    }

    @Override
    public void onShowDoneButton() {

    }

    /**
     * Passes -1 as the tapped position and redraws every row, so no category stays highlighted
     * after leaving a tutorial.
     */
    public void resetTutorialCategories() {
        adapter.setTappedPosition(-1);
        adapter.notifyDataSetChanged();
    }
}
