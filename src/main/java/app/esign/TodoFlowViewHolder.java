/*
 * Binds one e-sign signature file into a list item: a not-ready notice, title and rich-text
 * subtitle, due date, attachments, an optional preparer section and one row per signee with a
 * status label and an overflow menu for reassigning or reminding. refreshActionButtons is the main
 * entry and is run by onTypeChanged while the item is visible. It first reloads the preparer
 * fields from the arguments Bundle, because canPrepare, the notice and the primary button all
 * depend on them, and then refreshes the remaining sections. Display data mostly comes through
 * getTransaction, which prefers a transaction set with setTransaction over baseObject, while mock,
 * workflow-step and custom-folder checks read baseObject directly. For mock files, the real
 * signees passed in the arguments stand in for mock signees with the same sequence number.
 */
package app.esign;

import parcel.ParcelUtils;

import app.action.FlowItemViewHolder;

import app.binder.BinderFileFolderInteractorImpl;
import app.binder.MyProfileInteractorImpl;

import app.collab.MepCoreManager;

import app.common.MeetUiUtil;

import app.core2.ApplicationDelegate;

import app.feed.model.ContactInfo;

import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.SignActionHelper;
import app.image.UserNames;
import app.image.WorkflowUtil;


import kotlin.Unit;

import app.media.MediaUtils;

import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Folder;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.UserTeam;
import app.model.Workflow;
import app.model.WorkflowRole;
import app.model.WorkflowStep;

import app.process.TransactionStepViews;

import theme.ThemeColors;

import app.ui.RichTextCallbacks;
import app.ui.RichTextElement;

import app.ui.util.DdrUtil;

import app.util2.CollectionUtils;

import flow.StepList;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.action.ActionAttachmentUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionMenuPopup;
import com.belrazo.binder.ui.widget.MenuItem2;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * View holder of an e-sign flow item and its signees.
 */
public class TodoFlowViewHolder extends FlowItemViewHolder<SignatureFile> implements View.OnClickListener {
    private static final String TAG = "z";

    /**
     * Callback for the overflow menu's reminder entry; onMoreAction always calls it with isLast
     * set to false.
     */
    public interface ReminderListener {

        void onSendReminder(SigningTask signingTask, boolean isLast);
    }

    /**
     * When set through setTransaction, getTransaction returns this instead of baseObject. The
     * name, signees, due date, attachments and pages then come from it, while mock checks, the
     * workflow step and custom-folder checks still read baseObject.
     */
    private SignatureFile overrideTransaction = null;
    /**
     * Read only by onTypeChanged: when false, containerView is hidden and no refresh runs.
     */
    private boolean visible = true;
    /**
     * Disables the primary button and blocks reminders and reassigning. In bindStepItem it shows
     * state 2 for the first signee of an ordered file, or for every signee of an unordered file,
     * instead of their real state.
     */
    public boolean readOnly = false;
    /**
     * Forces plain step rows labelled waiting to sign, the relative due-date text, a disabled
     * Prepare button and the step-list form of the preparer section.
     */
    public boolean previewMode = false;
    /**
     * Hides the not-started notice and selects the step-list form of the preparer section, the
     * same way previewMode does.
     */
    public boolean showingPlaceholder = false;
    /**
     * Treated like previewMode for step rows and the due date: plain rows, waiting-to-sign labels
     * and relative due text.
     */
    public boolean hideSteps = false;

    // Actions
    private ReminderListener holderListener;
    /**
     * Besides being passed to the preparer's assignee step view, it is told to collapse when the
     * primary button is tapped while the file can still be prepared.
     */
    private ActionCallback reminderListener;

    // Views
    private ViewGroup containerView;
    /**
     * Notice text set by refreshNotice: the action is not ready, a role must be set, or the action
     * is queued.
     */
    private TextView notStartedAlert;
    private TextView typeLabel;
    private ImageView typeIcon;
    private TextView titleLabel;
    private FlexibleRichTextView subtitleView;
    private TextView expiryDateLabel;
    private ViewGroup attachmentContainer;
    private LinearLayout attachmentList;
    /**
     * Preparer section. It is hidden unless readPreparerArguments found both a preparer flag and a
     * preparer.
     */
    private LinearLayout stepRoot;
    /**
     * Holds one row per signee and is cleared and rebuilt on every refreshSteps.
     */
    private LinearLayout stepContainer;
    /**
     * Signee progress text such as 2/3, or a completed, canceled or skip label. The preparer
     * section uses its own progress view, found inside stepRoot.
     */
    private TextView progressCount;
    private Button primaryButton;
    private View buttonsLayout;
    private TextView docCountLabel;

    /**
     * Object id used to build the Board for the reminder and reassign checks. The constructor
     * fills it from the first real signee; otherwise it is taken lazily from baseObject's object
     * id on first use and then kept.
     */
    private String signeeName = "";

    /**
     * Never null after construction, so later lookups need no null check.
     */
    private Bundle arguments;

    /**
     * Maps a signee sequence number to an assignee name. The preview cases of bindAssignee match
     * this name against roleLabels keys by substring.
     */
    private SparseArray<String> signeeSparseMap;

    /**
     * Role key to display label, used by preview types 100 and 101.
     */
    private Map<String, String> roleLabels;

    /**
     * Real signees that resolveTransactionSignee matches by sequence when baseObject is a mock.
     * setTransactionSignees can replace them.
     */
    private List<SigningTask> transactionSignees;

    /**
     * Recomputed by readPreparerArguments on each refreshActionButtons; canPrepare and the
     * preparer section both require it.
     */
    private boolean eSignPreparer;

    private User preparer;

    public boolean isShowingPlaceholder() {
        return showingPlaceholder;
    }

    public void setShowingPlaceholder(boolean showingPlaceholder) {
        this.showingPlaceholder = showingPlaceholder;
    }

    /**
     * Delegates with showDivider false.
     */
    public TodoFlowViewHolder(Context context, View itemView, Listener listener, ActionCallback reminderListener, ReminderListener holderListener, Bundle arguments) {
        this(context, itemView, listener, reminderListener, holderListener, false, arguments);
    }

