/*
 * Drives the onboarding safe-list step end to end. A member routed there by StepManager adds two
 * contacts through the add-contact screen. The test then reads them back from the Realtime
 * Database, waits for the backend to receive one message per contact, and checks that the
 * right-hand button opens the summary. addContact chains the dialog, the started
 * AddContactActivity and the result handed back to the step, while safeListNames waits on a
 * single-value read. tearDown signs out, clears shared preferences and resets the welcome flag, so
 * the next test routes from a fresh start.
 */
package com.galsario.aluma.views.additional_user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.my_katana_safety_circle.add_contact.AddContactActivity;
import com.galsario.aluma.views.onboarding_steps.summary.SummaryActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The onboarding safe-list step: contacts into users/<uid>/safe_list, the backend's message, Done to the summary. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalUserInfoActivityTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks may post work to the main looper, and idling runs it before the caller looks at
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addContact(AdditionalUserInfoActivity step, String first, String phone) {
        click(step, R.id.iv_add_contact);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_create_new_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The contact screen is started for a result, and its request intent is used both to build
        // that screen and to deliver the result back.
        ShadowActivity.IntentForResult request = shadowOf(step).getNextStartedActivityForResult();
        // Removes the same start from the plain started-activity queue, so a later read of the
        // next started activity finds the summary rather than this contact screen.
        shadowOf(step).getNextStartedActivity();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, request.intent).setup().get();
        ((EditText) add.findViewById(R.id.safe_list_user_first_name)).setText(first);
        ((EditText) add.findViewById(R.id.safe_list_user_last_name)).setText("Ray");
        ((EditText) add.findViewById(R.id.phone_number)).setText(phone);
        click(add, R.id.btn_save);
        // Saving finishes the contact screen, and its result code and data are read only after
        // that.
        assertTrue(AppHost.idleUntil(add::isFinishing));
        shadowOf(step).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static List<String> safeListNames(String uid) {
        List<String> names = new ArrayList<>();
        // A one-element array serves as the flag the listener sets, since the anonymous class
        // cannot assign a local variable.
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("safe_list").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The names keep the order the snapshot gives the children in, and the test
                // compares them as an ordered list.
                for (DataSnapshot contact : snapshot.getChildren()) names.add((String) contact.child("first_name").getValue());
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        assertTrue(AppHost.idleUntil(() -> done[0]));
        return names;
    }

    @Test
    public void twoContactsAreSavedAndMessagedThenDoneOpensTheSummary() {
        Intent stepIntent = AdditionalUserInfoDeviceActivityTest.stepFor(true);
        assertEquals(AdditionalUserInfoActivity.class.getName(), stepIntent.getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getUid();
        // The count is taken before anything is added, so the wait below expects exactly two more
        // messages, one per contact.
        int messagesBefore = AppHost.backend().getReceived("/User/sendMessageSafeList").size();
        AdditionalUserInfoActivity step = Robolectric.buildActivity(AdditionalUserInfoActivity.class, stepIntent).setup().get();

        addContact(step, "Bob", "+15550111");
        addContact(step, "Cy", "+15550122");

        assertEquals(List.of("Bob", "Cy"), safeListNames(uid));
        assertTrue(AppHost.idleUntil(() -> AppHost.backend().getReceived("/User/sendMessageSafeList").size() == messagesBefore + 2));
        assertTrue(AppHost.idleUntil(() -> step.findViewById(R.id.btn_right).isShown()));
        click(step, R.id.btn_right);
        assertEquals(SummaryActivity.class.getName(), AppHost.next(step).getComponent().getClassName());
    }
}
