/*
 * Tests FirebaseWrapper against the Realtime Database, the backend's REST endpoint and Storage,
 * for a user that AppHost.signUp creates before each test. The test class is itself the
 * MyProfileEvents listener: getMyProfile reports into read or failed, and readProfile polls until
 * one of them is set. Profile updates go through updateMyProfile and are read back. The safe list
 * is written raw with mixed keys to see which entries getSafeListUsers keeps, and the avatar test
 * uploads a bitmap and fetches the returned URL.
 */
package com.galsario.aluma.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile node in the Realtime Database, its REST notice and the avatar in Storage. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseWrapperTest implements FirebaseWrapper.MyProfileEvents {

    private String uid;
    private User read;
    /**
     * JUnit creates a new instance for each test method, so read and failed start empty in every
     * test.
     */
    private boolean failed;

    @Override
    public void onProfileSuccess(User user) {
        read = user;
    }

    @Override
    public void onProfileFailed() {
        failed = true;
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Before
    public void setUp() {
        uid = AppHost.signUp();
    }

    private DatabaseReference me() {
        return FirebaseDatabase.getInstance().getReference().child("users").child(uid);
    }

    private void readProfile() {
        FirebaseWrapper.getMyProfile(this);
        // Either callback ends the wait; each test then asserts which one came.
        assertTrue(AppHost.idleUntil(() -> read != null || failed));
    }

    @Test
    public void profileUpdateMergesAndReadsBack() {
        // Written straight to the node before the update, so the readback shows that the update
        // merged with it instead of replacing it.
        me().child("active_phone_uuid").setValue("phone-1");
        User user = new User();
        user.first_name = "Ann";
        user.mobile_number = "+15550100";
        user.verify_sms = 1;
        boolean[] saved = {false};
        // The failure callback is null; only success is awaited.
        FirebaseWrapper.updateMyProfile(user, ok -> saved[0] = true, null);
        assertTrue(AppHost.idleUntil(() -> saved[0]));
        readProfile();
        assertEquals("Ann", read.first_name);
        assertEquals("+15550100", read.mobile_number);
        assertEquals(1, read.verify_sms);
        assertEquals("phone-1", read.active_phone_uuid);
    }

    @Test
    public void profileUpdateTellsTheBackend() {
        User user = new User();
        user.last_name = "Lee";
        FirebaseWrapper.updateMyProfile(user);
        // Passes once any request received at /User/accountUpdate carries this user's uid in
        // user_id.
        assertTrue(AppHost.idleUntil(() -> AppHost.backend().getReceived("/User/accountUpdate").stream()
                .anyMatch(f -> uid.equals(f.get("user_id")))));
    }

    @Test
    public void userWithNoNodeFails() {
        // A fresh sign-up has no users node yet, so getMyProfile reports failure and read stays
        // null.
        readProfile();
        assertTrue(failed);
        assertNull(read);
    }

    @Test
    public void safeListKeepsDigitKeysWithTheirLocalIds() {
        // Keys "0" and "2" are kept in key order and "x" is dropped; each kept entry keeps its key
        // as its local id, and Cy's missing is_sms reads back true.
        me().setValue(Map.of("first_name", "Ann", "safe_list", Map.of(
                "0", Map.of("full_name", "Bo", "is_sms", false),
                "2", Map.of("full_name", "Cy"),
                "x", Map.of("full_name", "Stray"))));
        readProfile();
        List<SafeListUser> list = read.getSafeListUsers();
        assertEquals(2, list.size());
        assertEquals("0", list.get(0).getLocalId());
        assertEquals("Bo", list.get(0).full_name);
        assertTrue(!list.get(0).is_sms && list.get(1).is_sms);
        assertEquals("2", list.get(1).getLocalId());
        assertEquals("Cy", list.get(1).full_name);
    }

    @Test
    public void avatarUploadGivesTheUrlOfTheUsersFile() throws Exception {
        String[] url = {null};
        FirebaseWrapper.uploadMyAvatar(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new FirebaseWrapper.UploadingImage() {
            @Override
            public void onFailedImageUpload() {
                url[0] = "failed";
            }

            @Override
            public void onSuccessImageUpload(String u) {
                url[0] = u;
            }
        });
        assertTrue(AppHost.idleUntil(() -> url[0] != null));
        // The URL must end in user_avatars/<uid>, and reading one byte from it shows the uploaded
        // file can be fetched.
        assertTrue(url[0], url[0].endsWith("/user_avatars/" + uid));
        try (InputStream in = new URL(url[0]).openStream()) {
            assertTrue(in.read() >= 0);
        }
    }
}
