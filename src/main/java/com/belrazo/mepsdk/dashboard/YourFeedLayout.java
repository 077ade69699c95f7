/*
 * Hosts a horizontal feed strip made of a title, a RecyclerView backed by FeedAdapter, and a
 * spacer, all three hidden until feed items arrive. setGeneralFeedsData replaces the items and
 * shows or hides the three views together, and appendFeeds adds items and reveals them.
 * removeMeetings drops items contact by contact and hides the section once the adapter is empty.
 * updateFeeds and removeFeeds pass straight to the adapter without touching visibility.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import app.actionitem.ActionItem;

import app.model.Feed2;
import app.model.UserBinder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class YourFeedLayout extends LinearLayout {
    private TextView titleView;
    private RecyclerView feedList;
    private FeedAdapter feedAdapter;
    private Context context;
    private Space spacer;

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_dashboard_your_feed, this);
        titleView = rootView.findViewById(R.id.tv_your_feed);
        titleView.setVisibility(GONE);
        feedList = rootView.findViewById(R.id.recyclerView_your_feed);
        feedList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Created with a null listener; setListener supplies one later.
        feedAdapter = new FeedAdapter(getContext(), null);
        feedList.setAdapter(feedAdapter);
        feedList.setVisibility(GONE);

        // The spacer is shown and hidden together with the strip, and setSpaceVisible can set it
        // separately.
        spacer = rootView.findViewById(R.id.your_feed_spacer);
    }

    public boolean hasFeeds() {
        return feedAdapter != null && feedAdapter.getItemCount() > 0;
    }

    public void appendFeeds(List<ActionItem> feeds) {
        // feeds must be non-null because isEmpty is called on it; an empty list changes nothing.
        if (feedAdapter != null && !feeds.isEmpty()) {
            feedAdapter.addFeeds(feeds);
            feedAdapter.notifyDataSetChanged();
            if (spacer.getVisibility() != VISIBLE) {
                spacer.setVisibility(VISIBLE);
            }
            if (titleView.getVisibility() != VISIBLE) {
                titleView.setVisibility(VISIBLE);
            }
            if (feedList.getVisibility() != VISIBLE) {
                feedList.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Delegates to the adapter and leaves the section's visibility as it is.
     */
    public void updateFeeds(List<Feed2> feedUpdates) {
        feedAdapter.removeMatching(feedUpdates);
    }

    public void removeFeeds(List<ActionItem> feeds) {
        feedAdapter.mergeItems(feeds);
    }

    public void removeMeetings(Collection<UserBinder> meetings) {
        if (meetings != null) {
            Iterator<UserBinder> iterator;
            // The loop body is empty: the for-update clause calls removeByContact for each
            // meeting, and a single notify follows the whole pass.
            for (iterator = meetings.iterator(); iterator.hasNext(); feedAdapter.removeByContact(iterator.next())) {
            }
            feedAdapter.notifyDataSetChanged();
        }

        // Runs even when meetings is null, so the call also hides a section that is already empty.
        if (!hasFeeds()) {
            if (spacer.getVisibility() != GONE) {
                spacer.setVisibility(GONE);
            }
            if (titleView.getVisibility() != GONE) {
                titleView.setVisibility(GONE);
            }
            if (feedList.getVisibility() != GONE) {
                feedList.setVisibility(GONE);
            }
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setGeneralFeedsData(List<ActionItem> feeds) {
        // Null or empty input hides the section without clearing the adapter, so hasFeeds can
        // still report true afterwards.
        if (feeds != null && !feeds.isEmpty()) {
            spacer.setVisibility(VISIBLE);
            feedList.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
            if (feedAdapter != null) {
                feedAdapter.setItems(feeds);
                feedAdapter.notifyDataSetChanged();
            }
        } else {
            spacer.setVisibility(GONE);
            feedList.setVisibility(GONE);
            titleView.setVisibility(GONE);
        }
    }

    public void setListener(FeedAdapter.OnFeedClickListener listener) {
        feedAdapter.setListener(listener);
    }

    public void setSpaceVisible(boolean visible) {
        if (spacer != null) {
            spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