    /**
     * Looks up every view and parses the Bundle once. When arguments is null, an empty Bundle is
     * kept for later lookups and the signee map, role labels and real signees stay null.
     */
    public TodoFlowViewHolder(Context context, View itemView, Listener listener, ActionCallback reminderListener, ReminderListener holderListener, boolean showDivider, Bundle arguments) {
        super(context, itemView, listener, showDivider);
        this.reminderListener = reminderListener;
        this.holderListener = holderListener;
        this.containerView = itemView.findViewById(R.id.layout_sign_info);
        this.notStartedAlert = itemView.findViewById(R.id.tv_not_started_alert);
        this.typeLabel = itemView.findViewById(R.id.tv_type);
        this.typeIcon = itemView.findViewById(R.id.iv_type);
        this.titleLabel = itemView.findViewById(R.id.tv_title);
        this.subtitleView = itemView.findViewById(R.id.tv_subtitle);
        // The subtitle view may be absent from the layout. Long presses on the rich text are
        // forwarded to itemView, so the item's own long-click handling still fires over the
        // subtitle.
        if (subtitleView != null) {
            subtitleView.setImgClickable(true);
            subtitleView.setTextColor(ThemeColors.resolveColor(subtitleView, R.attr.colorOnSurface));
            // The content width is the screen width minus 32dp. For example, a 1080px-wide screen
            // at density 3 gives 1080 - 96 = 984px.
            subtitleView.setContentWidth((int) UIDeviceHelper.getScreenSize(this.context).width - UIDeviceHelper.dpToPx(context, 32.0f));
            subtitleView.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {

                @Override
                public boolean onViewLongClick(View rich) {
                    // handle rich text long click to parent listener
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onImageClick(ImageView imgView) {
                }

                // The other callbacks are handed to RichTextCallbacks together with this listener;
                // image clicks are ignored.
                @Override
                public void onViewAction(View largeView) {
                    RichTextCallbacks.handleViewAction(this, largeView);
                }

                @Override
                public void onViewClick(View searchedView) {
                    RichTextCallbacks.handleViewClick(this, searchedView);
                }

                @Override
                public void onElementClick(RichTextElement element) {
                    RichTextCallbacks.handleElementClick(this, element);
                }
            });
            // handle rich text long click to parent listener
            subtitleView.setOnLongClickListener(v -> performLongClickOn(itemView, v));
        }
        this.expiryDateLabel = itemView.findViewById(R.id.tv_expiry_date);
        this.attachmentContainer = itemView.findViewById(R.id.layout_transaction_attachment);
        this.attachmentList = itemView.findViewById(R.id.layout_transaction_attachment_list);

        this.stepRoot = itemView.findViewById(R.id.layout_action_step_root);
        this.stepContainer = itemView.findViewById(R.id.esign_step_container);
        this.progressCount = itemView.findViewById(R.id.esign_progress_count);

        this.primaryButton = itemView.findViewById(R.id.btn_action_1);
        this.primaryButton.setOnClickListener(this);
        this.buttonsLayout = itemView.findViewById(R.id.layout_buttons);

        this.docCountLabel = itemView.findViewById(R.id.tv_doc_count);
        // The parsing below still tests the original parameter, so a null Bundle skips it.
        this.arguments = arguments != null ? arguments : new Bundle();
        if (arguments != null) {
            signeeSparseMap = (SparseArray<String>) ParcelUtils.unwrap(arguments.getParcelable("workflow_esign_signees"));
            // Falls back to 102, the normal type, when the key is absent.
            viewType = arguments.getInt("workflow_preview_type", 102);
            roleLabels = (Map<String, String>) ParcelUtils.unwrap(arguments.getParcelable("workflow_role_labels"));
            //get real signees
            List<BinderSigneeVO> signees = (List<BinderSigneeVO>) ParcelUtils.unwrap(
                arguments.getParcelable("workflow_esign_real_signees"));
            // Each real signee is converted and kept. The first one's object id becomes
            // signeeName, so the permission checks later build their Board from it.
            if (signees != null && !signees.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                transactionSignees = new ArrayList<>(signees.size());
                for (BinderSigneeVO vo : signees) {
                    EntityBase signee = vo.toBinderSignee();
                    ((List) transactionSignees).add(signee);
                    if (TextUtils.isEmpty(signeeName)) {
                        // load only once
                        signeeName = signee.getObjectId();
                    }
                }
            }

        }

        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", viewType);
    }

    /**
     * Appends a row that names the custom folder in the primary colour and opens that folder when
     * tapped. Nothing is added when the board's isAcd() is true.
     */
    private void addCustomFolderItem() {
        final Board board = baseObject.getObjectRef();
        if (board.isAcd()) {
            return;
        }
        // Inflated without a parent and attached only when attachmentList exists; the text is
        // still filled in either way.
        final View child = LayoutInflater.from(context).inflate(R.layout.mx_item_action_custom_folder, null);
        if (attachmentList != null) {
            attachmentList.addView(child);
        }

        TextView tvFolderName = child.findViewById(R.id.tv_custom_folder_name);
        String folderName = "";
        if (baseObject.getCustomFolderName() != null) {
            folderName = baseObject.getCustomFolderName();
        }
        // A missing folder name becomes an empty string, so the span below covers no characters.
        String prefix = context.getString(R.string.File_Folder_x, folderName);
        String finalFolderName = folderName;
        tvFolderName.setOnClickListener(v -> openFolderFile(board, finalFolderName, v));
        SpannableString ss = new SpannableString(prefix);
        // Colours the last folderName.length() characters of the formatted text. For example, a
        // 12-character text ending in the 4-character name Docs gets the span from 8 to 12.
        ss.setSpan(new ForegroundColorSpan(
                ThemeColors.resolveColor(tvFolderName, R.attr.colorPrimary)
        ), prefix.length() - folderName.length(), prefix.length(), 0);
        tvFolderName.setText(ss);
    }

    /**
     * Reassigning requires every reminder condition first. BinderActionUtil then decides from the
     * board owner, the transaction creator and the signee's actor; for a mock file, the actor
     * comes from the matching real signee.
     */
    private boolean canReassign(final SigningTask signee) {
        if (!canSendReminder(signee)) {
            return false;
        }

        if (TextUtils.isEmpty(signeeName)) {
            // load only once
            signeeName = baseObject.getObjectId();
        }
        // The Board comes from signeeName, not from the transaction, so real signees loaded in the
        // constructor decide which board is checked.
        Board b = new Board(signeeName);
        BoardUserGroup owner = b.getOwner();
        SigningTask e = resolveTransactionSignee(signee);
        User assignee = e.getActor();
        return BinderActionUtil.canReassignAction(owner, getTransaction().getCreator(), assignee, true);
    }

    /**
     * Checks are applied in order: preview types 100 and 101 and readOnly never remind, boards
     * with isAcd() never remind, and then the org-manager flag or a board-type board is required.
     * After that, skipped signees are excluded, the state must be 1 or 2, and BinderUtil decides
     * for the board.
     */
    private boolean canSendReminder(final SigningTask signee) {
        // 100: preview without assigned roles, 101: preview with assigned roles
        if (viewType == 101 || viewType == 100) {
            return false;
        }
        if (readOnly) {
            return false;
        }
        if (TextUtils.isEmpty(signeeName)) {
            // load only once
            signeeName = baseObject.getObjectId();
        }
        Board b = new Board(signeeName);
        if (b.isAcd()) {
            //acd is not supported
            return false;
        }
        // When the org-manager flag is false, only boards whose isBoardType() is true pass.
        if (!MepCoreManager.getInstance().getBoardManager().getOrgManager() && !b.isBoardType()) {
            return false;
        }
        // For mock files the real state is replaced with 1, so mock signees always pass the state
        // check below.
        int state = signee.getSigningState();
        //in mock mode, all of them are waiting to sign
        if (baseObject.isMock()) {
            state = 1;
        }
        //skipped signees get no reminder
        if (signee.getStatus() == 50) {
            return false;
        }

        //Can't send reminder when signee is not sign-able
        if (state != 2 && state != 1) {
            return false;
        }

        // Only reached for a signee in state 1 or 2 on a supported board.
        return BinderUtil.canSendInviteTo(b);

    }

