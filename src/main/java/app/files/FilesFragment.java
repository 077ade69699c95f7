/*
 * Shows one binder's folders and files in a RecyclerView as a list or a grid, and acts as the view
 * for a FileListPresenter (a FilesPresenter built for that binder). onCreate builds the binder and
 * presenter from the arguments, and onViewCreated wires the views and adapter, attaches the
 * presenter and reopens the saved or initial folder. Presenter callbacks then push loaded, added,
 * updated and deleted items into the adapter, which are skipped while selection mode is on. Taps,
 * popup menus and a two-factor gate from the cached ChatController turn into presenter calls.
 * Rename, delete and cancel-upload confirmations carry their target ids in the dialog's data
 * bundle and are resolved by tag in onPositiveButtonClick.
 */
package app.files;

import app.core2.ApplicationDelegate;
import app.branding.BrandingManager;
import bus.EventDispatcher;
import org.greenrobot.eventbus.Subscribe;
import app.call5.CallPresenter;
import app.events3.Callback;
import app.chat.Chat;
import app.chat.ChatController;
import app.meet.client.FeatureConfig;
import app.collab.MepCoreManager;
import dialog.AlertDialogBuilder;
import app.update.ViewMode;
import app.events2.ActionRequest;
import events.BinderEvent;
import events.EventBusUtil;
import app.chat.ChatFeed;
import app.config.FeatureFlags;
import app.util2.CoreFileUtils;
import app.addfile.FileImportFragment;
import meet.config.MeetConfigState;
import app.mention.MentionListAdapter;
import app.model.File2;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.Bot;
import app.model.User;
import app.model.UserBinder;
import app.mvp.MxFragment;
import parcel.ParcelUtils;
import app.binder.SessionManager;
import app.core.KeyedCache;
import app.prinorio.PrinoRioFragment;
import app.folder.select.SelectFolderFragment;
import share.ShareRequest;
import app.binder.share.SharePresenter;
import sign.DeclineSignFragment;
import app.binder.file.SignStatusFragment;
import app.common.SortOrderPersistentUtils;
import app.common.UserOrder;
import theme.ThemeColors;
import app.image.ActivityLogUtil;
import app.image.BinderUtil;
import app.image.ContentPermissions;
import app.image.DownloadHelper;
import app.image.FileListUtils;
import app.image.BitmapUtil;
import app.image.FilePathUtil;
import app.image.FragmentUtil;
import app.image.MemberListHelper;
import app.image.PageHelper;
import app.image.SignActionHelper;
import app.image.SnackbarUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ConfigPrefs;
import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionSheet;
import com.belrazo.binder.ui.widget.StickyHeaderDecoration;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Every listener this class registers (clicks, popup menus, sticky headers, dialog buttons and
 * dialog views) is the fragment itself, so shared handlers such as onClick and onMenuItemClick
 * dispatch on view or item ids.
 */
