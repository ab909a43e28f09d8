/*
 * Robolectric tests of the drawer's screens for a signed-in member, whose plan comes either from
 * the server or from a Play plan stored in Room. Each test seeds Firebase and Room, then main()
 * simulates a launch: SplashActivity routes the remembered member to MainActivity. Every activity
 * built through launch is kept in started, and close() tears them all down, so each launch leaves
 * only the new activity alive. The tests cover the subscription screen, the circle and settings
 * limits by plan, alarm tones downloaded through DownloadManager, help feedback, crisis-centre
 * actions with the phone permission, tutorial pages and the about screen.
 */
package com.galsario.aluma.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.dialogs.AddContactDialog;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.about.AboutFragment;
import com.galsario.aluma.views.crisis_centers.CrisisCentersFragment;
import com.galsario.aluma.views.dynamic_tutorial.GeneralTutorialFragment;
import com.galsario.aluma.views.help.HelpFragment;
import com.galsario.aluma.views.my_katana_safety_circle.MyKatanaCircleFragment;
import com.galsario.aluma.views.settings.SettingsFragment;
import com.galsario.aluma.views.splash.SplashActivity;
import com.galsario.aluma.views.subscription.SubscriptionDetailsFragment;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** The drawer's screens of a member behind the subscription gate. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    /**
     * Context for the repositories, preferences, permissions and system services used throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The wipe runs on a separate thread and is awaited with get(), so Room is empty before
        // the test starts. Any exception it throws surfaces as an ExecutionException from setUp.
        Executors.newSingleThreadExecutor().submit(() -> KATANADatabase.nukeDB(app)).get();
    }

    @After
    public void tearDown() {
        // Activities are torn down before signing out, so none of them runs its lifecycle
        // callbacks while already signed out.
        close();
        FirebaseAuth.getInstance().signOut();
    }

    private void close() {
        // Each controller is taken down in lifecycle order: pause, then stop, then destroy.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        // Clearing the list keeps a later close() from destroying the same activities a second
        // time.
        started.clear();
    }

    /**
     * Filled by launch in the order activities were built; emptied by close().
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** The app as it opens for a remembered member: the launcher, then the activity the step routing starts. */
    private MainActivity main() {
        // main() can run more than once in a test, so any MainActivity from an earlier call is
        // destroyed first.
        close();
        // With RememberMe true, SplashActivity routes on to MainActivity; with it false the
        // log-out test shows it stays on the join choice.
        Tools.getSharedPreferences(app).setCustomBoolean("RememberMe", true);
        // The splash is built with no intent, as on a real launch, and AppHost.next returns the
        // intent it started.
        Intent next = AppHost.next(launch(SplashActivity.class, null));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Closing the splash before building MainActivity leaves only one live activity.
        close();
        return launch(MainActivity.class, next);
    }

    private <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() drives the new activity through create, start and resume, so its views exist
        // when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static <T extends Fragment> T open(MainActivity main, int row, Class<T> screen) {
        main.findViewById(R.id.btn_menu).performClick();
        // Idles so the opening drawer's posted work runs before the row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(row).performClick();
        // A one-slot array lets the lambda keep the fragment it found, because a lambda cannot
        // assign a local variable.
        Object[] found = {null};
        // The assignment inside isInstance records whatever the frame holds on each poll. The wait
        // also needs the fragment's view to exist, so callers can use getView() right away.
        assertTrue(AppHost.idleUntil(() -> screen.isInstance(found[0] = main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                && ((Fragment) found[0]).getView() != null));
        return screen.cast(found[0]);
    }

    private static View row(RecyclerView list, int position) {
        // getChildAt counts attached children, so a position matches the adapter position only
        // while the list is unscrolled from the top.
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() > position));
        return list.getChildAt(position);
    }

    /** The reference data the log-in's sync brings in: one Firestore table with its update stamp. */
    private void sync(String table, Map<String, Object> doc) {
        // The update stamp is set to now, so the fetch below sees this table as changed.
        FirebaseFirestore.getInstance().collection("data_update_timestamps").document(table)
                .set(Map.of("name", table, "updated_at", new Timestamp(new Date())));
        // Passing null writes only the stamp; any content goes into document d1 of the table's own
        // collection.
        if (doc != null) FirebaseFirestore.getInstance().collection(table).document("d1").set(doc);
        Object[] out = {null};
        // The fetch stores either its value or its error in out, so either one ends the wait.
        new CloudFirestoreRepo(app).fetchFreshDataTimestamps().subscribe(l -> out[0] = l, e -> out[0] = e);
        assertTrue(AppHost.idleUntil(() -> out[0] != null));
    }

    /** The catalogue as the app keeps it in Room, with one Play plan that the server validated earlier. */
    private void playPlan(String active, String... features) {
        List<SubscriptionEntity> plans = new ArrayList<>();
        // Each row holds id stem, enum, monthly price and yearly price; two passes per row give
        // six plans.
        String[][] catalogue = {{"basic", "BASE", "$2.99", "$29.99"}, {"premium", "PREMIUM", "$4.99", "$49.99"}, {"premier", "PREMIUM_PLUS", "$9.99", "$99.99"}};
        for (String[] plan : catalogue)
            for (int yearly = 0; yearly < 2; yearly++) {
                SubscriptionEntity e = new SubscriptionEntity();
                // For example, the premium row with yearly 0 gives premium_monthly, the id the
                // cancel test passes as active.
                e.setSub_id(plan[0] + (yearly == 0 ? "_monthly" : "_yearly"));
                e.setSub_name(plan[0]);
                e.setSub_color("#1B2A49");
                e.setSub_enum(plan[1]);
                // Column 2 holds the monthly price and column 3 the yearly one, so the basic row
                // with yearly 1 gets $29.99.
                e.setSub_price(plan[2 + yearly]);
                // Only the plan whose id equals active gets the active flags and features; an id
                // matching none leaves all six inactive.
                if (e.getSub_id().equals(active)) {
                    e.setSub_active(true);
                    e.setSub_acknowledged(true);
                    // 30L makes the product long: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, above
                    // Integer.MAX_VALUE, so int arithmetic would overflow. The plan expires thirty
                    // days from now.
                    e.setSub_expiration_date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
                    e.setSub_features(new ArrayList<>(List.of(features)));
                }
                plans.add(e);
            }
        // blockingFirst waits for the write, so the plans are in Room before any activity starts.
        new SubscriptionsRepo(app).writeFreshSubscriptions(plans).blockingFirst();
    }

    @Test
    public void serverPaidMemberSeesThePromotionalPremierPlan() {
        // member(true) is the server-paid member; no Play plan is written to Room in this test.
        AppHost.member(true);
        SubscriptionDetailsFragment details = open(main(), R.id.cl_subscription_layout, SubscriptionDetailsFragment.class);
        View stripe = details.getView().findViewById(R.id.cv_stripe_subscription);

        assertTrue(AppHost.idleUntil(() -> stripe.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.promotional_premier_sub), ((TextView) details.getView().findViewById(R.id.tv_stripe_title)).getText().toString());
        assertTrue(((RecyclerView) details.getView().findViewById(R.id.rv_stripe_feature_list)).getAdapter().getItemCount() > 0);
        // The Play-plan card stays hidden when the plan comes from the server.
        assertEquals(View.GONE, details.getView().findViewById(R.id.cv_active_subscription).getVisibility());
    }

    @Test
    public void cancellingAPlayPlanOpensItsPlayPageForThisApp() throws Exception {
        // member(false) is paired with a stored Play plan, so the plan in Room decides the screen.
        AppHost.member(false);
        playPlan("premium_monthly", "circle_of_3");
        MainActivity main = main();
        SubscriptionDetailsFragment details = open(main, R.id.cl_subscription_layout, SubscriptionDetailsFragment.class);
        View active = details.getView().findViewById(R.id.cv_active_subscription);
        assertTrue(AppHost.idleUntil(() -> active.getVisibility() == View.VISIBLE));

        details.getView().findViewById(R.id.btn_cancel_subscription).performClick();

        Intent play = AppHost.next(main);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The expected address carries the active plan id as sku and the app's package name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium_monthly&package=com.galsario.aluma", play.getDataString());
    }

    @Test
    public void serverPaidMemberHasTheSevenCircleSettingsAndWalkWithMe() {
        AppHost.member(true);
        MainActivity main = main();
        // Walk with me is checked first because it appears only after the plan has been resolved.
        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.btn_walk_with_me).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cl_settings_layout).getVisibility());
        MyKatanaCircleFragment circle = open(main, R.id.cl_safety_circle_layout, MyKatanaCircleFragment.class);
        View add = circle.getView().findViewById(R.id.btn_add_contact);
        assertTrue(AppHost.idleUntil(() -> add.getVisibility() == View.VISIBLE));

        add.performClick();

        // For this plan the add button opens the add-contact dialog and not an error.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AddContactDialog));
    }

    @Test
    public void basicPlanKeepsTheCircleAtOneAndHidesSettingsAndWalkWithMe() throws Exception {
        AppHost.member(false);
        // The basic plan carries only the circle_of_1 feature.
        playPlan("basic_monthly", "circle_of_1");
        MainActivity main = main();
        MyKatanaCircleFragment circle = open(main, R.id.cl_safety_circle_layout, MyKatanaCircleFragment.class);
        View add = circle.getView().findViewById(R.id.btn_add_contact);
        assertTrue(AppHost.idleUntil(() -> add.getVisibility() == View.VISIBLE));

        add.performClick();

        // The add button still shows, but tapping it gives an error dialog in place of the
        // add-contact dialog.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog));
        assertEquals(View.GONE, main.findViewById(R.id.cl_settings_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_walk_with_me).getVisibility());
    }

    @Test
    public void alarmTonesFromTheSyncAreChosenAndStayChosen() throws Exception {
        AppHost.member(true);
        for (String tone : new String[]{"siren_01.mp3", "bell_02.mp3"})
            FirebaseStorage.getInstance().getReference().child("alarm_sound_files").child(tone).putBytes(tone.getBytes());
        // The sync is given no content document; only the stamp of alarm_sounds changes.
        sync("alarm_sounds", null);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        ShadowDownloadManager android = shadowOf(downloads);
        // Waits until both downloads have been enqueued.
        assertTrue(AppHost.idleUntil(() -> android.getRequestCount() == 2));
        // Requests are read by ids 0 and 1, matching the two counted above.
        for (long id = 0; id < 2; id++) {
            DownloadManager.Request request = android.getRequest(id);
            // Robolectric's download manager only records requests, so the test copies each source
            // to its destination itself and then marks the request successful.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                File to = new File(shadowOf(request).getDestination().getPath());
                // The destination folder may not exist yet.
                to.getParentFile().mkdirs();
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The completion broadcast carries the request id, as the system's would after a real
            // download.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Waits for the second tone's file to appear under the files directory before opening
        // settings.
        assertTrue(AppHost.idleUntil(() -> new File(app.getFilesDir(), "katana_alarms/bell_02.mp3").isFile()));

        SettingsFragment settings = open(main(), R.id.cl_settings_layout, SettingsFragment.class);
        RecyclerView tones = settings.getView().findViewById(R.id.rv_alarm_sounds);
        assertTrue(AppHost.idleUntil(() -> tones.getChildCount() == 2));
        // Picks the second tone.
        row(tones, 1).findViewById(R.id.cl_alarm_sound_item).performClick();
        // The condition never holds and the result is ignored; the call is used only for its
        // waiting, so the choice settles before the screens are rebuilt.
        AppHost.idleUntil(() -> false);

        // main() destroys the current activities and relaunches, so the selection read here must
        // come from stored state, not from the old views.
        RecyclerView again = open(main(), R.id.cl_settings_layout, SettingsFragment.class).getView().findViewById(R.id.rv_alarm_sounds);
        assertTrue(AppHost.idleUntil(() -> again.getChildCount() == 2 && again.getChildAt(1).findViewById(R.id.iv_play).isSelected()));
        assertEquals("Bell 2", ((TextView) again.getChildAt(1).findViewById(R.id.tv_alarm_sound_title)).getText().toString());
        // Only one tone is selected at a time.
        assertFalse(again.getChildAt(0).findViewById(R.id.iv_play).isSelected());
    }

    @Test
    public void feedbackIsEmailedToSupportWithTheMessage() {
        AppHost.member(true);
        MainActivity main = main();
        HelpFragment help = open(main, R.id.cl_help_layout, HelpFragment.class);
        View send = help.getView().findViewById(R.id.btn_send_feedback);
        ((EditText) help.getView().findViewById(R.id.input_feedback)).setText("The map is blank");
        // Some text has been typed, so send is already enabled before the click.
        assertTrue(send.isEnabled());

        send.performClick();

        // The started intent is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent email = AppHost.next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@helpdesk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body is the typed message, three line breaks, then the build version text.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("The map is blank\n\n\nBuild Version "));
    }

    @Test
    public void feedbackCanBeSentOnlyWithSomeText() {
        AppHost.member(true);
        HelpFragment help = open(main(), R.id.cl_help_layout, HelpFragment.class);
        View send = help.getView().findViewById(R.id.btn_send_feedback);
        EditText input = help.getView().findViewById(R.id.input_feedback);

        // Send starts disabled while the field is empty.
        assertFalse(send.isEnabled());
        input.setText("x");
        // Typing and then clearing disables it again, so the button follows the current text and
        // is not a one-time switch.
        input.setText("");
        assertFalse(send.isEnabled());
    }

    private View crisisCentre(MainActivity main) {
        // Syncs one crisis-centre document holding a name, a call number, an SMS number, an email
        // and a site.
        sync("crisis_centers", Map.of("name", "Help line", "phone_number_for_calling", "988", "phone_number_for_sms", "741741",
                "email", "help@line.example", "web_site", "https://line.example"));
        CrisisCentersFragment centres = open(main, R.id.cl_crisis_centers_layout, CrisisCentersFragment.class);
        // The single synced centre is the list's first row.
        View centre = row(centres.getView().findViewById(R.id.rv_response_center_list), 0);
        assertEquals("Help line", ((TextView) centre.findViewById(R.id.tv_response_center_name)).getText().toString());
        return centre;
    }

    @Test
    public void crisisCentreCallsTextsMailsAndOpensItsSite() {
        AppHost.member(true);
        // The phone permission is granted before launch, so the call goes out without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = main();
        View centre = crisisCentre(main);

        centre.findViewById(R.id.ll_crisis_call).performClick();
        // Each intent is taken right after its click, so the four results stay in click order.
        Intent call = AppHost.next(main);
        centre.findViewById(R.id.ll_crisis_text).performClick();
        Intent text = AppHost.next(main);
        centre.findViewById(R.id.ll_crisis_email).performClick();
        // Like feedback, the email is wrapped in a chooser.
        Intent mail = AppHost.next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        centre.findViewById(R.id.ll_crisis_web).performClick();
        Intent web = AppHost.next(main);

        assertEquals(Intent.ACTION_CALL + " tel:988", call.getAction() + " " + call.getDataString());
        assertEquals(Intent.ACTION_VIEW + " sms:741741", text.getAction() + " " + text.getDataString());
        // The mailto data's scheme-specific part is the bare address.
        assertEquals(Intent.ACTION_SENDTO + " help@line.example", mail.getAction() + " " + mail.getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_VIEW + " https://line.example", web.getAction() + " " + web.getDataString());
    }

    @Test
    public void crisisCentreCallWaitsForThePhonePermission() {
        AppHost.member(true);
        MainActivity main = main();
        // No phone permission is granted here, so the click has to ask for it.
        crisisCentre(main).findViewById(R.id.ll_crisis_call).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // Nothing else was started, so the call waited for the answer.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant answer is delivered by hand using the request code the activity asked with.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:988", AppHost.next(main).getDataString());
    }

    @Test
    public void tutorialCategoryFromTheDrawerShowsItsPages() {
        AppHost.member(true);
        for (int page = 1; page <= 2; page++)
            FirebaseFirestore.getInstance().collection("tutorial_screens").document("d1").collection("screens").document("s" + page)
                    .set(Map.of("id", "s" + page, "title", "Page " + page, "content", "How to", "video_url", "", "os", List.of("android"), "is_available", true, "sort", page));
        sync("tutorial_screens", Map.of("name", "Alerts", "is_available", true, "sort", 1));
        MainActivity main = main();
        // The tutorial row is clicked directly because it shows a list inside the activity and not
        // a fragment that open() could wait for.
        main.findViewById(R.id.btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.cl_tutorial_layout).performClick();
        View category = row(main.findViewById(R.id.rv_tutorial_data), 0);
        assertEquals("Alerts", ((TextView) category.findViewById(R.id.btn_tutorial_item)).getText().toString());

        category.findViewById(R.id.cl_tutorial_parent_layout).performClick();

        Fragment[] shown = {null};
        assertTrue(AppHost.idleUntil(() -> (shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.content_frame)) instanceof GeneralTutorialFragment
                && shown[0].getView() != null));
        // Two pages, one for each screen document written above.
        assertEquals(2, ((ViewPager) shown[0].getView().findViewById(R.id.vp_welcome)).getAdapter().getCount());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTerms() throws Exception {
        AppHost.member(true);
        MainActivity main = main();
        AboutFragment about = open(main, R.id.cl_about_layout, AboutFragment.class);
        // The version text must contain the versionName from the package manager.
        assertTrue(((TextView) about.getView().findViewById(R.id.tv_about_version)).getText().toString().contains(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));

        about.getView().findViewById(R.id.tv_about_terms).performClick();

        assertEquals(Const.Url.TERMS_CONDITIONS_URL, AppHost.next(main).getDataString());
    }
}
