/*
 * Pages over fragments in the order addFragment received them, each page titled with the string
 * handed in alongside it.
 */
package com.torbetra.noticias.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over the fragments added in order, each titled with the string given beside it.
 */
public class PagerAdapterMA extends FragmentPagerAdapter {
    /**
     * Kept parallel to titles by addFragment, so one position indexes both lists; a position past
     * the end throws from either getter.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public PagerAdapterMA(FragmentManager fm) {
        super(fm);
    }

    /**
     * The order of these calls sets the page order.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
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
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
