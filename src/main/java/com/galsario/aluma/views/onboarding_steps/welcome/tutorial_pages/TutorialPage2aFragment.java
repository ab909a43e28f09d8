/*
 * A welcome tutorial page that gives TutorialPageFragment the walk-with-me icon, the walk-with-me
 * title and its description string.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage2aFragment extends TutorialPageFragment {

    public TutorialPage2aFragment() {
        super(R.drawable.safety_circle_walk_with_me_icon, R.string.title_walk_with_me, R.string.tutorial_page_wwm_description);
    }

    public static TutorialPage2aFragment newInstance() {
        return new TutorialPage2aFragment();
    }
}
