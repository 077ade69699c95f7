/*
 * Keeps the feed's action items sorted newest first and shows at most four of them, plus the
 * shared moreItem tile when there are more. The full list lives in items. visibleItems is rebuilt
 * from it in getItemCount, and getItemViewType and onBindViewHolder read that rebuilt list. Taps
 * hand the bound item, moreItem included, to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import app.actionitem.ActionItem;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The dashboard's "Your feed" row: the general feed items, newest first, as horizontal tiles. Past
 * the first few a shared "more" tile is shown, which opens the full list.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {

    /**
     * Sentinel of the "more" tile, compared by identity.
     */
    public static final ActionItem moreItem = new ActionItem();

    private static final int MAX_VISIBLE = 4;

    private final Context context;
    private final List<ActionItem> items = new ArrayList<>();
    private final List<ActionItem> visibleItems = new ArrayList<>();
    private OnFeedClickListener listener;

    public interface OnFeedClickListener {
        void onFeedClick(ActionItem feed);
    }

    public FeedAdapter(Context context, OnFeedClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setListener(OnFeedClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Rebuilt on every count, so the type and bind calls depend on RecyclerView asking for the
        // count first. Six items give the first four plus moreItem, five rows; four items give
        // four rows and no more tile.
        visibleItems.clear();
        if (items.size() > MAX_VISIBLE) {
            visibleItems.addAll(items.subList(0, MAX_VISIBLE));
            visibleItems.add(moreItem);
        } else {
            visibleItems.addAll(items);
        }
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the more tile, matched by reference; 0 is a feed tile.
        return visibleItems.get(position) == moreItem ? 1 : 0;
    }

    /**
     * Neither setItems nor addFeeds notifies the adapter; callers refresh it themselves.
     */
    public void setItems(List<ActionItem> feeds) {
        items.clear();
        addFeeds(feeds);
    }

    public void addFeeds(List<ActionItem> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            items.addAll(feeds);
            // Sorts descending by timestamp, so 100, 300, 200 become 300, 200, 100. The sort is
            // stable, so equal timestamps keep their order. The whole list is re-sorted, and only
            // when something was added.
            Collections.sort(items, (l, r) -> Long.compare(r.getTimestamp(), l.getTimestamp()));
        }
    }

    /**
     * Drops the items of the given feeds (matched by board id and feed id).
     */
    public void removeMatching(List<Feed2> feeds) {
        if (feeds == null) {
            return;
        }
        for (EntityBase feed : feeds) {
            Iterator<ActionItem> itr = items.iterator();
            while (itr.hasNext()) {
                ActionItem a = itr.next();
                // An item goes only when its board id matches the feed's object id and its group
                // id matches the feed's id.
                if (TextUtils.equals(feed.getObjectId(), a.getBoardId())
                        && TextUtils.equals(feed.getId(), a.getGroupId())) {
                    itr.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Updates the items already shown from the given ones and adds those not shown yet.
     */
    public void mergeItems(List<ActionItem> feeds) {
        if (feeds == null) {
            return;
        }
        List<ActionItem> added = new ArrayList<>();
        for (ActionItem feed : feeds) {
            boolean found = false;
            for (ActionItem exist : items) {
                // A match is updated in place by copyFrom and keeps its place. The list is
                // re-sorted only when some new item is added, so a changed timestamp alone does
                // not move an item.
                if (feed.isSameAs(exist)) {
                    exist.copyFrom(feed);
                    found = true;
                    break;
                }
            }
            if (!found) {
                added.add(feed);
            }
        }
        addFeeds(added);
        notifyDataSetChanged();
    }

    /**
     * Drops the items posted in the given binder.
     */
    public void removeByContact(UserBinder binder) {
        if (binder == null) {
            return;
        }
        Iterator<ActionItem> itr = items.iterator();
        while (itr.hasNext()) {
            // Compares board ids as strings; unlike removeMatching, this leaves the adapter
            // refresh to the caller.
            if (TextUtils.equals(itr.next().getBoardId(), binder.getBoardId())) {
                itr.remove();
            }
        }
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The more tile and the feed tiles use different layouts, so RecyclerView never rebinds
        // one kind of view as the other.
        int layout = viewType == 1 ? R.layout.mep_ex_horiz_item_more : R.layout.mep_ex_item_your_feed;
        return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
        holder.bind(visibleItems.get(position));
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private final TextView postTimeView;
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView infoView;

        FeedViewHolder(View itemView) {
            super(itemView);
            postTimeView = itemView.findViewById(R.id.tv_post_time);
            iconView = itemView.findViewById(R.id.iv_link);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            // The tag set in bind carries the current item, so one listener per view serves every
            // item the view is later bound to.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFeedClick((ActionItem) v.getTag());
                }
            });
        }

        void bind(ActionItem feed) {
            itemView.setTag(feed);
            iconView.setImageResource(R.drawable.general_feed_placeholder);
            // The more tile returns after its icon and title are set, so its other views are never
            // touched.
            if (feed == moreItem) {
                titleView.setText(context.getString(R.string.View_More));
                return;
            }
            titleView.setText(feed.getName());
            // The subtitle wins over the description; either may hold HTML, which is turned into
            // plain text. The post-time row shows the group title and is hidden when that is
            // empty.
            String info = !TextUtils.isEmpty(feed.getSubtitle()) ? feed.getSubtitle() : feed.getDescription();
            infoView.setText(TextUtils.isEmpty(info) ? "" : Html.fromHtml(info).toString());
            postTimeView.setVisibility(TextUtils.isEmpty(feed.getGroupTitle()) ? View.GONE : View.VISIBLE);
            postTimeView.setText(feed.getGroupTitle());
        }
    }
}