    /**
     * Adds conditions on top of canSendReminder: normal view type, reminders enabled in the user's
     * permissions, and a signee who is neither the current user nor a placeholder, is in state 2
     * and is not part of a mock. bindStepItem only shows the Send Reminder entry when this holds
     * and the row is in progress.
     */
    private boolean canSendLastReminder(final SigningTask signee) {
        //check if we can send any reminder first
        if (!canSendReminder(signee)) {
            return false;
        }

        int state = signee.getSigningState();
        // only for a signee other than me who is not a placeholder and is signing now
        return viewType == 102
            && MyProfileInteractorImpl.getInstance().getPermissions().isReminderEnabled()
            && !signee.getActor().isMyself2()
            && !signee.getActor().isPlaceholder()
            && state == 2 && !baseObject.isMock();
    }

    /**
     * True when the transaction has no pages, or when it still awaits preparation and this is not
     * the prepare action itself. refreshAttachments uses it to hide the attachment block.
     */
    private boolean shouldHideAssignees() {
        boolean empty = getTransaction().getPages().isEmpty();
        return empty || (!isPrepareAction() && canPrepare());
    }

    /**
     * Only mock files with real signees are remapped. For example, a mock signee with sequence 2
     * returns the real signee whose sequence is 2; without a match, or for real files, the given
     * signee is returned.
     */
    private SigningTask resolveTransactionSignee(SigningTask signee) {
        if (!baseObject.isMock()) {
            return signee;
        }
        if (CollectionUtils.isEmpty(transactionSignees)) {
            return signee;
        }
        for (SigningTask ts : transactionSignees) {
            if (ts.getSequence() == signee.getSequence()) {
                return ts;
            }
        }
        return signee;
    }

    /**
     * Priority order: an explicit preparer user, then a role id looked up among the variables of
     * the board's workflow, then baseObject's own preparation flag and editor. If a key is present
     * but its value is null, both fields keep whatever the previous call left.
     */
    private void readPreparerArguments() {
        if (arguments.containsKey("extra_arg_e_sign_preparer_user")) {
            UserObjectVO vo = (UserObjectVO) ParcelUtils.unwrap(arguments.getParcelable("extra_arg_e_sign_preparer_user"));
            if (vo != null) {
                eSignPreparer = true;
                preparer = vo.toUserObject();
            }
        } else if (arguments.containsKey("extra_arg_e_sign_preparer_role_id")) {
            String roleId = arguments.getString("extra_arg_e_sign_preparer_role_id");
            if (roleId != null) {
                eSignPreparer = true;
                // An absent binder id gives an empty id, and the lookup then depends on what Board
                // returns for it.
                String boardId = arguments.getString("workflow_binder_id", "");
                Board board = new Board(boardId);
                Workflow workflow = board.getWorkflow();
                if (workflow != null) {
                    preparer = WorkflowUtil.findVariable(workflow, roleId);
                }
            }
        } else {
            // Only in this branch can eSignPreparer become false again.
            eSignPreparer = baseObject.isPreparationEnabled();
            preparer = baseObject.getEditor();
        }
    }

    private SignatureFile getTransaction() {
        // Passing null to setTransaction brings back baseObject.
        if (overrideTransaction == null) {
            return baseObject;
        }
        return overrideTransaction;
    }

    /**
     * When baseObject has no workflow step, a step is built from the step id and org binder id in
     * the arguments. This lets canPrepare and the preparer section work without one; if either id
     * is empty, the result is null.
     */
    private WorkflowStep getStep() {
        WorkflowStep step = baseObject.getWorkflowStep();
        if (step == null) {
            String stepId = arguments.getString("workflow_step_id");
            String boardId = arguments.getString("edit_org_binder_id", "");
            if (!TextUtils.isEmpty(stepId) && !TextUtils.isEmpty(boardId)) {
                step = new WorkflowStep();
                step.setId(stepId);
                step.setObjectId(boardId);
            }
        }
        return step;
    }

