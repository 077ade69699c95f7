/*
 * Shows a binder page's details and comment feed, and drives the page's context menu, sharing and
 * deletion through a BaseFilePresenter created as BinderPagePresenter. Menu items are built in
 * onCreateFeedContextMenu under group 20 and routed by onContextItemSelected to handleMenuItem.
 * Comment edits store selectedFeed in handleExtraMenu, and sendEditedMessage or sendMessage read
 * it afterwards. Deletion goes through a confirmation dialog whose extras carry the file ids back
 * to onDialogDismissed. The presenter field is nulled in onDestroy, and callbacks that may arrive
 * later, such as DetailsCallback's, test it first.
 */
package app.binder.page;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;

import app.core2.ApplicationDelegate;

import app.action.AbsFlowDetailsFragment;
import app.action.BaseFilePresenter;

import app.files.PageElementsSource;

import app.model.Activity2;
import app.model.Board;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;

import app.image.ActivityLogUtil;
import app.image.DownloadHelper;
import app.image.FileListUtils;
import app.image.FileUtils;
import app.image.PageHelper;
import app.image.BinderUtil;
import app.image.ToastUtil;

import app.collab.AclManager;
import app.collab.MepCoreManager;

import app.binder.share.SharePresenter;

import app.feed.model.DecoratedFeed;

import app.folder.select.SelectFolderFragment;
import app.prinorio.PrinoRioFragment;

import app.config.FeatureFlags;

import files.FileDetailsView;

import meet.config.MeetFeatureConfig;

import parcel.ParcelUtils;

public class FileDetailsFragment extends AbsFlowDetailsFragment<BaseFilePresenter, BinderPage, PageItemViewHolder> implements FileDetailsView, PageItemViewHolder.PageClickListener, View.OnClickListener {
    public static final String TAG = files.FileDetailsFragment.class.getSimpleName();
    /**
     * Found in onViewsReady and null until then, which is why showEmptyState and onResume test it
     * before changing its visibility.
     */
    private View appBarLayout;

    /**
     * Hands the toolbar's up press to the activity's back dispatcher, so up behaves like back;
     * does nothing when the fragment is detached.
     */
    private void onNavigateUpClick(View paramView) {
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onCopyClick() {
        if (presenter != null) {
            ((BaseFilePresenter)presenter).bindItem(flowItem);
        }
    }

    /**
     * Acts on the items built in onCreateFeedContextMenu and ignores any other id. Item 1007
     * copies the page's location address and is only added when that address is non-empty.
     */
    private void handleMenuItem(MenuItem paramMenuItem) {
        switch (paramMenuItem.getItemId()) {
            case 1002:  // id_delete
                confirmDelete();
                break;
            case 1004:  // id_copy
                openCopyToBinder();
                break;
            case 1005:  // id_share
                onCopyClick();
                break;
            case 1006:  // id_download
                requestDownload();
                break;
            case 1007:
                PageHelper.copyLocation(flowItem);
                break;
        }
    }

    /**
     * Opens a picker in a stacked activity to copy this page elsewhere. When a presenter exists
     * and the board manager reports file copy enabled, the binder picker opens. Otherwise the
     * folder picker opens, with the flag telling it to jump straight to folder selection. The
     * current binder is offered as a target only when hasPermission() holds, and this fragment's
     * own UserBinderVO argument is passed on.
     */
    private void openCopyToBinder() {
        Bundle localBundle = new Bundle();
        localBundle.putString("sourceBoardId", binder2.getUserBoard().getBoardId());
        localBundle.putString("action_type", "action_copy_feed_resource");
        localBundle.putInt("action_id", 119);
        localBundle.putInt("action_module", 3);
        localBundle.putBoolean("only_show_folders", true);
        localBundle.putBoolean("show_create_binder", FeatureFlags.getInstance().getBoolean(R.bool.enable_create_binder));
        localBundle.putBoolean("show_current_binder", hasPermission());
        localBundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if ((presenter != null) && MepCoreManager.getInstance().getBoardManager() != null && MepCoreManager.getInstance().getBoardManager().isFileCopyEnabled()) {
            UIDeviceHelper.startStackActivityWithTag(getActivity(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), localBundle, "select_binder_fragment");
        } else {
            localBundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDeviceHelper.startStackActivityWithTag(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), localBundle, "SelectFolderFragment");
        }
    }

