/*
 * Binds one row or tile of a file list to a PageItem and routes taps on it to a
 * FileListAdapter.FileActionListener. The constructor looks up each child view once, and any of
 * them may be missing from the inflated layout, so most uses are null-checked. bind stores the
 * item and view mode, then sets the name, page count, modified text, selection look and icon or
 * thumbnail, and for signature files the signee list and sign/decline buttons. loadThumbnail and
 * updateModifiedText read those stored fields, so setSelectMode must be called before bind to take
 * effect. onClick ignores taps until bind has stored an item, then dispatches by view id or falls
 * back to toggling selection through the shared SelectionTracker.
 */
package app.files;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

import app.common.MeetUiUtil;
import app.core2.ApplicationDelegate;
import app.media.MediaUtils;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.FileListUtils;
import app.image.ImageLoader;
import app.image.PageHelper;
import app.image.UserNames;
import app.model.Board;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.Workflow;
import app.util2.CoreFileUtils;
import app.collab.MepCoreManager;
import app.update.ViewMode;
import flow.ActionState;
import app.chat.ChatFeed;
import theme.ThemeColors;

public class FileItemViewHolder extends SelectableViewHolder implements View.OnClickListener {
    /**
     * Controls whether local items get a checkbox in selection mode; when false, a tap on a local
     * item goes to onItemSelectionChanged instead of toggling selection.
     */
    private final boolean selectable2;
    /**
     * Non-local items show a checkbox only when this is true and selection is enabled; the
     * five-argument constructor passes true.
     */
    private final boolean signEnabled;
    /**
     * When false, bind hides the info button in the general case, though the signature-file branch
     * later in bind shows it again for the statuses it handles.
     */
    private boolean showStatus;
    /**
     * Item from the last bind; onClick returns early while it is still null.
     */
    private PageItem item;
    public final ImageView thumbnailView;
    public final ImageView iconView;
    private final ImageView webIndicator;
    private final ImageView whiteboardIndicator;
    private final ImageView groupIndicator;
    private RelativeLayout fileLayout;
    private View eSignBadge;
    private final RelativeLayout folderLayout;
    private View thumbnailLayout;

    private final TextView nameView;
    private final TextView pageNumsView;
    private final ImageView viewModeButton;
    private final TextView detailsView;
    private final TextView fileStatusView;
    private final ImageView infoButton;
    private final ImageView cancelButton;

    public final ProgressBar progressBar;
    /**
     * Set in bind and read by loadThumbnail and updateModifiedText; before the first bind it is
     * null, which matches neither LIST nor TILE.
     */
    private ViewMode viewMode;

    /**
     * Changed only by setSelectMode; bind dims folderLayout when selection is enabled but this is
     * false, and loadThumbnail takes the large-preview path when it is true.
     */
    private boolean selectMode = false;

    private final CheckBox checkBox;
    private final ImageView mediaPlayIcon;
    private ImageView gifPlayButton;

    private final View actionContainer;

    private final Button declineButton;

    private final Button signButton;

    private final LinearLayout signeeList;
    private final ImageView signIndicator;

    /**
     * Keeps the checkbox in step with the activated state set by the selection code, so it follows
     * selection without a rebind.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        if (checkBox != null) {
            checkBox.setChecked(activated);
        }
    }

    /**
     * Receives every tap the holder routes; when null, taps only change local selection state.
     */
    private FileListAdapter.FileActionListener listener;

    /**
     * Shortest form: selectable is false and, through the next constructor, signEnabled is true.
     */
    public FileItemViewHolder(View itemView, SelectionTracker selectionTracker2, FileListAdapter.FileActionListener listener, boolean showStatus) {
        this(itemView, selectionTracker2, false, listener, showStatus);
    }

    /**
     * Passes signEnabled as true.
     */
    public FileItemViewHolder(View itemView, SelectionTracker selectionTracker2, boolean selectable, FileListAdapter.FileActionListener listener, boolean showStatus) {
        this(itemView, selectionTracker2, selectable, true, listener, showStatus);
    }

