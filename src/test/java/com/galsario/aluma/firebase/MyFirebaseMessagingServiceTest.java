/*
 * Feeds messaging intents straight into a created MyFirebaseMessagingService and checks what they
 * leave behind: notifications in Robolectric's notification manager, a local broadcast, the user's
 * push_token node in the Realtime Database and the token kept in shared preferences. push and
 * newToken build the intents the messaging SDK would deliver and pass them to handleIntent. push
 * also idles afterwards, while newToken leaves any waiting to its caller. Each test starts from a
 * freshly created service, and tearDown signs out so no user carries into the next test.
 */
package com.galsario.aluma.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.utils.Tools;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages and push-token refreshes reaching the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called for its side effect only; the returned value is not kept.
        AppHost.backend();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    /** What the messaging SDK hands the service for a data message. */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are read as key, value pairs, so an odd count makes keysAndValues[i + 1] run
        // past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        service.handleIntent(intent);
        // The condition holds at once; the call is made only to idle, and its result is unused.
        AppHost.idleUntil(() -> true);
    }

    private void newToken(String token) {
        // No idling here: the first test waits on the database value, and the second reads
        // preferences right away.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushMessageIsShownAndANewTokenIsStoredForTheUser() {
        String uid = AppHost.signUp();
        push("title", "Circle update", "body", "Bob joined your circle");
        // Both title and body of the data message end up on the notification posted under id 1514.
        Notification shown = shadowOf(notifications()).getNotification(1514);
        assertEquals("Circle update", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob joined your circle", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        newToken("token-2");
        // One-element array so the anonymous listener can hand its value to the lambda below.
        Object[] stored = {null};
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("push_token")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Polls until the token written for the signed-in user shows under users/<uid>/push_token.
        assertTrue(AppHost.idleUntil(() -> "token-2".equals(stored[0])));
        assertEquals("token-2", Tools.getSharedPreferences(app).getToken());
    }

    @Test
    public void aRejectionRefreshesTheProfileAndEmptyMessagesOrSignedOutTokensStayLocal() {
        boolean[] refreshed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = true;
            }
        }, new IntentFilter("RejectionSSNUpdate"));
        // A type "1" message both sends the RejectionSSNUpdate broadcast, flipping refreshed, and
        // posts under id 1506 with the app name as title, since the message carries no title.
        push("type", "1", "body", "Bob declined your request");
        assertTrue(refreshed[0]);
        Notification rejection = shadowOf(notifications()).getNotification(1506);
        assertEquals(app.getString(com.galsario.aluma.R.string.KATANA_APP_NAME), rejection.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A type "2" message without title or body posts nothing under 1514.
        push("type", "2");
        assertNull(shadowOf(notifications()).getNotification(1514));

        // With the user signed out and the database wiped there is no user node for the token, yet
        // it is still kept in preferences.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        newToken("token-3");
        assertEquals("token-3", Tools.getSharedPreferences(app).getToken());
    }
}
