/*
 * Shows search results as one pager page per result type, under a scrollable tab strip whose
 * titles carry result counts. setFragmentManager, and setFromBinderSearch for a search inside one
 * binder, must come before setupTabs, which picks the types from user, plan and capability checks
 * and builds one SearchResultFragment per type. The fragments list, the searchTypes list and the
 * tabs stay index-aligned. Later calls loop over fragments or map a type string to a tab through
 * searchTypes, so they all need setupTabs first. Fragments report back through the
 * SearchResultCallback methods to update a tab title or retry every search.
 */
package com.belrazo.binder.ui.search.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.mepsdk.R;

import app.binder.SearchService;
import app.collab.MepCoreManager;
import app.model.Board;
import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchResultLayout extends ConstraintLayout implements SearchResultFragment.SearchResultCallback {
    private Context context;
    private FragmentManager fragmentManager;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Same order as searchTypes and the tabs; null until setupTabs runs.
     */
    private List<Fragment> fragments;
    SearchResultPagerAdapter pagerAdapter;
    /**
     * Type string for each tab index, used by onResultLoaded and setSelectPos to find a tab.
     */
    private List<String> searchTypes = new ArrayList<>();
    /**
     * Board of the binder being searched, or null for a search across all binders; it changes
     * which tabs setupTabs adds.
     */
    private Board fromBinderSearch;

    public GlobalSearchResultLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initView(context);
    }

    /**
     * Actions are hidden when the org hides action entries. In a search within one binder
     * they are also hidden when the board's isAcd() is true or hasCapabilityBit2() is false.
     */
    private boolean canShowActions() {
        if (MepCoreManager.getInstance().getUserManager().getCurrentUser().isHideActionEntries()) {
            return false;
        } else if (fromBinderSearch != null) { // check for from binder search
            if (fromBinderSearch.isAcd()) {
                return false;
            }
            if (!MeetFeatureConfig.hasCapabilityBit2()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Meetings need the meeting feature enabled on the board manager and only appear in a search
     * across all binders.
     */
    private boolean canShowMeetings() {
        boolean hasPaidPlan = MepCoreManager.getInstance().getBoardManager().isMeetingEnabled();
        return hasPaidPlan && fromBinderSearch == null;
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_result, this);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.ViewPager);
    }

    /**
     * A second call replaces the adapter and fragment list and clears searchTypes, so the three
     * stay in step. Example: a search in one binder where hasCapabilityBit1 is true and actions
     * are allowed yields Messages, Files, Actions; a search across all binders with meetings
     * enabled and actions allowed yields all five tabs.
     */
    public void setupTabs() {
        pagerAdapter = new SearchResultPagerAdapter(fragmentManager);
        fragments = new ArrayList<>();

        searchTypes.clear();
        fragments.add(SearchResultFragment.newInstance("search_type_message"));
        searchTypes.add("search_type_message");

        boolean isFromBinderSearch = fromBinderSearch != null;
        if (!isFromBinderSearch || MeetFeatureConfig.hasCapabilityBit1()) {
            // add Files tab
            fragments.add(SearchResultFragment.newInstance("search_type_files"));
            searchTypes.add("search_type_files");
        }
        if (canShowActions()) {
            // add Actions tab
            fragments.add(SearchResultFragment.newInstance("search_type_actions"));
            searchTypes.add("search_type_actions");
        }
        if (canShowMeetings()) {
            fragments.add(SearchResultFragment.newInstance("search_type_meetings"));
            searchTypes.add("search_type_meetings");
        }
        if (!isFromBinderSearch) {
            // add workspace results
            fragments.add(SearchResultFragment.newInstance("search_type_workspace"));
            searchTypes.add("search_type_workspace");
        }

        // Each fragment reports loads and retries back to this layout.
        for (Fragment fragment : fragments) {
            ((SearchResultFragment) fragment).setResultCallback(this);
        }

        pagerAdapter.setFragments(fragments);

        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps pages near the current one from being destroyed as
        // the user swipes.
        viewPager.setOffscreenPageLimit(fragments.size());

        // setupWithViewPager creates one tab per adapter page in page order, which is why the loop
        // below can index searchTypes with the tab position.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // set a custom title view on each tab
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Add view from layout of view pager tab item
            @SuppressLint("InflateParams")
            View tabItem = LayoutInflater.from(getContext()).inflate(R.layout.layout_global_search_type, null);
            TextView textTitle = tabItem.findViewById(R.id.tv_text);
            String type = searchTypes.get(i);
            if (type.equals("search_type_message")) {
                // Every title shows (-) until onResultLoaded reports a count for that type.
                textTitle.setText(getResources().getString(R.string.Messages) + "(-)");
            } else if (type.equals("search_type_files")) {
                textTitle.setText(getResources().getString(R.string.Files) + "(-)");
            } else if (type.equals("search_type_actions")) {
                textTitle.setText(getResources().getString(R.string.Actions) + "(-)");
            } else if (type.equals("search_type_meetings")) {
                textTitle.setText(getResources().getString(R.string.Meetings) + "(-)");
            } else if (type.equals("search_type_workspace")) {
                textTitle.setText(getResources().getString(R.string.Workspaces) + "(-)");
            }
            tab.setCustomView(tabItem);
        }
    }

    /**
     * Sends the same query, binder filter, date range and selectAll flag to every result fragment.
     */
    public void updateSearchResults(String keyword, List<String> binderIDs, List<String> binderNames,
                                    SearchService.DateRange dateRange, boolean selectAll) {
        for (Fragment fragment : fragments) {
            SearchResultFragment resultFragment = (SearchResultFragment) fragment;
            resultFragment.search(keyword, binderIDs, binderNames, dateRange, selectAll);
        }
    }

    /**
     * Reads each fragment's type from its arguments under the key type. The workspace footer uses
     * totalCount both as its loading flag, when above zero, and as its count; every other tab uses
     * isLoading and loadedCount.
     */
    public void updateTabCounts(boolean isLoading, int loadedCount, int totalCount) {
        for (Fragment fragment : fragments) {
            SearchResultFragment resultFragment = (SearchResultFragment) fragment;
            Bundle args = fragment.getArguments();
            String searchType = args.getString("type");
            if ("search_type_workspace".equals(searchType)) {
                // for workspace, always show the total counts
                resultFragment.updateLoadingFooter(totalCount > 0, totalCount);
            } else {
                resultFragment.updateLoadingFooter(isLoading, loadedCount);
            }

        }
    }

    /**
     * A retry from any fragment reloads the search on all of them.
     */
    @Override
    public void onRetry() {
        for (Fragment fragment : fragments) {
            SearchResultFragment resultFragment = (SearchResultFragment) fragment;
            resultFragment.reloadSearch();
        }
    }

    @Override
    public void onResultLoaded(String type, int loadedCount, boolean hasNextPage) {
        String countTitle = "";

        if (hasNextPage) {
            countTitle = "(-)";
        } else if (loadedCount > 20) {
            countTitle = "(20+)";
        } else {
            countTitle = "(" + loadedCount + ")";
        }

        int pos = searchTypes.indexOf(type);
        if (pos == -1) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        // The custom view here is the one setupTabs set on this tab.
        View view = tab.getCustomView();
        TextView textTitle = view.findViewById(R.id.tv_text);
        if (textTitle == null) {
            return;
        }
        switch (type) {
            case "search_type_message":
                countTitle = getResources().getString(R.string.Messages) + countTitle;
                break;
            case "search_type_files":
                countTitle = getResources().getString(R.string.Files) + countTitle;
                break;
            case "search_type_actions":
                countTitle = getResources().getString(R.string.Actions) + countTitle;
                break;
            case "search_type_meetings":
                countTitle = getResources().getString(R.string.Meetings) + countTitle;
                break;
            case "search_type_workspace":
                countTitle = getResources().getString(R.string.Workspaces) + countTitle;
                break;
            default:
                return;
        }
        textTitle.setText(countTitle);
    }

    /**
     * Must be set before setupTabs, which passes it to the pager adapter.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Must be set before setupTabs for it to change the tab set.
     */
    public void setFromBinderSearch(Board board) {
        this.fromBinderSearch = board;
    }

    /**
     * Only reaches fragments that already exist, so it must be called after setupTabs.
     */
    public void setOnEmptyClickListener(OnClickListener l) {
        for (Fragment fragment : fragments) {
            SearchResultFragment resultFragment = (SearchResultFragment) fragment;
            resultFragment.setRetryClickListener(l);
        }
    }

    public void setOnFilterClickListener(OnClickListener l) {
        for (Fragment fragment : fragments) {
            SearchResultFragment resultFragment = (SearchResultFragment) fragment;
            resultFragment.setItemClickListener(l);
        }
    }

    /**
     * Takes a type string such as search_type_files and moves the pager to that type's tab.
     */
    public void setSelectPos(String type) {
        int pos = searchTypes.indexOf(type);
        viewPager.setCurrentItem(pos);
    }
}
