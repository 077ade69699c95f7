/*
 * Lets the user walk a board's folder tree and pick a destination for a copy, move or save, or
 * create a new folder there. onCreate builds the presenter from the "UserBinderVO" argument and
 * creates the adapter. onViewCreated wires the views and attaches the presenter, which then pushes
 * content through showContent, showFolders and showCurrentFolder. Search text is remembered per
 * folder in folderQueries, keyed by getFolderKey. Navigating up sets searchPending so the next
 * showContent re-applies the parent's stored query. The action button either finishes at once or
 * first shows a confirmation dialog, then calls presenter.finishWithResult and closes the
 * activity.
 */
package app.folder.select;

import app.addfile.AddFileEntry;
import app.addfile.AddFileHelper;
import app.addfile.FileImportPresenter;
import app.addfile.FileImportPresenterImpl;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.feed.model.SortKey;
import app.files.FileListAdapter.FileActionListener;
import app.files.PageItem;
import app.image.ImePadding;
import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.RecycleViewItemDecoration;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFolderFragment extends MxPresenterFragment<SelectFolderPresenter> implements SelectFolderView,
        View.OnClickListener, FileActionListener, RecycleViewItemDecoration.OnItemListener, AlertDialogFragment.DialogListener, FileImportPresenter.EntriesListener {

    private static final String TAG = "SelectFolderFragment";
    private static final String DIALOG_CREATE_FOLDER = "create_folder_dlg";
    /**
     * Key in folderQueries for the root level, used while folder is null.
     */
    private static final String ROOT_DIRECTORY = "root_directory";

    private ActionBar actionBar;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private TextView emptyView;
    private Button createFolderButton;
    private Button actionButton;
    /**
     * The folder being shown; null means the root of the board.
     */
    private Folder folder = null;

    private Handler handler = new Handler();

    /**
     * Maps a folder key to the last non-empty query typed while in that folder.
     */
    private final Map<String, String> folderQueries = new HashMap<String, String>();
    private MenuItem searchMenuItem = null;
    private SearchView searchView = null;
    /**
     * True while the search action view is expanded; with an empty query it keeps the list hidden.
     */
    private boolean searchActive = false;
    /**
     * Set when navigating up and cleared by the next showContent, so a stored query is applied
     * only once per navigation.
     */
    private boolean searchPending = false;

    /**
     * Registered in onCreate and removed in onDestroy, so the adapter never holds it past this
     * fragment's life.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
    };
    /**
     * Decides, at the root level, whether the back arrow pops this fragment or finishes the whole
     * activity.
     */
    private boolean jumpToSelectFolder = false;
    /**
     * Created in onViewCreated only when search is allowed and a binder argument exists; detached
     * and dropped in onDestroy.
     */
    private FileImportPresenterImpl entryLoader;

    @Override
    public void showSearchResult(Folder folder) {
        if (presenter != null) {
            this.folder = folder;
            presenter.setCurrentFolder(folder);
        }
    }

    /**
     * Rebuilds the binder from the arguments on every call; it returns null when no "UserBinderVO"
     * parcel is present.
     */
    private UserBinder getUserBinder() {
        UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        UserBinder userBinder = null;
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }
        return userBinder;
    }

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {
        super.onDialogShow(dialog);
        focusFolderNameInput(dialog);
    }

    private void focusFolderNameInput(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (DIALOG_CREATE_FOLDER.equals(tag)) {
            EditText editText = (EditText) dialog.getContentView().findViewById(R.id.edit_dialog);
            // Gives the folder name input focus and shows the keyboard for it.
            editText.requestFocus();
            UIDeviceHelper.showKeyboard(getActivity(), editText);
        }
    }

    @Override
    public View getDialogView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        View view = null;
        if (DIALOG_CREATE_FOLDER.equals(tag)) {
            view = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_with_branding_edit, null);
            EditText editText = (EditText) view.findViewById(R.id.edit_dialog);
            editText.setHint(R.string.Enter_Folder_Name);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Done is enabled only while the trimmed text is non-empty, so a name made
                    // only of spaces, such as "   ", keeps it disabled.
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return view;
    }

    @Override
    public void onHeaderClick(int position) {

    }

    @Override
    public void onItemClick2(View view, int position, long id) {

    }

    @Override
    public void onItemLongClick(View view, int position, long id) {

    }

    @Override
    public void onItemMenuClick(View view, final int position, long id) {

    }

    @Override
    public void onItemSelectionChanged(View view, int position, long id) {
        if (adapter == null) return;
        PageItem item = adapter.getEntry(position);

        if (item == null) {
            return;
        }

        if (item.isFolder()) {
            onFolderSelected(item);
        }
    }

    @Override
    public void onAddClick(int position) {

    }

    @Override
    public void showContent(List<Folder> folders, List<File2> files) {
        createFolderButton.setEnabled(true);
        actionButton.setEnabled(true);

        if (adapter == null)
            return;

        // Replaces the whole list; showFolders, by contrast, appends.
        adapter.clearItems();

        // The stored query for the folder just entered is applied before the items are added, and
        // the flag is cleared so later reloads keep whatever the user types.
        if (searchPending) {
            String query = this.folderQueries.get(getFolderKey());
            adapter.setFilterQuery(query);
            searchPending = false;
        }

        // Folders are added before files, and refresh then sorts both the full list and the
        // filtered list.
        if (folders != null) {
            for (Folder folder : folders) {
                adapter.addFolder(folder);

            }
        }

        if (files != null) {
            for (File2 file : files) {
                adapter.addFile(file);
            }
        }

        adapter.refresh();
    }

    @Override
    public void showFolders(List<Folder> folders) {
        if (folders == null || adapter == null) {
            return;
        }

        for (Folder folder : folders) {
            if (folder != null) {
                adapter.addFolder(folder);
                adapter.refresh();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jumpToSelectFolder = getArguments().getBoolean("arg_jump_to_select_folder_fragment", false);
            UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                final UserBinder userBinder = userBinderVO.toUserBinder();
                // fake board
                Board board = new Board();
                board.setObjectId(userBinder.getBoardId());
                String actionType = getActionType();
                // The second flag is false for copy and move-files actions and true for all
                // others.
                presenter = new SelectFolderPresenterImpl(getArguments().getBoolean("lazy_unload_board", false),
                        !(isCopyAction(actionType) || isMoveFilesAction(actionType)));
                presenter.setData(board);
            }
        }
        // Created even without a presenter, with this fragment as the listener for row actions.
        adapter = new FileListAdapter(this);
        adapter.registerAdapterDataObserver(adapterObserver);
    }

    private String getActionType() {
        if (getArguments() == null) return null;
        return getArguments().getString("action_type");
    }

    /**
     * Key for folderQueries: the folder's sequence as text, for example sequence 42 gives "42", or
     * ROOT_DIRECTORY at the root.
     */
    private String getFolderKey() {
        if (folder == null) {
            return ROOT_DIRECTORY;
        }

        return String.valueOf(folder.getSequence());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        searchMenuItem = menu.findItem(R.id.menu_item_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        final ImageView icSearchView = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        icSearchView.setVisibility(View.GONE);
        icSearchView.setImageDrawable(null);

        // Remove search plate background
        final View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search));
        searchView.onActionViewExpanded();

        // Expanding hides the list until text is typed; collapsing shows it again.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                recyclerView.setVisibility(View.VISIBLE);
                searchActive = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchActive = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // With search open and the query empty, the list stays hidden; any text shows it
                // and filters it.
                recyclerView.setVisibility(
                        searchActive && TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);
                applySearchQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recyclerView.setVisibility(
                        searchActive && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                applySearchQuery(newText);
                return false;
            }
        });
    }

    /**
     * Filters the adapter and records the query under the current folder's key. An empty query
     * removes the entry, so going back to that folder later starts with search collapsed.
     */
    private void applySearchQuery(String query) {
        adapter.getFilter().filter(query);

        if (!TextUtils.isEmpty(query)) {
            this.folderQueries.put(getFolderKey(), query);
        } else {
            this.folderQueries.remove(getFolderKey());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This menu id closes the activity with RESULT_CANCELED and no data.
        if (id == R.id.menu_item_text) {
            UIDeviceHelper.finishWithResultNoTransition(getActivity(), Activity.RESULT_CANCELED, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (adapter != null)
            adapter.unregisterAdapterDataObserver(adapterObserver);
        if (entryLoader != null) {
            entryLoader.detachView();
            entryLoader = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited rootView field, which onViewCreated pads for the keyboard.
        rootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // keyboard padding
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            toolbar = view.findViewById(R.id.toolbar_select_files);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
                updateTitle(folder);
            }

            // The back arrow navigates up through folders instead of leaving straight away; see
            // onNavigationClick.
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);
        createFolderButton = view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setOnClickListener(this);
        actionButton = (Button) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        // Copy and save actions keep their own action type as the tag, move actions use a fixed
        // tag, and any other type hides the button.
        final String actionType = getActionType();
        if (isCopyAction(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Copy_here);
        } else if (isMoveFilesAction(actionType)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(R.string.Move_here);
        } else if (isMovePagesAction(actionType)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(R.string.Move_here);
        } else if (isSaveAction(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Save);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        RecycleViewItemDecoration decoration = new RecycleViewItemDecoration(getActivity(), null);
        decoration.setOnItemListener(this);
        recyclerView.addOnItemTouchListener(decoration);
        recyclerView.setLayoutManager(layoutManager);
        // Makes sure selection is off before the adapter is attached, so rows bind without
        // checkboxes.
        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll closes the soft keyboard.
                AndroidUtils.hideSoftKeyboard2(getActivity(), recyclerView);
            }
        });

        final AclManager boardManager = MepCoreManager.getInstance().getBoardManager();
        // With no board manager, search counts as allowed. When it is not allowed, the
        // create-folder button is hidden instead.
        if (boardManager == null || boardManager.canUseSearch()) {
            Log.d(TAG, "onViewCreated: check file entries");
            UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                entryLoader = new FileImportPresenterImpl(requireContext(), userBinderVO.toUserBinder().getBoardId(), "FILES");
                entryLoader.setData("FILES");
                entryLoader.attachView(this);
            }
        } else {
            Log.d(TAG, "onViewCreated: folder disabled");
            createFolderButton.setVisibility(View.GONE);
        }

        // Attached last, after every view field used by showContent and showCurrentFolder has been
        // set.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void onFolderSelected(PageItem item) {
        // Opens the chosen folder, then collapses search; the collapse listener shows the list
        // again and clears searchActive.
        if (item != null) {
            Folder folder = (Folder) item.getItem();
            showSearchResult(folder);
        }
        toolbar.collapseActionView();
    }

    @Override
    public void onItemCheckedChanged(View view, int position, long id, boolean checked) {
    }

    @Override
    public boolean shouldInterceptClick(RecyclerView parent, int position, long id) {
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // When there is no binder, or the destination board equals the source board, the result is
        // returned right away; otherwise a confirmation dialog comes first.
        if (id == R.id.btn_action) {
            UserBinder userBinder = getUserBinder();
            String sourceBoardId = getSourceBoardId();
            if (userBinder == null || TextUtils.equals(userBinder.getBoardId(), sourceBoardId)) {
                finishWithResult();
            } else {
                performAction();
            }
        } else if (id == R.id.btn_create_new_folder) {
            showCreateFolderDialog();
        }
    }

    @Override
    public void onFolderChanged(Folder fromFolder, Folder toFolder) {
    }

    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("sourceBoardId");
    }

    private boolean isSaveAction(String actionType) {
        return "action_save".equals(actionType) || "action_snap_screen".equals(actionType) || "action_snap_page".equals(actionType);
    }

    /**
     * Three action types count as copies; the button keeps the exact type as its tag.
     */
    private boolean isCopyAction(String actionType) {
        return "action_copy".equals(actionType) || "action_copy_pages".equals(actionType) || "action_copy_feed_resource".equals(actionType);
    }

    private boolean isMoveFilesAction(String actionType) {
        return "action_move_files".equals(actionType);
    }

    @Deprecated
    private boolean isMovePagesAction(String actionType) {
        return "action_move_pages".equals(actionType);
    }

    private void onNavigationClick(View v) {
        // Inside a folder, this goes up to the parent and sets searchPending. If a query was
        // stored under the parent's key, search is reopened with that text without submitting it;
        // otherwise search is collapsed. At the root, it leaves instead.
        if (folder != null) {
            searchPending = true;
            showSearchResult(folder.getParent());
            if (searchMenuItem != null) {
                // getFolderKey now reflects the parent only because showSearchResult updated
                // folder, which needs a presenter.
                if (folderQueries.containsKey(getFolderKey())) {
                    String query = folderQueries.get(getFolderKey());
                    searchMenuItem.expandActionView();
                    searchView.setQuery(query, false);
                } else {
                    searchMenuItem.collapseActionView();
                }
            }
        } else {
            if (!jumpToSelectFolder) {
                UIDeviceHelper.popFragment(getActivity());
            } else {
                UIDeviceHelper.finishActivity(getActivity());
            }
        }
    }

    private void updateTitle(Folder folder) {
        if (actionBar != null) {
            // Falls back to the generic "Select Folder" title at the root or when the folder has
            // no name.
            if (folder == null || TextUtils.isEmpty(folder.getName())) {
                actionBar.setTitle(R.string.Select_Folder);
            } else {
                actionBar.setTitle(folder.getName());
            }
        }
    }

    private void showCreateFolderDialog() {
        // Not cancelable, and this fragment is its view provider, so getDialogView builds the name
        // field; the tag routes its callbacks in onDialogShow and onDialogDismissed.
        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.Folder_Name);
        alertDialogBuilder.setListener(this);
        alertDialogBuilder.setViewProvider(this);
        alertDialogBuilder.setPositiveButton(R.string.Done, this);
        alertDialogBuilder.setNegativeButton(R.string.Cancel, this);
        alertDialogBuilder.setCancelable(false);
        super.showDialog2(alertDialogBuilder.create(), DIALOG_CREATE_FOLDER);
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        String dlgTag = dialog.getTag();
        if (DIALOG_CREATE_FOLDER.equals(dlgTag)) {
            EditText editText = (EditText) dialog.getContentView().findViewById(R.id.edit_dialog);
            String folderName = editText.getText().toString();
            // Only Done reports here (Cancel reports onDialogHide): a non-blank name is sent as a new
            // folder, and the keyboard is hidden.
            if (!TextUtils.isEmpty(folderName) && presenter != null) {
                presenter.createFolder(folderName);
            }
            UIDeviceHelper.hideKeyboardFromView(getActivity(), editText);
        } else if ("action_confirm_dlg".equals(dlgTag)) {
            finishWithResult();
        }
    }

    private void performAction() {
        // Save types get a save confirmation and copy or move types get the save-files dialog;
        // both finish on confirm. Any other type does nothing.
        String actionType = getActionType();
        UserBinder userBinder = getUserBinder();
        if (isSaveAction(actionType)) {
            AndroidUtils.confirmSaveFiles(getContext(), true, userBinder, folder, (di, i) -> onSaveConfirmed(di, i));
        } else if (isCopyAction(actionType) || isMoveFilesAction(actionType) || isMovePagesAction(actionType)) {
            AndroidUtils.showSaveFilesDialog(getContext(), userBinder, folder, (di, i) -> onCopyConfirmed(di, i));
        }
    }

    private void onCopyConfirmed(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        finishWithResult();
    }

    private void finishWithResult() {
        // Without a presenter, the activity still closes, but no result is handed over.
        if (presenter != null) {
            presenter.finishWithResult(getUserBinder(), getArguments());
        }
        UIDeviceHelper.finishActivity(getActivity());
    }

    @Override
    public void showCurrentFolder(Folder currentFolder) {
        updateTitle(currentFolder);
    }

    @Override
    public void onEntriesLoaded(List<SortKey> entries) {
        Log.d(TAG, "onEntriesPreloaded: entries={}", entries);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Collections.sort(entries, AddFileHelper.IMPORT_ORDER);
        List<AddFileEntry> fileEntries = new ArrayList<>(entries.size());
        for (SortKey entry : entries) {
            fileEntries.add(AddFileHelper.createEntry(entry, null));
        }
        if (AddFileHelper.shouldHideFolder(fileEntries) && createFolderButton != null) {
            Log.d(TAG, "onEntriesPreloaded: hide new folder button");
            createFolderButton.setVisibility(View.GONE);
        }
    }
}
