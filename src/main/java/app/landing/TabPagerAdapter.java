/*
 * Pager adapter whose pages come from a TabRegistry, set up once in the constructor from the lite
 * flag and the fab helper. Page count, titles, fragment creation and class lookup all go to the
 * registry by position. Each fragment instance the pager actually uses is reported back to the
 * registry.
 */
package app.landing;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.mepsdk.internal.landing.HomeFabHelper;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final FragmentManager fragmentManager;
    private TabRegistry tabs;

    public TabPagerAdapter(FragmentManager fragmentManager, Context context, boolean isLite, HomeFabHelper helper) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.tabs = new TabRegistry();
        this.tabs.setup(isLite, helper);
    }

    @Override
    public int getCount() {
        return tabs.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged makes the pager drop and
        // rebuild all pages instead of keeping them.
        return -2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.getTabPageTitle(context, position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing fragment instead of one from getItem(), so the
        // registry is told about whichever instance is actually used.
        Fragment instantiatedFragment = (Fragment) super.instantiateItem(container, position);
        tabs.onFragmentInstantiated(instantiatedFragment);
        return instantiatedFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return tabs.createFragment(position);
    }

    public Fragment findFragment(Class<? extends Fragment> fragmentClass) {
        // Returns the first fragment in the manager that is an instance of the class, subclasses
        // included, or null if none is.
        for (Fragment f : fragmentManager.getFragments()) {
            if (fragmentClass.isInstance(f)) return f;
        }
        return null;
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        return tabs.getTabClass(position);
    }

    public TabRegistry getTabs() {
        return tabs;
    }
}
