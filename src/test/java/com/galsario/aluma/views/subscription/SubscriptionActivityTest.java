/*
 * Tests the subscription gate as it opens for a remembered member, reached through SplashActivity
 * and the step routing. The gate() helper drives that path and asserts the routing chose
 * SubscriptionActivity. One test checks the three plan labels, the Premier row's prices, and that
 * a monthly purchase leaves the member at the gate. The other seeds a promo id and device name and
 * checks the promo price and button. The BillingClient shown here ends every launchBillingFlow
 * with USER_CANCELED, so neither purchase reaches the backend.
 */
package com.galsario.aluma.views.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.splash.SplashActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** The subscription gate that an unpaid member is routed to. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Emptying the local database runs on a worker thread, and get() blocks until it finishes.
        // Every test then starts with an empty database, and any exception comes back as an
        // ExecutionException that fails the setup.
        Executors.newSingleThreadExecutor().submit(() -> KATANADatabase.nukeDB(app)).get();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    /** The app as it opens for a remembered unpaid member: the launcher, then the gate the step routing starts. */
    private SubscriptionActivity gate() {
        // Must be set before the splash is built, because the splash reads it on launch to
        // continue the session.
        Tools.getSharedPreferences(app).setCustomBoolean("RememberMe", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-slot array, because the polling lambda cannot assign a local.
        Intent[] next = {null};
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals(SubscriptionActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(SubscriptionActivity.class, next[0]).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void threePlansWithTheirPricesAndAnUnpaidPurchaseKeepsTheMemberAtTheGate() {
        AppHost.member(false);
        SubscriptionActivity gate = gate();
        RecyclerView plans = gate.findViewById(R.id.rv_subscription_plans);
        // The plans load asynchronously; rows only appear once the adapter has data.
        assertTrue(AppHost.idleUntil(() -> plans.getChildCount() > 0));

        assertEquals(3, plans.getAdapter().getItemCount());
        assertEquals("basic premium premier", text(gate.getWindow().getDecorView(), R.id.tv_basic_plan) + " "
                + text(gate.getWindow().getDecorView(), R.id.tv_premium_plan) + " " + text(gate.getWindow().getDecorView(), R.id.tv_premier_plan));
        // The first row shown is Premier.
        View premier = plans.getChildAt(0);
        assertEquals("Premier", text(premier, R.id.tv_plan_name));
        assertEquals("$999/month", text(premier, R.id.tv_subscription_price_monthly));
        assertEquals("$899/month", text(premier, R.id.tv_subscription_price_yearly));

        // The BillingClient answers the flow with USER_CANCELED. So no next activity starts, the
        // gate stays open, and no receipt is sent for validation.
        premier.findViewById(R.id.cl_monthly_price).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
        assertTrue(AppHost.backend().getReceived("/ServiceSubscription/validateReceipt").isEmpty());
    }

    @Test
    public void aPromotionalDeviceGetsThePromoScreenWithItsPrice() {
        String uid = AppHost.member(false);
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("last_device_name").setValue("My Arc");
        // SetOptions.merge() adds promo_ids to the premium document without replacing its other
        // fields.
        FirebaseFirestore.getInstance().collection("subscription_products").document("premium")
                .set(Map.of("promo_ids", List.of("premium_monthly_promo")), SetOptions.merge());
        // Stored under id_for_promo, matching the promo id just merged into the premium plan.
        Tools.getSharedPreferences(app).setCustomString("id_for_promo", "premium_monthly_promo");
        SubscriptionActivity gate = gate();
        TextView price = gate.findViewById(R.id.tv_promo_price);

        // The promo price only shows once the promo path has loaded, so the test polls for
        // "$0.99".
        assertTrue(AppHost.idleUntil(() -> "$0.99".equals(price.getText().toString())));
        // Enabling the promo also ends cancelled, so the member stays on the gate.
        gate.findViewById(R.id.btn_enable_promo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }
}
