/*
 * Shows a user's service-request list as a screen with open and closed tabs, a search field, a
 * sort bottom sheet and a create button. The fragment builds its views, then attaches itself to a
 * SearchPresenter, which sends back the list for the selected tab plus both counts through
 * onBindersLoaded. Tab changes go to the presenter, while search text and sort choices go straight
 * to the adapter. The sort order is a per-user number kept in shared preferences. The adapter
 * reports filtered counts through onCountChanged so the tab labels can be rewritten.
 */
package app.sr.create;

import app.core2.ApplicationDelegate;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;
import app.binder.MyProfileInteractorImpl;
import app.branding.BrandingManager;
import app.meet.client.FeatureConfig;
import app.common.SearchViewStyler;
import app.image.ImePadding;
import app.image.SharedPrefsUtil;
import app.mvp.MxPresenterFragment;

import theme.ThemeColors;

import java.util.List;

public class SearchFragment extends MxPresenterFragment<SrDetailCallback> implements BinderListCallback, SrListAdapter.ListCountListener {
    public static final String TAG = "c0";

    private ExtendedFloatingActionButton createFab;
    private View sortView;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    /**
     * Built in onViewCreated; the search, sort and presenter callbacks all call into it, so it is
     * null before that point.
     */
    private SrListAdapter adapter;

