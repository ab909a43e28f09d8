/*
 * Gets location access and, on API 29 and up, background location, choosing among a direct
 * request, a rationale, or the app's system settings. handleLocationPermissions collects the
 * denied permissions. It then re-checks foreground access to pick a dialog, and the dialog depends
 * on which activity is calling. None of these dialogs set setCancelable(false), so dismissing one
 * makes no request and does not call the listener. onRequestPermissionsResult checks the answer
 * and logs a Mixpanel event for each outcome.
 */
package com.galsario.aluma.utils.permissions;

import static androidx.core.app.ActivityCompat.requestPermissions;
import static androidx.core.content.ContextCompat.checkSelfPermission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.views.fix_issues.FixIssueActivity;
import com.galsario.aluma.views.onboarding_steps.welcome.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationPermission {
    /**
     * The only request code used, and the only one onRequestPermissionsResult accepts.
     */
    private static final int REQUEST_CODE_LOCATION = 110;

    public static void handleLocationPermissions(Activity activity, PermissionListener listener) {
        List<String> listPermissionsNeeded =
                new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Background location exists as a separate permission only from API 29 (Q), so it is
            // collected only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                // Both foreground permissions are held here, so the missing entry is background
                // location. It cannot be requested together with foreground access, so the user is
                // pointed to the settings screen instead.
                if (checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_DENIED
                        && checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                    == PackageManager.PERMISSION_DENIED) {
                        // Only FixIssueActivity gets the settings shortcut. Any other activity
                        // with foreground access sees the same message with an OK that does
                        // nothing.
                        if (activity instanceof FixIssueActivity) {
                            // send the user to the app's system settings screen
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.location_permission_all_time)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package URI opens this app's own details page, where
                                        // the user can choose "Allow all the time".
                                        Uri uri = Uri.fromParts("package",
                                                activity.getPackageName(), null);
                                        intent.setData(uri);
                                        activity.startActivity(intent);
                                    })
                                    .create()
                                    .show();
                        } else {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.location_permission_all_time)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {})
                                    .create()
                                    .show();
                        }
                    } else {
                        // Reached only if background access was granted between the collection
                        // above and the re-check. The list may then hold entries that are already
                        // granted.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.location_services_disabled)
                                .setPositiveButton(R.string.ok, (dialog, which) -> requestPermissions(activity,
                                        listPermissionsNeeded.toArray(new
                                                String[listPermissionsNeeded.size()]), REQUEST_CODE_LOCATION))
                                .create()
                                .show();
                    }
                } else if (activity instanceof WelcomeActivity) {
                    // From API 30 (R) the platform refuses background location in the same request
                    // as foreground, so the welcome flow asks for foreground only. Background is
                    // handled on a later pass through the branch above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        listPermissionsNeeded.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.location_services_disabled)
                            .setPositiveButton(R.string.ok, (dialog, which) -> requestPermissions(activity,
                                    listPermissionsNeeded.toArray(new
                                            String[listPermissionsNeeded.size()]), REQUEST_CODE_LOCATION))
                            .create()
                            .show();
                } else {
                    // Any activity other than WelcomeActivity that lacks foreground access is sent
                    // to app settings rather than asked directly.
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.location_services_disabled)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                            })
                            .create()
                            .show();
                }
            } else {
                // Reached only when nothing collected is denied, including background on API 29
                // and up.
                if (listener != null) listener.continueWork();
            }
        } else {
            if (listener != null) listener.continueWork();
        }
    }

    /**
     * Returns true only for code 110 with no DENIED entry. An empty grantResults under 110 also
     * gives true and logs the acquired event.
     */
    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean permissionGranted = false;
        if (requestCode == REQUEST_CODE_LOCATION) {
            permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                    // Logged inside the loop, so two denied entries record two denial events for
                    // one request.
                    MixpanelManager.LocationEvents.locationPermissionDenied();
                }
            }
        }

        if (permissionGranted) {
            MixpanelManager.LocationEvents.locationPermissionAcquired();
            return true;
        } else {
            return false;
        }
    }
}
