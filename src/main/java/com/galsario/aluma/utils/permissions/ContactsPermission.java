/*
 * Checks and requests contact-related permissions that the caller names. It chooses among two
 * rationale dialogs, a direct request, or continuing straight away. Every request uses one private
 * code. onRequestPermissionsResult treats only that code with at least one result, and no denial,
 * as success. isPermissionGranted is a separate yes/no check that does not request anything.
 */
package com.galsario.aluma.utils.permissions;

import static androidx.core.app.ActivityCompat.requestPermissions;
import static androidx.core.content.ContextCompat.checkSelfPermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galsario.aluma.R;
import com.galsario.aluma.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ContactsPermission {
    /**
     * Used for every request made here, whichever permissions the caller passed.
     */
    private static final int REQUEST_CODE_READ_CONTACTS = 111;

    /**
     * Below API 23 it returns true without checking, since permissions were granted at install
     * time there.
     */
    public static boolean isPermissionGranted(Activity activity, @NonNull final String permission) {
        return (
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * perms may hold any permission names. Only the denied ones are requested, and the shape of
     * the array chooses the rationale dialog.
     */
    public static void handleContactsPermissions(Activity activity, String[] perms, PermissionListener listener) {
        List<String> listPermissionsNeeded =
                new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : perms) {
                if (checkSelfPermission(activity, perm)
                        == PackageManager.PERMISSION_DENIED) {
                    listPermissionsNeeded.add(perm);
                }
            }

            // The single permission is compared with the text of the read_contacts_permission
            // string resource, so this branch needs that resource to hold the exact permission
            // name.
            if (perms.length == 1
                    && activity.getResources().getString(R.string.read_contacts_permission).equals(perms[0])
                    && activity.shouldShowRequestPermissionRationale(perms[0])) {// RATIONALE

                new AlertDialog.Builder(activity)
                        .setMessage(R.string.contacts_permission)
                        .setPositiveButton(R.string.ok, (dialog, which) -> requestPermissions(activity,
                                listPermissionsNeeded.toArray(new
                                        String[listPermissionsNeeded.size()]), REQUEST_CODE_READ_CONTACTS))
                        .setCancelable(false)
                        .create()
                        .show();

            } else if (perms.length == 2
                    && activity.getResources().getString(R.string.write_contacts_permission).equals(perms[0])
                    && activity.shouldShowRequestPermissionRationale(perms[0])) {// RATIONALE

                // Reached for a two-entry array whose first entry equals the
                // write_contacts_permission resource and needs a rationale. Only perms[0] is
                // checked for rationale.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.katana_service_contacts_permission)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // The flag is stored when the user presses OK, before the request runs
                            // and whatever the user then chooses.
                            Tools.getSharedPreferences(activity).setCustomBoolean("user_declined_adding_contacts", true);
                            requestPermissions(activity,
                                    listPermissionsNeeded.toArray(new
                                            String[listPermissionsNeeded.size()]), REQUEST_CODE_READ_CONTACTS);
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            } else if (!listPermissionsNeeded.isEmpty()) {// NO RATIONALE
                // Runs when no rationale dialog applies but something is denied. There is no
                // explanation in this case.
                requestPermissions(activity,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_READ_CONTACTS);

            } else if (listener != null) {
                // Reached only when every name in perms is held. A null listener means nothing
                // happens.
                listener.continueWork();
            }

        } else {
            if (listener != null) listener.continueWork();
        }
    }

    public static boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults, Activity activity) {
        boolean permissionGranted = false;

        // Unlike the other helpers, an empty grantResults here gives false. This happens when the
        // request is interrupted before the user answers.
        if (requestCode == REQUEST_CODE_READ_CONTACTS && grantResults.length != 0) {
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
