/*
 * Detail screen for one file, backed by the CopyFeedPresenter that createPresenter returns. A long
 * press builds a context menu in group 20 with the item IDs 1002, 1004, 1005, 1006 and 1007, and
 * handleContextItem dispatches them to delete, copy, share, download and copy-address actions.
 * Sharing runs through the presenter: bindItem resolves the file's URL and calls back openFile,
 * which hands the file to the shared SharePresenter when the presenter cannot handle the URL
 * itself. Deletion is confirmed in a dialog whose arguments hold the file's IDs, and
 * onDialogDismissed reads them back to delete the file.
 */
package files;

import parcel.ParcelHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;

import app.action.AbsFlowDetailsFragment;
import app.action.BaseFilePresenter;
import app.core2.ApplicationDelegate;
import app.files.PageElementsSource;
import app.folder.select.SelectFolderFragment;
import app.image.ActivityLogUtil;
import app.image.DownloadHelper;
import app.image.FileListUtils;
import app.image.PageHelper;
import app.image.BinderUtil;
import app.binder.share.SharePresenter;
import app.collab.MepCoreManager;
import app.model.Activity2;
import app.model.Board;
import app.model.BinderPage;
import app.model.File2;
import app.model.SignatureFile;
import app.prinorio.PrinoRioFragment;
import app.config.FeatureFlags;
import meet.config.MeetFeatureConfig;

import java.util.List;

