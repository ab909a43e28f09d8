/*
 * Supplies one tutorial page's drawable, title string and description string to
 * TutorialPageFragment through its constructor.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage10aFragment extends TutorialPageFragment {

    public TutorialPage10aFragment() {
        super(R.drawable.home_katana_safety_engaged_icon, R.string.tutorial_page_im_ok_title, R.string.tutorial_page_im_ok_description);
    }

    /**
     * The no-argument constructor already sets all three resources, so newInstance needs no
     * arguments bundle.
     */
    public static TutorialPage10aFragment newInstance() {
        return new TutorialPage10aFragment();
    }
}
