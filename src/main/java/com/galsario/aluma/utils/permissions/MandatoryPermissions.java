/*
 * Gets the network-state, Wi-Fi-state, Bluetooth-admin and boot-completed permissions. If the user
 * refuses them, the app is closed. handleMandatoryPermissions always explains the request in a
 * dialog before asking. Rationale and first-time asks differ only in their message, and pressing
 * Cancel in either finishes the affinity. onRequestPermissionsResult shows a non-cancellable exit
 * dialog when any of them is denied under the class's request code.
 */
package com.galsario.aluma.utils.permissions;

import static androidx.core.app.ActivityCompat.requestPermissions;
import static androidx.core.content.ContextCompat.checkSelfPermission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.galsario.aluma.R;

import java.util.ArrayList;
import java.util.List;

public class MandatoryPermissions {
    /**
     * The only code sent with requests here, and the only one that the success check and the exit
     * dialog respond to.
     */
    private static final int REQUEST_CODE_COMMON_PERMISSIONS = 107;

    /**
     * The listener runs only when all four are held or the device is below API 23. Otherwise the
     * caller must continue from onRequestPermissionsResult.
     */
    public static void handleMandatoryPermissions(Activity activity, PermissionListener listener) {
        List<String> listPermissionsNeeded =
                new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each denied permission is added in this fixed order, and only those are requested.
            if (checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
            }
            if (checkSelfPermission(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
            }

            // If any of the four needs a rationale, the _new explanation text is used instead of
            // the standard one.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE) ||
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE) ||
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_BOOT_COMPLETED) ||
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN)) {

                new AlertDialog.Builder(activity)
                        .setMessage(R.string.required_permissions_explanation_new)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(activity,
                                        listPermissionsNeeded.toArray(new
                                                String[listPermissionsNeeded.size()]), REQUEST_CODE_COMMON_PERMISSIONS);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // finishAffinity closes this activity and the ones below it in the
                                // same task, so declining here ends the app's visible flow.
                                activity.finishAffinity();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            } else if (!listPermissionsNeeded.isEmpty()) {
                // Even with no rationale due, the user is shown the standard explanation before
                // the system prompt rather than asked straight away.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.required_permissions_explanation)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(activity,
                                        listPermissionsNeeded.toArray(new
                                                String[listPermissionsNeeded.size()]), REQUEST_CODE_COMMON_PERMISSIONS);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                activity.finishAffinity();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                // Reached only when all four are held.
                if (listener != null) listener.continueWork();
            }
        } else {
            if (listener != null) listener.continueWork();

        }
    }

    /**
     * Returns true only for code 107 with no DENIED entry. An empty grantResults under 107 gives
     * true. Any other code gives false with no dialog.
     */
    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, Activity activity) {
        boolean permissionGranted = false;
        if (requestCode == REQUEST_CODE_COMMON_PERMISSIONS) {
            permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                }
            }
        }
        if (permissionGranted) {
            return true;
        } else {
            // The exit dialog appears only for this class's own code, so passing other codes
            // through here is harmless.
            if (requestCode == REQUEST_CODE_COMMON_PERMISSIONS) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.required_permissions_denied)
                        .setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Exit is the only button and the dialog cannot be cancelled, so a
                                // denial always ends in finishAffinity.
                                activity.finishAffinity();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
            return false;
        }
    }
}
