/*
 * Gets read access to external storage before content is loaded. handleStoragePermissions asks for
 * it through a rationale dialog that cannot be cancelled, asks directly, or calls the listener
 * when the permission is held or the device is below API 23. The system returns the answer to the
 * activity, which passes it to onRequestPermissionsResult to check against the class's one request
 * code.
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

public class StoragePermission {

    /**
     * Sent with every request here and the only code onRequestPermissionsResult accepts.
     */
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 113;

    public static void handleStoragePermissions(Activity activity, PermissionListener listener) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // The platform reports no rationale for a permission already held, so a granted
            // permission skips this dialog and reaches the listener.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Reuses the camera_permission text as the rationale message.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.camera_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(activity,
                                        listPermissionsNeeded.toArray(new
                                                String[listPermissionsNeeded.size()]), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (!listPermissionsNeeded.isEmpty()) {
                // Asks directly when the permission is denied but no rationale is due, for example
                // on the first request.
                requestPermissions(activity,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_READ_EXTERNAL_STORAGE);
            } else {
                // Runs only when the permission is held. After a request the listener is not
                // called, so the caller continues from the result.
                if (listener != null) listener.continueWork();
            }
        } else {
            if (listener != null) listener.continueWork();
        }
    }

    /**
     * Returns true only for code 113 with no DENIED entry. An empty grantResults under 113 still
     * gives true.
     */
    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults, Activity activity) {
        boolean permissionGranted = false;
        if (requestCode == REQUEST_CODE_READ_EXTERNAL_STORAGE) {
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
            return false;
        }
    }
}
