/*
 * Hosts MyKatanaCircleFragment under a title bar whose right button reads Done. The fragment shows
 * or hides that button through the DoneButton callbacks. Tapping Done passes this activity to
 * StepManager.checkInitStep. Activity results and permission results reach this activity first and
 * are forwarded to the fragment in content_frame.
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
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.my_katana_safety_circle.MyKatanaCircleFragment;

/**
 * Onboarding safe-list step. The fragment shows Done once the circle covers both alert types;
 * Done hands over to StepManager for the next step.
 */
public class AdditionalUserInfoActivity extends BaseActivity
        implements MyKatanaCircleFragment.SSNGood, MyKatanaCircleFragment.DoneButton {

    private Button btnDone;

    /**
     * Neither the user nor isFromMain is put into the intent. Only the activity class is started.
     */
    public static void StartActivity(Activity activity, User me, boolean isFromMain) {
        activity.startActivity(new Intent(activity, AdditionalUserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_user_info);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.katana_circle);
        btnDone = findViewById(R.id.btn_right);
        btnDone.setText(R.string.done);
        btnDone.setOnClickListener(v -> StepManager.getInstance().checkInitStep(this));
        // The forwarding methods below find the fragment by this container id. They therefore
        // depend on the fragment placed here.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, MyKatanaCircleFragment.newInstance())
                .commit();
    }

    /**
     * AddContactActivity (101) and the contacts permission (111) are started from this activity,
     * so their results are passed on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity's own handling runs first, then the same result goes to the hosted
        // fragment.
        getSupportFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getSupportFragmentManager().findFragmentById(R.id.content_frame).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This activity ignores the fragment's SSN callback.
     */
    @Override
    public void isSSNGood(boolean isGood) {
    }

    @Override
    public void onHideDoneButton() {
        // INVISIBLE keeps the button's space in the title bar, so the title does not shift when
        // Done appears or disappears.
        btnDone.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShowDoneButton() {
        btnDone.setVisibility(View.VISIBLE);
    }
}
