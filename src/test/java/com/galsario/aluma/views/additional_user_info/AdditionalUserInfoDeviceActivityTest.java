/*
 * Checks the onboarding device step. A member with no safe-list contacts is routed there by
 * StepManager, and tapping Skip opens the safe-list step and leaves the device-checked flag true.
 * stepFor is shared with the safe-list test, which passes true and lands on the safe-list step
 * instead.
 */
package com.galsario.aluma.views.additional_user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The onboarding device step, skipped, goes on to the safe-list step. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalUserInfoDeviceActivityTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    /** A member with no safe-list contact yet, routed by StepManager from the app's start. */
    static Intent stepFor(boolean deviceChecked) {
        String uid = AppHost.member(true);
        // Clears any contacts so the member starts with an empty safe list. The flag below then
        // decides which step StepManager starts first: false gives the device step and true the
        // safe-list step, as the two tests assert.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("safe_list").removeValue();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).setCustomBoolean("device_checked_signup", deviceChecked);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // StepManager starts the step from a bare activity, and AppHost.next returns that started
        // intent for the caller to build the screen with.
        StepManager.getInstance().checkInitStep(launcher);
        return AppHost.next(launcher);
    }

    @Test
    public void skipGoesOnToTheSafeListStep() {
        Intent step = stepFor(false);
        assertEquals(AdditionalUserInfoDeviceActivity.class.getName(), step.getComponent().getClassName());
        AdditionalUserInfoDeviceActivity activity = Robolectric.buildActivity(AdditionalUserInfoDeviceActivity.class, step).setup().get();
        Button skip = activity.findViewById(R.id.btn_right);
        // The label is compared with the skip string so that the click below goes to the button
        // while it acts as Skip.
        assertTrue(AppHost.idleUntil(() -> skip.isShown() && activity.getString(R.string.skip).equals(skip.getText().toString())));

        skip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdditionalUserInfoActivity.class.getName(), AppHost.next(activity).getComponent().getClassName());
        // stepFor set this flag to false, so true here shows that skipping sets it.
        assertTrue(Tools.getSharedPreferences(activity).getCustomBoolean("device_checked_signup"));
    }
}
