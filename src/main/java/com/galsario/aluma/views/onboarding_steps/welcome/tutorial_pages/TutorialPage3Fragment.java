/*
 * A welcome tutorial page that gives TutorialPageFragment the silent-alert icon, the silent-alert
 * title and its description string.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage3Fragment extends TutorialPageFragment {

    public TutorialPage3Fragment() {
        super(R.drawable.safety_circle_silent_alert_icon, R.string.title_silent_alert, R.string.tutorial_page_silent_description);
    }

    public static TutorialPage3Fragment newInstance() {
        return new TutorialPage3Fragment();
    }
}
