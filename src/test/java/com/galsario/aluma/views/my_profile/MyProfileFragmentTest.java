/*
 * Checks editing the signed-in member's profile from the drawer. A valid save writes the names and
 * yob to the database and sends accountUpdate with the uid. A bad phone shows an error and changes
 * nothing. A new e-mail asks for the password first and refuses a wrong one. openProfile fills the
 * uid, main and form fields that the other helpers read, so it runs first in each test.
 */
package com.galsario.aluma.views.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.dialogs.InputDialog;
import com.galsario.aluma.views.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Editing my profile from the drawer (RTDB, REST accountUpdate, e-mail change with re-authentication). */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    private String uid;
    private MainActivity main;
    private View form;

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private void openProfile() {
        uid = AppHost.member(true);
        main = AppHost.openMain().get();
        main.findViewById(R.id.btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.cl_my_profile_layout).performClick();
        // Waits for the fragment and for first_name to show "Ann", the member's stored name, so
        // the form is loaded before any field is overwritten.
        assertTrue(AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyProfileFragment
                && "Ann".equals(((EditText) main.findViewById(R.id.first_name)).getText().toString())));
        form = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private void type(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private void save() {
        form.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the error text and then dismisses the dialog. Without that, the old dialog would
     * still be the latest and still be showing when a later step waits for the next one.
     */
    private static String shownError() {
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.content)).getText().toString();
        dialog.findViewById(R.id.button_bottom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void editedFieldsAreSavedAndSentToTheBackend() {
        openProfile();
        type(R.id.last_name, "Ray");
        type(R.id.yob, "1990");

        save();

        // The typed yob is stored under additional_user_info/birth_date, and the last name change
        // rebuilds full_name as "Ann Ray".
        assertTrue(AppHost.idleUntil(() -> "1990".equals(AppHost.read("users/" + uid + "/additional_user_info/birth_date"))));
        assertEquals("Ray", AppHost.read("users/" + uid + "/last_name"));
        assertEquals("Ann Ray", AppHost.read("users/" + uid + "/full_name"));
        assertTrue(AppHost.idleUntil(() -> AppHost.backend().getReceived("/User/accountUpdate").stream()
                .anyMatch(f -> uid.equals(f.get("user_id")))));
    }

    @Test
    public void invalidPhoneShowsItsErrorAndSavesNothing() {
        openProfile();
        type(R.id.yob, "1990");
        type(R.id.phone_number, "555-CALL");

        save();

        assertEquals(main.getString(R.string.error_phone_format), shownError());
        // The member's stored number stays as it was, and no additional_user_info node appears, so
        // nothing from the form was written.
        assertEquals("+15550100", AppHost.read("users/" + uid + "/mobile_number"));
        assertNull(AppHost.read("users/" + uid + "/additional_user_info"));
    }

    @Test
    public void emailChangeAsksThePasswordAndRefusesAWrongOne() {
        openProfile();
        type(R.id.yob, "1990");
        type(R.id.email, "ann.lee@example.com");

        save();
        enterPassword("wrong");
        assertEquals(main.getString(R.string.incorrect_password), shownError());
        // After the wrong password the account e-mail is unchanged. The second save uses
        // "secret1", the password the member account signs in with.
        assertTrue(!"ann.lee@example.com".equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()));

        save();
        enterPassword("secret1");
        assertTrue(AppHost.idleUntil(() -> "ann.lee@example.com".equals(AppHost.read("users/" + uid + "/email"))));
        assertEquals("ann.lee@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    private static void enterPassword(String password) {
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.findViewById(R.id.button_bottom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