    public FileItemViewHolder(View itemView, SelectionTracker selectionTracker2, boolean selectable, boolean signEnabled, FileListAdapter.FileActionListener listener, boolean showStatus) {
        super(itemView, selectionTracker2);
        this.selectable2 = selectable;
        this.signEnabled = signEnabled;
        this.listener = listener;
        this.showStatus = showStatus;

        // The holder itself handles taps on the whole row and on each clickable child; onClick
        // tells them apart by view id.
        itemView.setOnClickListener(this);

        fileLayout = itemView.findViewById(R.id.file_layout);
        eSignBadge = itemView.findViewById(R.id.e_sign_badge);
        folderLayout = itemView.findViewById(R.id.folder_layout);

        nameView = itemView.findViewById(R.id.tv_name);
        pageNumsView = itemView.findViewById(R.id.file_page_nums);
        viewModeButton = itemView.findViewById(R.id.iv_view_mode);
        if (viewModeButton != null) {
            viewModeButton.setOnClickListener(this);
        }
        iconView = itemView.findViewById(R.id.iv_icon);
        checkBox = itemView.findViewById(R.id.checkbox);
        thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
        infoButton = itemView.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }
        detailsView = itemView.findViewById(R.id.tv_details);
        groupIndicator = itemView.findViewById(R.id.group_indicator_container);
        progressBar = itemView.findViewById(R.id.pb_uploading);
        webIndicator = itemView.findViewById(R.id.web_indicator);
        // The web, whiteboard and sign indicators start hidden; nothing in this class shows the
        // web or whiteboard indicator again, and only bind shows signIndicator.
        if (webIndicator != null) {
            webIndicator.setVisibility(View.GONE);
        }
        whiteboardIndicator = itemView.findViewById(R.id.whiteboard_indicator);
        if (whiteboardIndicator != null) {
            whiteboardIndicator.setVisibility(View.GONE);
        }
        cancelButton = itemView.findViewById(R.id.iv_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        mediaPlayIcon = itemView.findViewById(R.id.iv_media_play);
        gifPlayButton = itemView.findViewById(R.id.iv_gif_play_btn);
        if (gifPlayButton != null) {
            gifPlayButton.setOnClickListener(this);
        }
        fileStatusView = itemView.findViewById(R.id.tv_file_status);
        actionContainer = itemView.findViewById(R.id.action_container);
        signeeList = itemView.findViewById(R.id.list_signee);
        declineButton = itemView.findViewById(R.id.btn_decline);
        signButton = itemView.findViewById(R.id.btn_sign);
        if (declineButton != null) {
            declineButton.setOnClickListener(this);
        }
        if (signButton != null) {
            signButton.setOnClickListener(this);
        }
        signIndicator = itemView.findViewById(R.id.iv_sign_indicator);
        if (signIndicator != null) {
            signIndicator.setVisibility(View.GONE);
        }
        thumbnailLayout = itemView.findViewById(R.id.layout_thumbnail);
    }

    /**
     * Binds with no ChatFeed and no ActionState, so a local type-10 item hands a null feed to
     * BinderUtil.getEarliestFinishTime, and the sign buttons of a non-board signature file are
     * both enabled.
     */
    public void bindSimple(@NonNull PageItem item, int position, boolean admin, ViewMode viewMode) {
        bind(item, position, admin, null, viewMode, null);
    }

