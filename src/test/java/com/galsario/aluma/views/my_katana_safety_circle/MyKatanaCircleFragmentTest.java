/*
 * Drives the safety circle screen end to end in Robolectric: a member's main screen is opened, the
 * drawer entry loads the circle fragment, and contacts are added, edited and deleted through the
 * add-contact screen. Results from that screen are handed back to the main activity by hand, and
 * each change is checked in three places: the list rows, the database node under the member's
 * safe_list, and the notices the fake backend received. The helpers keep the signed-in uid, main
 * activity and list in fields, so openCircle must run before any other helper.
 */
package com.galsario.aluma.views.my_katana_safety_circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.AddContactDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.views.main.MainActivity;
import com.galsario.aluma.views.my_katana_safety_circle.add_contact.AddContactActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The safety circle from the drawer (add, edit, delete; RTDB and REST sendMessageSafeList). */
@RunWith(RobolectricTestRunner.class)
public class MyKatanaCircleFragmentTest {

    private String uid;
    private MainActivity main;
    private RecyclerView list;

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in a member and opens the circle from the drawer. It waits for exactly one row, which
     * is the starting count the later checks of 2 and 1 rows build on.
     */
    private void openCircle() {
        uid = AppHost.member(true);
        main = AppHost.openMain().get();
        click(main.findViewById(R.id.btn_menu));
        click(main.findViewById(R.id.cl_safety_circle_layout));
        assertTrue(AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyKatanaCircleFragment
                && main.findViewById(R.id.rv_safety_circle) != null && ((RecyclerView) main.findViewById(R.id.rv_safety_circle)).getChildCount() == 1));
        list = main.findViewById(R.id.rv_safety_circle);
    }

    /** The contact screen the circle starts, run until it finishes; its result goes back to the circle. */
    private ActivityController<AddContactActivity> contactScreen() {
        // One-element array, because a lambda cannot assign a local; the polled intent is kept for
        // building the contact screen.
        Intent[] next = {null};
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        return Robolectric.buildActivity(AddContactActivity.class, next[0]).setup();
    }

    /**
     * Waits for the contact screen to finish itself, then passes its result code and data to the
     * main activity under a request intent aimed at the same screen, since Robolectric does not
     * deliver results between separate controllers. The controller is then torn down, and the
     * helper waits until the list shows the given row count.
     */
    private void finish(ActivityController<AddContactActivity> contact, int rows) {
        assertTrue(AppHost.idleUntil(() -> contact.get().isFinishing()));
        shadowOf(main).receiveResult(new Intent(main, AddContactActivity.class), shadowOf(contact.get()).getResultCode(), shadowOf(contact.get()).getResultIntent());
        contact.pause().stop().destroy();
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() == rows));
    }

    /**
     * Takes the add button, then the create-new choice in the dialog, to reach an empty contact
     * screen.
     */
    private ActivityController<AddContactActivity> newContact() {
        click(main.findViewById(R.id.btn_add_contact));
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AddContactDialog));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_create_new_contact));
        return contactScreen();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> circle() {
        // The Realtime Database can return integer-keyed children as a List with null gaps. Such a
        // list is turned into a map keyed by index, so [null, {...}] becomes {"1": {...}}, and
        // both shapes are checked the same way.
        Object stored = AppHost.read("users/" + uid + "/safe_list");
        if (stored instanceof List) {
            Map<String, Map<String, Object>> byId = new java.util.TreeMap<>();
            List<Object> items = (List<Object>) stored;
            for (int i = 0; i < items.size(); i++) if (items.get(i) != null) byId.put(String.valueOf(i), (Map<String, Object>) items.get(i));
            return byId;
        }
        return (Map<String, Map<String, Object>>) stored;
    }

    private List<Map<String, String>> notices() {
        return AppHost.backend().getReceived("/User/sendMessageSafeList");
    }

    @Test
    public void contactIsAddedEditedAndDeleted() {
        openCircle();
        // Baseline count, so notices sent before the test are ignored and the new ones are read at
        // index sent and sent + 1.
        int sent = notices().size();

        ActivityController<AddContactActivity> add = newContact();
        type(add.get(), R.id.safe_list_user_first_name, "Cy");
        type(add.get(), R.id.safe_list_user_last_name, "Lo");
        type(add.get(), R.id.phone_number, "+12025550122");
        click(add.get().findViewById(R.id.btn_save));
        finish(add, 2);
        // The typed "+12025550122" is stored formatted as "+1 202-555-0122", and first and last
        // names are joined into full_name.
        assertEquals(2, circle().size());
        assertTrue(circle().values().stream().anyMatch(c -> "Cy Lo".equals(c.get("full_name")) && "+1 202-555-0122".equals(c.get("mobile_number"))));
        assertTrue(AppHost.idleUntil(() -> notices().size() == sent + 1));
        assertEquals("Cy Lo", notices().get(sent).get("safe_list_full_name"));
        assertEquals("1", String.valueOf(notices().get(sent).get("safe_list_is_added")));

        // Row 0 is the member's starting contact, so the new contact is row 1.
        click(list.getChildAt(1));
        ActivityController<AddContactActivity> edit = contactScreen();
        type(edit.get(), R.id.safe_list_user_last_name, "Long");
        click(edit.get().findViewById(R.id.btn_save));
        finish(edit, 2);
        assertTrue(circle().values().stream().anyMatch(c -> "Cy Long".equals(c.get("full_name"))));
        assertEquals("Cy Long", ((TextView) list.getChildAt(1).findViewById(R.id.tv_ssn_name)).getText().toString());

        click(list.getChildAt(1));
        ActivityController<AddContactActivity> delete = contactScreen();
        click(delete.get().findViewById(R.id.btn_delete));
        finish(delete, 1);
        assertEquals(1, circle().size());
        // The removal notice must land at index sent + 1, so the edit is not expected to send one.
        // Its flag is "0", against "1" for the add.
        assertTrue(AppHost.idleUntil(() -> notices().size() == sent + 2));
        assertEquals("Cy Long", notices().get(sent + 1).get("safe_list_full_name"));
        assertEquals("0", String.valueOf(notices().get(sent + 1).get("safe_list_is_added")));
    }

    @Test
    public void contactWithoutFirstNameShowsItsErrorAndIsNotSaved() {
        openCircle();
        int sent = notices().size();
        ActivityController<AddContactActivity> add = newContact();
        type(add.get(), R.id.safe_list_user_last_name, "Lo");
        type(add.get(), R.id.phone_number, "+12025550122");

        click(add.get().findViewById(R.id.btn_save));

        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_safe_list_first_name), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // Still only the starting contact, and no notice was sent.
        assertEquals(1, circle().size());
        assertEquals(sent, notices().size());
    }

    @Test
    public void circleLeftBeforeItsProfileArrivesLetsTheAppRunOn() {
        uid = AppHost.member(true);
        main = AppHost.openMain().get();
        // The fragment is replaced at once, before its loading can finish. Idling afterwards lets
        // the late callbacks run against a fragment that is gone, and the test passes as long as
        // the activity is not finishing.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, MyKatanaCircleFragment.newInstance()).commitNow();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment()).commitNow();

        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(main.isFinishing());
    }
}
