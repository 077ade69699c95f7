/*
 * A fragment lists the folders and files of one binder in a RecyclerView, as a list or as tiles,
 * and lets the user open, sort, select, rename, delete, move, copy, share, download and sign them.
 * A FilesPresenter created in onCreate loads the data and carries out each operation. It calls
 * back into the FilesView methods here, which push folders and files into the FileSortOptions
 * adapter and refresh the toolbar, empty view and selection panel. Confirmation and input dialogs
 * are BinderDialogs told apart by tag, with the target's ids carried in their argument bundle and
 * read back in onClickPositive. The sort choice persists per user and binder through
 * SortPreferences, and the list or tile mode through AppPreferences. The presenter lives from
 * onCreate to onDestroy, attaching to each new view in onViewCreated and detaching in
 * onDestroyView, and a FolderEvent on the EventBus swaps it for one bound to another binder.
 */
package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.analytics.Analytics;
import com.belrazo.binder.base.util.NameUtils;
import com.belrazo.binder.feature.addpage.AddPageFragment;
import app.config.FeatureFlags;
import com.belrazo.binder.feature.event.BinderEvent;
import com.belrazo.binder.feature.event.FolderEvent;
import com.belrazo.binder.feature.mention.MentionAdapter;
import app.mvp.BaseFragment;
import com.belrazo.binder.feature.mvp.BasePresenter;
import com.belrazo.binder.feature.select.binder.PrinoRioFragment;
import com.belrazo.binder.feature.select.files.FileListListener;
import com.belrazo.binder.feature.select.files.FileViewMode;
import com.belrazo.binder.feature.select.folder.FolderSelectFragment;
import com.belrazo.binder.feature.share.ShareManager;
import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.ChatClient2;
import com.belrazo.binder.model.entity.Creator;
import com.belrazo.binder.model.entity.ExportedFile;
import com.belrazo.binder.model.entity.Mention;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.AppSession;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import dialog.AlertDialogBuilder;
import com.belrazo.binder.ui.common.AppPreferences;
import com.belrazo.binder.ui.common.BinderDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.conversation.ConversationFragment;
import com.belrazo.binder.ui.files.sign.FileSignFragment;
import com.belrazo.binder.ui.files.sign.SignFileFragment;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.ChatClientUtils;
import com.belrazo.binder.ui.util.ContactNameUtil;
import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.FileActions;
import com.belrazo.binder.ui.util.FileBridge;
import com.belrazo.binder.ui.util.FilePermissions;
import com.belrazo.binder.ui.util.FilePolicy;
import com.belrazo.binder.ui.util.FragmentHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.util.ViewUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.DownloadOptionsDialog;
import com.belrazo.binder.ui.widget.FileItemDecoration;
import com.belrazo.core.CoreManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.SortConfig;
import com.belrazo.mepsdk.util.SortPreferences;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import state.StateSaver;

/**
 * Serves as its own click handler, popup-menu listener, list-item listener, dialog view provider
 * and dialog button listener, so one instance routes every control, menu and dialog callback.
 * Dialog callbacks tell their source apart by the tag given to showDialog: create_folder_dlg,
 * create_todo_dlg, rename_file_dlg, delete_file_dlg or cancel_uploading_dlg.
 */
