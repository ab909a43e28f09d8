/*
 * Inflates the about layout, fills the version line by formatting about_version with
 * Tools.getBuildVersion, and makes five text views open fixed URLs through Tools.openURL.
 * Attaching the fragment logs a navigation event.
 */
package com.galsario.aluma.views.about;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;

/**
 * About screen: the app's name and version, its terms and privacy pages and its social links.
 */
public class AboutFragment extends BaseFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        ((TextView) view.findViewById(R.id.tv_about_version)).setText(getString(R.string.about_version, Tools.getBuildVersion(getActivity())));
        openOnClick(view, R.id.tv_about_terms, Const.Url.TERMS_CONDITIONS_URL);
        openOnClick(view, R.id.tv_about_privacy, Const.Url.PRIVACY_POLICY_URL);
        openOnClick(view, R.id.tv_about_facebook, Const.Url.KATANA_FACEBOOK);
        openOnClick(view, R.id.tv_about_instagram, Const.Url.KATANA_INSTAGRAM);
        openOnClick(view, R.id.tv_about_linkedin, Const.Url.KATANA_LINKEDIN);
        return view;
    }

    /**
     * Looks the view up in the freshly inflated root. The listener calls getActivity() at click
     * time, not at wiring time.
     */
    private void openOnClick(View root, int viewId, String url) {
        root.findViewById(viewId).setOnClickListener(v -> Tools.openURL(getActivity(), url));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The event is logged on every attach, so attaching the fragment again logs the event
        // again.
        MixpanelManager.NavigationEvents.navigateAbout();
    }
}
