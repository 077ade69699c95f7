/*
 * Shows a paged list of files gathered across channels, with an optional dismissible banner on
 * top, a load-more footer, an empty state and a creator filter chosen on a separate screen. The
 * presenter pushes each page into showFilesList, which refills FileAdapter. Scrolling onto the
 * footer posts loadMoreRunnable, and some load errors are retried after one second through the
 * shared Handler. Tapping a row first resolves the file through a BinderLoadPresenter behind a
 * cancellable spinner, then opens the page viewer or shows a dialog. The reloadOnResume flag
 * decides whether onResume refreshes the list, and contextMenuPosition, captured on long press,
 * tells the context menu which file it acts on.
 */
package app.overview;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.request.RequestOptions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mvp.MxFragment;
import app.core2.ApplicationDelegate;
import app.util.StringUtils;
import app.binder.SearchService;
import app.binder.ResultCallback2;
import app.binder.share.SharePresenter;
import app.collab.MepCoreManager;
import app.files.PageElementsSource;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.FileListUtils;
import app.image.ImePadding;
import app.image.PageHelper;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.UserNames;
import app.model.Board;
import app.model.BinderPage;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.prinorio.PrinoRioFragment;
import app.util2.CoreFileUtils;
import meet.config.MeetFeatureConfig;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the OverviewFilesView of a FileListPresenter built in onCreate. The presenter is
 * attached in onViewCreated and is destroyed and detached in onDestroyView.
 */
public class FileListFragment extends MxFragment implements OverviewFilesView {

    /**
     * Progress overlay that ensureFloatView shows and hideFloatingView hides.
     */
    private View progressGroup;
    /**
     * Shown in place of filesList when showFilesList receives an empty list.
     */
    private View emptyGroup;
    private ImageView emptyIllustration;
    private TextView emptyTitle;
    private TextView emptySubtitle;
    private RecyclerView filesList;
    /**
     * Lives in the options menu's action view, so it stays null until onCreateOptionsMenu runs;
     * showFilesList checks for that.
     */
    private Button filterButton;

    /**
     * Set once in onCreate. It is also cast to PageElementsSource when sharing, which
     * FileListPresenter implements.
     */
    private OverviewFilterView presenter;
    /**
     * The one file lookup started by openFile. cancelPendingTask cleans it up and clears it, so a
     * new tap or cancelling the spinner drops the old lookup.
     */
    private BinderLoadPresenter pendingTask;
    private FileAdapter adapter;
    /**
     * Starts true so the first onResume loads, and each reload clears it. Opening the filter
     * screen also clears it, because that screen's result drives the load instead. Opening a file
     * sets it again, so the list refreshes when the user comes back.
     */
    private boolean reloadOnResume = true;
    /**
     * Adapter position of the last long-pressed row, or -1 before any long press. It counts the
     * banner row, so readers subtract one while the banner is shown.
     */
    private int contextMenuPosition = -1;
    /**
     * Bound to the looper of the thread that constructs the fragment. Lifecycle and filter changes
     * remove both runnables before starting new work, so a stale retry cannot run against a new
     * state.
     */
    private final Handler handler = new Handler();

