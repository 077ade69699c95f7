package stickylistener;

import android.view.View;

/**
 * Gives a sticky header decoration the header of a list row: its text (rows with the same text
 * share one header) and the view drawn for it.
 */
public interface StickyHeaderCallback {
    String getHeaderText(int position);

    View createHeaderView(int position);
}
