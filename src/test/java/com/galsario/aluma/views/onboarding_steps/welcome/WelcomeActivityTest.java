/*
 * Runs a new account from the join form through the Welcome tutorial to the profile form. The test
 * seeds Firestore with a tutorial group and two pages, signs up through OnboardingActivity and
 * follows the started intent into WelcomeActivity. It then pages the ViewPager to check titles and
 * sort order, and drives the first page's video to ready. On the final checks page it ticks
 * location, taking the dialog and permission round trip, then ticks Wi-Fi. Got it is expected to
 * stay disabled until both are ticked.
 */
package com.galsario.aluma.views.onboarding_steps.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.views.my_profile.GeneralUserInfoActivity;
import com.galsario.aluma.views.onboarding_steps.login_signup.OnboardingActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A new account's Welcome tutorial, pages from Firestore, last page's checks, on to the profile form. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Clears sign-in, preferences and the StepManager singleton's welcome flag, so the next test
     * starts routing from scratch.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    /**
     * Seeds one tutorial page under tutorial_screens/basics/screens and a matching
     * onboarding_tutorials entry with the same id and sort. It also rewrites
     * subscription_products/basic on each call, so the plan is present whichever page is seeded
     * first. The sort value orders the pages: "a" with sort 1 comes before "b" with sort 2.
     */
    private static void page(String doc, String id, String title, String video, long sort) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("subscription_products").document("basic")
                .set(Map.of("name", "basic", "color", "#1B2A49", "monthly_id", "basic_monthly", "yearly_id", "basic_yearly"));
        db.collection("tutorial_screens").document("basics").collection("screens").document(doc).set(Map.of("id", id, "title", title,
                "content", "Read me", "image", "", "video_url", video, "os", List.of("android"), "is_available", true, "sort", sort));
        db.collection("onboarding_tutorials").document(doc).set(Map.of("id", id, "sort", sort));
    }

    /**
     * Idles the main looper after the click so posted handlers run before the caller asserts.
     */
    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newAccountSeesTheFirestorePagesAndGoesOnToTheProfileForm() {
        AppHost.backend();
        // The local database and the realtime database root are wiped and any session ended, so
        // the sign-up below starts from an empty account state.
        KATANADatabase.reinitialize(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("subscription_products").document("basic")
                .set(Map.of("name", "basic", "color", "#1B2A49", "monthly_id", "basic_monthly", "yearly_id", "basic_yearly"));
        db.collection("data_update_timestamps").document("tutorial_screens")
                .set(Map.of("name", "tutorial_screens", "updated_at", new Timestamp(new Date())));
        db.collection("tutorial_screens").document("basics").set(Map.of("name", "Basics", "is_available", true, "sort", 1));
        page("a", "t1", "Stay safe", "https://example.com/stay-safe.mp4", 1);
        page("b", "t2", "Your circle", "", 2);

        // isAccountExists true is the same extra the splash screen's join button sends.
        Intent join = new Intent(RuntimeEnvironment.getApplication(), OnboardingActivity.class).putExtra("isAccountExists", true);
        // The email gets System.nanoTime() appended so each run signs up an address no earlier run
        // has used.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, join).setup().get();
        ((EditText) onboarding.findViewById(R.id.email)).setText("ann" + System.nanoTime() + "@example.com");
        ((EditText) onboarding.findViewById(R.id.password)).setText("secret1");
        // The age switch is ticked before the create button is clicked.
        onboarding.findViewById(R.id.switch_age).performClick();
        onboarding.findViewById(R.id.btn_create_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcomeIntent = AppHost.next(onboarding);
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        ViewPager pager = welcome.findViewById(R.id.vp_welcome);
        // The pages arrive asynchronously, so the test polls. Two seeded pages plus the checks
        // page give a count of 3: the seeded pages sit at indexes 0 and 1, and the checks page at
        // index 2.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter().getCount() == 3));
        // For a position whose fragment is already added, instantiateItem hands back that
        // fragment, so this reads the live first page.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        VideoView video = first.getView().findViewById(R.id.welcome_video_view);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String[] titles = new String[2];
        // Each page is selected and the looper idled before its fragment's title is read. The two
        // titles therefore prove the order set by sort.
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            titles[i] = ((TextView) shown.getView().findViewById(R.id.welcome_title)).getText().toString();
        }
        assertEquals("Stay safe", titles[0]);
        assertEquals("Your circle", titles[1]);
        // Back on the first page while its video still loads: the page's pause, then the clip is ready.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The VideoView shadow keeps the listener but never prepares media, so the test fires
        // onPrepared itself with a null player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Once the clip is ready, the first page hides both its progress bar and its placeholder,
        // even after having been paused.
        assertEquals(View.INVISIBLE, first.getView().findViewById(R.id.iv_progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, first.getView().findViewById(R.id.placeholder).getVisibility());

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment last = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
        // Got it starts disabled on the checks page.
        assertFalse(last.getView().findViewById(R.id.btn_got_it).isEnabled());
        // Ticking location opens an AlertDialog, and its positive button leads to the runtime
        // permission request.
        click(last, R.id.iv_location_checkbox);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(welcome).getNextStartedActivity().getAction());
        assertTrue(List.of(request.requestedPermissions).contains("android.permission.ACCESS_FINE_LOCATION"));
        // Robolectric does not deliver the result itself. The test grants every requested
        // permission and calls onRequestPermissionsResult with a matching PERMISSION_GRANTED
        // array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Location alone leaves Got it disabled; the Wi-Fi tick is still needed.
        assertFalse(last.getView().findViewById(R.id.btn_got_it).isEnabled());

        click(last, R.id.iv_wifi_checkbox);
        assertTrue(last.getView().findViewById(R.id.btn_got_it).isEnabled());
        click(last, R.id.btn_got_it);
        assertEquals(GeneralUserInfoActivity.class.getName(), AppHost.next(welcome).getComponent().getClassName());
    }
}
