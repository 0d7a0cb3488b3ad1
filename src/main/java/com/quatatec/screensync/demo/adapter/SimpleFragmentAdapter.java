/*
 * Pages through a caller-supplied list of fragments that setFragments can replace. getItemPosition
 * always returns POSITION_NONE, so every page is recreated after notifyDataSetChanged. getItemId
 * keys each fragment by its hashCode, so a different instance at the same position gets a
 * different id.
 */
package com.quatatec.screensync.demo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SimpleFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public SimpleFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public void setFragments(List<Fragment> fragments) {
        // Does not notify by itself; notifyDataSetChanged must follow for the pager to pick up the
        // new list.
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        // Unlike the RecyclerView adapters, this has no null check, so the list must be non-null.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return fragments.get(position).hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