    /**
     * Posted by the scroll listener, and one second after a failed page by showLoadMoreError.
     */
    private final Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.loadMore();
        }
    };

    /**
     * Posted one second after a load error with code 3000 that arrives while the network is
     * connected.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.loadSelectedFiles();
        }
    };

    /**
     * The order matches the presenter's filter indexes: 0 for files created by the user and 1 for
     * files created by others. That index comes back as selected_index in onActivityResult.
     */
    private static final int[] createdByLabels = new int[]{
            R.string.Created_By_You,
            R.string.Created_By_Others
    };

    /**
     * Holds the views of one file row. Rows are long-clickable so that the list's context menu can
     * open on them.
     */
    private static class FileViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatImageView preview;
        private final AppCompatImageView typeIcon;
        private final TextView binderName;
        private final TextView fileName;
        private final TextView info;
        private final View divider;

        public FileViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.overview_file_item_preview);
            typeIcon = itemView.findViewById(R.id.overview_file_item_type);
            binderName = itemView.findViewById(R.id.overview_file_item_binder_name);
            fileName = itemView.findViewById(R.id.overview_file_item_file_name);
            info = itemView.findViewById(R.id.overview_file_item_info);
            divider = itemView.findViewById(R.id.overview_file_item_divider);
            itemView.setLongClickable(true);
        }
    }

    /**
     * Holds only the close button, which onBindViewHolder wires to onBannerClose.
     */
    private static class BannerViewHolder extends RecyclerView.ViewHolder {

        private final View closeButton;

        public BannerViewHolder(View itemView) {
            super(itemView);
            closeButton = itemView.findViewById(R.id.file_banner_close);
        }
    }

    /**
     * Footer row with no bound data. Once it becomes fully visible, the scroll listener posts
     * loadMore.
     */
    private static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Positions are laid out as an optional banner at 0, then one row per entry of files, then a
     * footer when hasMore is set. Example: 5 files with the banner and hasMore give a count of 7,
     * with files at positions 1 to 5 and the footer at 6.
     */
    private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * showFilesList replaces this list as a whole. It is indexed with an offset of one while
         * showBanner is set.
         */
        private List<SearchService.SearchItem> files = new ArrayList<>();
        /**
         * Decided in showFilesList from the filter and a stored preference; onBannerClose turns it
         * off.
         */
        private boolean showBanner = false;
        /**
         * Adds the footer row when true.
         */
        private boolean hasMore = false;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Each layout is inflated without attaching it to the parent, because RecyclerView
            // adds the view itself.
            if (viewType == 0) {
                return new BannerViewHolder(inflater.inflate(R.layout.layout_overview_files_banner, parent, false));
            } else if (viewType == 2) {
                return new LoadMoreViewHolder(inflater.inflate(R.layout.mep_timeline_filter_load_more, parent, false));
            } else {
                return new FileViewHolder(inflater.inflate(R.layout.item_overview_file, parent, false));
            }
        }

        private void onItemClick(SearchService.SearchItem item, View v) {
            FileListFragment.this.openFile(item);
        }

        /**
         * Hides the banner at once and stores false under show_overview_files_banner, so
         * showFilesList keeps it hidden later. The preference is written only while an activity is
         * attached. A full refresh is needed because every file row moves up one position.
         */
        private void onBannerClose(View v) {
            FragmentActivity context = FileListFragment.this.getActivity();
            showBanner = false;
            if (context != null) {
                SharedPrefsUtil.put(context, "show_overview_files_banner", Boolean.FALSE);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FileViewHolder) {
                FileViewHolder fileVH = (FileViewHolder) holder;
                SearchService.SearchItem item;
                // With the banner at position 0, file rows are offset by one, so position 3 reads
                // files[2].
                if (showBanner) {
                    item = files.get(position - 1);
                } else {
                    item = files.get(position);
                }
                File2 file = (File2) item.toEntity();
                bindThumbnail(fileVH, file);
                fileVH.binderName.setText(getString(R.string.in_x, BinderUtil.getChannelDisplayName(item.getInnerBoard())));
                fileVH.fileName.setText(file.getName());
                fileVH.info.setText(DateFormatUtils.formatRelativeDay(file.getCreatedTime()) + " • " + app.image.UserNames.getFallbackUserName(file.getCreator()));
                // Only the last adapter position drops its divider. When a footer is present, the
                // footer holds that position, so the last file row keeps its divider.
                fileVH.divider.setVisibility(position >= getItemCount() - 1 ? View.GONE : View.VISIBLE);
                // The listener captures this bind's item. A recycled holder gets a new listener
                // with its new item on each bind.
                fileVH.itemView.setOnClickListener(v -> FileListFragment.FileAdapter.this.onItemClick(item, v));
                // The long-pressed row is remembered for the context menu, which then opens as usual.
                fileVH.itemView.setOnLongClickListener(v -> {
                    // getAdapterPosition includes the banner row; the context menu handlers remove
                    // that offset.
                    contextMenuPosition = fileVH.getAdapterPosition();
                    return false;
                });
            } else if (holder instanceof BannerViewHolder) {
                ((BannerViewHolder) holder).closeButton.setOnClickListener(FileListFragment.FileAdapter.this::onBannerClose);
            }
        }

        // 0 is the banner row, 2 the load-more footer, 1 a file row.
        @Override
        public int getItemViewType(int position) {
            // Without the banner, position 0 falls through to a file row and position files.size()
            // is the footer. With the banner, position files.size() is the last file and
            // files.size()+1 is the footer.
            if (position == 0) {
                if (showBanner) {
                    return 0;
                }
            } else if (position == files.size()) {
                if (!showBanner) {
                    return 2;
                }
            } else if (position == files.size() + 1) {
                return 2;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            // The footer counts only when hasMore is set, and the banner only when showBanner is
            // set. Example: 4 files with neither gives 4.
            int count = files.size() + (hasMore ? 1 : 0);
            if (showBanner) {
                count++;
            }
            return count;
        }

        /**
         * Tags the preview with the file id before any load starts. An asynchronous thumbnail
         * callback then draws only if the recycled view still shows the same file.
         */
        private void bindThumbnail(FileViewHolder holder, File2 file) {
            if (holder.preview != null) {
                holder.preview.setTag(file.getId());
                BinderPage page = file.getPage();
                // With no page there is nothing to download, so loadThumbnail falls back to the
                // file-type icon at once. The tag check always passes here because the tag was
                // just set.
                if (page == null) {
                    if (file.getId().equals(holder.preview.getTag())) {
                        FileListFragment.this.loadThumbnail(holder.preview, null, file);
                    }
                } else {
                    // A missing thumbnail path is fetched first. Both completion and error then
                    // call loadThumbnail with whatever path the page now holds, and if that path
                    // is still empty loadThumbnail falls back to an icon or a drawable.
                    if (TextUtils.isEmpty(page.getThumbnailPath())) {
                        file.getPage().ensureThumbnailPath(new EntityBase.OnDownloadListener() {
                            @Override
                            public void onProgress(String id, long receivedBytes, long totalBytes) {
                            }

                            @Override
                            public void onComplete2(String path, String unused) {
                                if (file.getId().equals(holder.preview.getTag())) {
                                    FileListFragment.this.loadThumbnail(holder.preview, page.getThumbnailPath(), file);
                                }
                            }

                            @Override
                            public void onError10(String path, int state, String errorMessage) {
                                if (file.getId().equals(holder.preview.getTag())) {
                                    FileListFragment.this.loadThumbnail(holder.preview, page.getThumbnailPath(), file);
                                }
                            }
                        });
                    } else if (file.getId().equals(holder.preview.getTag())) {
                        FileListFragment.this.loadThumbnail(holder.preview, page.getThumbnailPath(), file);
                    }
                }
            }
            // The file-type badge is loaded on every bind, even when the row has no preview view.
            com.bumptech.glide.Glide.with(ApplicationDelegate.getContext())
                    .load(CoreFileUtils.getFileIconResource(file))
                    .transform(new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2)))
                    .into(holder.typeIcon);
        }

    }

    /**
     * Every image is center-cropped with rounded corners. Files without a page, and pages whose
     * type is not 0, get force-dark turned off and fall back to the icon for their file type.
     * Pages of type 0 allow force-dark and fall back to a drawable built from the page itself.
     */
    private void loadThumbnail(ImageView view, String thumbnailPath, File2 file) {
        RequestOptions options = new RequestOptions();
        options.transform(new CenterCrop(), new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_6)));
        BinderPage page = file.getPage();
        if (page == null || page.getPageType() != 0) {
            // setForceDarkAllowed exists only from Android Q (API 29).
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                view.setForceDarkAllowed(false);
            }
            com.bumptech.glide.Glide.with(ApplicationDelegate.getContext())
                    .load(TextUtils.isEmpty(thumbnailPath) ? Integer.valueOf(FileListUtils.getFileIconRes(FileListUtils.getFileType(file))) : thumbnailPath)
                    .apply(options).into(view);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                view.setForceDarkAllowed(true);
            }
            com.bumptech.glide.Glide.with(ApplicationDelegate.getContext())
                    .load(StringUtils.isNullOrEmpty(thumbnailPath) ? PageHelper.createPageDrawable(file.getPage()) : thumbnailPath)
                    .apply(options).into(view);
        }
    }

    /**
     * Decides whether the context menu offers Copy to.
     */
    private boolean canCopyFiles() {
        return MepCoreManager.getInstance().getBoardManager().isFileCopyEnabled();
    }

    /**
     * Decides whether the context menu offers Share; both settings must allow it.
     */
    private boolean canShareFiles() {
        return MepCoreManager.getInstance().getBoardManager().isFileShareEnabled()
                && MeetFeatureConfig.isDownloadAllowed();
    }

    /**
     * Does nothing when no lookup is pending, so the result callbacks, the spinner's cancel and a
     * new openFile can all call it.
     */
    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cleanup();
            pendingTask = null;
        }
    }

    private void onFilterClick(View v) {
        showFilterPicker();
    }
    private void onPendingDialogCancel(DialogInterface dialog) {
        cancelPendingTask();
    }

    /**
     * Retry button of the generic error dialog; it reloads the current filter's list.
     */
    private void onRetryLoad(DialogInterface dialog, int which) {
        presenter.loadSelectedFiles();
    }

    /**
     * Retry button of the no-internet dialog; it does the same reload as onRetryLoad.
     */
    private void onRetryConnect(DialogInterface dialog, int which) {
        presenter.loadSelectedFiles();
    }

    /**
     * Checks that the tapped file still exists by loading it by board id and sequence, then opens
     * it through openResolvedFile. A null entity shows the no-longer-exists dialog.
     */
    private void openFile(final SearchService.SearchItem item) {
        final File2 file = (File2) item.toEntity();
        final FragmentActivity context = getActivity();
        // Drops any earlier lookup so that only the latest tap owns pendingTask.
        cancelPendingTask();
        pendingTask = new BinderLoadPresenter(item.getBoardId(), "file",
                file.getSequence(), new ResultCallback2<EntityBase>() {
            @Override
            public void onResult(EntityBase entity) {
                // Each outcome clears pendingTask and dismisses the spinner before acting.
                FileListFragment.this.cancelPendingTask();
                ProgressHudManager.dismiss2();
                if (entity != null) {
                    FileListFragment.this.openResolvedFile(item);
                } else {
                    FileListFragment.this.showNoLongerExistsDialog();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                FileListFragment.this.cancelPendingTask();
                ProgressHudManager.dismiss2();
                // Codes other than 3000 offer a plain retry. Code 3000 offers a retry when the
                // device is online and the no-internet dialog when it is offline. Each retry runs
                // openFile again from the start.
                if (errorCode != 3000) {
                    FileListFragment.this.showErrorDialog((dialog, which) -> retryAfterError(item, dialog, which));
                } else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                    FileListFragment.this.showErrorDialog((dialog, which) -> retryAfterErrorConnected(item, dialog, which));
                } else {
                    FileListFragment.this.showNoInternetDialog((dialog, which) -> retryAfterNoInternet(item, dialog, which));
                }
            }

            private void retryAfterError(final SearchService.SearchItem item, DialogInterface dialog, int which) {
                FileListFragment.this.openFile(item);
            }

            private void retryAfterErrorConnected(final SearchService.SearchItem item, DialogInterface dialog, int which) {
                FileListFragment.this.openFile(item);
            }

            private void retryAfterNoInternet(final SearchService.SearchItem item, DialogInterface dialog, int which) {
                FileListFragment.this.openFile(item);
            }

        });
        // Cancelling the spinner drops the lookup through onPendingDialogCancel. pendingTask is
        // assigned before loadBinder runs, so the callbacks and the cancel handler always find it.
        if (context != null) {
            ProgressHudManager.showSpinnerWithListener(context, true, dialog -> FileListFragment.this.onPendingDialogCancel(dialog));
        }
        pendingTask.loadBinder();
    }

    /**
     * Opens the filter screen with request code 2021, passing the current index and
     * createdByLabels. The choice returns through onActivityResult, so reloadOnResume is cleared
     * to stop onResume from reloading the old filter on return.
     */
    private void showFilterPicker() {
        UIDeviceHelper.startStackActivityFromFragment(requireContext(), this, 2021,
                Navigator.getActivityClass(8),
                OverviewFilterFragment.class.getName(),
                OverviewFilterFragment.newArguments(R.string.Show_Files, presenter.getSelectedIndex(), createdByLabels));
        reloadOnResume = false;
    }

    /**
     * Skipped when the fragment has no activity. Dismiss only closes the dialog; Retry runs the
     * given listener.
     */
    private void showNoInternetDialog(DialogInterface.OnClickListener retryListener) {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.No_internet_connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, retryListener);
        builder.show();
    }

    /**
     * Skipped when the fragment has no activity. It has only a Dismiss button, so there is nothing
     * to retry.
     */
    private void showNoLongerExistsDialog() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.No_longer_exists)
                .setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    /**
     * Stamps the board id onto the file and, when present, onto its parent folder, then copies the
     * folder into a BinderFolderVO for the page viewer. For a file without a parent, folderVO
     * stays null. reloadOnResume is set so the list refreshes when the user returns.
     */
    private void openResolvedFile(SearchService.SearchItem item) {
        EntityBase file = (File2) item.toEntity();
        String objectId = item.getBoardId();
        Board board = new Board(objectId);
        file.setObjectId(objectId);
        Folder folder = ((File2) item.toEntity()).getParent();
        BinderFolderVO folderVO = null;
        if (folder != null) {
            folder.setObjectId(objectId);
            folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
        }
        com.belrazo.binder.ui.common.Navigator.navigateToPageViewInFolder(getActivity(), board,
                file, false, item.getFeedSequence(), folderVO);
        reloadOnResume = true;
    }

    /**
     * Skipped when the fragment has no activity; Retry runs the listener the caller passes.
     */
    private void showErrorDialog(DialogInterface.OnClickListener retryListener) {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, retryListener);
        builder.show();
    }

    /**
     * Error 3000 while online retries without a dialog: the progress overlay appears and
     * loadSelectedFiles runs again after one second. Any other code shows the retry dialog, and
     * 3000 while offline shows the no-internet dialog.
     */
    @Override
    public void showLoadError(int errorCode) {
        if (errorCode != 3000) {
            showErrorDialog((dialog, which) -> onRetryLoad(dialog, which));
        } else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
            ensureFloatView();
            handler.postDelayed(retryRunnable, 1000L);
        } else {
            showNoInternetDialog((dialog, which) -> onRetryConnect(dialog, which));
        }
    }

    /**
     * The presenter calls this with both cached and fetched pages, so every call resets the whole
     * list state.
     */
    @Override
    public void showFilesList(List<SearchService.SearchItem> files, boolean hasMore) {
        boolean hasFilter;
        if (files.isEmpty()) {
            // Under a creator filter, an empty list reads as no results and the filter button
            // stays enabled so the filter can be changed. With no filter, the button is disabled.
            hasFilter = presenter.getSelectedIndex() >= 0;
            filesList.setVisibility(View.GONE);
            emptyGroup.setVisibility(View.VISIBLE);
            if (filterButton != null) {
                filterButton.setEnabled(hasFilter);
            }

            emptyIllustration.setImageResource(R.drawable.ic_no_shared_files);
            if (hasFilter) {
                emptyTitle.setText(R.string.No_Results);
                emptySubtitle.setText(R.string.Change_your_Filters_settings_to_see_more_files);
            } else {
                emptyTitle.setText(R.string.No_Shared_Files);
                emptySubtitle.setText(R.string.Get_a_full_listing_of_all_files_shared_across_your_channels_here);
            }
        } else {
            emptyGroup.setVisibility(View.GONE);
            filesList.setVisibility(View.VISIBLE);
            if (filterButton != null) {
                filterButton.setEnabled(true);
            }

            // The adapter keeps the presenter's list object; nothing is copied here.
            adapter.files = files;
            adapter.hasMore = hasMore;
            // The banner only shows on the unfiltered list, unless the user closed it before.
            adapter.showBanner = presenter.getSelectedIndex() < 0;
            FragmentActivity context = getActivity();
            if (adapter.showBanner && context != null) {
                // The stored preference defaults to true, so the banner shows until the user
                // closes it.
                adapter.showBanner = (Boolean) SharedPrefsUtil.get(context,
                        "show_overview_files_banner", Boolean.TRUE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Retries loadMore after one second; removing the runnable first keeps at most one retry
     * queued.
     */
    @Override
    public void showLoadMoreError() {
        handler.removeCallbacks(loadMoreRunnable);
        handler.postDelayed(loadMoreRunnable, 1000L);
    }

    /**
     * Reached through the presenter's event subscription, and only while a root view exists.
     */
    @Override
    public void showSignatureCompleted() {
        if (rootView != null) {
            SnackbarUtils.showFromResource(rootView, R.string.Signature_of_this_document_completed, -1);
        }
    }

    @Override
    public void ensureFloatView() {
        progressGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFloatingView() {
        progressGroup.setVisibility(View.GONE);
    }

    /**
     * Only request code 2021, the filter screen, is handled here, and a cancelled pick keeps the
     * current filter. Missing data counts as -1, the all-files filter. Queued retries and
     * load-more posts are removed before setSelectedIndex loads the new filter, which it does only
     * if the index changed. An active creator filter labels the button with Filters_x and a count
     * of 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (2021 == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            int selection = -1;
            if (data != null) {
                selection = data.getIntExtra("selected_index", -1);
            }
            handler.removeCallbacks(retryRunnable);
            handler.removeCallbacks(loadMoreRunnable);
            presenter.setSelectedIndex(selection);
            String title = selection == -1 ? getString(R.string.Filters) : getString(R.string.Filters_x, 1);
            filterButton.setText(title);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles only group 123, under which onCreateContextMenu adds its items. The file is found
     * from contextMenuPosition with the same banner offset that onBindViewHolder uses.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        SearchService.SearchItem searchItem;
        if (adapter.showBanner) {
            searchItem = adapter.files.get(contextMenuPosition - 1);
        } else {
            searchItem = adapter.files.get(contextMenuPosition);
        }
        EntityBase file = searchItem.toEntity();
        switch (item.getItemId()) {
            // Copy to opens the binder picker, limited to folders. It passes the source board id
            // and a BinderFileVO that names the file by object id and item id; Parceler wraps the
            // VO so it can go into the Bundle.
            case 100 : {
                Bundle bundle = new Bundle();
                bundle.putString("sourceBoardId", searchItem.getBoardId());
                bundle.putBoolean("only_show_folders", true);
                bundle.putInt("action_module", 6);
                bundle.putString("action_type", "action_copy");
                bundle.putInt("action_id", 124);
                EntityVO entity = new BinderFileVO();
                entity.setObjectId(file.getObjectId());
                entity.setItemId(file.getId());
                bundle.putParcelable("entity", org.parceler.Parcels.wrap(entity));
                UIDeviceHelper.startStackActivityWithTag(getActivity(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), bundle, "select_binder_fragment");
                return true;
            }
            // Share first calls cancelTasks on the SharePresenter singleton to reset it. It then
            // gives it this activity, the file and the presenter as the page source, and shows the
            // options.
            case 200 : {
                SharePresenter.getInstance().cancelTasks();
                SharePresenter.getInstance().setActivity(getActivity());
                SharePresenter.getInstance().setTarget(file);
                SharePresenter.getInstance().setSession((PageElementsSource)presenter);
                SharePresenter.getInstance().showShareOptions(true, false, null, 0);
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * The adapter and presenter are built once per fragment instance, not once per view. The three
     * repositories back the all-files, created-by-you and created-by-others filters. setData(null)
     * registers the presenter on the event bus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileAdapter();
        presenter = new FileListPresenter(OverviewRepository.createAllFilesRepo(),
                OverviewRepository.createRepo(SearchService.AggregatedCriteria::createdByMeOnly, "YouCreatedFileRepo"),
                OverviewRepository.createRepo(SearchService.AggregatedCriteria::createdByOthersOnly, "OthersCreatedFileRepo"));
        presenter.setData(null);
    }

    /**
     * Each item is added only when its feature is enabled. The items use group 123 so
     * onContextItemSelected can tell them apart from other menus, and ids 100 and 200 choose the
     * action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SearchService.SearchItem searchItem;
        if (adapter.showBanner) {
            searchItem = adapter.files.get(contextMenuPosition - 1);
        } else {
            searchItem = adapter.files.get(contextMenuPosition);
        }
        if (canCopyFiles()) {
            menu.add(123, 100, 0, R.string.Copy_to);
        }

        if (canShareFiles()) {
            menu.add(123, 200, 0, R.string.Share);
        }

    }

    /**
     * Creates the filter button inside the menu's action view. Its label starts as Filters and
     * onActivityResult updates it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tonal_button, menu);
        View actionView = menu.findItem(R.id.menu_item_btn).getActionView();
        filterButton = actionView.findViewById(R.id.btn_menu);
        filterButton.setText(R.string.Filters);
        filterButton.setOnClickListener(v -> onFilterClick(v));
    }

    /**
     * rootView is set here and set again to the same view in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    /**
     * Stops the presenter and detaches it, so late callbacks find no view. It also removes queued
     * runnables so no retry runs after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
        presenter.detachView();
        handler.removeCallbacks(loadMoreRunnable);
        handler.removeCallbacks(retryRunnable);
    }

    /**
     * Reloads only when reloadOnResume is set, first removing queued retries so they do not race
     * the reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            handler.removeCallbacks(loadMoreRunnable);
            handler.removeCallbacks(retryRunnable);
            presenter.reload();
            reloadOnResume = false;
        }
    }

    /**
     * The presenter is attached last, after the list has its adapter, so the reload in the next
     * onResume has a view to fill.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setHasOptionsMenu(true);
        ImePadding.padBottomForIme(rootView);
        if (requireActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(R.string.Files);
        }
        rootView = view;
        progressGroup = view.findViewById(R.id.overview_progress_group);
        emptyGroup = view.findViewById(R.id.overview_empty_group);
        emptyIllustration = view.findViewById(R.id.overview_empty_illustration);
        emptyTitle = view.findViewById(R.id.overview_empty_title);
        emptySubtitle = view.findViewById(R.id.overview_empty_subtitle);
        filesList = view.findViewById(R.id.overview_files_list);

        filesList.setLayoutManager(new LinearLayoutManager(getContext()));
        filesList.setAdapter(adapter);
        filesList.setOnCreateContextMenuListener(this);
        filesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling has stopped; state 0 is RecyclerView.SCROLL_STATE_IDLE.
                if (newState != 0) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                // Loads the next page once the list is scrolled past its last file.
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Example with 10 files. Without the banner the footer sits at 10, so a last
                // visible position of 9 cancels and 10 loads. With the banner the last file is at
                // 10, which the second branch cancels, and the footer at 11 loads.
                if (lastCompletelyVisibleItemPosition < adapter.files.size()) {
                    handler.removeCallbacks(loadMoreRunnable);
                } else if (lastCompletelyVisibleItemPosition <= adapter.files.size() && adapter.showBanner) {
                    handler.removeCallbacks(loadMoreRunnable);
                } else {
                    handler.removeCallbacks(loadMoreRunnable);
                    handler.post(loadMoreRunnable);
                }
            }
        });
        presenter.attachView(this);
    }

}
