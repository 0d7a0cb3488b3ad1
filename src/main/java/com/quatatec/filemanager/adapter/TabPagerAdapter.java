/*
 * A FragmentPagerAdapter over two lists held as the caller passed them. fragments gives the page
 * count and the fragment at each position, and titles is read by index for page titles, so it
 * needs an entry for every page that is asked for.
 */
package com.quatatec.filemanager.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private List<String> titles;
    private List<android.support.v4.app.Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm,List<String> titles,List<android.support.v4.app.Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
