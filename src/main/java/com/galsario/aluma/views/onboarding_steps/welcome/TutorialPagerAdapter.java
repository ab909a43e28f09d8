/*
 * Supplies the fixed eleven pages of the welcome tutorial to a ViewPager, creating a new fragment
 * for each position on request. The page order is set by the switch, not by the page class names.
 * isWelcome is passed only to the final page.
 */
package com.galsario.aluma.views.onboarding_steps.welcome;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage10Fragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage10aFragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage1Fragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage2aFragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage3Fragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage3aFragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage4Fragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage5Fragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage6Fragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage7aVideoFragment;
import com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages.TutorialPage8Fragment;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private boolean isWelcome;

    public TutorialPagerAdapter(FragmentManager fm, boolean isWelcome) {
        // With this behavior only the page on screen is resumed; neighbouring pages held by the
        // pager stay started, so pages can start or stop work in onResume and onPause.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.isWelcome = isWelcome;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions run from 0 to 10 to match getCount. For example, position 3 gives
        // TutorialPage3Fragment while position 1 gives TutorialPage3aFragment.
        switch (position) {
            case 0:
                return TutorialPage1Fragment.newInstance();
            case 1:
                return TutorialPage3aFragment.newInstance();
            case 2:
                return TutorialPage7aVideoFragment.newInstance();
            case 3:
                return TutorialPage3Fragment.newInstance();
            case 4:
                return TutorialPage8Fragment.newInstance();
            case 5:
                return TutorialPage2aFragment.newInstance();
            case 6:
                return TutorialPage4Fragment.newInstance();
            case 7:
                return TutorialPage5Fragment.newInstance();
            case 8:
                return TutorialPage6Fragment.newInstance();
            case 9:
                return TutorialPage10aFragment.newInstance() ;
            case 10:
                return TutorialPage10Fragment.newInstance(isWelcome);
        }
        // Any position outside the cases also yields the final page, so raising getCount without
        // adding cases repeats that page.
        return TutorialPage10Fragment.newInstance(isWelcome);
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases; the pager never asks for a position at or beyond
        // this count.
        return 11;
    }

}
