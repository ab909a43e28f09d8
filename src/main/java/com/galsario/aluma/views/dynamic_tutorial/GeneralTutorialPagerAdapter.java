/*
 * Supplies one page fragment per tutorial screen to a ViewPager and keeps its own copy of the
 * list. Pages are DynamicTutorialPageFragment instances. The one exception is the last page, which
 * becomes a TutorialPage10Fragment when a WelcomeActivity context was passed to addContext.
 */
package com.galsario.aluma.views.dynamic_tutorial;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.views.onboarding_steps.welcome.WelcomeActivity;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage10Fragment;

import java.util.ArrayList;
import java.util.List;

public class GeneralTutorialPagerAdapter extends FragmentStatePagerAdapter {

    private List<TutorialScreenEntity> pagesList = new ArrayList<>();
    private Context activityContext;

    public GeneralTutorialPagerAdapter(FragmentManager fm) {
        // Only the current page is resumed and the others stop at started, so each page's onResume
        // and onPause mark it becoming or leaving the current page.
        super( fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT );
    }

    public void addContext( Context context ) {
        activityContext = context;
    }

    public void setData(List<TutorialScreenEntity> pages) {
        // Null is ignored and the old pages stay. Otherwise the list is copied, so later changes
        // to the caller's list do not reach the pager.
        if (pages != null) {
            pagesList.clear();
            pagesList.addAll( pages );
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The class must match exactly, so subclasses of WelcomeActivity do not count. With five
        // screens, position 4 then gives TutorialPage10Fragment and positions 0 to 3 give dynamic
        // pages.
        if( activityContext != null && activityContext.getClass().equals( WelcomeActivity.class ) ) {
            if (position == pagesList.size() - 1) {
                return TutorialPage10Fragment.newInstance(true);
            }
        }
        return DynamicTutorialPageFragment.newInstance( pagesList.get( position ) );
    }

    @Override
    public int getCount() {
        return pagesList.size();
    }
}
