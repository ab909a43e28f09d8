package com.galsario.aluma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.home.MainFragment;
import com.galsario.aluma.views.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import example.backend.BackendServer;

/**
 * The app's host under Robolectric: the backend stand-in on 127.0.0.1 (one per test JVM) with the
 * app's URL settings pointed at it, the normal-protection permissions that Android grants at
 * install time, the device's ANDROID_ID, the manifest's Facebook provider that Android starts
 * with the app, and a media player that plays the app's sounds.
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
        // The device's media player: Robolectric's plays only sources it is told of, so every sound the app plays is one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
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

    /** The next activity the given one starts, waited for as idleUntil waits. */
    public static Intent next(Activity activity) {
        Intent[] next = {null};
        if (!idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null)) throw new AssertionError("no activity started");
        return next[0];
    }

    /** A fix from the GPS provider, as the device's location service delivers it. */
    public static void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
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

    /**
     * The screen the app opens for a member (after {@code member(true)}): StepManager's routing from
     * the launcher's activity, which it finishes, then the MainActivity it starts, set up and showing Home.
     */
    public static ActivityController<MainActivity> openMain() {
        ActivityController<Activity> launcher = Robolectric.buildActivity(Activity.class).setup();
        StepManager.getInstance().checkInitStep(launcher.get());
        Intent[] next = {null};
        idleUntil(() -> (next[0] = shadowOf(launcher.get()).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        launcher.pause().stop().destroy();
        idleUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        return main;
    }

    /**
     * JobScheduler as Robolectric plays it, keeping the work that each enqueue carries, so that a
     * test can run a JobIntentService's work as the system would (opt in with
     * {@code @Config(shadows = AppHost.JobWork.class)}).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        private static final List<Pair<JobInfo, JobWorkItem>> queue = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            queue.add(Pair.create(job, work));
            return super.enqueue(job, work);
        }

        /** How many works for that service wait in the queue. */
        public static long pending(Class<? extends JobIntentService> service) {
            return queue.stream().filter(item -> item.first.getService().getClassName().equals(service.getName())).count();
        }

        /** Runs the queued work of that service: it is created and each intent goes to onHandleWork. Gives the count. */
        public static int run(Class<? extends JobIntentService> service) throws Exception {
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            JobIntentService instance = Robolectric.buildService(service).create().get();
            int count = 0;
            for (Pair<JobInfo, JobWorkItem> item : new ArrayList<>(queue)) {
                if (!item.first.getService().getClassName().equals(service.getName())) continue;
                queue.remove(item);
                onHandleWork.invoke(instance, item.second.getIntent());
                count++;
            }
            return count;
        }

        @Resetter
        public static void clear() {
            queue.clear();
        }
    }

    /** The value at a Realtime Database path (maps, lists, numbers, strings or null), read once. */
    public static Object read(String path) {
        Object[] out = {null, null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
                out[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                out[1] = error;
            }
        });
        if (!idleUntil(() -> out[1] != null) || out[1] != Boolean.TRUE) throw new IllegalStateException("no read of " + path);
        return out[0];
    }
}