    public void bind(@NonNull PageItem item, int position, boolean canEditBinder, ChatFeed binder, ViewMode viewMode, ActionState actionState) {
        // Stored first because updateModifiedText and loadThumbnail, called later in this method,
        // read item and viewMode from these fields.
        this.item = item;
        this.viewMode = viewMode;

        // Draft items show the e-sign badge and a status label; non-draft items hide the label
        // here, though the signature-file branch below may show it again.
        if (eSignBadge != null) {
            eSignBadge.setVisibility(item.isDraft() ? View.VISIBLE : View.GONE);
        }
        if (fileStatusView != null) {
            if (item.isDraft()) {
                fileStatusView.setVisibility(View.VISIBLE);
                fileStatusView.setText(R.string.Signed);
            } else {
                fileStatusView.setVisibility(View.GONE);
            }
        }

        if (nameView != null) {
            if (item.isLocal()) {
                // Local items are cast to Folder for FolderManager's title, so a local item that
                // wraps anything else throws ClassCastException here.
                nameView.setText(FolderManager.folderTitle(ApplicationDelegate.getContext(), (Folder) item.getItem()));
            } else {
                nameView.setText(item.getDisplayName());
            }
        }

        if (pageNumsView != null) {
            if (item.getPage() != null && item.getPage().getFile() != null) {
                int pageCnt = item.getPage().getFile().getPageCount();
                // The count is shown only for two or more pages: a 5-page file shows the _Pages
                // string filled with 5 at 60% opacity, while a 1-page file or an item with no page
                // or file hides the label.
                if (pageCnt >= 2) {
                    pageNumsView.setText(ApplicationDelegate.getContext().getString(
                            R.string._Pages, pageCnt));
                    pageNumsView.setAlpha(0.6f);
                    pageNumsView.setVisibility(View.VISIBLE);
                } else {
                    pageNumsView.setVisibility(View.GONE);
                }
            } else {
                pageNumsView.setVisibility(View.GONE);
            }
        }

        // Runs after viewMode is stored, because the details line is hidden in TILE mode.
        updateModifiedText(item);

        if (viewModeButton != null) {
            // The button shows the icon of the other mode: the collection icon while in LIST, the
            // list icon otherwise.
            viewModeButton.setImageResource(this.viewMode == ViewMode.LIST ? R.drawable.file_action_collection : R.drawable.file_action_list);
        }

        if (this.viewMode == ViewMode.LIST) {
            if (folderLayout != null) {
                folderLayout.setBackgroundResource(0);
            }
        } else {
            if (folderLayout != null) {
                folderLayout.setBackgroundColor(ThemeColors.getThemeColor(folderLayout, R.attr.colorSurfaceVariant));
            }
        }
        if (folderLayout != null) {
            // Folder rows are dimmed while the tracker has selection enabled but this holder is
            // not in select mode: isSelectionEnabled true with selectMode false gives 0.3 alpha,
            // and any other combination gives 1.0.
            folderLayout.setAlpha(selectionTracker.isSelectionEnabled() && !selectMode ? 0.3f : 1.0f);
        }

        if (checkBox != null) {
            // Local items need only selectable and enabled selection to show a checkbox, and their
            // background is left unchanged.
            if (item.isLocal()) {
                checkBox.setVisibility(selectable2 && selectionTracker.isSelectionEnabled() ? View.VISIBLE : View.GONE);
            } else {
                // Non-local items need enabled selection, signEnabled, and either a valid file or
                // select-all allowed; for example, an invalid file shows no checkbox unless
                // isSelectAllAllowed is true.
                boolean selectionEnabled = selectionTracker.isSelectionEnabled() && signEnabled && (item.isValidFile() || selectionTracker.isSelectAllAllowed());
                checkBox.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
                if (fileLayout != null) {
                    // Selected rows get the bordered drawable and others the plain surfaceVariant
                    // fill, so a recycled row never keeps a previous item's border.
                    if (selectionTracker.isSelected(position, 0)) {
                        Drawable drawable = createSelectedBackground(fileLayout);
                        fileLayout.setBackground(drawable);
                    } else {
                        fileLayout.setBackgroundColor(ThemeColors.getThemeColor(fileLayout, R.attr.colorSurfaceVariant));
                    }
                }
            }
            // The checked state is set again on every bind, including for local items and while
            // the checkbox is hidden.
            checkBox.setChecked(selectionTracker.isSelected(position, 0));
        }

        if (infoButton != null) {
            // Before the signature-file branch below, the info button is hidden during selection,
            // for invalid files, pages and binders, and whenever showStatus is false; local items
            // also need canEditBinder.
            boolean infoHide = selectionTracker.isSelectionEnabled() || !item.isValidFile() || item.isPage() || item.isBinder();
            if (!showStatus) {
                infoHide = true;
            }
            if (item.isLocal()) {
                if (item.getType() == 10) {
                    // Type-10 local items also need FileListUtils.isEmailItemVisible to accept the
                    // item against the feed's earliest finish time.
                    boolean visible = FileListUtils.isEmailItemVisible(item, BinderUtil.getEarliestFinishTime(binder));
                    infoButton.setVisibility(canEditBinder && !infoHide && visible ? View.VISIBLE : View.GONE);
                } else {
                    infoButton.setVisibility(canEditBinder && !infoHide ? View.VISIBLE : View.GONE);
                }
            } else {
                infoButton.setVisibility(infoHide ? View.GONE : View.VISIBLE);
            }
        }

        if (viewModeButton != null) {
            // Shown only for marked items while selection is off.
            viewModeButton.setVisibility(selectionTracker.isSelectionEnabled() || !item.isMarked() ? View.GONE : View.VISIBLE);
        }

        if (mediaPlayIcon != null) {
            mediaPlayIcon.setVisibility(item.isValidFile() ? View.VISIBLE : View.GONE);
        }

        boolean isList = this.viewMode == ViewMode.LIST;

        // Local items get a fixed folder icon sized by view mode; other items load a thumbnail
        // into iconView and thumbnailView, whichever are present.
        if (item.isLocal()) {
            if (iconView != null) {
                if (item.isPage()) {
                    if (this.viewMode == ViewMode.LIST) {
                        iconView.setImageResource(R.drawable.sign_folder);
                    } else {
                        iconView.setImageResource(R.drawable.folder_sign_small);
                    }
                    // Reached only for local page items; flagged ones show the sign indicator.
                    signIndicator.setVisibility(item.isFlagged() ? View.VISIBLE : View.GONE);
                } else {
                    // The default label sits between the cases but applies only to types other
                    // than 10 and 20, so type 20 still gets the attachments icon.
                    switch (item.getType()) {
                        case 10:
                            iconView.setImageResource(isList ? R.drawable.folder_email : R.drawable.folder_email_small);
                            break;
                        default:
                            iconView.setImageResource(
                                    isList ? R.drawable.file_folder_indicator_large : R.drawable.folder_small);
                            break;
                        case 20:
                            iconView.setImageResource(isList ? R.drawable.folder_attachments : R.drawable.folder_attachments_small);
                            break;
                    }
                    // Non-page local items always hide the sign indicator, so a recycled holder
                    // does not keep it.
                    signIndicator.setVisibility(View.GONE);
                }
            }
        } else {
            if (iconView != null) {
                loadThumbnail(iconView);
            }
            if (thumbnailView != null) {
                loadThumbnail(thumbnailView);
            }
        }

        // The progress bar starts hidden and is tagged with the current item; each bind replaces
        // the tag.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setTag(item);
        }

        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