    private boolean hasPendingSignee() {
        // Mock files are judged from their signee list, because a mock has no pending signee of
        // its own.
        if (baseObject.isMock()) {
            List<SigningTask> signees = ((SignatureFile) baseObject).getSignees();
            // For ordered signing, only the first unsubmitted signee counts. For example, with
            // [submitted, unsubmitted without contact, unsubmitted with contact] the result is
            // false, because the second signee decides.
            if (getTransaction().isSignByOrder()) {
                for (SigningTask s : signees) {
                    if (!s.isSubmitted()) { // not submitted yet
                        // check who signs next
                        return MediaUtils.hasContact(s);
                    }
                }
            } else {
                // For unordered signing, any unsubmitted signee with a contact is enough.
                for (SigningTask s : signees) {
                    if (!s.isSubmitted() && MediaUtils.hasContact(s)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Real files need a pending signee with a contact and an unfinished transaction.
        return MediaUtils.hasContact(baseObject.getPendingSignee()) && !baseObject.isFinished();
    }

    private boolean isPrepareAction() {
        return arguments.getBoolean("esign_action_prepare", false);
    }

    private boolean hasRoleToSet() {
        // While preparation is possible, a placeholder editor alone means a role is still missing.
        if (canPrepare()) {
            User editor = baseObject.getEditor();
            if (editor != null && editor.isPlaceholder()) {
                return true;
            }
        }
        SignatureFile transaction = getTransaction();
        // Otherwise any signee whose actor, resolved through the real signees for mocks, is a
        // placeholder counts. This drives the role-needed notice in refreshNotice.
        for (SigningTask s : transaction.getSignees()) {
            if (resolveTransactionSignee(s).getActor().isPlaceholder()) {
                return true;
            }
        }
        return false;
    }

    private void openTeamMemberList(UserTeam userTeam, View view) {
        context.startActivity(TeamMemberListActivity.createIntent(context, userTeam));
    }

    private void openMemberList(EntityBase userTeam, View view) {
        // Callers only pass org-type BoardUserGroup users here, so the cast holds.
        BoardUserGroup group = (BoardUserGroup) userTeam;
        context.startActivity(TeamMemberListActivity.createIntent(context, group.getMembership()));
    }

    private Unit onMoreAction(SigningTask signingTask, MenuItem2 item) {
        // 2022: reassign, 2023: send reminder
        if (item.getId() == 2022) {
            // The ids match the MenuItem2 entries built in bindStepItem. Reassign goes to the item
            // listener and reminder goes to holderListener.
            listener.onItemMenu(signingTask);
        } else if (item.getId() == 2023) {
            holderListener.onSendReminder(signingTask, false);
        }
        return null;
    }

    private void showMoreMenu(ImageView moreIcon, List items2, SigningTask sign, View v) {
        // The popup is anchored on the row's more icon, and each choice is routed with that row's
        // signee.
        ActionMenuPopup popup = new ActionMenuPopup(context, moreIcon, items2, item -> onMoreAction(sign, item));
        popup.show();
    }

    private void openFolderFile(Board board, String folderName, View v) {
        BinderFileFolderInteractorImpl folderInteractor = new BinderFileFolderInteractorImpl();
        // The interactor is subscribed to the board before its folders are read.
        folderInteractor.subscribe(board, null, null);
        // A null parent lists only top-level folders, so a nested custom folder is not found.
        List<Folder> folderlist = folderInteractor.retrieveSubFolders2(null);
        for (Folder folder : folderlist) {
            // 20: custom action folder
            if (20 == folder.getFolderType()) {
                // Opens the first top-level folder of type 20 whose name matches exactly; with no
                // match, nothing happens.
                if (folderName.equals(folder.getName())) {
                    Intent intent = WorkFlowFilesActivity.getStartIntent(context, board.getUserBoard(), folder);
                    context.startActivity(intent);
                    break;
                }
            }
        }

    }

    private boolean canPrepare() {
        WorkflowStep currentStep = getStep();
        // All four conditions must hold. For example, once the step is in progress, the result is
        // false, so the Prepare button and the waiting-to-sign overrides disappear.
        return eSignPreparer &&
            preparer != null &&
            currentStep != null &&
            !WorkflowUtil.isStepInProgress(currentStep);
    }

    private static boolean performLongClickOn(View view, View v) {
        // Returning true marks the original long press as consumed after it is forwarded.
        view.performLongClick();
        return true;
    }

    private void addEmptyAssigneeView() {
        TextView textView = new TextView(context);
        textView.setText(R.string.If_action_is_ready_you_ll_see_assignees_here);
        textView.setTextColor(ThemeColors.resolveColor(textView, R.attr.colorOnSurfaceVariant));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // 15sp text with the dimen_20 resource as left and right padding, filling the container's
        // width.
        int paddingHor = (int) context.getResources().getDimension(R.dimen.dimen_20);
        textView.setPadding(paddingHor, 0, paddingHor, 0);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        stepContainer.addView(textView);
    }

    private void refreshPreparerSection() {
        // Without a preparer flag and a preparer, the whole section is hidden.
        if (!eSignPreparer || preparer == null) {
            stepRoot.setVisibility(View.GONE);
            return;
        }
        WorkflowStep currentStep = getStep();
        // Preparation counts as completed once the current step is in progress or this view is the
        // prepare action itself.
        boolean isCurrentStep = currentStep != null && WorkflowUtil.isStepInProgress(currentStep);
        boolean prepareAction = isPrepareAction();

        itemView.findViewById(R.id.e_sign_progress_space).setVisibility(View.GONE);

        stepRoot.setVisibility(View.VISIBLE);
        TextView processInfo = stepRoot.findViewById(R.id.tv_process_info);
        TextView progressCount = stepRoot.findViewById(R.id.progress_count);
        LinearLayout stepContainer = stepRoot.findViewById(R.id.step_container);

        processInfo.setText(context.getString(R.string.Will_be_prepared_by));
        // The completed state shows Completed in the approved colour; otherwise it shows 0/1, for
        // a single preparer who has not finished yet.
        boolean completed = isCurrentStep || prepareAction;
        progressCount.setTextColor(completed ? context.getResources().getColor(R.color.transaction_approved_border)
            : ThemeColors.resolveColor(progressCount, R.attr.colorOnSurfaceVariant));
        progressCount.setText(
            completed ? context.getString(R.string.Completed) : "0/1"
        );

        stepContainer.removeAllViews();

        // The board id falls back from the workflow binder id to the org binder id, and then to
        // baseObject's object id for the Board only.
        String boardId = arguments.getString("workflow_binder_id", "");
        if (TextUtils.isEmpty(boardId)) {
            boardId = arguments.getString("edit_org_binder_id", "");
        }
        Board board = new Board(TextUtils.isEmpty(boardId) ? baseObject.getObjectId() : boardId);
        User signee = preparer;
        // Workflow roles are shown as they are, while real users are swapped for the contact found
        // under the board id.
        if (!(signee instanceof WorkflowRole)) {
            signee = MediaUtils.findContactByName(boardId, signee);
        }

        // Preview, placeholder and prepare views show a single step-list item with the preparer as
        // assignee, numbered as step 1 of 1.
        if (prepareAction || previewMode || showingPlaceholder) {
            StepList stepList = new StepList();
            stepList.mode = 1;
            stepList.assignee = preparer;
            action.await.TransactionStepViews.addStepItemView(
                context,
                stepContainer,
                stepList,
                0,
                1,
                1,
                true,
                (currentStep != null && currentStep.getStatus() <= 6),
                completed,
                false,
                true);
        } else {
            // Otherwise an assignee step view is shown with reminder support. A preparer that is
            // not a BoardUserGroup is replaced by an empty group.
            action.await.TransactionStepViews.addAssigneeStepView(
                context,
                stepContainer,
                board,
                -1,
                arguments,
                signee instanceof BoardUserGroup ? (BoardUserGroup) signee : new BoardUserGroup(),
                isCurrentStep,
                !isCurrentStep && currentStep != null && currentStep.getStatus() == 10,
                viewType,
                reminderListener,
                baseObject);
        }
    }

    /**
     * Builds one row for a signee. It picks the normal or in-progress layout, sets the avatar and
     * indicators by the user's type, the order number, the overflow menu, a status label and the
     * disabled look. Rows are appended to stepContainer in call order.
     */
    protected void bindStepItem(final SigningTask signee, EntityBase user, String assigneeName, int index, boolean isPlaceholderRole) {
        if (signee == null || user == null) {
            return;
        }
        WorkflowStep currentStep = baseObject.getWorkflowStep();
        SignatureFile transaction = getTransaction();
        // status 50: skipped
        boolean hasSkipped = currentStep != null && currentStep.getStatus() == 50;
        if (signee.getStatus() == 50) {
            hasSkipped = true;
        }
        int state;
        if (readOnly) {
            // In readOnly mode, the first signee of an ordered file, or every signee of an
            // unordered file, is shown in state 2. For example, in an ordered file index 1 shows 2
            // while index 3 keeps its real state.
            if (transaction.isSignByOrder() && index != 1) {
                state = signee.getSigningState();
            } else {
                state = 2;
            }
        } else {
            state = signee.getSigningState();
        }
        // Mock files override every case above with state 1.
        if (baseObject.isMock()) {
            state = 1;
        }

        View v;
        boolean inProgress;
        // The plain layout is forced for object type 30, skipped rows, hideSteps, preview, or a
        // file still awaiting preparation. Otherwise the in-progress layout is used only for state
        // 2 on an unfinished transaction.
        if (getObjectType() == 30 || hasSkipped || hideSteps
            || previewMode || (canPrepare() && !isPrepareAction())) {
            v = LayoutInflater.from(context).inflate(R.layout.layout_action_step_item, null, false);
            inProgress = false;
        } else if (state == 2 && !transaction.isFinished()) {
            v = LayoutInflater.from(context).inflate(R.layout.layout_action_step_item_in_progress, null, false);
            inProgress = true;
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.layout_action_step_item, null, false);
            inProgress = false;
        }
        stepContainer.addView(v);

        View indexLayout = v.findViewById(R.id.layout_index);
        if (indexLayout != null) {
            // The order number only shows for ordered signing with more than one signee.
            if (!transaction.isSignByOrder() || transaction.getSignees().size() == 1) {
                indexLayout.setVisibility(View.GONE);
            }
        }

        MXCoverView avatarView = v.findViewById(R.id.iv_avatar);
        // Set again at the end, once the disabled state is known.
        avatarView.setAlpha(inProgress ? 1.f : 0.6f);
        TextView nameText = v.findViewById(R.id.tv_assign_name);
        TextView meLabel = v.findViewById(R.id.label_me);
        TextView signeeStatus = v.findViewById(R.id.trans_step_label);
        TextView signeeStatus2 = v.findViewById(R.id.trans_step_label2);
        final ImageView moreIcon = v.findViewById(R.id.iv_right);
        ImageView externalIndicator = v.findViewById(R.id.external_indicator);
        ImageView teamIndicator = v.findViewById(R.id.team_indicator);
        externalIndicator.setVisibility(View.GONE);
        meLabel.setVisibility(View.GONE);
        teamIndicator.setVisibility(View.GONE);

        nameText.setText(assigneeName);
        avatarView.setVisibility(View.VISIBLE);

        boolean isClientGroup = false;
        //Client group is an team but using client style
        if (isPlaceholderRole) {
            // Placeholder roles get a generated cover from a WorkflowRole that carries the display
            // label as its name.
            CoverLoader.showUserCover(avatarView, new WorkflowRole("", assigneeName, null, false));
        } else if (user instanceof UserTeam) {
            // Teams get a team cover, an external indicator when their type is enabled, and a team
            // indicator that opens the member list. isClientGroup later chooses the wording of the
            // empty-members label.
            UserTeam userTeam = (UserTeam) user;
            CoverLoader.showClientCover(avatarView, userTeam);
            externalIndicator.setVisibility(MeetUiUtil.isTypeEnabled(userTeam) ? View.VISIBLE : View.GONE);
            teamIndicator.setVisibility(View.VISIBLE);
            teamIndicator.setOnClickListener(v1 -> openTeamMemberList(userTeam, v1));
            isClientGroup = userTeam.isClientGroup();
        } else if (user instanceof BoardUserGroup && ((BoardUserGroup) user).isOrgType()) {
            // Org-type board user groups take the same path, but read client-group and type flags
            // from their membership.
            BoardUserGroup userTeam = (BoardUserGroup) user;
            isClientGroup = ((BoardUserGroup) user).getMembership().isClientGroup();
            CoverLoader.showChatCover(avatarView, userTeam);
            externalIndicator.setVisibility(MeetUiUtil.isTypeEnabled(userTeam.getMembership()) ? View.VISIBLE : View.GONE);
            teamIndicator.setVisibility(View.VISIBLE);
            teamIndicator.setOnClickListener(v1 -> openMemberList(user, v1));
        } else if (user instanceof User) {
            // Single users show the me label for the current user, and the external indicator when
            // isPresenting holds for them.
            User users = (User) user;
            CoverLoader.showUserAvatarFor(avatarView, users, false);
            meLabel.setVisibility(users.isMyself2() ? View.VISIBLE : View.GONE);
            externalIndicator.setVisibility(MeetUiUtil.isPresenting(users) ? View.VISIBLE : View.GONE);
        }

        TextView indexLabel = v.findViewById(R.id.tv_order_num);
        // The number is always set, even when its layout is hidden, and is coloured primary only
        // on in-progress rows.
        indexLabel.setText(String.valueOf(index));
        if (inProgress) {
            indexLabel.setTextColor(ThemeColors.resolveColor(indexLabel, R.attr.colorPrimary));
        }

        List items2 = new ArrayList<>();
        // The reassign entry appears whenever canReassign holds.
        if (canReassign(signee)) {
            items2.add(new MenuItem2(2022, context.getString(R.string.Reassign), ""));
        }

        // The reminder entry also needs an in-progress row. Its secondary text shows the last
        // reminder date only when a positive time is stored.
        if (canSendLastReminder(signee)) {
            if (inProgress) {
                long lsst = baseObject.getLastReminderTime(signee, false);
                String lst = "";
                if (lsst > 0) {
                    lst = context.getString(R.string.Last_sent_date, DateFormatUtils.formatRecentDate(lsst));
                }
                items2.add(new MenuItem2(2023, context.getString(R.string.Send_Reminder), lst));
            }
        }

        if (!items2.isEmpty()) {
            moreIcon.setVisibility(View.VISIBLE);
            moreIcon.setImageResource(R.drawable.ic_more_vertical);
            // The multiply colour zeroes the red, green and blue channels, so each pixel becomes
            // the added secondary label colour while alpha is kept, which tints the icon in that
            // colour.
            moreIcon.setColorFilter(new LightingColorFilter(0xFF000000, context.getResources().getColor(R.color.light_label_secondary)));
            moreIcon.setOnClickListener(v1 -> showMoreMenu(moreIcon, items2, signee, v1));
        } else {
            moreIcon.setVisibility(View.GONE);
        }

        // Defaults give a filled label in disabled colours. A fill of 0 later switches to a tinted
        // label.
        String statusLabel = "";
        int labelTintColor = ThemeColors.resolveColor(context, R.attr.colorOnDisabled, 0);
        int labelFillColor = context.getResources().getColor(R.color.colorDisabled);

        // The && terms bind tighter than ||, so this means an org group with no members or a team
        // with no members. Either case shows a 0-member count worded by group kind.
        if (user instanceof BoardUserGroup && ((BoardUserGroup) user).isOrgType()
            && ((BoardUserGroup) user).getMembership().getMembersCount() <= 0
            || user instanceof UserTeam && ((UserTeam) user).getMembersCount() <= 0) {
            statusLabel = isClientGroup ?
                context.getResources().getQuantityString(R.plurals.group_members_x, 0, Integer.valueOf(0))
                : context.getResources().getQuantityString(R.plurals.x_Members, 0, Integer.valueOf(0));
        } else if (state <= 2
            && getObjectType() == 30) {
            // For object type 30, rows in states up to 2 read Canceled.
            statusLabel = context.getString(R.string.Canceled);
        } else if (hideSteps || previewMode) {
            statusLabel = context.getString(R.string.Waiting_To_Sign);
        } else if (hasSkipped) {
            statusLabel = context.getString(R.string.Skipped);
        } else {
            // Remaining rows map their state to a label: 0 void, 1 waiting, 2 signing, 3 declined,
            // 4 signed, 5 canceled. Signed, declined and signing use tinted labels without a fill.
            switch (state) {
                case 0:
                    statusLabel = context.getString(R.string.Void);
                    break;
                case 4:
                    statusLabel = context.getString(R.string.Signed);
                    labelTintColor = context.getResources().getColor(R.color.transaction_approved_color);
                    labelFillColor = 0;
                    break;
                case 3:
                    statusLabel = context.getString(R.string.Declined);
                    labelTintColor = context.getResources().getColor(R.color.transaction_canceled_color);
                    labelFillColor = 0;
                    break;
                case 5:
                    statusLabel = context.getString(R.string.Canceled);
                    break;
                case 2:
                    //override the status if the action has not been prepared yet
                    if (canPrepare() && !isPrepareAction()) {
                        // A state-2 signee of a file still awaiting preparation keeps the filled
                        // waiting look instead of signing.
                        statusLabel = context.getString(R.string.Waiting_To_Sign);
                        labelTintColor = ThemeColors.resolveColor(context, R.attr.colorOnDisabled, 0);
                    } else {
                        statusLabel = context.getString(R.string.Signing_x);
                        labelTintColor = ThemeColors.resolveColor(signeeStatus, R.attr.colorPrimary);
                        labelFillColor = 0;
                    }
                    break;
                case 1:
                    statusLabel = context.getString(R.string.Waiting_To_Sign);
                    labelTintColor = ThemeColors.resolveColor(context, R.attr.colorOnDisabled, 0);
                    break;
                // Unknown states show an empty tinted label with no colour.
                default:
                    statusLabel = "";
                    labelTintColor = 0;
                    labelFillColor = 0;
                    break;
            }
        }
        // A non-zero fill selects the filled style; otherwise only the text tint is applied.
        if (labelFillColor != 0) {
            TransactionStepViews.applyFilledLabel(signeeStatus, statusLabel, labelTintColor, labelFillColor);
        } else {
            TransactionStepViews.applyTintedLabel(signeeStatus, statusLabel, labelTintColor);
        }

        // Users count as disabled when disabled or locked, and org-type groups when the board user
        // is deleted.
        boolean disabled = false;
        if (user instanceof User) {
            User contact = (User) user;
            disabled = contact.isDisabled() || contact.isLocked();
        }

        if (!disabled && user instanceof BoardUserGroup) {
            if (((BoardUserGroup) user).isOrgType()) {
                BoardUserGroup contact = (BoardUserGroup) user;
                disabled = contact.isBoardUserDeleted();
            }
        }

        // Disabled rows swap the status for a second label with deactivated or deleted text, and
        // grey out the name.
        if (disabled) {
            signeeStatus.setVisibility(View.GONE);
            signeeStatus2.setVisibility(View.VISIBLE);
            String deactivatedString = ApplicationDelegate.getString2(R.string.User_Deactivated);
            if (((User) user).isLocked()) {
                deactivatedString = ApplicationDelegate.getString2(R.string.User_Deleted);
            } else if (user instanceof BoardUserGroup && (((BoardUserGroup) user).isOrgType())
                && ((BoardUserGroup) user).isOrgDeleted()) {
                BoardUserGroup group = (BoardUserGroup) user;
                deactivatedString = ApplicationDelegate.getString2(group.getMembership().isClientGroup() ? R.string.Client_Group_Deleted : R.string.Team_Deleted);
            }
            signeeStatus2.setText(deactivatedString);
            signeeStatus2.setTextColor(ThemeColors.resolveColor(signeeStatus2, R.attr.colorOnDisabled));
            nameText.setTextColor(ThemeColors.resolveColor(signeeStatus2, R.attr.colorOnDisabled));
        } else {
            signeeStatus.setVisibility(View.VISIBLE);
            signeeStatus2.setVisibility(View.GONE);
        }
        // Full opacity only for an enabled in-progress row; every other row is drawn at 0.6.
        avatarView.setAlpha(inProgress && !disabled ? 1.f : 0.6f);
        teamIndicator.setEnabled(!disabled);
        externalIndicator.setAlpha(!disabled ? 1.f: 0.6f);
    }

    /**
     * Order matters: readPreparerArguments must run before refreshNotice and canPrepare, which
     * read the preparer fields. The primary button is then chosen case by case, and the method
     * ends by refreshing the remaining sections. It does nothing until baseObject is bound.
     */
    public void refreshActionButtons() {
        if (baseObject == null) {
            return;
        }

        readPreparerArguments();
        refreshNotice();

        refreshSubtitle();

        typeLabel.setText(context.getString(R.string.E_Sign));
        typeIcon.setImageResource(R.drawable.ic_action_type_esign);

        // Object type 30 hides all buttons.
        if (getObjectType() == 30) {
            buttonsLayout.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
        } else if (canPrepare() && !isPrepareAction()) {
            // A file that can still be prepared shows Prepare, disabled in readOnly, preview and
            // preview types 100 and 101. canPrepare guarantees preparer is non-null below.
            buttonsLayout.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.Prepare);
            if (readOnly || previewMode) {
                primaryButton.setEnabled(false);
            } else {
                if (viewType == 100
                    || viewType == 101) {
                    primaryButton.setEnabled(false);
                } else {
                    primaryButton.setEnabled(true);
                    // When enabled, the button only shows if the preparer is the current user or
                    // their team; buttonsLayout stays visible either way.
                    primaryButton.setVisibility(preparer.isMyself2() || preparer.isMyTeam() ? View.VISIBLE : View.GONE);
                }
            }
        } else if (readOnly) {
            buttonsLayout.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.Review_Sign);
            primaryButton.setEnabled(false);
        } else if (baseObject.isMock()) {
            // Normal-type mocks with no pending signee show nothing. Other mocks show a disabled
            // Review and Sign button.
            if (viewType == 102 && !hasPendingSignee()) {
                // show nothing
                buttonsLayout.setVisibility(View.GONE);
                primaryButton.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(R.string.Review_Sign);
                primaryButton.setEnabled(false);
            }
        } else if (hasPendingSignee() &&
            (MepCoreManager.getInstance().getBoardManager().isOwner() || baseObject.getWorkflowStep() != null)) {
            // Real files enable Review and Sign when a signee is pending and the user owns the
            // board or the file belongs to a workflow step.
            buttonsLayout.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.Review_Sign);
            primaryButton.setEnabled(true);
        } else {
            buttonsLayout.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
        }
        // The subtitle is refreshed again here after the button state, followed by the other
        // sections in order.
        refreshSubtitle();
        refreshDueDate();
        refreshAttachments();
        refreshPreparerSection();
        refreshSteps();

    }

