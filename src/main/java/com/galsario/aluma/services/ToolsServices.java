/*
 * Static helpers that start or stop KATANASafetyService from any context, doing nothing when the
 * context is null.
 */
package com.galsario.aluma.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

/**
 * Used to handle services.
 */

public class ToolsServices {

    /* **** KatanaSafetyService **** */


    public static void handleKATANASafetyService(Context context) {
        if (context == null) return;
        Timber.i("handleKATANASafetyService(Context context)");
        // ContextCompat uses startForegroundService on API 26 and later, which is why the service
        // calls startForeground in onCreate.
        ContextCompat.startForegroundService(context, new Intent(context, KATANASafetyService.class));
    }

    public static void forcedShutdownKATANASafetyService(Context context) {
        if (context == null) return;
        Timber.i("forcedShutdownKATANASafetyService(Context context)");
        context.stopService(new Intent(context, KATANASafetyService.class));
    }
}