        // Runs last, so its choices override those made above for the status label, info button
        // and actions; any status not listed leaves the earlier choices unchanged.
        if (item.isSignatureFile()) {
            SignatureFile file = (SignatureFile) item.getItem();
            switch (file.getStatus2()) {
                // Statuses 0 and 40 share one layout: no signees, the Void label, a visible info
                // button and no actions.
                case 0:
                case 40:
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (fileStatusView != null) {
                        fileStatusView.setVisibility(View.VISIBLE);
                        fileStatusView.setText(R.string.Void);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                    break;
                // Status 15 only hides the actions.
                case 15:
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                    break;
                case 30:
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (fileStatusView != null) {
                        fileStatusView.setVisibility(View.VISIBLE);
                        fileStatusView.setText(BinderActionUtil.isSignatureCompleted(file) ? R.string.Skipped : R.string.Signed);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                    break;
                case 20:
                    // voided is true only when the file's object is a board-type Board whose
                    // workflow exists with status 30; it marks every signee Canceled and blocks
                    // the sign actions.
                    Board board = new Board(file.getObjectId());
                    Workflow workflow;
                    boolean voided = board.isBoardType() && (workflow = board.getWorkflow()) != null && workflow.getStatus() == 30;
                    if (signeeList != null) {
                        signeeList.setVisibility(View.VISIBLE);
                        addSignees(file, voided);
                    }
                    if (fileStatusView != null) {
                        // INVISIBLE rather than GONE keeps the label's space in the layout.
                        fileStatusView.setVisibility(View.INVISIBLE);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    // The actions need a pending signee that MediaUtils.hasContact accepts, that
                    // has not submitted, on a file that is not voided; otherwise the container is
                    // hidden.
                    SigningTask pendingSigning = file.getPendingSignee();
                    if (actionContainer != null && pendingSigning != null) {
                        if (MediaUtils.hasContact(pendingSigning) && !pendingSigning.isSubmitted() && !voided) {
                            Board newBoard = new Board();
                            newBoard.setObjectId(item.getItem().getObjectId());
                            // A non-board object also needs the board manager to report owner or
                            // admin; otherwise the container is hidden and the break leaves the
                            // switch, skipping the button setup below.
                            if (!newBoard.isBoardType() && !MepCoreManager.getInstance().getBoardManager().isOwnerOrAdmin()) {
                                actionContainer.setVisibility(View.GONE);
                                break;
                            }
                            actionContainer.setVisibility(View.VISIBLE);
                            // Inactive objects show both buttons disabled, with decline in the
                            // muted surface colour.
                            if (newBoard.isInactive()) {
                                declineButton.setEnabled(false);
                                signButton.setEnabled(false);
                                declineButton.setTextColor(ThemeColors.getThemeColor(declineButton, R.attr.colorOnSurfaceVariant));
                            } else {
                                // Board-type objects that are active always enable both buttons
                                // and colour decline with the error colour.
                                if (newBoard.isBoardType()) {
                                    signButton.setEnabled(true);
                                    declineButton.setEnabled(true);
                                    declineButton.setTextColor(ThemeColors.getThemeColor(declineButton, R.attr.colorError));
                                } else {
                                    // For a non-board object, the action state controls
                                    // enablement. When no state is given, both buttons are
                                    // enabled.
                                    if (actionState != null) {
                                        signButton.setEnabled(actionState.isEnabled());
                                        declineButton.setEnabled(actionState.isEnabled());
                                        declineButton.setTextColor(ThemeColors.getThemeColor(declineButton, actionState.isEnabled() ? R.attr.colorError : R.attr.colorOnSurfaceVariant));
                                    } else {
                                        signButton.setEnabled(true);
                                        declineButton.setEnabled(true);
                                        declineButton.setTextColor(ThemeColors.getThemeColor(declineButton, R.attr.colorError));
                                    }
                                }
                            }
                        } else {
                            actionContainer.setVisibility(View.GONE);
                        }
                    } else {
                        if (actionContainer != null) {
                            actionContainer.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds signeeList from scratch. Old rows are removed first so repeated binds do not stack
     * rows, then one inflated row is added for each signee with actions, in list order.
     */
    private void addSignees(@NonNull SignatureFile signatureFile, boolean voided) {
        signeeList.removeAllViews();
        List<SigningTask> signees = signatureFile.getSigneesWithActions();
        for (SigningTask signing : signees) {
            View signeeView = LayoutInflater.from(signeeList.getContext()).inflate(R.layout.layout_signee_item, signeeList, false);
            MXCoverView iconView = signeeView.findViewById(R.id.iv_icon);
            AppCompatImageView presenceIndicator = signeeView.findViewById(R.id.iv_indicator);
            User user = signing.getActor();
            // Org-type group actors get a group cover, with the indicator driven by membership;
            // other actors get a user avatar, with the indicator shown while they are presenting.
            if (user instanceof BoardUserGroup && ((BoardUserGroup) user).isOrgType()) {
                CoverLoader.showChatCover(iconView, ((BoardUserGroup) user));
                presenceIndicator.setVisibility(MeetUiUtil.isTypeEnabled(((BoardUserGroup) user).getMembership()) ? View.VISIBLE : View.GONE);
            } else {
                CoverLoader.showUserAvatarFor(iconView, user, false);
                presenceIndicator.setVisibility(MeetUiUtil.isPresenting(user) ? View.VISIBLE : View.GONE);
            }
            TextView nameView = signeeView.findViewById(R.id.tv_name);
            nameView.setText(UserNames.getPlainContactName(user));
            TextView statusView = signeeView.findViewById(R.id.tv_status);
            TextView tvSubTitle = signeeView.findViewById(R.id.tv_sub_title);
            TextView tvDeclineReason = signeeView.findViewById(R.id.tv_decline_reason);
            // The subtitle and decline reason start hidden for each row; only the Signed and
            // Declined states show them.
            tvSubTitle.setVisibility(View.GONE);
            tvDeclineReason.setVisibility(View.GONE);
            // voided overrides each signee's own state.
            if (voided) {
                statusView.setText(R.string.Canceled);
            } else {
                // Any state value not listed leaves statusView with the layout's default text.
                switch (signing.getSigningState()) {
                    case 0:
                        statusView.setText(R.string.Void);
                        break;
                    case 1:
                        statusView.setText(R.string.Waiting_To_Sign);
                        break;
                    case 2:
                        // The current signer reads Your_Turn when MediaUtils.hasContact accepts
                        // the task, and Signing otherwise.
                        if (MediaUtils.hasContact(signing)) {
                            statusView.setText(R.string.Your_Turn);
                        } else {
                            statusView.setText(R.string.Signing);
                        }
                        break;
                    case 4:
                        statusView.setText(R.string.Signed);
                        tvSubTitle.setVisibility(View.VISIBLE);
                        // The subtitle joins the Signed label, a space and the relative update
                        // time formatted by AndroidUtils.
                        tvSubTitle.setText(signeeList.getContext().getString(R.string.Signed) + " " + AndroidUtils.formatRelativeDateTime(tvSubTitle.getContext(), signing.getUpdatedTime()));
                        break;
                    case 3:
                        statusView.setText(R.string.Declined);
                        tvSubTitle.setVisibility(View.VISIBLE);
                        tvDeclineReason.setVisibility(View.VISIBLE);
                        tvSubTitle.setText(signeeList.getContext().getString(R.string.Declined_to_sign) + " " + AndroidUtils.formatRelativeDateTime(tvSubTitle.getContext(), signing.getUpdatedTime()));
                        // The decline message is wrapped by the double_quotation format string.
                        tvDeclineReason.setText(ApplicationDelegate.getFormattedString(R.string.double_quotation, signing.getMessage()));
                        break;
                    case 5:
                        statusView.setText(R.string.Canceled);
                        break;
                }
            }
            signeeList.addView(signeeView);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive before the first bind are ignored.
        if (item == null) {
            return;
        }
        int vid = view.getId();
        if (vid == R.id.iv_info) {
            if (listener != null) {
                // The info button opens the item menu, anchored on that button.
                listener.onItemMenuClick(infoButton, super.getLayoutPosition(), getItemId());
            }
        } else if (vid == R.id.iv_cancel) {
            if (listener != null) {
                listener.onItemClick2(super.itemView, super.getLayoutPosition(), getItemId());
            }
        } else if (vid == R.id.iv_gif_play_btn) {
            // The play button hides itself, then loads the page that loadThumbnail stored in its
            // tags into the image view also stored there.
            view.setVisibility(View.GONE);
            BinderPage page = (BinderPage) view.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) view.getTag(R.id.tag_key_2);
            PageHelper.showPageImage(page, imageView);
        } else if (vid == R.id.iv_view_mode) {
            if (listener != null) {
                // The view-mode button reports through onItemLongClick and passes itself as the
                // anchor.
                listener.onItemLongClick(this.viewModeButton, super.getLayoutPosition(), getItemId());
            }
        } else if (vid == R.id.btn_decline) {
            // Decline and sign report only the layout position, through onHeaderClick and
            // onAddClick.
            if (listener != null) {
                listener.onHeaderClick(getLayoutPosition());
            }
        } else if (vid == R.id.btn_sign) {
            if (listener != null) {
                listener.onAddClick(getLayoutPosition());
            }
        } else if (item.isLocal() && !selectable2) {
            // Just call the listener to handle the click
            if (listener != null) {
                listener.onItemSelectionChanged(super.itemView, super.getLayoutPosition(), getItemId());
            }
        } else {
            // Other taps on the row toggle selection only when the item is a valid file or
            // select-all is allowed, and toggleHolder is called only then because of
            // short-circuiting. If the tracker accepts the toggle, the checkbox and border follow
            // isActivated and onItemCheckChanged reports the new state; otherwise the tap goes to
            // onItemSelectionChanged.
            if ((item.isValidFile() || selectionTracker.isSelectAllAllowed()) && selectionTracker.toggleHolder(this)) {
                if (checkBox != null) {
                    checkBox.setChecked(isActivated());
                }
                if (fileLayout != null) {
                    if (isActivated()) {
                        Drawable drawable = createSelectedBackground(fileLayout);
                        fileLayout.setBackground(drawable);
                    } else {
                        fileLayout.setBackgroundColor(ThemeColors.getThemeColor(fileLayout, R.attr.colorSurfaceVariant));
                    }
                }
                if (listener != null) {
                    listener.onItemCheckChanged(super.itemView, super.getLayoutPosition(), getItemId(), isActivated());
                }
            } else {
                if (listener != null) {
                    listener.onItemSelectionChanged(super.itemView, super.getLayoutPosition(), getItemId());
                }
            }
        }
    }

    /**
     * Builds a new drawable on each call, so holders never share one. The fill matches the
     * unselected surfaceVariant colour, and a stroke of 2 dp, converted to pixels for the device,
     * in the primary colour marks the selection.
     */
    private static Drawable createSelectedBackground(View itemView) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ThemeColors.getThemeColor(itemView, R.attr.colorSurfaceVariant));
        drawable.setStroke(UIDeviceHelper.dpToPx(itemView.getContext(), 2.0f), ThemeColors.getThemeColor(itemView, R.attr.colorPrimary));
        return drawable;
    }

    /**
     * Large previews are used in TILE mode or select mode, small file-type icons otherwise. bind
     * calls this for both iconView and thumbnailView, so the gif button ends in the state set by
     * the second call.
     */
    private void loadThumbnail(ImageView thumbnailView) {
        BinderPage page = item.getPage();
        if (gifPlayButton != null) {
            gifPlayButton.setVisibility(View.GONE);
        }
        if (viewMode == ViewMode.TILE || selectMode) {
            // With no page, a file entity gets its large type icon centred and anything else the
            // default large icon; the tag under glide_image_view_tag is cleared first so a
            // recycled view keeps no earlier page's tag.
            if (page == null) {
                thumbnailView.setTag(R.id.glide_image_view_tag, null);
                EntityBase base = this.item.getItem();
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
                if (base instanceof File2) {
                    thumbnailView.setImageResource(CoreFileUtils.getFileIconResourceForSize((File2) base, true));
                } else {
                    thumbnailView.setImageResource(R.drawable.file_type_default_large);
                }
            } else if (page.getPageType() == 0) {
                // Page type 0 loads the page thumbnail scaled to fit.
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.loadPageThumbnail(page, thumbnailView);
                if (thumbnailLayout != null) {
                    thumbnailLayout.setBackgroundColor(ThemeColors.getThemeColor(thumbnailLayout, R.attr.colorSurfaceVariant));
                }
            } else {
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A GIF page either shows at once through PageHelper or waits behind the play
                // button.
                if (page.isGifImage()) {
                    // Without Wi-Fi, a GIF over 2 MB waits for a tap on the play button
                    if (!AndroidUtils.isWifiConnected()
                            && !page.isOriginalImageExist()
                            && page.getOriginalResource() != null
                            && page.getOriginalResource().getSize() > 2097152L) {
                        // The page and target view are stored on the button so onClick can load
                        // this image when tapped. For example, off Wi-Fi an uncached 3 MB GIF with
                        // a known original resource shows the button, while a 1 MB GIF, or any GIF
                        // on Wi-Fi, loads at once.
                        if (gifPlayButton != null) {
                            gifPlayButton.setVisibility(View.VISIBLE);
                            gifPlayButton.setTag(R.id.tag_key_1, page);
                            gifPlayButton.setTag(R.id.tag_key_2, thumbnailView);
                        }
                    } else {
                        if (gifPlayButton != null) {
                            gifPlayButton.setVisibility(View.GONE);
                        }
                        PageHelper.showPageImage(page, thumbnailView);
                    }
                } else {
                    // Type-60 pages without a thumbnail get the URL icon; every other non-GIF page
                    // loads its thumbnail.
                    if (page.getPageType() == 60 && !page.hasThumbnail()) {
                        thumbnailView.setTag(R.id.glide_image_view_tag, null);
                        thumbnailView.setImageResource(R.drawable.file_type_url_large);
                    } else {
                        ImageLoader.loadPageThumbnail(page, thumbnailView);
                    }
                }
                if (thumbnailLayout != null) {
                    thumbnailLayout.setBackgroundColor(ThemeColors.getThemeColor(thumbnailLayout, R.attr.colorSurfaceVariant));
                }
            }
        } else {
            // Outside TILE mode and select mode, a file entity gets its small file-type icon and
            // anything else the default icon, with no page image loaded.
            if (gifPlayButton != null) {
                gifPlayButton.setVisibility(View.GONE);
            }
            if (thumbnailView != null) {
                EntityBase base = this.item.getItem();
                if (base instanceof File2) {
                    thumbnailView.setImageResource(CoreFileUtils.getFileIconResourceForSize((File2) base, false));
                } else {
                    thumbnailView.setImageResource(R.drawable.file_type_default);
                }
            }
        }
    }

    /**
     * Takes effect on the next bind or loadThumbnail call and does not refresh any view itself.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Uses the file object's updated time for drafts and the item's date otherwise, formatted into
     * the Modified string; it does nothing when the item or detailsView is null.
     */
    public void updateModifiedText(PageItem item) {
        if (detailsView != null && item != null) {
            StringBuilder sb = new StringBuilder();
            String time = AndroidUtils.formatDateTime(ApplicationDelegate.getContext(), item.isDraft() ? item.getFileObject().getUpdatedTime() : item.getDate());
            sb.append(ApplicationDelegate.getFormattedString(R.string.Modified, time));
            String status = sb.toString();
            detailsView.setText(status);
            // Hidden in TILE mode or when the formatted text is empty, and shown in every other
            // case.
            detailsView.setVisibility(TextUtils.isEmpty(status) || viewMode == ViewMode.TILE ? View.GONE : View.VISIBLE);
        }
    }
}
