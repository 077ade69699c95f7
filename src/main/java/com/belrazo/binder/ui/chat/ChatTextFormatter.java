/*
 * Interface for chat text formatters: they report their visibility, read-only and selection state,
 * and turn feed objects into display names or styled text.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.model.Feed2;

import app.feed.model.DecoratedFeed;

public interface ChatTextFormatter {

    boolean isVisible();

    boolean isReadOnly();

    boolean isSelected();

    String getLabel();

    /** The id of the workspace whose feeds are shown. */
    String getBoardId();

    String getDisplayName(Feed2 pojo);

    /**
     * Takes an Android Context along with the decorated feed; each implementation decides what the
     * returned builder contains.
     */
    SpannableStringBuilder buildSpannable(Context context, DecoratedFeed decoratedFeed);

}
