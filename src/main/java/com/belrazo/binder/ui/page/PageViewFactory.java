/*
 * Declares the single method that turns an item type code into a page view.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class PageViewFactory {
    public abstract PageView createPageView(@NonNull Context context, int itemType);
}
