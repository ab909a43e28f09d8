/*
 * Starts the app-wide services once per process in onCreate and counts started activities to
 * publish whether any screen is visible. The context saved in onCreate backs getContext, so
 * callers get null only if they ask before onCreate runs. The debug flag picks both log targets:
 * debug builds get Timber's debug tree and the development environment for error reporting, and
 * other builds get the release tree and production.
 */
package com.galsario.aluma;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galsario.aluma.bluetooth.BluetoothStateReceiver;
import com.galsario.aluma.jobs.ToolsBeacon;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.PhoneBootUpReceiver;
import com.galsario.aluma.utils.RollbarLogger;
import com.galsario.aluma.utils.helpers.ReleaseTree;
import com.galsario.aluma.utils.managers.InternetManager;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import timber.log.Timber;

/**
 * The Application: holds the app context, tracks whether an activity of the app is started, and
 * starts what the rest of the app expects to be running (Firebase, logging, error reporting, beacon
 * jobs, the image loader, the network callback, the Bluetooth state receiver and the receiver of
 * the safety service's restart broadcast). WorkManager is initialised on demand from its
 * configuration here.
 */
public class KatanaApp extends Application implements Application.ActivityLifecycleCallbacks, Configuration.Provider {

    /**
     * Written only by the start and stop callbacks below. It is true while at least one activity
     * of this process is started.
     */
    public static boolean isAppInForeground = false;

    private static Context context;
    /**
     * Incremented on each activity start and decremented on each stop. When one screen replaces
     * another, the new one usually starts before the old one stops, so the count goes 1, 2, 1 and
     * the flag never drops to false in between.
     */
    private int startedActivities = 0;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getContext returns non-null for everything that runs after this point.
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
        FirebaseApp.initializeApp(this);

        Timber.plant(BuildConfig.IS_DEBUG ? new Timber.DebugTree() : new ReleaseTree());
        RollbarLogger.initializeRollbarLogger(this, BuildConfig.IS_DEBUG ? "development" : "production");
        ToolsBeacon.initBeaconJob(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // When the service is null the registration is skipped silently, and network changes
            // then go unobserved.
            connectivityManager.registerDefaultNetworkCallback(InternetManager.MY_NETWORK_CALLBACK);
        }
        // Both receivers are registered at runtime on the application object, so they stay
        // registered for the life of the process rather than of any activity.
        registerReceiver(new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(new PhoneBootUpReceiver(), new IntentFilter(Const.Service.RESTART_SERVICE));
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // No custom executor or worker factory is set, so WorkManager's defaults apply.
        return new Configuration.Builder().build();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Pre-increment, so the first start moves the count from 0 to 1 and sets the flag true.
        isAppInForeground = ++startedActivities > 0;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        isAppInForeground = --startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
