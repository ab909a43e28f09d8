/*
 * A welcome tutorial page that gives TutorialPageFragment the keyfob device icon and the keyfob
 * title and description strings.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage6Fragment extends TutorialPageFragment {

    public TutorialPage6Fragment() {
        super(R.drawable.my_devices_keyfob_icon, R.string.tutorial_page_keyfob_title, R.string.tutorial_page_keyfob_description);
    }

    public static TutorialPage6Fragment newInstance() {
        return new TutorialPage6Fragment();
    }
}