public class FileDetailsFragment extends AbsFlowDetailsFragment<BaseFilePresenter, File2, Comment>
        implements FileDetailsView, Comment.ItemClickListener, View.OnClickListener {
    public static final String TAG = "c";
    /**
     * App bar found in onViewsReady. It is null before then, which showEmptyState and onResume
     * check for.
     */
    private View appBarLayout;

    /**
     * Only starts the presenter's load of the file. The share options appear later, from openFile.
     */
    private void shareFile() {
        if (presenter != null) {
            presenter.bindItem(flowItem);
        }
    }

    /**
     * The IDs match the items added in onCreateFeedContextMenu. Item 1007 copies the location of
     * the file's first page, or passes null when the file has no pages.
     */
    private void handleContextItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002:
                confirmDelete();
                break;
            case 1004:
                copyToBinder();
                break;
            case 1005:
                shareFile();
                break;
            case 1006:
                requestDownload();
                break;
            case 1007:
                List<BinderPage> pages = ((File2) flowItem).getPages();
                BinderPage fp = pages != null && !pages.isEmpty() ? pages.get(0) : null;
                PageHelper.copyLocation(fp);
                break;
        }
    }

    /**
     * Opens the binder or folder picker for a copy. action_id 119 and action_module 4 are the
     * values CopyFeedPresenter.handleCopyEvent requires, so both sides must change together.
     */
    private void copyToBinder() {
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binder2.getUserBoard().getBoardId());
        bundle.putString("action_type", "action_copy_feed_resource");
        bundle.putInt("action_id", 119);
        bundle.putInt("action_module", 4);
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        // The current binder is offered as a target only when the user has permission.
        bundle.putBoolean("show_current_binder", hasPermission());
        final Bundle args = super.getArguments();
        // Forwards the UserBinderVO parcelable from this fragment's own arguments.
        bundle.putParcelable("UserBinderVO", args.getParcelable("UserBinderVO"));
        // With a presenter and a board manager that allows file copy, the picker starts at binder
        // selection. Otherwise arg_jump_to_select_folder_fragment sends it straight to folder
        // selection.
        if (presenter != null && MepCoreManager.getInstance().getBoardManager() != null && MepCoreManager.getInstance().getBoardManager().isFileCopyEnabled()) {
            UIDeviceHelper.startStackActivityWithTag(getHostActivity(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIDeviceHelper.startStackActivityWithTag(getHostActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
        }
    }

    /**
     * The deletion rule is in FileListUtils. finishTime is the earliest finish time derived from
     * chatSettings.
     */
    private boolean canDelete(long finishTime) {
        return FileListUtils.isDeletable(flowItem, finishTime);
    }

    /**
     * The dialog keeps only the file's item and object IDs, wrapped as a BinderFileVO in its
     * arguments, for onDialogDismissed to read back.
     */
    private void confirmDelete() {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(getHostActivity());
        final String title = ApplicationDelegate.getString2(R.string.Dlg_title_delete_file);
        final String message = ApplicationDelegate.getString2(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // With a null flowItem the dialog is still shown but has no arguments, so its dismissal
        // deletes nothing.
        final File2 file = (File2) flowItem;
        if (file != null) {
            final Bundle bundle = new Bundle();
            EntityVO entity = new BinderFileVO();
            entity.setItemId(file.getId());
            entity.setObjectId(file.getObjectId());
            bundle.putParcelable("entity", ParcelHelper.ParcelUtils.wrap(entity));
            builder.setArguments(bundle);
        }
        AlertDialogFragment dialog = builder.build();
        super.showDialog2(dialog, "delete_file_dlg");
    }

    /**
     * Asks for permission with request code 20160 and continues in downloadFile. Without a host
     * activity, nothing happens.
     */
    private void requestDownload() {
        FragmentActivity context = getHostActivity();
        if (context == null) {
            return;
        }
        permissionHelper.requestByCode(context, 20160, this::downloadFile);
    }

    /**
     * A FileDetailsListener routes PDF and binder links from DownloadHelper back to the presenter.
     */
    private void downloadFile(int resultCode) {
        if (flowItem == null) {
            return;
        }
        FileDetailsListener listener = new FileDetailsListener(this);
        DownloadHelper.downloadItem(getHostActivity(), presenter, flowItem, listener);
    }

    /**
     * Sends toolbar navigation through the back-pressed dispatcher, so it acts like a system back
     * press.
     */
    private void onNavigateUp(View view) {
        if (null != getHostActivity()) {
            getHostActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * The app bar is shown only when base info is hidden, the user has permission and the
     * enable_todo_option flag is on. Without permission, for example, it becomes GONE. onResume
     * applies the same rule.
     */
    @Override
    public void showEmptyState() {
        super.showEmptyState();
        if (appBarLayout != null && !shouldShowBaseInfo()) {
            appBarLayout.setVisibility(hasPermission() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Downloads the resolved URL under the given name and logs a download activity for the file.
     */
    @Override
    public void onFileSelected(String url, String name, File2 file) {
        DownloadHelper.downloadUri(getHostActivity(), Uri.parse(url), name);
        ActivityLogUtil.logFileDownloaded(file);
    }

    /**
     * A missing board manager counts as allowing links and ACL edits, but Share also needs a
     * presenter. Copy address needs a non-empty location address on the first page, and Download
     * needs that address to be empty, so the two items never appear together.
     */
    @Override
    protected void onCreateFeedContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        List<BinderPage> pages = ((File2) flowItem).getPages();
        BinderPage fp = pages != null && !pages.isEmpty() ? pages.get(0) : null;
        final String locName = PageHelper.getLocationAddress(fp);
        if (!TextUtils.isEmpty(locName)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }
        final boolean canManageLinks = MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager.getInstance().getBoardManager().canManageLinks() : true;
        if (canManageLinks) {
            menu.add(20, 1004, 0, getString(R.string.Copy_to));
        }
        final boolean shareable = presenter != null && (MepCoreManager.getInstance().getBoardManager() == null || MepCoreManager.getInstance().getBoardManager().isShareAllowed());
        if (shareable) {
            menu.add(20, 1005, 0, getString(R.string.Share));
        }
        final boolean canEditAcl = MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager.getInstance().getBoardManager().canEditAcl() : true;
        if (MeetFeatureConfig.canDownloadFile() && TextUtils.isEmpty(locName) && canEditAcl) {
            menu.add(20, 1006, 0, getString(R.string.Download));
        }
        long finishTime = BinderUtil.getEarliestFinishTime(chatSettings);
        // Delete needs permission and a file that is deletable given the earliest finish time.
        if (hasPermission() && canDelete(finishTime)) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
    }

    /**
     * Called back once the file's URL is resolved. If the presenter handles the URL itself,
     * nothing else happens. Otherwise the shared SharePresenter has its old tasks cancelled and is
     * pointed at this presenter, activity and file before it shows share options.
     */
    @Override
    public void openFile(File2 file, String url, String name, String type) {
        if (presenter != null && !presenter.canHandleUrl(url, name, type)) {
            SharePresenter.getInstance().cancelTasks();
            SharePresenter.getInstance().setSession(presenter);
            SharePresenter.getInstance().setActivity(getHostActivity());
            SharePresenter.getInstance().setTarget(file);
            // Signature files are shown with the public-link flag false and mode 2. Other files
            // get mode 3 and the flag from FileListUtils.isPublicLinkAllowed.
            if (file instanceof SignatureFile) {
                SharePresenter.getInstance().showShareOptions(true, false, url, 2);
            } else {
                final boolean hasRight = FileListUtils.isPublicLinkAllowed(presenter, file);
                SharePresenter.getInstance().showShareOptions(true, hasRight, url, 3);
            }
        }
    }

    @Override
    public void onPageSelected2(int code, String message) {}

    /**
     * Page counterpart of openFile. The flag is true when the page has elements, which requires
     * the presenter to implement PageElementsSource or the cast throws.
     */
    @Override
    public void onRequestSent(BinderPage fp, String url, String name, String type) {
        if (presenter != null && !presenter.canHandleUrl(url, name, type)) {
            SharePresenter.getInstance().cancelTasks();
            SharePresenter.getInstance().setSession(presenter);
            SharePresenter.getInstance().setActivity(getHostActivity());
            SharePresenter.getInstance().setTarget(fp);
            BinderPage page = fp;
            boolean hasRight = !((PageElementsSource) presenter).getPageElements(page).isEmpty();
            SharePresenter.getInstance().showShareOptions(true, hasRight, url, 1);
        }
    }

    /**
     * Only group-20 items are dispatched here. The base class's result is returned for every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 20) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Detaching and nulling the presenter makes the presenter null checks in later callbacks,
     * including FileDetailsListener's, skip their work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
    }

    /**
     * The presenter is destroyed along with the view but kept in the field until onDestroy
     * detaches it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appBarLayout != null && !shouldShowBaseInfo()) {
            appBarLayout.setVisibility(hasPermission() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The presenter gets the first chance to handle the error, and the toast appears only when it
     * declines. With no presenter, nothing is shown.
     */
    @Override
    public void showError2(int errorCode, String message) {
        if (presenter != null && !presenter.handleError(errorCode, message)) {
            UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Inflates the file details layout into a Comment header that reports clicks to this fragment
     * and shows base info according to shouldShowBaseInfo.
     */
    @Override
    protected Comment createHeaderView() {
        final LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        final android.view.View v = inflater.inflate(R.layout.layout_file_details, null, false);
        Comment infoView = new Comment(getContext(), v, this);
        infoView.setBaseInfoVisible(shouldShowBaseInfo());
        infoView.setListener(this);
        return infoView;
    }

    /**
     * Same handling as showError2, with a toast about pages.
     */
    @Override
    public void onRequestFailed(int code, String message) {
        if (presenter != null && !presenter.handleError(code, message)) {
            UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * The app bar starts visible, and onResume or showEmptyState may hide it afterwards.
     */
    @Override
    protected void onViewsReady() {
        appBarLayout = findViewInLayout(R.id.app_bar_layout);
        appBarLayout.setVisibility(View.VISIBLE);
        toolbar = (MaterialToolbar) findViewInLayout(R.id.toolbar_flow_detail);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
    }

    /**
     * Opens the page view for the file on a Board whose object ID is the flow data's type. A null
     * activity does nothing.
     */
    @Override
    public void onItemClicked(View v, Activity2 activity, File2 file) {
        if (activity != null) {
            Board board = new Board();
            board.setObjectId(flowData.getType());
            Navigator.navigateToPageView2(getContext(), board, file);
        }
    }

    /**
     * Only the delete dialog is handled here, and every other dialog goes to the base class. The
     * File2 rebuilt from the stored IDs carries nothing else.
     */
    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_file_dlg".equals(tag)) {
            final Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                Parcelable p = bundle.getParcelable("entity");
                Object obj = ParcelHelper.ParcelUtils.unwrap(p);
                if (obj instanceof BinderFileVO) {
                    File2 file = new File2();
                    final BinderFileVO entity = (BinderFileVO) obj;
                    file.setId(entity.getItemId());
                    file.setObjectId(entity.getObjectId());
                    if (presenter != null) {
                        presenter.deleteFile(file);
                    }
                }
            }
        } else {
            super.onDialogDismissed(dialog);
        }
    }

    @Override
    protected BaseFilePresenter createPresenter() {
        return new CopyFeedPresenter();
    }
}
