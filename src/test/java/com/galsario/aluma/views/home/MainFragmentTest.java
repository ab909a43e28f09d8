package com.galsario.aluma.views.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A silent alert from Home and "I'm OK". */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void silentAlertReachesTheBackendShowsTheCircleAndImOkEndsIt() {
        String uid = AppHost.member(true);
        ActivityController<MainActivity> controller = AppHost.openMain();
        MainActivity main = controller.get();
        View home = main.findViewById(R.id.content_frame);
        View imOk = home.findViewById(R.id.btn_im_ok);

        home.findViewById(R.id.btn_send_alert).performClick();
        assertTrue(AppHost.idleUntil(() -> imOk.getVisibility() == View.VISIBLE));
        // The screen is stopped while the stored alarm and the notification are checked, then
        // restarted below to bring the circle into view.
        controller.pause().stop();

        // The user record points to the alarm by id, and the same id keys the alarm under alarms
        // and is sent in the escalation request.
        String alarmId = (String) AppHost.read("users/" + uid + "/active_alarm_id");
        Map<?, ?> alarm = (Map<?, ?>) AppHost.read("alarms/" + alarmId);
        // Values are cast through Number, so the check does not depend on which numeric type the
        // read returns.
        assertEquals(1L, ((Number) alarm.get("active")).longValue());
        assertEquals(1L, ((Number) alarm.get("type")).longValue());
        assertEquals(alarmId, AppHost.backend().getReceived("/SafeList/escalatedAlarm").get(0).get("alarm_id"));
        assertTrue(AppHost.idleUntil(() -> shadowOf(notifications()).getNotification(1510) != null));

        controller.start().resume();
        View circle = home.findViewById(R.id.nsv_safety_circle_alert_layout);
        RecyclerView contacts = home.findViewById(R.id.rv_safe_list);
        // The contact row is read only once the circle has been laid out and lists one contact,
        // the Bob Ray that this member starts with.
        assertTrue(AppHost.idleUntil(() -> circle.getHeight() > 0 && contacts.getChildCount() == 1));
        assertEquals("Bob Ray", ((TextView) contacts.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cl_safety_engaged).getVisibility());

        imOk.performClick();

        assertTrue(AppHost.idleUntil(() -> !AppHost.backend().getReceived("/User/sendImOk").isEmpty()));
        assertEquals(alarmId, AppHost.backend().getReceived("/User/sendImOk").get(0).get("alarm_id"));
        assertEquals(0L, ((Number) AppHost.read("alarms/" + alarmId + "/active")).longValue());
        assertEquals("0", AppHost.read("users/" + uid + "/active_alarm_id"));
        assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.btn_send_alert).getVisibility() == View.VISIBLE));
        assertEquals(null, shadowOf(notifications()).getNotification(1510));
    }

    @Test
    public void emptyCircleOffersTheAddTileShowsItsDialogAndSendsNothing() {
        String uid = AppHost.member(true);
        // With the safe list removed, the circle's first slot holds one child, which is the add
        // tile this test expects.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("safe_list").removeValue();
        MainActivity main = AppHost.openMain().get();
        View home = main.findViewById(R.id.content_frame);
        int before = AppHost.backend().getReceived("/SafeList/escalatedAlarm").size();
        assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.safe_list_item_layout_1) != null
                && ((ViewGroup) home.findViewById(R.id.safe_list_item_layout_1)).getChildCount() == 1));

        home.findViewById(R.id.btn_send_alert).performClick();

        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog && ShadowDialog.getLatestDialog().isShowing()
                && main.getString(R.string.title_alert_safe_list).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString())));
        // The escalation count taken before the tap must not grow and no alarms node may exist, so
        // the refused alert neither wrote nor sent anything.
        assertEquals(before, AppHost.backend().getReceived("/SafeList/escalatedAlarm").size());
        assertEquals(null, AppHost.read("alarms"));
        assertFalse(home.findViewById(R.id.btn_im_ok).getVisibility() == View.VISIBLE);
    }
}
