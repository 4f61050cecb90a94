/*
 * Supplies a pager with fragments in the order they were added: getItem returns the fragment at
 * that index and getCount the list size, so pager positions map one to one onto add order.
 */
package com.elvalio.itelmobiledialer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class TabPagerAdapter extends FragmentStatePagerAdapter {
    List<Fragment> fragments = new ArrayList();

    public final void addFragment(Fragment fragment) {
        this.fragments.add(fragment);
    }

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }
}
