/*
 * Opens a diagnostics screen and fills its single text view once, in onCreate, from the build
 * version and the contents of the app's shared preferences.
 */
package com.galsario.aluma;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsario.aluma.utils.Tools;

import java.util.Map;
import java.util.TreeMap;

/**
 * Debug screen: the build version and every stored preference, sorted by key.
 */
public class DebugActivity extends AppCompatActivity {

    /**
     * Static launcher that starts the screen from the given context with an explicit intent and no
     * extras.
     */
    public static void StartActivity(Context context) {
        context.startActivity(new Intent(context, DebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        StringBuilder info = new StringBuilder("Build Version ").append(Tools.getBuildVersion(this)).append('\n');
        // Copying getAll() into a TreeMap orders the lines by key in String order, so "a" comes
        // before "b". Values print through their toString, and an empty store leaves only the
        // version line.
        for (Map.Entry<String, ?> entry : new TreeMap<>(Tools.getSharedPreferences(this).getSharedPreferences().getAll()).entrySet()) {
            info.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
        }
        ((TextView) findViewById(R.id.tv_debug_info)).setText(info);
    }
}
