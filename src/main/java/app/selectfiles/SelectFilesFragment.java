/*
 * Hosts the file picker. The user browses a binder's folder tree, checks files, and sends the
 * checked items back. onCreate reads the arguments and builds the presenter; onViewCreated builds
 * the adapter and then attaches the view, after which the presenter calls showFoldersAndFiles with
 * each folder's contents. That method filters files through the page-type white and black lists
 * before adding rows. Back and Up move to the parent folder and bring back the search text saved
 * for it, and the Select menu item shows only while something is checked.
 */
package app.selectfiles;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.RecyclerItemClickListener;
import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;

import app.files.FileListAdapter.FileActionListener;
import app.files.PageItem;

import app.image.ImePadding;

import app.model.BinderPage;
import app.model.Board;
import app.model.File2;
import app.model.Folder;

import app.mvp.MxActivity;
import app.mvp.MxFragment;
import app.mvp.MxPresenterFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFilesFragment
        extends MxPresenterFragment<SelectFilesPresenter>
        implements
        View.OnClickListener,
        FileActionListener,
        RecyclerItemClickListener.OnItemClickListener,
        MxActivity.BackPressHandler,
        SelectFilesView {

    /**
     * Page types from the fragment arguments. A null list places no restriction; a non-null list
     * is applied to each file's first page.
     */
    private ArrayList<Integer> whiteList;
    private ArrayList<Integer> blackList;

    private Folder currentFolder = null; // null for root directory
    private RecyclerView recyclerView;
    private FileListAdapter adapter;

    /**
     * Search text for each folder, keyed by currentFolderKey. An empty query removes that folder's
     * entry.
     */
    private final Map<String, String> queries = new HashMap<>();
    /**
     * Set before moving to a parent folder, so the next showFoldersAndFiles applies that folder's
     * saved filter once and then clears the flag.
     */
    private boolean restoreQuery = false;
    /**
     * True while the search action view is expanded; during that time the list is hidden whenever
     * the query is empty.
     */
    private boolean searchActive = false;

    private Board binder;
    private MenuItem selectMenuItem;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private ActionBar actionBar;
    private RequestBuilder<Drawable> thumbRequest;

    /**
     * The fragment arguments go along so the presenter can read the action id and attach them to
     * the event. The activity is finished right after the selection is sent.
     */
    private void submitSelection() {
        if (adapter != null) {
            List<PageItem> selectedItems = adapter.getSelectedItems();
            presenter.sendSelection(selectedItems, getArguments());
            UIDeviceHelper.finishActivity(getActivity());
        }
    }

    /**
     * A file passes when its first page is on the white list (if one exists) and not on the black
     * list (if one exists). A null first page fails a white list but passes a black list.
     */
    private boolean isAllowed(File2 page) {
        return page != null
                && (whiteList == null || isWhitelisted(page.getFirstPage()))
                && (blackList == null || !isBlacklisted(page.getFirstPage()));
    }

    /**
     * A folder of type 20 is titled with the Attachments string and a named folder with its name.
     * The root, or a folder with an empty name, gets the Select_files title.
     */
    private void updateTitle(Folder folder) {
        if (actionBar != null) {
            if (folder != null && folder.getFolderType() == 20) {
                actionBar.setTitle(getString(R.string.Attachments));
            } else if (folder != null && !TextUtils.isEmpty(folder.getName())) {
                actionBar.setTitle(folder.getName());
            } else {
                actionBar.setTitle(R.string.Select_files);
            }
        }
    }

    /**
     * Does nothing until a binder id has been given. Checks do not carry across folders, so the
     * old selection is dropped and Select is hidden. The presenter then loads the folder, where
     * null stands for the root.
     */
    private void openFolder(Folder folder) {
        if (binder == null) {
            return;
        }

        currentFolder = folder;
        if (adapter != null) {
            adapter.clearList();
        }
        if (selectMenuItem != null) {
            selectMenuItem.setVisible(false);
        }
        updateTitle(folder);
        presenter.setCurrentFolder(folder);

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick2(View view, int position, long itemId) {
    }

    @Override
    public void onHeaderClick(int itemId) {
    }

    /**
     * Tapping a local row opens it as a folder; any tap also collapses the search view.
     */
    @Override
    public void onItemSelectionChanged(View selectedView, int position, long itemId) {
        if (adapter == null) {
            return;
        }
        PageItem pageItem = adapter.getEntry(position);
        if (pageItem != null && pageItem.isLocal()) {
            openFolder((Folder) pageItem.getItem());
        }
        searchMenuItem.collapseActionView();
    }

    @Override
    public void onItemLongClick(View view, int position, long id) {
    }

    @Override
    public void onItemMenuClick(View view, int position, long id) {
    }

    @Override
    public void onAddClick(int itemId) {
    }

    /**
     * Select stays visible only while updateSelection reports at least one checked item.
     */
    @Override
    public void onItemCheckChanged(View selectedView, int position, long itemId, boolean checked) {
        boolean canSubmit = false;
        if (adapter != null) {
            canSubmit = !adapter.updateSelection(position, checked).isEmpty();
        }
        if (selectMenuItem != null) {
            selectMenuItem.setVisible(canSubmit);
        }
    }

    /**
     * Returns true only for ordinary file rows; pinned, title-only and local rows return false, as
     * does a position with no entry.
     */
    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, long itemId) {
        if (adapter == null) {
            return false;
        }
        PageItem entry = adapter.getEntry(position);
        if (entry == null) {
            return false;
        }
        if (entry.isPinned() || entry.isTitleOnly() || entry.isLocal()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the binder id and the page-type lists from the arguments, which must be present. It
     * then creates the presenter with legacy folders on and sign folders off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String binderId = getArguments().getString("binder_id", null);

        whiteList = getArguments().getIntegerArrayList("page_type_white_list");
        blackList = getArguments().getIntegerArrayList("page_type_black_list");

        if (binderId != null) {
            // Only the id is set here; the presenter fetches the binder by that id in attachView.
            binder = new Board();
            binder.setObjectId(binderId);
        }
        presenter = new SelectFilesPresenterImpl();
        presenter.initialize(binder, true, false);

    }

    /**
     * The menu is cleared and rebuilt on each call. The Select title is tinted with colorPrimary,
     * or transparent if the theme has none, and stays hidden until something is checked.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_select_file, menu);
        selectMenuItem = menu.findItem(R.id.menu_item_text);
        SpannableString s = new SpannableString(ApplicationDelegate.getString2(R.string.Select));
        s.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, Color.TRANSPARENT)), 0, s.length(), 0);
        selectMenuItem.setTitle(s);
        selectMenuItem.setVisible(false);

        searchMenuItem = menu.findItem(R.id.menu_item_search);

        searchView = (SearchView) searchMenuItem.getActionView();
        // force the search view expanded
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView iconImage = searchView.findViewById(R.id.search_mag_icon);
        iconImage.setVisibility(View.GONE);
        iconImage.setImageDrawable(null);
        // Remove search view underline
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));
        searchView.onActionViewExpanded();
        // Expanding search hides the list until text is typed, and collapsing shows it again.
        // Returning true lets the expand or collapse go ahead.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                recyclerView.setVisibility(View.VISIBLE);
                searchActive = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                searchActive = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }

        });

        // Text change and submit do the same work: show the list unless search is open with empty
        // text, then filter and store the query. Returning false leaves the SearchView's default
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                recyclerView.setVisibility(searchActive && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                applyQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                recyclerView.setVisibility(searchActive && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                applyQuery(newText);
                return false;
            }
        });
    }

    /**
     * The adapter's Filter runs asynchronously. The text is also stored under the current folder's
     * key so it can be restored when the user returns to that folder.
     */
    private void applyQuery(String newText) {
        adapter.getFilter().filter(newText);
        if (!TextUtils.isEmpty(newText)) {
            queries.put(currentFolderKey(), newText);
        } else {
            queries.remove(currentFolderKey());
        }
    }

    /**
     * The root has no Folder object, so a fixed string is its key; other folders are keyed by
     * their sequence number.
     */
    private String currentFolderKey() {
        return currentFolder != null ? String.valueOf(currentFolder.getSequence()) : "root_directory";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_files, container, false);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            this.submitSelection();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The adapter is built here, after onCreate has set binder. attachView runs last so the first
     * data callbacks find the adapter and recyclerView ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adjusts the padding of the app bar and the root view when the input method appears.
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        Toolbar toolbar = view.findViewById(R.id.toolbar_select_files);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appcompatActivity = (AppCompatActivity) activity;
            appcompatActivity.setSupportActionBar(toolbar);
            actionBar = appcompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            setHasOptionsMenu(true);
            updateTitle(currentFolder);

            // Up goes to the parent folder, or at the root behaves like Back.
            toolbar.setNavigationOnClickListener(this::onNavigateUp);
        }

        adapter = new FileListAdapter(binder, this);

        recyclerView = view.findViewById(R.id.recyclerView);
        thumbRequest = Glide.with(ApplicationDelegate.getContext())
                .asDrawable()
                .apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerCrop())
                        .placeholder(R.drawable.file_unknownfile)).transition(DrawableTransitionOptions.withCrossFade());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Row gestures reach this fragment's OnItemClickListener methods through this touch
        // listener.
        RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(
                ApplicationDelegate.getContext(), null);
        itemClickListener.setOnItemClickListener(this);
        recyclerView.addOnItemTouchListener(itemClickListener);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, the full redraws done by reload are not animated.
        recyclerView.setItemAnimator(null);
        // The selection settings are applied before setAdapter so the first bind already uses
        // them.
        adapter.setSelectionMode(true);
        adapter.setSingleSelect(isSingleSelect());
        adapter.setSelectAllAllowed(isUploadingSelect());
        // This must come before setAdapter, because RecyclerView rejects a change to stable ids
        // once the adapter has observers; the ids come from getItemId.
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state hides the soft keyboard.
                AndroidUtils.hideSoftKeyboard2(getActivity(), recyclerView);
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);

        View bottomContainer = view.findViewById(R.id.bottom_container);
        // This screen never shows the bottom container.
        bottomContainer.setVisibility(View.GONE);
        presenter.attachView(this);
    }

    /**
     * A page of type 20 that has an original resource is skipped on every pass, so it is never
     * blacklisted. Any other page matches when one listed type equals its page type; an empty list
     * matches nothing.
     */
    private boolean isBlacklisted(BinderPage page) {
        if (page == null) {
            return false;
        }
        for (Integer type : blackList) {
            if (page.getPageType() == 20 && page.getOriginalResource() != null) {
                continue;
            }
            if (type == page.getPageType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty white list matches nothing, so it rejects every file; only a null list lifts the
     * restriction.
     */
    private boolean isWhitelisted(BinderPage page) {
        if (page == null) {
            return false;
        }
        for (Integer type : whiteList) {
            if (type == page.getPageType()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The presenter calls this after each load. It resets the selection and selection mode,
     * applies the saved filter once after moving to a parent folder (null when none was saved),
     * adds folders and then allowed files, and finally sorts and redraws through reload.
     */
    @Override
    public void showFoldersAndFiles(List<Folder> folders, List<File2> inPageList) {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.setSelectionMode(true);
            adapter.setSingleSelect(isSingleSelect());
            if (restoreQuery) {
                String query = queries.get(currentFolderKey());
                adapter.setFilterText(query);
                restoreQuery = false;
            }
            if (folders != null) {
                for (Folder fld : folders) {
                    adapter.addFolder(fld);
                }
            }
            if (inPageList != null) {
                for (File2 f : inPageList) {
                    if (isAllowed(f)) {
                        adapter.addFile(f);
                    }
                }
            }
            adapter.reload();
        }
    }

    /**
     * Read from the single_select argument on each call; false when absent.
     */
    private boolean isSingleSelect() {
        return getArguments().getBoolean("single_select", false);
    }

    /**
     * Read from the uploading_select argument; it decides whether the tracker allows select-all.
     */
    private boolean isUploadingSelect() {
        return getArguments().getBoolean("uploading_select", false);
    }

    /**
     * Consumes Back by moving to the parent folder; at the root it returns false so the activity
     * handles Back. After openFolder, currentFolderKey names the parent, so the saved query is
     * looked up for the folder being returned to, and setQuery with false fills the box without
     * submitting.
     */
    @Override
    public boolean handleBackPress() {
        boolean parentFolderExists = currentFolder != null;
        if (parentFolderExists) {
            restoreQuery = true;
            openFolder(currentFolder.getParent());
            if (searchMenuItem != null) {
                if (queries.containsKey(currentFolderKey())) {
                    String query = queries.get(currentFolderKey());
                    searchMenuItem.expandActionView();
                    searchView.setQuery(query, false);
                } else {
                    searchMenuItem.collapseActionView();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves to the parent folder the same way handleBackPress does; at the root it sends Back to
     * the activity's dispatcher.
     */
    private void onNavigateUp(View view) {
        boolean parentFolderExists = currentFolder != null;
        if (parentFolderExists) {
            restoreQuery = true;
            openFolder(currentFolder.getParent());
            if (searchMenuItem != null) {
                if (queries.containsKey(currentFolderKey())) {
                    String query = queries.get(currentFolderKey());
                    searchMenuItem.expandActionView();
                    searchView.setQuery(query, false);
                } else {
                    searchMenuItem.collapseActionView();
                }
            }
        } else {
            if (getActivity() != null) {
                getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        }
    }


}
