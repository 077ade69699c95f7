/*
 * Shows a list of binders with a search box in the toolbar, driven by a presenter that is attached
 * once the views exist. A ConcatAdapter holds either the default list adapter or the search
 * adapter, and the presenter's callbacks check which one is present to decide between updating the
 * list and refiltering the current query. Typing restarts a 500 ms wait on searchHandler, the
 * presenter can ask for a 1000 ms one, and each handler message runs a first-page search;
 * scrolling to the end of search results asks for the next page.
 */
package app.actionitem;

import app.common.AppConfig;
import app.image.ImePadding;
import app.meet.client.MEPClientInternal;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;

import java.util.List;

public class ProjectListFragment extends MxPresenterFragment<ProjectListPresenter> implements
        ProjectListView {

    public static final String TAG = "w0";

    private RecyclerView recyclerView;
    private ConversationListAdapter listAdapter;
    private ConversationAdapter searchAdapter;
    private ConcatAdapter concatAdapter;

    private ConstraintLayout progressLayout;
    private ConstraintLayout emptyLayout;
    private SearchView searchView;
    /**
     * Runs on the main looper; any message reruns a first-page search with the text now in the
     * search view, and does nothing before the menu has created that view.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (searchView != null) {
                performSearch(searchView.getQuery().toString(), false);
            }
        }
    };
    /**
     * Kept so the search expand listener can hide it; collapsing rebuilds the menu, which sets its
     * visibility again.
     */
    private MenuItem createConversationItem;

    /**
     * A non-empty label configured for group overrides the default title string.
     */
    private String getTitleText() {
        String workspaceLabel = AppConfig.getSectionLabel("group");
        if (!workspaceLabel.isEmpty()) {
            return workspaceLabel;
        }
        return getString(R.string.Groups_and_Topics);
    }

    /**
     * Without arguments the fragment runs in normal, not archived, mode.
     */
    private boolean isArchivedMode() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    /**
     * nextPage false shows the progress layout until results arrive; true keeps the current
     * results visible while the next page loads.
     */
    private void performSearch(String query, Boolean nextPage) {
        // The filter is set before the empty check, so clearing the query also clears the search
        // adapter's filter.
        searchAdapter.setFilter(query);
        if (TextUtils.isEmpty(query)) {
            // empty query show default list view
            concatAdapter.removeAdapter(searchAdapter);
            // Swapping adapters inside the ConcatAdapter keeps one adapter set on the RecyclerView
            // for both modes.
            concatAdapter.addAdapter(listAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            if (nextPage) {
                // more search show recyclerview
                recyclerView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }
            presenter.loadSearchResults(query, nextPage);
        }
    }

    @Override
    public void showItems(List<UserBinder> items) {
        // While search results are shown, new items are not added directly; the presenter
        // refilters with the current query instead.
        if (concatAdapter.getAdapters().contains(searchAdapter)) {
            presenter.filterByQuery(searchView.getQuery().toString());
        } else if (listAdapter != null){
            // Added and then sorted, since sorting was turned on for the list adapter in onCreate.
            listAdapter.addBinders(items);
            listAdapter.sortBinders();
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showSearchResults(List<UserBinder> local, List<UserBinder> remote) {
        // Results in either the local or the remote list are enough to switch to the search
        // adapter; only when both are null or empty does the empty layout show, and then the
        // adapters are left as they are.
        if ((local != null && !local.isEmpty()) || (remote != null && !remote.isEmpty())) {
            recyclerView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            concatAdapter.removeAdapter(listAdapter);
            concatAdapter.addAdapter(searchAdapter);
            // Clears the loading row that the scroll listener turns on when it asks for the next
            // page.
            searchAdapter.setLoading(false);
            searchAdapter.setItems(local, remote);
        } else {
            recyclerView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void scheduleSearch() {
        if (searchView != null) {
            // Unlike the text listener, pending messages are not removed first, so each call adds
            // one more delayed search.
            searchHandler.sendMessageDelayed(new Message(), 1000);
        }
    }

    @Override
    public void appendItems(List<UserBinder> items) {
        // Removes the given binders from the list adapter rather than adding them, and closes the
        // host activity once the list is empty.
        if (concatAdapter.getAdapters().contains(searchAdapter)) {
            presenter.filterByQuery(searchView.getQuery().toString());
        } else if (listAdapter != null){
            listAdapter.removeBinders(items);
            listAdapter.sortBinders();
            listAdapter.notifyDataSetChanged();

            if (listAdapter.isListEmpty()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void showMoreSearchResults(List<UserBinder> items) {
        // A null or empty page hides the list; a non-empty one replaces the list adapter's
        // binders.
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            listAdapter.replaceBinders(items);
        }
    }

    @Override
    public void refreshItems(List<UserBinder> items) {
        // The items argument is not read; the list is only resorted and redrawn, or the search is
        // refiltered while it is active.
        if (concatAdapter.getAdapters().contains(searchAdapter)) {
            presenter.filterByQuery(searchView.getQuery().toString());
        } else if (listAdapter != null){
            listAdapter.sortBinders();
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BoardMemberPresenter();
        // Passes null as the presenter's data, matching its Void data type.
        presenter.setData(null);

        FragmentActivity fragmentActivity = getActivity();
        listAdapter = new ConversationListAdapter(fragmentActivity);
        listAdapter.setSortEnabled(true);
        searchAdapter = new ConversationAdapter(requireActivity());
        concatAdapter = new ConcatAdapter(listAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_client_create_conversation, menu);
        //hide create conversation if no live session.
        createConversationItem = menu.findItem(R.id.menu_item_create_conversation);
        // Creating a conversation is offered only with a live session and outside archived mode.
        createConversationItem.setVisible(MEPClientInternal.hasLiveSession() && !isArchivedMode());
        MenuItem searchViewItem = menu.findItem(R.id.menu_item_search);
        searchView = (SearchView) searchViewItem.getActionView();
        // Removes the search plate's default background when the view is found.
        View searchSrcView = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchSrcView != null) {
            searchSrcView.setBackground(null);
        }
        if (!AppConfig.getSectionLabel("group").isEmpty()) {
            //change query hint when a "group" label is configured
            searchView.setQueryHint(getString(R.string.Search));
        } else {
            searchView.setQueryHint(getString(R.string.Search_Groups_Topics));
        }
        // Both listener methods clear pending handler messages first so only the latest query
        // runs; returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                //start search shortly after the text changes.
                searchHandler.removeCallbacksAndMessages(null);
                // The search runs after a 500 ms pause in typing; each keystroke restarts the
                // wait.
                searchHandler.sendMessageDelayed(new Message(), 500);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                //start search on submit (e.g. enter or search action button)
                searchHandler.removeCallbacksAndMessages(null);
                performSearch(searchView.getQuery().toString(), false);
                return false;
            }
        });
        searchViewItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (createConversationItem != null) {
                    createConversationItem.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Rebuilding the menu runs onCreateOptionsMenu again, which recomputes the create
                // item's visibility and sets up the search view anew.
                requireActivity().invalidateOptionsMenu();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView so onViewCreated can pad it for the soft keyboard.
        rootView = inflater.inflate(R.layout.fragment_your_project, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending search messages so no search runs after the fragment is destroyed.
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            getActivity().finish();
        } else if (itemID == R.id.menu_item_create_conversation) {
            Intent intent = CreateChatActivity.createIntent(getContext(), null);
            startActivity(intent);
        }
        // Always passes the item on to the superclass, including the two cases handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padBottomForIme(rootView);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleText());
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and so the search view, is enabled only when the activity
                // supplies an action bar; otherwise searchView stays null and the handler and
                // scroll listener skip their work.
                setHasOptionsMenu(true);
            }
        }
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(concatAdapter);
        // Any scroll state change takes focus off the search view; paging happens only while
        // search results are shown and scrolling has stopped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView == null) {
                    return;
                }
                searchView.clearFocus();
                if (concatAdapter.getAdapters().contains(listAdapter)) {
                    return;
                }
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                // load the next page once the last item is reached
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    performSearch(searchView.getQuery().toString(), true);
                    searchAdapter.setLoading(true);
                }
            }
        });

        emptyLayout = view.findViewById(R.id.filter_group_empty);
        progressLayout = view.findViewById(R.id.filter_progress);

        // The presenter gets archived mode before attachView so its first loads already use it;
        // attaching last means every view it may update has been found.
        if (presenter != null) {
            presenter.setArchivedMode(isArchivedMode());
            presenter.attachView(this);
        }
    }
}
