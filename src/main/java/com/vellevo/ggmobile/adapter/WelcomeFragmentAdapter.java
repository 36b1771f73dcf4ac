/*
 * Builds the list of welcome pages once in the constructor and serves it to the pager by position,
 * with the same dot indicator for every page. A first visit shows only page ONE. Otherwise every
 * Page is shown, minus the last one when the RMS check passes or the current product is 2.
 */
package com.vellevo.ggmobile.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.fragment.WelcomePageFragment;
import com.vellevo.ggmobile.fragment.WelcomePageFragment.Page;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.view.pager.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of Welcome Fragment Screens
 */

public class WelcomeFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    protected final List<Fragment> fragments;

    public WelcomeFragmentAdapter(FragmentManager fm, Boolean isFirstVisit, VellevoSettings settings) {
        super(fm);

        // isFirstVisit is unboxed here, so a null Boolean throws NullPointerException.
        if (isFirstVisit) {
            fragments = new ArrayList<>(1);
            fragments.add(WelcomePageFragment.newInstance(WelcomePageFragment.Page.ONE));
        } else {
            // RMS and product 2 skip the last welcome page
            if (Utils.isRMS(null) || settings.getCurrentProduct() == 2) {
                fragments = new ArrayList<>(Page.values().length - 1);
                for (Page page : Page.values()) {
                    // Keeps ordinals 0 to n-2: with four Page values, pages 0, 1 and 2 are added
                    // and the fourth is dropped.
                    if (page.ordinal() < Page.values().length - 1) {
                        fragments.add(WelcomePageFragment.newInstance(page));
                    }
                }
            } else {
                fragments = new ArrayList<>(Page.values().length);
                for (Page page : Page.values()) {
                    fragments.add(WelcomePageFragment.newInstance(page));
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getIconResId(int index) {
        // index is ignored; every page gets the same indicator drawable.
        return R.drawable.dot_indicator;
    }
}
