/*
 * Shows the subscribed feeds as a list under a row of tabs: an All tab with no tag, plus one tab
 * per board tagged with its UserBinder. A BoardListPresenter, created in onCreate and attached
 * once the views and adapter exist, pushes boards and feeds through the BoardListView callbacks.
 * Those callbacks turn them into tab changes and adapter updates. Selecting a tab sets the
 * adapter's board filter, and tapping a card opens GeneralFeedDetailActivity for it.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitem.ActionItem;
import app.common.GeneralFeedsUtil;
import app.branding.BrandingManager;
import app.model.Feed2;
import app.model.UserBinder;
import app.mvp.MxFragment;
import app.board.presenter.BoardListPresenter;
import app.board.presenter.BoardListView;
import app.image.ImePadding;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeneralFeedsFragment extends MxFragment implements BoardListView,
        GeneralFeedsAdapter.OnFeedClickListener, TabLayout.OnTabSelectedListener {

    private BoardListPresenter presenter;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private GeneralFeedsAdapter adapter;

    /**
     * Gives each tab an equal share of the screen width as its minimum; for example, 1080 px over
     * 3 tabs gives 360 px each. The tab row is hidden while it holds at most two tabs, that is All
     * plus a single board.
     */
    private void updateTabWidths() {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        if (tabCount != 0 && getContext() != null) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

            int tabWidth = screenWidth / tabCount;
            for (int i = 0; i < tabCount; ++i) {
                View tab = tabStrip.getChildAt(i);
                tab.setMinimumWidth(tabWidth);
            }
        }
        tabLayout.setVisibility(tabLayout.getTabCount() <= 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * Appends one tab per board, tagged with the board so removal and filtering can find it; a
     * null or empty collection changes nothing, not even the widths.
     */
    private void addTabs(Collection<UserBinder> boards) {
        if (boards != null && !boards.isEmpty()) {
            for (UserBinder binder : boards) {
                tabLayout.addTab(
                        tabLayout.newTab()
                                .setTag(binder)
                                .setText(binder.getDisplayName()));
            }
            updateTabWidths();
        }
    }

    private boolean selectTab(@NonNull UserBinder board) {
        boolean rc = false;
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            UserBinder userBinder = (UserBinder) tab.getTag();
            if (userBinder != null && userBinder.equals(board)) {
                tabLayout.selectTab(tab);
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Removes only the first tab whose tag equals the board; the All tab has a null tag and is
     * never matched.
     */
    private void removeTab(@NonNull UserBinder board) {
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            UserBinder userBinder = tab == null ? null : (UserBinder) tab.getTag();
            if (userBinder != null && userBinder.equals(board)) {
                tabLayout.removeTabAt(i);
                break;
            }
        }
    }

    @Override
    public void onFeedClick(ActionItem feed) {
        // The detail activity receives the whole item through its launching intent.
        startActivity(GeneralFeedDetailActivity.createIntent(getContext(), feed));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void addBinders(Collection<UserBinder> boards) {
        this.addTabs(boards);
    }

    @Override
    public void showBinders(List<UserBinder> boards) {
        this.addTabs(boards);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void addFeeds(List<Feed2> feeds) {
        if (adapter != null) {
            // Each Feed2 is expanded into its ActionItems, which are merged into the adapter in
            // one sorted batch, followed by a single refresh.
            List<ActionItem> items = new ArrayList<>();
            for (Feed2 feed : feeds) {
                items.addAll(GeneralFeedsUtil.toFeedData(feed));
            }
            adapter.addFeeds(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removeBinders(Collection<UserBinder> boards) {
        if (boards != null) {
            // Each board loses its tab and its items; the list and the tab widths are refreshed
            // once after the loop.
            for (UserBinder board : boards) {
                removeTab(board);
                adapter.removeFeedsOfBoard(board);
            }
            adapter.notifyDataSetChanged();
            this.updateTabWidths();
        }
    }

    @Override
    public void updateFeedItems(List<ActionItem> feeds) {
        if (adapter != null) {
            adapter.updateFeeds(feeds);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The All tab carries a null tag, which clears the filter so every item is shown.
        UserBinder board = (UserBinder) tab.getTag();
        if (board != null) {
            adapter.setFilter(board.getBoardId());
        } else {
            adapter.setFilter(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new BoardListPresenter();

        presenter.setData(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_general_feeds, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unhooks this fragment from the tab row and the presenter, which onViewCreated hooked up.
        tabLayout.removeOnTabSelectedListener(this);
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);

        tabLayout = view.findViewById(R.id.tabLayout);
        // The All tab is added before the tab listener is registered and before the adapter
        // exists, since onTabSelected calls into the adapter.
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.All)
                .setTag(null)
        );
        tabLayout.addOnTabSelectedListener(this);

        int selectedTabColor = BrandingManager.getInstance().getCustomPrimaryColor();
        // Selected tabs use the branding primary color and all others a grey; order matters,
        // because the first matching state set wins and the empty set matches everything.
        tabLayout.setTabTextColors(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{},
                },
                new int[]{
                        selectedTabColor,
                        getResources().getColor(R.color.mxGrey60),
                }
        ));
        tabLayout.setSelectedTabIndicatorColor(selectedTabColor);

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager mgr = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mgr);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.general_feed_divider_vert));
        recyclerView.addItemDecoration(divider);

        adapter = new GeneralFeedsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);

        // Attached last, after the adapter is set, because the view callbacks check for or call
        // into the adapter.
        presenter.attachView(this);
    }

    @Override
    public void setFeedItems(List<ActionItem> feeds) {
        if (adapter != null) {
            // setFeeds keeps this list as the adapter's backing list and sorts it in place.
            adapter.setFeeds(feeds);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removeFeedItems(List<ActionItem> feeds) {
        if (adapter != null) {
            // the adapter removes by each card's feed (its board and feed id)
            List<Feed2> removed = new ArrayList<>();
            for (ActionItem item : feeds) {
                Feed2 feed = new Feed2(true);
                feed.setObjectId(item.getBoardId());
                feed.setId(item.getGroupId());
                removed.add(feed);
            }
            adapter.removeFeeds(removed);
        }
    }
}