public class FilesFragment extends MxFragment
        implements FileListPresenterView,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        FileListAdapter.FileActionListener, PopupMenu.OnMenuItemClickListener,
        StickyHeaderDecoration.Callback, AlertDialogFragment.ButtonClickListener, AlertDialogFragment.ViewProvider {
    /**
     * When this string argument is non-empty, onCreate uses it instead of the UserBinderVO parcel;
     * bindBinder updates whichever of the two the arguments already use.
     */
    private static final String ARG_BINDER_ID = "binder_id";
    private static final String LOG_TAG = "FilesFragment";
    /**
     * Keys for the state written by onSaveInstanceState and read back by restoreState; the sort
     * field and sort order are stored as their int values.
     */
    private static final String BUNDLE_KEY_VIEW_MODE = "mLastViewMode";
    private static final String BUNDLE_KEY_SORT_TYPE = "mSortType";
    private static final String BUNDLE_KEY_ORDERING = "mOrdering";
    private static final String BUNDLE_KEY_FOLDER = "mParcelable";
    /**
     * Key of the wrapped UserBinderVO argument; getBinderId, getUserBinder, copyFiles and
     * moveFiles all read the binder from this parcel rather than from ARG_BINDER_ID.
     */
    private static final String ARG_PARCEL_KEY_BINDER = "UserBinderVO";

    /**
     * Optional wrapped BinderFolderVO argument naming a folder to open on first creation when no
     * folder state was saved.
     */
    private static final String ARG_FOLDER = "BinderFolderVO";
    /**
     * Sent to the folder or binder picker: copyFiles puts 125 and moveFiles puts 126 under this
     * key.
     */
    private static final String KEY_ACTION_ID = "action_id";
    private static final String KEY_SIGN_FILE = "KEY_SIGN_FILE";
    /**
     * The action type plus the extras below configure the picker screen opened by copyFiles and
     * moveFiles.
     */
    private static final String ACTION_TYPE = "action_type";
    private static final String ACTION_TYPE_MOVE_FILES = "action_move_files";
    private static final String ACTION_TYPE_COPY_FILES = "action_copy";
    /**
     * Dialog tags: onPositiveButtonClick dispatches on them, and getDialogView and
     * restoreRenameDialog act only on the rename tag.
     */
    private static final String RENAME_FILE_DIALOG_TAG = "rename_file_dlg";

    private static final String DELETE_FILE_DIALOG_TAG = "delete_file_dlg";
    private static final String CANCEL_UPLOADING_DIALOG_TAG = "cancel_uploading_dlg";
    /**
     * Single-item rename and delete dialogs store their wrapped VO under this key; the multi-file
     * delete dialog uses "files" instead, which is how onPositiveButtonClick tells the two apart.
     */
    private static final String ENTITY_KEY = "entity";
    private static final String EXTRA_SHOW_CURRENT_BINDER = "show_current_binder";
    private static final String EXTRA_SHOW_CREATE_BINDER = "show_create_binder";
    private static final String EXTRA_ONLY_FOLDERS = "only_show_folders";
    private static final String EXTRA_ACTION_MODULE = "action_module";
    private static final String EXTRA_JUMP_TO_SELECT_FOLDER = "arg_jump_to_select_folder_fragment";

    /**
     * Fragment tags used when showing the binder picker and the folder picker.
     */
    private static final String SELECT_BINDER_DIALOG_NAME = "select_binder_fragment";

    private static final String SELECT_FOLDER_DIALOG_NAME = "SelectFolderFragment";
    private static final String ARG_SOURCE_BINDER_ID = "sourceBoardId";
    private static final String ARG_IS_FILE_VIEW_ONLY = "extra_is_view_only";
    private static final String ARG_CAN_DO_POSITION_COMMENTS = "extra_can_do_position_comments";
    /**
     * Holds the prefilled name for the rename dialog, read back in getDialogView.
     */
    private static final String ARG_TAG_DEFAULT_TEXT = "defaultText";

    /**
     * Looked up from KeyedCache by board id in onCreate and bindBinder; null when the cache has no
     * entry, in which case the add, select and menu flows skip the two-factor gate.
     */
    private ChatController chatController;
    /**
     * The chat feed of chatController; it supplies the delete time limit and the upload permission
     * used in canDeleteFile and canAddFiles.
     */
    private ChatFeed chatManager;
    /**
     * Result code for the decline-sign screen started in onHeaderClick and handled in
     * onActivityResult.
     */
    private static final int REQ_SIGN_ACTION = 125;
    /**
     * Permission request code passed to permissionHelper in pickFileAction.
     */
    private static final int REQ_FILE_ACTION = 20160;

    /**
     * These extra menu ids are negative so they cannot clash with the ids 0 to 12 used for the
     * other entries in showFileMenu and handleFileMenu.
     */
    private static final int MENU_ID_FILE_INFO = -10;
    private static final int MENU_ID_AUTO_SAVE_SETTINGS = -9;
    private static final int MENU_ID_EDITABLE_BY = -8;

    /**
     * Package-private so the download callbacks can reach it; null before a binder is known and
     * after onDestroy, so callers test it first.
     */
    FileListPresenter controller;

    /**
     * A Board holding only the object id, built in onCreate or bindBinder; the permission and role
     * checks pass it on to helpers.
     */
    private Board binder;
    private String title;
    private SignatureFile lastSignFile;
    /**
     * Child FileImportFragment placed in R.id.fragment_container; created on first creation and
     * looked up again after recreation.
     */
    private FileImportFragment breadcrumbFragment;
    private RecyclerView recyclerView;
    private FileListAdapter fileListAdapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * Taken from the "file_view_mode" preference on first creation (1 when unset), from saved
     * state on recreation, and flipped by toggleViewMode.
     */
    int viewMode; // 1- grid 0- list
    private ViewFlipper flipper;
    private Button addFileButton;
    private Button selectButton;
    private Button selectAllButton;
    private Button cancelButton;
    private MaterialButton closePanelButton;
    private MaterialButton deleteButton;
    private MaterialButton moveButton;
    private MaterialButton shareButton;
    private TextView selectedCountView;
    private ProgressBar loadingBar;
    /**
     * While true, acceptsFile and acceptsFolder reject every presenter update, so the adapter
     * contents do not change under a selection.
     */
    private boolean selectionMode;
    private ImageView viewModeButton;
    private ImageView sortDropdownButton;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeInAnimation;

    private Animation fadeOutAnimation;
    /**
     * Sticky-header decoration attached only in list mode; showGridMode removes it.
     */
    private StickyHeaderDecoration touchHelper;
    /**
     * Wrapped BinderFolderVO of the folder on screen, or null at the root; it is saved with the
     * instance state and reopened in onViewCreated.
     */
    Parcelable savedFolderState;
    private CallPresenter navigator;
    private View addPageContainer;
    private View emptyView;
    private TextView emptyTitle;
    private MentionListAdapter listAdapter;
    private View listHeader;
    private TextView sortTypeView;
    private View backToParentButton;
    private TextView folderNameView;
    private View bottomBar;
    /**
     * Calls updateEmptyState whenever the adapter reports a change, an insert or a removal;
     * registered in onViewCreated and unregistered in onDestroy.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * Branding-themed wrapper created in onCreateView; getContext returns it from then on.
     */
    private ContextThemeWrapper themedContext;
    /**
     * Signature file whose header was tapped; onActivityResult passes it to declineSign when the
     * decline screen returns OK.
     */
    private SignatureFile pendingSignFile;
    /**
     * External switch set through setShowActions; canAddFiles requires it to be true.
     */
    private boolean showActions = true;
    /**
     * Defaults are date, newest first; restoreState and loadSortPreference overwrite them.
     */
    FileListAdapter.SortField sortType = FileListAdapter.SortField.DATE;
    FileListAdapter.SortOrder sortOrder = FileListAdapter.SortOrder.DESC;
    /**
     * Drafts carry their file in getFileObject, other items are the file itself; the fragment's
     * own arguments are copied so the status screen also receives the binder arguments beside the
     * file VO.
     */
    private void openSignFileActivity(PageItem pageItem) {
        BinderFileVO vo = new BinderFileVO();
        File2 file = pageItem.isDraft() ? pageItem.getFileObject() : (File2) pageItem.getItem();
        vo.copyFrom(file);
        vo.setSignFile(true);
        Bundle args = new Bundle(this.getArguments());
        args.putParcelable("BinderFileVO", ParcelUtils.wrap(vo));
        UIDeviceHelper.startFragmentActivity(getContext(), Navigator.getActivityClass(8), SignStatusFragment.class, args);
    }

    /**
     * Runs twice on recreation, once in onCreate before super.onCreate and again in onViewCreated;
     * with a null bundle the current values stay.
     */
    private void restoreState(Bundle inState) {
        if (inState != null) {
            this.viewMode = inState.getInt(BUNDLE_KEY_VIEW_MODE);
            this.savedFolderState = inState.getParcelable(BUNDLE_KEY_FOLDER);
            this.sortType = FileListAdapter.SortField.fromValue(inState.getInt(BUNDLE_KEY_SORT_TYPE));
            this.sortOrder = FileListAdapter.SortOrder.fromValue(inState.getInt(BUNDLE_KEY_ORDERING));
        }
    }

    /**
     * Returns a fragment with no arguments; onCreate only builds a binder and presenter from
     * arguments, so here they come from bindBinder when an ActionRequest event arrives.
     */
    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    /**
     * The menu entry at index sortType.getValue() is the active one, so the entries in
     * menu_file_sort must follow the SortField value order; onSortMenuItem maps back through the
     * item's order.
     */
    private void showSortMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(this.getActivity(), anchorView);
        popupMenu.setOnMenuItemClickListener(this::onSortMenuItem);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.menu_file_sort, menu);
        // Falls back to DATE so the getValue calls below never run on null.
        if (this.sortType == null) {
            this.sortType = FileListAdapter.SortField.DATE;
        }
        MenuItem menuItem = menu.getItem(this.sortType.getValue());
        // Appends an up arrow to the active entry when ascending and a down arrow otherwise,
        // separated by a tab.
        menu.getItem(this.sortType.getValue()).setTitle(String.format("%s\t%s", menuItem.getTitle(), this.sortOrder == FileListAdapter.SortOrder.ASC ? "\u2191" : "\u2193"));
        popupMenu.show();
    }

    /**
     * saveState is true only when the user toggles the mode; applyViewMode passes false so
     * folder-driven switches do not overwrite the stored preference.
     */
    private void showListMode(boolean saveState) {
        if (saveState) ConfigPrefs.putInt("file_view_mode", 0);
        this.linearLayoutManager = new LinearLayoutManager(this.getActivity());
        // Removing before adding keeps exactly one sticky-header decoration when list mode is
        // applied repeatedly.
        this.recyclerView.removeItemDecoration(this.touchHelper);
        this.recyclerView.addItemDecoration(this.touchHelper);
        this.recyclerView.setLayoutManager(this.linearLayoutManager);
        if (this.viewModeButton != null) {
            this.viewModeButton.setImageResource(R.drawable.file_action_collection);
            this.viewModeButton.setContentDescription("Switch to tiled mode");
        }
        if (this.fileListAdapter != null) {
            this.fileListAdapter.setViewMode(ViewMode.LIST);
        }
    }

    /**
     * The column count comes from a resource; each position the adapter marks as full-span takes
     * the whole row and every other item one cell.
     */
    private void showGridMode(boolean saveState) {
        if (saveState) ConfigPrefs.putInt("file_view_mode", 1);
        this.gridLayoutManager = new GridLayoutManager(this.getActivity(), ApplicationDelegate.getInteger(R.integer.pages_thumb_grid_columns));
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){

            @Override
            public int getSpanSize(int position) {
                // Without an adapter every position spans the full row.
                if (FilesFragment.this.fileListAdapter == null || FilesFragment.this.fileListAdapter.isFullSpan(position)) return FilesFragment.this.gridLayoutManager.getSpanCount();
                return 1;
            }
        });
        // Grid mode drops the sticky-header decoration that list mode adds.
        this.recyclerView.removeItemDecoration(this.touchHelper);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        if (this.viewModeButton != null) {
            this.viewModeButton.setImageResource(R.drawable.file_action_list);
            this.viewModeButton.setContentDescription("Switch to list mode");
        }
        if (this.fileListAdapter != null) {
            this.fileListAdapter.setViewMode(ViewMode.TILE);
        }
    }

    /**
     * Closes the add panel and leaves selection before asking the presenter, so the parent folder
     * opens in normal mode.
     */
    private void navigateUp() {
        this.closeActionPanel();
        this.exitSelectionMode();
        if (this.controller != null) {
            this.controller.navigateUp();
        }
    }

    /**
     * Exactly one selected file goes through shareFile; every other count, including zero, goes
     * through shareFiles with a context.
     */
    private void shareSelected() {
        List<File2> files = this.getSelectedFiles();
        if (files != null && files.size() == 1) {
            if (this.controller != null) {
                this.controller.shareFile(files.get(0));
            }
        } else if (this.controller != null) this.controller.shareFiles(files, this.requireContext());
    }

    /**
     * A file is deletable only if FileListUtils.canDelete accepts it, given the delete time window
     * from the chat feed, ownership and whether its parent folder is of type 20, and the role
     * permissions also allow deleting files.
     */
    private boolean canDeleteFile(File2 file) {
        long deleteTimeInSeconds = BinderUtil.getDeleteTimeLimit(this.chatManager);
        ContentPermissions permissions = new ContentPermissions(this.binder, this.controller.getBinderRole());
        boolean deleteTimeValid = FileListUtils.isDeleteTimeValid(file, deleteTimeInSeconds);
        Folder folder = file.getParent();
        boolean isReadOnly = folder != null && folder.getType() == 20;
        Log.d(LOG_TAG, "canDeleteFile: deleteTimeValid={}, isReadOnly={}", deleteTimeValid, isReadOnly);
        return FileListUtils.canDelete(file, deleteTimeValid, this.binder.isOwner(), isReadOnly) && permissions.canDeleteFile();
    }

    /**
     * Returns true for a null or empty list and stops at the first file that cannot be deleted;
     * updateSelectionBar adds the non-empty check.
     */
    private boolean canDeleteAll(List<File2> files) {
        if (files != null) {
            for (File2 file : files) {
                if (this.canDeleteFile(file)) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the add button for the close button and hides select; closeActionPanel undoes each
     * step, and updateEmptyState keeps select hidden while this container is visible.
     */
    private void showAddFilePanel() {
        if (this.addPageContainer != null) {
            this.addPageContainer.setVisibility(View.VISIBLE);
        }
        if (this.addFileButton != null) {
            this.addFileButton.setVisibility(View.GONE);
        }
        if (this.closePanelButton != null) {
            this.closePanelButton.setVisibility(View.VISIBLE);
        }
        if (this.selectButton != null) {
            this.selectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any order other than ASC, including null, becomes ASC.
     */
    private void toggleSortOrder() {
        if (this.sortOrder == FileListAdapter.SortOrder.ASC) {
            this.sortOrder = FileListAdapter.SortOrder.DESC;
        } else {
            this.sortOrder = FileListAdapter.SortOrder.ASC;
        }
    }

    /**
     * Object and item ids go into the dialog data so onPositiveButtonClick can rebuild the file to
     * cancel and dismissUploadDialog can match later updates; the dialog is kept in uploadDialog
     * for that match.
     */
    private void confirmCancelUpload(File2 uploadingFile) {
        if (uploadingFile == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setMessage(ApplicationDelegate.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle data = new Bundle();
        data.putString("objectId", uploadingFile.getObjectId());
        data.putString("itemId", uploadingFile.getId());
        builder.setData(data);
        this.uploadDialog = builder.build();
        super.showDialog(this.uploadDialog, CANCEL_UPLOADING_DIALOG_TAG);
    }
    /**
     * Set by confirmCancelUpload, cleared by dismissUploadDialog once the upload finishes and by
     * onDestroy.
     */
    private AlertDialogFragment uploadDialog;
    /**
     * Recomputes the empty-state views from the adapter; it does nothing until both the empty view
     * and the adapter exist.
     */
    private void updateEmptyState() {
        if (this.emptyView != null && this.fileListAdapter != null) {
            boolean emptyViewVisible = this.fileListAdapter.isEmptyViewVisible();
            Log.d(LOG_TAG, "checkIfEmpty: emptyViewVisible={}", emptyViewVisible);
            // The empty prompt appears only when files could also be added; the list itself is
            // hidden whenever the adapter reports empty.
            this.emptyView.setVisibility(emptyViewVisible && canAddFiles() ? View.VISIBLE : View.GONE);
            if (this.recyclerView != null) {
                this.recyclerView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (this.selectButton != null) {
                boolean readOnly = this.controller.isReadOnly();
                // This local showActions is the adapter's hasFiles result and shadows the field of
                // the same name.
                boolean showActions = this.fileListAdapter.hasFiles();
                // Select shows only when the presenter is not read-only, the list is not empty,
                // the add panel is closed and the adapter has files.
                this.selectButton.setVisibility(!readOnly && !emptyViewVisible && this.addPageContainer.getVisibility() == View.GONE && showActions ? View.VISIBLE : View.GONE);
            }
            if (this.listHeader != null) {
                this.listHeader.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (this.emptyTitle != null) {
                this.emptyTitle.setText(this.getString(R.string.Add_files));
            }
        }
    }

    /**
     * Three cases in order: a custom add-file action from the chat controller takes over entirely;
     * otherwise a two-factor gate opens the panel only on a true result; otherwise the panel opens
     * directly.
     */
    private void onAddFileClick() {
        if (this.chatController != null && this.chatController.getAddFileAction() != null) {
            MeetConfigState.setCallbacks(this.binder, null);
            this.chatController.getAddFileAction().invoke(null, null);
        } else if (this.chatController != null && this.chatController.getTwoFactorAuth() != null) {
            this.chatController.getTwoFactorAuth().invoke(this.addFileButton, new Callback<Boolean>(){

                @Override
                public void onSuccess(Boolean result) {
                    Log.i(LOG_TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result.booleanValue()) {
                        FilesFragment.this.showAddFilePanel();
                    }
                }

                // On error the failure is only logged and the panel stays closed.
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(LOG_TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(LOG_TAG, "FilesFragment add file 2FA: no 2FA required");
            this.showAddFilePanel();
        }

    }

    /**
     * The plain choice runs pickFileAction(false) and the signed choice pickFileAction(true);
     * pendingFile must already be set, as handleFileMenu does before calling this.
     */
    private void showDownloadOptions() {
        ActionSheet actionSheet = new ActionSheet(this.getActivity());
        actionSheet.setListener(new ActionSheet.Listener(){

            @Override
            public void onPlainFileSelected() {
                FilesFragment.this.pickFileAction(false);
            }

            @Override
            public void onSignedFileSelected() {
                FilesFragment.this.pickFileAction(true);
            }
        });
        actionSheet.show();
    }

    /**
     * Uses the same two-factor gate as onAddFileClick; selection mode starts only after a true
     * result, or at once when no gate is configured.
     */
    private void onSelectClick() {
        if (this.chatController != null && this.chatController.getTwoFactorAuth() != null) {
            this.chatController.getTwoFactorAuth().invoke(this.selectButton, new Callback<Boolean>(){

                @Override
                public void onSuccess(Boolean result) {
                    Log.i(LOG_TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result.booleanValue()) {
                        FilesFragment.this.enterSelectionMode();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(LOG_TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(LOG_TAG, "FilesFragment select file 2FA: no 2FA required");
            this.enterSelectionMode();
        }
    }

    /**
     * Collects menu id to title pairs in a SparseIntArray, which keeps keys sorted, so the popup
     * lists entries by ascending id: for a regular file File Info (-10) comes first, then Auto
     * Save (-9), Editable by (-8), then ids 0 to 12.
     */
    private void showFileMenu(View anchor, PageItem item) {
        if (item == null || item.getItem() == null) {
            return;
        }
        // Role-based permissions for this binder; each entry below also checks the state of the
        // item.
        ContentPermissions permissions = new ContentPermissions(this.binder, this.controller.getBinderRole());
        // Whether the item is still inside the chat feed's delete time limit; it gates Delete
        // Folder here, while files use canDeleteFile.
        boolean deleteTimeValid = FileListUtils.isItemDeleteTimeValid(item, BinderUtil.getDeleteTimeLimit(this.chatManager));
        SparseIntArray menus = new SparseIntArray();
        // Folders get at most Rename (not offered for type 10) and Delete (only inside the time
        // window).
        if (item.isFolder()) {
            if (item.getType() != 10 && permissions.canRenameFolder()) {
                menus.put(9, R.string.Rename_Folder);
            }
            if (deleteTimeValid && permissions.canDeleteFolder()) {
                menus.put(11, R.string.Delete_Folder);
            }
        } else if (!item.isSignatureFile() && !item.isDraft()) {
            File2 file = (File2) item.getItem();
            Folder folder = file.getParent();
            boolean isWritable = true;
            boolean isReadOnly = false;
            // A parent folder of type 20 makes the file read-only for several entries, and a
            // permission level of 0 there also removes Rename.
            if (folder != null && folder.getType() == 20) {
                isReadOnly = true;
                if (file.getPermission() != null && file.getPermission().getLevel() == 0) {
                    isWritable = false;
                }
            }
            // isLargeGroup holds BinderUtil.isEditor(binder) and gates the note-only entries
            // together with a non-inbox binder.
            boolean isWhiteboard = PageHelper.isWhiteboard(file);
            boolean isLargeGroup = BinderUtil.isEditor(this.binder);
            menus.put((int) MENU_ID_FILE_INFO, (int) R.string.File_Info);
            // canAutoSave is true for notes; notes and whiteboards never get the to-do, approval
            // or acknowledgement entries.
            boolean canAutoSave = PageHelper.isNote(file);
            boolean isInbox = this.binder.isInbox();
            if (!isInbox && isLargeGroup && canAutoSave && PageHelper.supportsAutoSave(file)) {
                menus.put((int) MENU_ID_AUTO_SAVE_SETTINGS, (int) R.string.Auto_Save);
            }
            if (!isInbox && isLargeGroup && MepCoreManager.getInstance().getUserManager().getGroupObject().isEditableByEnabled() && canAutoSave && !isReadOnly) {
                menus.put((int) MENU_ID_EDITABLE_BY, (int) R.string.Editable_by);
            }
            if (permissions.canMove() && !isReadOnly) {
                menus.put(0, R.string.Move_to);
            }
            if (permissions.canCopy()) {
                menus.put(1, R.string.Copy_to);
            }
            if (PageHelper.hasWebAddress(file.getPage()) && permissions.canCopyAddress() && !isReadOnly) {
                menus.put(2, R.string.copy_address);
            }
            if (permissions.canShare()) {
                menus.put(4, R.string.Share);
            }
            if (permissions.canAddTodo() && !isReadOnly && !canAutoSave && !isWhiteboard) {
                menus.put(5, R.string.Add_a_To_Do);
            }
            if (permissions.canCreateApproval() && !isReadOnly && !canAutoSave && !isWhiteboard) {
                menus.put(6, R.string.create_approval);
            }
            if (permissions.canCreateAcknowledgement() && !isReadOnly && !canAutoSave && !isWhiteboard) {
                menus.put(7, R.string.create_acknowledgement);
            }
            // Rename needs feature option 2, the rename permission and a writable file.
            if (FeatureConfig.isOptionEnabled(2) && permissions.canRenameFile() && isWritable) {
                menus.put(9, R.string.Rename_File);
            }
            if (permissions.canBookmark()) {
                // The entry reads Bookmark when the file has no pin and Remove bookmark when it
                // has one; toggleBookmark uses the same test.
                menus.put(10, TextUtils.isEmpty(file.getPin()) ? R.string.Bookmark : R.string.Remove_bookmark);
            }
            if (this.canDeleteFile(file)) {
                menus.put(11, R.string.Delete_File);
            }
            if (permissions.canDownload()) {
                menus.put(12, R.string.Download);
            }
        } else {
            SignatureFile file;
            if (item.isDraft()) {
                file = item.getFileObject();
            } else {
                file = (SignatureFile) item.getItem();
            }
            this.lastSignFile = file;
            menus.put(MENU_ID_FILE_INFO, R.string.File_Info);
            if (FileListUtils.canViewSignActivities(file, false)) {
                menus.put(3, R.string.Sign_Activities);
            }
            if (FileListUtils.canShareSignFile(file) && permissions.canShareSignFile()) {
                menus.put(4, R.string.Share);
            }
            if (FileListUtils.canDownloadSignFile(file) && permissions.canDownloadSignFile()) {
                menus.put(12, R.string.Download);
            }
        }

        // Built on the themed context so the popup follows the branding theme; the listener routes
        // the chosen id to the folder or file handler.
        PopupMenu popUpMenu = new PopupMenu(this.themedContext, anchor);
        for (int i = 0; i < menus.size() ; i++) {
            final Menu menu = popUpMenu.getMenu();
            menu.add(Menu.NONE, menus.keyAt(i), Menu.NONE, menus.valueAt(i));
        }
        popUpMenu.setOnMenuItemClickListener(menuItem -> this.onFileMenuItem(item, menuItem));
        popUpMenu.show();
    }

    /**
     * The button's tag, set by updateSelectionBar, decides between select all and deselect;
     * selection mode is forced on in either case.
     */
    private void onSelectAllClick(View view) {
        String tag = (String) view.getTag();
        this.selectionMode = true;
        if (this.fileListAdapter != null) {
            this.fileListAdapter.setSelectionMode(true);
            if ("select_all".equals(tag)) {
                this.fileListAdapter.selectAll();
            } else if ("deselect".equals(tag)) {
                this.fileListAdapter.deselectAll();
            }
        }
        this.updateSelectionBar();
    }

    /**
     * Page 0 is the normal bar and page 1 the selection bar; the selection bar is refreshed first
     * so the incoming page shows current counts.
     */
    private void showFlipperPage(int page) {
        this.updateSelectionBar();
        if (this.flipper != null) {
            this.flipper.setInAnimation(this.getActivity(), androidx.appcompat.R.anim.abc_fade_in);
            this.flipper.setOutAnimation(this.getActivity(), androidx.appcompat.R.anim.abc_fade_out);
            this.flipper.setDisplayedChild(page);
        }
    }

    /**
     * Hides the add panel and restores the add button according to canAddFiles; updateEmptyState
     * must run after the container is hidden because its select-button rule checks that
     * visibility.
     */
    private void closeActionPanel() {
        if (this.addPageContainer != null) {
            this.addPageContainer.setVisibility(View.GONE);
        }
        if (this.addFileButton != null) {
            this.addFileButton.setVisibility(this.canAddFiles() ? View.VISIBLE : View.GONE);
        }
        this.updateEmptyState();
        if (this.closePanelButton != null) {
            this.closePanelButton.setVisibility(View.GONE);
        }
        if (this.breadcrumbFragment != null) {
            this.breadcrumbFragment.scrollToTop();
        }
    }

    /**
     * Replaces the whole binding: the old presenter is destroyed and detached before a new one is
     * created and attached, so only the new presenter is attached to this view.
     */
    private void bindBinder(UserBinder newBinder) {
        if (this.controller != null) {
            this.controller.destroy();
            this.controller.detachView();
            this.controller = null;
        }
        this.binder = new Board();
        this.binder.setObjectId(newBinder.getBoardId());
        // Writes the new binder into whichever argument form is in use, so later reads of the
        // arguments see the new binder.
        if (this.getArguments() != null) {
            if (TextUtils.isEmpty(this.getArguments().getString(ARG_BINDER_ID))) {
                this.getArguments().putParcelable(ARG_PARCEL_KEY_BINDER, ParcelUtils.wrap(UserBinderVO.fromUserBinder(newBinder)));
            } else {
                this.getArguments().putString(ARG_BINDER_ID, newBinder.getBoardId());
            }
        }
        this.controller = new FilesPresenter();
        ((FilesPresenter) this.controller).initBinder(this.binder);
        this.controller.attachView(this);
        // The chat controller and its feed are looked up again for the new board id.
        this.chatController = (ChatController) KeyedCache.getInstance().get(newBinder.getBoardId(), "ChatController");
        if (this.chatController != null) {
            this.chatManager = this.chatController.getChatFeed();
        }
    }

    private void onDeleteClick() {
        this.confirmDeleteSelected();
    }

    /**
     * Refreshes the selection counter and the enabled state of the move, share, delete and
     * select-all buttons from the adapter's current selection.
     */
    private void updateSelectionBar() {
        if (this.fileListAdapter == null) {
            return;
        }
        List<File2> selected = this.fileListAdapter.getSelectedFiles();
        boolean hasSelected = !selected.isEmpty();
        int onPrimaryColor = ThemeColors.getColor(this.selectedCountView, R.attr.colorOnPrimary);
        int primaryColor = ThemeColors.getColor(this.selectedCountView, R.attr.colorPrimary);

        int onSurfaceVariantColor = ThemeColors.getColor(this.selectedCountView, R.attr.colorOnSurfaceVariant);
        int surfaceColor = ThemeColors.getColor(this.selectedCountView, R.attr.colorSurface);
        // set the color for text
        this.selectedCountView.setTextColor(hasSelected ? onPrimaryColor : onSurfaceVariantColor);
        // set the color for bg
        this.selectedCountView.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, hasSelected ? primaryColor : surfaceColor));

        this.selectedCountView.setText(ApplicationDelegate.getFormattedString(R.string.Selected, selected.size()).toUpperCase());
        // Move stays visible when the org allows copying or the presenter can write, and is
        // enabled only with a selection.
        boolean canWrite = this.controller != null && this.controller.canWrite();
        boolean copyEnabled = MepCoreManager.getInstance().getOrgConfig() != null && MepCoreManager.getInstance().getOrgConfig().isCopyEnabled();
        if (this.moveButton != null) {
            this.moveButton.setEnabled(hasSelected);
            this.moveButton.setVisibility(copyEnabled || canWrite ? View.VISIBLE : View.GONE);
        }
        if (this.shareButton != null) {
            this.shareButton.setEnabled(hasSelected);
        }
        if (this.deleteButton != null) {
            // Delete is enabled only when the selection is non-empty and every selected file
            // passes canDeleteFile.
            boolean ableToDelete = this.canDeleteAll(selected);
            ableToDelete = ableToDelete && hasSelected;
            this.deleteButton.setEnabled(ableToDelete);
            this.deleteButton.setVisibility(View.VISIBLE);
        }
        if (this.selectAllButton != null) {
            // The tag written here is what onSelectAllClick reads on the next tap.
            boolean deselect = this.fileListAdapter != null && this.fileListAdapter.isAllSelected();
            this.selectAllButton.setText(deselect ? R.string.DESELECT : R.string.Select_All);
            this.selectAllButton.setTag(deselect ? "deselect" : "select_all");
        }
    }

    /**
     * Wraps each selected file as a BinderFileVO holding only its ids, under "files" and not
     * ENTITY_KEY, so onPositiveButtonClick takes its multi-file branch; an empty selection shows
     * no dialog.
     */
    private void confirmDeleteSelected() {
        if (this.fileListAdapter == null) {
            return;
        }
        List<File2> selected = this.fileListAdapter.getSelectedFiles();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setTitle(ApplicationDelegate.getString(R.string.Confirm));
        builder.setMessage(ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_selected_files));
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Remove), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle data = new Bundle();
        List<EntityVO> voList = new ArrayList<EntityVO>();
        for (File2 file : selected) {
            EntityVO vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            voList.add(vo);
        }
        data.putParcelable("files", ParcelUtils.wrap(voList));
        builder.setData(data);
        super.showDialog(builder.build(), DELETE_FILE_DIALOG_TAG);
    }

    /**
     * Shows the counter, switches the adapter into selection mode and flips to the selection bar.
     */
    private void enterSelectionMode() {
        this.selectionMode = true;
        this.selectedCountView.setVisibility(View.VISIBLE);
        if (this.fileListAdapter != null) {
            this.fileListAdapter.setSelectionMode(true);
        }
        this.showFlipperPage(1);
    }

    /**
     * A sort field other than these three leaves the label unchanged.
     */
    private void updateSortLabel() {
        if (this.sortType == FileListAdapter.SortField.DATE) {
            this.sortTypeView.setText(R.string.File_Modified_Date);
        } else if (this.sortType == FileListAdapter.SortField.NAME) {
            this.sortTypeView.setText(R.string.File_Name);
        } else if (this.sortType == FileListAdapter.SortField.TYPE) {
            this.sortTypeView.setText(R.string.File_Type);
        }
    }

    /**
     * Reads this user's stored sort for this binder; a missing user record, binder entry or file
     * setting leaves the current values alone.
     */
    private void loadSortPreference() {
        UserOrder userOrder = SortOrderPersistentUtils.load(SessionManager.getInstance().getCurrentUser().getUserId());
        if (userOrder == null) {
            return;
        }
        UserOrder.BinderOrder binderOrder = userOrder.getBinderOrder(this.binder.getObjectId());
        if (binderOrder == null) {
            return;
        }
        UserOrder.SortSetting setting = binderOrder.getFileSort();
        if (setting == null) {
            return;
        }
        // The order is applied before the field is checked, so an unknown field string still
        // changes the order while keeping sortType.
        this.sortOrder = setting.isAscending() ? FileListAdapter.SortOrder.ASC : FileListAdapter.SortOrder.DESC;
        String field = setting.getField();
        switch (field) {
            case "date":
                this.sortType = FileListAdapter.SortField.DATE;
                break;
            case "name":
                this.sortType = FileListAdapter.SortField.NAME;
                break;
            case "type":
                this.sortType = FileListAdapter.SortField.TYPE;
                break;
            default:
                break;
        }
    }

    /**
     * Choosing a new field resets its order (date newest first, name and type ascending); choosing
     * the active field flips it. Example: DATE DESC, tap date gives DATE ASC; then tap name gives
     * NAME ASC.
     */
    private boolean onSortMenuItem(MenuItem item) {
        FileListAdapter.SortField field = FileListAdapter.SortField.fromValue(item.getOrder());
        if (this.sortType != field) {
            this.sortType = field;
            this.sortOrder = field == FileListAdapter.SortField.DATE ? FileListAdapter.SortOrder.DESC : FileListAdapter.SortOrder.ASC;
        } else {
            this.toggleSortOrder();
        }
        if (this.fileListAdapter != null) {
            this.fileListAdapter.setSortOrder(this.sortType, this.sortOrder);
            this.fileListAdapter.refresh();
        }
        // Stores the new choice per user and per binder so loadSortPreference returns it next
        // time.
        UserOrder.SortSetting setting = new UserOrder.SortSetting();
        switch (this.sortType) {
            case DATE:
                setting.setField("date");
                break;
            case NAME:
                setting.setField("name");
                break;
            case TYPE:
                setting.setField("type");
                break;
            default:
                break;
        }
        if (this.sortOrder == FileListAdapter.SortOrder.DESC) {
            setting.setDescending();
        } else {
            setting.setAscending();
        }
        SortOrderPersistentUtils.save(SessionManager.getInstance().getCurrentUser().getUserId(), this.binder.getObjectId(), setting);
        this.updateSortLabel();
        return false;
    }

    /**
     * A missing chat feed or org config counts as allowing uploads; otherwise the presenter must
     * allow writing, showActions must be on, and the binder must not be action-restricted or an
     * inbox.
     */
    private boolean canAddFiles() {
        boolean uploadAllowed = this.chatManager != null ? this.chatManager.isUploadAllowed() : true;
        boolean orgUploadEnabled = MepCoreManager.getInstance().getOrgConfig() != null ? MepCoreManager.getInstance().getOrgConfig().isUploadEnabled() : true;
        return this.controller != null && this.controller.canWrite() && orgUploadEnabled && uploadAllowed && this.showActions && !this.isActionRestricted() && !this.binder.isInbox();
    }

    // Action binders restrict adding files depending on the current user's role and the action type.
    private boolean isActionRestricted() {
        // For an action binder that is not completed, being listed among the members restricts
        // adding; being an invitee restricts only when that invitee is the owner.
        boolean actionBinder = BinderUtil.isActionBinder(this.binder);
        if (actionBinder && !this.binder.getActionConfig().isCompleted()) {
            for (BoardUserGroup member : this.binder.getMembers()) {
                if (member.isMyself()) {
                    return true;
                }
            }
            Iterator<BoardUserGroup> iterator = this.binder.getInvitees().iterator();
            while (iterator.hasNext()) {
                User user = iterator.next();
                if (user.isMyself()) {
                    return user.isOwner();
                }
            }
        }
        // In every other case, action binders whose action type is 20 or 10 are restricted.
        return BinderUtil.isActionBinder(this.binder) && (BinderUtil.getActionType(this.binder) == 20 || BinderUtil.getActionType(this.binder) == 10);
    }

    /**
     * Null files are rejected, and so is every file while selection mode is on.
     */
    private boolean acceptsFile(File2 file) {
        if (file == null) {
            return false;
        }
        return !this.selectionMode;
    }

    private boolean acceptsFolder(Folder folder) {
        if (folder == null) {
            return false;
        }
        return !this.selectionMode;
    }

    /**
     * Package-private for the download callbacks: set by the Download entry, read by
     * pickFileAction and runFileAction, and set to null by the callbacks.
     */
    File2 pendingFile = null;
    private void handleFileMenu(PageItem item, int itemId) {
        // Drafts use their file object, other items are taken only when they are a File2; file is
        // null for folders and other items, and the cases that need it check that.
        File2 file = item.isDraft() ? item.getFileObject() : (File2) (item.getItem() instanceof File2 ? item.getItem() : null);
        switch (itemId) {
            case MENU_ID_FILE_INFO:
                this.onFileInfo(item);
                break;
            case MENU_ID_AUTO_SAVE_SETTINGS: {
                EntityBase obj = item.getItem();
                if (obj instanceof File2) {
                    BinderPage page = ((File2) obj).getPage();
                    this.startActivity(NoteAutoSaveSettingsActivity.newIntent(this.getContext(), page));
                } else {
                    Log.w(LOG_TAG, "open note auto save settings: unknown file!");
                }
                // Returns at once instead of breaking; it has the same effect since nothing
                // follows the switch.
                return;
            }
            case MENU_ID_EDITABLE_BY: {
                this.onEditableBy(item);
                break;
            }
            case 0: {
                if (file == null) break;
                ArrayList<File2> files = new ArrayList<File2>();
                files.add(file);
                this.moveFiles(files);
                break;
            }
            case 1: {
                if (file == null) break;
                ArrayList<File2> files = new ArrayList<File2>();
                files.add(file);
                this.copyFiles(files);
                break;
            }
            case 3: {
                this.openSignFileActivity(item);
                break;
            }
            case 4: {
                this.shareItem(item);
                break;
            }
            case 5: {
                if (file == null) {
                    Log.w(LOG_TAG, "MENU_ID_ADD_TODO: invalid file!");
                    return;
                }
                this.startActivity(NewActionActivity.createFileIntent(this.requireContext(), this.binder.getObjectId(), 79, file));
                break;
            }
            case 6:
            case 7: {
                if (file == null) {
                    Log.w(LOG_TAG, "fileInfoClicked: new action, invalid file!");
                    return;
                }
                // Entry 6 starts a new action of type 10 and entry 7 one of type 20, each bound to
                // this binder and file.
                Intent actionIntent = NewActionActivity.createFileIntent(this.requireContext(), this.binder.getObjectId(), itemId == 6 ? 10 : 20, file);
                this.startActivity(actionIntent);
                break;
            }
            case 9: {
                this.renameItem(item);
                break;
            }
            case 10: {
                this.toggleBookmark(item);
                break;
            }
            case 11: {
                this.deleteItem(item);
                break;
            }
            case 12: {
                // The file is kept in pendingFile for the permission flow; a signature file with
                // signature content first offers a plain or signed choice, everything else
                // downloads plain.
                if (file != null) {
                    pendingFile = file;
                    if (file instanceof SignatureFile && FileListUtils.hasSignatureContent((SignatureFile) pendingFile)) {
                        showDownloadOptions();
                    } else {
                        pickFileAction(false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Closes the cancel-upload dialog only when the update is for the same object and item and the
     * file is no longer uploading.
     */
    private void dismissUploadDialog(File2 file) {
        // isAdded skips a dialog that is no longer attached.
        if (uploadDialog != null && uploadDialog.isAdded()) {
            Bundle args = uploadDialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            if (!file.isUploading() && file.getObjectId().equals(objectId) && file.getId().equals(itemId)) {
                uploadDialog.dismiss();
                uploadDialog = null;
            }
        }
    }

    /**
     * Maps folder ids 9 to rename, 4 to share and 11 to delete; unlike files, folder delete goes
     * straight to the presenter with no confirmation dialog.
     */
    private void handleFolderMenu(PageItem item, int itemId) {
        switch (itemId) {
            case 9: {
                this.renameItem(item);
                break;
            }
            case 4: {
                this.shareItem(item);
                break;
            }
            case 11: {
                this.deleteFolder(item);
            }
        }
    }

    /**
     * Flips viewMode and saves it as the new preference through the show methods.
     */
    private void toggleViewMode() {
        if (this.viewMode == 0) {
            this.viewMode = 1;
            this.showGridMode(true);
        } else {
            this.viewMode = 0;
            this.showListMode(true);
        }
    }

    private void openFolder(Folder folder) {
        if (this.controller != null) {
            this.controller.openFolder(folder);
        }
    }

    /**
     * Reads only the UserBinderVO parcel, so a fragment started with just ARG_BINDER_ID gets null
     * here.
     */
    private String getBinderId() {
        String binderId = null;
        if (this.getArguments() == null) return null;
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable(ARG_PARCEL_KEY_BINDER));
        if (binderVO != null) {
            binderId = binderVO.toUserBinder().getBoardId();
        }
        return binderId;
    }

    private UserBinder getUserBinder() {
        UserBinder binder = null;
        if (super.getArguments() != null) {
            UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable(ARG_PARCEL_KEY_BINDER));
            if (binderVO != null) {
                binder = binderVO.toUserBinder();
            }
        }
        return binder;
    }

    /**
     * Returns null when there are no arguments or no folder argument.
     */
    private Folder getInitialFolder() {
        Folder initialFolder = null;
        if (this.getArguments() == null) {
            return null;
        }
        BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(this.getArguments().getParcelable(ARG_FOLDER));
        if (folderVO != null) {
            initialFolder = folderVO.toBinderFolder();
        }
        return initialFolder;
    }

    /**
     * Returns a new empty list when there is no adapter yet.
     */
    private List<File2> getSelectedFiles() {
        if (this.fileListAdapter != null) {
            return this.fileListAdapter.getSelectedFiles();
        }
        return new ArrayList<File2>();
    }

    /**
     * Announces the binder as opened with event code 204; onViewCreated calls it only after
     * opening an initial folder on first creation.
     */
    private void notifyBinderOpened() {
        BinderEvent event = new BinderEvent(204);
        event.setBinderId(this.getBinderId());
        EventDispatcher.getDefault().post(event);
    }

    /**
     * Signature files and drafts open in the sign viewer; for folder items the item itself is the
     * sign file, otherwise its file object. The display name is kept in title for the deleted-file
     * alert.
     */
    private void onFileItemClick(PageItem pageItem) {
        if (pageItem == null) {
            return;
        }
        EntityBase obj = pageItem.getItem();
        if (pageItem.isSignatureFile() || pageItem.isDraft()) {
            SignatureFile signFile;
            if (pageItem.isFolderItem()) {
                signFile = (SignatureFile) obj;
            } else {
                signFile = pageItem.getFileObject();
            }
            this.title = BitmapUtil.toDisplayName(signFile.getName());
            Navigator.openSignFile(this.getActivity(), this.binder, signFile, false);
        } else {
            if (!(obj instanceof File2)) {
                return;
            }
            File2 file = (File2) obj;
            Bundle args = null;
            // legacy action folders is view only
            Folder folder = this.controller != null ? ((FileItemHolder) this.controller).getCurrentFolder() : null;
            // Files in a type 20 folder open view-only with position comments allowed; other files
            // get no extra arguments.
            if (folder != null && folder.getType() == 20) {
                args = new Bundle();
                Log.d(LOG_TAG, "onFileItemClick: legacy action folders mode");
                args.putBoolean(ARG_IS_FILE_VIEW_ONLY, true);
                args.putBoolean(ARG_CAN_DO_POSITION_COMMENTS, true);
            }
            Navigator.openFile(this.getActivity(), this.binder, file, this.sortType, this.sortOrder, true, args);
        }
    }

    /**
     * Only Folder items reach the presenter; anything else is ignored.
     */
    private void deleteFolder(PageItem pageItem) {
        EntityBase obj = pageItem.getItem();
        if (this.controller != null && obj instanceof Folder) {
            this.controller.deleteFolder((Folder) obj);
        }
    }

    /**
     * Ignored during multi-selection; the item is cast to Folder, so callers pass only folder
     * items.
     */
    private void onFolderItemClick(PageItem pageItem) {
        if (this.fileListAdapter != null && this.fileListAdapter.isSelectionMode()) {
            Log.w(LOG_TAG, "onFolderItemClick: disabled for multi selection mode");
            return;
        }
        if (pageItem == null) {
            return;
        }
        Folder folder = (Folder) pageItem.getItem();
        this.openFolder(folder);
    }

    /**
     * The presenter is told which files are being copied before the picker opens. When copying to
     * other binders is allowed the binder picker opens, otherwise the folder picker opens directly
     * with the jump flag.
     */
    private void copyFiles(List<File2> files) {
        if (this.controller == null || files == null) {
            return;
        }
        this.controller.prepareCopy(files);
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE_BINDER_ID, this.getBinderId());
        args.putString(ACTION_TYPE, ACTION_TYPE_COPY_FILES);
        args.putBoolean(EXTRA_ONLY_FOLDERS, true);
        args.putBoolean(EXTRA_SHOW_CREATE_BINDER, FeatureFlags.getInstance().getBoolean(R.bool.enable_create_binder));
        args.putBoolean(EXTRA_SHOW_CURRENT_BINDER, true);
        args.putParcelable(ARG_PARCEL_KEY_BINDER, super.getArguments().getParcelable(ARG_PARCEL_KEY_BINDER));
        args.putInt(KEY_ACTION_ID, 125);
        if (this.controller != null && this.controller.canCopyToOtherBinders()) {
            UIDeviceHelper.showFragment(this.getActivity(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), args, SELECT_BINDER_DIALOG_NAME);
        } else {
            args.putBoolean(EXTRA_JUMP_TO_SELECT_FOLDER, true);
            UIDeviceHelper.showFragment(this.getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, SELECT_FOLDER_DIALOG_NAME);
        }
    }

    /**
     * Items flagged as folder items are refused with the retry toast. Otherwise the title and
     * message depend on folder, signature file or plain file, and the wrapped VO under ENTITY_KEY
     * tells onPositiveButtonClick what to delete.
     */
    private void deleteItem(PageItem pItem) {
        if (pItem == null) {
            return;
        }
        if (pItem.isFolderItem()) {
            this.showRetryToast();
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        if (pItem.isFolder()) {
            builder.setTitle(ApplicationDelegate.getString(R.string.Confirm));
            builder.setMessage(ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_folder));
        } else {
            builder.setTitle(ApplicationDelegate.getString(R.string.Dlg_title_delete_file));
            builder.setMessage(ApplicationDelegate.getString(pItem.isSignatureFile() ? R.string.Msg_delete_sign_file : R.string.Msg_delete_file));
        }
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Remove), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        Bundle data = new Bundle();
        EntityVO vo = null;
        EntityBase file = pItem.getItem();
        if (file instanceof Folder) {
            vo = new BinderFolderVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            data.putParcelable(ENTITY_KEY, ParcelUtils.wrap(vo));
        } else if (file instanceof File2) {
            vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            if (pItem.isSignatureFile()) {
                ((BinderFileVO) vo).setSignFile(true);
            }
            data.putParcelable(ENTITY_KEY, ParcelUtils.wrap(vo));
        }
        builder.setData(data);
        super.showDialog(builder.build(), DELETE_FILE_DIALOG_TAG);

    }

    /**
     * Only File2 items open the editable-by screen for their page; other items are logged and
     * ignored.
     */
    private void onEditableBy(PageItem item) {
        if (item == null) {
            Log.w(LOG_TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        EntityBase obj = item.getItem();
        if (obj instanceof File2) {
            BinderPage page = ((File2) obj).getPage();
            this.startActivity(EditableByActivity.newIntent(this.getContext(), page));
        } else {
            Log.w(LOG_TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * Drafts use their file object; the VO is flagged as a sign file by the runtime type, and a
     * non-file item opens the info screen with empty arguments.
     */
    private void onFileInfo(PageItem item) {
        if (item == null) {
            Log.w(LOG_TAG, "onMenuFileInfo: file invalid!");
            return;
        }
        Bundle args = new Bundle();
        EntityBase file = item.getItem();
        if (item.isDraft()) {
            file = item.getFileObject();
        }
        if (file instanceof File2) {
            BinderFileVO vo = new BinderFileVO();
            vo.setSignFile(file instanceof SignatureFile);
            vo.copyFrom((File2) file);
            args.putParcelable("vo", ParcelUtils.wrap(vo));
        }
        UIDeviceHelper.startFragmentActivity(this.getContext(), MXStackActivity.class, FileInfoFragment.class, args);
    }

    /**
     * Like copyFiles, but always opens the folder picker, with action id 126 and action module 5.
     */
    private void moveFiles(List<File2> files) {
        if (this.controller == null || files == null) {
            return;
        }
        this.controller.prepareMove(files);
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE_BINDER_ID, this.getBinderId());
        args.putBoolean(EXTRA_ONLY_FOLDERS, true);
        args.putString(ACTION_TYPE, ACTION_TYPE_MOVE_FILES);
        args.putParcelable(ARG_PARCEL_KEY_BINDER, super.getArguments().getParcelable(ARG_PARCEL_KEY_BINDER));
        args.putInt(KEY_ACTION_ID, 126);
        args.putInt(EXTRA_ACTION_MODULE, 5);
        args.putBoolean(EXTRA_JUMP_TO_SELECT_FOLDER, true);
        UIDeviceHelper.showFragment(this.getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, SELECT_FOLDER_DIALOG_NAME);
    }

    /**
     * SignatureFile is tested first because it is also a File2; the last argument is true when the
     * file has no pin, so it asks to add a bookmark, otherwise to remove it.
     */
    private void toggleBookmark(PageItem item) {
        if (item == null) {
            Log.w(LOG_TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        EntityBase obj = item.getItem();
        if (obj instanceof SignatureFile) {
            this.controller.toggleBookmark("signature", obj.getId(), TextUtils.isEmpty(((File2) obj).getPin()));
        } else if (obj instanceof File2) {
            this.controller.toggleBookmark("file", obj.getId(), TextUtils.isEmpty(((File2) obj).getPin()));
        } else {
            Log.w(LOG_TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * Items flagged as folder items are refused with the retry toast. The prefilled text is the
     * display name without its extension, and the input view comes from getDialogView through the
     * view provider.
     */
    private void renameItem(PageItem pItem) {
        if (pItem == null) {
            return;
        }
        if (pItem.isFolderItem()) {
            this.showRetryToast();
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.requireContext());
        if (pItem.isFolder()) {
            builder.setTitle(MXKtxKt.capitalizeSentence(ApplicationDelegate.getString(R.string.Rename_Folder)));
        } else {
            builder.setTitle(MXKtxKt.capitalizeSentence(ApplicationDelegate.getString(R.string.Rename_File)));
        }
        builder.setPositiveButton(ApplicationDelegate.getString(R.string.Rename), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R.string.Cancel), this);
        builder.setViewProvider(this);
        builder.setShowListener(this);
        Bundle data = new Bundle();
        data.putString(ARG_TAG_DEFAULT_TEXT, CoreFileUtils.removeExtension(pItem.getDisplayName()));
        EntityVO vo = null;
        EntityBase file = pItem.getItem();
        if (file instanceof Folder) {
            vo = new BinderFolderVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            data.putParcelable(ENTITY_KEY, ParcelUtils.wrap(vo));
        } else if (file instanceof File2) {
            vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            if (pItem.isSignatureFile()) {
                ((BinderFileVO) vo).setSignFile(true);
            }
            data.putParcelable(ENTITY_KEY, ParcelUtils.wrap(vo));
        }
        builder.setData(data);
        super.showDialog(builder.build(), RENAME_FILE_DIALOG_TAG);

    }

    /**
     * Folders and files go to their own presenter share methods; other items and a missing
     * presenter do nothing.
     */
    private void shareItem(PageItem pItem) {
        if (pItem == null) {
            Log.w(LOG_TAG, "onMenuShare(), no share object.");
            return;
        }
        if (this.controller != null) {
            EntityBase obj = pItem.getItem();
            if (obj instanceof Folder) {
                this.controller.shareFolder((Folder) obj);
            } else if (obj instanceof File2) {
                this.controller.shareFile((File2) obj);
            }
        }
    }

    /**
     * For the rename dialog this hides the keyboard through restoreRenameDialog.
     */
    @Override
    public void onDialogShow(AlertDialogFragment dialog) {
        super.onDialogShow(dialog);
        this.restoreRenameDialog(dialog);
    }

    /**
     * Only the rename dialog gets a custom view; every other tag returns null. Names are limited
     * to 128 characters on one line.
     */
    @Override
    public View getDialogView(AlertDialogFragment dialog) {
        View view = null;
        if (RENAME_FILE_DIALOG_TAG.equals(dialog.getTag())) {
            view = LayoutInflater.from(this.requireContext()).inflate(R.layout.layout_dialog_with_branding_edit, null);
            EditText editText = view.findViewById(R.id.edit_dialog);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(128);
            editText.setFilters(filters);
            editText.setSingleLine();
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Rename is enabled only for text that is not blank after trimming: "Report"
                    // enables it, a name of spaces disables it.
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
            // Set after the watcher is attached, so the prefilled text immediately sets the Rename
            // button's state.
            editText.setText(dialog.getArguments().getString(ARG_TAG_DEFAULT_TEXT));
            editText.selectAll();
        }
        return view;
    }

    /**
     * Also tells the presenter the selection was cleared and returns to the normal bar.
     */
    @Override
    public void exitSelectionMode() {
        this.selectionMode = false;
        this.selectedCountView.setVisibility(View.GONE);
        if (this.fileListAdapter != null) {
            this.fileListAdapter.setSelectionMode(false);
        }
        if (this.controller != null) {
            this.controller.onSelectionCleared();
        }
        this.showFlipperPage(0);
    }

    @Override
    public void onMoveSuccess(UserBinder binder) {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
        if (this.selectionMode) {
            this.exitSelectionMode();
        }
        // Hands the destination binder to the chat controller's move listener when one is set.
        if (this.chatController != null && this.chatController.getMoveListener() != null) {
            this.chatController.getMoveListener().onResult(new Chat(binder));
        }
    }

    /**
     * May run before the view exists, so the add button is checked; the empty prompt is hidden
     * whenever the add button ends up hidden, matching updateEmptyState.
     */
    public void setShowActions(boolean isShown) {
        this.showActions = isShown;
        if (this.addFileButton != null) {
            this.addFileButton.setVisibility(this.canAddFiles() ? View.VISIBLE : View.GONE);
            if (this.emptyView != null && this.emptyView.getVisibility() == View.VISIBLE &&
                    this.addFileButton.getVisibility() != View.VISIBLE) {
                this.emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Files with status 10 only get their progress bar updated, but once any other file in the
     * batch is seen, added stays true for the rest. Example: [A status 10, B status 0, C status
     * 10] updates A's progress only, B in the adapter, and C both ways.
     */
    @Override
    public void onFilesUpdated(List<? extends File2> files) {
        if (files == null || this.fileListAdapter == null) {
            return;
        }
        boolean added = false;
        for (File2 file : files) {
            if (file == null) continue;
            if (this.acceptsFile(file)) {
                if (file.getStatus() == 10) {
                    this.updateUploadProgress(file);
                } else {
                    added = true;
                }
                if (added) {
                    this.fileListAdapter.updateFile(file);
                }
            }
            // Runs for every non-null file, even during selection, so a finished upload can close
            // its cancel dialog.
            this.dismissUploadDialog(file);
        }
    }

    @Override
    public void onCopySuccess(UserBinder destBinder) {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);
        if (this.selectionMode) {
            this.exitSelectionMode();
        }
        // Only a copy into a different binder triggers follow-up: the chat controller's copy
        // listener if set, otherwise a jump to the destination when a navigator exists and the
        // feature flag is on.
        if (!BinderUtil.isSameBinder(destBinder, this.getUserBinder())) {
            if (this.chatController != null && this.chatController.getCopyListener() != null) {
                this.chatController.getCopyListener().onResult(new Chat(destBinder));
            } else if (this.navigator != null && FeatureFlags.getInstance().getBoolean(R.bool.enable_jump_after_copy_resource)) {
                this.navigator.openBinder(destBinder);
            }
        }
    }

    /**
     * Requires network; the header item is used as a SignatureFile and kept in pendingSignFile so
     * onActivityResult can decline it with the returned reason.
     */
    @Override
    public void onHeaderClick(int headerPosition) {
        if (!AndroidUtils.checkNetworkAndBiz(this.getContext())) {
            return;
        }
        if (this.fileListAdapter == null) {
            return;
        }
        PageItem pageItem = this.fileListAdapter.getItem(headerPosition);
        if (pageItem == null) {
            return;
        }
        SignatureFile file = (SignatureFile) pageItem.getItem();
        this.pendingSignFile = file;
        this.title = BitmapUtil.toDisplayName(file.getName());
        final Bundle argument = new Bundle(this.getArguments());
        argument.putParcelable(KEY_SIGN_FILE, file);
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(this.binder);
        argument.putParcelable("BinderObjectVO", ParcelUtils.wrap(vo));
        UIDeviceHelper.startFragmentForResult(this.getActivity(), this, REQ_SIGN_ACTION, Navigator.getActivityClass(8), DeclineSignFragment.class.getName(), argument);
    }

    /**
     * Only File2 items at the position lead to the cancel-upload confirmation.
     */
    @Override
    public void onCancelUploadClick(View view, int position, long id) {
        if (this.fileListAdapter == null) {
            return;
        }
        PageItem pageItem = this.fileListAdapter.getItem(position);
        if (pageItem == null) {
            return;
        }
        EntityBase entity = pageItem.getItem();
        if (entity instanceof File2) {
            this.confirmCancelUpload((File2) entity);
        }
    }

    /**
     * Refused during multi-selection. Done, button -1 which is the positive button, starts
     * disabled and is enabled only for non-blank text, and dismissing hides the keyboard.
     */
    public void showCreateFolderDialog() {
        if (this.fileListAdapter != null && this.fileListAdapter.isSelectionMode()) {
            Log.w(LOG_TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_dialog_with_branding_edit, null);
        EditText editText = dialogView.findViewById(R.id.edit_dialog);
        TextInputLayout editTextLayout = dialogView.findViewById(R.id.edit_layout_dialog);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        editTextLayout.setHint(R.string.Enter_Folder_Name);
        Button doneButton = new AlertDialogBuilder(this.requireContext())
                .setTitle(R.string.Folder_Name)
                .setView(dialogView)
                .setPositiveButton(R.string.Done, (dialog, which) -> onCreateFolderConfirmed(editText, dialog, which))
                .setNegativeButton(R.string.Cancel, null)
                .setOnDismissListener(dialog -> onCreateFolderDismissed(editText, dialog))
                .show()
                .getButton(-1);
        doneButton.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doneButton.setEnabled(s != null && s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The name is trimmed before use, and an empty result creates nothing.
     */
    private void onCreateFolderConfirmed(EditText editText, DialogInterface dialogInterface, int which) {
        String folderName = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(folderName) && this.controller != null) {
            this.controller.createFolder(folderName);
        }
    }

    private void onCreateFolderDismissed(EditText editText, DialogInterface dialogInterface) {
        UIDeviceHelper.hideKeyboardFromView(this.requireActivity(), editText);
    }

    /**
     * Uses title, set when a sign file was last opened or its header tapped, in the alert text.
     */
    @Override
    public void onFileDeleted() {
        MXAlertDialog.showAlert(this.getContext(), this.getString(R.string.file_has_deleted, this.title), R.string.OK, FilesFragment::onFileDeletedAck);
    }

    private static void onFileDeletedAck() {
    }

    private static void onFolderNotEmptyAck() {
    }

    @Override
    public void onViewModeClick(View view, int position, long id) {
        this.toggleViewMode();
    }

    /**
     * Returns true so the popup treats the click as handled.
     */
    private boolean onFileMenuItem(PageItem pageItem, MenuItem menuItem) {
        if (pageItem.isFolder()) {
            this.handleFolderMenu(pageItem, menuItem.getItemId());
        } else {
            this.handleFileMenu(pageItem, menuItem.getItemId());
        }
        return true;
    }

    /**
     * The editable flag is set before the data; select is hidden when the presenter is read-only
     * or the file list is null or empty.
     */
    @Override
    public void onContentLoaded(List<Folder> folders, List<File2> files) {
        if (this.fileListAdapter != null) {
            boolean canWrite = this.controller != null && this.controller.canWrite();
            this.fileListAdapter.setEditable(canWrite);
            this.fileListAdapter.setData(folders, files);
            boolean readOnly = this.controller != null && this.controller.isReadOnly();
            this.selectButton.setVisibility(readOnly || files == null || files.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Uses the same two-factor gate as the other entry points; showFileMenu returns early for a
     * null item.
     */
    @Override
    public void onMoreClick(final View view, int position, long id) {
        if (this.fileListAdapter == null) {
            return;
        }
        final PageItem item = this.fileListAdapter.getItem(position);
        if (this.chatController != null && this.chatController.getTwoFactorAuth() != null) {
            this.chatController.getTwoFactorAuth().invoke(view, new Callback<Boolean>(){

                @Override
                public void onSuccess(Boolean result) {
                    Log.i(LOG_TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result.booleanValue()) {
                        FilesFragment.this.showFileMenu(view, item);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(LOG_TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                }
            });
        } else {
            Log.i(LOG_TAG, "FilesFragment add file 2FA: no 2FA required");
            this.showFileMenu(view, item);
        }
    }

    /**
     * Saves the link into the device downloads under the given name and logs the download for the
     * file.
     */
    @Override
    public void onDownloadLinkReady(String url, String name, File2 file) {
        DownloadHelper.saveToDownloads(this.getActivity(), Uri.parse(url.toString()), name);
        ActivityLogUtil.logDownload(file);
    }

    @Override
    public void refreshList() {
        if (this.fileListAdapter != null) {
            this.fileListAdapter.refresh();
        }
    }

    /**
     * Updates the progress bar of a file's row only when that row is on screen and its bar's tag
     * still wraps this same file instance.
     */
    public void updateUploadProgress(File2 file) {
        RecyclerView.ViewHolder holder;
        int position;
        if (this.recyclerView == null) {
            return;
        }
        if (this.fileListAdapter == null) {
            return;
        }
        position = this.fileListAdapter.indexOf(file);
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

        int firstPosition = 0, lastPosition = 0;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            firstPosition = llm.findFirstVisibleItemPosition();
            lastPosition = llm.findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager llm = (GridLayoutManager) layoutManager;
            firstPosition = llm.findFirstVisibleItemPosition();
            lastPosition = llm.findLastVisibleItemPosition();
        }

        // A layout manager of neither type leaves both bounds at 0, so only position 0 passes this
        // check.
        if (position < firstPosition || position > lastPosition) {
            return;
        }
        holder = this.recyclerView.findViewHolderForAdapterPosition(position);
        ProgressBar progressBar = null;
        if (holder != null && holder instanceof FileItemViewHolder) {
            progressBar = ((FileItemViewHolder) holder).progressBar;
        }
        if (progressBar == null) {
            return;
        }
        PageItem pageItem = (PageItem) progressBar.getTag();
        EntityBase base = pageItem.getItem();
        if (base instanceof File2 && base == file) {
            // The percentage is cast to int, so 42.9 shows as 42.
            progressBar.setProgress((int) file.getProgressPercent());
        }
    }

    /**
     * A share action from the chat controller takes over. Otherwise the shared SharePresenter has
     * its pending tasks cancelled and is pointed at this activity and presenter before sharing a
     * folder, a single file or a list of items by view URL.
     */
    @Override
    public <T> void onMediaAction(T obj, String viewUrl, String pictureUrl, String downloadUrl) {
        if (this.controller != null) {
            if (this.chatController != null && this.chatController.getShareAction() != null) {
                this.chatController.getShareAction().invoke(null, new ShareRequest(viewUrl, downloadUrl));
            } else {
                SharePresenter.getInstance().cancelTasks();
                SharePresenter.getInstance().setActivity(this.getActivity());
                SharePresenter.getInstance().setSource((PageElementsSource) this.controller);
                if (obj instanceof Folder) {
                    SharePresenter.getInstance().setTargetFolder((Folder) obj);
                    SharePresenter.getInstance().shareFolder(viewUrl, 3);
                } else if (obj instanceof File2) {
                    FileListUtils.shareFile((PageElementsSource) this.controller, (File2) obj, viewUrl);
                } else if (obj instanceof List) {
                    SharePresenter.getInstance().setTargetItems(obj);
                    SharePresenter.getInstance().shareItems(true, false, viewUrl, 3);
                }
            }
        }
    }

    /**
     * Files that no longer exist are skipped; the SENDTO mailto selector limits the chooser to
     * email apps, while the SEND_MULTIPLE intent carries every attachment.
     */
    @Override
    public void shareFilesByEmail(List<File> files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            if (!file.exists()) continue;
            Uri uri = FilePathUtil.getUriForFile(this.requireContext(), file);
            uris.add(uri);
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND_MULTIPLE");
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        intent.setType("*/*");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.SUBJECT", this.getString(R.string.shared_from_x, BinderUtil.getBinderName(this.binder)));
        Intent selector = new Intent("android.intent.action.SENDTO");
        selector.setData(Uri.parse("mailto:"));
        intent.setSelector(selector);
        this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.Open_in)));
    }

    /**
     * Files already present in the adapter are not added again; one refresh follows the loop.
     */
    @Override
    public void onFilesAdded(List<? extends File2> files) {
        if (files == null || this.fileListAdapter == null) {
            return;
        }
        for (File2 file : files) {
            if (!this.acceptsFile(file)) continue;
            if (this.fileListAdapter.findFile(file) == null) {
                this.fileListAdapter.addFile(file);
            }
        }
        this.fileListAdapter.refresh();
    }

    /**
     * Requires network; the item is used as a SignatureFile and handed to the sign flow for this
     * binder.
     */
    @Override
    public void onSignClick(int position) {
        if (!AndroidUtils.checkNetworkAndBiz(this.getContext())) {
            return;
        }
        if (this.fileListAdapter == null) {
            return;
        }
        PageItem pageItem = this.fileListAdapter.getItem(position);
        if (pageItem == null) {
            return;
        }
        SignatureFile signFile = (SignatureFile) pageItem.getItem();
        SignActionHelper.doSignAction(this.binder, signFile, 0L, this.getActivity(), false);
    }

    /**
     * Each accepted file is removed and the adapter notified once per file.
     */
    @Override
    public void onFilesDeleted(List<? extends File2> files) {
        if (files == null || this.fileListAdapter == null) {
            return;
        }
        for (File2 file : files) {
            if (!this.acceptsFile(file)) continue;
            this.fileListAdapter.removeFile(file);
            this.fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the add panel first, then handles the create-folder placeholder, folders and files in
     * that order.
     */
    @Override
    public void onItemClicked(View view, int position, long id) {
        if (this.fileListAdapter == null) {
            return;
        }
        PageItem pageItem = this.fileListAdapter.getItem(position);
        if (pageItem == null) {
            return;
        }
        this.closeActionPanel();
        if (pageItem.isCreateFolderItem()) {
            this.showCreateFolderDialog();
        } else if (pageItem.isFolder()) {
            this.onFolderItemClick(pageItem);
        } else {
            this.onFileItemClick(pageItem);
        }
    }

    /**
     * Hides the keyboard only for the rename dialog; the other dialogs have no edit field.
     */
    private void restoreRenameDialog(AlertDialogFragment dialog) {
        if (RENAME_FILE_DIALOG_TAG.equals(dialog.getTag())) {
            EditText editText = (EditText) dialog.getContentView().findViewById(R.id.edit_dialog);
            UIDeviceHelper.hideKeyboardFromView(this.getActivity(), editText);
        }
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        this.restoreRenameDialog(dialog);
    }

    @Override
    public void onMenuAction(int actionId, String action) {
    }

    /**
     * Duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public void showRetryToast() {
        Toast.makeText(this.getContext(), (int) R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, (int) 1).show();
    }

    @Override
    public void showProgress() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter refreshes after each accepted folder.
     */
    @Override
    public void onFoldersAdded(List<? extends Folder> folders) {
        if (folders == null || this.fileListAdapter == null) {
            return;
        }
        for (Folder folder : folders) {
            if (!this.acceptsFolder(folder)) continue;
            this.fileListAdapter.addFolder(folder);
            this.fileListAdapter.refresh();
        }
    }

    @Override
    public void onFoldersDeleted(List<? extends Folder> folders) {
        if (folders == null || this.fileListAdapter == null) {
            return;
        }
        for (Folder folder : folders) {
            if (!this.acceptsFolder(folder)) continue;
            this.fileListAdapter.removeFolder(folder);
            this.fileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBookmarkChanged(boolean bookmarked) {
        // rootView is the view inflated in onCreateView; duration 0 is passed for the snackbar.
        SnackbarUtils.show(this.rootView, bookmarked ? R.string.Bookmark_added : R.string.Bookmark_removed, 0);
    }

    @Override
    public void onFolderChanged(Folder folder, Folder nextFolder) {
    }

    /**
     * Once onCreateView has run, callers get the branding-themed wrapper; onCreateView builds that
     * wrapper from super.getContext, so it never wraps itself.
     */
    @Override
    public Context getContext() {
        if (this.themedContext != null) {
            return this.themedContext;
        }
        return super.getContext();
    }

    /**
     * Add button visibility follows canAddFiles, and the bottom bar shows only when hasParent is
     * true.
     */
    @Override
    public void setBottomBarVisible(boolean hasParent) {
        this.addFileButton.setVisibility(this.canAddFiles() ? View.VISIBLE : View.GONE);
        this.bottomBar.setVisibility(hasParent ? View.VISIBLE : View.GONE);
    }

    /**
     * Only file rows get a sticky header; headers, sub-headers and folders do not.
     */
    @Override
    public boolean hasStickyHeader(RecyclerView recyclerView, int position, long id) {
        if (this.fileListAdapter == null) {
            return false;
        }
        PageItem pageItem = this.fileListAdapter.getItem(position);
        if (pageItem == null) {
            return false;
        }
        return !pageItem.isHeader() && !pageItem.isSubHeader() && !pageItem.isFolder();
    }

    @Override
    public void onCopyFailed() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), (int) R.string.Failed_to_copy);
    }

    /**
     * Folders of type 30 always show as a list without saving the preference; other folders follow
     * viewMode.
     */
    @Override
    public void applyViewMode(Folder folder) {
        if (folder != null && folder.getType() == 30) {
            this.showListMode(false);
        } else {
            if (this.viewMode == 1) {
                this.showGridMode(false);
            } else {
                this.showListMode(false);
            }
        }
    }

    @Override
    public <T> void onCustomAction(T source, int position, String token) {
    }

    /**
     * Keeps the breadcrumb, back button, folder title and view-mode toggle in step with the
     * current folder, and records it for state restore.
     */
    @Override
    public void onCurrentFolderChanged(Folder folder) {
        if (this.breadcrumbFragment != null) {
            this.breadcrumbFragment.setBinderFolder(folder);
        }
        if (this.backToParentButton != null) {
            // The back button slides in only when it turns visible, and slides out when returning
            // to the root.
            if (folder != null && this.backToParentButton.getVisibility() != View.VISIBLE) {
                this.backToParentButton.setVisibility(View.VISIBLE);
                this.backToParentButton.startAnimation(this.slideInAnimation);
            } else if (folder == null) {
                this.backToParentButton.setVisibility(View.GONE);
                this.backToParentButton.startAnimation(this.slideOutAnimation);
            }
        }
        if (this.folderNameView != null) {
            this.folderNameView.setVisibility(folder != null ? View.VISIBLE : View.GONE);
            if (this.folderNameView.getVisibility() == View.VISIBLE) {
                this.folderNameView.startAnimation(this.fadeInAnimation);
            } else {
                this.folderNameView.startAnimation(this.fadeOutAnimation);
            }
            // The view-mode toggle is hidden in type 30 folders, matching applyViewMode forcing
            // list mode there.
            boolean showViewModeToggle = folder == null || folder.getType() != 30;
            this.folderNameView.setText(FolderManager.folderTitle(this.requireContext(), folder));
            this.viewModeButton.setVisibility(showViewModeToggle ? View.VISIBLE : View.GONE);
        }
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            this.savedFolderState = ParcelUtils.wrap(folderVO);
        } else {
            this.savedFolderState = null;
        }
    }

    /**
     * Teams and members both feed the mention list adapter created in onCreate.
     */
    @Override
    public void onTeamsLoaded(List<Bot> teams) {
        MemberListHelper.reloadBots2(this.listAdapter, teams);
    }

    @Override
    public void onFolderNotEmpty() {
        MXAlertDialog.showAlert(this.getContext(), this.getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it), R.string.OK, FilesFragment::onFolderNotEmptyAck);
    }

    /**
     * Back first closes an open add panel, then moves up a folder; false lets the host handle it
     * at the root with the panel closed.
     */
    public boolean handleBackPressed() {
        if (this.addPageContainer != null && this.addPageContainer.getVisibility() == View.VISIBLE) {
            this.closeActionPanel();
            return true;
        }
        if (this.controller != null && ((FileItemHolder) this.controller).getCurrentFolder() != null) {
            this.navigateUp();
            return true;
        }
        return false;
    }

    @Override
    public void onItemCheckedChanged(View view, int position, long id, boolean isChecked) {
        this.updateSelectionBar();
    }

    /**
     * pick chooses the signature-inclusive download; nothing happens without a pending file or an
     * attached activity, and the download runs only through the permission callback.
     */
    public void pickFileAction(boolean pick) {
        if (this.pendingFile == null) {
            return;
        }
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestByCode(activity, REQ_FILE_ACTION, requestCode -> this.runFileAction(pick, requestCode));
    }

    /**
     * The signed path casts pendingFile to SignatureFile, which holds because showDownloadOptions
     * is reached only for signature files; each path gets its own callback object.
     */
    private void runFileAction(boolean withSignatures, int requestCode) {
        if (withSignatures) {
            DownloadHelper.downloadSignatureFile(this.getActivity(), (PageElementsSource) this.controller, (SignatureFile) this.pendingFile, new ConfirmedFileActionCallback(this));
        } else {
            DownloadHelper.downloadFile(this.getActivity(), (PageElementsSource) this.controller, this.pendingFile, new FallbackFileActionCallback(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * -1 is Activity.RESULT_OK; the decline reason comes back in the result intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SIGN_ACTION && resultCode == -1) {
            String message = data.getStringExtra("KEY_DECLINE_REASON");
            if (this.controller != null) {
                this.controller.declineSign(pendingSignFile, message);
            }
        }
    }

    /**
     * Back-to-parent and the folder name both navigate up. Move shows a move/copy menu when the
     * org config is missing or allows copying, and otherwise moves the selection directly.
     */
    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.btn_cancel) {
            this.exitSelectionMode();
        } else if (vId == R.id.btn_file_delete) {
            this.onDeleteClick();
        } else if (vId != R.id.btn_back_to_parent && vId != R.id.btn_folder_name) {
            if (vId == R.id.btn_file_move) {
                if (MepCoreManager.getInstance().getOrgConfig() == null || MepCoreManager.getInstance().getOrgConfig().isCopyEnabled()) {
                    this.showMoveMenu(view);

                } else if (this.fileListAdapter != null) {
                    this.moveFiles(this.fileListAdapter.getSelectedFiles());
                }
            } else if (vId == R.id.btn_file_share) {
                this.shareSelected();
            } else if (vId == R.id.btn_select) {
                this.onSelectClick();
            } else if (vId == R.id.btn_select_all) {
                this.onSelectAllClick(view);
            } else if (vId == R.id.btn_add_file) {
                this.onAddFileClick();
            } else if (vId == R.id.btn_close_panel) {
                this.closeActionPanel();
            } else if (vId == R.id.iv_view_mode) {
                this.toggleViewMode();
            } else if (vId == R.id.tv_sort_type || vId == R.id.iv_sort_dropdown) {
                this.showSortMenu(view);
            }
        } else {
            this.navigateUp();
        }
    }

    /**
     * Move is offered only when the presenter can write and Copy only when copying is allowed or
     * the org config is missing; the popup shows only if at least one entry was added.
     * onMenuItemClick handles both ids.
     */
    private void showMoveMenu(View anchor) {
        ContextThemeWrapper context = new ContextThemeWrapper(this.getActivity(), R.style.MXAppTheme);
        PopupMenu popUpMenu = new PopupMenu(context, anchor);
        popUpMenu.setOnMenuItemClickListener(this);
        boolean copyEnabled = MepCoreManager.getInstance().getOrgConfig() != null ? MepCoreManager.getInstance().getOrgConfig().isCopyEnabled() : true;
        if (this.controller != null && this.controller.canWrite()) {
            popUpMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.Move_to);
        }
        if (copyEnabled) {
            popUpMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Copy_to);
        }
        if (popUpMenu.getMenu().size() > 0) {
            popUpMenu.show();
        }
    }

    /**
     * Saved state is read before super.onCreate. A non-empty binder id string wins over the
     * UserBinderVO parcel, and the presenter is created here but attached only in onViewCreated.
     * Registering on the event bus lets processEvents receive ActionRequest events until
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            String binderId = this.getArguments().getString(ARG_BINDER_ID);
            Log.d(LOG_TAG, "onCreate: binderId={}", binderId);
            if (!TextUtils.isEmpty(binderId)) {
                this.binder = new Board();
                this.binder.setObjectId(binderId);
            } else {
                UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(this.getArguments().getParcelable(ARG_PARCEL_KEY_BINDER));
                if (binderVO != null) {
                    UserBinder userBinder = binderVO.toUserBinder();
                    Log.d(LOG_TAG, "onCreate: userBinder={}", userBinder);
                    this.binder = new Board();
                    this.binder.setObjectId(userBinder.getBoardId());
                }
            }
            if (this.binder != null) {
                this.controller = new FilesPresenter();
                ((FilesPresenter) this.controller).initBinder(this.binder);
                ChatController cc = this.chatController = (ChatController) KeyedCache.getInstance().get(this.binder.toUserBinder().getBoardId(), "ChatController");
                if (cc != null) {
                    this.chatManager = cc.getChatFeed();
                }
            }
        }
        this.listAdapter = new MentionListAdapter<>(this.getActivity(), new ArrayList<>());
        this.listAdapter.setViewer(this.binder);
        EventBusUtil.register(this);
    }

    /**
     * The themed context is created before inflating, so the layout and everything that later
     * calls getContext use the branding theme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themedContext = this.themedContext = new ContextThemeWrapper(super.getContext(), BrandingManager.getInstance().getThemeRes(super.getContext()));
        LayoutInflater inflaterWithTheme = inflater.cloneInContext(themedContext);
        this.rootView = inflaterWithTheme.inflate(R.layout.fragment_files, container, false);
        return this.rootView;
    }

    /**
     * Detaches and drops the presenter, cancels SharePresenter tasks, forgets the upload dialog
     * and leaves the event bus; the presenter's destroy already ran in onDestroyView.
     */
    @Override
    public void onDestroy() {
        if (this.fileListAdapter != null) {
            this.fileListAdapter.unregisterAdapterDataObserver(this.adapterDataObserver);
        }
        if (this.controller != null) {
            this.controller.detachView();
            this.controller = null;
        }
        SharePresenter.getInstance().cancelTasks();
        this.uploadDialog = null;
        EventBusUtil.unregister(this);
        super.onDestroy();
    }

    /**
     * Destroys the presenter's work for the view but keeps the instance, which onDestroy then
     * detaches.
     */
    @Override
    public void onDestroyView() {
        if (this.controller != null) {
            this.controller.destroy();
        }
        super.unregisterForContextMenu(this.sortTypeView);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Id 1 copies the selection and needs at least one file; id 0 moves whatever is selected.
     * Returns false in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                List<File2> files = this.getSelectedFiles();
                if (files == null || files.isEmpty()) {
                    return false;
                }
                this.copyFiles(files);
                break;
            }
            case 0: {
                if (this.fileListAdapter == null) break;
                List<File2> files = this.fileListAdapter.getSelectedFiles();
                this.moveFiles(files);
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_KEY_VIEW_MODE, this.viewMode);
        outState.putParcelable(BUNDLE_KEY_FOLDER, this.savedFolderState);
        outState.putInt(BUNDLE_KEY_SORT_TYPE, this.sortType.getValue());
        outState.putInt(BUNDLE_KEY_ORDERING, this.sortOrder.getValue());
    }

    /**
     * Wires every view, builds the adapter and its observer, restores view mode and the breadcrumb
     * child, attaches the presenter and finally reopens the saved folder or the initial folder.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.viewModeButton = view.findViewById(R.id.iv_view_mode);
        this.viewModeButton.setOnClickListener(this);
        this.sortTypeView = view.findViewById(R.id.tv_sort_type);
        this.sortTypeView.setOnClickListener(this);
        this.listHeader = view.findViewById(R.id.layout_list_header);
        // The stored per-binder sort is loaded before the adapter is created, so the adapter
        // starts with it.
        this.loadSortPreference();
        this.updateSortLabel();
        super.registerForContextMenu(this.sortTypeView);
        this.sortDropdownButton = view.findViewById(R.id.iv_sort_dropdown);
        this.sortDropdownButton.setOnClickListener(this);
        this.slideInAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slidein_from_left);
        this.slideOutAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slideout_to_left);
        this.fadeInAnimation = AnimationUtils.loadAnimation(this.getActivity(), androidx.appcompat.R.anim.abc_fade_in);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this.getActivity(), androidx.appcompat.R.anim.abc_fade_out);
        this.emptyView = view.findViewById(R.id.files_empty);
        this.flipper = view.findViewById(R.id.flipper02);
        this.bottomBar = view.findViewById(R.id.bottom_bar);
        // Runs before the adapter exists; updateSelectionBar returns early on a null adapter, so
        // this only sets the normal bar.
        this.showFlipperPage(0);
        this.addPageContainer = view.findViewById(R.id.add_page_container);
        this.addPageContainer.setVisibility(View.GONE);
        this.backToParentButton = view.findViewById(R.id.btn_back_to_parent);
        this.backToParentButton.setOnClickListener(this);
        this.folderNameView = view.findViewById(R.id.btn_folder_name);
        this.folderNameView.setOnClickListener(this);
        this.loadingBar = view.findViewById(R.id.pb_binder_loading);
        // The fragment itself answers hasStickyHeader for this decoration.
        this.touchHelper = new StickyHeaderDecoration(null);
        this.touchHelper.setCallback(this);
        this.recyclerView = view.findViewById(R.id.recyclerview_files);
        this.fileListAdapter = new FileListAdapter(this, BinderUtil.isEditor(this.binder), this.binder);
        this.fileListAdapter.setSortOrder(this.sortType, this.sortOrder);
        this.adapterDataObserver = new RecyclerView.AdapterDataObserver(){

            @Override
            public void onChanged() {
                FilesFragment.this.updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                FilesFragment.this.updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                FilesFragment.this.updateEmptyState();
            }
        };
        this.fileListAdapter.registerAdapterDataObserver(this.adapterDataObserver);
        // First creation uses the stored preference, defaulting to 1 (grid); recreation reads it
        // back from saved state.
        if (savedInstanceState == null) {
            this.viewMode = ConfigPrefs.getInt("file_view_mode", 1);
        } else {
            this.restoreState(savedInstanceState);
        }
        // The breadcrumb child is added only on first creation; after recreation the existing one
        // is found in its container and its listener set again to the parent fragment, which must
        // implement ItemActionListener.
        if (savedInstanceState == null && this.breadcrumbFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "FILES");
            this.breadcrumbFragment = FileImportFragment.newInstance((FileImportFragment.ItemActionListener) this.getParentFragment(), this.binder.toUserBinder().getBoardId(), false, args);
            FragmentUtil.addFragmentWithBundle(this.getChildFragmentManager(), this.breadcrumbFragment, null, R.id.fragment_container);
        } else {
            this.breadcrumbFragment = (FileImportFragment) FragmentUtil.findFragmentById(this.getChildFragmentManager(), R.id.fragment_container);
            if (this.breadcrumbFragment != null) {
                this.breadcrumbFragment.setListener((FileImportFragment.ItemActionListener) this.getParentFragment());
            }
        }

        this.addFileButton = view.findViewById(R.id.btn_add_file);
        TextView addFileText = (TextView) this.addFileButton;
        addFileText.setText(ApplicationDelegate.getFormattedString(R.string.add_format, this.getString(R.string.Add)));
        this.addFileButton.setOnClickListener(this);
        this.emptyTitle = view.findViewById(R.id.tv_empty_title);
        this.selectButton = view.findViewById(R.id.btn_select);
        this.selectButton.setOnClickListener(this);
        this.closePanelButton = view.findViewById(R.id.btn_close_panel);
        this.closePanelButton.setOnClickListener(this);
        this.selectAllButton = view.findViewById(R.id.btn_select_all);
        this.selectAllButton.setOnClickListener(this);
        this.cancelButton = view.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(this);
        this.deleteButton = view.findViewById(R.id.btn_file_delete);
        this.deleteButton.setOnClickListener(this);
        this.moveButton = view.findViewById(R.id.btn_file_move);
        this.moveButton.setOnClickListener(this);
        this.shareButton = view.findViewById(R.id.btn_file_share);
        this.shareButton.setOnClickListener(this);
        this.selectedCountView = view.findViewById(R.id.file_selected_num);
        // When the presenter reports a legacy action, the chat feed is marked before the adapter
        // receives it.
        boolean isLegacyAction = this.controller != null && this.controller.isLegacyAction();
        if (this.chatManager != null && isLegacyAction) {
            this.chatManager.markLegacyAction();
        }
        this.fileListAdapter.setChatFeed(this.chatManager);
        this.recyclerView.setAdapter(this.fileListAdapter);
        this.shareButton.setVisibility(View.VISIBLE);
        // The presenter is attached only after the adapter is set on the list, so callbacks
        // arriving from then on find an adapter.
        if (this.controller != null) {
            this.controller.attachView(this);
        }
        // A saved folder takes priority; the initial-folder argument and the binder-opened event
        // are used only on first creation.
        if (this.savedFolderState != null) {
            BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(this.savedFolderState);
            this.openFolder(folderVO.toBinderFolder());
        } else if (savedInstanceState == null) {
            Folder initialFolder = this.getInitialFolder();
            Log.i(LOG_TAG, "onViewCreated: open folder={}", initialFolder);
            if (initialFolder != null) {
                this.openFolder(initialFolder);
                this.notifyBinderOpened();
            }
        }
    }

    @Override
    public void onMoveFailed() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), (int) R.string.Failed_to_move);
    }

    /**
     * The add button is updated only while the add panel is closed, so it does not reappear beside
     * the open panel; the adapter is then redrawn with the new write permission.
     */
    @Override
    public void refreshPermissions() {
        if (this.addPageContainer.getVisibility() == View.GONE) {
            this.addFileButton.setVisibility(this.canAddFiles() ? View.VISIBLE : View.GONE);
        }
        if (this.fileListAdapter != null) {
            boolean canWrite = this.controller != null && this.controller.canWrite();
            this.fileListAdapter.setEditable(canWrite);
            this.fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every ActionRequest rebinds the fragment to the request's binder, even the same one; a
     * create-folder request with a non-empty title then goes to the new presenter.
     */
    @Subscribe
    public void processEvents(ActionRequest request) {
        this.bindBinder(request.getItem());
        if (request.getKind() == ActionRequest.ActionType.CREATE_FOLDER && this.controller != null && !TextUtils.isEmpty(request.getTitle())) {
            this.controller.createFolder(request.getTitle());
        }
    }

    @Override
    public void onFoldersUpdated(List<? extends Folder> folders) {
        if (folders == null || this.fileListAdapter == null) {
            return;
        }
        // Each accepted folder is updated and the adapter notified once per folder.
        for (Folder folder : folders) {
            if (!this.acceptsFolder(folder)) continue;
            this.fileListAdapter.updateFolder(folder);
            this.fileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideAddFilePanel() {
        this.closeActionPanel();
    }

    @Override
    public void onMembersLoaded(List<BoardUserGroup> userGroups) {
        MemberListHelper.reloadBinderMembers2(this.listAdapter, userGroups, false);
    }

    /**
     * Dispatches on the dialog tag; each branch rebuilds its targets from ids stored in the dialog
     * data.
     */
    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if (DELETE_FILE_DIALOG_TAG.equals(tag)) {
            if (this.controller == null) {
                return;
            }
            // The single-item delete: signature files with sign status 30 are refused with the
            // retry toast, and folders are rebuilt from their ids alone.
            if (dialog.getArguments().containsKey(ENTITY_KEY)) {
                Object obj = ParcelUtils.unwrap(dialog.getArguments().getParcelable(ENTITY_KEY));
                if (obj instanceof BinderFileVO) {
                    BinderFileVO aFile = (BinderFileVO) obj;
                    if (aFile.isSignFile()) {
                        if (aFile.toSignatureFile().getSignStatus() == 30) {
                            this.showRetryToast();
                            return;
                        }
                        this.controller.deleteFiles(Arrays.asList(new File2[]{aFile.toSignatureFile()}));
                    } else {
                        this.controller.deleteFiles(Arrays.asList(new File2[]{aFile.toBinderFile()}));
                    }
                } else if (obj instanceof BinderFolderVO) {
                    Folder folder = new Folder();
                    BinderFolderVO aFolder = (BinderFolderVO) obj;
                    folder.setItemId(aFolder.getItemId());
                    folder.setObjectId(aFolder.getObjectId());
                    this.controller.deleteFolder(folder);
                }
            } else if (dialog.getArguments().containsKey("files")) {
                Object obj = ParcelUtils.unwrap(dialog.getArguments().getParcelable("files"));
                if (obj instanceof ArrayList) {
                    ArrayList<BinderFileVO> files = (ArrayList<BinderFileVO>) obj;
                    List<File2> files2del = new ArrayList<File2>();
                    for (BinderFileVO vo : files) {
                        if (vo.isSignFile()) {
                            files2del.add(vo.toSignatureFile());
                            continue;
                        }
                        files2del.add(vo.toBinderFile());
                    }
                    this.controller.deleteFiles(files2del);
                }
                this.exitSelectionMode();
            }
        } else if (RENAME_FILE_DIALOG_TAG.equals(tag)) {
            EditText editText = (EditText) dialog.getContentView().findViewById(R.id.edit_dialog);
            String newName = editText.getText().toString();
            // Blank names are ignored, but the keyboard is hidden in every case; signature files
            // with sign status 30 are refused as in delete.
            if (newName.trim().length() > 0 && this.controller != null) {
                Object obj = ParcelUtils.unwrap(dialog.getArguments().getParcelable(ENTITY_KEY));
                if (obj instanceof BinderFileVO) {
                    BinderFileVO aFile = (BinderFileVO) obj;
                    if (aFile.isSignFile()) {
                        if (aFile.toSignatureFile().getSignStatus() == 30) {
                            this.showRetryToast();
                            return;
                        }
                        this.controller.renameFile(aFile.toSignatureFile(), newName);
                    } else {
                        this.controller.renameFile(aFile.toBinderFile(), newName);
                    }
                } else if (obj instanceof BinderFolderVO) {
                    Folder folder = new Folder();
                    BinderFolderVO aFolder = (BinderFolderVO) obj;
                    folder.setItemId(aFolder.getItemId());
                    folder.setObjectId(aFolder.getObjectId());
                    this.controller.renameFolder(folder, newName);
                }
            }
            UIDeviceHelper.hideKeyboardFromView(this.getActivity(), editText);
        } else if (CANCEL_UPLOADING_DIALOG_TAG.equals(tag)) {
            if (this.controller == null) {
                return;
            }
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            // The file to cancel carries only the object and item ids saved by
            // confirmCancelUpload.
            File2 file = new File2();
            file.setObjectId(objectId);
            file.setItemId(itemId);
            this.controller.cancelUpload(file);
        }
    }
}
