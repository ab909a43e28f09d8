/*
 * A welcome tutorial page that gives TutorialPageFragment the arc device icon, the arc name and
 * the device description string.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage4Fragment extends TutorialPageFragment {

    public TutorialPage4Fragment() {
        super(R.drawable.my_devices_arc_icon, R.string.katana_arc_name, R.string.my_device_description);
    }

    public static TutorialPage4Fragment newInstance() {
        return new TutorialPage4Fragment();
    }
}
