/*
 * Backs the feed list by keeping every loaded ActionItem newest first and showing either all of
 * them or only those of one board, depending on the filter. The visible list is rebuilt inside
 * getItemCount, and onBindViewHolder indexes that rebuilt list. Items come in through setFeeds,
 * addFeeds and updateFeeds, and leave by board or by board and group id. removeFeeds, updateFeeds
 * and setFilter refresh the view themselves, while addFeeds, setFeeds and removeFeedsOfBoard leave
 * that to the caller. Each row shows title, summary and group title, and loads its icon
 * asynchronously with a check against recycled rows.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitem.ActionItem;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.common.GeneralFeedsUtil;
import app.core2.ApplicationDelegate;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.UserBinder;
import theme.ThemeColors;
import app.image.BinderUtil;

import com.belrazo.binder.ui.util.AndroidUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {

    private OnFeedClickListener listener;
    private String filter;
    /**
     * Full sorted list of loaded items; setFeeds replaces it with the caller's list.
     */
    private List<ActionItem> feeds = new ArrayList<>();
    /**
     * Null until getItemCount first runs; afterwards it is either the feeds list itself or a new
     * list of the matching items.
     */
    private List<ActionItem> filteredFeeds;
    private Context context;

    public GeneralFeedsAdapter(Context context, OnFeedClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Rebuild the visible list from the board filter on every count request.
        if (TextUtils.isEmpty(filter)) {
            // Without a filter the full list itself is shared, so the All tab shows every item
            // without copying.
            filteredFeeds = feeds;
        } else {
            if (feeds != null) {
                filteredFeeds = new ArrayList<>();
                for (ActionItem feed : feeds) {
                    // For example, with filter B2 and items from boards B1, B2 and B2, the visible
                    // list holds the two B2 items in their sorted order, and the count is 2.
                    if (TextUtils.equals(feed.getBoardId(), filter)) {
                        filteredFeeds.add(feed);
                    }
                }
            }
        }
        return filteredFeeds != null ? filteredFeeds.size() : 0;
    }

    /**
     * Merges the new items and re-sorts the whole list newest first; callers refresh the view
     * themselves.
     */
    public void addFeeds(List<ActionItem> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            this.feeds.addAll(feeds);
            Collections.sort(this.feeds, GeneralFeedsUtil.getNewestFirst());
        }
    }

    /**
     * Drops every item whose board id matches the board; the view is not refreshed here.
     */
    public void removeFeedsOfBoard(@NonNull UserBinder board) {
        Iterator<ActionItem> itr = feeds.iterator();
        while (itr.hasNext()) {
            ActionItem feed = itr.next();
            if (TextUtils.equals(feed.getBoardId(), board.getBoardId())) {
                itr.remove();
            }
        }
    }

    /**
     * Each Feed2 names a board by its object id and a group by its id. For each entry only the
     * first item matching both is removed, and one refresh follows the whole batch.
     */
    public void removeFeeds(List<Feed2> feeds) {
        if (feeds != null) {
            for (EntityBase feed : feeds) {
                Iterator<ActionItem> itr = this.feeds.iterator();
                while (itr.hasNext()) {
                    ActionItem a = itr.next();
                    if (TextUtils.equals(feed.getObjectId(), a.getBoardId())
                            && TextUtils.equals(feed.getId(), a.getGroupId())) {
                        itr.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Items that match an existing one by isSameAs are copied into it in place and keep their list
     * position. The rest are added and re-sorted through addFeeds. The view is refreshed on every
     * call.
     */
    public void updateFeeds(List<ActionItem> feeds) {
        List<ActionItem> copies = null;
        for (ActionItem feed : feeds) {
            boolean found = false;
            for (ActionItem exist : this.feeds) {
                if (feed.isSameAs(exist)) {
                    exist.copyFrom(feed);
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (copies == null) {
                    copies = new ArrayList<>();
                }
                copies.add(feed);
            }
        }
        if (copies != null && !copies.isEmpty()) {
            this.addFeeds(copies);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        holder.bind(filteredFeeds.get(position));
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View tileView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mep_ex_item_your_feed, viewGroup, false);
        return new FeedViewHolder(tileView);
    }

    public void setFeeds(List<ActionItem> feeds) {
        this.feeds = feeds;
        // Collections.sort reorders the passed list itself, and that same list object is kept, so
        // the caller's list is now the adapter's backing list.
        Collections.sort(this.feeds, GeneralFeedsUtil.getNewestFirst());
    }

    /**
     * A null or empty board id turns filtering off; the refresh makes getItemCount rebuild the
     * visible list.
     */
    void setFilter(String boardId) {
        filter = boardId;
        notifyDataSetChanged();
    }

    public interface OnFeedClickListener {
        void onFeedClick(ActionItem feed);
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read from the outer adapter's context when the holder is built; every row gets this
         * fixed height.
         */
        private final int itemHeight = context.getResources().getDimensionPixelSize(
                R.dimen.quick_links_tile_view_height);

        private TextView postTimeView;
        private ImageView iconView;
        private TextView titleView;
        private TextView infoView;

        public FeedViewHolder(View itemView) {
            super(itemView);

            postTimeView = itemView.findViewById(R.id.tv_post_time);
            iconView = itemView.findViewById(R.id.iv_link);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);

            itemView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // The tag is the item last bound to this row, so a click reports the current item even
            // after the row is recycled.
            ActionItem feed = (ActionItem) v.getTag();
            if (listener != null) {
                listener.onFeedClick(feed);
            }
        }

        private void loadIcon(ActionItem feed, String path) {
            // Board links with a board id download a board resource named by path, and group links
            // fetch a tag value named by path. Other items keep the placeholder, and errors leave
            // the placeholder in place.
            if (ActionItem.isBoardLink(feed) && !TextUtils.isEmpty(feed.getBoardId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadBinderResource(
                        feed.getBoardId(),
                        path,
                        new ResultCallback2<String>() {

                            @Override
                            public void onResult(String result) {
                                // The row may have been rebound to another item while the request
                                // ran, so the result is shown only if the tag still refers to this
                                // same item.
                                if (itemView.getTag() == feed) {
                                    showIcon(result);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }
                        });
            } else if (ActionItem.isGroupLink(feed)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                MyProfileInteractorImpl.getInstance().fetchTagValue(
                        path,
                        new ResultCallback2<String>() {
                            @Override
                            public void onResult(String result) {
                                if (itemView.getTag() == feed) {
                                    showIcon(result);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }
                        });
            }
        }

        private void applyMargins(int position) {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    itemHeight
            );
            layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            if (position == 0) {
                layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            }
            itemView.setLayoutParams(layoutParams);
        }

        private void loadIconFromUrl(ActionItem feed) {
            String url = feed.getImage();
            if (!TextUtils.isEmpty(url)) {
                // Take the last path segment, without any query part.
                int s = url.lastIndexOf("/");
                int e = url.indexOf("?", s + 1);
                if (s >= 0 && s < url.length()) {
                    if (e != -1) {
                        loadIcon(feed, url.substring(s + 1, e));
                    } else {
                        loadIcon(feed, url.substring(s + 1));
                    }
                }
            }
        }

        private void showIcon(String result) {
            com.bumptech.glide.Glide.with(ApplicationDelegate.getContext())
                    .load(result)
                    .placeholder(R.drawable.general_feed_placeholder)
                    .error(R.drawable.general_feed_placeholder)
                    .into(FeedViewHolder.this.iconView);
        }

        public void bind(ActionItem feed) {
            itemView.setTag(feed);
            // The placeholder is reset before the async load, so a recycled row does not keep
            // showing the previous item's icon while it waits.
            iconView.setImageDrawable(ResourcesCompat.getDrawable(
                    context.getResources(),
                    R.drawable.general_feed_placeholder,
                    null));
            loadIconFromUrl(feed);

            titleView.setText(feed.getName());

            // The subtitle is preferred over the description; either one is parsed as HTML and
            // reduced to plain text, and with neither the line is cleared.
            if (!TextUtils.isEmpty(feed.getSubtitle())) {
                infoView.setText(Html.fromHtml(feed.getSubtitle()).toString());
            } else if (!TextUtils.isEmpty(feed.getDescription())) {
                infoView.setText(Html.fromHtml(feed.getDescription()).toString());
            } else {
                infoView.setText("");
            }
            Drawable[] drawables = titleView.getCompoundDrawables();
            if (drawables != null && drawables.length > 0) {
                // Tints the title's left compound drawable with the theme's primary color.
                AndroidUtils.tintDrawable(drawables[0],
                        ThemeColors.resolveColor(titleView, R.attr.colorPrimary));
            }

            postTimeView.setVisibility(
                    TextUtils.isEmpty(feed.getGroupTitle()) ? View.GONE : View.VISIBLE);
            postTimeView.setText(feed.getGroupTitle());

            // Only position 0 gets the extra top margin, and margins are recomputed on each bind
            // because a recycled row may change position.
            applyMargins(getAdapterPosition());
        }
    }
}
