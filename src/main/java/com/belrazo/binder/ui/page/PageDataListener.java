/*
 * Receives feed lists on first load and on later updates.
 */
package com.belrazo.binder.ui.page;

import app.model.Feed2;

import java.util.List;

public interface PageDataListener {

    void onPagesLoaded(List<Feed2> feeds);

    void onPagesUpdated(List<Feed2> feeds);
}
