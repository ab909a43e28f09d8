package com.galsario.aluma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import example.backend.BackendServer;

/**
 * The app's host under Robolectric: the backend stand-in on 127.0.0.1 (one per test JVM) with the
 * app's URL settings pointed at it, the normal-protection permissions that Android grants at
 * install time, the device's ANDROID_ID, and the manifest's Facebook provider that Android starts
 * with the app.
 */
public final class AppHost {

    private static BackendServer server;

    public static synchronized BackendServer backend() {
        if (server == null) {
            // Retrofit runs its callbacks on the main thread only on Android, which it tells by this name.
            System.setProperty("java.vm.name", "Dalvik");
            try {
                server = new BackendServer(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("aluma.backend.url", server.getUrl());
            System.setProperty("aluma.probe.url", server.getUrl() + "/");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.galsario.aluma.FacebookInitProvider");
        return server;
    }

    /** A new account, signed in through Auth, with an empty Realtime Database; gives its uid. */
    public static String signUp() {
        backend();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("u" + System.nanoTime() + "@example.com", "secret1");
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * A signed-in account past every onboarding step (profile, SMS, device step, one safe-list
     * contact, this phone), with the three plans of the subscription catalogue in Firestore;
     * {@code active} is the flag the server sets for a paid user. Gives its uid.
     */
    public static String member(boolean active) {
        String uid = signUp();
        User me = new User();
        me.first_name = "Ann";
        me.last_name = "Lee";
        me.full_name = "Ann Lee";
        me.email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        me.mobile_number = "+15550100";
        me.verify_sms = 1;
        SafeListUser contact = new SafeListUser();
        contact.first_name = "Bob";
        contact.last_name = "Ray";
        contact.full_name = "Bob Ray";
        contact.mobile_number = "+15550111";
        contact.email = "bob@example.com";
        me.safe_list = new ArrayList<>(Collections.singletonList(contact));
        Map<String, Object> profile = me.toMap();
        profile.put("active", active);
        profile.put("active_phone_uuid", Tools.getDeviceId(RuntimeEnvironment.getApplication()));
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).setValue(profile);
        for (String plan : new String[]{"basic", "premium", "premier"}) {
            Map<String, Object> product = new HashMap<>();
            product.put("name", plan);
            product.put("color", "#1B2A49");
            product.put("monthly_id", plan + "_monthly");
            product.put("yearly_id", plan + "_yearly");
            FirebaseFirestore.getInstance().collection("subscription_products").document(plan).set(product);
        }
        Tools.getSharedPreferences(RuntimeEnvironment.getApplication()).setCustomBoolean("device_checked_signup", true);
        return uid;
    }

    /** Lets the main looper and its clock run, with background threads working, until the condition holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
