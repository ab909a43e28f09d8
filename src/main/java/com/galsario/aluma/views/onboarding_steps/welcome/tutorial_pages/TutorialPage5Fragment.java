/*
 * A welcome tutorial page that gives TutorialPageFragment the wallet device icon, the wallet name
 * and the wallet pairing description.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import com.galsario.aluma.R;

public class TutorialPage5Fragment extends TutorialPageFragment {

    public TutorialPage5Fragment() {
        super(R.drawable.my_devices_wallet_icon, R.string.katana_wallet_name, R.string.wallet_pairing_description);
    }

    public static TutorialPage5Fragment newInstance() {
        return new TutorialPage5Fragment();
    }
}
