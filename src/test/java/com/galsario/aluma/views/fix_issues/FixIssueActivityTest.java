/*
 * Follows a location-off issue through the app. With location on, MainActivity's banner stays
 * invisible. Turning location off while the screen is stopped makes the banner show when the
 * screen resumes, and tapping its link opens FixIssueActivity with one location issue, which opens
 * the system location settings. Turning location back on while that screen is stopped makes it
 * finish on resume, and MainActivity then hides the banner again. tapLink sends a real touch pair,
 * so the link's span handler runs rather than a direct click call.
 */
package com.galsario.aluma.views.fix_issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Location turned off -> the Home banner -> the fix-issues screen -> fixed, banner cleared. */
@RunWith(RobolectricTestRunner.class)
public class FixIssueActivityTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    /** A finger tap on the banner's link, as LinkMovementMethod receives it. */
    private static void tapLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // Takes the first clickable span, because the banner text is expected to hold a single
        // link.
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        // Aims at the middle of the span, away from its edges: a span over characters 10 to 20
        // gives offset 15.
        int offset = (spanned.getSpanStart(link) + spanned.getSpanEnd(link)) / 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates leave out the view's padding, so the total padding is added to turn
        // them into view coordinates; y is the vertical middle of the line.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, is the tap that LinkMovementMethod acts
        // on when the up lands on a span.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void locationTurnedOffIsBannedFixedAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.member(true);
        // Both location permissions are granted up front, so the test changes only the location
        // switch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        ActivityController<MainActivity> main = AppHost.openMain();
        View banner = main.get().findViewById(R.id.banner_layout);
        // Lets startup work finish before checking that the banner is hidden.
        AppHost.idleUntil(() -> false);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // The location switch is changed while the screen is stopped, so the banner change below
        // comes from the restart.
        main.pause().stop();
        shadowOf(location).setLocationEnabled(false);
        main.start().resume();
        assertTrue(AppHost.idleUntil(() -> banner.getVisibility() == View.VISIBLE));
        tapLink(main.get().findViewById(R.id.banner_text));

        Intent fixIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FixIssueActivity.class.getName(), fixIntent.getComponent().getClassName());
        // Main is stopped, as it would be when the fix screen covers it.
        main.pause().stop();
        ActivityController<FixIssueActivity> fix = Robolectric.buildActivity(FixIssueActivity.class, fixIntent).setup();
        ViewGroup issues = fix.get().findViewById(R.id.ll_issues);
        assertTrue(AppHost.idleUntil(() -> issues.getChildCount() == 1));
        assertEquals(app.getString(R.string.issue_location_title_off),
                ((TextView) issues.getChildAt(0).findViewById(R.id.tv_issue_title)).getText().toString());
        issues.getChildAt(0).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(fix.get()).getNextStartedActivity().getAction());

        fix.pause().stop();
        shadowOf(location).setLocationEnabled(true);
        fix.start().resume();
        // With location back on, the fix screen finishes itself on resume.
        assertTrue(AppHost.idleUntil(() -> fix.get().isFinishing()));
        // The fix screen is destroyed before Main resumes, and the banner is then checked on Main
        // alone.
        fix.pause().stop().destroy();
        main.start().resume();
        assertTrue(AppHost.idleUntil(() -> banner.getVisibility() == View.INVISIBLE));
    }
}