public class FilesFragment extends BaseFragment implements FilesView, View.OnClickListener,
        AdapterView.OnItemClickListener, FileListListener, PopupMenu.OnMenuItemClickListener,
        FileItemDecoration.Listener, BinderDialog.ViewProvider, BinderDialog.ButtonListener {
    private static final String TAG = "files_fragment";
    /**
     * Argument keys shared with the signing screens. onSignClick and onInitialsClick put the
     * wrapped binder and file VOs under these keys, and onSignClick also puts the raw
     * SignatureFile under KEY_SIGN_FILE.
     */
    private static final String KEY_BINDER_OBJECT_VO = "BinderObjectVO";
    private static final String KEY_BINDER_FILE_VO = "BinderFileVO";
    private static final String KEY_SIGN_FILE = "KEY_SIGN_FILE";
    private View emptyView;
    private ViewFlipper viewFlipper;
    private View addPageContainer;
    private View folderContainer;
    private TextView folderNameView;
    private Button selectButton;
    private Button cancelButton;
    private Button selectAllButton;
    private Button addFileButton;
    private TextView emptyTitleView;
    private ImageButton closePanelButton;
    private TextView selectedNumView;
    private BrandingStateImageView deleteButton;
    private ImageButton moveButton;
    private ImageButton shareButton;
    private RecyclerView recyclerView;
    private ImageView viewModeButton;
    private TextView sortTypeView;
    private ImageView sortDropdownView;

    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;

    private FileItemDecoration itemDecoration;
    private AddPageFragment addPageFragment;
    private ConversationFragment conversationFragment;

    private Animation slideInAnim;
    private Animation slideOutAnim;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    private View listHeaderView;

    private ProgressBar progressBar;
    /**
     * Set by the host through setAddEnabled. It is one of the conditions canAddFile ANDs together,
     * so false hides the add button whatever the permissions say.
     */
    private boolean addFileEnabled = true;

    /**
     * Display name of the signature file last opened or signed, set in onSignatureClick and
     * onSignClick and shown in the alert from onFileDeleted.
     */
    private String fileName;
    private FilesPresenter presenter;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    /**
     * The binder shown here, built from only its object id in onCreate or switchBinder. The
     * presenter, the mention adapter, the permission checks and the sort preference key all read
     * it.
     */
    private ChatClient2 binder;
    /**
     * Kept so onFilesUpdated can find the cancel-upload dialog and dismiss it when its file
     * finishes uploading. It is cleared then and in onDestroy.
     */
    private BinderDialog uploadingDialog;
    /**
     * Signature file last chosen for signing or initials. onActivityResult passes it to
     * declineSignature when the signing screen returns OK.
     */
    private SignatureFile pendingSignFile;
    /**
     * True between entering and leaving selection mode. While it is set, isActionableFile and
     * isActionableFolder reject everything, so presenter updates to files and folders are dropped.
     */
    private boolean inSelectionMode;

    /**
     * Action dialog currently on screen, or null once it is dismissed. onSignFilesDeleted closes
     * it when its signature file disappears.
     */
    private AlertDialog actionDialog;
    private MentionAdapter mentionAdapter;
    /**
     * File waiting to be downloaded. The download action sets it, it is read once the permission
     * request succeeds, and each download callback sets it back to null.
     */
    private BinderFile pendingFile = null;
    /**
     * Signature file whose action dialog is open. showFileActionsDialog sets it, that dialog's
     * dismiss listener clears it, and onSignFilesDeleted compares it with the deleted files.
     */
    private SignatureFile pendingFileSign;
    /**
     * Adapter that holds the folders and files, applies sorting and tracks the selection. It is
     * built in onViewCreated, so callbacks that can arrive earlier check it for null.
     */
    private FileSortOptions filesAdapter;
    /**
     * Observer registered in onViewCreated and unregistered in onDestroy. It keeps the empty view
     * in step with the adapter's content.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Current sort field and direction. loadSortPreference restores them, the sort popup changes
     * them, and they are passed to the adapter and to the file viewer.
     */
    FileSortOptions.SortType mSortType = FileSortOptions.SortType.DATE; // default
    FileSortOptions.Ordering mOrdering = FileSortOptions.Ordering.DESC; // default

    /**
     * 0 for list and 1 for tiles, the same values saved under file_view_mode. It is read from
     * preferences on a fresh start, with tiles as the default, and flipped by toggleViewMode.
     */
    int mLastViewMode;
    /**
     * Wrapped BinderFolderVO of the folder last loaded. When set, onViewCreated reopens that
     * folder instead of the one in the arguments.
     */
    Parcelable mParcelable;

    /**
     * Asks for confirmation before deleting one folder or file, and shows the retry toast instead
     * for items in error state. Only the item id, object id and sign-file flag travel in the
     * dialog arguments under entity. The delete_file_dlg branch of onClickPositive rebuilds the
     * entity from them and calls the presenter.
     */
    private void showDeleteDialog(FileItem fileVO) {
        if (fileVO == null) return;
        if (fileVO.isError()) {
            showRetryError();
            return;
        }
        BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        if (fileVO.isFolder()) {
            builder.setTitle(AppResources.getString(R.string.Confirm));
            builder.setMessage(AppResources.getString(R.string.Do_you_want_to_delete_the_folder));
        } else {
            builder.setTitle(AppResources.getString(R.string.Dlg_title_delete_file));
            int msgId = fileVO.isSignFile() ? R.string.Msg_delete_sign_file : R.string.Msg_delete_file;
            builder.setMessage(AppResources.getString(msgId));
        }
        builder.setPositiveButton(AppResources.getString(R.string.Remove), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle bundle = new Bundle();
        BaseEntity entity = fileVO.getEntity();
        if (entity instanceof BinderFolder) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            if (fileVO.isSignFile()) {
                vo.setSignFile(true);
            }
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setArguments(bundle);
        BinderDialog dialog = builder.create();
        super.showDialog(dialog, "delete_file_dlg");
    }

    /**
     * Opens the editable-by screen for the page behind a file. Folders and other entities are only
     * logged.
     */
    private void onMenuEditableBy(FileItem fileVO) {
        if (fileVO == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        BaseEntity entity = fileVO.getEntity();
        if (entity instanceof BinderFile) {
            Page page = ((BinderFile) entity).getPage();
            Intent intent = EditableByActivity.createIntent(getContext(), page);
            startActivity(intent);
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * Opens the file details in a stacked activity. For a file, the whole file is copied into the
     * VO, with the sign-file flag taken from its runtime type. For any other entity the screen
     * still opens, but with no vo argument.
     */
    private void onMenuFileInfo(FileItem fileVO) {
        if (fileVO == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }
        Bundle args = new Bundle();
        BaseEntity entity = fileVO.getEntity();
        if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setSignFile(entity instanceof SignatureFile);
            vo.copyFrom((BinderFile) entity);
            args.putParcelable("vo", Parcels.wrap(vo));
        }
        DimensionUtils.startStackActivity(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
    }

    /**
     * prepareMoveFiles hands the files to the presenter first. Then the folder picker is pushed,
     * limited to folders and marked with action type action_move_files. A null presenter or list
     * does nothing. This fragment's own arguments must exist, because UserBinderVO is copied from
     * them without a check.
     */
    private void onMenuMoveFiles(List<BinderFile> files) {
        if (presenter == null) {
            return;
        }
        if (files == null) {
            return;
        }
        presenter.prepareMoveFiles(files);
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        args.putInt("action_id", 126);
        args.putInt("action_module", 5);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        DimensionUtils.addFragment(getHostActivity(), Navigator.getContainerId(8), FolderSelectFragment.class.getName(), args, FolderSelectFragment.FRAGMENT_TAG);
    }

    /**
     * Opens the rename dialog with the current title, passed through NameUtils.toDisplayName, as
     * defaultText, and getView fills the edit box with it. The rename_file_dlg branch of
     * onClickPositive rebuilds the folder or file from the ids in entity. Items in error state get
     * the retry toast instead.
     */
    private void onMenuRename(FileItem fileVO) {
        if (fileVO == null) return;
        if (fileVO.isError()) {
            showRetryError();
            return;
        }
        BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        if (fileVO.isFolder()) {
            builder.setTitle(AppResources.getString(R.string.Rename_Folder));
        } else {
            builder.setTitle(AppResources.getString(R.string.Rename_File));
        }
        builder.setPositiveButton(AppResources.getString(R.string.Rename), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);
        builder.setDialogListener(this);
        builder.setViewProvider(this);
        Bundle bundle = new Bundle();
        bundle.putString("defaultText", NameUtils.toDisplayName(fileVO.getTitle()));

        BaseEntity entity = fileVO.getEntity();
        if (entity instanceof BinderFolder) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            if (fileVO.isSignFile()) {
                vo.setSignFile(true);
            }
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setArguments(bundle);
        BinderDialog dialog = builder.create();
        super.showDialog(dialog, "rename_file_dlg");
    }

    /**
     * Hands a single folder or file to the presenter for sharing. Any other entity, or a missing
     * presenter, does nothing.
     */
    private void onMenuShare(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }
        if (presenter != null) {
            BaseEntity entity = item.getEntity();
            if (entity instanceof BinderFolder) {
                presenter.shareFolder((BinderFolder) entity);
            } else if (entity instanceof BinderFile) {
                presenter.shareFile((BinderFile) entity);
            }
        }
    }

    /**
     * Reached through action 3 from the file actions dialog, which offers that action only for
     * signature files. The file is copied into a VO flagged as a sign file and added to a copy of
     * this fragment's arguments before FileSignFragment is started.
     */
    private void onMenuSign(FileItem fileVO) {
        BinderFileVO fileVO2 = new BinderFileVO();
        fileVO2.copyFrom((BinderFile) fileVO.getEntity());
        fileVO2.setSignFile(true);
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable(KEY_BINDER_FILE_VO, Parcels.wrap(fileVO2));
        DimensionUtils.startStackActivity(getContext(), Navigator.getContainerId(8), FileSignFragment.class, bundle);
    }

    /**
     * Picking the field already in use flips the direction, while picking another field resets it:
     * descending for date, ascending otherwise. Example: from date descending, tapping Name gives
     * name ascending, and tapping Name again gives name descending. The choice is applied to the
     * adapter, saved per user and binder, and the label is updated.
     */
    private void showSortMenu(View anchor) {
        android.widget.PopupMenu popup = new android.widget.PopupMenu(getHostActivity(), anchor);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu item's order value, not its id, selects the sort type.
                FileSortOptions.SortType order = FileSortOptions.SortType.fromId(item.getOrder());
                if (mSortType != order) {
                    mSortType = order;
                    if (order == FileSortOptions.SortType.DATE) {
                        mOrdering = FileSortOptions.Ordering.DESC;
                    } else {
                        mOrdering = FileSortOptions.Ordering.ASC;
                    }
                } else {
                    toggleOrdering();
                }
                if (filesAdapter != null) {
                    filesAdapter.setSort(mSortType, mOrdering);
                    filesAdapter.refresh();
                }
                // Only the date option stores a direction; name and type store just their key.
                // loadSortPreference likewise restores the direction only for date.
                SortConfig.SortOption option = new SortConfig.SortOption();
                if (mSortType == FileSortOptions.SortType.DATE) {
                    option.setKey("date");
                    if (mOrdering == FileSortOptions.Ordering.DESC) {
                        option.setDescending();
                    } else {
                        option.setAscending();
                    }
                } else if (mSortType == FileSortOptions.SortType.NAME) {
                    option.setKey("name");
                } else if (mSortType == FileSortOptions.SortType.TYPE) {
                    option.setKey("type");
                }
                SortPreferences.save(AppSession.getInstance().getSession().getUserId(), binder.getObjectId(), option);
                updateSortLabel();
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_file_sort, menu);
        // A null sort type falls back to date, so getMenuIndex below has a value to work with.
        if (mSortType == null) {
            mSortType = FileSortOptions.SortType.DATE;
        }
        // The active field's menu title gets a tab and then an up arrow for ascending or a down
        // arrow for descending.
        MenuItem sortItem = menu.getItem(mSortType.getMenuIndex());
        sortItem.setTitle(String.format("%s\t%s", sortItem.getTitle(), mOrdering == FileSortOptions.Ordering.ASC ? "\u2191" : "\u2193"));
        popup.show();
    }

    /**
     * Switches to one row per item. With save true the choice is written as 0 under
     * file_view_mode. Restoring a folder's state passes false, so the saved choice stays as it
     * was. Each call creates a new LinearLayoutManager.
     */
    private void showListMode(boolean save) {
        if (save) {
            AppPreferences.save("file_view_mode", 0);
        }
        // list view type
        linearLayoutManager = new LinearLayoutManager(getHostActivity());
        // Removing before adding keeps the divider decoration from being attached twice, because
        // RecyclerView accepts the same decoration more than once.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (viewModeButton != null) {
            viewModeButton.setImageResource(R.drawable.file_action_collection);
            viewModeButton.setContentDescription("Switch to tiled mode");
        }
        if (filesAdapter != null) {
            filesAdapter.setViewMode(FileViewMode.LIST);
        }
    }

    /**
     * Switches to a grid whose column count comes from the pages_thumb_grid_columns resource. With
     * save true it writes 1 under file_view_mode. The divider decoration is removed in this mode.
     */
    private void showTileMode(boolean save) {
        if (save) {
            AppPreferences.save("file_view_mode", 1);
        }
        // grid views type
        gridLayoutManager = new GridLayoutManager(getHostActivity(), AppResources.getInteger(R.integer.pages_thumb_grid_columns));
        // Items the adapter marks as full-span take the whole row, and other items take one
        // column. With three columns, a header fills its row while three files share the next.
        // With no adapter, every item spans the full row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (filesAdapter != null && !filesAdapter.isFullSpan(position)) {
                    return 1;
                }
                return gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        if (viewModeButton != null) {
            viewModeButton.setImageResource(R.drawable.file_action_list);
            viewModeButton.setContentDescription("Switch to list mode");
        }
        if (filesAdapter != null) {
            filesAdapter.setViewMode(FileViewMode.TILE);
        }
    }

    /**
     * Shares whatever the adapter has selected. If no adapter exists, the presenter receives an
     * empty list.
     */
    private void shareSelectedFiles() {
        final List<BinderFile> files = getSelectedFiles();
        if (presenter != null) {
            presenter.shareFiles(files);
        }
    }

    /**
     * Shows the add-page panel with its close button and hides the add and select buttons.
     * hideSelectionPanel reverses this.
     */
    private void showDefaultToolbar() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.VISIBLE);
        }
        if (addFileButton != null) {
            addFileButton.setVisibility(View.GONE);
        }
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.VISIBLE);
        }
        if (selectButton != null) {
            selectButton.setVisibility(View.GONE);
        }
    }

    /**
     * The file's object id and item id go into the dialog arguments. cancel_uploading_dlg in
     * onClickPositive rebuilds a file from them for cancelUpload. onFilesUpdated matches the same
     * ids to dismiss the dialog once the upload finishes.
     */
    private void showCancelUploadDialog(BinderFile file) {
        if (file == null) {
            return;
        }
        BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        builder.setMessage(AppResources.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(AppResources.getString(R.string.Confirm), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", file.getObjectId());
        bundle.putString("itemId", file.getId());
        builder.setArguments(bundle);
        uploadingDialog = builder.create();
        super.showDialog(uploadingDialog, "cancel_uploading_dlg");
    }

    /**
     * Lets the user download a signature file either plain or with its signatures. Both paths end
     * in showSignatureDialog, which reads the pendingFile set by the caller.
     */
    private void showSaveSignDialog() {
        DownloadOptionsDialog downloadDialog = new DownloadOptionsDialog(getHostActivity());
        downloadDialog.setListener(new DownloadOptionsDialog.Listener() {
            @Override
            public void onDownloadFile() {
                showSignatureDialog(false);
            }

            @Override
            public void onDownloadSignedFile() {
                showSignatureDialog(true);
            }
        });
        downloadDialog.show();
    }

    /**
     * Builds the action list for one item from FilePermissions for this binder and member, plus
     * FilePolicy checks, keyed by action id with a string resource as the value. Folders can offer
     * rename and delete. Signature files can offer info, sign activities, share, rename, delete
     * and download. Other files can offer info, editable by, move, copy, copy address, share,
     * to-do, rename, delete and download. The chosen id goes to handleFolderMenuAction or
     * handleFileMenuAction, whose case labels use the same ids.
     */
    private void showFileActionsDialog(FileItem fileItem) {
        if (fileItem == null || fileItem.getEntity() == null) {
            return;
        }
        FilePermissions perm = new FilePermissions(binder, presenter.getMyMember());
        // Deleting a folder or a signature file also needs FilePolicy.canDeleteItem against my
        // user id. Plain files use canDeleteFile instead.
        boolean canDelete = FilePolicy.canDeleteItem(fileItem, ChatClientUtils.getMyUserId(chatConfig));
        SparseIntArray actions = new SparseIntArray();
        if (fileItem.isFolder()) {
            // Folders of item type 10 never offer rename.
            if (fileItem.getItemType() != 10 && perm.canRename()) { // rename folder
                actions.put(7, R.string.Rename_Folder);
            }
            if (canDelete && perm.canDeleteFolder()) { // remove folder
                actions.put(8, R.string.Delete_Folder);
            }
        } else if (fileItem.isSignFile()) {
            SignatureFile signFile = (SignatureFile) fileItem.getEntity();
            // Remembered so onSignFilesDeleted can close this dialog if the file is deleted while
            // the dialog is open.
            pendingFileSign = signFile;
            actions.put(-10, R.string.File_Info);
            if (FilePolicy.canViewSignActivities(signFile, false)) {
                actions.put(3, R.string.Sign_Activities);
            }
            if (FilePolicy.canShare(signFile) && perm.canShareSignFile()) {
                actions.put(4, R.string.Share);
            }
            if (FilePolicy.canRename(signFile) && perm.canRename()) { // rename sign file
                actions.put(7, R.string.Rename_File);
            }
            if (canDelete && FilePolicy.canDelete(signFile) && perm.canDeleteSignFile()) {
                actions.put(8, R.string.Delete_File);
            }
            if (FilePolicy.canDownload(signFile) && perm.canDownloadSignFile()) {
                actions.put(9, R.string.Download);
            }
        } else {
            BinderFile binderFile = (BinderFile) fileItem.getEntity();
            actions.put(-10, R.string.File_Info);
            boolean isEditableByFile = false;
            if (binderFile != null) {
                Page page = binderFile.getPage();
                // Only a file whose page has type 20 can offer the editable-by action, and only
                // when the session enables it.
                if (page != null && page.getPageType() == 20) {
                    isEditableByFile = true;
                }
            }
            if (AppSession.getInstance().getSession().isEditableByEnabled() && isEditableByFile) {
                actions.put(-9, R.string.Editable_by);
            }
            if (perm.canMove()) {
                actions.put(0, R.string.Move_to);
            }
            if (perm.canCopy()) { // show copy action
                actions.put(1, R.string.Copy_to);
            }
            if (PageUtils.hasAddress(binderFile.getPage()) && perm.canCopyAddress()) {
                actions.put(2, R.string.copy_address);
            }
            if (perm.canShare()) {
                actions.put(4, R.string.Share);
            }
            if (perm.canAddTodo()) {
                actions.put(5, R.string.Add_a_To_Do);
            }
            if (perm.canRename()) { // show rename action
                actions.put(7, R.string.Rename_File);
            }
            if (canDeleteFile(binderFile)) { // show delete action
                actions.put(8, R.string.Delete_File);
            }
            if (perm.canDownload()) {
                actions.put(9, R.string.Download);
            }
        }
        // SparseIntArray keeps its keys sorted ascending, so by index the entries run from -10
        // (info) up to 9 (download).
        ArrayAdapter adapter = ViewUtils.createMenuAdapter(getHostActivity(), actions);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getHostActivity(), R.style.MXAlertDialog);
        alertDialogBuilder.setTitle(fileItem.getTitle())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter's item id is read back as the action id, so
                        // createMenuAdapter must report each key of actions as its item id.
                        int actionId = (int) adapter.getItemId(which);
                        if (fileItem.isFolder()) {
                            handleFolderMenuAction(fileItem, actionId);
                        } else {
                            handleFileMenuAction(fileItem, actionId);
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        actionDialog = alertDialogBuilder.show();
        // Clearing both fields on dismiss stops onSignFilesDeleted from dismissing a dialog that
        // is already gone.
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FilesFragment.this.actionDialog = null;
                pendingFileSign = null;
            }
        });
    }

    /**
     * Shows viewFlipper child 0 outside selection mode or child 1 inside it, as exitSelectionMode
     * and enterSelectionMode pass them, with a fade. The selection controls are refreshed first,
     * even when the flipper is not yet set.
     */
    private void switchPanel(int flag) {
        updateSelectionUi();
        if (viewFlipper == null) {
            return;
        }
        viewFlipper.setInAnimation(getHostActivity(), R.anim.abc_fade_in);
        viewFlipper.setOutAnimation(getHostActivity(), R.anim.abc_fade_out);
        viewFlipper.setDisplayedChild(flag);
    }

    /**
     * Closing the add panel and leaving selection mode before navigateUp means the parent folder
     * opens with no stale selection.
     */
    private void backToParentFolder() {
        hideSelectionPanel();
        exitSelectionMode();
        if (this.presenter != null) {
            this.presenter.navigateUp();
        }
    }

    /**
     * Rebinds this fragment to another binder. The old presenter is detached and cleaned up, and
     * the arguments are rewritten so getBinderId and getUserBinder report the new binder. A fresh
     * presenter is then initialised and attached to the current view. If the arguments named the
     * binder by binder_id, that key is overwritten; otherwise UserBinderVO is replaced.
     */
    private void switchBinder(Binder userBinder) {
        BasePresenter oldPresenter = presenter;
        if (oldPresenter != null) {
            oldPresenter.onViewDestroy();
            presenter.cleanup();
            presenter = null;
        }
        this.binder = new ChatClient2();
        this.binder.setObjectId(userBinder.getBinderId());
        if (getArguments() != null) {
            if (!TextUtils.isEmpty(getArguments().getString("binder_id"))) {
                getArguments().putString("binder_id", userBinder.getBinderId());
            } else {
                getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
            }
        }
        this.presenter = new FilesPresenterImpl();
        this.presenter.init(this.binder);
        this.presenter.onViewCreate(this);
        // The chat controller is looked up again under the new binder id.
        this.chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(userBinder.getBinderId(), "ChatController");
    }

    private boolean canDeleteFile(BinderFile file) {
        long myUserId = ChatClientUtils.getMyUserId(chatConfig);
        FilePermissions perm = new FilePermissions(binder, presenter.getMyMember());
        if (FilePolicy.isOwner(file, myUserId) &&
                FilePolicy.isRemovable(file) && perm.canDeleteFile()) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the selection toolbar from the adapter's current selection: the count badge, the
     * move and delete buttons, and the select-all toggle.
     */
    private void updateSelectionUi() {
        if (this.presenter != null) {
            this.presenter.isEditable();
        }
        List<BinderFile> files = null;
        boolean enabled = false;
        if (filesAdapter != null) {
            files = filesAdapter.getSelectedFiles();
            if (files != null) {
                enabled = files.size() > 0;
                if (enabled) {
                    // With at least one item selected, the badge is tinted by the theme's colour
                    // filter.
                    selectedNumView.getBackground().setColorFilter(ThemeManager
                            .getInstance().getColorFilter());
                } else {
                    int colorResId = R.color.mxGrey08;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext() != null && ViewUtils.isDarkMode(getContext())) {
                        colorResId = R.color.mxGrey40;
                    }
                    // LightingColorFilter multiplies RGB by its first argument and adds its
                    // second. The multiplier 0xFF000000 has zero RGB, so the badge becomes exactly
                    // the grey: mxGrey08 normally, or mxGrey40 in dark mode on Android Q and
                    // later.
                    selectedNumView.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, AppResources.getColor(colorResId)));
                }
                // The count is formatted into R.string.Selected and upper-cased, so three selected
                // files show that text for 3 in capitals.
                selectedNumView.setText(AppResources.getFormattedString(R.string.Selected, files.size()).toUpperCase());
                enabled = !files.isEmpty();
                boolean mark = !hasPendingItems(files);
                boolean copy = files.isEmpty() ? false : true;
            }
        }
        boolean allowShare = true;
        if (CoreManager.getInstance().getOrgConfig() != null) {
            allowShare = CoreManager.getInstance().getOrgConfig().isFileShareEnabled();
        }
        // The move button, which also leads to copy, is shown only when the org config allows file
        // sharing. With no org config it is shown.
        if (moveButton != null) {
            moveButton.setEnabled(enabled);
            moveButton.setVisibility(allowShare ? View.VISIBLE : View.GONE);
        }
        // Delete is enabled only when something is selected and every selected file passes
        // canDeleteFile. Otherwise it is disabled and its visibility is left as it was.
        if (deleteButton != null) {
            if (canDeleteAll(files) && enabled) {
                deleteButton.setEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setEnabled(false);
            }
        }
        // The button's tag records what the next tap does, and onSelectAllClick reads it back:
        // deselect once everything is selected, select_all otherwise.
        if (selectAllButton != null) {
            boolean selected = filesAdapter != null && filesAdapter.isAllSelected();
            selectAllButton.setText(selected ? R.string.DESELECT : R.string.Select_All);
            selectAllButton.setTag(selected ? "deselect" : "select_all");
        }
    }

    /**
     * Stops at the first file that fails canDeleteFile. A null or empty list yields true, so
     * callers also check that something is selected.
     */
    private boolean canDeleteAll(List<BinderFile> files) {
        boolean canDelete = true;
        if (files != null) {
            for (BinderFile f : files) {
                canDelete = canDeleteFile(f);
                if (!canDelete) {
                    break;
                }
            }
        }
        return canDelete;
    }

    /**
     * Returns false for a null or empty list, or as soon as any file has upload state 0. It
     * returns true only when the list is non-empty and no file has that state. Example: states 0
     * and 1 give false, while states 1 and 2 give true.
     */
    private boolean hasPendingItems(List<BinderFile> files) {
        if (files != null && !files.isEmpty()) {
            for (BinderFile file : files) {
                if (file != null && file.getUploadState() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void updateSortLabel() {
        if (mSortType == FileSortOptions.SortType.DATE) {
            sortTypeView.setText(R.string.File_Modified_Date);
        } else if (mSortType == FileSortOptions.SortType.NAME) {
            sortTypeView.setText(R.string.File_Name);
        } else if (mSortType == FileSortOptions.SortType.TYPE) {
            sortTypeView.setText(R.string.File_Type);
        }
    }

    private void toggleOrdering() {
        if (mOrdering == FileSortOptions.Ordering.ASC) {
            mOrdering = FileSortOptions.Ordering.DESC;
        } else {
            mOrdering = FileSortOptions.Ordering.ASC;
        }
    }

    /**
     * Flips mLastViewMode and applies the new layout with save true, so the choice persists across
     * launches.
     */
    private void toggleViewMode() {
        if (mLastViewMode == 0) {
            mLastViewMode = 1;
            showTileMode(true);
        } else {
            mLastViewMode = 0;
            showListMode(true);
        }
    }

    /**
     * The adapter observer runs this on every change, insertion and removal, so the empty view,
     * list, header and select button always reflect the current content.
     */
    private void updateEmptyView() {
        if (emptyView == null || filesAdapter == null) {
            return;
        }
        boolean visible = filesAdapter.isEmptyList();
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (this.recyclerView != null) {
            this.recyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (selectButton != null) {
            // Select shows only when the presenter is not read-only, the list has content, the add
            // panel is closed and the adapter holds at least one file. A list of only folders
            // keeps it hidden.
            boolean readonly = this.presenter.isReadOnly();
            boolean enable = filesAdapter.hasFiles();
            selectButton.setVisibility(!readonly && !visible && addPageContainer.getVisibility() == View.GONE && enable ? View.VISIBLE : View.GONE);
        }
        if (listHeaderView != null) {
            listHeaderView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (this.presenter != null && emptyTitleView != null) {
            // At the root the empty text invites the user to add files; inside a folder it says
            // the folder is empty.
            BinderFolder folder = ((FilesPresenterImpl) this.presenter).getCurrentFolder();
            if (folder == null) {
                emptyTitleView.setText(getString(R.string.Add_files));
            } else {
                emptyTitleView.setText(getString(R.string.Empty_Folder));
            }
        }
    }

    /**
     * A host add-files listener on the chat controller takes precedence and handles the action
     * itself. Otherwise a 2FA listener, if present, must report success before the add panel
     * opens, and its errors are only logged. With neither listener, the panel opens directly.
     */
    private void onAddFileClick() {
        if (chatController != null && chatController.getAddFilesActionListener() != null) {
            Analytics.logAddFile(binder, null);
            chatController.getAddFilesActionListener().onAction(null, null);
        } else if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showDefaultToolbar();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showDefaultToolbar();
        }
    }

    /**
     * Selection mode starts only after the 2FA listener reports true. Without such a listener it
     * starts at once.
     */
    private void onSelectClick() {
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(selectButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        enterSelectionMode();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectionMode();
        }
    }

    /**
     * Acts on the tag that updateSelectionUi last set, select_all or deselect. It also sets the
     * selection flag and makes the adapter editable before changing the selection.
     */
    private void onSelectAllClick(View view) {
        final String tag = (String) view.getTag();
        inSelectionMode = true;
        if (filesAdapter != null) {
            filesAdapter.setEditable(true);
            if ("select_all".equals(tag)) {
                filesAdapter.selectAll();
            } else if ("deselect".equals(tag)) {
                filesAdapter.deselectAll();
            }
        }
        updateSelectionUi();
    }

    /**
     * Closes the add-page panel, not the selection toolbar. It hides the container and the close
     * button, brings the add button back when canAddFile allows, refreshes the empty view and
     * tells the add-page fragment that the panel closed.
     */
    private void hideSelectionPanel() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.GONE);
        }
        if (addFileButton != null) {
            addFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }
        updateEmptyView();
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.GONE);
        }
        if (this.addPageFragment != null) {
            this.addPageFragment.onPanelClosed();
        }
    }

    private void onDeleteClick() {
        showDeleteSelectedDialog();
    }

    /**
     * Asks once for all selected files. Each file is reduced to its ids plus a sign-file flag, and
     * the list goes in the files argument. The delete_file_dlg branch of onClickPositive tells
     * this apart from a single delete by that key, and leaves selection mode afterwards.
     */
    private void showDeleteSelectedDialog() {
        if (filesAdapter == null) {
            return;
        }
        List<BinderFile> files = filesAdapter.getSelectedFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        builder.setTitle(AppResources.getString(R.string.Confirm));
        builder.setMessage(AppResources.getString(R.string.Do_you_want_to_delete_the_selected_files));
        builder.setPositiveButton(AppResources.getString(R.string.Remove), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle bundle = new Bundle();
        List<EntityVO> fileVOList = new ArrayList<>();
        for (BinderFile file : files) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(file.getId());
            vo.setObjectId(file.getObjectId());
            vo.setSignFile(file instanceof SignatureFile);
            fileVOList.add(vo);
        }
        bundle.putParcelable("files", Parcels.wrap(fileVOList));
        builder.setArguments(bundle);
        BinderDialog dialog = builder.create();
        super.showDialog(dialog, "delete_file_dlg");
    }

    /**
     * Shows the count badge, lets the adapter show selection, then switches to the selection
     * toolbar. exitSelectionMode undoes each step.
     */
    private void enterSelectionMode() {
        inSelectionMode = true;
        selectedNumView.setVisibility(View.VISIBLE);
        if (filesAdapter != null) {
            filesAdapter.setEditable(true);
        }
        switchPanel(1);
    }

    /**
     * Dispatches an action id from showFileActionsDialog: 7 rename, 1 copy, 0 move, 4 share, 8
     * delete, -10 info, -9 editable by, 3 sign screen, 5 to-do, 9 download. Copy and move wrap the
     * single file in a list so the multi-file paths can be reused.
     */
    private void handleFileMenuAction(FileItem fileItem, final int id) {
        BinderFile file = null;
        if (fileItem.getEntity() instanceof BinderFile) {
            file = (BinderFile) fileItem.getEntity();
        }
        switch (id) {
            case 7:
                onMenuRename(fileItem);
                break;
            case 1:
                if (file != null) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(file);
                    copyFiles(files);
                }
                break;
            case 0:
                if (file != null) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(file);
                    onMenuMoveFiles(files);
                }
                break;
            case 4:
                onMenuShare(fileItem);
                break;
            case 8:
                showDeleteDialog(fileItem);
                break;
            case -10:
                onMenuFileInfo(fileItem);
                break;
            case -9:
                onMenuEditableBy(fileItem);
                break;
            case 3:
                onMenuSign(fileItem);
                break;
            case 5:
                showCreateTodoDialog(fileItem);
                break;
            // Download keeps the file in pendingFile. A signature file with signed pages first
            // asks whether to include the signatures; any other file downloads plain.
            case 9:
                if (file != null) {
                    pendingFile = file;
                    if (file instanceof SignatureFile && FilePolicy.hasSignedPages((SignatureFile) file)) {
                        showSaveSignDialog();
                    } else {
                        showSignatureDialog(false);
                    }
                }
                break;
        }
    }

    /**
     * Folder actions are 7 rename, 8 delete and 4 share. Delete goes straight to the presenter,
     * with no confirmation dialog.
     */
    private void handleFolderMenuAction(FileItem fileItem, final int id) {
        switch (id) {
            case 7:
                onMenuRename(fileItem);
                break;
            case 8:
                deleteFolder(fileItem);
                break;
            case 4:
                onMenuShare(fileItem);
                break;
        }
    }

    private String getBinderId() {
        // With arguments present but no UserBinderVO (the binder was given by id), the binder_id
        // argument is returned.
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo == null) {
            return getArguments().getString("binder_id");
        }
        return vo.toUserBinder().getBinderId();
    }

    /**
     * Returns null when the binder was given only by binder_id, because then no UserBinderVO
     * exists. onFileCopied compares the copy target against this value.
     */
    private Binder getUserBinder() {
        if (super.getArguments() != null) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (vo != null) {
                return vo.toUserBinder();
            }
        }
        return null;
    }

    /**
     * Folder to open first, passed as BinderFolderVO in the arguments. onViewCreated uses it only
     * on a fresh start.
     */
    private BinderFolder getFolderFromArgs() {
        if (getArguments() == null) {
            return null;
        }
        BinderFolderVO vo = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
        return vo != null ? vo.toBinderFolder() : null;
    }

    /**
     * Falls back to a new empty list only when there is no adapter; otherwise it returns whatever
     * the adapter gives.
     */
    private List<BinderFile> getSelectedFiles() {
        if (filesAdapter != null) {
            return filesAdapter.getSelectedFiles();
        }
        return new ArrayList<>();
    }

    /**
     * Reads the saved sort for the current user and picks this binder's entry by object id. Date
     * also restores the direction; name and type keep the current direction; an unknown key or a
     * missing entry keeps the defaults. It must run before onViewCreated gives the sort to the
     * adapter.
     */
    private void loadSortPreference() {
        SortConfig config = SortPreferences.load(AppSession.getInstance().getSession().getUserId());
        if (config != null) {
            SortConfig.SortEntry entry = config.getEntry(binder.getObjectId());
            if (entry != null) {
                SortConfig.SortOption option = entry.getOption();
                if (option != null) {
                    if (option.getKey().equals("name")) {
                        mSortType = FileSortOptions.SortType.NAME;
                    } else if (option.getKey().equals("date")) {
                        mSortType = FileSortOptions.SortType.DATE;
                        mOrdering = option.isAscending() ? FileSortOptions.Ordering.ASC : FileSortOptions.Ordering.DESC;
                    } else if (option.getKey().equals("type")) {
                        mSortType = FileSortOptions.SortType.TYPE;
                    }
                }
            }
        }
    }

    /**
     * Adding is allowed only when every check passes: the presenter exists and is editable, the
     * org allows uploads, the chat config allows adding, the host flag is set, and the binder is
     * neither restricted nor read-only. A missing chat config or org config counts as allowed.
     */
    private boolean canAddFile() {
        boolean permission = true;
        boolean shared = true;
        if (chatConfig != null) {
            permission = chatConfig.isAddFileEnabled();
        }
        if (CoreManager.getInstance().getOrgConfig() != null) {
            shared = CoreManager.getInstance().getOrgConfig().isFileUploadEnabled();
        }
        return (presenter != null && presenter.isEditable() && shared &&
                permission && addFileEnabled && !isRestricted() && !ChatClientUtils.isReadOnly(binder));
    }

    /**
     * Closes the soft keyboard for each dialog that has an edit box, and ignores other tags. It is
     * called when a dialog is shown and when it is cancelled.
     */
    private void hideDialogKeyboard(BinderDialog dialog) {
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            final EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            DimensionUtils.hideKeyboard(getHostActivity(), editText);
        } else if ("rename_file_dlg".equals(tag)) {
            final EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            DimensionUtils.hideKeyboard(getHostActivity(), editText);
        } else if ("create_todo_dlg".equals(tag)) {
            final EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            DimensionUtils.hideKeyboard(getHostActivity(), editText);
        }
    }

    /**
     * Applies to a client binder owned by someone else. Any restricted team member makes it
     * restricted; otherwise the first restricted member decides, and that member's isEditable is
     * returned. When no member decides, the result is true only for a client binder of type 20 or
     * 10, whoever owns it.
     */
    private boolean isRestricted() {
        if (ChatClientUtils.isClientBinder(binder) && !binder.getOwner().isMyself()) {
            for (Creator member : binder.getTeamMembers()) {
                if (member.isRestricted()) {
                    return true;
                }
            }
            Iterator<Creator> iterator = binder.getMembers().iterator();
            while (iterator.hasNext()) {
                UserObject member = iterator.next();
                if (member.isRestricted()) {
                    return member.isEditable();
                }
            }
        }
        return ChatClientUtils.isClientBinder(binder)
                && (ChatClientUtils.getBinderType(binder) == 20 || ChatClientUtils.getBinderType(binder) == 10);
    }

    /**
     * Rejects null, and rejects every file while selection mode is on. The file events below use
     * this check, so the list does not change under an active selection.
     */
    private boolean isActionableFile(BinderFile file) {
        if (file == null) {
            return false;
        }
        if (inSelectionMode) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as isActionableFile, applied to the folder events.
     */
    private boolean isActionableFolder(BinderFolder folder) {
        if (folder == null) {
            return false;
        }
        if (inSelectionMode) {
            return false;
        }
        return true;
    }

    /**
     * Popup for the selection toolbar's move button. Move to appears only when the presenter is
     * editable, and Copy to only when the org allows sharing; if neither applies, no popup shows.
     * onMenuItemClick handles item ids 0 and 1.
     */
    private void showMoveCopyMenu(View view) {
        List<BinderFile> files = filesAdapter.getSelectedFiles();
        long myUserId = ChatClientUtils.getMyUserId(chatConfig);
        boolean isPrivateFile = false;
        if (files != null && myUserId >= 0) {
            for (BinderFile file : files) {
                if (FilePolicy.isOwner(file, myUserId)) {
                    isPrivateFile = true;
                    break;
                }
            }
        }
        // The popup is built on a ContextThemeWrapper with MXTheme, so its style comes from that
        // theme rather than from the host activity's.
        Context context = new ContextThemeWrapper(getHostActivity(), R.style.MXTheme);
        PopupMenu popup = new PopupMenu(context, view);
        popup.setOnMenuItemClickListener(this);

        boolean shared = true;
        if (CoreManager.getInstance().getOrgConfig() != null) {
            shared = CoreManager.getInstance().getOrgConfig().isFileShareEnabled();
        }
        if (this.presenter != null && this.presenter.isEditable()) {
            popup.getMenu().add(0, 0, 0, R.string.Move_to);
        }
        if (shared) {
            popup.getMenu().add(0, 1, 0, R.string.Copy_to);
        }
        if (popup.getMenu().size() > 0) {
            popup.show();
        }
    }

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    /**
     * Posts BinderEvent 204, carrying this binder's id, on the default EventBus. onViewCreated
     * calls it after opening a folder taken from the arguments.
     */
    private void postFolderEvent() {
        BinderEvent event = new BinderEvent(204);
        event.setBinderId(getBinderId());
        EventBus.getDefault().post(event);
    }

    private void openFolder(BinderFolder folder) {
        if (presenter != null) {
            presenter.openFolder(folder);
        }
    }

    /**
     * Opens a tapped item. A signature file opens in the signature viewer, and its display name is
     * kept for onFileDeleted. Any other file opens in the file viewer with the current sort field
     * and direction.
     */
    private void onSignatureClick(FileItem item) {
        if (item == null) return;
        BaseEntity entity = item.getEntity();
        if (item.isSignFile()) {
            fileName = ContactNameUtil.getDisplayName(((SignatureFile) item.getEntity()).getFileName());
            Navigator.openSignatureFile(getHostActivity(), binder, (SignatureFile) item.getEntity(), false);
            return;
        }
        if (entity instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) entity;
            Navigator.openFile(getHostActivity(), binder, binderFile, mSortType, mOrdering, true);
        }
    }

    private void deleteFolder(FileItem item) {
        BaseEntity entity = item.getEntity();
        if (this.presenter != null && entity instanceof BinderFolder) {
            this.presenter.deleteFolder((BinderFolder) entity);
        }
    }

    /**
     * Ignored while the adapter is in multi-selection mode. Otherwise the entity is cast to
     * BinderFolder, which items reporting isFolder are expected to hold.
     */
    private void onFolderItemClick(FileItem fileItem) {
        if (filesAdapter != null && filesAdapter.isSelectMode()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
        } else if (fileItem != null) {
            openFolder((BinderFolder) fileItem.getEntity());
        }
    }

    /**
     * Opens a to-do dialog that cannot be cancelled, whose edit box supports mentions. The source
     * is stored as ids in entity: a BinderFileVO for a file or a BinderPageVO for a page. After
     * createTodo succeeds, the to-do can then be attached to that source.
     */
    private void showCreateTodoDialog(FileItem fileVO) {
        final BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        builder.setTitle(AppResources.getString(R.string.Add_a_To_Do_item));
        builder.setViewProvider(this);
        builder.setPositiveButton(AppResources.getString(R.string.Done), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);
        builder.setCancelable(false);
        builder.setDialogListener(this);
        Bundle bundle = new Bundle();
        BaseEntity entity = fileVO.getEntity();
        if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof Page) {
            BinderPageVO vo = new BinderPageVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            bundle.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setArguments(bundle);
        BinderDialog dialog = builder.create();
        super.showDialog(dialog, "create_todo_dlg");
    }

    /**
     * Hands the files to prepareCopyFiles, then opens the next picker. When the presenter allows
     * copying to other binders, that is the binder picker; otherwise it is this binder's folder
     * picker, opened directly with arg_jump_to_select_folder_fragment set. Both get action id 125
     * and the current UserBinderVO, which needs this fragment's arguments to exist.
     */
    private void copyFiles(List<BinderFile> files) {
        if (presenter == null) {
            return;
        }
        if (files == null) {
            return;
        }
        presenter.prepareCopyFiles(files);
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId());
        args.putString("action_type", "action_copy");
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", true);
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        args.putInt("action_id", 125);
        if (presenter != null && presenter.canCopyToOtherBinder()) {
            DimensionUtils.addFragment(getHostActivity(), Navigator.getContainerId(8), PrinoRioFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            DimensionUtils.addFragment(getHostActivity(), Navigator.getContainerId(8), FolderSelectFragment.class.getName(), args, FolderSelectFragment.FRAGMENT_TAG);
        }
    }

    /**
     * Closes the add panel on any tap, then treats the item as the create-folder entry, a folder
     * or a file, checked in that order.
     */
    @Override
    public void onListItemClick(View view, int position, long id) {
        if (filesAdapter == null) {
            return;
        }
        FileItem fileItem = filesAdapter.getFileItem(position);
        if (fileItem == null) {
            return;
        }
        hideSelectionPanel();
        if (fileItem.isCreateFolderItem()) {
            showCreateFolderDialog();
        } else if (fileItem.isFolder()) {
            onFolderItemClick(fileItem);
        } else {
            onSignatureClick(fileItem);
        }
    }

    @Override
    public void refreshAdapter() {
        if (filesAdapter != null) {
            filesAdapter.refresh();
        }
    }

    /**
     * Removes each reported file that is actionable from the adapter, with a full notify after
     * each removal.
     */
    @Override
    public void onFilesChanged(List<BinderFile> files) {
        if (files != null && filesAdapter != null) {
            for (BinderFile file : files) {
                if (isActionableFile(file)) {
                    filesAdapter.removeFile(file);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adds only files the adapter does not already hold, so a repeated add does not duplicate
     * rows. The adapter is refreshed once after the loop.
     */
    @Override
    public void onFilesAdded(List<BinderFile> files) {
        if (files != null && filesAdapter != null) {
            for (BinderFile file : files) {
                if (isActionableFile(file)) {
                    if (filesAdapter.findFile(file) == null) {
                        filesAdapter.addFile(file);
                    }
                }
            }
            filesAdapter.refresh();
        }
    }

    /**
     * Leaves selection mode after a successful copy. When the target binder differs from the
     * current one, the host copy listener is told about that binder. Without that listener, if a
     * conversation fragment is set and the jump feature is enabled, the conversation fragment
     * switches to the target binder.
     */
    @Override
    public void onFileCopied(Binder userBinder) {
        DimensionUtils.showToast(AppResources.getAppContext(), R.string.Copied_Successfully);
        if (inSelectionMode) {
            exitSelectionMode();
        }
        if (!ChatClientUtils.isSameBinder(userBinder, getUserBinder())) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(userBinder));
            } else if (conversationFragment != null && FeatureFlags.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                conversationFragment.switchToBinder(userBinder);
            }
        }
    }

    @Override
    public void onCopyFailed() {
        DimensionUtils.showToast(AppResources.getAppContext(), R.string.Failed_to_copy);
    }

    /**
     * The host move listener, if there is one, always receives the target binder. Unlike copy,
     * there is no same-binder check.
     */
    @Override
    public void onFileMoved(Binder userBinder) {
        DimensionUtils.showToast(AppResources.getAppContext(), R.string.Move_successfully);
        if (inSelectionMode) {
            exitSelectionMode();
        }
        if (chatController != null && chatController.getMoveFileEventListener() != null) {
            chatController.getMoveFileEventListener().onEvent(new ChatImpl(userBinder));
        }
    }

    @Override
    public void onMoveFailed() {
        DimensionUtils.showToast(AppResources.getAppContext(), R.string.Failed_to_move);
    }

    /**
     * A host share listener, when present, receives only the board name and the message. Otherwise
     * ShareManager is reset and given this activity and the presenter, which must be a
     * SharePresenter. Then a folder, a single file or a list is shared, and any other type is
     * ignored.
     */
    @Override
    public <T> void shareItem(T params, String boardName, String url, String message) {
        if (presenter == null) {
            return;
        }
        if (chatController != null && chatController.getShareActionListener() != null) {
            chatController.getShareActionListener().onAction(null, new ShareData(boardName, message));
        } else {
            ShareManager.getInstance().reset();
            ShareManager.getInstance().setContext(getHostActivity());
            ShareManager.getInstance().setPresenter((SharePresenter) presenter);
            if (params instanceof BinderFolder) {
                ShareManager.getInstance().setData((BinderFolder) params);
                ShareManager.getInstance().shareTo(boardName, 3);
            } else if (params instanceof BinderFile) {
                FilePolicy.shareFile((SharePresenter) presenter, (BinderFile) params, boardName);
            } else if (params instanceof List) {
                ShareManager.getInstance().setData(params);
                ShareManager.getInstance().shareItems(true, false, boardName, 3);
            }
        }
    }

    /**
     * Updates the host flag and re-evaluates the add button at once if the view exists.
     */
    public void setAddEnabled(boolean enabled) {
        addFileEnabled = enabled;
        if (addFileButton != null) {
            addFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the folder header for the folder now shown, or for the root when folder is null. The
     * back container slides in only when it becomes visible, and slides out whenever the root
     * loads. The signature folder gets its fixed title, a folder of type 10 the
     * R.string.Emails_Folder text, and any other folder its own name. The view-mode button is
     * hidden in the signature folder.
     */
    @Override
    public void onFolderLoaded(BinderFolder folder) {
        if (addPageFragment != null) {
            addPageFragment.setFolder(folder);
        }
        if (folderContainer != null) {
            if (folder != null && folderContainer.getVisibility() != View.VISIBLE) {
                folderContainer.setVisibility(View.VISIBLE);
                folderContainer.startAnimation(slideInAnim);
            } else if (folder == null) {
                folderContainer.setVisibility(View.GONE);
                folderContainer.startAnimation(slideOutAnim);
            }
        }
        if (folderNameView != null) {
            folderNameView.setVisibility(folder != null ? View.VISIBLE : View.GONE);
            boolean show = folderNameView.getVisibility() == View.VISIBLE;
            if (show) {
                folderNameView.startAnimation(fadeInAnim);
            } else {
                folderNameView.startAnimation(fadeOutAnim);
            }
            boolean isRootFolder = folder != null && folder.isSignatureFolder();
            if (isRootFolder) {
                folderNameView.setText(R.string.Signature_Files);
            } else if (folder != null) {
                int folderType = folder.getFolderType();
                String folderName;
                if (folderType == 10) {
                    folderName = getString(R.string.Emails_Folder);
                } else {
                    folderName = folder.getName();
                }
                folderNameView.setText(folderName);
            } else {
                folderNameView.setText("");
            }
            viewModeButton.setVisibility(!isRootFolder ? View.VISIBLE : View.GONE);
        }
        // Remembered so that a recreated view reopens this folder. A null folder leaves the
        // previous value in place.
        if (folder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            mParcelable = Parcels.wrap(vo);
        }
    }

    /**
     * The signature folder always shows as a list without a header, and the saved mode is not
     * changed. Other folders get the last mode and the header back.
     */
    @Override
    public void onFolderLoadedState(BinderFolder folder) {
        if (folder != null && folder.isSignatureFolder()) {
            showListMode(false);
            filesAdapter.setShowHeader(false);
        } else {
            if (mLastViewMode == 1) {
                showTileMode(false);
            } else {
                showListMode(false);
            }
            filesAdapter.setShowHeader(true);
        }
    }

    /**
     * Opens the actions dialog for the item at this position, behind the same 2FA gate used for
     * adding files when the controller has one.
     */
    @Override
    public void onFileMenuClick(View view, int position, long id) {
        if (filesAdapter == null) return;
        final FileItem fileItem = filesAdapter.getFileItem(position);
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showFileActionsDialog(fileItem);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showFileActionsDialog(fileItem);
        }
    }

    @Override
    public <T> void onShareResult(T results, int originalPos, String title) {
    }

    @Override
    public void onShareError(int originalPos, String title) {
    }

    /**
     * Files with transfer state 10 only move their progress bar through updateProgress, so their
     * rows are not rebound; other updates go to the adapter. For every file, a cancel-upload
     * dialog on screen is dismissed once the file with the same object id and item id reports its
     * upload finished.
     */
    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        if (files != null && filesAdapter != null) {
            boolean update = false;
            for (BinderFile file : files) {
                if (isActionableFile(file)) {
                    if (file.getTransferState() == 10) {
                        updateProgress(file);
                    } else {
                        update = true;
                    }
                    if (update) {
                        filesAdapter.updateFile(file);
                    }
                }
                Fragment fragment = uploadingDialog;
                if (fragment != null && fragment.isAdded()) {
                    Bundle arguments = uploadingDialog.getArguments();
                    String objectId = arguments.getString("objectId");
                    String itemId = arguments.getString("itemId");
                    if (file.isUploadFinished() && file.getObjectId().equals(objectId) && file.getId().equals(itemId)) {
                        uploadingDialog.dismiss();
                        uploadingDialog = null;
                    }
                }
            }
        }
    }

    /**
     * Adds, updates or removes each actionable folder, one at a time. Add and update do a full
     * notify after each folder.
     */
    @Override
    public void onFoldersAdded(List<BinderFolder> folders) {
        if (folders != null && filesAdapter != null) {
            for (BinderFolder folder : folders) {
                if (isActionableFolder(folder)) {
                    filesAdapter.addFolder(folder);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFoldersChanged(List<BinderFolder> folders) {
        if (folders != null && filesAdapter != null) {
            for (BinderFolder folder : folders) {
                if (isActionableFolder(folder)) {
                    filesAdapter.updateFolder(folder);
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removal refreshes the adapter after each folder, rather than only notifying it.
     */
    @Override
    public void onFoldersRemoved(List<BinderFolder> deletedFolders) {
        if (deletedFolders != null && filesAdapter != null) {
            for (BinderFolder folder : deletedFolders) {
                if (isActionableFolder(folder)) {
                    filesAdapter.removeFolder(folder);
                    filesAdapter.refresh();
                }
            }
        }
    }

    /**
     * Closes the open action dialog if its signature file is among the deleted ones, so no action
     * can run on a removed file. The dismiss listener then clears both fields.
     */
    @Override
    public void onSignFilesDeleted(List<SignatureFile> deletedFiles) {
        if (actionDialog != null && pendingFileSign != null) {
            if (deletedFiles.contains(pendingFileSign)) {
                actionDialog.dismiss();
            }
        }
    }

    /**
     * Refused while the adapter is in multi-selection mode. The dialog cannot be cancelled;
     * getView supplies its edit box and onClickPositive creates the folder.
     */
    public void showCreateFolderDialog() {
        if (filesAdapter != null && filesAdapter.isSelectMode()) {
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }
        BinderDialog.Builder builder = new BinderDialog.Builder(getHostActivity());
        builder.setTitle(AppResources.getString(R.string.Folder_Name));
        builder.setViewProvider(this);
        builder.setPositiveButton(AppResources.getString(R.string.Done), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);
        builder.setCancelable(false);
        builder.setDialogListener(this);
        BinderDialog dialog = builder.create();
        super.showDialog(dialog, "create_folder_dlg");
    }

    /**
     * Moves the progress bar of an uploading file without rebinding its row, and only while the
     * row is on screen. GridLayoutManager extends LinearLayoutManager, so the first check gets the
     * visible range in both layouts. Any other layout manager leaves the range at 0 to 0.
     */
    public void updateProgress(BinderFile file) {
        ProgressBar progress = null;
        if (recyclerView != null && filesAdapter != null) {
            int position = filesAdapter.getPosition(file);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int firstVisible = 0;
            int lastVisible;
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                firstVisible = manager.findFirstVisibleItemPosition();
                lastVisible = manager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                LinearLayoutManager manager = (GridLayoutManager) layoutManager;
                firstVisible = manager.findFirstVisibleItemPosition();
                lastVisible = manager.findLastVisibleItemPosition();
            } else {
                lastVisible = 0;
            }
            // A position outside the visible range has no bound holder, so nothing is touched.
            if (position >= firstVisible && position <= lastVisible) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof FileViewHolder) {
                    progress = ((FileViewHolder) holder).progressBar;
                }
            }
        }
        if (progress != null) {
            // The bar's tag holds the FileItem it was bound for. The progress is set only when
            // that item wraps this very file instance, so a recycled holder now showing another
            // file is left alone. The int cast drops any fraction.
            BaseEntity entity = ((FileItem) progress.getTag()).getEntity();
            if (entity instanceof BinderFile && entity == file) {
                progress.setProgress((int) file.getUploadProgress());
            }
        }
    }

    /**
     * Needs a network connection. Stores the file in pendingSignFile, copies this fragment's
     * arguments and adds the file and the binder VO to them. It then starts SignFileFragment for a
     * result with request code 125, the code onActivityResult checks.
     */
    @Override
    public void onSignClick(int position) {
        if (!ViewUtils.isNetworkConnected(getContext())) {
            return;
        }
        if (filesAdapter == null) return;
        final FileItem item = filesAdapter.getFileItem(position);
        if (item == null) return;
        pendingSignFile = (SignatureFile) item.getEntity();
        fileName = ContactNameUtil.getDisplayName(pendingSignFile.getFileName());
        Bundle args = new Bundle(getArguments());
        args.putParcelable(KEY_SIGN_FILE, pendingSignFile);
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(binder);
        args.putParcelable(KEY_BINDER_OBJECT_VO, Parcels.wrap(vo));
        DimensionUtils.startActivityForResult(getHostActivity(), FilesFragment.this,
                125, Navigator.getContainerId(8),
                SignFileFragment.class.getName(), args);
    }

    /**
     * Needs a network connection. Starts the initials screen in MXSignActivity with only the
     * binder VO and the file's ids, using the application context, and no result comes back here.
     */
    @Override
    public void onInitialsClick(int position) {
        if (!ViewUtils.isNetworkConnected(getContext())) {
            return;
        }
        if (filesAdapter == null) return;
        final FileItem item = filesAdapter.getFileItem(position);
        if (item == null) return;
        pendingSignFile = (SignatureFile) item.getEntity();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setObjectId(pendingSignFile.getObjectId());
        binderFileVO.setItemId(pendingSignFile.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_BINDER_OBJECT_VO, Parcels.wrap(binderObjectVO));
        bundle.putParcelable(KEY_BINDER_FILE_VO, Parcels.wrap(binderFileVO));
        DimensionUtils.startActivityWithFragment(AppResources.getAppContext(),
                MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle);
    }

    @Override
    public void onViewModeClick(View view, int position, long id) {
        toggleViewMode();
    }

    /**
     * Only file entities can have their upload cancelled; folders are ignored.
     */
    @Override
    public void onCancelUploadClick(View view, int position, long id) {
        if (filesAdapter == null) return;
        FileItem fileItem = filesAdapter.getFileItem(position);
        if (fileItem == null) return;
        BaseEntity entity = fileItem.getEntity();
        if (entity instanceof BinderFile) {
            showCancelUploadDialog((BinderFile) entity);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showRetryError() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when it handled back: first by closing an open add panel, otherwise by going to
     * the parent folder when inside one. At the root with the panel closed it returns false, so
     * the host handles back.
     */
    public boolean onBackPressed() {
        if (addPageContainer != null && addPageContainer.getVisibility() == View.VISIBLE) {
            hideSelectionPanel();
            return true;
        }
        if (this.presenter != null && ((FilesPresenterBase) this.presenter).getCurrentFolder() != null) {
            backToParentFolder();
            return true;
        }
        return false;
    }

    @Override
    public void onDialogShown(BinderDialog dialog) {
        hideDialogKeyboard(dialog);
    }

    /**
     * Hides the count, makes rows non-selectable, clears the presenter's selection and shows the
     * normal toolbar. It is also called after a multi-delete and after a copy or move succeeds.
     */
    @Override
    public void exitSelectionMode() {
        inSelectionMode = false;
        selectedNumView.setVisibility(View.GONE);
        if (filesAdapter != null) {
            filesAdapter.setEditable(false);
        }
        if (this.presenter != null) {
            this.presenter.clearSelection();
        }
        switchPanel(0);
    }

    @Override
    public void onSelectionChanged(View view, int position, long id, boolean selected) {
        updateSelectionUi();
    }

    /**
     * Headers, footers and folders can never be selected; only file rows can.
     */
    @Override
    public boolean isItemSelectable(RecyclerView adapterView, int position, long id) {
        if (filesAdapter == null) return false;
        FileItem item = filesAdapter.getFileItem(position);
        if (item == null) return false;
        if (item.isHeader() || item.isFooter() || item.isFolder()) {
            return false;
        }
        return true;
    }

    /**
     * Assumes the view exists, because addFileButton and viewFlipper are used without null checks.
     */
    @Override
    public void setPanelVisible(boolean visible) {
        addFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        viewFlipper.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Supplies each dialog's content by tag: a folder-name box, a to-do box with mentions, or a
     * single-line rename box filled from defaultText with all its text selected. In each, the
     * positive button is enabled only while the trimmed text is non-empty, so a name made only of
     * spaces cannot be confirmed. Other tags get null.
     */
    @Override
    public View getView(final BinderDialog dialog) {
        String tag = (String) dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
            final EditText editText = view.findViewById(R.id.editText);
            editText.setHint(R.string.Enter_Folder_Name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null || s.toString().trim().length() <= 0) {
                        dialog.setPositiveEnabled(false);
                    } else {
                        dialog.setPositiveEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        }
        if ("create_todo_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_auto_mention_edit, null);
            AutoMentionedTextView editText = view.findViewById(R.id.editText);
            // Mention suggestions come from the shared mentionAdapter, which onMembersUpdated
            // keeps filled. Typing a query narrows it, and cancelling clears the query.
            editText.setAdapter(mentionAdapter);
            editText.setOnAutoMentionedListener(new AutoMentionedTextView.Listener() {
                @Override
                public void onMentionQuery(CharSequence query) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setQuery(query.toString());
                    }
                }

                @Override
                public void onMentionCancel() {
                    if (mentionAdapter != null) {
                        MentionUtils.clearMentionQuery(mentionAdapter);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() <= 0) {
                        dialog.setPositiveEnabled(false);
                    } else {
                        dialog.setPositiveEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            return view;
        }
        if ("rename_file_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
            final EditText editText = view.findViewById(R.id.editText);
            editText.setSingleLine();
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null || s.toString().trim().length() <= 0) {
                        dialog.setPositiveEnabled(false);
                    } else {
                        dialog.setPositiveEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            String defaultText = dialog.getArguments().getString("defaultText");
            editText.setText(defaultText);
            editText.selectAll();
            return view;
        }
        return null;
    }

    @Override
    public void onMembersUpdated(List<Creator> members) {
        MentionUtils.updateMembers(mentionAdapter, members);
    }

    @Override
    public void onMentionsUpdated(List<Mention> mentions) {
        MentionUtils.updateMentions(mentionAdapter, mentions);
    }

    /**
     * The path string is parsed as a URI and opened with the given MIME type, then the file is
     * marked as opened.
     */
    @Override
    public void openFile(String fileName, String mimeType, BinderFile binderFile) {
        FileActions.openFile(getHostActivity(), Uri.parse(fileName.toString()), mimeType);
        FileBridge.markOpened(binderFile);
    }

    @Override
    public void onAddFileFinished() {
        hideSelectionPanel();
    }

    @Override
    public void onPagesLoaded(List<Page> pages) {

    }

    /**
     * The add button is re-evaluated only while the add panel is closed, because the open panel
     * keeps it hidden. The adapter then redraws with the new edit flag.
     */
    @Override
    public void onEditPermissionChanged() {
        if (addPageContainer.getVisibility() == View.GONE) {
            addFileButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
        }
        if (filesAdapter != null) {
            boolean editable = false;
            if (presenter != null) {
                editable = presenter.isEditable();
            }
            filesAdapter.setEditEnabled(editable);
            filesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFolderMoved(BinderFolder oldFolder, BinderFolder newFolder) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Names the deleted file by whatever fileName last held.
     */
    @Override
    public void onFileDeleted() {
        String message = getString(R.string.file_has_deleted, fileName);
        MXAlertDialog.showAlert(getContext(), message, R.string.OK, new MXAlertDialog.Callback() {
            @Override
            public void onOk() {

            }
        });
    }

    @Override
    public void onFolderNotEmpty() {
        String message = getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it);
        MXAlertDialog.showAlert(getContext(), message, R.string.OK, new MXAlertDialog.Callback() {
            @Override
            public void onOk() {
            }
        });
    }

    /**
     * Sets the edit flag before setData, so rows are bound with it. Select then shows only if the
     * presenter is missing or not read-only, and at least one file, not just folders, arrived.
     */
    @Override
    public void onFilesLoaded(List<BinderFolder> folders, List<BinderFile> files, boolean allFolders, boolean allFiles, long max) {
        boolean editable = false;
        if (filesAdapter != null) {
            if (this.presenter != null) {
                editable = this.presenter.isEditable();
            }
            filesAdapter.setEditEnabled(editable);
            filesAdapter.setData(folders, files, allFolders, allFiles, max);
            if (this.presenter == null || !this.presenter.isReadOnly()) {
                editable = true;
            } else {
                editable = false;
            }
            selectButton.setVisibility(!editable ||
                    files == null || files.size() == 0  ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * An OK result from the signing screen means a decline. Its KEY_DECLINE_REASON extra and
     * pendingSignFile go to declineSignature.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 125 && resultCode == Activity.RESULT_OK) {
            String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
            if (presenter != null) {
                presenter.declineSignature(pendingSignFile, declineReason);
            }
        }
    }

    /**
     * Routes every control wired in onViewCreated by view id. The back container and the folder
     * name both go up one folder, and the sort label and its arrow both open the sort menu.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.btn_cancel) {
            exitSelectionMode();
        } else if (viewId == R.id.btn_file_delete) {
            onDeleteClick();
        } else if (viewId == R.id.btn_back_to_parent) {
            backToParentFolder();
        } else if (viewId == R.id.btn_file_move) {
            // show move or copy menu
            showMoveCopyMenu(view);
        } else if (viewId == R.id.btn_file_share) {
            shareSelectedFiles();
        } else if (viewId == R.id.btn_folder_name) {
            backToParentFolder();
        } else if (viewId == R.id.btn_select) {
            onSelectClick();
        } else if (viewId == R.id.btn_select_all) {
            onSelectAllClick(view);
        } else if (viewId == R.id.btn_add_file) {
            onAddFileClick();
        } else if (viewId == R.id.btn_close_panel) {
            hideSelectionPanel();
        } else if (viewId == R.id.iv_view_mode) {
            toggleViewMode();
        } else if (viewId == R.id.tv_sort_type
                || viewId == R.id.iv_sort_dropdown) {
            showSortMenu(view);
        }
    }

    @Override
    public void onClickNegative(BinderDialog dialog) {
        super.onClickNegative(dialog);
        hideDialogKeyboard(dialog);
    }

    /**
     * Carries out the confirmed action for each dialog tag. Dialogs with an edit box read its text
     * from the dialog's view and hide the keyboard afterwards. Delete and rename rebuild the
     * entity from the ids in the arguments, not from the adapter.
     */
    @Override
    public void onClickPositive(final BinderDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            final EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String folderName = editText.getText().toString();
            // Empty or blank folder names are dropped without a message.
            if (!TextUtils.isEmpty(folderName) && !TextUtils.isEmpty(folderName.trim()) && this.presenter != null) {
                this.presenter.createFolder(folderName);
            }
            DimensionUtils.hideKeyboard(getHostActivity(), editText);
        } else if ("create_todo_dlg".equals(tag)) {
            final EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            final String name = editText.getText().toString();
            if (name.trim().length() > 0) {
                if (this.presenter != null) {
                    List<Mention> mentions = mentionAdapter.getMentions();
                    mentions = MentionUtils.filterMentions(name, mentions);
                    // Once the to-do exists, the file or page in entity is rebuilt from its ids
                    // and attached to it. A failure is only logged.
                    presenter.createTodo(name, mentions, new ResultCallback<TodoItem>() {
                        @Override
                        public void onCompleted(TodoItem todo) {
                            DimensionUtils.showMessage(getHostActivity(), R.string.New_To_Do_added);
                            if (presenter != null && todo != null) {
                                Object fileVO = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                                if (fileVO instanceof BinderFileVO) {
                                    List<BaseEntity> files = new ArrayList<>();
                                    BinderFile file = new BinderFile();
                                    BinderFileVO vo = (BinderFileVO) fileVO;
                                    file.setId(vo.getItemId());
                                    file.setObjectId(vo.getObjectId());
                                    files.add(file);
                                    presenter.attachToTodo(todo, files);
                                } else if (fileVO instanceof BinderPageVO) {
                                    List<BaseEntity> pages = new ArrayList<>();
                                    Page page = new Page();
                                    BinderPageVO vo = (BinderPageVO) fileVO;
                                    page.setId(vo.getItemId());
                                    page.setObjectId(vo.getObjectId());
                                    pages.add(page);
                                    presenter.attachToTodo(todo, pages);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "addTodoItem(), errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }
            DimensionUtils.hideKeyboard(getHostActivity(), editText);
        } else if ("delete_file_dlg".equals(tag)) {
            if (this.presenter != null) {
                // A single item travels under entity and a multi-selection under files; only the
                // files case leaves selection mode.
                if (dialog.getArguments().containsKey("entity")) {
                    Object fileVO = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (fileVO instanceof BinderFileVO) {
                        BinderFileVO vo = (BinderFileVO) fileVO;
                        if (vo.isSignFile()) {
                            // A signature file whose rebuilt status is 30 gets the retry toast and
                            // is not deleted. The same check guards rename below.
                            if (vo.toSignatureFile().getStatus() == 30) {
                                showRetryError();
                                return;
                            }
                            this.presenter.deleteFiles(Arrays.asList(new BinderFile[]{vo.toSignatureFile()}));
                        } else {
                            this.presenter.deleteFiles(Arrays.asList(new BinderFile[]{vo.toBinderFile()}));
                        }
                    } else if (fileVO instanceof BinderFolderVO) {
                        BinderFolder folder = new BinderFolder();
                        BinderFolderVO vo = (BinderFolderVO) fileVO;
                        folder.setId(vo.getItemId());
                        folder.setObjectId(vo.getObjectId());
                        this.presenter.deleteFolder(folder);
                    }
                } else if (dialog.getArguments().containsKey("files")) {
                    Object files = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (files instanceof ArrayList) {
                        ArrayList list = (ArrayList) files;
                        List<BinderFile> wrapFiles = new ArrayList<>();
                        for (Object f : list) {
                            BinderFileVO vo = (BinderFileVO) f;
                            if (vo.isSignFile()) {
                                wrapFiles.add(vo.toSignatureFile());
                            } else {
                                wrapFiles.add(vo.toBinderFile());
                            }
                        }
                        this.presenter.deleteFiles(wrapFiles);
                    }
                    exitSelectionMode();
                }
            }
        } else if ("rename_file_dlg".equals(tag)) {
            final EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            final String newName = editText.getText().toString();
            if (newName.trim().length() > 0 && this.presenter != null) {
                Object fileVO = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                if (fileVO instanceof BinderFileVO) {
                    BinderFileVO vo = (BinderFileVO) fileVO;
                    if (vo.isSignFile()) {
                        if (vo.toSignatureFile().getStatus() == 30) {
                            showRetryError();
                            return;
                        }
                        this.presenter.renameFile(vo.toSignatureFile(), newName);
                    } else {
                        this.presenter.renameFile(vo.toBinderFile(), newName);
                    }
                } else if (fileVO instanceof BinderFolderVO) {
                    BinderFolder binderFolder = new BinderFolder();
                    BinderFolderVO vo = (BinderFolderVO) fileVO;
                    binderFolder.setId(vo.getItemId());
                    binderFolder.setObjectId(vo.getObjectId());
                    this.presenter.renameFolder(binderFolder, newName);
                }
            }
            DimensionUtils.hideKeyboard(getHostActivity(), editText);
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (this.presenter != null) {
                Bundle arguments = dialog.getArguments();
                String fileObjectId = arguments.getString("objectId");
                String fileId = arguments.getString("itemId");
                BinderFile file = new BinderFile();
                file.setObjectId(fileObjectId);
                file.setId(fileId);
                this.presenter.cancelUpload(file);
            }
        }
    }

    /**
     * State is restored before super.onCreate. The binder comes from binder_id when present,
     * otherwise from UserBinderVO; without either, no presenter or chat controller is set. The
     * mention adapter is always created, and the fragment registers on the EventBus, which
     * onDestroy undoes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        StateSaver.restoreInstanceState(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            String binderId = super.getArguments().getString("binder_id");
            if (!TextUtils.isEmpty(binderId)) {
                binder = new ChatClient2();
                binder.setObjectId(binderId);
            } else {
                UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                if (vo != null) {
                    Binder userBinder = vo.toUserBinder();
                    binder = new ChatClient2();
                    binder.setObjectId(userBinder.getBinderId());
                }
            }
            if (binder != null) {
                this.presenter = new FilesPresenterImpl();
                this.presenter.init(binder);
                // chatConfig stays null when no controller is registered under this binder id, and
                // the permission checks then fall back to their defaults.
                chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getUserBinder().getBinderId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getChatConfig();
                }
            }
        }
        mentionAdapter = new MentionAdapter<>(getHostActivity(), new ArrayList<>());
        mentionAdapter.setBinder(binder);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(R.layout.fragment_files, container, false);
        return this.mRootView;
    }

    /**
     * Releases what onCreate and onViewCreated set up: the adapter observer, the presenter, the
     * shared ShareManager state and the EventBus registration.
     */
    @Override
    public void onDestroy() {
        if (filesAdapter != null) {
            filesAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (this.presenter != null) {
            this.presenter.cleanup();
            this.presenter = null;
        }
        ShareManager.getInstance().reset();
        uploadingDialog = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Detaches the presenter from the view but keeps it, so onViewCreated can attach it to a new
     * view.
     */
    @Override
    public void onDestroyView() {
        if (this.presenter != null) {
            this.presenter.onViewDestroy();
        }
        super.unregisterForContextMenu(sortTypeView);
        super.onDestroyView();
    }

    /**
     * Handles the move/copy popup: 0 moves and 1 copies the selected files, and copy skips an
     * empty selection. It always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 0:
                if (filesAdapter != null) {
                    onMenuMoveFiles(filesAdapter.getSelectedFiles());
                }
                break;
            case 1:
                List<BinderFile> files = getSelectedFiles();
                if (files != null && !files.isEmpty()) {
                    copyFiles(files);
                }
        }
        return false;
    }

    /**
     * StateSaver.saveInstanceState runs after the base state is saved; onCreate and onViewCreated
     * restore from it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        StateSaver.saveInstanceState(this, savedInstanceState);
    }

    /**
     * Finds and wires all views, restores the sort before building the adapter, and creates or
     * recovers the add-page child fragment. It then attaches the presenter and opens a folder if
     * one is pending. The parent fragment must implement AddPageFragment.Listener, because both
     * branches cast it to one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModeButton = view.findViewById(R.id.iv_view_mode);
        viewModeButton.setOnClickListener(this);

        sortTypeView = view.findViewById(R.id.tv_sort_type);
        sortTypeView.setOnClickListener(this);

        listHeaderView = view.findViewById(R.id.layout_list_header);
        // The saved sort is loaded before the label and before setSort on the adapter, so both
        // show the restored choice.
        loadSortPreference();
        // init label
        updateSortLabel();
        super.registerForContextMenu(sortTypeView);

        sortDropdownView = view.findViewById(R.id.iv_sort_dropdown);
        sortDropdownView.setOnClickListener(this);

        slideInAnim = AnimationUtils.loadAnimation(getHostActivity(),
                R.anim.slidein_from_left);
        slideOutAnim = AnimationUtils.loadAnimation(getHostActivity(),
                R.anim.slideout_to_left);
        fadeInAnim = AnimationUtils.loadAnimation(getHostActivity(),
                R.anim.abc_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getHostActivity(),
                R.anim.abc_fade_out);

        emptyView = view.findViewById(R.id.files_empty);
        viewFlipper = view.findViewById(R.id.flipper02);
        // Runs before the adapter and the toolbar buttons exist, so updateSelectionUi skips its
        // adapter block and its null-checked buttons.
        switchPanel(0);
        addPageContainer = view.findViewById(R.id.add_page_container);
        addPageContainer.setVisibility(View.GONE);
        folderContainer = view.findViewById(R.id.btn_back_to_parent);
        folderContainer.setOnClickListener(this);
        folderNameView = view.findViewById(R.id.btn_folder_name);
        folderNameView.setOnClickListener(this);

        progressBar = view.findViewById(R.id.pb_binder_loading);

        itemDecoration = new FileItemDecoration(null);
        itemDecoration.setListener(this);

        recyclerView = view.findViewById(R.id.recyclerView);
        filesAdapter = new FileSortOptions(this, this, ChatClientUtils.isInternalBinder(binder));
        filesAdapter.setSort(mSortType, mOrdering);
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        filesAdapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setAdapter(filesAdapter);
        // A fresh start reads the saved mode, with tiles as the default; a restore takes it from
        // the saved state.
        if (savedInstanceState == null) {
            mLastViewMode = AppPreferences.getInt("file_view_mode", 1);
        } else {
            StateSaver.restoreInstanceState(this, savedInstanceState);
        }
        // The child fragment is added only on a fresh start. After recreation, the restored
        // instance is found in its container and given the listener again.
        if (savedInstanceState == null && addPageFragment == null) {
            addPageFragment = AddPageFragment.newInstance((AddPageFragment.Listener) getParentFragment(), binder.getUserBinder().getBinderId(), false);

            final Bundle args = addPageFragment.getArguments();
            args.putString("REQUEST_FROM", "FILES");

            FragmentHelper.addFragment(getChildFragmentManager(), addPageFragment, args, R.id.add_page_container);
        } else {
            addPageFragment = (AddPageFragment) FragmentHelper.findFragment(getChildFragmentManager(), R.id.add_page_container);
            if (addPageFragment != null) {
                addPageFragment.setListener((AddPageFragment.Listener) getParentFragment());
            }
        }
        // add file button
        addFileButton = view.findViewById(R.id.btn_add_file);
        addFileButton.setText(AppResources.getFormattedString(R.string.add_format, getString(R.string.Add)));
        addFileButton.setOnClickListener(this);

        emptyTitleView = view.findViewById(R.id.tv_empty_title);
        selectButton = view.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);
        closePanelButton = view.findViewById(R.id.btn_close_panel);
        closePanelButton.setOnClickListener(this);

        selectAllButton = view.findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        deleteButton = view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);
        moveButton = view.findViewById(R.id.btn_file_move);
        moveButton.setOnClickListener(this);
        shareButton = view.findViewById(R.id.btn_file_share);
        shareButton.setOnClickListener(this);

        selectedNumView = view.findViewById(R.id.file_selected_num);

        boolean enabled = presenter != null ? presenter.isShareEnabled() : false;

        if (chatConfig != null && enabled) {
            chatConfig.isShareFileEnabled();
        }
        // the share action stays hidden
        shareButton.setVisibility(View.GONE);

        // update view from presenter
        if (this.presenter != null) {
            this.presenter.onViewCreate(this);
        }

        // check argument to open folder
        if (mParcelable != null) {
            BinderFolderVO vo = Parcels.unwrap(mParcelable);
            openFolder(vo.toBinderFolder());
        } else if (savedInstanceState == null) {
            BinderFolder folder = getFolderFromArgs();
            Log.i(TAG, "onViewCreated: open folder={}", folder);
            if (folder != null) {
                openFolder(folder);
                postFolderEvent();
            }
        }
    }

    /**
     * Downloads pendingFile, with or without signatures, after permission request 20160 is
     * granted. The with-signatures path casts to SignatureFile, which holds because it is reached
     * only from showSaveSignDialog, shown only for signature files. Each callback passes its
     * result to the presenter and clears pendingFile.
     */
    public void showSignatureDialog(final boolean withSignatures) {
        if (pendingFile == null) {
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermission(activity, 20160, new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode) {
                if (withSignatures) {
                    FileActions.downloadSignedFile(getHostActivity(), (SharePresenter) presenter, (SignatureFile) pendingFile,
                            new FileActions.DownloadCallback() {
                        @Override
                        public void onFileReady(String path, ExportedFile exported) {
                            if (presenter != null) {
                                presenter.onFileDownloaded(path, exported, pendingFile);
                            }
                            pendingFile = null;
                        }

                        @Override
                        public void onPagesReady(String path, List<Page> pages, boolean merged) {
                            if (presenter != null) {
                                presenter.onPagesDownloaded(path, pages, merged);
                            }
                            pendingFile = null;
                        }
                    });
                } else {
                    FileActions.downloadFile(getHostActivity(), (SharePresenter) presenter, pendingFile, new FileActions.DownloadCallback() {
                        @Override
                        public void onFileReady(String path, ExportedFile exported) {
                            if (presenter != null) {
                                presenter.onFileDownloaded(path, exported, pendingFile);
                            }
                            pendingFile = null;
                        }

                        @Override
                        public void onPagesReady(String path, List<Page> pages, boolean merged) {
                            if (presenter != null) {
                                presenter.onPagesDownloaded(path, pages, merged);
                            }
                            pendingFile = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Every FolderEvent rebinds the fragment to the event's binder. A CREATE_FOLDER event with a
     * non-empty name then creates that folder through the new presenter.
     */
    @Subscribe
    public void processEvents(FolderEvent event) {
        switchBinder(event.getUserBinder());
        if (event.getType() == FolderEvent.Type.CREATE_FOLDER && this.presenter != null && !TextUtils.isEmpty(event.getFolderName())) {
            this.presenter.createFolder(event.getFolderName());
        }
    }

}
