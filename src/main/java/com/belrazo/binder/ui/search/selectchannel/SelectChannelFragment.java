/*
 * Lets the user pick a set of channels from a list and returns the picks to the calling activity
 * as a result. The presenter pushes loaded, added, updated and removed channels into
 * ChannelAdapter, which keeps them in allChannels, filters them into filteredChannels and sorts
 * them newest first. Tapping a row toggles it both in selectedChannels and in the selected-channel
 * strip. Expanding the search menu item stashes the current list, each keystroke is debounced
 * through searchHandler before the presenter searches, results are appended back into the adapter,
 * and collapsing restores the stash. The presenter is built and given setData in onCreate, and the
 * adapter must exist before attachView in onViewCreated, because presenter callbacks write
 * straight into it.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.ChannelListInteractor;
import app.binder.ChannelListInteractorImpl;
import app.binder.MyProfileInteractorImpl;
import app.collab.MepCoreManager;
import app.image.BinderUtil;
import app.model.User;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import app.team.contract.MembersPresenter;
import app.team.contract.MembersView;
import theme.ThemeColors;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SelectChannelFragment extends MxPresenterFragment<MembersPresenter>
        implements MembersView, TabLayout.OnTabSelectedListener, View.OnClickListener {
    public static final String TAG = "c";
    private Toolbar toolbar;
    private MXSelectChannelLayout selectedChannelLayout;
    private TabLayout tabLayout;
    /**
     * Current picks. It starts as the channels passed in the arguments, and the strip, the row
     * checkboxes and hasSelectionChanged all read it.
     */
    private List<UserBinder> selectedChannels = new ArrayList<>();
    private MenuItem actionMenuItem;
    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    protected MXNoDataView noDataView;
    private MenuItem searchMenuItem;
    /**
     * The tab filter used by applySearchFilter while searching: 1 is all, 2 is internal and 4 is
     * external. It is reset to 1 when search collapses.
     */
    private int filterType = 1;
    private String searchKeyword = "";
    private boolean isSearching = false;
    /**
     * Optional display-name overrides keyed by board id. getBinderDisplayName checks them before
     * falling back to BinderUtil.
     */
    HashMap<String, String> channelNames = new HashMap<>();
    /**
     * Sort keys cached per board id on the first comparison. A board keeps its first cached time
     * in later sorts even if its timestamps change.
     */
    HashMap<String, Long> channelTimes = new HashMap<>();
    private Comparator<UserBinder> channelComparator =
            (u1, u2) -> compareChannels(u1, u2);
    /**
     * Holds the adapter's full list while search is open, so it can be put back when search
     * collapses.
     */
    private List<UserBinder> savedChannels = new ArrayList<>();
    /**
     * Set by the presenter before each show call. It adds the trailing load-more row and lets a
     * scroll to the bottom page in more items.
     */
    private boolean hasMore = false;

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Since getItemCount counts the load-more row, the empty view appears only when there are no
     * filtered channels and hasMore is false.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showUpdatedChannels(Collection<UserBinder> userBinders) {
        // The collection is copied into a new list, but refreshChannels does not read it; it only
        // filters and sorts the items already held again.
        adapter.refreshChannels(new ArrayList<>(userBinders));

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Entering search hides the list and empties allChannels, so only search results appear;
     * leaving search puts the stashed list back. The tabs are shown only while searching and only
     * when more than one tab exists, which is the case only for users who got the three tabs in
     * onViewCreated.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getActivity() == null) {
            return;
        }
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                // 显示标签
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                // 隐藏标签
                tabLayout.setVisibility(View.GONE);
            }

            // Moving back to the first tab brings the filter back to "all" through onTabSelected
            // whenever another tab was selected.
            tabLayout.getTabAt(0).select();
        }

        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);

        // allChannels is cleared without a redraw here. The list stays hidden until results arrive
        // and applySearchFilter runs.
        if (show) {
            //暂存
            savedChannels.clear();
            savedChannels.addAll(adapter.allChannels);
            adapter.allChannels.clear();
        } else {
            // setChannels copies savedChannels into allChannels, so the stash can be cleared again
            // on the next search without touching the adapter.
            adapter.setChannels(savedChannels);
        }
    }


    /**
     * The tab position maps to filterType: 0 gives 1, 1 gives 2, and anything else gives 4. These
     * match the tags set with setTag() when the tabs are added.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
            filterType = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            filterType = 2;
        } else {
            filterType = 4;
        }
        // Both views are hidden first; applySearchFilter then calls updateEmptyView, which shows
        // exactly one of them for the new filter.
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        adapter.applySearchFilter();
    }

    @Override
    public void showChannels(Collection<UserBinder> userBinders) {
        // A full load replaces the adapter contents. Created items and search results are appended
        // instead (showAddedChannels), and deleted ones are removed (showRemovedChannels).
        adapter.setChannels(new ArrayList<>(userBinders));
    }

    @Override
    public void showRemovedChannels(Collection<UserBinder> userBinders) {
        // Removal goes through List.removeAll, so it matches channels by UserBinder.equals.
        adapter.removeChannels(new ArrayList<>(userBinders));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selection is rebuilt from the arguments each time onCreate runs, so it starts equal
        // to what hasSelectionChanged compares against and the action item starts disabled.
        selectedChannels.clear();
        List<UserBinder> channels = getArgumentChannels();
        selectedChannels.addAll(channels);
        ChannelListInteractor interactor = new ChannelListInteractorImpl();
        String avatarUrl = MyProfileInteractorImpl.getInstance().getAvatarUrl();
        interactor.bind(avatarUrl, null);
        // The "show_ACD" argument turns on the presenter's extra channel matching in
        // getMatchingChannels.
        presenter = new SelectChannelPresenter(
                MepCoreManager.getInstance().getActivityManager(), interactor,
                isShowAcd());
        // setData must run before attachView or search, because it creates the search
        // controller that detachView, loadMore and search use.
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_search_channels, menu);
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView =
                (SearchView) searchMenuItem.getActionView();
        // The search field is kept open and its magnifier icon and plate background are removed,
        // so the action view shows only the text box.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView magIcon = searchView.findViewById(R.id.search_mag_icon);
        magIcon.setVisibility(View.GONE);
        magIcon.setImageDrawable(null);
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Filter_));
        // Typing is debounced: each change cancels the pending message and posts a new one 500 ms
        // later. For example, typing "a" then "b" within 500 ms runs one search, for "ab". Changes
        // are ignored while the item is collapsed.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String keyword) {
                if (isSearching) {
                    searchHandler.removeCallbacksAndMessages(null);
                    searchKeyword = keyword;
                    // An empty keyword hides both the list and the empty view, and performSearch
                    // later keeps them hidden without calling the presenter.
                    if (searchKeyword.isEmpty()) {
                        if (noDataView != null) {
                            noDataView.setVisibility(View.GONE);
                        }
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                    searchHandler.sendEmptyMessageDelayed(0, 500);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String keyword) {
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        // Expanding and collapsing the item is what switches the fragment in and out of search
        // mode.
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        isSearching = true;
                        showSearchView(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        isSearching = false;
                        searchKeyword = "";
                        // Collapsing resets the filter and keyword before showSearchView restores
                        // the list, so applySearchFilter in setChannels runs with isSearching
                        // false and copies every channel.
                        filterType = 1;
                        showSearchView(false);
                        return true;
                    }
                });
        actionMenuItem = menu.findItem(R.id.menu_item_action);
        // The action item is enabled only when the picks differ from the channels passed in.
        // updateActionState keeps this in step after each toggle.
        actionMenuItem.setEnabled(hasSelectionChanged());
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_channel_2, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pending debounce messages are dropped, so performSearch cannot run after the view and
        // adapter are torn down.
        searchHandler.removeCallbacksAndMessages(null);
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        if (presenter != null) {
            // The presenter is detached here, which cancels any running search and stops list
            // callbacks into a destroyed view.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Handle the back action
            if (getActivity() != null) {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return true;
        }
        // Only a changed selection produces a result. If every pick was removed, the bundle
        // carries no "extra_select_channel" key, and the caller gets RESULT_OK with an empty
        // extras bundle.
        if (id == R.id.menu_item_action && hasSelectionChanged()) {
            Bundle bundle = new Bundle();
            List<EntityVO> itemVOList = new ArrayList<>();
            if (selectedChannels != null && !selectedChannels.isEmpty()) {
                for (UserBinder channel : selectedChannels) {
                    UserBinderVO vo = new UserBinderVO();
                    vo.setItemId(channel.getId());
                    vo.setObjectId(channel.getObjectId());
                    itemVOList.add(vo);
                }
                // Only the item id and object id of each pick are sent back, wrapped as a
                // parcelable list.
                bundle.putParcelable("extra_select_channel", ParcelUtils.wrap(itemVOList));
            }
            Intent result = new Intent();
            result.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(
            @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // The window draws behind the system bars. The insets listener below pads the app bar
            // and root so content stays clear of them.
            WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), false);
        }
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);
        // The three filter tabs are added only for users whose permissions report isUnknownType.
        // Their tags 1, 2 and 4 match the filterType values. In every case the tab bar starts
        // hidden.
        User user = MyProfileInteractorImpl.getInstance().getPermissions();
        if (user != null) {
            boolean isCollabType = user.isUnknownType();
            if (isCollabType) {
                tabLayout.setVisibility(View.GONE);
                tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(1));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.internal).setTag(2));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                tabLayout.addOnTabSelectedListener(this);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // 使用M3颜色属性设置选中和未选中时的颜色
        int primaryColor = ThemeColors.getColor(requireContext(), R.attr.colorPrimary, 0);
        // The selected tab text uses colorPrimary and every other state uses colorOnSurface. The
        // empty state array acts as the default.
        tabLayout.setTabTextColors(new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {}
                },
                new int[] {
                        primaryColor,
                        ThemeColors.getColor(requireContext(), R.attr.colorOnSurface, 0)
                }
        ));
        tabLayout.setSelectedTabIndicatorColor(
                ThemeColors.getColor(requireContext(), R.attr.colorPrimary, 0)
        );
        selectedChannelLayout = view.findViewById(R.id.rv_added_binders);
        // Tapping a chip in the strip removes that channel from the picks and updates the list
        // checkboxes and the action item.
        selectedChannelLayout.setOnBinderItemListener(binder -> removeSelectedChannel(binder));
        // Picks passed in as arguments appear in the strip before any list data loads.
        if (!selectedChannels.isEmpty()) {
            selectedChannelLayout.addBinders(selectedChannels);
        }
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ChannelAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_IDLE:
                                // At scroll rest, the last item is visible when its index plus one
                                // equals the item count. For example, with 20 channels plus the
                                // load-more row, the count is 21 and paging fires when index 20 is
                                // visible.
                                if (((LinearLayoutManager) SelectChannelFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition()
                                        + 1 == ((LinearLayoutManager) SelectChannelFragment.this.recyclerView.getLayoutManager()).getItemCount()) {
                                    if (hasMore) {
                                        if (presenter != null) {
                                            // Paging follows the current mode: search results page
                                            // through the search controller, and the normal list
                                            // refreshes the active conversations.
                                            presenter.loadMore(isSearching);
                                        }
                                    }
                                }
                                break;
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                }
        );
        noDataView = view.findViewById(R.id.no_data_view);
        // This runs after the adapter and views exist, because attaching subscribes the presenter
        // and its callbacks call into the adapter.
        presenter.attachView(this);

        final ViewGroup rootLayout = view.findViewById(R.id.layout_root);
        final AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        // The top inset becomes app bar padding and the bottom inset becomes root padding.
        // Returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view2, windowInsets) -> {
            Insets insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            appBarLayout.setPadding(appBarLayout.getPaddingLeft(), insets.top, appBarLayout.getPaddingRight(),
                    appBarLayout.getPaddingBottom());
            rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(),
                    insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

    }

    /**
     * The flag is false when there are no arguments or the key is absent.
     */
    private boolean isShowAcd() {
        final Bundle args = getArguments();
        return args != null
                ? args.getBoolean("show_ACD", false)
                : false;
    }

    /**
     * getArguments must not be null here, because containsKey is called on it directly. A missing
     * key or an empty list gives an empty result.
     */
    private List<UserBinder> getArgumentChannels() {
        List<UserBinder> channelList = new ArrayList<>();
        if (getArguments().containsKey("extra_select_channel")) {
            List<UserBinderVO> itemList =
                    ParcelUtils.unwrap(
                            super.getArguments().getParcelable("extra_select_channel"));
            if (itemList != null && !itemList.isEmpty()) {
                for (UserBinderVO vo : itemList) {
                    channelList.add(vo.toUserBinder());
                }
            }
        }
        return channelList;
    }

    private void updateActionState() {
        if (actionMenuItem != null) {
            actionMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    /**
     * The picks are compared with the argument channels as sets. Sizes differ means changed;
     * otherwise any pick not found by UserBinder.equals means changed. For example, swapping A for
     * C in [A, B] keeps the size at 2, but C is not found, so the result is true.
     */
    private boolean hasSelectionChanged() {
        // The arguments are converted again on every call, so the comparison depends on equals
        // rather than object identity.
        List<UserBinder> channels = getArgumentChannels();
        if (channels.size() != selectedChannels.size()) {
            return true;
        }
        for (UserBinder channel : selectedChannels) {
            if (!channels.contains(channel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The channel with the later activity time sorts first. The time is lastFeedTimestamp if it is
     * positive, else updatedTime. For example, times 200 and 100 return -1, putting the 200
     * channel first. Equal times fall back to a case-insensitive name order, and a null name makes
     * the pair compare equal.
     */
    private int compareChannels(
            UserBinder binder1, UserBinder binder2) {
        // The time is computed once per board id and then read from the cache, so the unboxing
        // below always finds a value.
        if (!channelTimes.containsKey(binder1.getBoardId())) {
            channelTimes.put(
                    binder1.getBoardId(),
                    binder1.getLastFeedTimestamp() > 0
                            ? binder1.getLastFeedTimestamp()
                            : binder1.getUpdatedTime());
        }
        if (!channelTimes.containsKey(binder2.getBoardId())) {
            channelTimes.put(
                    binder2.getBoardId(),
                    binder2.getLastFeedTimestamp() > 0
                            ? binder2.getLastFeedTimestamp()
                            : binder2.getUpdatedTime());
        }
        long lastActivityTime1 = channelTimes.get(binder1.getBoardId());
        long lastActivityTime2 = channelTimes.get(binder2.getBoardId());
        if (lastActivityTime1 > lastActivityTime2) {
            return -1;
        } else if (lastActivityTime1 < lastActivityTime2) {
            return 1;
        } else {
            String name1 = getBinderDisplayName(binder1);
            String name2 = getBinderDisplayName(binder2);
            if (name1 != null && name2 != null) {
                return name1.compareToIgnoreCase(name2);
            } else {
                return 0;
            }
        }
    }

    /**
     * An entry in channelNames overrides BinderUtil's display name for sorting only; rows are
     * still titled from BinderUtil.
     */
    private String getBinderDisplayName(UserBinder binder) {
        if (channelNames.containsKey(binder.getBoardId())) {
            return channelNames.get(binder.getBoardId());
        }
        return BinderUtil.getMeetDisplayName(binder);
    }

    /**
     * The channel is removed from the list and every row is redrawn so its checkbox clears. The
     * strip itself is not changed here.
     */
    private void removeSelectedChannel(UserBinder channel) {
        selectedChannels.remove(channel);
        adapter.notifyDataSetChanged();
        updateActionState();
    }

    /**
     * This runs from the debounced message. Outside search mode it does nothing, and an empty
     * keyword only keeps both views hidden.
     */
    private void performSearch() {
        if (isSearching) {
            if (searchKeyword.isEmpty()) {
                if (noDataView != null) {
                    noDataView.setVisibility(View.GONE);
                }
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                // Previous results are cleared before a new search, because results arrive through
                // showAddedChannels and are appended.
                adapter.allChannels.clear();
                presenter.search(searchKeyword);
            }
        }
    }

    /**
     * The Handler is bound to the thread that creates the fragment, and the message content is
     * ignored: any message triggers performSearch.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            performSearch();
        }
    };

    /**
     * Adapter backed by two lists: allChannels holds everything received and filteredChannels
     * holds what is shown. Every change goes through applySearchFilter, which rebuilds the shown
     * list, sorts it and redraws.
     */
    class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<UserBinder> filteredChannels = new ArrayList<>();
        private List<UserBinder> allChannels = new ArrayList<>();
        final int ITEM_VIEW_TYPE = 1001;
        final int LOAD_MORE_VIEW_TYPE = 1002;

        /**
         * The argument is not read. The items in allChannels are filtered and sorted again, so
         * updates show only through objects already held.
         */
        public void refreshChannels(List<UserBinder> channels) {
            applySearchFilter(); // 所有相关更新都走applySearchFilter
        }

        public void removeChannels(List<UserBinder> channels) {
            allChannels.removeAll(channels);
            applySearchFilter();
        }

        public void setChannels(List<UserBinder> channels) {
            allChannels.clear();
            allChannels.addAll(channels);
            applySearchFilter(); // 所有相关更新都走applySearchFilter
        }

        public void addChannels(List<UserBinder> channels) {
            allChannels.addAll(channels);
            applySearchFilter();
        }

        /**
         * Outside search every channel is shown. During search the tab's filterType picks which
         * ones pass. Either way the result is sorted with channelComparator and the whole list is
         * redrawn.
         */
        private void applySearchFilter() {
            if (isSearching) {
                filteredChannels.clear();
                for (UserBinder channel : allChannels) {
                    // Meet channels pass only the "all" filter. Internal means not external, not
                    // relation and not meet. External means external or relation, and not meet.
                    // Any other filterType value shows nothing.
                    if (filterType == 1) {
                        // 所有数据
                        filteredChannels.add(channel);
                    } else if (filterType == 2) {
                        // internal数据
                        if (!channel.isExternal() && !channel.isRelation() && !channel.isMeet()) {
                            filteredChannels.add(channel);
                        }
                    } else if (filterType == 4) {
                        // external数据
                        if ((channel.isExternal() || channel.isRelation()) && !channel.isMeet()) {
                            filteredChannels.add(channel);
                        }
                    }
                }
                updateEmptyView();
            } else {
                filteredChannels.clear();
                filteredChannels.addAll(allChannels);
                updateEmptyView();
            }

            // Sorting happens after the empty-view check; the count is the same either way.
            Collections.sort(filteredChannels, channelComparator);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The extra row is always the last position and exists only while hasMore is true. For
            // example, with 5 channels there are 6 items, and position 5 uses the load-more
            // layout.
            if (hasMore && position == getItemCount() - 1) {
                return LOAD_MORE_VIEW_TYPE;
            } else {
                return ITEM_VIEW_TYPE;
            }
        }

        ChannelAdapter() {
        }

        /**
         * The row's tag holds its channel, set in onBindViewHolder. A tap toggles the channel in
         * both the picks and the strip, then every row is redrawn and the action item is
         * rechecked.
         */
        private void onItemClicked(View view) {
            UserBinder binder = (UserBinder) view.getTag();
            if (selectedChannels.contains(binder)) {
                selectedChannels.remove(binder);
                selectedChannelLayout.removeBinder(binder);
            } else {
                selectedChannels.add(binder);
                selectedChannelLayout.addBinder(binder);
            }
            notifyDataSetChanged();
            updateActionState();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            if (viewType == ITEM_VIEW_TYPE) {
                View view =
                        LayoutInflater.from(getActivity())
                                .inflate(R.layout.item_select_channel_list, parent, false);
                return new ChannelViewHolder(view);
            } else {
                View container =
                        LayoutInflater.from(getActivity())
                                .inflate(R.layout.select_channel_load_more, parent, false);
                return new LoadMoreViewHolder(container);
            }
        }

        @Override
        public void onBindViewHolder(
                @NonNull RecyclerView.ViewHolder holder, int position) {
            // Load-more rows only show their inflated progress layout, so only channel rows are
            // bound.
            if (holder instanceof ChannelViewHolder) {
                ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
                UserBinder binder = filteredChannels.get(position);
                channelHolder.titleView.setText(BinderUtil.getMeetDisplayName(binder));
                CoverLoader.showFlowCoverAuto(channelHolder.coverView, binder);
                channelHolder.checkBox.setChecked(selectedChannels.contains(binder));
                if (selectedChannels.contains(binder)) {
                    channelHolder.itemView.setBackgroundColor(
                            ThemeColors.getColor(requireContext(), R.attr.colorPrimary, 0));
                    // setBackgroundColor installs a color drawable, and its alpha is lowered so
                    // selected rows get a faint primary tint. Alpha 26 out of 255 is about 10
                    // percent.
                    channelHolder.itemView
                            .getBackground()
                            .setAlpha(26); // 设置10%透明度
                } else {
                    channelHolder.itemView.setBackgroundColor(
                            ThemeColors.getColor(requireContext(), R.attr.colorSurface, 0));
                }
                channelHolder.itemView.setTag(binder);
                channelHolder.itemView.setOnClickListener(v -> onItemClicked(v));
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot is added for the load-more row while hasMore is true.
            return filteredChannels.size() + (hasMore ? 1 : 0);
        }
    }

    /**
     * Caches the cover, title and checkbox views of one channel row.
     */
    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView coverView;
        private TextView titleView;
        private CheckBox checkBox;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.binder_cover);
            titleView = itemView.findViewById(R.id.tv_title);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Holder for the trailing load-more row; its progress bar is looked up but not changed
     * afterwards.
     */
    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.load_more_progress);
        }
    }

    /**
     * Used for created channels and for search results. Both are appended to allChannels, which is
     * why performSearch clears the list first.
     */
    @Override
    public void showAddedChannels(Collection<UserBinder> userBinder) {
        adapter.addChannels(new ArrayList<>(userBinder));
    }

    /**
     * The flag controls the trailing load-more row and paging on scroll.
     */
    @Override
    public void setHasMore(boolean hasMore) {
        // The adapter is not redrawn here. The presenter calls this before a show method, and that
        // call redraws with the new flag.
        Log.d(TAG, "hasLoadMore = {}", hasMore);
        this.hasMore = hasMore;
    }

}
