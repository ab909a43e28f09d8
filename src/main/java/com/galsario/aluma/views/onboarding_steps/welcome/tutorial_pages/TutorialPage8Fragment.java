/*
 * A welcome tutorial page that gives TutorialPageFragment the audible-alert icon, the
 * audible-alert title and its description string.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage8Fragment extends TutorialPageFragment {

    public TutorialPage8Fragment() {
        super(R.drawable.safety_circle_audible_alert_icon, R.string.title_audible_alert, R.string.tutorial_page_audible_description);
    }

    public static TutorialPage8Fragment newInstance() {
        return new TutorialPage8Fragment();
    }
}
