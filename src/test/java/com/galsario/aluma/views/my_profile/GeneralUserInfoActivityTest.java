/*
 * Tests the profile form that a newly signed-up user fills in. A valid save is checked for the
 * names, formatted phone and avatar in the database, an accountUpdate call at the fake backend
 * that mentions the uid, an SMS code, and a move to the SMS screen. A missing last name must show
 * its error and save nothing. setUp builds the form for a fresh account, and tearDown resets
 * sign-in, preferences and the welcome flag, which would otherwise carry into the next test.
 */
package com.galsario.aluma.views.my_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.views.verify_sms.VerifySmsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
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

/** The profile form saves to the Realtime Database, the avatar to Storage, tells the backend and asks for the SMS. */
@RunWith(RobolectricTestRunner.class)
public class GeneralUserInfoActivityTest {

    private String uid;
    private GeneralUserInfoActivity form;

    @Before
    public void setUp() {
        uid = AppHost.signUp();
        // Storage permission is granted up front, so the avatar gallery pick does not stop at a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        User me = new User();
        me.email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // The form receives a User carrying only the signed-in e-mail, under the "FireUser" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralUserInfoActivity.class).putExtra("FireUser", me);
        form = Robolectric.buildActivity(GeneralUserInfoActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).clear();
        StepManager.getInstance().setWelcomeFinished(false);
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(String lastName) {
        type(R.id.first_name, "Ann");
        type(R.id.last_name, lastName);
        type(R.id.phone_number, "+12025550100");
        type(R.id.yob, "1990");
        // Clicking switch_age toggles it on. Each test starts from a newly built form.
        click(form, R.id.switch_age);
    }

    /**
     * Walks the avatar flow: the dialog's select-photo option starts a gallery request, a 40x20
     * PNG written to the cache is returned as its result, the form then starts the cropper, and
     * the cropper's own result is fed back to the form.
     */
    private void pickAvatar() throws Exception {
        click(form, R.id.btn_avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        File picture = new File(form.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(form).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void savedProfileAndAvatarGoOnToTheSmsCode() throws Exception {
        fill("Lee");
        pickAvatar();
        click(form, R.id.btn_save);

        Intent[] next = {null};
        // Polls started activities until one targets VerifySmsActivity, keeping it in a
        // one-element array because the lambda cannot assign a local.
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null && next[0].getComponent() != null
                && VerifySmsActivity.class.getName().equals(next[0].getComponent().getClassName())));
        Map<String, Object> saved = (Map<String, Object>) AppHost.read("users/" + uid);
        assertEquals("Ann", saved.get("first_name"));
        assertEquals("Lee", saved.get("last_name"));
        assertEquals("Ann Lee", saved.get("full_name"));
        assertEquals("+1 202-555-0100", saved.get("mobile_number"));
        try (InputStream avatar = new URL((String) saved.get("image")).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(avatar);
            // The picked image was 40x20, so equal sides show that the stored avatar is the square
            // crop and not the raw pick.
            assertEquals(stored.getWidth(), stored.getHeight());
        }
        assertTrue(AppHost.backend().getReceived("/User/accountUpdate").stream().anyMatch(f -> f.toString().contains(uid)));
        assertNotNull(AppHost.backend().getSmsCode(uid));
    }

    @Test
    public void missingLastNameShowsItsErrorAndSavesNothing() {
        fill("");
        click(form, R.id.btn_save);

        assertEquals(form.getString(R.string.error_full_name),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        // The condition is never true, so this only runs idleUntil to its end, giving any queued
        // save a chance to run before the absence checks. Its result is ignored.
        AppHost.idleUntil(() -> false);
        assertNull(AppHost.read("users/" + uid));
        assertFalse(AppHost.backend().getReceived("/User/accountUpdate").stream().anyMatch(f -> f.toString().contains(uid)));
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
