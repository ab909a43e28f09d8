/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Each getter has a
 * fixed default for missing keys, and each setter writes through apply, which updates memory at
 * once and disk in the background. Named helpers pin fixed keys for the push token, the alarm
 * flag, the location state and first login.
 */
package com.galsario.aluma.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

public class Preferences {
    private SharedPreferences preferences;

    public Preferences(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * A missing key returns "" rather than null.
     */
    public String getCustomString(String fieldName) {
        return preferences.getString(fieldName, "");
    }

    public void setCustomString(String fieldName, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(fieldName, value);
        editor.apply();
    }

    public void setCustomBoolean(String fieldName, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(fieldName, value);
        editor.apply();
    }

    public boolean getCustomBoolean(String fieldName) {
        return preferences.getBoolean(fieldName, false);
    }

    public void setCustomInt(String fieldName, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(fieldName, value);
        editor.apply();
    }

    /**
     * A missing key returns -900. If the key holds a non-int value, getInt throws
     * ClassCastException and 0 is returned instead.
     */
    public int getCustomInt(String fieldName) {
        try {
            return preferences.getInt(fieldName, -900);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setCustomLong(String fieldName, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(fieldName, value);
        editor.apply();
    }

    /**
     * The result is boxed, and a missing key gives -1.
     */
    public Long getCustomLong(String fieldName) {
        return preferences.getLong(fieldName, -1);
    }

    public void setCustomFloat(String fieldName, float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(fieldName, value);
        editor.apply();
    }

    public float getCustomFloat(String fieldName) {
        try {
            // Rounds to at most two decimals, so 3.14159 is formatted as "3.14" and returns 3.14f.
            // The format uses the default locale, and if it writes a comma separator, parsing
            // throws and the raw float is returned instead. If the key holds an int, getFloat
            // throws and the fallback reads it with getInt.
            DecimalFormat df = new DecimalFormat(".##");
            return Float.parseFloat(df.format(preferences.getFloat(fieldName, 0)));
        } catch (Exception e) {
            try {
                return preferences.getFloat(fieldName, 0);
            } catch (Exception e2) {
                return preferences.getInt(fieldName, 0);
            }
        }
    }

    public void setToken(String token) {
        setCustomString("FirebaseTokenLocal", token);
    }

    public String getToken() {
        return getCustomString("FirebaseTokenLocal");
    }

    /**
     * A missing key defaults to "US".
     */
    public String getCountryCode(String fieldName) {
        return preferences.getString(fieldName, "US");
    }

    /**
     * The alarm helpers share the key IsAlarmONPrefs, which reads false when never set.
     */
    public void activateAlert() {
        setCustomBoolean("IsAlarmONPrefs", true);
    }

    public void deactivateAlert() {
        setCustomBoolean("IsAlarmONPrefs", false);
    }

    public boolean isAlertActive() {
        return getCustomBoolean("IsAlarmONPrefs");
    }

    public void setLocationState(boolean state) {
        setCustomBoolean("AreLocationServicesON", state);
    }

    public boolean isLocationGood() {
        return getCustomBoolean("AreLocationServicesON");
    }

    /**
     * The key is never written in this class, and a missing key reads as false.
     */
    public boolean isFirstLogin() {
        return getCustomBoolean("isFirstLogin");
    }


    public boolean contains(String field) {
        return preferences.contains(field);
    }

    public void removePreference(String fieldName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(fieldName);
        editor.apply();
    }

    /**
     * Removes every key in the default preferences file, including the token and alarm flags.
     */
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
