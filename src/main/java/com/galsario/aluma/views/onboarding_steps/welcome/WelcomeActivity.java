/*
 * Runs the welcome tutorial as a swipeable pager with tab indicators, whose pages come from the
 * tutorial screens that TutorialsViewModel loads. onCreate starts the load; when the event arrives
 * it keeps the Android screens, adds one blank screen at the end and hands the list to the
 * adapter. While in the foreground the activity listens for a "ContinueFromTutorial" broadcast,
 * which marks the welcome step done and lets StepManager move on. Selecting some pages pauses
 * video, location-permission results go to the page on screen, and back returns to the splash
 * screen.
 */
package com.galsario.aluma.views.onboarding_steps.welcome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.repositories.localdb.general_info.TutorialRepo;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.managers.StepManager;
import com.galsario.aluma.views.dynamic_tutorial.GeneralTutorialPagerAdapter;
import com.galsario.aluma.views.dynamic_tutorial.TutorialsViewModel;
import com.galsario.aluma.views.splash.SplashActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

    private static final int PAGER_PADDING = 60;
    @BindView(R.id.vp_welcome)
    ViewPager pager;
    @BindView(R.id.tutorial_tab_layout)
    TabLayout tabLayout;
    GeneralTutorialPagerAdapter adapter;
    private TutorialsViewModel tutorialsViewModel;
    private TutorialRepo tutorialRepo;

    public static void StartActivity(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);
        adapter = new GeneralTutorialPagerAdapter(getSupportFragmentManager());
        tutorialRepo = new TutorialRepo(getApplication());
        tutorialsViewModel = new ViewModelProvider(this).get(TutorialsViewModel.class);
        // The load is started before observing, and the result arrives later through the event
        // observed below.
        tutorialsViewModel.getAllTutorialScreens();

        tutorialsViewModel.allTutorialScreens().observeEvent(this, tutorialScreenEntities -> {
            List<TutorialScreenEntity> androidTutorialScreens = new ArrayList<>();
            for (TutorialScreenEntity tutorialScreenEntity : tutorialScreenEntities) {
                // This is a substring test, so any os value containing "android" counts, including
                // one that lists several platforms.
                if (tutorialScreenEntity.getOs().contains("android")) {
                    androidTutorialScreens.add(tutorialScreenEntity);
                }
            }
            // The blank entity adds a final page after the Android screens, so an empty result
            // still leaves one page.
            androidTutorialScreens.add(new TutorialScreenEntity());
            adapter.addContext(this);
            adapter.setData(androidTutorialScreens);
        });

        // These values are in pixels: 60 between pages and on the left, top and right edges, and
        // 10 at the bottom.
        pager.setPageMargin(PAGER_PADDING);
        pager.setPadding(PAGER_PADDING, PAGER_PADDING, PAGER_PADDING, 10);
        pager.setAdapter(adapter);

        // The second argument makes the tabs rebuild when the adapter's data changes, so the tab
        // count follows the loaded screens.
        tabLayout.setupWithViewPager(pager, true);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the first or third page sends "pause_video" through the local
                // broadcast manager; other pages send nothing.
                if (position == 0 || position == 2) {
                    LocalBroadcastManager.getInstance(WelcomeActivity.this).sendBroadcast(new Intent("pause_video"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered in onResume and removed in onPause, so a
        // "ContinueFromTutorial" broadcast sent while the activity is paused is not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(onGotIt, new IntentFilter("ContinueFromTutorial"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onGotIt);
    }

    private BroadcastReceiver onGotIt = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The welcome step is marked finished before checkInitStep is called, so the flag is
            // already set when the next step is chosen.
            StepManager.getInstance().setWelcomeFinished(true);
            StepManager.getInstance().checkInitStep(WelcomeActivity.this);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 110 is forwarded to the fragment on the current page
        if (Const.IntentData.REQUEST_CODE_ASK_LOCATION_PERMISSIONS == requestCode) {
            // instantiateItem is used to look up the fragment for the current page. Results for
            // this request code that do not reach a BaseFragment are dropped, not passed to the
            // superclass.
            Fragment fragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing after starting the splash screen removes this activity from the back stack.
        SplashActivity.StartActivity(this, true);
        finish();
    }
}
