/*
 * Abstract page for location content that uses the location layout, leaves the preview bitmap to
 * subclasses, and on each attach asks the page control, when one is set, to show its empty state.
 */
package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.core.R;

public abstract class LocationPage extends PageView {
    public LocationPage(Context context) {
        super(context);
    }

    public abstract Bitmap getPreviewBitmap();

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_location_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pageControl != null) {
            pageControl.showEmptyState();
        }
    }
}
