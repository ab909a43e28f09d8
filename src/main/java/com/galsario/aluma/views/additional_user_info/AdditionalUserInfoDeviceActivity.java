/*
 * Hosts MyDevicesFragment, passing it the user and the IsFromMain flag taken from the launching
 * intent. The fragment decides whether the single right button reads Skip or Done. The click
 * handler is the same in both cases, so either label finishes this step.
 */
package com.galsario.aluma.views.additional_user_info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.my_devices.MyDevicesFragment;

/**
 * Onboarding device step. Skip and Done both record "device_checked_signup", which StepManager
 * reads to move past this step, then hand over to StepManager.
 */
public class AdditionalUserInfoDeviceActivity extends BaseActivity implements MyDevicesFragment.ShowSkipDoneButton {

    private Button btnRight;

    /**
     * The two extras are read back by these exact keys in onCreate.
     */
    public static void StartActivity(Activity activity, User me, boolean isFromMain) {
        Intent intent = new Intent(activity, AdditionalUserInfoDeviceActivity.class);
        intent.putExtra("FireUser", me);
        intent.putExtra("IsFromMain", isFromMain);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_user_info);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.my_devices);
        btnRight = findViewById(R.id.btn_right);
        btnRight.setOnClickListener(v -> {
            // The flag is saved before checkInitStep runs, so the routing already sees the device
            // step as done.
            Tools.getSharedPreferences(this).setCustomBoolean("device_checked_signup", true);
            StepManager.getInstance().checkInitStep(this);
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, MyDevicesFragment.newInstance(getIntent().getParcelableExtra("FireUser"),
                        getIntent().getBooleanExtra("IsFromMain", false)))
                .commit();
    }

    @Override
    public void onShowDoneButton() {
        // Only the label changes here. The click listener set in onCreate stays the same.
        btnRight.setText(R.string.done);
        btnRight.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowSkipButton() {
        btnRight.setText(R.string.skip);
        btnRight.setVisibility(View.VISIBLE);
    }
}