    public void refreshDueDate() {
        SignatureFile signature = getTransaction();
        // A due date of zero or less hides the label.
        long dueDate = signature.getDueDate();
        if (expiryDateLabel != null) {
            expiryDateLabel.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                // Preview and hidden-step views show the due time relative to the step starting.
                if (hideSteps || previewMode) {
                    String dueLabel = DateFormatUtils.formatRemainingTime(context, R.string.Due_date_After_Starting, dueDate, baseObject.getDueInTimeframe(), true);
                    expiryDateLabel.setTextColor(ThemeColors.resolveColor(expiryDateLabel, R.attr.colorOnSurfaceVariant));
                    expiryDateLabel.setText(dueLabel);
                } else if (baseObject.isMock()) {
                    // Mock files resolve the board id the same way as the preparer section, and
                    // take both text and colour from the returned entry.
                    String boardId = arguments.getString("workflow_binder_id", "");
                    if (TextUtils.isEmpty(boardId)) {
                        boardId = arguments.getString("edit_org_binder_id", "");
                    }
                    Board board = new Board(TextUtils.isEmpty(boardId) ? baseObject.getObjectId() : boardId);

                    Map.Entry<String, Integer> entry = DateFormatUtils.formatRemainingTimeEntry(context, R.string.Due_date_After_Starting, dueDate, baseObject.getDueInTimeframe(), board.getDueDate(), board.isMeetingType());
                    expiryDateLabel.setText(entry.getKey());
                    expiryDateLabel.setTextColor(entry.getValue());
                } else {
                    // Real files show the formatted date. It turns red when due today or already
                    // past, unless the file is in progress or stopped. For example, a date from
                    // yesterday on a file that is neither turns red.
                    expiryDateLabel.setText(DateFormatUtils.formatDueDate(context, dueDate, baseObject.isInProgress() || baseObject.isStopped()));
                    if (baseObject.isInProgress() || baseObject.isStopped()) {
                        expiryDateLabel.setTextColor(ThemeColors.resolveColor(expiryDateLabel, R.attr.colorOnSurfaceVariant));
                    } else if (DateFormatUtils.isToday(dueDate)) {
                        expiryDateLabel.setTextColor(ContextCompat.getColor(context, R.color.red));
                    } else if (dueDate < System.currentTimeMillis()) {
                        expiryDateLabel.setTextColor(ContextCompat.getColor(context, R.color.red));
                    } else {
                        expiryDateLabel.setTextColor(ThemeColors.resolveColor(expiryDateLabel, R.attr.colorOnSurfaceVariant));
                    }
                }
            }
        }
    }

    public void refreshAttachments() {
        if (shouldHideAssignees()) {
            attachmentContainer.setVisibility(View.GONE);
        } else {
            attachmentContainer.setVisibility(View.VISIBLE);
            if (attachmentList != null) {
                attachmentList.removeAllViews();
            }
            // The attachment rows are rebuilt from scratch on each refresh, from getTransaction.
            ActionAttachmentUtils.addAttachmentView(getTransaction(), context, attachmentList, listener, false);
            // The custom-folder row also needs a custom folder, an in-progress file and a
            // non-empty converted file, all read from baseObject.
            if (baseObject.hasCustomFolder() && baseObject.isInProgress() &&
                !TextUtils.isEmpty(baseObject.getConvertedFile())) {
                addCustomFolderItem();
            }
        }
    }

    /**
     * Takes effect on the next refresh; passing null falls back to baseObject.
     */
    public void setTransaction(SignatureFile transaction) {
        overrideTransaction = transaction;
    }

    /**
     * Replaces the list used to resolve mock signees, including a list loaded in the constructor.
     */
    public void setTransactionSignees(List<SigningTask> transactionSignees) {
        this.transactionSignees = transactionSignees;
    }

    /**
     * Only read on the next onTypeChanged.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Finds a display name and user for one signee according to viewType, and then binds its row.
     * order is the 1-based position from refreshSteps. In the preview types, a signee whose name
     * matches no role key adds no row.
     */
    protected void bindAssignee(SigningTask signeeContact, int order) {
        if (signeeContact == null) {
            return;
        }
        String assigneeName = "";
        String signerLabel = null;
        switch (viewType) {
            case 100: // preview without assigned roles
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeSparseMap);
                // The assignee name is the map entry whose key equals the signee's sequence;
                // otherwise it stays empty.
                if (signeeSparseMap != null) {
                    for (int i = 0; i < signeeSparseMap.size(); i++) {
                        if (signeeContact.getSequence() == signeeSparseMap.keyAt(i)) {
                            assigneeName = signeeSparseMap.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                // The first role key contained in the name picks the label. For example, a name
                // containing the key signer1 shows roleLabels.get("signer1") as a placeholder
                // role.
                if (roleLabels != null) {
                    Iterator<String> iterator = roleLabels.keySet().iterator();
                    while (iterator.hasNext()) {
                        String roleKey = iterator.next();
                        if (!TextUtils.isEmpty(assigneeName)) {
                            if (assigneeName.contains(roleKey)) {
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                // role name
                                signerLabel = roleLabels.get(roleKey);
                                bindStepItem(signeeContact, signeeContact.getActor(), signerLabel, order, true);
                                break;
                            }
                        }
                    }
                }
                break;
            case 101: // preview with assigned roles
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeSparseMap);
                if (signeeSparseMap != null) {
                    for (int i = 0; i < signeeSparseMap.size(); i++) {
                        if (signeeContact.getSequence() == signeeSparseMap.keyAt(i)) {
                            assigneeName = signeeSparseMap.valueAt(i);
                            break;
                        }
                    }
                }
                // Assigned roles come from the arguments as a map from role key to contact.
                Map<String, ContactInfo> assignedRoles = (Map<String, ContactInfo>) ParcelUtils.unwrap(arguments.getParcelable("workflow_assigned_roles"));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (roleLabels != null) {
                    Set<String> roles = roleLabels.keySet();
                    for (String roleKey : roles) {
                        if (TextUtils.isEmpty(assigneeName)) {
                            continue;
                        }
                        if (assigneeName.contains(roleKey)) {
                            ContactInfo roleAssignee = null;
                            if (assignedRoles != null && assignedRoles.containsKey(roleKey)) {
                                roleAssignee = assignedRoles.get(roleKey);
                            }
                            // A role with an assigned contact shows that contact. Users get their
                            // plain name, teams their group name, and anything else an empty name.
                            if (roleAssignee != null) {
                                // there is assigned user
                                EntityBase user = (EntityBase) roleAssignee.getItem();
                                // The contact replaces the signee's actor, and the row is not
                                // treated as a placeholder role.
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                String nn = "";
                                if (user instanceof User) {
                                    nn = UserNames.getPlainContactName((User) user);
                                } else if (user instanceof UserTeam) {
                                    nn = ((UserTeam) user).getGroupName();
                                }
                                bindStepItem(signeeContact, user, nn, order, false);
                            } else {
                                // no assigned user
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, no assignee, show role name");
                                bindStepItem(signeeContact, signeeContact.getActor(), roleLabels.get(roleKey), order, true);
                            }
                            break;
                        }
                    }
                }
                break;
            case 102: // normal
                int index;
                // Mock files resolve the real signee first and then look up its actor as a contact
                // in the file's board.
                if (baseObject.isMock()) {
                    SignatureFile s = (SignatureFile) baseObject;
                    // resolve signee
                    SigningTask mappedSignee = resolveTransactionSignee(signeeContact);
                    // Contact lookup is keyed by the mock file's object id.
                    User preparedUser = MediaUtils.findContactByName(s.getObjectId(), mappedSignee.getActor());
                    List<SigningTask> signees = s.getSignees();
                    if (signees != null) {
                        // The user id of the mock signee with the same sequence becomes the key
                        // for the workflow assignee name; if several match, the last one wins.
                        for (SigningTask s2 : signees) {
                            if (signeeContact.getSequence() == s2.getSequence()) {
                                assigneeName = s2.getActor().getUserId();
                            }
                        }
                    }
                    // The board's workflow decides whether a role name is shown.
                    Board b = new Board();
                    b.setObjectId(s.getObjectId());
                    if (b.getWorkflow() != null
                        // must be a placeholder role
                        && preparedUser.isPlaceholder()) {
                        Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                        // role name
                        index = order;
                        // The row is bound to the signee at position order - 1 in the mock's list.
                        // For example, order 2 reads getSignees().get(1).
                        SigningTask si = s.getSignees().get(index - 1);
                        signerLabel = WorkflowUtil.getAssigneeName(context, b.getWorkflow(), assigneeName);
                        bindStepItem(si, si.getActor(), signerLabel, order, true);
                    } else {
                        // real user
                        bindStepItem(signeeContact, preparedUser, UserNames.getPlainContactName(preparedUser), order, false);
                    }
                } else {
                    User user = signeeContact.getActor();
                    // A real placeholder actor is matched by user id against the workflow roles of
                    // the board. The first match binds the row with the workflow's assignee name
                    // and returns.
                    if (user.isPlaceholder()) {
                        String boardId = arguments.getString("workflow_binder_id", "");
                        if (TextUtils.isEmpty(boardId)) {
                            boardId = baseObject.getObjectId();
                        }
                        if (!TextUtils.isEmpty(boardId)) {
                            Board b = new Board();
                            b.setObjectId(boardId);
                            if (b.getWorkflow() != null) {
                                List<WorkflowRole> roles = b.getWorkflow().getRoles();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                                if (roles != null) {
                                    // Roles are scanned in list order.
                                    for (int i = 0; i < roles.size(); i++) {
                                        WorkflowRole role = roles.get(i);
                                        if (user.getUserId().equals(role.getUserId())) {
                                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                            signerLabel = WorkflowUtil.getAssigneeName(context, b.getWorkflow(), role.getUserId());
                                            bindStepItem(signeeContact, user, signerLabel, order, true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // With no matching role, the actor's plain name is shown but the row is
                        // still treated as a placeholder role.
                        bindStepItem(signeeContact, user, UserNames.getPlainContactName(signeeContact.getActor()), order, true);
                    } else {
                        String boardId = arguments.getString("workflow_binder_id", "");
                        if (TextUtils.isEmpty(boardId)) {
                            boardId = arguments.getString("edit_org_binder_id", "");
                        }
                        // Without any board id, the actor is shown as it is; otherwise it is
                        // replaced by the contact found under that board.
                        if (TextUtils.isEmpty(boardId)) {
                            bindStepItem(signeeContact, user, UserNames.getPlainContactName(user), order, false);
                        } else {
                            User signee = MediaUtils.findContactByName(boardId, signeeContact.getActor());
                            bindStepItem(signeeContact, signee, UserNames.getPlainContactName(signee), order, false);
                        }
                    }
                }
                break;
            default:
                bindStepItem(signeeContact, signeeContact.getActor(), UserNames.getPlainContactName(signeeContact.getActor()), order, false);
                break;
        }
    }

    /**
     * The base class handles the type change first. Only a visible holder then shows its container
     * and refreshes everything.
     */
    @Override
    public void onTypeChanged(int viewType) {
        super.onTypeChanged(viewType);
        if (visible) {
            if (containerView != null) {
                containerView.setVisibility(View.VISIBLE);
            }
            refreshActionButtons();
        } else {
            if (containerView != null) {
                containerView.setVisibility(View.GONE);
            }
        }
    }

    public void refreshSteps() {
        // Rows are cleared first, because bindAssignee only appends.
        stepContainer.removeAllViews();
        SignatureFile transaction = getTransaction();
        List<SigningTask> signees = transaction.getSignees();
        int readyCount = 0;
        if (signees.isEmpty()) {
            addEmptyAssigneeView();
        } else {
            // Each signee gets a 1-based order, and submitted signees are counted for the progress
            // text.
            for (int i = 0; i < signees.size(); i++) {
                bindAssignee(signees.get(i), i + 1);
                if (signees.get(i).isSubmitted()) {
                    readyCount++;
                }
            }
        }
        // The checks run in this order, and the first match wins. A transaction whose
        // isInProgress() is true reads Completed; stopped files or object type 30 read Canceled; a
        // step with status 50 reads Skip.
        if (transaction.isInProgress()) {
            progressCount.setText(context.getString(R.string.Completed));
            progressCount.setTextColor(context.getResources().getColor(R.color.transaction_approved_color));
        } else if (transaction.isStopped()) {
            progressCount.setText(context.getString(R.string.Canceled));
            progressCount.setTextColor(context.getResources().getColor(R.color.transaction_canceled_color));
        } else if (getObjectType() == 30) {
            progressCount.setText(context.getString(R.string.Canceled));
            progressCount.setTextColor(context.getResources().getColor(R.color.transaction_canceled_color));
        } else if (transaction.getWorkflowStep() != null && transaction.getWorkflowStep().getStatus() == 50) {
            //when transaction is skipped
            progressCount.setText(context.getString(R.string.Skip));
            progressCount.setTextColor(ThemeColors.resolveColor(progressCount, R.attr.colorOnSurfaceVariant));
        } else {
            progressCount.setTextColor(ThemeColors.resolveColor(expiryDateLabel, R.attr.colorOnSurfaceVariant));
            // Otherwise the count is shown, for example 2 of 3 submitted gives 2/3. With no
            // signees it reads 0/0 below the empty-assignee text.
            progressCount.setText(readyCount + "/" + signees.size());
        }
    }

    public void onItemBound(View convertView, int position) {
    }

    public void refreshSubtitle() {
        String titleString = getTransaction().getName();
        titleLabel.setText(titleString);
        // The description comes from baseObject for mock files and from getTransaction otherwise.
        String subtitleString = (baseObject.isMock() ? (SignatureFile) baseObject
            : getTransaction())
            .getDescription2();

        if (!TextUtils.isEmpty(subtitleString)) {
            // The description is converted for display using the user's DDR settings, baseObject's
            // workflow step and three theme colours, then shown as rich text; an empty description
            // hides the view.
            String body = DdrUtil.convertContentForStep(
                subtitleString,
                MyProfileInteractorImpl.getInstance().getPermissions().getDdrSettings(),
                baseObject.getWorkflowStep(),
                ThemeColors.resolveColor(subtitleView, R.attr.colorSurfaceContainerLow),
                ThemeColors.resolveColor(subtitleView, R.attr.colorOnSurface),
                ThemeColors.resolveColor(subtitleView, R.attr.colorError),
                true);
            subtitleView.setText(body);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    public void refreshNotice() {
        boolean missingRole = hasRoleToSet();
        // A normal-type item of object type 10 that can still be prepared always shows the
        // not-ready notice, which takes priority over the other cases.
        if (canPrepare() && viewType == 102 && getObjectType() == 10) {
            notStartedAlert.setVisibility(View.VISIBLE);
            notStartedAlert.setText(context.getString(R.string.The_action_is_not_ready));
        } else {
            // A file counts as not started when its step status is below 20, or its own status is
            // below 30 when it has no step. Placeholder, preview and prepare views never count.
            boolean notStarted = (getTransaction().getWorkflowStep() != null ?
                getTransaction().getWorkflowStep().getStatus() < 20 :
                getTransaction().getStatus2() < 30)
                && !showingPlaceholder && !previewMode && !isPrepareAction();

            // Normal-type mocks of object type 10 always show a notice: role needed if a role is
            // missing, otherwise queued.
            if (baseObject.isMock() && viewType == 102 && getObjectType() == 10) {
                notStartedAlert.setVisibility(View.VISIBLE);
                if (missingRole) {
                    notStartedAlert.setText(context.getString(R.string.Role_need_to_be_set_to_proceed));
                } else {
                    notStartedAlert.setText(context.getString(R.string.Action_queued_and_awaiting_execution));
                }
            } else if (notStarted && viewType == 102) {
                // A real file that has not started only shows the notice when a role is still
                // missing.
                if (missingRole) {
                    notStartedAlert.setVisibility(View.VISIBLE);
                    notStartedAlert.setText(context.getString(R.string.Role_need_to_be_set_to_proceed));
                } else {
                    notStartedAlert.setVisibility(View.GONE);
                }
            } else {
                notStartedAlert.setVisibility(View.GONE);
            }
        }
    }

    public void refreshAll() {
        // refreshActionButtons already refreshes each section at its end, so every section is
        // rebuilt again here, after the buttons.
        refreshActionButtons();
        refreshSubtitle();
        refreshDueDate();
        refreshAttachments();
        refreshPreparerSection();
        refreshSteps();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_action_1) {
            // While the file can be prepared and a callback exists, tapping only collapses through
            // reminderListener, and no signing starts.
            if (canPrepare() && reminderListener != null) {
                reminderListener.onCollapse();
                return;
            }

            // Deleted files ignore the tap.
            SignatureFile transaction = (SignatureFile) baseObject;
            if (transaction.isDeleted()) {
                return;
            }
            // The sign action runs against the board id of the bound feed row, starting at index
            // 0.
            Board boardObj = new Board();
            boardObj.setObjectId(feedRow.getBinderId());
            SignActionHelper.doSignAction(boardObj, transaction, 0, activity, false);
        } else {
            super.onClick(v);
        }
    }
}
