/*
 * Serves a caller-supplied list of fragments to a ViewPager, one page per entry in list order.
 * setFragments must run before the pager asks for a count, since fragments starts null and
 * getCount reads its size. destroyItem and instantiateItem only pass through to
 * FragmentStatePagerAdapter.
 */
package com.belrazo.binder.ui.search.global;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

class SearchResultPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = null;

    public SearchResultPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int pos) {
        // Returns the prebuilt fragment at that index rather than creating a new one.
        return SearchResultPagerAdapter.this.fragments.get(pos);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }
}
