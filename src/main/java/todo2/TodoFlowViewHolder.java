/*
 * Binds a to-do item (Task2) into one flow row: the title, a rich-text note, the type label, the
 * action button area, the due date, attachments, the reminder, the progress text and a single
 * assignee step row. bindTask is the entry point. It picks the button state from the object type,
 * the mock flag, two pending flags and completion, then calls bindDueDate, bindAttachments,
 * bindReminder, bindSteps and updateNotStartedAlert in that order, building up reminderSet to
 * decide the spacer. A tap on the action button shows a spinner until later state changes, and
 * showApproved shows a Completed badge that a delayed handler message hides three seconds later.
 * Preview arguments can set the view type, and a view type change triggers a rebind.
 */
package todo2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.action.ActionAttachmentUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.action.FlowItemViewHolder;

import app.model.Board;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Task2;
import app.model.User;
import app.model.UserTeam;
import app.model.WorkflowStep;

import java.util.List;
import java.util.Map;

import app.binder.MyProfileInteractorImpl;

import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.DateFormatUtils;

import action.await.TransactionStepViews;

import app.ui.RichTextCallbacks;
import app.ui.RichTextElement;

import app.core2.ApplicationDelegate;

import app.ui.util.DdrUtil;

import theme.ThemeColors;

/**
 * Row holder for Task2 items; it uses baseObject, viewType, editable, listener, session and
 * mContext from FlowItemViewHolder and handles its own action button clicks.
 */
public class TodoFlowViewHolder extends FlowItemViewHolder<Task2> implements View.OnClickListener {

    private TextView notStartedAlertView;
    private TextView typeLabelView;
    private ImageView typeIconView;
    private TextView titleView;
    private FlexibleRichTextView subtitleView;
    private ViewGroup attachmentLayout;
    private LinearLayout attachmentListLayout;
    private TextView expiryDateView;
    private Button actionButton;
    private TextView approvedView;
    private TextView reminderView;
    private View buttonsLayout;
    private ProcessingView processingView;

    private LinearLayout stepContainer;
    private TextView progressCountView;
    private Space spacerView;

    /**
     * Set by onClick on the action button and cleared by showApproved or by a bind that finds
     * approvalPending; while it is set, bindTask shows the spinner instead of the button.
     */
    private boolean actionPending = false;
    /**
     * Set by showApproved and cleared either by the handler's delayed message or by the next
     * bindTask, which resets both flags, cancels the message and rebinds.
     */
    private boolean approvalPending = false;
    /**
     * Built up during bindTask: cleared at its start and set again by a visible reminder or by the
     * branches that show the button row; it decides spacerView's visibility.
     */
    private boolean reminderSet = false;
    /**
     * Kept for bindSteps, which passes it to TransactionStepViews.bindAssigneeState; may be null.
     */
    private Bundle previewArgs;

    /**
     * The public constructor passes editable as false to the base class, so canAct returns false
     * unless editable changes later, and any shown action button is bound disabled.
     */
    public TodoFlowViewHolder(Context context, View itemView, final Listener listener, Bundle previewArgs) {
        this(context, itemView, listener, false, previewArgs);
    }

