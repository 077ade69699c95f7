/*
 * Turns a list of search results into rows for an overview home screen, in one of two modes.
 * viewMode 1 shows up to six file rows, and viewMode 2 shows a header, up to four action rows and
 * a footer counting the rest. setItems copies the results into actionItems, rebuildRows turns them
 * into OverviewEntry rows in displayItems, and each entry's id picks the view type and layout.
 * Tapping a row starts a BinderLoadPresenter kept in pendingRequest under a spinner, and the
 * result either opens the item or shows a dialog. Only one such load is tracked, since each start
 * cancels the previous one.
 */
package app.overview;

import app.analytics.AnalyticsTracker;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.ResultCallback2;
import app.binder.SearchService;
import app.core2.ApplicationDelegate;
import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;
import app.image.BinderActionUtil;
import app.image.DateFormatUtils;
import app.image.FileListUtils;
import app.image.PageHelper;
import app.image.UserNames;
import app.image.WorkflowUtil;
import app.media.MediaUtils;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.Transaction;
import app.model.User;
import app.model.WorkflowRole;
import todo2.TodoDetailsFragment;
import app.util.StringUtils;
import app.util2.CoreFileUtils;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import org.parceler.Parcels;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.color.MaterialColors;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OverviewHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Maximum number of action rows in actions mode; with more items than this, exactly four are
     * shown and a footer counts the remainder.
     */
    private static final int DISPLAY_LIMIT = 4;
    /**
     * Selects the section rebuildRows builds: 1 for files, 2 for actions; any other value leaves
     * displayItems empty. onViewAllClick also acts only in mode 2.
     */
    private int viewMode;
    /**
     * The load started by the last row tap. All start methods and spinner-dismiss handlers share
     * it, and cancelPendingRequest cleans it up and nulls it so a new tap replaces rather than
     * stacks loads.
     */
    private BinderLoadPresenter pendingRequest;
    private Context context;
    /**
     * Set by a file long-press and exposed through getLongPressedItem; it keeps the last pressed
     * item until another long-press.
     */
    private SearchService.SearchItem longPressedItem;
    /**
     * The adapter's own copy of the items passed to setItems. Both modes read from it,
     * Collections.sort reorders it, and pickTopActions removes the items it picks, so after a
     * rebuild with more than four actions it no longer holds every item passed in.
     */
    private List<SearchService.SearchItem> actionItems = new ArrayList<>();
    /**
     * Rows actually shown; cleared and refilled on each rebuildRows, and its size is getItemCount.
     */
    private List<OverviewEntry> displayItems = new ArrayList<>();
    /**
     * Written by setSelectedPosition, including from a file long-press with the row's adapter
     * position.
     */
    private int selectedPosition;
    /**
     * Number of completed actions; read only when actionItems is empty in actions mode, to pick
     * between the intro row and the no-pending row plus a footer.
     */
    private int completedCount;
    /**
     * Puts your-turn items ahead of the rest. Because equal items compare as 0 and
     * Collections.sort is stable, the incoming order is kept within each group.
     */
    private Comparator<SearchService.SearchItem> itemComparator = (o1, o2) -> compareActions(o1, o2);

    public OverviewHomeAdapter(int viewMode, Context context) {
        this.viewMode = viewMode;
        this.context = context;
    }

    /**
     * The list is copied, so later sorting and removal touch only actionItems and not the caller's
     * list. A null list is treated as empty. For example, seven actions in mode 2 give a header,
     * four action rows and a footer for 3 more. notifyDataSetChanged then redraws every row, since
     * the row set may change completely.
     */
    public void setItems(List<SearchService.SearchItem> items, int completedCount) {
        actionItems.clear();
        if (items != null) {
            actionItems.addAll(items);
        }
        this.completedCount = completedCount;
        rebuildRows();
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public SearchService.SearchItem getLongPressedItem() {
        return longPressedItem;
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * The entry id doubles as the view type: 1 header, 3 empty text, 5 footer, 9 no pending
     * actions, 10 action, 11 file.
     */
    @Override
    public int getItemViewType(int position) {
        return displayItems.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class that onCreateViewHolder produced for this row's type.
        OverviewEntry overviewEntry = displayItems.get(position);

        if (holder instanceof HeaderViewHolder) {
            bindHeaderItem((HeaderViewHolder) holder, overviewEntry);
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footHolder = (FooterViewHolder) holder;

            // The footer title goes through Html.fromHtml, so the footer strings built by
            // addMoreFooter may carry markup.
            footHolder.messageText.setText(Html.fromHtml(overviewEntry.getTitle()));
        } else if (holder instanceof FileViewHolder) {
            bindFileItem((FileViewHolder) holder, overviewEntry);
        } else if (holder instanceof ActionViewHolder) {
            bindActionItem((ActionViewHolder) holder, overviewEntry);
        } else if (holder instanceof NoUncompletedViewHolder) {
            ((NoUncompletedViewHolder) holder).titleText.setText(overviewEntry.getTitle());
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).emptyText.setText(overviewEntry.getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Maps the same six type codes that rebuildRows emits to their layouts and holders.
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_item_empty, parent, false);
            return new EmptyViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_overview_home_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_overview_home_foot, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == 11) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_file_item, parent, false);
            return new FileViewHolder(view);
        } else if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_actions_content, parent, false);
            return new ActionViewHolder(view);
        } else if (viewType == 9) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_overview_home_no_uncompleted_item, parent, false);
            return new NoUncompletedViewHolder(view);
        }
        return null;
    }

    /**
     * Rows are rebuilt from scratch each time; there is no diffing, which is why setItems calls
     * notifyDataSetChanged afterwards.
     */
    private void rebuildRows() {
        displayItems.clear();
        if(viewMode== 1) {
            buildFilesSection();
        }else if(viewMode== 2) {
            buildActionsSection();
        }
    }

    private void buildActionsSection() {
        // The header row is added first, even when there are no actions, so the view-all button
        // stays reachable.
        displayItems.add(new OverviewEntry(1, null, ApplicationDelegate.getString(R.string.Actions)));

        if (actionItems.isEmpty()) {
            addEmptyActions();
            return;
        }

        // Negative or zero means every action fits. For example, 6 items give 2 hidden, and 3
        // items give -1 and take the else branch.
        int hiddenCount = actionItems.size() - DISPLAY_LIMIT;

        if (hiddenCount > 0) {
            // With at least five items, pickTopActions always returns exactly four, so get(i) up
            // to DISPLAY_LIMIT stays in range. The trailing true flag is passed for every row
            // here, because a footer follows them.
            List<SearchService.SearchItem> visibleItems = pickTopActions();
            for (int i = 0; i < DISPLAY_LIMIT; i++) {
                displayItems.add(new OverviewEntry(
                        10,
                        visibleItems.get(i),
                        "",
                        true));
            }

            // Show footer only when extra items are hidden
            addMoreFooter(
                    hiddenCount,
                    R.string.x_pending_actions,
                    R.plurals.x_more_pending_actions);
        } else {
            // All items fit, so they are sorted by your-turn status and shown in full. The flag is
            // false only for the last row, since no footer follows it.
            Collections.sort(actionItems,itemComparator);
            for (int i = 0; i < actionItems.size(); i++) {
                displayItems.add(new OverviewEntry(
                        10,
                        actionItems.get(i),
                        "",
                        i != actionItems.size() - 1));
            }
        }
    }
    /**
     * Re-evaluates BinderActionUtil for both sides on every comparison; only your-turn status
     * matters, and all other ordering comes from the stable sort.
     */
    private int compareActions(SearchService.SearchItem lhs, SearchService.SearchItem rhs) {
        boolean lhsYourTurn = isYourTurn(lhs.toEntity());
        boolean rhsYourTurn = isYourTurn(rhs.toEntity());

        if (lhsYourTurn == rhsYourTurn) {
            return 0;
        }

        return lhsYourTurn ? -1 : 1;
    }
    /**
     * Zero completed actions gives a single intro text row (type 3). Otherwise a no-pending row
     * (type 9) and a footer with the completed count are shown, e.g. completedCount 12 gives the
     * plural text for 12.
     */
    private void addEmptyActions() {
        if (completedCount == 0) {
            displayItems.add(new OverviewEntry(
                    3,
                    null,
                    ApplicationDelegate.getString(R.string.View_and_track_the_progress_of_all_your_actions_from_here)));
            return;
        }

        displayItems.add(new OverviewEntry(
                9,
                null,
                ApplicationDelegate.getString(R.string.No_pending_actions)));

        addMoreFooter(
                completedCount,
                R.string.x_completed_actions,
                R.plurals.x_completed_actions);
    }

    /**
     * Counts above 50 use the plain string with the literal "50+"; 50 and below use the plural
     * resource with the count as both quantity and format argument. So 50 shows the plural for 50,
     * and 51 shows "50+".
     */
    private void addMoreFooter(int count, int textResId, int pluralsResId) {
        if (count > 50) {
            displayItems.add(new OverviewEntry(
                    5,
                    null,
                    ApplicationDelegate.getFormattedString(textResId, "50+")));
            return;
        }

        displayItems.add(new OverviewEntry(
                5,
                null,
                ApplicationDelegate.getQuantityString(pluralsResId, count, count)));
    }

    /**
     * The files section has no header or footer: either one intro text row or up to six file rows
     * in list order, e.g. 10 files give 6 rows and 2 files give 2.
     */
    private void buildFilesSection() {
        if (actionItems.isEmpty()) {
            displayItems.add(new OverviewEntry(3, null, ApplicationDelegate.getString(R.string.Get_a_full_listing_of_all_files_shared_across_your_channels_here)));
            return;
        }

        int maxCount = Math.min(actionItems.size(), 6);
        for (int i = 0; i < maxCount; i++) {
            displayItems.add(new OverviewEntry(11, actionItems.get(i), ""));
        }
    }

    /**
     * Works in two passes. The first takes your-turn items in list order and removes them from
     * actionItems so the second pass cannot add them twice. The second fills the remaining slots
     * from what is left, in list order. For example, with A pending, B your turn, C pending, D
     * your turn, E pending and F your turn, the first pass takes B, D and F, and the second adds
     * A.
     */
    private List<SearchService.SearchItem> pickTopActions() {
        List<SearchService.SearchItem> visibleItems = new ArrayList<>();

        Iterator<SearchService.SearchItem> iterator = actionItems.iterator();
        while (iterator.hasNext()) {
            SearchService.SearchItem item = iterator.next();

            if (isYourTurnItem(item)) {
                visibleItems.add(item);
                iterator.remove();
            }

            // Checked after every item, added or not, so the scan stops as soon as four your-turn
            // items are found.
            if (visibleItems.size() == DISPLAY_LIMIT) {
                break;
            }
        }

        // Runs only when fewer than four your-turn items exist; the items removed above are no
        // longer in actionItems here.
        if (visibleItems.size() < DISPLAY_LIMIT) {
            for (SearchService.SearchItem item : actionItems) {
                visibleItems.add(item);

                if (visibleItems.size() == DISPLAY_LIMIT) {
                    break;
                }
            }
        }

        return visibleItems;
    }

    /**
     * Builds the people shown as avatars on an action row. A SignatureFile gives its editor and
     * each signee's actor. A Task2 gives its assignee. A Transaction gives its editor and each
     * visible step's assignee. Any other entity yields an empty list, which hides the cover view.
     */
    private List<User> collectActionFiles(EntityBase entityBase) {
        List<User> avatarList = new ArrayList<>();

        if (entityBase instanceof SignatureFile) {
            SignatureFile file = (SignatureFile) entityBase;
            BoardUserGroup creator = file.getEditor();
            if (creator != null) {
                avatarList.add(creator);
            }
            java.util.List<SigningTask> signs = file.getSignees();
            for (SigningTask sign : signs) {
                User account = sign.getActor();
                if (account != null) {
                    // A placeholder signee is replaced by the workflow role with its user id when
                    // the board's workflow has one; otherwise it, like a regular signee, is looked
                    // up through MediaUtils.findContactByName for this object.
                    if (account.isPlaceholder()) {
                        WorkflowRole mapped = WorkflowUtil.findVariable(entityBase.getObjectRef().getWorkflow(), account.getUserId());
                        if (mapped != null) {
                            avatarList.add(mapped);
                        } else {
                            account = MediaUtils.findContactByName(entityBase.getObjectId(), account);
                            avatarList.add(account);
                        }
                    } else {
                        account = MediaUtils.findContactByName(entityBase.getObjectId(), account);
                        avatarList.add(account);
                    }
                }
            }
        } else if (entityBase instanceof Task2) {
            Task2 task2 = (Task2) entityBase;
            BoardUserGroup assignee = task2.getAssignee();
            if (assignee != null) {
                // Placeholder assignees resolve to their workflow role when found and fall back to
                // the placeholder itself; unlike signees, no contact lookup is done.
                if (assignee.isPlaceholder()) {
                    WorkflowRole mapped = WorkflowUtil.findVariable(entityBase.getObjectRef().getWorkflow(), assignee.getUserId());
                    if (mapped != null) {
                        avatarList.add(mapped);
                    } else {
                        avatarList.add(assignee);
                    }
                } else {
                    avatarList.add(assignee);
                }
            }
        } else if (entityBase instanceof Transaction) {
            Transaction transaction = (Transaction) entityBase;
            BoardUserGroup creator = transaction.getEditor();
            if (creator != null) {
                avatarList.add(creator);
            }
            java.util.List<Transaction.Step> steps = transaction.getVisibleSteps();
            for (Transaction.Step step : steps) {
                BoardUserGroup account = step.getAssignee();
                if (account != null) {
                    // Same placeholder rule as for a task assignee, applied to each visible step.
                    if (account.isPlaceholder()) {
                        WorkflowRole mapped = WorkflowUtil.findVariable(entityBase.getObjectRef().getWorkflow(), account.getUserId());
                        if (mapped != null) {
                            avatarList.add(mapped);
                        } else {
                            avatarList.add(account);
                        }
                    } else {
                        avatarList.add(account);
                    }
                }
            }
        }

        return avatarList;
    }

    /**
     * Delegates to BinderActionUtil; the boxed result is unboxed wherever it is used as a boolean.
     */
    private Boolean isYourTurn(EntityBase entityBase) {
        return BinderActionUtil.isActionYourTurn(entityBase);
    }

    private void bindFileItem(FileViewHolder holder, OverviewEntry overviewEntry) {
        // File mode puts only file search results into rows, so the entity is cast to File2
        // without a check.
        File2 file = (File2) overviewEntry.getEntity().toEntity();

        holder.nameText.setText(file.getName());

        // The file id tag marks which file this recycled view currently shows, and asynchronous
        // loads compare against it before drawing.
        holder.typeIcon.setTag(file.getId());
        if (file.getId().equals(holder.typeIcon.getTag())) {
            Glide
                    .with(ApplicationDelegate.getContext())
                    .load(CoreFileUtils.getFileIconResource(file))
                    .transform(new RoundedCorners(ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_2)))
                    .into(holder.typeIcon);
        }

        // Tagged before any thumbnail work, so loadFileThumbnail and the download callback can
        // tell whether the view was rebound to another file meanwhile.
        holder.thumbnail.setTag(file.getId());

        // Three cases. With no first page, loading with an empty path gives the fallback icon.
        // With a page but no thumbnail path, the thumbnail is fetched first and drawn on
        // completion, and an error loads with null for the fallback. With an existing path, the
        // thumbnail is drawn at once.
        BinderPage page = file.getFirstPage();
        if (page != null) {
            if (StringUtils.isNullOrEmpty(page.getThumbnailPath())) {
                file.getFirstPage().ensureThumbnailPath(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgress(String id, long downloaded, long total) {

                    }

                    @Override
                    public void onComplete(String objectId, String localPath) {
                        // The download can finish after the holder was recycled, so the path is
                        // drawn only if the tag still names this file.
                        if (file.getId().equals(holder.thumbnail.getTag())) {
                            loadFileThumbnail(holder.thumbnail, page.getThumbnailPath(), file);
                        }
                    }

                    @Override
                    public void onError(String id, int errCode, String errMsg) {
                        loadFileThumbnail(holder.thumbnail, null, file);
                    }
                });
            } else {
                if (file.getId().equals(holder.thumbnail.getTag())) {
                    loadFileThumbnail(holder.thumbnail, page.getThumbnailPath(), file);
                }
            }
        } else {
            if (file.getId().equals(holder.thumbnail.getTag())) {
                loadFileThumbnail(holder.thumbnail, "", file);
            }
        }

        // Returning false from the long-click handler leaves the event unconsumed, so other
        // long-press handling on the view can still run after the item is recorded.
        holder.itemView.setOnLongClickListener(v -> onFileLongClick(overviewEntry, holder, v));
        holder.itemView.setOnClickListener(v -> onFileClick(overviewEntry, file, v));
    }

    /**
     * Gathers title, type label, creator, created time, due date and icon per entity type, then
     * hands them to bindActionViews. A task's due date comes from getTimestamp, a transaction's
     * from getExpirationDate. Entity types other than the three shown keep the empty defaults and
     * get no click listener here.
     */
    private void bindActionItem(ActionViewHolder holder, OverviewEntry overviewEntry) {
        if (overviewEntry.getEntity() == null) {
            return;
        }

        EntityBase entityBase = overviewEntry.getEntity().toEntity();
        long timestamp = 0;
        int typeIcon = 0;
        String title = "";
        String type = "";
        BoardUserGroup creator = null;
        long dueDate = 0;
        List<User> avatarList = collectActionFiles(entityBase);
        boolean yourTurn = isYourTurn(entityBase);
        // A Board built from the item's object id decides whether the workflow indicator shows.
        Board board = new Board(entityBase.getObjectId());

        holder.workFlowIndicator.setVisibility(board.isBoardType() ? View.VISIBLE : View.GONE);

        if (entityBase instanceof SignatureFile) {
            SignatureFile file = (SignatureFile) entityBase;
            title = file.getName();
            type = ApplicationDelegate.getString(R.string.E_Sign);
            creator = file.getCreator();
            timestamp = file.getCreatedTime();
            dueDate = file.getDueDate();
            typeIcon = R.drawable.ic_action_type_esign;

            holder.typeIcon.setImageResource(typeIcon);
            holder.itemView.setOnClickListener(v -> onSignNowClick(overviewEntry, file, v));
        } else if (entityBase instanceof Task2) {
            Task2 task = (Task2) entityBase;
            title = task.getName();
            type = ApplicationDelegate.getString(R.string.To_Do_);
            creator = task.getCreator();
            timestamp = task.getCreatedTime();
            dueDate = task.getTimestamp();
            typeIcon = R.drawable.ic_action_type_to_do;

            holder.typeIcon.setImageResource(typeIcon);
            holder.itemView.setOnClickListener(v -> onTodoClick(overviewEntry, task, v));
        } else if (entityBase instanceof Transaction) {
            Transaction transaction = (Transaction) entityBase;
            title = transaction.getTitle();
            type = BinderActionUtil.getTransactionTypeName(transaction, true);

            // Integration transactions get their icon loaded by FeedItemFactory; others use a
            // fixed drawable from BinderActionUtil.
            if (FeedItemFactory.isIntegration(transaction)) {
                FeedItemFactory.loadIcon(context, transaction, holder.typeIcon, IconType.ACTION_ICON);
            } else {
                typeIcon = BinderActionUtil.getTransactionIconRes(transaction);
                holder.typeIcon.setImageResource(typeIcon);
            }

            creator = transaction.getCreator();
            timestamp = transaction.getCreatedTime();
            dueDate = transaction.getExpirationDate();
            holder.itemView.setOnClickListener(v -> onTransactionClick(overviewEntry, transaction, v));
        }

        bindActionViews(holder, overviewEntry, title, type, timestamp, creator, dueDate, yourTurn, avatarList);
    }

    private void bindActionViews(
            ActionViewHolder holder,
            OverviewEntry overviewEntry,
            String title,
            String type,
            long createdTime,
            BoardUserGroup creator,
            long dueDate,
            boolean yourTurn,
            List<User> avatarList) {
        // The subtitle reads as the relative day of creation, a bullet, then the creator's contact
        // name.
        String date = DateFormatUtils.formatRelativeDay(createdTime);
        holder.titleText.setText(title);
        holder.typeText.setText(type);
        holder.subtitleText.setText(String.format(
                "%1$s • %2$s", date, UserNames.getContactName(creator)));

        bindDueDate(holder, dueDate);
        bindTurnStatus(holder, yourTurn);
        bindAttachments(holder, avatarList);
        // Posted so it runs after layout, when spaceView has a measured width; run directly, the
        // width could still be zero.
        holder.spaceView.post(() -> updateTitleVisibility(holder, overviewEntry));
    }

    /**
     * Shows a label only for a set due date that is already past: "Due Today" when it falls on
     * today, "Overdue" otherwise. For example, a due time two hours ago today shows Due Today,
     * yesterday shows Overdue, and tomorrow or 0 hides both views. The due time view is hidden in
     * every case.
     */
    private void bindDueDate(ActionViewHolder holder, long dueDate) {
        boolean hasOverdueDueDate =
                dueDate != 0 && dueDate < System.currentTimeMillis();

        if (!hasOverdueDueDate) {
            holder.dueText.setVisibility(View.GONE);
            holder.dueTimeText.setVisibility(View.GONE);
            return;
        }

        if (DateFormatUtils.isToday(dueDate)) {
            holder.dueText.setText(
                    context.getResources().getString(R.string.Due_Today));
        } else {
            holder.dueText.setText(context.getResources().getString(R.string.Overdue));
        }

        holder.dueTimeText.setVisibility(View.GONE);
        holder.dueText.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches set background, padding, color and text, because a recycled holder may still
     * carry the other state.
     */
    private static void bindTurnStatus(ActionViewHolder holder, boolean yourTurn) {
        if (yourTurn) {
            holder.yourTurnText.setBackgroundResource(R.drawable.bg_actions_your_turn_view);
            holder.yourTurnText.setPadding(
                    ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_8),
                    0,
                    ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_8),
                    0);
            holder.yourTurnText.setTextColor(
                    ApplicationDelegate.getColor(R.color.color_actions_green));
            holder.yourTurnText.setText(R.string.Your_Turn);
            return;
        }

        holder.yourTurnText.setBackgroundResource(R.drawable.bg_actions_type_view);
        holder.yourTurnText.setPadding(
                ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_8),
                0,
                ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_8),
                0);
        // The pending color comes from the theme attribute, so it follows light and dark themes,
        // unlike the fixed green for your turn.
        holder.yourTurnText.setTextColor(
                MaterialColors.getColor(
                        holder.yourTurnText,
                        R.attr.colorOnSurfaceVariant));
        holder.yourTurnText.setText(R.string.Pending);
    }

    /**
     * An empty avatar list, e.g. for an entity type collectActionFiles does not handle, hides the
     * cover view.
     */
    private static void bindAttachments(ActionViewHolder holder, List<User> avatarList) {
        if (avatarList.isEmpty()) {
            holder.coverView.setVisibility(View.GONE);
            return;
        }

        holder.coverView.setVisibility(View.VISIBLE);
        CoverLoader.showMemberAvatars(holder.coverView, avatarList);
    }

    /**
     * Decides whether the type label fits beside the row's content, once per entity per holder.
     * The entity id stored on typeText's tag makes repeat posts for the same item return early.
     * When spaceView is narrower than the dimen_20 minimum the label is hidden. A hidden label is
     * shown again only if the space left after its text and two dimen_8 margins still exceeds that
     * minimum. A label already visible is left as it is.
     */
    private void updateTitleVisibility(
            ActionViewHolder holder,
            OverviewEntry overviewEntry) {
        int rowWidth = holder.spaceView.getMeasuredWidth();
        int minimumWidth =
                (int) context.getResources().getDimension(R.dimen.dimen_20);

        if (overviewEntry.getEntity().toEntity().getId().equals(holder.typeText.getTag())) {
            return;
        }

        holder.typeText.setTag(overviewEntry.getEntity().toEntity().getId());

        if (rowWidth < minimumWidth) {
            holder.typeText.setVisibility(View.GONE);
            return;
        }

        boolean hidden = holder.typeText.getVisibility() == View.GONE;

        if (hidden) {
            float titleWidth = holder.typeText.getPaint()
                    .measureText(holder.typeText.getText().toString());

            // Worked case with sample pixel values: a 200 wide space, a 60 wide label, 8 per
            // margin and a 40 minimum give 200 - (60 + 16) = 124, which exceeds 40, so the label
            // is shown.
            float availableWidth = rowWidth
                    - (titleWidth
                    + ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_8) * 2);

            if (availableWidth > minimumWidth) {
                holder.typeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindHeaderItem(HeaderViewHolder holder, OverviewEntry overviewEntry) {
        holder.titleText.setText(overviewEntry.getTitle());
        // The header is only built in actions mode, where onViewAllClick opens the full list.
        holder.viewAllButton.setOnClickListener(this::onViewAllClick);
    }

    private boolean onFileLongClick(OverviewEntry overviewEntry, FileViewHolder holder, View v) {
        longPressedItem = overviewEntry.getEntity();
        // Records the position along with the item so whoever reads getLongPressedItem can also
        // find the row.
        setSelectedPosition(holder.getAdapterPosition());
        return false;
    }

    private void onFileClick(OverviewEntry overviewEntry, File2 file2, View v) {
        startFileAction(overviewEntry,file2);
        AnalyticsTracker.getInstance().logEvent("overview", "file_item");
    }

    /**
     * Opens OverviewActivity with true and logs the view-all event, and does nothing in other
     * modes.
     */
    private void onViewAllClick(View view) {
        if (viewMode == 2) {
            context.startActivity(OverviewActivity.createIntent(context, true));
            AnalyticsTracker.getInstance().logEvent("overview", "esign_view_all");
        }
    }

    private void onSignNowClick(OverviewEntry overviewEntry, SignatureFile file, View v) {
        startESign(overviewEntry, file);
        AnalyticsTracker.getInstance().logEvent("overview", "sign_now");
    }

    /**
     * Order matters. The spinner is shown with a dismiss listener that cancels the load, then any
     * earlier load is cleaned up, then the new one is stored and started. Dismissing the spinner
     * therefore abandons this load, and a second tap replaces the first.
     */
    private void startFileAction(OverviewEntry overviewEntry, File2 file2) {
        ProgressHudManager.showSpinnerWithListener(context,true,this::onFileDismiss);
        cancelPendingRequest();
        pendingRequest = new BinderLoadPresenter(overviewEntry.getEntity().getBoardId(), "file", file2.getSequence(), new ResultCallback2<EntityBase>() {
            @Override
            public void onResult(EntityBase entityBase) {
                // The request is cleaned up before the spinner is dismissed, so the dismiss
                // listener then has no pending request to cancel.
                cancelPendingRequest();
                ProgressHudManager.dismiss2();
                if (entityBase == null) {
                    // A null result means the item could not be loaded, which is reported as
                    // content that no longer exists.
                    showContentGoneDialog();
                    return;
                }
                openFile(overviewEntry,file2);
            }

            @Override
            public void onError(int errCode, String errString) {
                cancelPendingRequest();
                ProgressHudManager.dismiss2();
                // Only error code 3000 is split by connectivity: with a network it gets the
                // generic retry dialog, without one the no-internet dialog. Every other code gets
                // the generic retry dialog. Each retry reruns startFileAction from the start,
                // spinner included.
                if (errCode != 3000) {
                    showErrorRetryDialog((dialog, which) -> retryGeneric(overviewEntry, file2, dialog, which));
                    return;
                }

                if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                    showErrorRetryDialog((dialog, which) -> retryNetwork(overviewEntry, file2, dialog, which));
                    return;
                }

                showNoInternetDialog((dialog, which) -> retryNoInternet(overviewEntry, file2, dialog, which));
            }

            private void retryGeneric(OverviewEntry overviewEntry, File2 file2, DialogInterface dialog, int which) {
                startFileAction(overviewEntry,file2);
            }

            private void retryNetwork(OverviewEntry overviewEntry, File2 file2, DialogInterface dialog, int which) {
                startFileAction(overviewEntry,file2);
            }

            private void retryNoInternet(OverviewEntry overviewEntry, File2 file2, DialogInterface dialog, int which) {
                startFileAction(overviewEntry,file2);
            }
        });
        pendingRequest.loadBinder();
    }
    
    /**
     * Stamps the board id onto the file and its parent folder before navigating, and copies the
     * folder into a BinderFolderVO. A file without a parent folder passes null for it.
     */
    private void openFile(OverviewEntry overviewEntry,File2 file2) {
        Board board = new Board(overviewEntry.getEntity().getBoardId());
        file2.setObjectId(overviewEntry.getEntity().getBoardId());
        Folder folder = ((File2) overviewEntry.getEntity().toEntity()).getParent();
        BinderFolderVO folderVO = null;
        if (folder != null) {
            folder.setObjectId(overviewEntry.getEntity().getBoardId());
            folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
        }
        Navigator.navigateToPageViewInFolder(context, board, file2, false, overviewEntry.getEntity().getFeedSequence(), folderVO);
    }

    private void showErrorRetryDialog(DialogInterface.OnClickListener retryListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.Something_went_wrong);
        builder.setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        builder.setNegativeButton(R.string.Dismiss, null);
        builder.setPositiveButton(R.string.Retry, retryListener);
        builder.show();
    }

    private void showNoInternetDialog(DialogInterface.OnClickListener retryListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.No_internet_connection);
        builder.setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        builder.setNegativeButton(R.string.Dismiss, null);
        builder.setPositiveButton(R.string.Retry, retryListener);
        builder.show();
    }

    /**
     * Returns without a dialog when context is null.
     */
    private void showContentGoneDialog() {
        if (context == null) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.No_longer_exists);
        builder.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed);
        builder.setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    private void onFileDismiss(DialogInterface dialog) {
        cancelPendingRequest();
    }

    /**
     * Safe to call repeatedly: it nulls the field after cleanup, so later calls do nothing.
     */
    private void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cleanup();
            pendingRequest = null;
        }
    }

    /**
     * Draws only if the view's tag still names this file, since it is also called from the
     * download callback. A null or empty path selects a fallback: a page drawable from PageHelper
     * when the first page has type 0, otherwise an icon for the file's extension. Glide gets a
     * center crop followed by rounded corners.
     */
    private void loadFileThumbnail(AppCompatImageView imageView, String path, File2 file) {
        if (!file.getId().equals(imageView.getTag())) {
            return;
        }

        RequestOptions requestOptions
                = new RequestOptions()
                .transform(new CenterCrop(),
                        new RoundedCorners(ApplicationDelegate.getDimensionPixelSize(R.dimen.dimen_2)));
        BinderPage page = file.getFirstPage();
        boolean isCsdPage = page != null && page.getPageType() == 0;
        boolean useFallback = StringUtils.isNullOrEmpty(path);

        // setForceDarkAllowed exists from API 29 on, so it is skipped on older devices; it is
        // allowed only for type 0 pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageView.setForceDarkAllowed(isCsdPage);
        }

        Object model = useFallback
                ? (isCsdPage
                ? PageHelper.createPageDrawable(page)
                : FileListUtils.getFileIconForExtension(CoreFileUtils.getFileExtension(file)))
                : path;

        Glide
                .with(ApplicationDelegate.getContext())
                .load(model)
                .apply(requestOptions)
                .into(imageView);
    }

    private void onTodoClick(OverviewEntry overviewEntry, Task2 task2, View v) {
        startTodo(overviewEntry, task2);
    }

    private void onTransactionClick(OverviewEntry overviewEntry, Transaction transaction, View v) {
        startTransaction(overviewEntry, transaction);
    }

    /**
     * Same spinner, cancel, load and dialog sequence as startFileAction, for a signature. The
     * loaded entity is only checked for null; navigation uses the signature from the row.
     */
    private void startESign(OverviewEntry overviewEntry, SignatureFile signatureFile) {
        ProgressHudManager.showSpinnerWithListener(context, true, this::onSignDismiss);
        cancelPendingRequest();
        pendingRequest = new BinderLoadPresenter(
                overviewEntry.getEntity().getBoardId(),
                "signature",
                signatureFile.getSequence(),
                new ResultCallback2<EntityBase>() {
                    @Override
                    public void onResult(EntityBase activity2) {
                        cancelPendingRequest();
                        ProgressHudManager.dismiss2();

                        if (activity2 == null) {
                            showContentGoneDialog();
                            return;
                        }

                        openESignDocument(overviewEntry, signatureFile);
                    }

                    @Override
                    public void onError(int errCode, String errString) {
                        cancelPendingRequest();
                        ProgressHudManager.dismiss2();

                        if (errCode != 3000) {
                            // Method references point at the anonymous callback's own retry
                            // methods, which all restart startESign with the same row and
                            // signature.
                            showErrorRetryDialog(this::retryGeneric);
                            return;
                        }

                        if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                            showErrorRetryDialog(this::retryNetwork);
                            return;
                        }

                        showNoInternetDialog(this::retryNoInternet);
                    }

                    private void retryGeneric(DialogInterface dialog, int which) {
                        startESign(overviewEntry, signatureFile);
                    }

                    private void retryNetwork(DialogInterface dialog, int which) {
                        startESign(overviewEntry, signatureFile);
                    }

                    private void retryNoInternet(DialogInterface dialog, int which) {
                        startESign(overviewEntry, signatureFile);
                    }
                });

        pendingRequest.loadBinder();
    }

    private void startTodo(OverviewEntry overviewEntry, Task2 task2) {
        ProgressHudManager.showSpinnerWithListener(context, true, this::onTodoDismiss);
        cancelPendingRequest();
        pendingRequest = new BinderLoadPresenter(
                overviewEntry.getEntity().getBoardId(),
                "todo",
                task2.getSequence(),
                new ResultCallback2<EntityBase>() {
                    @Override
                    public void onResult(EntityBase activity2) {
                        cancelPendingRequest();
                        ProgressHudManager.dismiss2();

                        if (activity2 == null) {
                            showContentGoneDialog();
                            return;
                        }

                        openTodoDetails(task2, overviewEntry);
                    }

                    @Override
                    public void onError(int errCode, String errString) {
                        cancelPendingRequest();
                        ProgressHudManager.dismiss2();

                        if (errCode != 3000) {
                            showErrorRetryDialog(this::retryGeneric);
                            return;
                        }

                        if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                            showErrorRetryDialog(this::retryNetwork);
                            return;
                        }

                        showNoInternetDialog(this::retryNoInternet);
                    }

                    private void retryGeneric(DialogInterface dialog, int which) {
                        startTodo(overviewEntry, task2);
                    }

                    private void retryNetwork(DialogInterface dialog, int which) {
                        startTodo(overviewEntry, task2);
                    }

                    private void retryNoInternet(DialogInterface dialog, int which) {
                        startTodo(overviewEntry, task2);
                    }
                });

        pendingRequest.loadBinder();
    }

    /**
     * Unlike the other start methods, this checks connectivity before showing any spinner.
     * Offline, it shows the no-internet dialog, whose retry calls this method again and checks
     * again.
     */
    private void startTransaction(OverviewEntry overviewEntry, Transaction transaction) {
        if (!AndroidUtils.isNetworkConnected(context)) {
            showNoInternetDialog((dialog, which) -> startTransaction(overviewEntry, transaction));
            return;
        }

        ProgressHudManager.showSpinnerWithListener(context, true, this::onTransactionDismiss);
        cancelPendingRequest();
        pendingRequest = new BinderLoadPresenter(
                overviewEntry.getEntity().getBoardId(),
                "transaction",
                transaction.getSequence(),
                new ResultCallback2<EntityBase>() {
                    @Override
                    public void onResult(EntityBase entityBase) {
                        cancelPendingRequest();
                        ProgressHudManager.dismiss2();

                        if (entityBase == null) {
                            showContentGoneDialog();
                            return;
                        }

                        // Opens the transaction returned by the load rather than the one from the
                        // row, cast to Transaction without a check.
                        loadTransactionDetails(overviewEntry, (Transaction) entityBase);
                    }

                    @Override
                    public void onError(int errCode, String errString) {
                        cancelPendingRequest();
                        ProgressHudManager.dismiss2();

                        if (errCode != 3000) {
                            showErrorRetryDialog(this::retryGeneric);
                            return;
                        }

                        if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                            showErrorRetryDialog(this::retryNetwork);
                            return;
                        }

                        showNoInternetDialog(this::retryNoInternet);
                    }

                    private void retryGeneric(DialogInterface dialog, int which) {
                        startTransaction(overviewEntry, transaction);
                    }

                    private void retryNetwork(DialogInterface dialog, int which) {
                        startTransaction(overviewEntry, transaction);
                    }

                    private void retryNoInternet(DialogInterface dialog, int which) {
                        startTransaction(overviewEntry, transaction);
                    }
                });

        pendingRequest.loadBinder();
    }

    /**
     * The three dismiss handlers and onFileDismiss do the same thing: closing the spinner cancels
     * the pending load.
     */
    private void onSignDismiss(DialogInterface dialog) {
        cancelPendingRequest();
    }

    private void onTodoDismiss(DialogInterface dialog) {
        cancelPendingRequest();
    }

    private void onTransactionDismiss(DialogInterface dialog) {
        cancelPendingRequest();
    }

    private void openESignDocument(OverviewEntry overviewEntry, SignatureFile signatureFile) {
        // The board id is set as the signature's object id before navigating, matching what
        // openFile does for files.
        signatureFile.setObjectId(overviewEntry.getEntity().getBoardId());
        Navigator.navigateToSignDetailFrom(
                context,
                overviewEntry.getEntity().getBoardId(),
                signatureFile,
                6,
                overviewEntry.getEntity().getFeedSequence());
    }

    private void openTodoDetails(Task2 task2, OverviewEntry overviewEntry) {
        Bundle args = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(task2);
        args.putParcelable(
                "BinderTodoVO",
                Parcels.wrap(todoVO));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 4);
        args.putLong("feed_sequence", overviewEntry.getEntity().getFeedSequence());

        UIDeviceHelper.startStackActivityWithTag(
                context,
                Navigator.getActivityClass(8),
                TodoDetailsFragment.class.getName(),
                args,
                "TodoDetailsFragment");
    }

    /**
     * Uses a fresh BinderInteractor for each call: it fetches the binder by the transaction's
     * object id, then asks createBinder for an Activity2. On success it navigates to the flow with
     * start tag 5 and the feed sequence, then disconnects. An error disconnects without showing
     * any dialog.
     */
    private void loadTransactionDetails(OverviewEntry overviewEntry, Transaction transaction) {
        BinderService binderService = new BinderInteractor();
        binderService.setBinderCallbacks(null);
        binderService.fetchBinderById(transaction.getObjectId(), null);
        binderService.createBinder(
                transaction,
                new ResultCallback2<Activity2>() {
                    @Override
                    public void onResult(Activity2 activity) {
                        if (activity == null) {
                            return;
                        }

                        Bundle args = new Bundle();
                        args.putInt(
                                "arg_start_from_tag",
                                5);
                        args.putLong(
                                "feed_sequence",
                                overviewEntry.getEntity().getFeedSequence());
                        Navigator.navigateToFlow(context, activity, args);
                        binderService.disconnect();
                    }

                    @Override
                    public void onError(int errCode, String errString) {
                        binderService.disconnect();
                    }
                });
    }

    private boolean isYourTurnItem(SearchService.SearchItem item) {
        return isYourTurn(item.toEntity());
    }

    /**
     * Holds the thumbnail, type icon and name views of a file row; bindFileItem uses the thumbnail
     * and icon tags to match asynchronous image loads to the row.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView thumbnail;
        private AppCompatImageView typeIcon;
        private AppCompatTextView nameText;

        public FileViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_overview_home_file_thumbnail);
            typeIcon = itemView.findViewById(R.id.iv_overview_home_file_type);
            nameText = itemView.findViewById(R.id.iv_overview_home_file_name);
            // Makes the row long-clickable so onFileLongClick can record the pressed item.
            itemView.setLongClickable(true);
        }
    }

    /**
     * Views of one action row. typeText's tag records the entity updateTitleVisibility last
     * measured for, and spaceView's measured width is the room that measurement checks.
     */
    class ActionViewHolder extends RecyclerView.ViewHolder {
        private ImageView typeIcon;
        private MXCoverView coverView;
        private AppCompatTextView titleText;
        private AppCompatTextView subtitleText;
        private AppCompatTextView typeText;
        private AppCompatTextView yourTurnText;
        private AppCompatTextView dueText;
        private AppCompatTextView dueTimeText;

        private AppCompatTextView spaceView;
        private WorkFlowIndicator workFlowIndicator;

        public ActionViewHolder(View itemView) {
            super(itemView);
            typeIcon = itemView.findViewById(R.id.iv_type);
            titleText = itemView.findViewById(R.id.tv_title);
            subtitleText = itemView.findViewById(R.id.tv_subtitle);
            typeText = itemView.findViewById(R.id.tv_type);
            yourTurnText = itemView.findViewById(R.id.tv_your_turn);
            dueText = itemView.findViewById(R.id.tv_due);
            dueTimeText = itemView.findViewById(R.id.due_time);

            coverView = itemView.findViewById(R.id.action_items_cover);
            spaceView = itemView.findViewById(R.id.space);

            workFlowIndicator = (WorkFlowIndicator) itemView.findViewById(R.id.tv_work_flow_indicator);
        }
    }

    /**
     * The header row holds the section title and the view-all button bound by bindHeaderItem.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;
        private Button viewAllButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_overview_home_header_title);
            viewAllButton = itemView.findViewById(R.id.tv_overview_home_header_view_all);
        }
    }

    /**
     * Holds the footer text that onBindViewHolder fills from HTML.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView messageText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_overview_home_more_message);
        }
    }

    /**
     * Holds the intro text shown when a section has no items.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView emptyText;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            emptyText = itemView.findViewById(R.id.tv_overview_home_empty);
        }
    }

    /**
     * Holds the no-pending-actions text shown when completed actions exist but none are pending.
     */
    class NoUncompletedViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView titleText;

        public NoUncompletedViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_overview_home_no_uncompleted_title);
        }
    }
}