    /**
     * Decides delete rights in order. Without permission the answer is no. If the presenter
     * restricts deletion to the owner, only an owner or admin may delete. Otherwise deletion is
     * allowed only when the page's file exists and its creator is the current user; a missing file
     * or creator gives false.
     */
    private boolean canDelete() {
        if (!hasPermission()) {
            return false;
        }
        if ((presenter != null) && (((BaseFilePresenter)presenter).isRestrictedToOwner())) {
            return presenter.isOwnerOrAdmin();
        }
        File2 file2 = flowItem.getFile();
        if (file2 == null) {
            return false;
        }
        BoardUserGroup creator = file2.getCreator();
        if (creator != null) {
            boolean bool = creator.isMyself2();
            if (bool) {
                return true;
            }
        }

        return false;
    }

    /**
     * A limit of -1 means no time limit. Otherwise the milliseconds elapsed since the page was
     * created must not exceed the limit. For example, a limit of 600000 allows deletion of a page
     * created 300000 ms ago but not one created 700000 ms ago.
     */
    private boolean isDeleteAllowed(long time) {
        return (time == -1L) || (System.currentTimeMillis() - flowItem.getCreatedTime() <= time);
    }

    /**
     * Stores the file's id and object id in the dialog's extras as a BinderFileVO, so
     * onDialogDismissed can rebuild the file from the dialog alone. This fragment listens to both
     * buttons, and onDialogDismissed recognises the dialog by the tag delete_file_dlg.
     */
    private void confirmDelete() {
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
        String title = ApplicationDelegate.getString2(R.string.Dlg_title_delete_file);
        String message = ApplicationDelegate.getString2(R.string.Msg_delete_file);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(R.string.Delete, this);
        dlgBuilder.setNegativeButton(R.string.Cancel, this);
        EntityBase file = flowItem.getFile();
        if (file != null) {
            Bundle bundle = new Bundle();
            EntityVO entity = new BinderFileVO();
            entity.setItemId(file.getId());
            entity.setObjectId(file.getObjectId());
            bundle.putParcelable("entity", ParcelUtils.wrap(entity));
            dlgBuilder.setExtras(bundle);
        }

        super.showDialog2(dlgBuilder.create(), "delete_file_dlg");
    }

    /**
     * Requests the needed permission through permissionHelper with this request code and hands the
     * result code to downloadFile. Skipped when the fragment is not attached to an activity.
     */
    private void requestDownload() {
        final FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        permissionHelper.requestByCode(act, 20160, code ->
            FileDetailsFragment.this.downloadFile(code)
        );
    }

    /**
     * Download results come back through a DetailsCallback bound to this fragment, which forwards
     * them to the presenter only if the presenter still exists.
     */
    private void downloadFile(int errorCode) {
        if (flowItem == null) {
            return;
        }

        DownloadHelper.downloadPage(getActivity(), presenter, flowItem, new DetailsCallback(this));
    }

    /**
     * Navigation gets the clicked page and a Board carrying only the binder's object id from
     * flowData. A click with no activity item does nothing.
     */
    @Override
    public void onPageClick(View v, Activity2 activityItem, BinderPage clickedPage) {
        if (activityItem != null) {
            Board board = new Board();
            board.setObjectId(flowData.getBinderId());
            Navigator.navigateToPageView2(getContext(), board, clickedPage);
        }
    }

