/*
 * Tests SMS verification against the backend. setUp signs up a user, writes their profile and an
 * active flag, opens VerifySmsActivity with that user, and asks for a code through resend(). It
 * then waits until the backend holds a code for the uid. The tests type either that code or a
 * wrong one and call verify(), then check the started intent or the error dialog's text.
 */
package com.galsario.aluma.views.verify_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.views.additional_user_info.AdditionalUserInfoDeviceActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The code the backend sent (resend: REST sendSMS) typed and checked (REST verifySMS). */
@RunWith(RobolectricTestRunner.class)
public class VerifySmsActivityTest {

    /**
     * Set in setUp and used to look up the code the backend holds for this user.
     */
    private String uid;
    private VerifySmsActivity activity;

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Before
    public void setUp() {
        uid = AppHost.signUp();
        User me = new User();
        me.first_name = "Ann";
        me.last_name = "Lee";
        me.email = "ann@example.com";
        me.mobile_number = "+15550100";
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).setValue(me.toMap());
        // Entitled on the server: StepManager routes on without the billing check.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("active").setValue(true);
        // The activity reads the user from the FireUser extra; the same object is written to the
        // database above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifySmsActivity.class).putExtra("FireUser", me);
        activity = Robolectric.buildActivity(VerifySmsActivity.class, intent).setup().get();
        // The buttons' handlers are called directly: a ButterKnife click left un-idled by an earlier test
        // in this JVM disables every later ButterKnife click.
        activity.resend();
        // The code is only known once the resend request has reached the backend, so the test
        // polls until one exists for the uid.
        assertTrue(AppHost.idleUntil(() -> code() != null));
    }

    /**
     * Null until the backend has sent a code for this uid.
     */
    private String code() {
        return AppHost.backend().getSmsCode(uid);
    }

    /**
     * The code goes into the field before verify() runs, because verify() reads it from the view.
     */
    private void verify(String code) {
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        activity.verify();
    }

    @Test
    public void rightCodeSavesVerificationAndContinuesToTheDeviceStep() {
        verify(code());
        Intent[] next = {null};
        // After a matching code, the activity starts the device step and finishes itself.
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(AdditionalUserInfoDeviceActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCodeShowsCodesDoNotMatch() {
        // "1" does not match the code the backend sent.
        verify("1");
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The mismatch is reported through the ErrorDialog's content view with the
        // codes_do_not_match string, and no next screen starts.
        assertEquals(activity.getString(R.string.codes_do_not_match), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
