/*
 * Checks camera and external-storage read access before a photo is taken. handleCameraPermissions
 * collects whichever of the two are denied. It asks for them through a non-cancellable rationale
 * dialog if either needs a rationale, and directly otherwise. If both are held, or the device is
 * below API 23, it calls the listener instead. The activity later hands the system's answer to
 * onRequestPermissionsResult, which checks it against the single private request code used here.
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

public class CameraPermission {
    /**
     * The only code sent with requests and the only one onRequestPermissionsResult accepts.
     */
    private static final int REQUEST_CODE_OPEN_CAMERA_TO_MAKE_PHOTO = 108;

    public static void handleCameraPermissions(Activity activity, PermissionListener listener) {
        List<String> listPermissionsNeeded =
                new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }
            // Each permission is checked on its own, so the request holds one or both names.
            // Example: camera held and storage denied sends only READ_EXTERNAL_STORAGE.
            if (checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // One rationale for either permission is enough to show the dialog. Because it cannot
            // be cancelled, the user can only go on to the request.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    || activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.camera_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requests only the entries collected above, not both permissions
                                // every time.
                                requestPermissions(activity,
                                        listPermissionsNeeded.toArray(new
                                                String[listPermissionsNeeded.size()]), REQUEST_CODE_OPEN_CAMERA_TO_MAKE_PHOTO);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (!listPermissionsNeeded.isEmpty()) {
                requestPermissions(activity,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_OPEN_CAMERA_TO_MAKE_PHOTO);
            } else {
                // Reached only when both permissions are held. After a request the listener is not
                // called, so the caller must continue from the result.
                if (listener != null) listener.continueWork();
            }
        } else {
            if (listener != null) listener.continueWork();
        }
    }

    /**
     * Returns true only for code 108 with no DENIED entry. An empty grantResults under 108 still
     * gives true.
     */
    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults, Activity activity) {
        boolean permissionGranted = false;
        if (requestCode == REQUEST_CODE_OPEN_CAMERA_TO_MAKE_PHOTO) {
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