    /**
     * Drops focus from the search field first, then opens CreateSrFragment in a stack activity
     * chosen through Navigator.
     */
    private void onCreateClick(View view) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        UIDeviceHelper.startStackActivityWithTag(this.getContext(), Navigator.getActivityClass(8), CreateSrFragment.class.getName(), null, CreateSrFragment.TAG12);
    }

    private void onSortClick(View view) {
        showSortMenu();
    }

    private void onLastActivitySortClick(BottomSheetDialog bottomSheetDialog, View view) {
        // The sort type is stored per user under the user id plus "_sr_sort_type" and defaults to
        // 1. Tapping this row toggles only when already on 1: 1 becomes 3, and any other value (2,
        // 3 or 4) becomes 1. For example, 3 becomes 1 and 2 becomes 1.
        if ((int) SharedPrefsUtil.get(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 1) == 1) {
            SharedPrefsUtil.put(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 3);
        } else {
            SharedPrefsUtil.put(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 1);
        }
        // The preference is written before sortList runs, and sortList takes no argument. The null
        // check covers a tap before onViewCreated has built the adapter.
        if (adapter != null) {
            adapter.sortList();
        }
        bottomSheetDialog.dismiss();
    }

    private void onSubmitDateSortClick(BottomSheetDialog bottomSheetDialog, View view) {
        // This is the same toggle for the submit-date row: 2 becomes 4, and any other value
        // becomes 2.
        if ((int) SharedPrefsUtil.get(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 1) == 2) {
            SharedPrefsUtil.put(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 4);
        } else {
            SharedPrefsUtil.put(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 2);
        }
        if (adapter != null) {
            adapter.sortList();
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Stores the embedded flag under "embeddable_fragment". isEmbeddable reads it back and returns
     * false when no arguments were set.
     */
    public static SearchFragment newInstance(boolean embeddedFragment) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("embeddable_fragment", embeddedFragment);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The flag tells the adapter whether a query is active. The listener that calls this is
     * attached in onViewCreated, after the adapter exists.
     */
    private void onSearchQuery(String query, boolean z) {
        adapter.applyFilter(query, z);
    }

    private void showSortMenu() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.sr_sort_menu_layout);

        LinearLayout lastActivityMenu = bottomSheetDialog.findViewById(R.id.menu_last_activity_layout);
        LinearLayout submitDateMenu = bottomSheetDialog.findViewById(R.id.menu_submit_date_layout);

        TextView lastActivity = bottomSheetDialog.findViewById(R.id.menu_last_activity);
        // The casts require both row backgrounds in the layout to be GradientDrawable shapes. Each
        // branch below recolors both of them.
        GradientDrawable lastActivityDrawable = (GradientDrawable) lastActivityMenu.getBackground();
        TextView submitDate = bottomSheetDialog.findViewById(R.id.menu_submit_date);
        GradientDrawable submitDateDrawable = (GradientDrawable) submitDateMenu.getBackground();

        AppCompatImageView lastActivityCheck = bottomSheetDialog.findViewById(R.id.iv_last_activity);
        AppCompatImageView submitDateCheck = bottomSheetDialog.findViewById(R.id.iv_submit_date);
        // The stored value chooses the highlighted row and the arrow direction. 1 is last activity
        // descending and 3 is last activity ascending. 2 is submit date descending, and any other
        // value is submit date ascending. For the ascending cases the arrow is rotated 180
        // degrees.
        int sortType = (int) SharedPrefsUtil.get(this.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "_sr_sort_type", 1);
        if (sortType == 1) {
            lastActivityCheck.setVisibility(View.VISIBLE);
            lastActivityCheck.setContentDescription("descending");

            int primaryCode = R.attr.colorPrimary;
            lastActivityDrawable.setColor(ThemeColors.resolveColor(lastActivityCheck, primaryCode));
            // An alpha of 19 out of 255 (about 7 percent) leaves the primary colour as a faint
            // fill behind the selected row.
            lastActivityDrawable.setAlpha(19);
            lastActivity.setTextColor(ThemeColors.resolveColor(lastActivity, primaryCode));

            submitDateCheck.setVisibility(View.INVISIBLE);
            submitDateDrawable.setColor(ThemeColors.resolveColor(submitDateCheck, R.attr.colorSurface));
            submitDateDrawable.setAlpha(19);
            submitDate.setTextColor(ThemeColors.resolveColor(submitDate, R.attr.colorOnSurface));

        } else if (sortType == 3) {
            lastActivityCheck.setVisibility(View.VISIBLE);
            lastActivityCheck.setContentDescription("ascending");
            lastActivityCheck.setRotation(180);

            int primaryCode = R.attr.colorPrimary;
            lastActivityDrawable.setColor(ThemeColors.resolveColor(lastActivityCheck, primaryCode));
            lastActivityDrawable.setAlpha(19);
            lastActivity.setTextColor(ThemeColors.resolveColor(lastActivity, primaryCode));

            submitDateCheck.setVisibility(View.INVISIBLE);
            submitDateDrawable.setColor(ThemeColors.resolveColor(submitDateCheck, R.attr.colorSurface));
            submitDateDrawable.setAlpha(19);
            submitDate.setTextColor(ThemeColors.resolveColor(submitDate, R.attr.colorOnSurface));

        } else if (sortType == 2) {
            lastActivityCheck.setVisibility(View.INVISIBLE);
            lastActivityDrawable.setColor(ThemeColors.resolveColor(lastActivityCheck, R.attr.colorSurface));
            lastActivityDrawable.setAlpha(19);
            lastActivity.setTextColor(ThemeColors.resolveColor(lastActivity, R.attr.colorOnSurface));

            submitDateCheck.setVisibility(View.VISIBLE);
            submitDateCheck.setContentDescription("descending");

            int primaryCode = R.attr.colorPrimary;
            submitDateDrawable.setColor(ThemeColors.resolveColor(submitDateCheck, primaryCode));
            submitDateDrawable.setAlpha(19);
            submitDate.setTextColor(ThemeColors.resolveColor(submitDate, primaryCode));

        } else {
            lastActivityCheck.setVisibility(View.INVISIBLE);
            // Like the other branches, this fills the unselected row with the theme's
            // colorSurface.
            lastActivityDrawable.setColor(ThemeColors.resolveColor(lastActivityCheck, R.attr.colorSurface));
            lastActivityDrawable.setAlpha(19);
            lastActivity.setTextColor(ThemeColors.resolveColor(lastActivity, R.attr.colorOnSurface));

            submitDateCheck.setVisibility(View.VISIBLE);
            submitDateCheck.setContentDescription("ascending");
            submitDateCheck.setRotation(180);

            int primaryCode = R.attr.colorPrimary;
            submitDateDrawable.setColor(ThemeColors.resolveColor(submitDateCheck, primaryCode));
            submitDateDrawable.setAlpha(19);
            submitDate.setTextColor(ThemeColors.resolveColor(submitDate, primaryCode));
        }

        // Each row listener writes the new sort type, re-sorts the adapter and dismisses this
        // dialog. The highlight is therefore rebuilt from the stored value the next time the menu
        // opens.
        lastActivityMenu.setOnClickListener(view -> onLastActivitySortClick(bottomSheetDialog, view));
        submitDateMenu.setOnClickListener(view -> onSubmitDateSortClick(bottomSheetDialog, view));
        bottomSheetDialog.show();
    }

    private void initCreateFab(View rootView) {
        createFab = rootView.findViewById(R.id.sr_create_fab);
        createFab.setOnClickListener(this::onCreateClick);
    }

    private void setupSearchView(View rootView) {
        // On a text change, whether the field is non-empty is passed as the active flag, so
        // clearing the text turns filtering off. Submit always passes true. Both methods return
        // false so the SearchView keeps its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String str) {
                onSearchQuery(str, !TextUtils.isEmpty(str));
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String str) {
                onSearchQuery(str, true);
                return false;
            }
        });
    }
    /**
     * Tags the two tabs with the presenter's filter strings so a selection can pass its tag
     * straight to onTextResult. The first tab added becomes selected before the listener is
     * attached, which matches the presenter's default open filter. This reads the rootView field,
     * so it must run after onCreateView has set it.
     */
    private void setupTabs() {
        tabLayout = rootView.findViewById(R.id.sr_filter_tabs);

        tabLayout.addTab(tabLayout.newTab().setTag(SearchPresenter.STATUS_OPEN_FILTER));
        tabLayout.addTab(tabLayout.newTab().setTag(SearchPresenter.STATUS_CLOSED_FILTER));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (presenter != null) {
                    presenter.onTextResult((String) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private boolean isEmbeddable() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void onCountChanged(int totalCount, boolean isOpen) {
        // Index 0 is the open tab and index 1 the closed tab, in the order setupTabs adds them.
        if (isOpen) {
            tabLayout.getTabAt(0).setText(String.format(ApplicationDelegate.getString2(R.string.open_x), totalCount));
        } else {
            tabLayout.getTabAt(1).setText(String.format(ApplicationDelegate.getString2(R.string.closed_x), totalCount));
        }
    }

    @Override
    public void onBindersLoaded(List<UserBinder> list, int openTicketCount, int closedTicketCount) {
        // Both labels use the presenter's full list sizes, and onCountChanged later rewrites one
        // label with the adapter's count. The adapter is enabled only while the open tab is
        // selected; with the closed tab selected this calls setEnabled(false).
        tabLayout.getTabAt(0).setText(String.format(ApplicationDelegate.getString2(R.string.open_x), openTicketCount));
        tabLayout.getTabAt(1).setText(String.format(ApplicationDelegate.getString2(R.string.closed_x), closedTicketCount));
        adapter.setEnabled(tabLayout.getSelectedTabPosition() == 0);
        adapter.setRequests(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // On recreation, the tip flag saved in onSaveInstanceState is written back into the
        // per-user preference. The key, including its trailing space, has to match the one used in
        // onDestroy and onSaveInstanceState.
        if (savedInstanceState != null) {
            SharedPrefsUtil.put(this.requireContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", savedInstanceState.getBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", false));
        }
        // The presenter is created before any view exists. setData opens its data source and
        // subscribes to changes, while the first load waits for attachView in onViewCreated.
        presenter = new SearchPresenter();
        presenter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embedded mode the inflater is cloned with a wrapper carrying the branding theme.
        // Theme attributes in the layout and the rounded search background then resolve against
        // that theme instead of the host's theme.
        if (isEmbeddable()) {
            int theme = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", theme);
            // Inflate a new layout with theme specified.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(requireContext(), theme);
            rootView = inflater.cloneInContext(wrapper).inflate(R.layout.fragment_sr_list, container, false);
            searchView = rootView.findViewById(R.id.sr_search_view);
            searchView.setBackground(AndroidUtils.createRoundedBackground(wrapper));
            // The extra search styling applies only in embedded mode and only when the feature
            // flag is on.
            if (FeatureConfig.isSearchViewStyleEnabled()) {
                SearchViewStyler styler = new SearchViewStyler();
                styler.apply(searchView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_sr_list, container, false);
            searchView = rootView.findViewById(R.id.sr_search_view);
            searchView.setBackground(AndroidUtils.createRoundedBackground(requireContext()));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the per-user tip flag to false whenever the fragment is destroyed. On a
        // configuration change onSaveInstanceState runs before this, so the value it saves is the
        // one onCreate writes back.
        SharedPrefsUtil.put(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the host activity, and the call still passes on to super.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When the preference has never been written, true is saved.
        outState.putBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", (boolean) SharedPrefsUtil.get(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getPermissions().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup order matters. The tabs, create button, sort and search listeners and the adapter
        // must all exist before attachView. attachView reloads at once and calls onBindersLoaded,
        // which uses tabLayout and adapter.
        ImePadding.padBottomForIme(rootView);
        setupTabs();
        initCreateFab(view);
        sortView = view.findViewById(R.id.sr_sort);
        sortView.setOnClickListener(this::onSortClick);
        setupSearchView(view);

        recyclerView = rootView.findViewById(R.id.sr_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SrListAdapter(getContext());
        // The fragment registers as the adapter's count listener so that filtered counts reach
        // onCountChanged.
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        presenter.attachView(this);
    }

}
