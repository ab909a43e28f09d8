/*
 * Robolectric test of logging out from MainActivity's drawer. A remembered member opens the menu,
 * taps the log-out row and confirms in the dialog. The test then checks that SplashActivity is
 * started, the RememberMe flag is cleared and the Firebase user is gone. It also checks that a
 * later cold start of SplashActivity stays on its join choice without routing anywhere.
 */
package com.galsario.aluma.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.splash.SplashActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log out from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLogOutTest {

    @After
    public void tearDown() {
        // Sign-in, preferences and the welcome step are all reached through static accessors, so
        // each is reset here to keep the next test from inheriting this one's logged-in state.
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    /**
     * Idling the main looper after the click runs the work the click posted, such as opening the
     * drawer or showing the dialog, before the next view lookup.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsTheJoinChoice(SplashActivity splash) {
        // True only if the join button turns visible while idleUntil waits; the callers assert it.
        return AppHost.idleUntil(() -> splash.findViewById(R.id.btn_join).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logOutSignsOutForgetsTheUserAndShowsTheJoinChoice() {
        AppHost.member(true);
        // The flag is set first, so the check after log-out shows that log-out cleared it and not
        // that it was never set.
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).setCustomBoolean("RememberMe", true);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // The step routing starts an activity from a bare launcher; MainActivity is then built
        // from that started intent, so it opens with whatever the routing put in it.
        StepManager.getInstance().checkInitStep(launcher);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppHost.next(launcher)).setup().get();

        click(main.findViewById(R.id.btn_menu));
        click(main.findViewById(R.id.cl_logout_layout));
        // The newest dialog is the log-out confirmation, and button_bottom confirms it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_bottom));
        // The intent MainActivity started once log-out finished.
        Intent back = AppHost.next(main);
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(Tools.getSharedPreferences(main).getCustomBoolean("RememberMe"));

        assertTrue(showsTheJoinChoice(Robolectric.buildActivity(SplashActivity.class, back).setup().get()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A splash built with no intent stands for the next launch; the null next activity at the
        // end shows it did not route the member on.
        SplashActivity nextStart = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(showsTheJoinChoice(nextStart));
        assertNull(shadowOf(nextStart).getNextStartedActivity());
    }
}
