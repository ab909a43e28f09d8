/*
 * Tests the onboarding form: e-mail sign-up, e-mail log-in with remember-me, password errors, the
 * forgot-password link, and Google sign-in. Each outcome is read from the dialog text, the
 * signed-in Firebase user, the database, and the next activity the screen starts. setUp signs out,
 * wipes the Realtime Database and seeds one subscription product document. tearDown clears
 * preferences and the welcome flag, so no session or step carries over between tests.
 */
package com.galsario.aluma.views.onboarding_steps.login_signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.main.MainActivity;
import com.galsario.aluma.views.onboarding_steps.welcome.WelcomeActivity;
import com.galsario.aluma.views.splash.SplashActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** E-mail sign-up and log-in, and social sign-in, on the onboarding form. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Before
    public void setUp() {
        AppHost.backend();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseFirestore.getInstance().collection("subscription_products").document("basic")
                .set(Map.of("name", "basic", "color", "#1B2A49", "monthly_id", "basic_monthly", "yearly_id", "basic_yearly"));
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    /**
     * Passes the flag as "isAccountExists". These tests open with true for sign-up and with false
     * for log-in.
     */
    private static OnboardingActivity open(boolean join) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnboardingActivity.class).putExtra("isAccountExists", join);
        return Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
    }

    /**
     * Builds the view's rectangle in screen coordinates from its on-screen origin and size, to
     * compare with getGlobalVisibleRect.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void emailSignUpCreatesTheAccountAndGoesOnToWelcome() {
        OnboardingActivity activity = open(true);
        // The nanoTime suffix makes each run's e-mail new, so sign-up never meets an account that
        // already exists.
        String email = "ann" + System.nanoTime() + "@example.com";
        fill(activity, email, "secret1");
        click(activity, R.id.switch_age);
        click(activity, R.id.btn_create_login);

        assertEquals(WelcomeActivity.class.getName(), AppHost.next(activity).getComponent().getClassName());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertNotNull(AppHost.read("users/" + FirebaseAuth.getInstance().getUid()));
    }

    @Test
    public void signUpShowsWhyItWasRefused() {
        OnboardingActivity activity = open(true);
        fill(activity, "ann" + System.nanoTime() + "@example.com", "secret1");
        // With switch_age still off, the age confirmation is refused before Firebase is asked.
        click(activity, R.id.btn_create_login);
        assertEquals(activity.getString(R.string.sw_age_confirmation), dialogText());

        click(activity, R.id.switch_age);
        fill(activity, "not-an-email", "secret1");
        click(activity, R.id.btn_create_login);
        assertTrue(AppHost.idleUntil(() -> dialogText().endsWith("The email address is badly formatted.")));

        // "12345" has five characters, one below the six Firebase needs. The dialog starts with
        // the app's sign-up error and ends with Firebase's message in brackets.
        fill(activity, "ann" + System.nanoTime() + "@example.com", "12345");
        click(activity, R.id.btn_create_login);
        assertTrue(AppHost.idleUntil(() -> dialogText().endsWith("[ Password should be at least 6 characters ]")));
        assertTrue(dialogText().startsWith(activity.getString(R.string.sign_up_error)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logInWithRememberMeIsKeptAtTheNextStart() {
        String uid = AppHost.member(true);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        FirebaseAuth.getInstance().signOut();

        OnboardingActivity activity = open(false);
        fill(activity, email, "secret1");
        click(activity, R.id.switch_remember_me);
        click(activity, R.id.btn_create_login);
        assertEquals(MainActivity.class.getName(), AppHost.next(activity).getComponent().getClassName());

        // A new splash screen goes straight to the main screen with the same uid, so the
        // remembered log-in outlived the onboarding screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), AppHost.next(splash).getComponent().getClassName());
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void logInShowsAWrongPasswordAndAMissingEmailForAReset() {
        AppHost.member(true);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        FirebaseAuth.getInstance().signOut();
        OnboardingActivity activity = open(false);

        fill(activity, email, "wrong-password");
        click(activity, R.id.btn_create_login);
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        assertTrue(dialogText().startsWith(activity.getString(R.string.login_error)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // With both fields empty, forgot-password shows the missing-email message and starts
        // nothing.
        fill(activity, "", "");
        ViewGroup upper = activity.findViewById(R.id.upper_triangle);
        // The view is drawn once onto a bitmap of its own size before its first child, the
        // forgot-password link, is read.
        upper.draw(new Canvas(Bitmap.createBitmap(upper.getWidth(), upper.getHeight(), Bitmap.Config.ARGB_8888)));
        View forgot = upper.getChildAt(0);
        assertEquals(activity.getString(R.string.forgot_password), ((TextView) forgot).getText().toString());
        forgot.performClick();
        assertEquals(activity.getString(R.string.forgot_password_message_missing_email), dialogText());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void googleResultEndsInCredentialSignInAndTheOnwardStep() throws Exception {
        OnboardingActivity activity = open(true);
        click(activity, R.id.switch_age);
        ViewGroup social = activity.findViewById(R.id.login_buttons);
        // Waits for the three social buttons, then checks that none of them overlaps the visible
        // part of the e-mail, password, age switch or create button.
        assertTrue(AppHost.idleUntil(() -> social.getChildCount() == 3));
        Rect visible = new Rect();
        for (int i = 0; i < 3; i++)
            for (int field : new int[]{R.id.email, R.id.password, R.id.switch_age, R.id.btn_create_login})
                assertFalse(activity.findViewById(field).getGlobalVisibleRect(visible) && Rect.intersects(onScreen(social.getChildAt(i)), visible));
        // The third button starts the Google request for a result, and the same intent is also
        // recorded as a plain started activity.
        social.getChildAt(2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request.intent, shadowOf(activity).getNextStartedActivity());

        // The account is built from JSON with a token made unique per run, and it is returned with
        // a success status, as the sign-in screen would deliver it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"google-id-token-" + System.nanoTime()
                + "\",\"email\":\"ann@gmail.com\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);

        assertEquals(WelcomeActivity.class.getName(), AppHost.next(activity).getComponent().getClassName());
        assertEquals("google.com", FirebaseAuth.getInstance().getCurrentUser().getProviderId());
    }
}
