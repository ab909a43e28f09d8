package com.galsario.aluma.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.subscription.SubscriptionActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Job J4: the step routing and its subscription gate. */
@RunWith(RobolectricTestRunner.class)
public class StepManagerTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void unpaidUserWithEveryStepDoneIsRoutedOnceToTheSubscriptionGate() {
        String uid = AppHost.signUp();
        User me = new User();
        me.first_name = "Ann";
        me.last_name = "Lee";
        me.email = "ann@example.com";
        me.mobile_number = "+15550100";
        me.verify_sms = 1;
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).setValue(me.toMap());
        for (String plan : new String[]{"basic", "premium", "premier"}) {
            Map<String, Object> product = new HashMap<>();
            product.put("name", plan);
            product.put("color", "#1B2A49");
            product.put("monthly_id", plan + "_monthly");
            product.put("yearly_id", plan + "_yearly");
            FirebaseFirestore.getInstance().collection("subscription_products").document(plan).set(product);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tools.getSharedPreferences(activity).setCustomBoolean("device_checked_signup", true);

        StepManager.getInstance().checkInitStep(activity);

        Intent[] next = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(SubscriptionActivity.class.getName(), next[0].getComponent().getClassName());
        AppHost.idleUntil(() -> false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
