/*
 * Checks, under Robolectric, that boot-completed and package-replaced broadcasts lead to the
 * safety service being started: with a paired device, or with no device but an active alert. setUp
 * resets the local database and signs in a member before each test, and tearDown signs out after
 * it. serviceStarted drains the shadow's queue of started-service intents while looking for the
 * safety service, so each call consumes what it reads.
 */
package com.galsario.aluma.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.services.KATANASafetyService;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The safety service comes back after the phone boots and after the app is updated. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBootUpReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KATANADatabase.reinitialize(app);
        AppHost.member(true);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private boolean serviceStarted() {
        Intent started;
        // Each getNextStartedService call removes the intent it returns, so other services in the
        // queue are skipped and dropped, and a later call only sees services started after this
        // one.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, KATANASafetyService.class).equals(started.getComponent())) return true;
        }
        return false;
    }

    @Test
    public void bootAndAppUpdateStartTheServiceForAPairedDevice() {
        new MyDevicesViewModel(app).addKATANADevice(new ArrayList<>(), "KATANAWallet:C3D4", "My Wallet", "katana_wallet", 1, true);
        // Adding the device runs asynchronously, so the broadcasts below are sent only once the
        // repo reports a paired device.
        assertTrue(AppHost.idleUntil(() -> !new MyDevicesRepo(app).isAnyDevicePaired().blockingGet().isEmpty()));
        // Clears any start caused by the pairing itself, so the waits below only count starts
        // caused by the broadcasts.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.idleUntil(this::serviceStarted));

        // The first serviceStarted already consumed the boot start, so this wait needs a fresh
        // start from the package-replaced broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(AppHost.idleUntil(this::serviceStarted));
        assertTrue(Tools.getSharedPreferences(app).getCustomBoolean("app_was_updated"));
    }

    @Test
    public void withNothingPairedOnlyAnActiveAlertStartsTheService() {
        Tools.getSharedPreferences(app).deactivateAlert();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // assertFalse relies on idleUntil returning false once it stops waiting without the
        // condition holding.
        assertFalse(AppHost.idleUntil(this::serviceStarted));

        Tools.getSharedPreferences(app).activateAlert();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.idleUntil(this::serviceStarted));
        // Turns the alert off again after the test.
        Tools.getSharedPreferences(app).deactivateAlert();
    }
}
