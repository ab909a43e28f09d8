/*
 * Writes messages to the Android log under one tag, only when BuildConfig.IS_DEBUG is true,
 * splitting long messages so each log call carries at most 1000 characters at the level chosen by
 * Type.
 */
package com.galsario.aluma.utils;

import android.util.Log;

import com.galsario.aluma.BuildConfig;

public class KatanaLogger {

    private static final String TAG = "KatanaLog";

    public static void log(Type type, String msg) {
        if (BuildConfig.IS_DEBUG) {
            // Log the message in chunks of 1000 characters
            for (int i = 0; i <= msg.length() / 1000; i++) {
                // The loop runs length/1000 + 1 times: 2500 characters give chunks [0,1000),
                // [1000,2000) and [2000,2500).
                int start = i * 1000;
                int end = (i + 1) * 1000;
                // Clamping the last chunk's end to the message length keeps substring in range.
                end = end > msg.length() ? msg.length() : end;
                String part = msg.substring(start, end);
                switch (type) {
                    case INFO:
                        info(part);
                        break;
                    case DEBUG:
                        debug(part);
                        break;
                    case ERROR:
                        error(part);
                        break;
                }
            }
        }
    }

    private static void debug(String msg) {
        Log.d(TAG, msg);
    }

    private static void info(String msg) {
        Log.i(TAG, msg);
    }

    private static void error(String msg) {
        Log.e(TAG, msg);
    }

    public enum Type {
        DEBUG,
        ERROR,
        INFO,
    }
}
