/*
 * The first welcome tutorial page. It gives TutorialPageFragment the app icon and the welcome
 * title and description strings.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage1Fragment extends TutorialPageFragment {

    public TutorialPage1Fragment() {
        super(R.drawable.katana_app_icon_512px, R.string.tutorial_page_welcome_title, R.string.tutorial_page_welcome_description);
    }

    public static TutorialPage1Fragment newInstance() {
        return new TutorialPage1Fragment();
    }
}
