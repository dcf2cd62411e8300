/*
 * Supplies four tab pages from an array created once per adapter, in this order: map position, map
 * path, paw and moves. Positions past the end of the array return null, and no page titles are
 * provided. The pager resumes only the fragment currently shown.
 */
package com.elsazo.myki_pet.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.fragments.FragmentMapPath;
import com.elsazo.myki_pet.fragments.FragmentMapPosition;
import com.elsazo.myki_pet.fragments.FragmentMoves;
import com.elsazo.myki_pet.fragments.FragmentPaw;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class FragmentsPagerAdapter extends FragmentPagerAdapter {

    /**
     * getItem returns these same instances each time, and their order in the array fixes the tab
     * order.
     */
    private final Fragment[] myFragments = {new FragmentMapPosition(), new FragmentMapPath(), new FragmentPaw(), new FragmentMoves()};
    BaseTabsActivity activity;

    public FragmentsPagerAdapter(Activity context, FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The context must be a BaseTabsActivity, otherwise this cast throws.
        this.activity = (BaseTabsActivity) context;

    }

    @Override
    public Fragment getItem(int position) {
        // Negative positions are not checked and would throw ArrayIndexOutOfBoundsException.
        return position < getCount() ? myFragments[position] : null;
    }

    @Override
    public int getCount() {

        return myFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // No title is supplied for any page.
        return null;
    }
}
