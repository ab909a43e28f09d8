/*
 * Each page class passes three resource ids to this base through its no-argument constructor.
 * onCreateView then inflates the shared tutorial layout and applies those ids to its image and two
 * text views every time the view is created.
 */
package com.galsario.aluma.views.onboarding_steps.welcome.tutorial_pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseFragment;

/**
 * A plain welcome tutorial page: an image, a title and a description chosen by each page class.
 */
public abstract class TutorialPageFragment extends BaseFragment {

    private final int image;
    private final int title;
    private final int description;

    /**
     * The constructor is package-private, so only classes in this package can define pages. The
     * ids are fixed at construction and read only in onCreateView.
     */
    TutorialPageFragment(int image, int title, int description) {
        this.image = image;
        this.title = title;
        this.description = description;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        ((ImageView) view.findViewById(R.id.iv_tutorial_page)).setImageResource(image);
        ((TextView) view.findViewById(R.id.tv_tutorial_page_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_tutorial_page_description)).setText(description);
        return view;
    }
}
