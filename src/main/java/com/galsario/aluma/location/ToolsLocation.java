/*
 * Reduces the device's location setup to one LocationError, stopping at the first failing check,
 * and keeps a shared pass or fail flag in step with it. The same value is handed to the optional
 * listener and returned.
 */
package com.galsario.aluma.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.utils.Tools;

public class ToolsLocation {

    public enum LocationError {
        SUCCESS, LOCATION_OFF, PERMISSION, PERMISSION_FULL, ACCURACY
    }

    public interface LocationCheckListener {
        void onLocationChecked(LocationError locationError);
    }

    /**
     * Checks, in order: location on, location permission, all-the-time permission (Android 10+),
     * GPS on (high accuracy). The outcome is stored as the location state; a change of that
     * state is broadcast as "LocationProviderChanged".
     */
    public static LocationError checkLocationProvider(Context context, LocationCheckListener listener) {
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationError locationError;
        // A missing location service counts as location off.
        if (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            locationError = LocationError.LOCATION_OFF;
        } else if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationError = LocationError.PERMISSION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            locationError = LocationError.PERMISSION_FULL;
        } else if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            locationError = LocationError.ACCURACY;
        } else {
            locationError = LocationError.SUCCESS;
        }

        boolean isLocationGood = locationError == LocationError.SUCCESS;
        // Only pass or fail is stored: going from PERMISSION to ACCURACY flips nothing and sends
        // no broadcast, while ACCURACY to SUCCESS does.
        if (Tools.getSharedPreferences(context).isLocationGood() != isLocationGood) {
            Tools.getSharedPreferences(context).setLocationState(isLocationGood);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("LocationProviderChanged"));
        }

        // The listener runs synchronously on the caller's thread, after the stored state and
        // broadcast are updated.
        if (listener != null) listener.onLocationChecked(locationError);
        return locationError;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
