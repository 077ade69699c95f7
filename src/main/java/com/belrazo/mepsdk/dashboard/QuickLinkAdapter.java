/*
 * Feeds a RecyclerView of quick-link entries. The full list sits in items, sorted by
 * AppEntrySorter. On phones outside mode 2, a shortened copy sits in visibleItems and ends with
 * the shared moreItem sentinel. getItemCount rebuilds that shortened copy, so getItem,
 * getItemViewType and binding rely on RecyclerView asking for the count before it asks for
 * positions. The view type picks a layout for the sentinel or for a normal link, and the holder
 * binds text, fetches the icon asynchronously and sets margins by position. Only updateItems and
 * removeItems call notifyDataSetChanged themselves.
 */
package com.belrazo.mepsdk.dashboard;

import app.common.AppConfig;
import common.AppEntrySorter;
import app.core2.ApplicationDelegate;
import app.actionitem.AppEntry;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.image.BinderUtil;
import app.model.Feed2;
import app.model.UserBinder;

import theme.ThemeColors;

import com.belrazo.binder.ui.util.AndroidUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuickLinkAdapter extends RecyclerView.Adapter<QuickLinkAdapter.QuickLinkViewHolder> {

    /**
     * Full entry list, sorted by setItems and addItems; every method that changes data works on
     * this list, never on visibleItems.
     */
    private List<AppEntry> items = new ArrayList<>();
    /**
     * Rebuilt on each getItemCount call in narrow layouts: the first 3 or 4 entries of items, plus
     * moreItem when more exist; not read when isWideLayout is true.
     */
    private List<AppEntry> visibleItems = new ArrayList<>();
    private OnQuickLinkClickListener listener;
    private Context context;
    /**
     * Sentinel matched by reference in getItemViewType and bind; a click on it still reaches the
     * listener like any entry.
     */
    public static final AppEntry moreItem = new AppEntry();

    // 0: list layout, 1: tile layout, 2: shows every item
    private int layoutMode;
    /**
     * When true, list rows get a larger outer margin above the first row and below the last row or
     * the more row.
     */
    private boolean spacingEnabled = false;

    public QuickLinkAdapter(Context contkext, int layoutMode, OnQuickLinkClickListener listener) {
        this.listener = listener;
        this.context = contkext;
        this.layoutMode = layoutMode;
    }

    /**
     * True in mode 2 or on tablets; then every entry is shown and the more sentinel is never
     * added.
     */
    private boolean isWideLayout() {
        return layoutMode == 2
                || AndroidUtils.isTablet(context);
    }

    /**
     * Reads from whichever list getItemCount sized, so the position must come from a count taken
     * after the last data change.
     */
    private AppEntry getItem(int position) {
        return (isWideLayout() ? items : visibleItems).get(position);
    }

    @Override
    public int getItemCount() {
        if (isWideLayout()) {
            return items.size();
        }

        // Tile mode keeps 4 entries, list mode 3. Example: 6 entries in list mode give 3 entries
        // plus moreItem, a count of 4; exactly 3 entries give 3 and no sentinel.
        int max = layoutMode == 1 ? 4 : 3;
        int itemCount = 0;

        visibleItems.remove(moreItem);
        if (items != null) {
            visibleItems.clear();
            if (items.size() > max) {
                visibleItems.addAll(items.subList(0, max));
                visibleItems.add(moreItem);
            } else {
                visibleItems.addAll(items);
            }

            itemCount = visibleItems.size();
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the more row and selects its layouts in onCreateViewHolder; 0 is a normal
        // link.
        return getItem(position) == moreItem ? 1 : 0;
    }

    /**
     * Null or empty input is ignored; new entries are appended without a duplicate check, the
     * whole list is re-sorted, and the caller must notify the adapter.
     */
    public void addItems(List<AppEntry> items) {
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            Collections.sort(this.items, AppEntrySorter.comparator());
        }
    }

    /**
     * Drops every entry whose key equals the chat's board id; no notification is sent.
     */
    public void removeItemsOf(@NonNull UserBinder chat) {
        for (Iterator<AppEntry> iterator = items.iterator(); iterator.hasNext(); ) {
            AppEntry item = iterator.next();
            if (TextUtils.equals(item.getKey(), chat.getBoardId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Size of the full list, which can exceed getItemCount when the list is shortened.
     */
    public int getAllItemCount() {
        return items.size();
    }

    /**
     * For each feed, removes at most one entry: the first whose key and token match the feed's
     * object id and id.
     */
    public void removeItems(List<Feed2> items) {
        if (items != null) {
            for (Feed2 feed : items) {
                for (Iterator<AppEntry> iterator = this.items.iterator(); iterator.hasNext(); ) {
                    AppEntry link = iterator.next();
                    if (TextUtils.equals(feed.getObjectId(), link.getKey())
                            && TextUtils.equals(feed.getId(), link.getToken())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void updateItems(List<AppEntry> updates) {

        List<AppEntry> adds = new ArrayList<>();

        // The labelled continue moves to the next update once a match is handled, so each update
        // touches at most one existing entry.
        next: for (AppEntry update : updates) {
            for (Iterator<AppEntry> iterator = items.iterator(); iterator.hasNext(); ) {
                AppEntry link = iterator.next();
                // A matched entry is refreshed in place while the update is still visible and
                // removed otherwise; in-place copies are re-sorted only if new entries are also
                // added below.
                if (update.isSameApp(link)) {
                    if (AppEntrySorter.isVisible(update)) {
                        link.copyFrom(update);
                    } else {
                        iterator.remove();
                    }
                    continue next;
                }
            }

            // Unmatched updates join only if visible, and are collected first so addItems sorts
            // once for the whole batch.
            if (AppEntrySorter.isVisible(update)) {
                adds.add(update);
            }
        }
        if (!adds.isEmpty()) {
            addItems(adds);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(QuickLinkViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public QuickLinkAdapter.QuickLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Users without edit permission get the elevated variants of the tile and vertical more
        // layouts; list mode ignores this flag.
        boolean canEdit = MyProfileInteractorImpl.getInstance().getPermissions().canEdit();
        boolean stylishMode = layoutMode == 1;

        int layoutId;
        if (viewType == 1) {
            if (stylishMode) {
                layoutId = canEdit ? R.layout.mep_ex_vert_item_more
                        : R.layout.mep_ex_vert_item_more_elevated;
            } else {
                layoutId = R.layout.mep_ex_horiz_item_more;
            }
        } else {
            if (stylishMode) {
                layoutId = canEdit ? R.layout.mep_ex_item_quick_links_tile
                        : R.layout.mep_ex_item_quick_links_tile_elevated;
            } else {
                layoutId = R.layout.mep_ex_item_quick_links;
            }
        }

        View itemTagLayout = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent,
                false);
        return new QuickLinkViewHolder(itemTagLayout);
    }

    public void setItems(List<AppEntry> items) {
        // Keeps the caller's list itself and sorts it in place, so the caller sees the new order
        // and any later changes made through this adapter; no notification is sent.
        this.items = items;
        Collections.sort(items, AppEntrySorter.comparator());
    }

    /**
     * Read at bind time, so rows already on screen change only when they are rebound.
     */
    public void setSpacingEnabled(boolean enabled) {
        spacingEnabled = enabled;
    }

    public void setListener(QuickLinkAdapter.OnQuickLinkClickListener listener) {
        this.listener = listener;
    }

    public interface OnQuickLinkClickListener {
        void onQuickLinkClick(AppEntry entry);
    }

    class QuickLinkViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView countView;

        public QuickLinkViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_link);
            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_info);
            countView = itemView.findViewById(R.id.tv_quick_links_count);

            // The click reads the entry from the view tag that bind sets, so it reports the entry
            // currently bound to this holder.
            itemView.setOnClickListener(this::onItemClick);
        }

        private void bindLink(AppEntry item) {

            // Reset to the placeholder first so a recycled row does not show the previous entry's
            // icon while the new one loads.
            iconView.setImageDrawable(
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.quick_link_placeholder, null));
            if (layoutMode == 1) {
                loadIconFromThumbnail(item);
            } else {
                loadIconFromUrl(item);
            }

            titleView.setText(item.getName());
            subtitleView.setText(item.getDescription());

            if (layoutMode == 1) {
                // In tile mode the title's first compound drawable is tinted with the theme's
                // primary color.
                Drawable[] drawables = titleView.getCompoundDrawables();
                if (drawables != null && drawables.length > 0) {
                    @ColorInt
                    int titleColor = ThemeColors.getColor(titleView, R.attr.colorPrimary);
                    AndroidUtils.tintDrawable(drawables[0], titleColor);
                }
                applyTileMargins(getAdapterPosition());
            } else {
                applyVerticalMargins(getAdapterPosition());
            }
        }

        private void onItemClick(View v) {
            AppEntry entry = (AppEntry) v.getTag();
            if (listener != null) {
                listener.onQuickLinkClick(entry);
            }
        }

        private void loadIconByName(AppEntry entry, String iconName) {
            // A non-empty key fetches the icon as a resource of that binder; otherwise the name is
            // resolved through the profile's tag values.
            String chatId = entry.getKey();
            if (!TextUtils.isEmpty(chatId)) {
                BinderUtil.downloadBinderResource(chatId, iconName, new ResultCallback2<String>() {
                    @Override
                    public void onResult(String result) {
                        // The tag check drops results that arrive after this holder was rebound to
                        // another entry; errors are ignored and the placeholder remains.
                        if (itemView.getTag() == entry) {
                            loadIcon(result);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                });
            } else {
                MyProfileInteractorImpl.getInstance().fetchTagValue(iconName,
                        new ResultCallback2<String>() {
                            @Override
                            public void onResult(String result) {
                                if (itemView.getTag() == entry) {
                                    loadIcon(result);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }
                        });
            }
        }

        private void applyVerticalMargins(int position) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);

            int leftMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.space_larger);
            int rightMargin = context.getResources()
                    .getDimensionPixelSize(R.dimen.space_larger);
            int topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
            int bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);

            // Position 0 is tested first, so a lone row gets only the larger top margin. Calling
            // getItemCount here also rebuilds visibleItems, matching the count RecyclerView uses.
            if (spacingEnabled) {
                if (position == 0) {
                    topMargin = context.getResources()
                            .getDimensionPixelSize(R.dimen.space_larger);
                } else if (position == getItemCount() - 1) {
                    bottomMargin = context.getResources()
                            .getDimensionPixelSize(R.dimen.space_larger);
                }
            }

            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            itemView.setLayoutParams(params);
        }

        private void applyTileMargins(int position) {
            // Width comes from the whole display, not the parent: two tiles per screen width after
            // 20dp of padding on each side. Example: 1080px wide at density 3 gives (1080 - 120) /
            // 2 = 480px per tile.
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            float density =  context.getResources().getDisplayMetrics().density;
            float containerPadding = 2 * 20 * density;
            int viewWidth = (int) ((screenWidth - containerPadding) / (float) 2);
            int viewHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.quick_links_tile_view_height);

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(viewWidth, viewHeight);

            // The first tile gets the larger left margin and the last the larger right margin; the
            // others get small margins on both sides.
            if (position == 0) {
                params.leftMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.space_larger);
                params.rightMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.space_small);
            } else if (position == getItemCount() - 1) {
                params.leftMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.space_small);
                params.rightMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.space_larger);
            } else {
                params.leftMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.space_small);
                params.rightMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.space_small);
            }
            params.topMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.space_normal);
            params.bottomMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.space_normal);

            itemView.setLayoutParams(params);
        }

        private void applyMoreMargins() {
            // List mode lays out the more row like a link row; tile mode uses a fixed-width tile
            // with the larger right margin, as it is always the last item.
            if (layoutMode == 0) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);

                int leftMargin = context.getResources()
                        .getDimensionPixelSize(R.dimen.space_larger);
                int rightMargin = context.getResources()
                        .getDimensionPixelSize(R.dimen.space_larger);
                int topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
                int bottomMargin;

                if (spacingEnabled) {
                    bottomMargin = context.getResources()
                            .getDimensionPixelSize(R.dimen.space_larger);
                } else {
                    bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
                }

                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                itemView.setLayoutParams(params);
            } else {

                int viewWidth = context.getResources().getDimensionPixelSize(
                        R.dimen.your_feed_more_view_width);
                int viewHeight = context.getResources().getDimensionPixelSize(
                        R.dimen.quick_links_tile_view_height);

                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(viewWidth, viewHeight);

                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_normal);
                params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.space_normal);

                itemView.setLayoutParams(params);
            }
        }

        // The icon name is the last path segment, without a query part.
        private void loadIconFromUrl(AppEntry item) {
            String iconUrl = item.getIcon();
            if (!TextUtils.isEmpty(iconUrl)) {
                // Example: a/b/logo.png?s=1 gives logo.png. With no slash, lastIndexOf returns -1
                // and nothing loads, so the placeholder stays.
                int start = iconUrl.lastIndexOf("/");
                int end = iconUrl.indexOf("?", start + 1);
                if (start < 0 || start >= iconUrl.length()) {
                    return;
                }
                String iconName = (end != -1) ? iconUrl.substring(start + 1, end) :
                        iconUrl.substring(start + 1);
                loadIconByName(item, iconName);
            }
        }

        private void loadIcon(String iconUrl) {
            if (!TextUtils.isEmpty(iconUrl)) {
                // Glide takes the context from ApplicationDelegate instead of the holder's view,
                // and shows the placeholder on load failure too.
                Glide.with(ApplicationDelegate.getContext())
                        .load(iconUrl)
                        .placeholder(R.drawable.quick_link_placeholder)
                        .error(R.drawable.quick_link_placeholder)
                        .into(iconView);
            }
        }

        private void loadIconFromThumbnail(AppEntry item) {
            String iconUrl = item.getTiledIcon();
            if (!TextUtils.isEmpty(iconUrl)) {
                // Same parsing as loadIconFromUrl, applied to the tiled icon used in tile mode.
                int start = iconUrl.lastIndexOf("/");
                int end = iconUrl.indexOf("?", start + 1);

                if (start < 0 || start >= iconUrl.length()) {
                    return;
                }
                String iconName = (end != -1) ? iconUrl.substring(start + 1, end) :
                        iconUrl.substring(start + 1);
                loadIconByName(item, iconName);
            }
        }

        public void bind(AppEntry item) {

            // The tag must be set first: clicks and the async icon callbacks identify the bound
            // entry by it.
            itemView.setTag(item);
            if (item == moreItem) {

                // Only list mode shows a count, which is the number of entries hidden after the
                // first 3; for example, 7 entries give 4. A non-empty quick-link section label
                // switches to a generic View More text instead.
                if (layoutMode == 0 && items.size() > 3) {
                    int moreCount = items.size() - 3;
                    if (moreCount > 0) {
                        if (!AppConfig.getSectionLabel("quicklink").isEmpty()) {
                            countView.setText(context.getString(R.string.View_More));
                        } else {
                            countView.setText(context.getResources().getQuantityString(
                                    R.plurals.More_Quick_Link,
                                    moreCount, moreCount));
                        }
                    }
                }
                applyMoreMargins();
            } else {
                bindLink(item);
            }
        }
    }
}
