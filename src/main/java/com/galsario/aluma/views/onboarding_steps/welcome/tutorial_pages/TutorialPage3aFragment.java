/*
 * A welcome tutorial page that gives TutorialPageFragment the add-contact image, the circle title
 * and the circle description string.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage3aFragment extends TutorialPageFragment {

    public TutorialPage3aFragment() {
        super(R.drawable.btn_add_safe_contact, R.string.katana_circle, R.string.tutorial_page_circle_description);
    }

    public static TutorialPage3aFragment newInstance() {
        return new TutorialPage3aFragment();
    }
}
