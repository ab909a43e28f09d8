/*
 * Hosts the tutorial screens in a swipeable pager with a linked tab layout. The list is set
 * through newInstance before the view exists. onCreateView builds a GeneralTutorialPagerAdapter
 * over that list on the child fragment manager, so the page fragments belong to this fragment.
 */
package com.galsario.aluma.views.dynamic_tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.extendables.BaseFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class GeneralTutorialFragment extends BaseFragment {

    @BindView(R.id.vp_welcome)
    ViewPager pager;
    @BindView(R.id.tutorial_tab_layout)
    TabLayout tabLayout;
    private GeneralTutorialPagerAdapter adapter;
    /**
     * Defaults to empty, so a fragment created without a list shows no pages; a null list passed
     * in is ignored by setData, which leaves the pager empty.
     */
    private List<TutorialScreenEntity> tutorialScreens = new ArrayList<>();

    public static GeneralTutorialFragment newInstance(List<TutorialScreenEntity> screenEntities) {
        GeneralTutorialFragment generalTutorialFragment = new GeneralTutorialFragment();
        generalTutorialFragment.setTutorialScreens(screenEntities);
        return generalTutorialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View root = inflater.inflate(R.layout.fragment_general_tutorial, container, false);
        setUnbinder(ButterKnife.bind( this, root ));

        adapter = new GeneralTutorialPagerAdapter( getChildFragmentManager() );
        adapter.setData( tutorialScreens );

        // Both values are in pixels: 60 between pages, and padding of 60 on the left, top and
        // right but 10 at the bottom.
        pager.setPageMargin(60);
        pager.setPadding(60, 60, 60, 10);

        pager.setAdapter(adapter);
        // Passing true makes the tabs rebuild whenever the adapter's data changes.
        tabLayout.setupWithViewPager(pager, true);
        return root;
    }

    public void setTutorialScreens(List<TutorialScreenEntity> tutorialScreens) {
        this.tutorialScreens = tutorialScreens;
    }
}
