/*
 * Feeds a ViewPager from a flat list of EntityBase pages, building one PageFragment per position
 * through FragmentStatePagerAdapter. setPages replaces the list and calls notifyDataSetChanged,
 * after which getItemPosition keeps only fragments whose entity still sits at the index they were
 * built for. setPrimaryItem tracks the visible fragment, toggles user-visible hints, hands it the
 * page control and notifies a PrimaryItemListener. Position lookups scan the list by equals while
 * holding its lock.
 */
package com.belrazo.binder.ui.pager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import fileimport.view.FileImportView;

import java.util.ArrayList;
import java.util.List;

public class CorePagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = CorePagerAdapter.class.getSimpleName();
    /**
     * Flat list of pages shown, one fragment per entry; replaced by setPages and returned live by
     * getAllPages.
     */
    protected final List<EntityBase> allPages = new ArrayList<>();
    /**
     * Given to each PageFragment as page control, both on creation and when it becomes primary;
     * showEmptyState is called on it for web or location pages.
     */
    protected FileImportView fragmentListener;
    private PrimaryItemListener selectionListener;
    /**
     * Last fragment passed to setPrimaryItem; BinderPager reads it for its touch and swipe
     * decisions.
     */
    private Fragment primaryFragment;

    public CorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setSelectionListener(PrimaryItemListener mSelectionListener) {
        this.selectionListener = mSelectionListener;
    }

    public void setFragmentListener(FileImportView listener) {
        this.fragmentListener = listener;
    }

    @Override
    public int getCount() {
        return allPages.size();
    }

    /**
     * After notifyDataSetChanged, a fragment is kept only if it is a PageFragment whose entity is
     * still at its creation index. For example, a fragment built at position 2 whose page moved to
     * index 3 gets POSITION_NONE and is recreated.
     */
    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof PageFragment)) {
            return POSITION_NONE;
        }
        PageFragment fragment = (PageFragment) object;
        EntityBase entity = fragment.getEntity();
        if (entity == null) {
            return POSITION_NONE;
        }

        int index = allPages.indexOf(entity);
        int position = fragment.getPosition();
        if (index == -1 || position != index) {
            return POSITION_NONE;
        }

        return POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object == null) return;

        Fragment fragment = (Fragment) object;
        // ViewPager calls this repeatedly for the same item, so work is done only when the primary
        // fragment changes.
        if (!fragment.equals(primaryFragment)) {
            // Hide the previous primary item
            if (primaryFragment != null) {
                primaryFragment.setUserVisibleHint(false);
            }

            // Show the new primary item
            fragment.setUserVisibleHint(true);
            primaryFragment = fragment;

            if (fragment instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) fragment;
                // Fragments restored by FragmentStatePagerAdapter do not pass through getItem, so
                // the page control is set here as well.
                pageFragment.setPageControl(fragmentListener);
                if (pageFragment.isWebPage() || pageFragment.isLocationPage()) {
                    fragmentListener.showEmptyState();
                }
                ((PageFragment) primaryFragment).setPrimary(true);
            }

            if (selectionListener != null) {
                selectionListener.onPrimaryItemChanged();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase page = getPage(position);
        if (page == null) {
            Log.e(TAG, "getItem(), no page at {}", position);
            // Out-of-range positions get an empty plain Fragment rather than null.
            return new Fragment();
        }

        PageFragment pageFragment = PageFragment.newInstance(page, position);
        pageFragment.setPageControl(fragmentListener);
        return pageFragment;
    }

    public EntityBase getPage(int index) {
        // Negative or past-end indexes return null.
        if (allPages.size() > index && index >= 0) {
            return allPages.get(index);
        }
        return null;
    }

    /**
     * Gets the 1-based index of the specified page among the pager's pages of its file, counted from the file's
     * first page.
     * 
     * @param page The page.
     * @return the index of the page within its file, at least 1, or -1 if the page is null.
     */
    public int getPageSpan(EntityBase page) {
        int pageSpan = 0;
        if (page == null) {
            return -1;
        }

        if (page instanceof BinderPage) {
            File2 file = ((BinderPage) page).getFile();
            if (file != null) {
                BinderPage firstPage = file.getFirstPage();
                synchronized (allPages) {
                    int position = getPagePosition(firstPage);
                    if (position != -1) {
                        // Counts from the file's first page up to and including the given page, so
                        // in [a1, a2, a3, b1], a3 gives 3. If the page is not found from there,
                        // the count runs to the end of the list; a page with no file or an
                        // unlisted first page gives 1.
                        for (int index = position; index < allPages.size(); index++) {
                            pageSpan++;
                            EntityBase cursorPage = allPages.get(index);
                            if ((cursorPage != null) && cursorPage.equals(page)) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return Math.max(pageSpan, 1);
    }

    public int getPagePosition(EntityBase page) {
        Log.d(TAG, "getPagePosition page=" + page);
        if (page == null) {
            return -1;
        }

        // Linear scan by equals that returns the first match.
        synchronized (allPages) {
            for (int index = 0; index < allPages.size(); index++) {
                EntityBase cursor = allPages.get(index);
                if (cursor != null && cursor.equals(page)) {
                    return index;
                }
            }
            return -1;
        }
    }

    public List<EntityBase> getAllPages() {
        // Returns the adapter's own list, not a copy; editing it bypasses notifyDataSetChanged.
        return allPages;
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    /**
     * Set all specified pages to the Pager.
     */
    public void setPages(List<EntityBase> pages) {
        Log.d(TAG, "reload allPages=" + pages);
        // A null list leaves the current pages unchanged.
        if (pages == null) {
            Log.e(TAG, "reload(), no pages");
            return;
        }

        // Copies into the adapter's list, so later edits to the caller's list have no effect;
        // notifyDataSetChanged then consults getItemPosition for each live fragment.
        allPages.clear();
        allPages.addAll(pages);
        super.notifyDataSetChanged();
    }

    public interface PrimaryItemListener {
        /**
         * The current visible item changes.
         */
        void onPrimaryItemChanged();
    }
}