    // hides the "completed" badge some time after the action was approved
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 101 is the only one acted on; showApproved posts it with a 3000 ms delay,
            // and bindTask removes it when it rebinds during a pending approval.
            if (msg.what == 101) {
                if (buttonsLayout != null) {
                    buttonsLayout.setVisibility(View.GONE);
                }
                if (approvedView != null) {
                    approvedView.setVisibility(View.GONE);
                }
                // Clearing the flag lets the next bindTask take its normal branch instead of the
                // approvalPending reset branch.
                approvalPending = false;
            }
        }
    };

    /**
     * Looks up every child view once. The subtitle setup is guarded by a null check, and the
     * action button and approved badge are configured directly, so the layout must contain them.
     */
    private TodoFlowViewHolder(Context context, View itemView, final Listener listener, boolean editable, Bundle previewArgs) {
        super(context, itemView, listener, editable);

        notStartedAlertView = itemView.findViewById(R.id.tv_not_started_alert);
        typeLabelView = itemView.findViewById(R.id.tv_type);
        typeIconView = itemView.findViewById(R.id.iv_type);
        titleView = itemView.findViewById(R.id.tv_title);
        subtitleView = itemView.findViewById(R.id.tv_subtitle);
        if (subtitleView != null) {
            subtitleView.setImgClickable(true);
            subtitleView.setTextColor(ThemeColors.resolveColorAttr(subtitleView, R.attr.colorOnSurface));
            // The content width is the screen width minus 32 dp in pixels; for example, on a 1080
            // px screen where dpToPx turns 32 dp into 96 px, the width is 984 px.
            subtitleView.setContentWidth((int) UIDeviceHelper.getScreenSize(mContext).width - UIDeviceHelper.dpToPx(context, 32.0f));
            // Image taps are swallowed here. Element, view and action clicks go to
            // RichTextCallbacks with this listener as the source.
            subtitleView.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
                @Override
                public void onImageClick(ImageView view) {
                    // do nothing
                }

                @Override
                public void onViewAction(View clickedView) {
                    RichTextCallbacks.notifyContentClick(this, clickedView);
                }

                @Override
                public void onElementClick(RichTextElement element) {
                    RichTextCallbacks.notifyElementClick(this, element);
                }

                @Override
                public void onViewClick(View clickedView) {
                    RichTextCallbacks.notifyClick(this, clickedView);
                }

                @Override
                public boolean onViewLongClick(View clickedView) {
                    // Long presses on child views of the rich text are redirected to the whole
                    // row, so the row's own long-press handling runs.
                    return consumeLongClick(itemView, clickedView);
                }
            });
            subtitleView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View clickedView) {
                    // Applies the same redirect to a long press on the subtitle view itself.
                    return consumeLongClick(itemView, clickedView);
                }
            });
        }
        expiryDateView = itemView.findViewById(R.id.tv_expiry_date);
        attachmentLayout = itemView.findViewById(R.id.layout_transaction_attachment);
        attachmentListLayout = itemView.findViewById(R.id.layout_transaction_attachment_list);
        actionButton = itemView.findViewById(R.id.btn_action_1);
        // The holder itself receives button clicks; onClick switches the button to the spinner.
        actionButton.setOnClickListener(this);
        approvedView = itemView.findViewById(R.id.tv_approved);
        // The badge's color, text and background are set once here, so showApproved and the bind
        // branches only toggle its visibility.
        approvedView.setTextColor(mContext.getResources().getColor(R.color.color_actions_green));
        approvedView.setText(mContext.getString(R.string.Completed));
        approvedView.setBackgroundResource(R.drawable.transaction_btn_approved);

        reminderView = itemView.findViewById(R.id.tv_reminder);
        buttonsLayout = itemView.findViewById(R.id.layout_buttons);
        processingView = itemView.findViewById(R.id.processingView);

        stepContainer = itemView.findViewById(R.id.step_container);
        progressCountView = itemView.findViewById(R.id.progress_count);
        spacerView = itemView.findViewById(R.id.space2);

        this.previewArgs = previewArgs;
        // Preview arguments override the inherited viewType. A bundle without
        // workflow_preview_type yields 102, the value bindTask and updateNotStartedAlert compare
        // against.
        if (previewArgs != null) {
            viewType = previewArgs.getInt("workflow_preview_type", 102);
        }
        Log.d("TodoFlowViewHolder", "TodoFlowViewHolder: mPreviewType={}", viewType);
    }

    /**
     * Rebinds the current baseObject so every branch keyed on viewType (the mock buttons, the
     * not-started alert and the preview check for the more button) is recomputed.
     */
    @Override
    public void onPreviewTypeChanged(int previewType) {
        super.onPreviewTypeChanged(previewType);
        bindTask(baseObject);
    }

    /**
     * Adds one attachment's views to attachmentListLayout; bindAttachments clears the list before
     * looping.
     */
    private void bindAttachment(final BinderReference attachment) {
        ActionAttachmentUtils.showAttachments(attachment, mContext, attachmentListLayout, listener);
    }

    /**
     * Decides whether the button row appears. The checks run in order: a completed item hides it;
     * an item with no workflow step hides it when isPendingForCurrentUser is true; a step whose
     * assignee exists but is not active hides it; object type 30 hides it; anything else shows it.
     * A step with a null assignee passes the third check.
     */
    private boolean canShowButtons() {
        if (baseObject.isCompleted()) {
            return false;
        }
        if (baseObject.getWorkflowStep() == null && isPendingForCurrentUser()) {
            return false;
        }
        if (baseObject.getWorkflowStep() != null && baseObject.getAssignee() != null && !TransactionStepViews.hasActiveAssignee(baseObject.getAssignee())) {
            return false;
        }
        if (getObjectType() == 30) {
            return false;
        }
        return true;
    }

    /**
     * A temporary Board is created with baseObject.getType() as its object id so the permission
     * helpers have a board to check. Without a workflow step, the menu needs invite permission, an
     * incomplete item and isWaitingForCurrentUser false; with a step, it needs invite permission,
     * an incomplete item and canReassignAction for the board owner, creator and assignee.
     */
    protected boolean canShowOverflowMenu() {
        if (baseObject == null) {
            return false;
        }
        Board binder = new Board();
        binder.setObjectId(baseObject.getType());
        boolean hasInvite = BinderUtil.canSendInviteTo(binder) && !baseObject.isCompleted();
        if (baseObject.getWorkflowStep() == null) {
            return hasInvite && !isWaitingForCurrentUser();
        } else {
            return hasInvite && BinderActionUtil.canReassignAction(binder.getOwner(), baseObject.getCreator(), baseObject.getAssignee(), true);
        }
    }

    /**
     * Handles the Reassign item. isWaitingForCurrentUser at click time picks onRetry or onDismiss,
     * each called only when a listener exists. Returning true for any item marks the click as
     * handled.
     */
    private boolean onReassignMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.action_reassign) {
            if (isWaitingForCurrentUser()) {
                if (listener != null) {
                    listener.onRetry();
                }
            } else {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        }
        return true;
    }

    /**
     * Builds a popup with a single Reassign entry anchored to the row's more button and routes the
     * choice to onReassignMenuItem.
     */
    private void showReassignMenu(ImageView anchorView, View parent) {
        PopupMenu popupMenu = new PopupMenu(mContext, anchorView);
        Menu menu = popupMenu.getMenu();
        menu.add(0, R.id.action_reassign, 0, R.string.Reassign);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return TodoFlowViewHolder.this.onReassignMenuItem(item);
            }
        });
        popupMenu.show();
    }

    /**
     * Triggers the row's long press and returns true so the event counts as consumed.
     */
    private static boolean consumeLongClick(final View itemView, final View clickedView) {
        itemView.performLongClick();
        return true;
    }

    protected boolean isPendingForCurrentUser() {
        if (baseObject != null) {
            // The condition is true when the completable editor type is 10 and the session is
            // logged in, or when it is 20 and there is no assignee or the assignee is not active.
            // Because && binds tighter than ||, each editor type gets its own test. A null
            // baseObject or any other editor type gives false.
            int editorType = baseObject.getCompletableEditorType();
            if (editorType == 10 && session.isLoggedIn() ||
                    editorType == 20 && (baseObject.getAssignee() == null || !TransactionStepViews.hasActiveAssignee(baseObject.getAssignee()))) {
                return true;
            }
        }
        return false;
    }

    protected boolean isWaitingForCurrentUser() {
        // True only for a logged-in session whose item has editable editor type 10; a null
        // baseObject gives false.
        return session.isLoggedIn() && baseObject != null && baseObject.getEditableEditorType() == 10;
    }

    /**
     * Sets the enabled state of a shown action button. A non-editable holder never acts. For a
     * workflow step, mock, completed and type 30 items cannot act, and otherwise an active
     * assignee is required, so a null assignee gives false. Without a step, the result is the
     * inverse of isPendingForCurrentUser.
     */
    public boolean canAct() {
        if (!editable) {
            return false;
        }
        if (baseObject.getWorkflowStep() != null) {
            if (baseObject.isMock()) {
                return false;
            }
            if (baseObject.isCompleted()) {
                return false;
            }
            if (getObjectType() == 30) {
                return false;
            }
            return baseObject.getAssignee() != null && TransactionStepViews.hasActiveAssignee(baseObject.getAssignee());
        } else {
            return !isPendingForCurrentUser();
        }
    }

    /**
     * Acts only when isAction is true and the badge exists. It swaps the button and spinner for
     * the Completed badge, clears actionPending and schedules message 101 to hide the row three
     * seconds later. Until then, approvalPending makes the next bindTask reset the state instead
     * of redrawing the badge.
     */
    public void showApproved(boolean isAction) {
        if (approvedView != null && isAction) {
            approvalPending = true;
            actionPending = false;
            buttonsLayout.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            approvedView.setVisibility(View.VISIBLE);

            // Each call queues a new message. If bindTask runs while approvalPending is set, all
            // queued messages with what 101 are removed together.
            Message message = new Message();
            message.what = 101;
            handler.sendMessageDelayed(message, 3000);
        }
    }

    /**
     * Only a positive time shows the reminder line; zero or a negative value hides it. A shown
     * reminder sets reminderSet, and the hidden case leaves the flag as bindTask last set it.
     */
    public void bindReminder(final long reminderTime) {
        if (reminderTime > 0) {
            reminderView.setVisibility(View.VISIBLE);
            reminderView.setText(mContext.getString(R.string.Reminder_time, AndroidUtils.formatFileSize(reminderTime)));
            reminderSet = true;
        } else {
            reminderView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list hides the whole section. Otherwise the container is emptied first,
     * because bindTask can run again on the same holder and old attachment views would stay; then
     * each reference is added in list order.
     */
    public void bindAttachments(final List<BinderReference> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            attachmentLayout.setVisibility(View.GONE);
        } else {
            attachmentLayout.setVisibility(View.VISIBLE);
            if (attachmentListLayout != null) {
                attachmentListLayout.removeAllViews();
            }
            for (BinderReference attachment : attachments) {
                bindAttachment(attachment);
            }
        }
    }

    /**
     * A null task returns without touching any view. The task argument supplies the name, note,
     * assignee, due date, attachments and reminder, while the mock, completion, step and status
     * checks read baseObject; onPreviewTypeChanged passes baseObject itself.
     */
    public void bindTask(Task2 task) {
        if (task == null) {
            return;
        }

        titleView.setText(task.getName());
        String txt = task.getNote();
        // A non-empty note goes through DdrUtil.convertContentForStep with the DDR permission, the
        // current workflow step and three theme colors resolved from the subtitle view; an empty
        // or null note hides the subtitle.
        if (!TextUtils.isEmpty(txt)) {
            boolean isAllowDDR = MyProfileInteractorImpl.getInstance().getPermissions().isDdrAllowed();
            int bg = ThemeColors.resolveColorAttr(subtitleView, R.attr.colorSurfaceContainerLow);
            int fg = ThemeColors.resolveColorAttr(subtitleView, R.attr.colorOnSurface);
            int fillColor = ThemeColors.resolveColorAttr(subtitleView, R.attr.colorError);
            txt = DdrUtil.convertContentForStep(txt, isAllowDDR, baseObject.getWorkflowStep(),
                    bg, fg, fillColor, true);
            subtitleView.setText(txt);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        typeLabelView.setText(mContext.getString(R.string.To_Do_));
        typeIconView.setImageResource(R.drawable.ic_action_type_to_do);

        final BoardUserGroup action_assignee = task.getAssignee();
        // Reset before the branches below; a branch that shows the button row, or bindReminder,
        // can turn it back on.
        reminderSet = false;

        // The button area is decided by the first matching branch: object type 30 hides
        // everything; a mock item in view type 102 without an active assignee hides it and
        // otherwise shows a disabled button; a pending approval resets and rebinds; a pending
        // action shows the spinner; anything else follows canShowButtons and canAct.
        if (getObjectType() == 30) {
            buttonsLayout.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            approvedView.setVisibility(View.GONE);
        } else if (baseObject.isMock()) {
            if (viewType == 102 && (action_assignee == null || !TransactionStepViews.hasActiveAssignee(action_assignee))) {
                buttonsLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                processingView.setVisibility(View.GONE);
                approvedView.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.GONE);
                approvedView.setVisibility(View.GONE);

                actionButton.setEnabled(false);

                reminderSet = true;
            }
        } else if (approvalPending) {
            // Both flags are cleared and the scheduled hide is cancelled before the recursive
            // call, so the second bindTask skips this branch and the recursion stops after one
            // level.
            actionPending = false;
            approvalPending = false;
            handler.removeMessages(101);
            bindTask(task);
        } else {
            if (actionPending) {
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                approvedView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                reminderSet = true;
            } else {
                if (!task.isCompleted()) {
                    // For an incomplete task, the row and the button share the canShowButtons
                    // result, while the enabled state comes separately from canAct, so a button
                    // can be visible but disabled. A completed task only hides the row.
                    actionButton.setVisibility(canShowButtons() ? View.VISIBLE : View.GONE);
                    buttonsLayout.setVisibility(canShowButtons() ? View.VISIBLE : View.GONE);

                    approvedView.setVisibility(View.GONE);
                    processingView.setVisibility(View.GONE);

                    actionButton.setEnabled(canAct());
                    if (canShowButtons()) {
                        reminderSet = true;
                    }
                } else {
                    buttonsLayout.setVisibility(View.GONE);
                }
            }
        }

        // progress
        if (baseObject.isCompleted()) {
            // The progress label is checked in this order: completed, object type 30, then a step
            // with status 50. Anything else shows the fixed count 0/1, because bindSteps adds
            // exactly one step row and it is not done.
            progressCountView.setText(mContext.getString(R.string.Completed));
            progressCountView.setTextColor(mContext.getResources().getColor(R.color.transaction_approved_color));
        } else if (getObjectType() == 30) {
            progressCountView.setText(mContext.getString(R.string.Canceled));
            progressCountView.setTextColor(mContext.getResources().getColor(R.color.transaction_canceled_color));
        } else if (baseObject.getWorkflowStep() != null && baseObject.getWorkflowStep().getStatus() == 50) {
            progressCountView.setText(mContext.getString(R.string.Skip));
            progressCountView.setTextColor(ThemeColors.resolveColorAttr(progressCountView, R.attr.colorOnSurfaceVariant));
        } else {
            progressCountView.setTextColor(ThemeColors.resolveColorAttr(progressCountView, R.attr.colorOnSurfaceVariant));
            progressCountView.setText("0/1");
        }

        // These helpers run after the button branches so bindReminder can still set reminderSet
        // before the spacer is decided.
        bindDueDate(task);
        bindAttachments(task.getTodoReferences());
        bindReminder(task.getMyReminderTime());

        bindSteps(task.getAssignee());

        // The spacer shows when any earlier step set reminderSet; for example, a visible reminder
        // with the buttons hidden still shows it.
        spacerView.setVisibility(reminderSet ? View.VISIBLE : View.GONE);

        // Runs last; it reads baseObject and viewType rather than the task argument.
        updateNotStartedAlert();
    }

    /**
     * The due date comes from task.getTimestamp, and zero or a negative value hides the line. A
     * mock item shows a remaining-time text and color from formatRemainingTimeEntry, built from
     * the due-in timeframe and the referenced object's due date. A real item shows the formatted
     * date and colors it below. Nothing happens when the layout has no expiry view.
     */
    private void bindDueDate(Task2 task) {
        long expectedDueDate = task.getTimestamp();
        if (expiryDateView != null) {
            expiryDateView.setVisibility(expectedDueDate > 0 ? View.VISIBLE : View.GONE);
            if (expectedDueDate > 0) {
                if (baseObject.isMock()) {
                    final Map.Entry<String, Integer> timeAndColor = DateFormatUtils.formatRemainingTimeEntry(mContext, R.string.Due_date_After_Starting, expectedDueDate, baseObject.getDueInTimeframe(), baseObject.getObjectRef().getDueDate(), baseObject.getObjectRef().isMeetingType());
                    expiryDateView.setText(timeAndColor.getKey());
                    expiryDateView.setTextColor(timeAndColor.getValue());
                } else {
                    expiryDateView.setText(DateFormatUtils.formatDueDate(mContext, expectedDueDate, task.isCompleted()));
                    if (!task.isCompleted()) {
                        // For an incomplete task, a date that is today or already past is shown in
                        // red. A due time later today still turns red through isToday, and a date
                        // yesterday fails isToday but is below currentTimeMillis, so it is red
                        // too.
                        if (DateFormatUtils.isToday(expectedDueDate)) {
                            expiryDateView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        } else if (expectedDueDate < System.currentTimeMillis()) {
                            expiryDateView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        } else {
                            expiryDateView.setTextColor(ThemeColors.resolveColorAttr(expiryDateView, R.attr.colorOnSurfaceVariant));
                        }
                    } else {
                        expiryDateView.setTextColor(ThemeColors.resolveColorAttr(expiryDateView, R.attr.colorOnSurfaceVariant));
                    }
                }
            }
        }
    }

    private void updateNotStartedAlert() {
        // isCurrentStep means a step status below 20 when a workflow step exists, and otherwise an
        // incomplete item.
        boolean isCurrentStep = baseObject.getWorkflowStep() != null ? baseObject.getWorkflowStep().getStatus() < 20 : !baseObject.isCompleted();
        // A mock item in view type 102 with object type 10 always shows the alert: the role text
        // for a placeholder assignee and the queued text otherwise. Any other item shows the alert
        // only when it is the current step in view type 102 and its assignee is a placeholder.
        if (baseObject != null && baseObject.isMock() && viewType == 102 && getObjectType() == 10) {
            notStartedAlertView.setVisibility(View.VISIBLE);
            if (baseObject.getAssignee() != null && baseObject.getAssignee().isPlaceholder()) {
                notStartedAlertView.setText(mContext.getString(R.string.Role_need_to_be_set_to_proceed));
            } else {
                notStartedAlertView.setText(mContext.getString(R.string.Action_queued_and_awaiting_execution));
            }
        } else if (!isCurrentStep || viewType != 102) {
            notStartedAlertView.setVisibility(View.GONE);
        } else {
            if (baseObject != null && baseObject.getAssignee() != null && baseObject.getAssignee().isPlaceholder()) {
                notStartedAlertView.setVisibility(View.VISIBLE);
                notStartedAlertView.setText(mContext.getString(R.string.Role_need_to_be_set_to_proceed));
            } else {
                notStartedAlertView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the single step row on every bind: the container is emptied, then one of two
     * layouts is inflated. The in-progress layout is used for an item that is not completed, not
     * mock, not object type 30 and not at step status 50.
     */
    protected void bindSteps(BoardUserGroup assignee) {
        stepContainer.removeAllViews();

        WorkflowStep workflowStep = baseObject.getWorkflowStep();
        boolean isSkipStep = workflowStep != null && workflowStep.getStatus() == 50;
        boolean isCurrentStep = !baseObject.isCompleted() && !baseObject.isMock() && getObjectType() != 30 && !isSkipStep;
        // Inflating with no parent means the root's layout params are not applied before addView
        // attaches the child.
        View child = (isCurrentStep) ?
                LayoutInflater.from(mContext).inflate(R.layout.layout_action_step_item_in_progress, null, false) :
                LayoutInflater.from(mContext).inflate(R.layout.layout_action_step_item, null, false);
        stepContainer.addView(child);

        // The index area is hidden when the inflated layout provides one.
        View indexLayout = child.findViewById(R.id.layout_index);
        if (indexLayout != null) {
            indexLayout.setVisibility(View.GONE);
        }
        MXCoverView mxCoverView = child.findViewById(R.id.iv_avatar);
        mxCoverView.setAlpha(isCurrentStep ? 1.0f : 0.6f);
        TextView validatorView = child.findViewById(R.id.tv_assign_name);
        TextView meLabelView = child.findViewById(R.id.label_me);
        TextView stepLabelView = child.findViewById(R.id.trans_step_label);
        TextView teamLabelView = child.findViewById(R.id.trans_step_label2);
        ImageView moreButtonView = child.findViewById(R.id.iv_right);

        ImageView externalIndicatorView = child.findViewById(R.id.external_indicator);
        ImageView teamIndicatorView = child.findViewById(R.id.team_indicator);
        // The avatar is shown, and the indicators and the me label start hidden. bindAssigneeState
        // receives these views and returns the resolved assignee entity used in the member-count
        // check below.
        mxCoverView.setVisibility(View.VISIBLE);
        externalIndicatorView.setVisibility(View.GONE);
        teamIndicatorView.setVisibility(View.GONE);
        meLabelView.setVisibility(View.GONE);

        // bind assignee
        EntityBase assignedUser = TransactionStepViews.bindAssigneeState(mContext, baseObject.getType(), previewArgs, viewType, assignee,
                mxCoverView, validatorView, meLabelView, externalIndicatorView, teamIndicatorView);
        // View types 100 and 101 never show the more button; otherwise canShowOverflowMenu
        // decides.
        boolean isPreview = (viewType == 100 || viewType == 101);
        Board binder = new Board();
        binder.setObjectId(baseObject.getType());
        if (!isPreview && canShowOverflowMenu()) {
            moreButtonView.setVisibility(View.VISIBLE);
            moreButtonView.setImageResource(R.drawable.ic_more_vertical);
            moreButtonView.setOnClickListener(v -> showReassignMenu(moreButtonView, v));
        } else {
            moreButtonView.setVisibility(View.GONE);
        }

        int fillColor = ThemeColors.resolveColorAttr(mContext, R.attr.colorOnDisabled, 0);
        int defaultTextColor = mContext.getResources().getColor(R.color.colorDisabled);
        boolean isDisabled = false;
        // The status label uses the first match: an empty assignee (an org-type group with
        // membership status 0, or a team with zero members) shows a zero-member count; then a
        // completed item shows Skipped for detail status 50 or else Completed in the approved
        // color; then object type 30 shows Canceled; then a mock item shows Not Started; then step
        // status 50 shows Skip; anything else shows In Progress in the primary color.
        if ((assignedUser instanceof BoardUserGroup && ((BoardUserGroup) assignedUser).isOrgType()
                && ((BoardUserGroup) assignedUser).getMembershipStatus() == 0)
                || (assignedUser instanceof UserTeam && ((UserTeam) assignedUser).getMembersCount() == 0)) {
            int membersTextId;
            if (assignedUser instanceof BoardUserGroup) {
                // Client groups get the group wording and others the generic members wording. For
                // a group the flag comes from the assignee argument's membership, and for a team
                // it comes from the resolved team.
                membersTextId = assignee.getMembership().isClientGroup() ? com.belrazo.mepsdk.R.plurals.group_members_x : com.belrazo.mepsdk.R.plurals.x_Members;
            } else {
                membersTextId = ((UserTeam) assignedUser).isClientGroup() ? com.belrazo.mepsdk.R.plurals.group_members_x : com.belrazo.mepsdk.R.plurals.x_Members;
            }
            // getQuantityString with quantity 0 and format argument 0 renders the zero form of the
            // plural.
            app.process.TransactionStepViews.applyFilledLabel(stepLabelView,
                    mContext.getResources().getQuantityString(membersTextId, 0, 0),
                    fillColor,
                    defaultTextColor);
        } else if (baseObject.isCompleted()) {
            if (baseObject.getDetailStatus() == 50) {
                app.process.TransactionStepViews.applyFilledLabel(stepLabelView,
                        mContext.getResources().getString(R.string.Skipped),
                        fillColor,
                        defaultTextColor);
            } else {
                app.process.TransactionStepViews.applyTintedLabel(stepLabelView,
                        mContext.getResources().getString(R.string.Completed),
                        mContext.getResources().getColor(R.color.transaction_approved_color));
            }
        } else if (getObjectType() == 30) {
            app.process.TransactionStepViews.applyFilledLabel(stepLabelView,
                    mContext.getResources().getString(R.string.Canceled),
                    fillColor,
                    defaultTextColor);
        } else if (baseObject.isMock()) {
            app.process.TransactionStepViews.applyFilledLabel(stepLabelView,
                    mContext.getResources().getString(R.string.Not_Started),
                    fillColor,
                    defaultTextColor);
        } else if (isSkipStep) {
            app.process.TransactionStepViews.applyFilledLabel(stepLabelView,
                    mContext.getResources().getString(R.string.Skip),
                    fillColor,
                    defaultTextColor);
        } else {
            app.process.TransactionStepViews.applyTintedLabel(stepLabelView,
                    mContext.getResources().getString(R.string.In_Progress),
                    ThemeColors.resolveColorAttr(stepLabelView, R.attr.colorPrimary));
        }

        // show the team name as deleted once the team is gone
        if (assignee instanceof BoardUserGroup && (assignee).isOrgType()
                && assignee.isOrgDeleted()) {
            stepLabelView.setVisibility(View.GONE);
            teamLabelView.setVisibility(View.VISIBLE);
            String text = ApplicationDelegate.getString2(assignee.getMembership().isClientGroup() ? R.string.Client_Group_Deleted : R.string.Team_Deleted);
            teamLabelView.setText(text);
            teamLabelView.setTextColor(ThemeColors.resolveColorAttr(teamLabelView, R.attr.colorOnDisabled));
            validatorView.setTextColor(ThemeColors.resolveColorAttr(teamLabelView, R.attr.colorOnDisabled));
            isDisabled = true;
        } else if (assignee instanceof User &&
                (((User) assignee).isDisabled() || ((User) assignee).isLocked())) {
            stepLabelView.setVisibility(View.GONE);
            teamLabelView.setVisibility(View.VISIBLE);
            String text = ApplicationDelegate.getString2(R.string.User_Deactivated);
            // Locked is checked after disabled, so a user who is both disabled and locked is
            // labeled deleted.
            text = ((User) assignee).isLocked() ? ApplicationDelegate.getString2(R.string.User_Deleted) : text;
            teamLabelView.setText(text);
            teamLabelView.setTextColor(ThemeColors.resolveColorAttr(teamLabelView, R.attr.colorOnDisabled));
            validatorView.setTextColor(ThemeColors.resolveColorAttr(teamLabelView, R.attr.colorOnDisabled));
            isDisabled = true;
        } else {
            stepLabelView.setVisibility(View.VISIBLE);
            teamLabelView.setVisibility(View.GONE);
        }

        // The final opacity is full only for an active step with an enabled assignee, and it
        // replaces the alpha set right after inflation; for example, an in-progress step assigned
        // to a deactivated user ends at 0.6.
        mxCoverView.setAlpha((isCurrentStep && !isDisabled) ? 1.0f : 0.6f);
        teamIndicatorView.setEnabled(!isDisabled);
        externalIndicatorView.setAlpha((!isDisabled) ? 1.0f : 0.6f);
    }

    /**
     * Child clicks inside the row are ignored for to-do items.
     */
    @Override
    public void onChildClick(View v, int dataIndex) {
    }

    /**
     * A tap on the action button sets actionPending and swaps the button for the spinner at once,
     * and the listener is told through onAudioPlayChanged(true). Until showApproved clears the
     * flag, each bindTask keeps the spinner. Taps on other views go to the base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_action_1) {
            actionPending = true;
            if (listener != null) {
                listener.onAudioPlayChanged(true);
            }
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(v);
        }
    }
}
