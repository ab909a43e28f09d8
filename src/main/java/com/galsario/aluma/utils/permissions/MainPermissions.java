package com.galsario.aluma.utils.permissions;

import static androidx.core.app.ActivityCompat.requestPermissions;
import static androidx.core.content.ContextCompat.checkSelfPermission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class MainPermissions {
    /**
     * Sends fine and coarse location, CALL_PHONE, READ_CONTACTS, WRITE_CONTACTS and, on API 29+,
     * background location in one system request with no rationale dialog. On API 30+, background
     * location is requested only once foreground location is held. Only the denied ones are
     * requested, under the caller's requestCode. The caller's result handler must recognise that
     * code. The listener runs only when all are held, or below API 23.
     */
    public static void handleMainPermissions(Activity activity, int requestCode, PermissionListener listener) {
        List<String> listPermissionsNeeded =
                new ArrayList<>();

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    listPermissionsNeeded.add(permission);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                            || (!listPermissionsNeeded.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                            && !listPermissionsNeeded.contains(Manifest.permission.ACCESS_COARSE_LOCATION))) &&
                    checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_DENIED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            if (!listPermissionsNeeded.isEmpty()) {

                requestPermissions(activity,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCode);
            } else {
                if (listener != null) listener.continueWork();
            }
        } else {
            if (listener != null) listener.continueWork();
        }
    }
}
