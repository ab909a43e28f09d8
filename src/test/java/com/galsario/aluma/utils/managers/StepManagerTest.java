/*
 * Checks that StepManager, for a signed-in member marked as unpaid, starts the subscription screen
 * from a bare launcher activity exactly once.
 */
package com.galsario.aluma.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.views.subscription.SubscriptionActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The step routing and its subscription gate. */
@RunWith(RobolectricTestRunner.class)
public class StepManagerTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void unpaidUserWithEveryStepDoneIsRoutedOnceToTheSubscriptionGate() {
        AppHost.member(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        StepManager.getInstance().checkInitStep(activity);

        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the started intent out, since a lambda cannot
        // assign a local variable.
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(SubscriptionActivity.class.getName(), next[0].getComponent().getClassName());
        // Waiting on a condition that never holds lets any further routing run out, so a second
        // start of the gate would show up in the null check below.
        AppHost.idleUntil(() -> false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