    @Override
    public void showEmptyState() {
        super.showEmptyState();
        if (appBarLayout != null) {
            if (!shouldShowBaseInfo()) {
                appBarLayout.setVisibility(hasPermission() && FeatureFlags.getInstance().getBoolean(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Sends the text as an update to selectedFeed, which handleExtraMenu set when editing began,
     * then clears it. The cast relies on createPresenter supplying a BinderPagePresenter.
     */
    public void sendMessage(String message) {
        ((BinderPagePresenter)presenter).updateComment3(selectedFeed, message, null);
        selectedFeed = null;
    }

    /**
     * Opens the downloaded file by its path and MIME type, then logs the download for the given
     * file.
     */
    @Override
    public void onFileSelected(String path, String mimeType, File2 file) {
        DownloadHelper.downloadUri(getActivity(), Uri.parse(path), mimeType);
        ActivityLogUtil.logFileDownloaded(file);
    }

    /**
     * Every item goes in group 20 so that onContextItemSelected routes it to handleMenuItem. A
     * missing board manager counts as allowing links, sharing and ACL editing. Download needs all
     * of: a supported page type, MeetFeatureConfig allowing downloads, no location address, and
     * edit rights. Delete needs canDelete and the time window given by the chat settings' earliest
     * finish time.
     */
    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        BinderPage page = flowItem;
        boolean supported = PageHelper.isSupportedType(page);
        final String address = PageHelper.getLocationAddress(page);
        if (!TextUtils.isEmpty(address)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }

        AclManager acl = MepCoreManager.getInstance().getBoardManager();
        boolean aclCanManageLinks = acl != null ? MepCoreManager.getInstance().getBoardManager().canManageLinks() : true;

        if (aclCanManageLinks) {
            menu.add(20, 1004, 0, getString(R.string.Copy_to));
        }

        boolean canEditAcl = MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager.getInstance().getBoardManager().canEditAcl() : true;

        if ((presenter != null) && (acl == null || acl.isShareAllowed()) && canEditAcl) {
            menu.add(20, 1005, 0, getString(R.string.Share));
        }

        if (supported && MeetFeatureConfig.canDownloadFile() && TextUtils.isEmpty(address) && canEditAcl) {
            menu.add(20, 1006, 0, getString(R.string.Download));
        }

        long earliest = BinderUtil.getEarliestFinishTime(chatSettings);
        if (canDelete() && isDeleteAllowed(earliest)) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
     }

    /**
     * Handles items on a comment. 1017 copies the comment's display name. 1018 records the feed
     * and the comment and sets pendingMode 4 before startEditing, so the later send knows what to
     * update. 1019 deletes the comment, asking for confirmation only when the show-delete-message
     * flag is on.
     */
    @Override
    protected void handleExtraMenu(MenuItem item, DecoratedFeed decoratedFeed) {
        Feed comment = decoratedFeed.getFeed().getPageComment();

        switch (item.getItemId()) {
            case 1017:
                String text = FileUtils.getDisplayName(comment);
                ToastUtil.copyText(getActivity(), text);
                break;
            case 1018:
                selectedFeed = decoratedFeed.getFeed();
                editingItem = comment;
                pendingMode = 4;
                startEditing();
                break;
            case 1019:
                if (FeatureFlags.getInstance().getBoolean(R.bool.enable_show_delete_message)) {
                    confirmDeleteMessage(decoratedFeed.getFeed());
                } else {
                    deleteFeed(decoratedFeed.getFeed());
                }
                break;
        }
    }

    /**
     * Does nothing without an input box. A feed of type 102 uses the base edit. Any other type is
     * sent as a comment update through sendMessage, which depends on selectedFeed having been set
     * by the edit item.
     */
    @Override
    protected void sendEditedMessage() {
        if (messageInput == null) {
            return;
        }

        if (selectedFeed.getFeedType() == 102) {
            super.sendEditedMessage();
            return;
        }

        sendMessage(messageInput.getText().toString());
    }

    /**
     * The shared SharePresenter takes over only when the presenter cannot open the URL itself.
     * Because that instance is shared, its pending tasks are cancelled and its session, activity
     * and target are reset before the options are shown. Signature files are offered no annotation
     * option; other files pass whether the file has annotations.
     */
    @Override
    public void openFile(File2 file, String appKey, String host, String path) {
        if (presenter != null)
            if (!((BaseFilePresenter)presenter).canHandleUrl(appKey, host, path)) {
                SharePresenter.getInstance().cancelTasks();
                SharePresenter.getInstance().setSession(presenter);
                SharePresenter.getInstance().setActivity(getActivity());
                SharePresenter.getInstance().setTarget(file);
                if (file instanceof SignatureFile) {
                    SharePresenter.getInstance().showShareOptions(true, false, appKey, 2);
                } else {
                    SharePresenter.getInstance().showShareOptions(true, FileListUtils.hasAnnotations((BaseFilePresenter) presenter, file), appKey, 3);
                }
            }
    }

    @Override
    public void onPageSelected2(int position, String title) {}

    /**
     * Same share hand-off for a page. The annotation option is offered when the presenter, read as
     * a PageElementsSource, lists any elements for the clicked page.
     */
    @Override
    public void onRequestSent(BinderPage clickedPage, String appKey, String host, String path) {
        if ((presenter != null) && (!((BaseFilePresenter)presenter).canHandleUrl(appKey, host, path))) {
            SharePresenter.getInstance().cancelTasks();
            SharePresenter.getInstance().setSession(presenter);
            SharePresenter.getInstance().setActivity(getActivity());
            SharePresenter.getInstance().setTarget(clickedPage);
            boolean flag1 = !((PageElementsSource) presenter).getPageElements(clickedPage).isEmpty();
            SharePresenter.getInstance().showShareOptions(true, flag1, appKey, 1);
        }
    }

    /**
     * Feeds of type 102 go to the base deletion; any other feed is removed as a page comment by
     * the presenter.
     */
    @Override
    protected void deleteFeed(Feed2 feed) {
        if (feed.getFeedType() == 102) {
            super.deleteFeed(feed);
        } else {
            ((BinderPagePresenter)presenter).deleteComment3(feed);
        }
    }

    /**
     * Only group 20 items are acted on here, but the base class is always called as well and its
     * result returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == 20) {
            handleMenuItem(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Detaches and drops the presenter, after which callbacks that test presenter skip their work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (presenter != null) {
            ((BaseFilePresenter)presenter).detachView();
            presenter = null;
        }
    }

    /**
     * A fragment's view is destroyed before onDestroy, so the presenter is destroyed here before
     * it is detached and cleared there.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (presenter != null) {
            ((BaseFilePresenter)presenter).destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (appBarLayout != null) {
            if (!shouldShowBaseInfo()) {
                appBarLayout.setVisibility(hasPermission() && FeatureFlags.getInstance().getBoolean(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows a toast only when the presenter declines to handle the error; with no presenter,
     * nothing is shown.
     */
    @Override
    public void showError2(int errorCode, String message) {
        if (presenter != null)
            if (!((BaseFilePresenter)presenter).handleError(errorCode, message)) {
                UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
    }

    /**
     * Same as showError2, but with the pages-not-ready message.
     */
    @Override
    public void onRequestFailed(int errorCode, String message) {
        if (presenter != null) {
            if (!((BaseFilePresenter)presenter).handleError(errorCode, message)) {
                UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    /**
     * The app bar starts visible, and onResume or showEmptyState may hide it later. Toolbar
     * navigation is wired to onNavigateUpClick.
     */
    @Override
    protected void onViewsReady() {
        appBarLayout = findViewInLayout(R.id.app_bar_layout);
        appBarLayout.setVisibility(View.VISIBLE);

        FileDetailsFragment self = this;
        toolbar = (MaterialToolbar) findViewInLayout(R.id.toolbar_flow_detail);
        toolbar.setNavigationOnClickListener(view ->
            self.onNavigateUpClick(view)
        );
    }

    /**
     * Inflated without a parent. The header is hidden unless shouldShowBaseInfo holds, and this
     * fragment receives both its page clicks and its view clicks.
     */
    @Override
    protected PageItemViewHolder createHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.layout_file_details, null, false);
        PageItemViewHolder holder = new PageItemViewHolder(getContext(), view, this);
        holder.setVisible(this.shouldShowBaseInfo());
        holder.setClickListener(this);
        return holder;
    }

    /**
     * For the delete dialog, rebuilds a File2 from the ids stored by confirmDelete and asks the
     * presenter to delete it. Arguments that hold no BinderFileVO do nothing, and any other dialog
     * goes to the base class.
     */
    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                Object obj =  ParcelUtils.unwrap(bundle.getParcelable("entity"));
                if (obj instanceof BinderFileVO) {
                    File2 file = new File2();
                    EntityVO entity = (BinderFileVO) obj;
                    file.setId(entity.getItemId());
                    file.setObjectId(entity.getObjectId());
                    if (presenter != null) {
                        ((BaseFilePresenter)presenter).deleteFile(file);
                    }
                }
            }
        } else {
            super.onDialogDismissed(dialog);
        }
    }

    /**
     * Supplies the BinderPagePresenter that sendMessage and deleteFeed cast to for comment updates
     * and deletion.
     */
    @Override
    protected BaseFilePresenter createPresenter() {
        return new BinderPagePresenter();
    }
}
