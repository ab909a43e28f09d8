/*
 * Robolectric tests of the home screen and the drawer. The first test waits for the home
 * fragment's tile row to hold the member's one contact and an add tile. It then feeds a GPS fix
 * and reads the stored location back from the database. The second test walks every drawer row,
 * reopening the drawer each time and waiting until the content frame holds the matching fragment
 * in the resumed state. The tutorial row is checked apart, since it shows a layout inside the
 * activity instead of swapping fragments.
 */
package com.galsario.aluma.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsario.aluma.AppHost;
import com.galsario.aluma.R;
import com.galsario.aluma.views.about.AboutFragment;
import com.galsario.aluma.views.crisis_centers.CrisisCentersFragment;
import com.galsario.aluma.views.help.HelpFragment;
import com.galsario.aluma.views.home.MainFragment;
import com.galsario.aluma.views.my_devices.MyDevicesFragment;
import com.galsario.aluma.views.my_katana_safety_circle.MyKatanaCircleFragment;
import com.galsario.aluma.views.my_profile.MyProfileFragment;
import com.galsario.aluma.views.settings.SettingsFragment;
import com.galsario.aluma.views.subscription.SubscriptionDetailsFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Home (the circle's tiles, the location fix) and the drawer's entries. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Only the sign-in is reset here; the preferences and step state set by other tests are
        // left as they are.
        FirebaseAuth.getInstance().signOut();
    }

    private static void openDrawer(MainActivity main) {
        // The menu button opens the drawer, and idling the looper lets that run before a row is
        // clicked.
        main.findViewById(R.id.btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheCircleAndSavesTheLocationFix() {
        Application app = RuntimeEnvironment.getApplication();
        // The returned uid builds the database path read back after the fix.
        String uid = AppHost.member(true);
        // Both permissions are granted before openMain, so they already hold when the activity and
        // its home screen start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = AppHost.openMain().get();
        View home = main.findViewById(R.id.content_frame);

        // The null check comes first because the tile layout exists only once the home fragment is
        // inflated. The wait then needs exactly two tiles: the one contact plus the add tile.
        assertTrue(AppHost.idleUntil(() -> home.findViewById(R.id.safe_list_item_layout_1) != null
                && ((ViewGroup) home.findViewById(R.id.safe_list_item_layout_1)).getChildCount() == 2));
        ViewGroup tiles = home.findViewById(R.id.safe_list_item_layout_1);
        assertEquals("Bob Ray", ((TextView) tiles.getChildAt(0).findViewById(R.id.txt_person_name)).getText().toString());
        // The initials expected are the first letters of the two parts of the contact's name.
        assertEquals("BR", ((TextView) tiles.getChildAt(0).findViewById(R.id.txt_person_initials)).getText().toString());
        // The last tile is the add tile, labelled with the add string and not with a person.
        assertEquals(main.getString(R.string.add), ((TextView) tiles.getChildAt(1).findViewById(R.id.txt_person_name)).getText().toString());

        // The assertions below compare lat 40.5 and lon -73.25 with a delta of 0, so the app must
        // store the fix without rounding.
        AppHost.gpsFix(40.5, -73.25);

        // The read gives null until the location node is written, so the wait ends on the first
        // write.
        assertTrue(AppHost.idleUntil(() -> AppHost.read("users/" + uid + "/location_info") != null));
        Map<?, ?> saved = (Map<?, ?>) AppHost.read("users/" + uid + "/location_info");
        // Firebase may hand numbers back as Long or Double, so both are read through Number.
        assertEquals(40.5, ((Number) saved.get("lat")).doubleValue(), 0);
        assertEquals(-73.25, ((Number) saved.get("lon")).doubleValue(), 0);
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        AppHost.member(true);
        MainActivity main = AppHost.openMain().get();
        // Map.of takes at most ten key-value pairs and gives no iteration order, so the rows are
        // visited in an arbitrary order. Each pass must therefore work whatever screen is
        // currently showing.
        Map<Integer, Class<? extends Fragment>> entries = Map.of(
                R.id.cl_my_profile_layout, MyProfileFragment.class,
                R.id.cl_safety_circle_layout, MyKatanaCircleFragment.class,
                R.id.cl_my_devices, MyDevicesFragment.class,
                R.id.cl_settings_layout, SettingsFragment.class,
                R.id.cl_help_layout, HelpFragment.class,
                R.id.cl_crisis_centers_layout, CrisisCentersFragment.class,
                R.id.cl_about_layout, AboutFragment.class,
                R.id.cl_subscription_layout, SubscriptionDetailsFragment.class,
                R.id.cl_home_layout, MainFragment.class);
        for (Map.Entry<Integer, Class<? extends Fragment>> entry : entries.entrySet()) {
            // The drawer is opened on every pass, so each row is clicked from an open drawer
            // whether or not the last choice closed it.
            openDrawer(main);
            main.findViewById(entry.getKey()).performClick();
            // The fragment's simple name is the failure message, so a failing run names the entry
            // that did not open.
            assertTrue(entry.getValue().getSimpleName(), AppHost.idleUntil(() -> {
                Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // Requiring isResumed waits for the fragment transaction to finish, not just for
                // the fragment to be added.
                return entry.getValue().isInstance(shown) && shown.isResumed();
            }));
        }

        openDrawer(main);
        // The tutorial row is not in the map because it does not replace the content frame; it
        // only reveals cl_hidden_tutorial.
        main.findViewById(R.id.cl_tutorial_layout).performClick();
        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.cl_hidden_tutorial).getVisibility() == View.VISIBLE));
    }
}
