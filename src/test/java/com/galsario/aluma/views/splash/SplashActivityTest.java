/*
 * Covers what SplashActivity does on launch in four cases: a new install, losing the network, a
 * remembered signed-in user, and a server version newer than the app's. Each test builds the
 * activity, then polls with AppHost.idleUntil until the expected dialog, view or started intent
 * appears. The backend version is set to "3.6.3" before and after every test, so only the update
 * test sees a newer one.
 */
package com.galsario.aluma.views.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.onboarding_steps.welcome.WelcomeActivity;
import com.galsario.aluma.views.onboarding_steps.login_signup.OnboardingActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The start from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppHost.backend().setVersion("3.6.3");
    }

    @After
    public void tearDown() {
        // Put back here as well as in setUp, so "3.7.0" from the update test cannot reach a later
        // test class.
        AppHost.backend().setVersion("3.6.3");
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void newInstallEndsInTheJoinChoiceThatOpensOnboarding() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View join = splash.findViewById(R.id.btn_join);

        // The join choice appears after the start-up checks finish asynchronously, so the test
        // polls for it. It then confirms that no error dialog was shown along the way.
        assertTrue(AppHost.idleUntil(() -> join.getVisibility() == View.VISIBLE));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ErrorDialog);

        join.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // The join button opens onboarding with isAccountExists true and finishes the splash, so
        // Back does not return to it.
        assertTrue(next.getBooleanExtra("isAccountExists", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void losingTheNetworkShowsTheNoInternetDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A legacy CONNECTIVITY_ACTION broadcast with EXTRA_NO_CONNECTIVITY true reports the
        // network as gone to the splash's receiver.
        splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));

        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog));
    }

    @Test
    public void rememberedSignedInUserGoesOnToTheSteps() {
        String uid = AppHost.signUp();
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("email").setValue("ann@example.com");
        // With RememberMe set, the splash continues the existing session instead of showing the
        // join choice.
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).setCustomBoolean("RememberMe", true);
        Map<String, Object> plan = new HashMap<>();
        plan.put("name", "Base");
        plan.put("color", "#1B2A49");
        plan.put("monthly_id", "basic_monthly");
        plan.put("yearly_id", "basic_yearly");
        FirebaseFirestore.getInstance().collection("subscription_products").document("base").set(plan);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The lambda may only capture effectively final locals, so a one-slot array carries the
        // started intent out of the poll.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals(WelcomeActivity.class.getName(), next[0].getComponent().getClassName());
        // The user who signed up is still the signed-in one after the routing.
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void newerServerVersionShowsTheUpdateDialog() {
        // "3.7.0" is newer than the app's "3.6.3", so the splash shows the update ErrorDialog and
        // never reveals the join button.
        AppHost.backend().setVersion("3.7.0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog));
        assertNotEquals(View.VISIBLE, splash.findViewById(R.id.btn_join).getVisibility());
    }
}
