/*
 * Backs a FragmentPagerAdapter with a list of fragments supplied by the caller, so page i is entry
 * i.
 */
package com.calnotra.bnewmusicplayer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per fragment of the list, in list order.
 */
public class G_BottomViewFragmentAdapter extends FragmentPagerAdapter {
    /**
     * The caller's list object is kept rather than copied, so getCount and getItem follow later
     * changes to it.
     */
    private final ArrayList<Fragment> fragmentList;

    public G_BottomViewFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
