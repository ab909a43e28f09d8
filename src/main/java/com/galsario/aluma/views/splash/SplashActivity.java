/*
 * Runs the startup gate. Unless the screen is launched with isFromApp, it asks for mandatory
 * permissions, waits for a network, checks the server's published Android version against 3.6.3,
 * and then either sends a signed-in, remembered user into the step flow or signs out and shows the
 * join and existing-user buttons. Control runs onCreate → permissions → doSomeWork → work →
 * continueWorkFromAppVersion, with goToOnboarding as the shared fallback. A stall timer, posted
 * when the version request starts, forces that fallback after 15 seconds unless removeCallback
 * cancels it first. The update prompt, the remembered-user path, goToOnboarding and onStop all
 * cancel it.
 */
package com.galsario.aluma.views.splash;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.models.api.AppVersion;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.networking.CustomResponse;
import com.galsario.aluma.networking.RetrofitClient;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.InternetManager;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.utils.permissions.MandatoryPermissions;
import com.galsario.aluma.views.onboarding_steps.login_signup.OnboardingActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class SplashActivity extends BaseActivity
{

    @BindView(R.id.pb_work)
    ProgressBar pbWork;
    @BindView(R.id.root_view)
    RelativeLayout rootView;
    @BindView(R.id.message)
    TextView tvMessage;
    @BindView(R.id.message_2)
    TextView tvMessage2;
    @BindView(R.id.btn_join)
    Button btnJoin;
    @BindView(R.id.or_separator)
    TextView tvSeparatorOr;
    @BindView(R.id.i_am_already_a_user)
    Button btnIAmAlreadyAUser;

    private static final long delayMillisOnStartup = 500;

    private static final ConnectivityManager.NetworkCallback MY_NETWORK_CALLBACK = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
        }
    };

    /**
     * Created only on the non-isFromApp path in onCreate, so removeCallback checks it for null
     * before using it.
     */
    private Handler stallHandler;
    /**
     * Fallback run by stallHandler: it calls goToOnboarding with the startup delay when the
     * version and user checks take longer than 15 seconds.
     */
    private Runnable stallRunnable;
    /**
     * Holds the callback registered while waiting for a network. It is cleared when the callback
     * fires, so onDestroy unregisters it only when it is still pending.
     */
    private ConnectivityManager.NetworkCallback activityNetworkCallback;
    /**
     * A true isFromApp skips permissions, network and version checks; onCreate then goes straight
     * to sign-out and shows the buttons with no delay.
     */
    public static void StartActivity(Context context, boolean isFromApp)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("isFromApp", isFromApp);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);

        // Only sets the isGoToPair flag; nothing else in this class reads it.
        if (getIntent().getBooleanExtra("GoToPairScreen", false))
        {
            isGoToPair = true;
        }
        if (!getIntent().getBooleanExtra("isFromApp", false))
        {
            // The handler and runnable must exist before doSomeWork can reach work(), which posts
            // the runnable.
            stallHandler = new Handler();
            stallRunnable = new Runnable() {
                @Override
                public void run() {
                    goToOnboarding(delayMillisOnStartup);
                }
            };
            // doSomeWork runs here if the permissions are already held; otherwise it runs from
            // onRequestPermissionsResult once MandatoryPermissions reports success.
            MandatoryPermissions.handleMandatoryPermissions(this, () ->
            {
                doSomeWork();
            });
        } else
        {
            goToOnboarding(0);
        }
        // Runs on both branches, after the startup path has been chosen.
        initializeDummyMap();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A true result means the mandatory permissions are satisfied and startup can go on. Any
        // other result is handed to the base class.
        boolean result = MandatoryPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if(result)
        {
            doSomeWork();
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void doSomeWork()
    {
        // The listener receives the connectivity result and either starts work() right away or
        // defers it until a network appears.
        InternetManager.isInternetAvailable(this, true, new InternetManager.InternetCheckListener()
        {
            @Override
            public void onResponse(boolean isInternetAvailable)
            {
                // Stores the latest connectivity result in shared preferences under
                // IsInternetAvailable.
                Tools.getSharedPreferences(SplashActivity.this).setCustomBoolean("IsInternetAvailable", isInternetAvailable);
                if (isInternetAvailable)
                {
                    work();
                }
                else
                {
                    // With no connection, it waits for the first network that becomes available
                    // instead of failing.
                    final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    activityNetworkCallback = new ConnectivityManager.NetworkCallback()
                    {
                        @Override
                        public void onAvailable(Network network)
                        {
                            // Unregistering on the first onAvailable makes the callback fire once,
                            // so work() is not started again for each later network.
                            cm.unregisterNetworkCallback(this);
                            activityNetworkCallback = null;
                            work();
                        }
                    };
                    // An empty NetworkRequest matches any network.
                    cm.registerNetworkCallback(new NetworkRequest.Builder().build(), activityNetworkCallback);
                }
            }
        });
    }

    private void work()
    {
        // The 15000 ms stall timer starts before the request. If nothing cancels it,
        // goToOnboarding runs even while the request or the database read is still pending.
        stallHandler.postDelayed(stallRunnable, 15000);

        RetrofitClient.getClient().getAppVersion("android").enqueue(new CustomResponse<AppVersion>(SplashActivity.this, true)
        {
            @Override
            public void onCustomSuccess(Call<AppVersion> call, Response<AppVersion> response)
            {
                super.onCustomSuccess(call, response);
                // The update prompt appears only when a body is present and Tools.versionCompare
                // gives a positive result for the server's version against 3.6.3. A null body or a
                // version that is not above it goes on to the user check.
                if (response != null && response.body() != null && Tools.versionCompare(response.body().version, "3.6.3") > 0)
                {
                    // Show alert dialog
                    Tools.getSharedPreferences(SplashActivity.this).setCustomLong("AppVersionTimestamp", 0);
                    // Top button: quit the app. Bottom button: open the store listing for this
                    // package, then quit.
                    ErrorDialog.ShowEditDialog(getString(R.string.error_warning), getString(R.string.update_error), getString(R.string.cancel), getString(R.string.update), new ErrorDialog.ErrorDialogInteraction()
                    {
                        @Override
                        public void onTopButtonClick()
                        {
                            finishAffinity();
                        }

                        @Override
                        public void onBottomButtonClick()
                        {
                            final String appPackageName = getPackageName();
                            try
                            {
                                // Tries the market: scheme first. If no app handles it, the web
                                // store URL is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            }
                            catch (ActivityNotFoundException anfe)
                            {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            finishAffinity();
                        }
                    }, SplashActivity.this);
                    // Cancels the stall timer so the fallback cannot hide the update prompt behind
                    // the sign-in buttons.
                    removeCallback();
                }
                else
                {
                    continueWorkFromAppVersion();
                }
            }

            @Override
            public void onCustomFailed(Call<AppVersion> call, Response<AppVersion> response)
            {
                super.onCustomFailed(call, response);
                // Resets the stored timestamp before moving on as if the version check had passed.
                Tools.getSharedPreferences(SplashActivity.this).setCustomLong("AppVersionTimestamp", 0);
                continueWorkFromAppVersion();
            }
        });
    }

    private void continueWorkFromAppVersion()
    {
        // Records when the version check last completed.
        Tools.getSharedPreferences(this).setCustomLong("AppVersionTimestamp", System.currentTimeMillis());
        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null)
        {
            // Reads the users/<uid> node once; no lasting listener is left attached.
            FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    User userIn;
                    try
                    {
                        // Mapping the snapshot onto User can throw. That case shows an error
                        // dialog and returns, and only the dialog's bottom button leads to
                        // goToOnboarding.
                        userIn = dataSnapshot.getValue(User.class);
                    }
                    catch (DatabaseException e)
                    {
                        ErrorDialog.ShowEditDialog(getString(R.string.authorization_error_title), String.format(Locale.getDefault(), "%s %s", getString(R.string.firebase_db_error), e.getMessage()), null, getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction()
                        {
                            @Override
                            public void onTopButtonClick()
                            {

                            }

                            @Override
                            public void onBottomButtonClick()
                            {
                                goToOnboarding(delayMillisOnStartup);
                            }
                        }, SplashActivity.this);
                        return;
                    }
                    // Legacy device_data with a non-empty name is moved into a device entry.
                    // Otherwise any leftover device_data and battery info nodes are deleted.
                    if (dataSnapshot.hasChild("device_data") && !TextUtils.isEmpty(userIn.device_data.device_name))
                    {
                        // Asynchronous: the remember-me check below runs at once and does not wait
                        // for onDeviceAdded.
                        FirebaseWrapper.addKATANADevice(SplashActivity.this, userIn.device_data.device_name, false, 0, userIn.device_data.is_paired, new FirebaseWrapper.AddDeviceListener()
                        {
                            @Override
                            public void onDeviceAdded()
                            {
                                // After the device is added, the old node is removed, battery info
                                // is moved under the device name, and the stored name is rewritten
                                // with Tools.formatDefaultArcName.
                                FirebaseWrapper.deleteDeviceDataNode();
                                FirebaseWrapper.migrateBatteryinfo(userIn.device_data.device_name);
                                Map<String, Object> map = new HashMap<>();
                                map.put("device_name", Tools.formatDefaultArcName(getApplicationContext(), userIn.device_data.device_name));
                                FirebaseWrapper.updateKATANADevice(userIn.device_data.device_name, map, new FirebaseWrapper.UpdateDeviceListener()
                                {
                                    @Override
                                    public void onDeviceUpdated()
                                    {

                                    }

                                    @Override
                                    public void onDeviceUpdatingError()
                                    {

                                    }
                                });
                            }

                            @Override
                            public void onDeviceAddingError()
                            {

                            }
                        });
                    }
                    else
                    {
                        FirebaseWrapper.deleteDeviceDataNode();
                        FirebaseWrapper.deleteBatteryInfoNode();
                    }
                    // Only a remembered user stays signed in. Otherwise the session is ended
                    // through goToOnboarding.
                    final boolean isRememberMe = Tools.getSharedPreferences(SplashActivity.this).getCustomBoolean("RememberMe");
                    if (isRememberMe)
                    {
                        // Registers the user with Mixpanel and lets StepManager decide the next
                        // screen, then cancels the stall timer so the fallback cannot sign this
                        // user out.
                        FirebaseWrapper.handleMixpanelUserRegistration(SplashActivity.this, FirebaseAuth.getInstance());
                        StepManager.getInstance().checkInitStep(SplashActivity.this);
                        removeCallback();
                    }
                    else
                    {
                        goToOnboarding(delayMillisOnStartup);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                    // A cancelled read is handled like a signed-out user.
                    goToOnboarding(delayMillisOnStartup);
                }
            });
        }
        else
        {
            goToOnboarding(delayMillisOnStartup);
        }
    }

    private void goToOnboarding(long delayMillis)
    {
        // Cancels the stall timer first, so a direct call and the timer cannot both schedule this
        // fallback.
        removeCallback();

        new Handler().postDelayed(() -> {
            // After the delay, pending onDisconnect operations are cancelled, listeners of
            // DisconnectDeviceBroadcast are told to disconnect, and the user is signed out before
            // the buttons appear.
            FirebaseDatabase.getInstance().getReference().onDisconnect().cancel();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DisconnectDeviceBroadcast"));
            FirebaseAuth.getInstance().signOut();

            // Swaps the progress indicator for the second message and both choices.
            pbWork.setVisibility(View.INVISIBLE);
            tvMessage2.setVisibility(View.VISIBLE);
            btnJoin.setVisibility(View.VISIBLE);
            tvSeparatorOr.setVisibility(View.VISIBLE);
            btnIAmAlreadyAUser.setVisibility(View.VISIBLE);
        }, delayMillis);
    }

    @OnClick(R.id.btn_join)
    public void join()
    {
        // true marks the join path; iAmAlreadyAUser passes false for the existing-user path. Both
        // finish this screen.
        OnboardingActivity.StartActivity(this, true);
        finish();
    }

    @OnClick(R.id.i_am_already_a_user)
    public void iAmAlreadyAUser()
    {
        OnboardingActivity.StartActivity(this, false);
        finish();
    }

    boolean isGoToPair = false;

    @Override
    protected void onStop() {
        // Cancels the stall timer so it cannot fire goToOnboarding while the activity is stopped.
        removeCallback();
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // A callback still pending at destroy time is unregistered here.
        if (activityNetworkCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(activityNetworkCallback);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException is what unregisterNetworkCallback throws for a callback
                // that is no longer registered; it is logged and ignored.
                Timber.d(e);
            }
            activityNetworkCallback = null;
        }
        super.onDestroy();
    }

    private void removeCallback(){
        try {
            if (stallHandler != null) {
                stallHandler.removeCallbacks(stallRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Dummy map: hides the map fragment and initialises the map with "getMapAsync()".
     */
    private SupportMapFragment mDummyMapInitializer;

    /**
     * The fragment must be declared in activity_splash with id dummy_map_fragment. It is hidden
     * with a transaction, and getMapAsync is still called so the map initialises while unseen.
     */
    private void initializeDummyMap()
    {
        mDummyMapInitializer = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dummy_map_fragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mDummyMapInitializer);
        ft.commit();

        mDummyMapInitializer.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // The ready map is not kept; its arrival is only logged.
                Timber.d("onMapReady");
            }
        });
    }
}
