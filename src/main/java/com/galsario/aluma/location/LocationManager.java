package com.galsario.aluma.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.firebase.FirebaseWrapper;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's location through the platform location service. Each fix is broadcast as
 * "IntentLocationUpdateFilter" (extra "LocationDataUpdate"); tracked fixes also go to the user's
 * location and, while an alert is active, to the alarm's tracking.
 */
public class LocationManager {

    private final Context context;
    private final android.location.LocationManager platform;

    private final List<LocationListener> trackingListeners = new ArrayList<>();

    public LocationManager(Context context) {
        this.context = context.getApplicationContext();
        platform = (android.location.LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 0 stops the updates of this instance, 1 tracks at the low rate, 2 at the high rate
     * (Const.LocationSettings).
     */
    public void requestLocationUpdatesBackground(int trackingRate) {
        for (LocationListener listener : trackingListeners) platform.removeUpdates(listener);
        trackingListeners.clear();
        if (trackingRate == Const.LocationSettings.NO_TRACKING || !hasPermission()) return;
        boolean high = trackingRate == Const.LocationSettings.HIGH_TRACKING;
        for (String provider : providers()) {
            LocationListener listener = new Listener() {
                @Override
                public void onLocationChanged(Location location) {
                    broadcast(location);
                    FirebaseWrapper.updateMyCurrentLocation(location);
                    String alarmId = Tools.getSharedPreferences(context).getCustomString("ActiveAlarmId");
                    if (Tools.getSharedPreferences(context).isAlertActive() && !TextUtils.isEmpty(alarmId)) {
                        FirebaseWrapper.addLocationTracking(location, alarmId, context);
                    }
                }
            };
            trackingListeners.add(listener);
            platform.requestLocationUpdates(provider,
                    high ? Const.LocationSettings.LOCATION_UPDATE_TIME_MS_HIGH : Const.LocationSettings.LOCATION_UPDATE_TIME_MS_LOW,
                    high ? 0 : Const.LocationSettings.LOCATION_DISTANCE_M_LOW, listener, Looper.getMainLooper());
        }
    }

    /**
     * A last-known fix younger than LOCATION_UPDATE_TIME_NS_MAX, else the first new fix. Without
     * permission or an enabled provider the callback is never called.
     */
    public void getCurrentLocation(CurrentLocationCallback callback) {
        Location lastKnown = getLastKnownLocation();
        if (lastKnown != null && SystemClock.elapsedRealtimeNanos() - lastKnown.getElapsedRealtimeNanos()
                < Const.LocationSettings.LOCATION_UPDATE_TIME_NS_MAX) {
            callback.onLocation(lastKnown);
            return;
        }
        if (!hasPermission()) return;
        List<LocationListener> pending = new ArrayList<>();
        for (String provider : providers()) {
            LocationListener listener = new Listener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (pending.isEmpty()) return;
                    for (LocationListener each : pending) platform.removeUpdates(each);
                    pending.clear();
                    callback.onLocation(location);
                }
            };
            pending.add(listener);
            platform.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
    }

    /**
     * Broadcasts the newest last-known fix, if any.
     */
    public void requestLastKnownLocation() {
        Location lastKnown = getLastKnownLocation();
        if (lastKnown != null) broadcast(lastKnown);
    }

    private Location getLastKnownLocation() {
        if (!hasPermission()) return null;
        Location newest = null;
        for (String provider : providers()) {
            Location location = platform.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    private void broadcast(Location location) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("IntentLocationUpdateFilter").putExtra("LocationDataUpdate", location));
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The enabled providers but the passive one, each with a listener of its own (a listener holds
     * one request at a time on older platforms).
     */
    private List<String> providers() {
        List<String> providers = new ArrayList<>(platform.getProviders(true));
        providers.remove(android.location.LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    public interface CurrentLocationCallback {
        void onLocation(Location location);
    }

    /**
     * A provider switched on or off may change the location state.
     */
    private abstract class Listener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            ToolsLocation.checkLocationProvider(context, null);
        }

        @Override
        public void onProviderDisabled(String provider) {
            ToolsLocation.checkLocationProvider(context, null);
        }
    }
}
