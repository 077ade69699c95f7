package com.belrazo.binder.ui.pageview;

import android.view.View;

/**
 * What the page detail panel's own buttons report to the page screen: the record button's
 * error, a tap on the page header (comments) and on the sign button.
 */
public interface PageViewListener {

    void showErrorDialog();

    void onPageHeaderClicked(View view);

    default void onPageDoubleTapped(View view) {
    }
}
