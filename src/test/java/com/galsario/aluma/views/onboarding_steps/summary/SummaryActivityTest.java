/*
 * Checks the last onboarding step. A preference flag marks the summary as due, and StepManager
 * routes a bare activity to SummaryActivity. Pressing Got it on that screen must then lead to
 * MainActivity.
 */
package com.galsario.aluma.views.onboarding_steps.summary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The onboarding summary's button opens the main app. */
@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    /**
     * StepManager is a singleton and the preferences outlive a test in this JVM, so both are reset
     * here along with the sign-in. Without this, the welcome flag or the summary flag would change
     * the routing in later tests.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    @Test
    public void gotItOpensTheMainApp() {
        AppHost.member(true);
        // The key must match the one the step routing reads, or checkInitStep would not pick the
        // summary.
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).setCustomBoolean("ShouldShowOnboardingSummary", true);
        // A plain Activity is enough as a starting point, because checkInitStep only needs an
        // activity to start the next screen from.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        StepManager.getInstance().checkInitStep(launcher);
        Intent summaryIntent = AppHost.next(launcher);
        assertEquals(SummaryActivity.class.getName(), summaryIntent.getComponent().getClassName());

        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, summaryIntent).setup().get();
        summary.findViewById(R.id.btn_got_it).performClick();
        // The click's work is posted to the main looper. It has to run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), AppHost.next(summary).getComponent().getClassName());
    }
}
