/*
 * Dashboard card for quick links. It shows either a horizontal strip with a paging indicator (view
 * mode 1) or a vertical list, and getViewStyle fixes the mode once, at construction. Data reaches
 * the QuickLinkAdapter through setQuickLinksData, updateLinks, appendLinks and the removal methods
 * showLinks and updateBinders. After removals the card hides itself when nothing is left, and
 * after changes updatePagingIndicator recomputes the dots. The title shows only outside mode 1 and
 * only while showTitle is true.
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

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.util.Log;

import app.actionitem.AppEntry;

import app.model.Feed2;
import app.model.UserBinder;

import java.util.Collection;
import java.util.List;

public class QuickLinkLayout extends LinearLayout implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView titleText;
    private QuickLinkAdapter adapter;
    private View container;
    private Context context;
    private Space spacer;
    private HorizontalPagingIndicator pagingIndicator;

    // 1: horizontal layout, otherwise vertical list
    private int viewMode = 0;
    /**
     * Read each time links are set, so setShowTitle(true) alone does not reveal the title until
     * the next setQuickLinksData or updateLinks.
     */
    private boolean showTitle = true;

    /**
     * Phones only. Over 4 items shows 3 dots. 3 or 4 items show total minus 1 dots (4 items give
     * 3). 2 or fewer hide the indicator.
     * The vertical list never shows it.
     */
    private void updatePagingIndicator() {
        // The vertical list has no paging, so this method leaves the indicator alone there;
        // setQuickLinksData hides it in mode 0.
        if (viewMode != 1) {
            return;
        }
        if (AndroidUtils.isTablet(getContext())) {
            Log.d("QuickLinkLayout", "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(View.GONE);
        } else {
            if (adapter != null) {
                int total = adapter.getAllItemCount();
                Log.d("QuickLinkLayout", "checkPagingIndicatorVisibility: total={}", total);
                // Worked example: a total of 6 gives 3 dots, a total of 3 gives 2, and a total of
                // 2 hides the indicator.
                if (total > 4) {
                    pagingIndicator.setItemCount(3, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else if (total > 2) {
                    pagingIndicator.setItemCount(total - 1, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else {
                    pagingIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Site-name mode forces the horizontal style. Otherwise the integer resource
     * quick_link_view_style decides, so the style can vary with resource qualifiers.
     */
    public static int getViewStyle(Context context) {
        if (AndroidUtils.isSiteNameEnabled(context)) {
            return 1;
        }

        return context.getResources().getInteger(R.integer.quick_link_view_style);
    }

    private void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_dashboard_quick_links, this);
        this.container = rootView.findViewById(R.id.ql_root);
        this.titleText = rootView.findViewById(R.id.tv_quick_links);
        this.recyclerView = rootView.findViewById(R.id.recyclerView_quick_links);

        // Read once here. The layout manager and the adapter both receive this mode, and nothing
        // later changes it.
        viewMode = getViewStyle(getContext());
        if (viewMode == 1) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        } else {
            this.recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        }
        this.adapter = new QuickLinkAdapter(context, viewMode, null);
        this.recyclerView.setAdapter(this.adapter);
        this.spacer = rootView.findViewById(R.id.quick_link_spacer);

        this.pagingIndicator = rootView.findViewById(R.id.paging_indicator);
        // Attached once here; updatePagingIndicator only sets its count and visibility.
        this.pagingIndicator.attachToRecyclerView(recyclerView);
    }

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    public void showLinks(List<Feed2> removedFeeds){
        // Removes the links of the given feeds, and an empty result hides the whole card.
        adapter.removeItems(removedFeeds);
        if(adapter != null && adapter.getItemCount() == 0) {
            container.setVisibility(View.GONE);
        }
        updatePagingIndicator();
    }

    public void updateLinks(List<AppEntry> linkList) {
        // An empty list changes nothing: visibility and items stay as they were.
        if (!linkList.isEmpty()) {
            container.setVisibility(View.VISIBLE);
            titleText.setVisibility(showTitle && viewMode != 1 ? View.VISIBLE : View.GONE);
            if (adapter != null) {
                adapter.addItems(linkList);
                adapter.notifyDataSetChanged();
            }

            updatePagingIndicator();
        }
    }

    public void appendLinks(List<AppEntry> linkList) {
        // Unlike updateLinks, this leaves visibility and the title alone and does not call notify
        // here.
        adapter.updateItems(linkList);
        updatePagingIndicator();
    }

    public void updateBinders(Collection<UserBinder> binders) {
        if (binders != null) {
            // Each binder's links are removed from the adapter, then a single notify redraws the
            // list. A null collection is ignored entirely.
            for (UserBinder binder : binders) {
                adapter.removeItemsOf(binder);
            }
            adapter.notifyDataSetChanged();
            if (adapter.getItemCount() == 0) {
                container.setVisibility(View.GONE);
            }

            updatePagingIndicator();
        }
    }

    public TextView getTitleView() {
        return titleText;
    }

    @Override
    public void onClick(View v) {
        //jump to QuickLinkListFragment
        UIDeviceHelper.startStackActivityWithTag(context, Navigator.getActivityClass(8), QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
    }

    public void setOnActionClickListener(QuickLinkAdapter.OnQuickLinkClickListener listener) {
        if (null != adapter) {
            adapter.setListener(listener);
        }
    }

    public void setQuickLinksData(List<AppEntry> quickLinks) {
        //hide paging indicator for list view
        Log.d("QuickLinkLayout", "setQuickLinksData: mQuickLinksViewMode={}", viewMode);
        // Mode 0 hides the indicator up front, and mode 1 sets it below once the items are in
        // place.
        if(viewMode == 0) {
            pagingIndicator.setVisibility(View.GONE);
        }

        if (quickLinks != null && !quickLinks.isEmpty()) {
            container.setVisibility(View.VISIBLE);
            titleText.setVisibility(showTitle && viewMode != 1 ? View.VISIBLE : View.GONE);
            if (adapter != null) {
                adapter.setItems(quickLinks);
                adapter.notifyDataSetChanged();
            }

            if(viewMode == 1){
                updatePagingIndicator();
            }
        } else {
            // Null or an empty list hides the card, and the adapter keeps its previous items.
            container.setVisibility(View.GONE);
        }
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        // Only hiding takes effect now. Showing waits for the next data call, which applies
        // showTitle together with the view mode.
        if (!showTitle) {
            this.titleText.setVisibility(View.GONE);
        }
    }

    public void setSpaceVisible(boolean visible) {
        if (this.spacer != null) {
            this.spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(String title){
        if(titleText != null){
            titleText.setText(title);
        }
    }
}
