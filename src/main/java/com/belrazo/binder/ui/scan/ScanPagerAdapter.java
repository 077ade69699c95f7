package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager showing each captured page image, read from its file path.
 */
class ScanPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Never null: setPages swaps null for an empty list.
     */
    private List<String> pages = new ArrayList<>();
    /**
     * Page count at the last notifyDataSetChanged.
     */
    private int cachedCount = 0;

    ScanPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Destroy the item from the adapter for a given position.
     * This method removes the view from its container.
     *
     * @param container The pager containing the item to be removed.
     * @param position  The position of the item within the adapter's data set.
     * @param object    The item to be removed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Views are the ImageViews made in instantiateItem, so the cast holds for items from this
        // adapter.
        container.removeView((ImageView) object);
    }

    /**
     * Return the number of pages available.  This is simply the number of entries in the pages list.
     *
     * @return The number of pages in this adapter.
     */
    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * Always reports that the item is no longer present, so the pager rebuilds its views
     * whenever the data set changes.
     *
     * @param object The object (View) in question.
     * @return POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        // Every item is reported gone, so each data change rebuilds all page views instead of
        // reusing them.
        return POSITION_NONE;
    }

    /**
     * Instantiate the item at a given position.  This method will create an ImageView and show the
     * image of the page at that position.
     *
     * @param container Pager containing this item.
     * @param position  Position of this element in the data set.
     * @return The View that was created to display this item.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        // -1 for width and height means MATCH_PARENT, so each page fills the pager.
        container.addView(view, -1, -1);
        String imagePath = pages.get(position);
        // Decodes the whole file at full size on the calling thread; a path that cannot be decoded
        // gives a null bitmap and an empty view.
        view.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        return view;
    }

    /**
     * Indicates if a given view is associated with a given object (the one that is used by the instantiateItem(ViewGroup container, int position) method)
     *
     * @param view The View to examine
     * @param obj  The object to examine
     * @return True if view is the same as obj, false otherwise.
     */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * This will update the cached count, and call superclass notifyDataSetChanged().
     */
    @Override
    public void notifyDataSetChanged() {
        cachedCount = getCount();

        super.notifyDataSetChanged();
    }

    /**
     * Return the path of the image file at a given index.
     *
     * @param currentItem The index of the current item.
     * @return The path to the image being drawn at the given index.
     */
    String getPagePath(int currentItem) {
        // Throws IndexOutOfBoundsException for an index outside the current list.
        return pages.get(currentItem);
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it change the adapter's
     * data. Callers still need notifyDataSetChanged to refresh the pager.
     */
    void setPages(List<String> pages) {
        if (pages == null) {
            this.pages = new ArrayList<>();
        } else {
            this.pages = pages;
        }
    }
}
