/*
 * Asks for the phone-call permission on API 23 and up and reads back the answer.
 * handleCallPermissions asks for CALL_PHONE when it is denied. When the platform says a rationale
 * is due, it first shows a dialog that cannot be cancelled. When nothing needs asking, or the
 * device is below API 23, it calls the listener straight away. The system sends the outcome to the
 * activity, which must pass it to onRequestPermissionsResult.
 */
package com.galsario.aluma.utils.permissions;

import static androidx.core.app.ActivityCompat.requestPermissions;
import static androidx.core.content.ContextCompat.checkSelfPermission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.Const;

import java.util.ArrayList;
import java.util.List;

public abstract class CallPermission {
    /**
     * onRequestPermissionsResult accepts these codes and
     * Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_CALL. handleCallPermissions sends
     * whatever code the caller passes, so callers must use one of these values for the result to
     * count.
     */
    private static final int REQUEST_CODE_MAKE_CALL = 112;
    private static final int REQUEST_CODE_MAKE_CALL_BACK = 1120;

    /**
     * Uses the default call_permission text as the rationale message.
     */
    public static void handleCallPermissions(Activity activity, int requestCode, PermissionListener listener) {
        handleCallPermissions(activity, requestCode, R.string.call_permission, listener);
    }

    public static void handleCallPermissions(Activity activity, int requestCode, int messageId, PermissionListener listener) {
        List<String> listPermissionsNeeded =
                new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }

            // The platform reports no rationale for a permission that is already held, so a
            // granted CALL_PHONE skips this dialog and falls through to the listener.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                new AlertDialog.Builder(activity)
                        .setMessage(messageId)
                        .setPositiveButton(R.string.ok, (dialog, which) -> requestPermissions(activity,
                                listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCode))
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (!listPermissionsNeeded.isEmpty()) {
                requestPermissions(activity,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCode);
            } else {
                // The listener runs only when nothing was requested. After a request it is not
                // called here, so the caller resumes from its own result handler.
                if (listener != null) listener.continueWork();
            }
        } else {
            if (listener != null) listener.continueWork();
        }
    }

    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults, Activity activity) {
        boolean permissionGranted = false;
        // Any DENIED entry makes the result false. An empty grantResults under an accepted code
        // leaves it true.
        if (requestCode == REQUEST_CODE_MAKE_CALL || requestCode == REQUEST_CODE_MAKE_CALL_BACK || requestCode == Const.IntentData.REQUEST_CODE_ASK_CALL_PERMISSIONS_CALL) {
            permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                }
            }
        }
        if (permissionGranted) {
            return true;
        }
        return false;
    }
}
