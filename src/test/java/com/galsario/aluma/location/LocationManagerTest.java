package com.galsario.aluma.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The phone's fixes during an alert, and only then, reach the alarm's tracking node. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void fixesAreTrackedUnderTheAlarmUntilImOk() {
        Application app = RuntimeEnvironment.getApplication();
        String uid = AppHost.member(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = AppHost.openMain().get();
        View home = main.findViewById(R.id.content_frame);
        home.findViewById(R.id.btn_send_alert).performClick();
        assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.btn_im_ok).getVisibility() == View.VISIBLE));
        String trackingId = (String) AppHost.read("alarms/" + AppHost.read("users/" + uid + "/active_alarm_id") + "/tracking_id");
        String points = "tracking/" + trackingId + "/tracking_data";
        // Points may already exist once the alert is up, so counts are taken relative to this one.
        int before = ((Map<?, ?>) AppHost.read(points)).size();

        AppHost.gpsFix(51.5, -0.125);

        assertTrue(AppHost.idleUntil(() -> ((Map<?, ?>) AppHost.read(points)).size() == before + 1));
        // Exact double comparison works because the stored values are expected to be the ones
        // passed to gpsFix, unchanged.
        assertTrue(((Map<?, ?>) AppHost.read(points)).values().stream().anyMatch(p ->
                ((Number) ((Map<?, ?>) p).get("lat")).doubleValue() == 51.5 && ((Number) ((Map<?, ?>) p).get("lon")).doubleValue() == -0.125));

        home.findViewById(R.id.btn_im_ok).performClick();
        assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.btn_send_alert).getVisibility() == View.VISIBLE));
        AppHost.gpsFix(51.75, -0.25);
        // Idles without a stop condition, result ignored, so a late write from the second fix
        // would have landed before the count is checked.
        AppHost.idleUntil(() -> false);
        assertEquals(before + 1, ((Map<?, ?>) AppHost.read(points)).size());
    }
}
