/*
 * Builds the rows of a step list for an action or workflow detail screen. Each add method inflates
 * one of two step-row layouts and fills in the order index, the assignee avatar and name, and a
 * colored status chip, then appends the row to the parent. Two of them also attach an overflow
 * menu. Every row follows the same order: pick the in-progress or plain layout, bind the assignee,
 * work out a label, a text color and a fill color, and draw the chip through the process step
 * views helper. A deleted or deactivated assignee then swaps the chip for a second label. The
 * remaining helpers derive status text, feed status, step references and completion wording from
 * the models, and Validator checks an assignee against the signed-in user from SessionManager.
 */
package action.await

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.action.FlowItemViewHolder
import app.binder.SessionManager
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.feed.model.ContactInfo
import app.image.BinderActionUtil
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.image.UserNames
import app.model.BinderReference
import app.model.Board
import app.model.BoardUserGroup
import app.model.EntityBase
import app.model.Feed2
import app.model.SignatureFile
import app.model.Transaction
import app.model.Transaction.StepAction as Action
import app.model.Transaction.Step
import app.model.User
import app.model.UserTeam
import app.model.WorkflowRole
import app.process.TransactionStepViews as ProcessStepViews
import app.update.AssigneeType
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.action.ActionStepListener
import com.belrazo.binder.ui.action.TransferState
import com.belrazo.binder.ui.action.getAssigneeGroup
import com.belrazo.binder.ui.action.getUploaderSteps
import com.belrazo.binder.ui.action.isUploaderStep
import com.belrazo.binder.ui.widget.ActionMenuPopup
import com.belrazo.binder.ui.widget.MenuItem2
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import flow.StepList
import org.parceler.Parcels

class TransactionStepViews {
    companion object {

        // for transaction steps
        fun addTransactionStepView(
            context: Context,
            args: Bundle,
            parent: ViewGroup,
            transaction: Transaction,
            curOrderNum: Int,
            showIndex: Int,
            onlyOneOrderNum: Boolean,
            step: Step,
            stepInterface: TransferState,
            actionListener: ActionStepListener?
        ) {
            // Renders one Transaction step as a row. step.status picks the main label, flowType
            // (read from transaction.status) supplies the fallback branch, and stepInterface
            // supplies the cancel, pause, fail, preparation and preview state. Example: a step
            // with status 30 on a transaction of type 10 gets the Declined label with negative
            // colors. On type 20 the same step gets Canceled in disabled colors. Menu choices go
            // to actionListener; when it is null the menu still opens but its items do nothing.
            val flowType = transaction.status
            // A step counts as in progress only when it holds the current order number, is not
            // terminal, and none of the ended, cancelled, paused, failed or preparation-pending flags is
            // set. This one flag picks the layout, the primary index color and the full avatar
            // alpha.
            val isInProgressStep =
                curOrderNum == step.orderNumber && !step.isTerminal && !transaction.isEnded && !stepInterface.isCancelled() && !stepInterface.isPaused() && !stepInterface.isFailed() && !stepInterface.isPreparationPending()

            // Inflated without a root, so the row gets its layout params only when addView
            // attaches it at the end. Both layouts are searched for the same ids below, so each
            // has to contain them.
            val contentView = if (isInProgressStep) {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_step_item_in_progress, null, false)
            } else {
                LayoutInflater.from(context).inflate(R.layout.layout_action_step_item, null, false)
            }
            // These lookups run against whichever layout was chosen above. ivRight is touched only
            // when at least one menu entry is built.
            val layoutIdx = contentView.findViewById<View>(R.id.layout_index)
            val orderIndex = contentView.findViewById<TextView>(R.id.tv_order_num)
            val avatarView = contentView.findViewById<MXCoverView>(R.id.iv_avatar)
            val assigneeName = contentView.findViewById<TextView>(R.id.tv_assign_name)
            val labelMe = contentView.findViewById<TextView>(R.id.label_me)
            val externalIndicator = contentView.findViewById<ImageView>(R.id.external_indicator)
            val teamIndicator = contentView.findViewById<ImageView>(R.id.team_indicator)
            val statusLabel = contentView.findViewById<TextView>(R.id.trans_step_label)
            val deletedLabel = contentView.findViewById<TextView>(R.id.trans_step_label2)
            val ivRight = contentView.findViewById<ImageView>(R.id.iv_right)

            // Hidden when the caller says all steps share one order number. The index text is
            // still set below, only not shown.
            layoutIdx.visibility = if (onlyOneOrderNum) View.GONE else View.VISIBLE
            if (isInProgressStep) {
                // Only the in-progress row recolors the index; every other row keeps the color its
                // layout declares.
                orderIndex.setTextColor(MaterialColors.getColor(orderIndex, R.attr.colorPrimary))
            }
            // Shows the caller's showIndex, not step.orderNumber, so the caller decides how steps
            // are numbered on screen.
            orderIndex.text = showIndex.toString()

            // Null for an unassigned step. bindAssigneeState then shows the Unassigned name over a
            // blank User avatar and returns null.
            val assignee = step.assignee
            val binderId = transaction.binderId
            // The preview type selects the 100 / 101 / 102
            // branch in bindAssigneeState and must hold one of those values for the assignee to be
            // bound beyond the null case.
            val previewType = stepInterface.getPreviewType()

            // Returns the entity actually drawn. That is the assignee itself, or, for preview type
            // 101, a User or UserTeam resolved from the fragment arguments. The empty-team test
            // below inspects this returned value, not step.assignee.
            val assigneeItem = bindAssigneeState(
                context,
                binderId,
                args,
                previewType,
                assignee,
                avatarView,
                assigneeName,
                labelMe,
                externalIndicator,
                teamIndicator
            )

            // Starts true and is cleared only in the in-progress branch, so every other outcome
            // dims the avatar to 0.6 alpha at the end.
            var isDisabled = true
            val colorOnDisabled = R.attr.colorOnDisabled
            val mOrgColor = MaterialColors.getColor(context, colorOnDisabled, 0)
            val mDeletedColor1 = context.resources.getColor(R.color.colorDisabled)
            // The negative text color and the colorNegative_10 fill are used only when the label
            // equals the Declined string; colorDisabled is the fill for the other inactive states.
            val deletedColor2 = MaterialColors.getColor(context, R.attr.colorNegative, 0)

            val mDeletedColor2 = context.resources.getColor(R.color.colorNegative_10)
            var label: String
            var textColor: Int
            var filledColor: Int

            // An org team with membershipStatus 0, or a UserTeam with no members, is shown as an
            // empty team: a member-count plural in disabled colors. This test comes before the
            // cancel test and every step status, so it wins over all of them.
            if (assigneeItem is BoardUserGroup && assigneeItem.isOrgType && assigneeItem.membershipStatus == 0 // Empty team
                || assigneeItem is UserTeam && assigneeItem.membersCount == 0) {
                // The client-team flag of the drawn entity picks between the two plural resources;
                // the count passed in is read from step.assignee.
                label = context.resources.getQuantityString(
                    if (if (assigneeItem is BoardUserGroup) assigneeItem.membership.isClientTeam else if (assigneeItem is UserTeam) assigneeItem.isClientTeam else false) R.plurals.group_members_x else R.plurals.x_Members,
                    assignee.membershipStatus,
                    assignee.membershipStatus
                )
                textColor = mOrgColor
                filledColor = mDeletedColor1
            } else if (stepInterface.isCancelled()) {
                label = if (step.type == 100) {
                    context.getString(R.string.Receives_A_Copy)
                } else {
                    context.getString(R.string.Waiting_To_Sign)
                }
                if (transaction.type != 75) {
                    // Overwrites the label chosen just above, so the step.type test only matters
                    // when the transaction type is 75; every other type reads Not started.
                    label = ApplicationDelegate.getString2(R.string.Not_Started)
                }
                textColor = mOrgColor
                filledColor = mDeletedColor1
            } else {
                // Step status is tested first. Values 20, 30 and 40 each get a fixed label
                // whatever the flow status is; any other value falls through to the flow status
                // checks.
                when (step.status) {

                    20 -> {
                        // A fill of 0 marks the unfilled style. The check after the when hands
                        // such labels to applyTintedLabel instead of applyFilledLabel.
                        filledColor = 0
                        label = getCompletedStatusText(transaction, step)
                        textColor = ApplicationDelegate.getColor2(R.color.transaction_approved_color)
                    }

                    30 -> {
                        label = getCanceledOrDeclinedText(transaction, step)
                        val declinedColor2 = ApplicationDelegate.getString2(R.string.Declined)
                        // Compares by string value, so the negative colors apply exactly when
                        // getCanceledOrDeclinedText returned the Declined text, which happens for
                        // transaction types 10, 75 and 78.
                        if (label == declinedColor2) {
                            textColor = deletedColor2
                            filledColor = mDeletedColor2
                        } else {
                            textColor = mOrgColor
                            filledColor = mDeletedColor1
                        }
                    }

                    40 -> {
                        label = context.getString(R.string.Skipped)
                        textColor = mOrgColor
                        filledColor = mDeletedColor1
                    }

                    else -> {
                        // Reached only when step.status is not 20, 30 or 40. A flowType of 30, 50
                        // or 40 then forces the completed, Expired or Canceled label on the step
                        // before the pause, fail and in-progress checks run.
                        when (flowType) {
                            30 -> {
                                filledColor = 0
                                label = getCompletedStatusText(transaction, step)
                                textColor = ApplicationDelegate.getColor2(R.color.transaction_approved_color)
                            }

                            50 -> {
                                label = context.getString(R.string.Expired)
                                textColor = mOrgColor
                                filledColor = mDeletedColor1
                            }

                            40 -> {
                                label = context.getString(R.string.Canceled)
                                textColor = mOrgColor
                                filledColor = mDeletedColor1
                            }

                            else -> {
                                // A paused interface reads Canceled and a failed one reads
                                // Skipped. Both are tested before isInProgressStep, which is
                                // already false whenever either flag is set.
                                if (stepInterface.isPaused()) {
                                    label = context.getString(R.string.Canceled)
                                    textColor = mOrgColor
                                    filledColor = mDeletedColor1
                                } else if (stepInterface.isFailed()) {
                                    label = context.getString(R.string.Skipped)
                                    textColor = mOrgColor
                                    filledColor = mDeletedColor1
                                } else if (isInProgressStep) {
                                    // The only branch that keeps the avatar at full alpha; its
                                    // text comes from getInProgressStatusText, drawn in the
                                    // primary color.
                                    label = getInProgressStatusText(transaction, step)
                                    textColor = MaterialColors.getColor(statusLabel, R.attr.colorPrimary, 0)
                                    filledColor = 0
                                    isDisabled = false
                                } else {
                                    // The waiting text depends on transaction type. For example, a
                                    // type 30 step that isUploaderStep accepts reads Waiting to
                                    // upload.
                                    label = getWaitingStatusText(transaction, step)
                                    textColor = mOrgColor
                                    filledColor = mDeletedColor1
                                }
                            }
                        }
                    }
                }
            }
            // Every branch that wants the unfilled look sets filledColor to 0; any other value is
            // drawn as a filled chip with that background.
            if (filledColor != 0) {
                ProcessStepViews.applyFilledLabel(statusLabel, label, textColor, filledColor)
            } else {
                ProcessStepViews.applyTintedLabel(statusLabel, label, textColor)
            }

            // Runs after the status chip is drawn, so for a deleted or deactivated assignee the
            // status text is computed but then hidden behind trans_step_label2.
            val isDeletedUser: Boolean
            // A deleted org team gets a team-deleted or client-group-deleted text in the disabled
            // color. The assignee name turns grey as well, and no fill is applied.
            if (assignee != null && assignee.isOrgType && assignee.isOrgDeleted) {
                isDeletedUser = true
                statusLabel.visibility = View.GONE
                deletedLabel.visibility = View.VISIBLE
                deletedLabel.text = ApplicationDelegate.getString2(
                    if (assignee.membership.isClientTeam) R.string.Client_Group_Deleted else R.string.Team_Deleted
                )
                deletedLabel.setTextColor(MaterialColors.getColor(deletedLabel, colorOnDisabled))
                assigneeName.setTextColor(MaterialColors.getColor(deletedLabel, colorOnDisabled))
            } else if (assignee == null || !assignee.isDisabled && !assignee.isLocked) {
                isDeletedUser = false
                statusLabel.visibility = View.VISIBLE
                deletedLabel.visibility = View.GONE
            } else {
                isDeletedUser = true
                statusLabel.visibility = View.GONE
                deletedLabel.visibility = View.VISIBLE
                // Locked is tested first, so a locked customer user reads User deleted rather than
                // Deactivated.
                val stringRes = when {
                    assignee.isLocked -> ApplicationDelegate.getString2(R.string.User_Deleted)
                    assignee.isCustomerUser -> ApplicationDelegate.getString2(R.string.Deactivated)
                    else -> ApplicationDelegate.getString2(R.string.User_Deactivated)
                }
                ProcessStepViews.applyFilledLabel(deletedLabel, stringRes, mOrgColor, mDeletedColor1)
            }

            avatarView.visibility = View.VISIBLE
            // Example: an in-progress step with an active user gets alpha 1. A waiting step, or
            // any step whose assignee is deleted or deactivated, gets 0.6.
            avatarView.alpha = if (isDisabled || isDeletedUser) 0.6f else 1f
            // Only toggles the enabled state; any click listener that bindAssigneeState attached
            // to the team indicator stays in place.
            teamIndicator.isEnabled = !isDeletedUser
            externalIndicator.alpha = if (isDeletedUser) 0.6f else 1f

            // Builds a Board keyed by the transaction's board id. The invite check and the owner
            // passed to canReassignAction are read from it.
            val board = Board()
            board.objectId = transaction.boardId
            val flowOwner = board.owner
            val flowType2 = transaction.type
            // menu ids: 2022 reassign, 2024 send reminder
            val actionItems = ArrayList<MenuItem2>()
            // Reassign needs all of the following: invite rights on that board, preview type 102,
            // an open transaction, a type other than 75 and 77, and either a type other than 78 or
            // a subType equal to the literal tested here. The step must also be non-terminal, and
            // the first item must not be pending.
            if (BinderUtil.canSendInviteTo(board) && stepInterface.getPreviewType() == 102 && !transaction.isEnded && (flowType2 != 78 || TextUtils.equals(
                    transaction.subType,
                    "Jumio"
                )) && flowType2 != 75 && flowType2 != 77 && !step.isTerminal && !ProcessStepViews.isFirstItemPending(transaction)
            ) {
                // canReassignAction must also accept the owner, creator and assignee. A
                // customer-user assignee is refused while its step is in progress; for a null
                // assignee the customer test is not true, so it does not refuse.
                if (BinderActionUtil.canReassignAction(
                        flowOwner,
                        transaction.creator,
                        assignee,
                        true
                    ) && (!isInProgressStep || assignee?.isCustomerUser != true)
                ) {
                    actionItems.add(
                        MenuItem2(
                            2022,
                            context.getString(R.string.Reassign),
                            ""
                        )
                    )
                }
            }
            // Reminders are only for the in-progress step, and never for oneself, a placeholder, a
            // locked or disabled user, or a customer user. They also need the session permission
            // and reminders enabled on the transaction. An unassigned step is never offered a
            // reminder.
            if (BinderUtil.canSendInviteTo(board) && stepInterface.getPreviewType() == 102 && SessionManager.getInstance()
                    .getPermissions().canSendReminder() && assignee != null && !assignee.isMyself2 && !assignee.isPlaceholder && !transaction.isReminderDisabled && isInProgressStep && !assignee.isLocked && !assignee.isDisabled && !assignee.isCustomerUser
            ) {
                actionItems.add(
                    MenuItem2(
                        2024,
                        context.getString(R.string.Send_Reminder),
                        ""
                    )
                )
            }
            // The overflow icon appears only when at least one entry was added. Otherwise ivRight
            // keeps its layout visibility and gets no listener.
            if (actionItems.isNotEmpty()) {
                ivRight.visibility = View.VISIBLE
                ivRight.setImageResource(R.drawable.ic_more_vertical)
                // The listener captures this list and passes it on each click, so
                // showTransactionMenu rewrites the reminder subtitle on the same MenuItem2 every
                // time the menu opens.
                ivRight.setOnClickListener { v ->
                    showTransactionMenu(
                        transaction,
                        step,
                        context,
                        actionItems,
                        ivRight,
                        actionListener,
                        v
                    )
                }
            }
            // Appends at the end, so rows appear in the order the caller adds them.
            parent.addView(contentView)
        }

        // for action step list
        @JvmStatic
        fun addStepItemView(
            context: Context,
            parent: ViewGroup?,
            step: StepList,
            actionType: Int,
            curOrderNum: Int,
            showIndex: Int,
            onlyOneOrderNum: Boolean,
            isNotStarted: Boolean,
            isCompletedPreparationStep: Boolean,
            isNeedPrepareBeforeCurrentStep: Boolean,
            isPrepareStep: Boolean
        ) {
            // Renders a StepList step from caller flags instead of a Transaction and
            // TransferState. A row is in progress when it is started, is not a completed
            // preparation step, has no preparation pending before it, and holds curOrderNum. For
            // action type 75 its status must also fail isActiveStatus. Example: type 75,
            // curOrderNum 2, a step at order 2 with status 20 is not in progress and is later
            // labelled Signed. This builder adds no menu.
            val stepInProgress = !isNotStarted && !isCompletedPreparationStep && !isNeedPrepareBeforeCurrentStep && (if (actionType == 75) curOrderNum == step.orderNumber && !isActiveStatus(
                step.status
            ) else curOrderNum == step.orderNumber)
            val contentView = if (stepInProgress) {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_step_item_in_progress, null, false)
            } else {
                LayoutInflater.from(context).inflate(R.layout.layout_action_step_item, null, false)
            }

            val layoutIdx = contentView.findViewById<View>(R.id.layout_index)
            val orderIndex = contentView.findViewById<TextView>(R.id.tv_order_num)
            val avatarView = contentView.findViewById<MXCoverView>(R.id.iv_avatar)
            val assigneeName = contentView.findViewById<TextView>(R.id.tv_assign_name)
            val labelMe = contentView.findViewById<TextView>(R.id.label_me)
            val externalIndicator = contentView.findViewById<ImageView>(R.id.external_indicator)
            val teamIndicator = contentView.findViewById<ImageView>(R.id.team_indicator)
            val statusLabel = contentView.findViewById<TextView>(R.id.trans_step_label)
            val deletedLabel = contentView.findViewById<TextView>(R.id.trans_step_label2)

            // All three indicators start hidden and are turned on only by the assignee branch
            // below that applies; this builder binds the assignee itself instead of calling
            // bindAssigneeState.
            labelMe.visibility = View.GONE
            externalIndicator.visibility = View.GONE
            teamIndicator.visibility = View.GONE
            layoutIdx.visibility = if (onlyOneOrderNum) View.GONE else View.VISIBLE

            if (orderIndex != null) {
                orderIndex.text = showIndex.toString()
            }

            if (stepInProgress) {
                orderIndex.setTextColor(MaterialColors.getColor(orderIndex, R.attr.colorPrimary))
            }

            val user = step.assignee
            // getFallbackUserName is used for any non-null assignee, including teams and workflow
            // roles.
            assigneeName.text = if (user != null) UserNames.getFallbackUserName(user) else context.getString(R.string.Unassigned)
            avatarView.visibility = View.VISIBLE
            // An org team gets a chat cover and the team indicator, which opens its member list
            // through openTeamMembers. The external indicator shows when isTypeEnabled accepts the
            // membership.
            if (user is BoardUserGroup && user.isOrgType) {
                // Team avatar
                CoverLoader.showChatCover(avatarView, user)
                teamIndicator.visibility = View.VISIBLE
                externalIndicator.visibility = if (MeetUiUtil.isTypeEnabled(user.membership)) View.VISIBLE else View.GONE
                teamIndicator.setOnClickListener { view ->
                    openTeamMembers(
                        context,
                        user,
                        view
                    )
                }
            } else if (user is WorkflowRole) {
                // A workflow role gets a role cover and leaves the me, external and team
                // indicators hidden.
                CoverLoader.showUserCover(avatarView, user)
            } else {
                // Handles plain users and the null case. A null user is passed to isPresenting and
                // showUserAvatarFor as it is.
                labelMe.visibility =
                    if (user == null || !user.isMyself2) View.GONE else View.VISIBLE
                externalIndicator.visibility =
                    if (!MeetUiUtil.isPresenting(user)) View.GONE else View.VISIBLE
                CoverLoader.showUserAvatarFor(avatarView, user, false)
            }

            val mOrgColor = MaterialColors.getColor(context, R.attr.colorOnDisabled, 0)
            val mDeletedColor = context.resources.getColor(R.color.colorDisabled)

            var label: String
            var textColor: Int
            var filledColor: Int

            // A completed preparation step wins over everything else, including an empty team and
            // the not-started flag, and shows a tinted Completed label.
            if (isCompletedPreparationStep) {
                label = context.getString(R.string.Completed)
                textColor = context.getResources().getColor(R.color.transaction_approved_color)
                filledColor = 0
            } else {
                // Only org-type BoardUserGroup counts as an empty team here, and since
                // membershipStatus must be 0, the plural is always built for a count of 0.
                if (user is BoardUserGroup && user.isOrgType && user.membershipStatus == 0) {
                    label = context.resources.getQuantityString(
                        if (user.membership.isClientTeam) R.plurals.group_members_x else R.plurals.x_Members,
                        user.membershipStatus,
                        user.membershipStatus
                    )
                    textColor = mOrgColor
                    filledColor = mDeletedColor
                } else if (isNotStarted) {
                    label = if (actionType == 75) {
                        if (step.type == 100) {
                            context.getString(R.string.Receives_A_Copy)
                        } else {
                            context.getString(R.string.Waiting_To_Sign)
                        }
                    } else if (isPrepareStep) {
                        if (user is BoardUserGroup && user.isPlaceholder || user is WorkflowRole) {
                            context.getString(R.string.Not_Started)
                        } else {
                            context.getString(R.string.Waiting_To_Prepare)
                        }
                    } else {
                        context.getString(R.string.Not_Started)
                    }
                    textColor = mOrgColor
                    filledColor = mDeletedColor
                } else if (stepInProgress) {
                    // In progress is unfilled in the primary color. Type 75 shows the
                    // receives-a-copy text for step type 100 and the Signing_x string otherwise;
                    // other types read In progress.
                    textColor = MaterialColors.getColor(statusLabel, R.attr.colorPrimary)
                    filledColor = 0
                    label = when (actionType) {
                        75 -> {
                            if (step.type == 100) {
                                context.getString(R.string.Receives_A_Copy)
                            } else {
                                context.getString(R.string.Signing_x)
                            }
                        }

                        else -> {
                            context.getString(R.string.In_Progress)
                        }
                    }
                } else {
                    // In the remaining case, a type 75 step with status 20 is the only one given a
                    // finished label, Received or Signed; every other row gets a waiting label in
                    // disabled colors.
                    if (actionType == 75 && step.status == 20) {
                        label = if (step.type == 100) {
                            context.getString(R.string.Received)
                        } else {
                            context.getString(R.string.Signed)
                        }
                        textColor = context.getResources().getColor(R.color.transaction_approved_color)
                        filledColor = 0
                    } else {
                        label = when (actionType) {
                            30 -> {
                                val actions: List<Action> = step.actions
                                // Type 30 searches the step's actions for an upload action to
                                // choose between the two waiting texts, whereas
                                // getWaitingStatusText asks isUploaderStep.
                                if (actions.any { it.type == "ACTION_TYPE_UPLOAD" }) {
                                    ApplicationDelegate.getString2(R.string.Waiting_To_Upload)
                                } else {
                                    ApplicationDelegate.getString2(R.string.waiting_to_review)
                                }
                            }

                            75 -> {
                                if (step.type == 100) {
                                    context.getString(R.string.Receives_A_Copy)
                                } else {
                                    context.getString(R.string.Waiting_To_Sign)
                                }
                            }

                            else -> {
                                context.getString(R.string.Waiting)
                            }
                        }
                        textColor = mOrgColor
                        filledColor = mDeletedColor
                    }
                }
            }
            if (filledColor != 0) {
                ProcessStepViews.applyFilledLabel(statusLabel, label, textColor, filledColor)
            } else {
                ProcessStepViews.applyTintedLabel(statusLabel, label, textColor)
            }

            // Same deleted-team and deactivated-user override as addTransactionStepView, with the
            // same label choice: locked first, then customer user, then deactivated.
            val isDeletedUserOrTeam: Boolean
            if (user != null && user is BoardUserGroup && user.isOrgType && user.isOrgDeleted) {
                isDeletedUserOrTeam = true
                statusLabel.visibility = View.GONE
                deletedLabel.visibility = View.VISIBLE
                deletedLabel.text = ApplicationDelegate.getString2(
                    if (user.membership.isClientTeam) R.string.Client_Group_Deleted else R.string.Team_Deleted
                )
                val colorOnDisabled = R.attr.colorOnDisabled
                deletedLabel.setTextColor(MaterialColors.getColor(deletedLabel, colorOnDisabled))
                assigneeName.setTextColor(MaterialColors.getColor(deletedLabel, colorOnDisabled))
            } else if (user == null || !user.isDisabled && !user.isLocked) {
                isDeletedUserOrTeam = false
                statusLabel.visibility = View.VISIBLE
                deletedLabel.visibility = View.GONE
            } else {
                isDeletedUserOrTeam = true
                statusLabel.visibility = View.GONE
                deletedLabel.visibility = View.VISIBLE
                val stringRes = when {
                    user.isLocked -> ApplicationDelegate.getString2(R.string.User_Deleted)
                    user.isCustomerUser -> ApplicationDelegate.getString2(R.string.Deactivated)
                    else -> ApplicationDelegate.getString2(R.string.User_Deactivated)
                }
                ProcessStepViews.applyFilledLabel(deletedLabel, stringRes, mOrgColor, mDeletedColor)
            }

            avatarView.visibility = View.VISIBLE
            // Dimming follows stepInProgress directly here, so every row that is not in progress
            // is dimmed, including a Completed preparation row.
            avatarView.alpha = if (!stepInProgress || isDeletedUserOrTeam) 0.6f else 1f
            teamIndicator.isEnabled = !isDeletedUserOrTeam
            externalIndicator.alpha = if (isDeletedUserOrTeam) 0.6f else 1f
            // With a null parent the row is built and bound but never attached.
            if (parent != null) {
                parent.addView(contentView)
            }
        }


        /**
         * Renders one assignee row of a preparation-style action for a Board, with the order index
         * always hidden. Preview types 100 and 101 always read Not started. Otherwise empty team,
         * completed, in progress and waiting to prepare are tried in that order. Its menu uses id
         * 2023 for reassign and 2024 for reminder, handled by showActionMenu with
         * preparationCallback and the action entity.
         */
        @JvmStatic
        fun addAssigneeStepView(
            context: Context,
            parent: ViewGroup,
            binderObject: Board,
            actionType: Int,
            args: Bundle,
            stepAssignee: BoardUserGroup,
            isCompleted: Boolean,
            isStepProgress: Boolean,
            previewType: Int,
            preparationCallback: FlowItemViewHolder.ActionCallback?,
            action: EntityBase
        ) {
            val contentView = if (isStepProgress) {
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_step_item_in_progress, null, false)
            } else {
                LayoutInflater.from(context).inflate(R.layout.layout_action_step_item, null, false)
            }
            val layoutIdx = contentView.findViewById<View>(R.id.layout_index)
            val avatarView = contentView.findViewById<MXCoverView>(R.id.iv_avatar)
            val assigneeName = contentView.findViewById<TextView>(R.id.tv_assign_name)
            val labelMe = contentView.findViewById<TextView>(R.id.label_me)
            val externalIndicator = contentView.findViewById<ImageView>(R.id.external_indicator)
            val statusLabel = contentView.findViewById<TextView>(R.id.trans_step_label)
            val deletedLabel = contentView.findViewById<TextView>(R.id.trans_step_label2)
            val ivRight = contentView.findViewById<ImageView>(R.id.iv_right)
            val teamIndicator = contentView.findViewById<ImageView>(R.id.team_indicator)

            layoutIdx.visibility = View.GONE

            val binderId = binderObject.binderId
            // stepAssignee is non-null, so the Unassigned branch of bindAssigneeState is not taken
            // here; with preview type 101 the returned entity may be a resolved User or UserTeam.
            val assigneeItem = bindAssigneeState(
                context,
                binderId,
                args,
                previewType,
                stepAssignee,
                avatarView,
                assigneeName,
                labelMe,
                externalIndicator,
                teamIndicator
            )

            // Starts false, the reverse of addTransactionStepView. Every branch except in progress
            // sets it to true.
            var isDisabled = false
            val colorOnDisabled = R.attr.colorOnDisabled
            val mOrgColor = MaterialColors.getColor(context, colorOnDisabled, 0)
            val mDeletedColor1 = context.getResources().getColor(R.color.colorDisabled)
            var label: String
            var textColor: Int
            var filledColor: Int
            // Preview types 100 and 101 take precedence over every other state, completion
            // included.
            if (previewType == 100 || previewType == 101) {
                label = ApplicationDelegate.getString2(R.string.Not_Started)
                textColor = mOrgColor
                filledColor = mDeletedColor1
                isDisabled = true
            } else if (assigneeItem is BoardUserGroup && assigneeItem.isOrgType && assigneeItem.membershipStatus == 0 // Empty team
                || assigneeItem is UserTeam && assigneeItem.membersCount == 0 // Empty team
            ) {
                isDisabled = true
                // The plural resource follows the drawn entity's client-team flag, while the count
                // is read from stepAssignee.
                label = context.getResources().getQuantityString(
                    if (if (assigneeItem is BoardUserGroup) assigneeItem.membership.isClientTeam else if (assigneeItem is UserTeam) assigneeItem.isClientTeam else false) R.plurals.group_members_x else R.plurals.x_Members,
                    stepAssignee.membershipStatus,
                    stepAssignee.membershipStatus
                )
                textColor = mOrgColor
                filledColor = mDeletedColor1
            } else if (isCompleted) {
                label = ApplicationDelegate.getString2(R.string.Completed)
                textColor = ApplicationDelegate.getColor2(R.color.transaction_approved_color)
                filledColor = 0
                isDisabled = true
            } else if (isStepProgress) {
                textColor = MaterialColors.getColor(statusLabel, R.attr.colorPrimary, 0)
                filledColor = 0
                label = ApplicationDelegate.getString2(R.string.In_Progress)
            } else {
                label = ApplicationDelegate.getString2(R.string.Waiting_To_Prepare)
                textColor = mOrgColor
                filledColor = mDeletedColor1
                isDisabled = true
            }
            if (filledColor != 0) {
                ProcessStepViews.applyFilledLabel(statusLabel, label, textColor, filledColor)
            } else {
                ProcessStepViews.applyTintedLabel(statusLabel, label, textColor)
            }

            val isDeletedUser: Boolean
            // Deleted org team first, then a disabled or locked user. Labels and colors match the
            // other two builders.
            if (stepAssignee.isOrgType() && stepAssignee.isOrgDeleted) {
                isDeletedUser = true
                statusLabel.visibility = View.GONE
                deletedLabel.visibility = View.VISIBLE
                deletedLabel.text = ApplicationDelegate.getString2(
                    if (stepAssignee.getMembership()
                            .isClientTeam
                    ) R.string.Client_Group_Deleted else R.string.Team_Deleted
                )
                deletedLabel.setTextColor(MaterialColors.getColor(deletedLabel, colorOnDisabled))
                assigneeName.setTextColor(MaterialColors.getColor(deletedLabel, colorOnDisabled))
            } else {
                if (stepAssignee.isDisabled() || stepAssignee.isLocked()) {
                    isDeletedUser = true
                    statusLabel.visibility = View.GONE
                    deletedLabel.visibility = View.VISIBLE
                    ProcessStepViews.applyFilledLabel(
                        deletedLabel,
                        if (stepAssignee.isLocked()) ApplicationDelegate.getString2(R.string.User_Deleted) else if (stepAssignee.isCustomerUser()) ApplicationDelegate.getString2(
                            R.string.Deactivated
                        ) else ApplicationDelegate.getString2(R.string.User_Deactivated),
                        mOrgColor,
                        mDeletedColor1
                    )
                } else {
                    isDeletedUser = false
                    statusLabel.visibility = View.VISIBLE
                    deletedLabel.visibility = View.GONE
                }
            }

            avatarView.visibility = View.VISIBLE
            // Example: an in-progress active assignee gets alpha 1. Not started, Completed,
            // empty-team and waiting rows all set isDisabled and get 0.6.
            avatarView.alpha = if (!isDisabled && !isDeletedUser) 1f else 0.6f
            teamIndicator.isEnabled = !isDeletedUser
            externalIndicator.alpha = if (isDeletedUser) 0.6f else 1f

            // Holds binderObject's owner. It is passed to canReassignAction together with a null
            // creator.
            val flowType2 = binderObject.getOwner()
            val flow = binderObject.getWorkflow()

            // menu ids: 2023 reassign, 2024 send reminder
            val actionItems = ArrayList<MenuItem2>()
            // Reassign needs either a workflow with status 10 or action type 40, plus preview type
            // 102, an action type other than 77, and a row that is not completed.
            if ((flow != null && flow.status == 10 || actionType == 40) && previewType == 102 && actionType != 77 && !isCompleted) {
                if (BinderActionUtil.canReassignAction(
                        flowType2,
                        null,
                        stepAssignee,
                        true
                    ) && (!isStepProgress || !stepAssignee.isCustomerUser)
                ) {
                    actionItems.add(
                        MenuItem2(
                            2023,
                            context.getString(R.string.Reassign),
                            ""
                        )
                    )
                }
            }

            // The reminder keeps the workflow and preview conditions but requires the in-progress
            // row instead of the type and completion tests. It checks neither invite rights nor a
            // reminder-disabled flag.
            if ((flow != null && flow.status == 10 || actionType == 40) && previewType == 102 && isStepProgress) {
                // Same assignee exclusions as the transaction rows: never oneself, a placeholder,
                // a locked or disabled user, or a customer user, and only with the session's
                // reminder permission.
                if (SessionManager.getInstance()
                        .getPermissions().canSendReminder() && !stepAssignee.isMyself2() && !stepAssignee.isPlaceholder() && !stepAssignee.isLocked() && !stepAssignee.isDisabled() && !stepAssignee.isCustomerUser()
                ) {
                    actionItems.add(
                        MenuItem2(
                            2024,
                            context.getString(R.string.Send_Reminder),
                            ""
                        )
                    )
                }
            }
            // As in addTransactionStepView, the icon and listener appear only when some entry was
            // added.
            if (!actionItems.isEmpty()) {
                ivRight.setVisibility(View.VISIBLE)
                ivRight.setImageResource(R.drawable.ic_more_vertical)
                ivRight.setOnClickListener { v ->
                    showActionMenu(
                        action, context, actionItems, ivRight,
                        preparationCallback, v
                    )
                }
            }
            parent.addView(contentView)
        }


        /**
         * Draws avatar, name, me label and indicators for an assignee and returns the entity
         * drawn. Null gives Unassigned and returns null. For preview types 100 and 101, ids that
         * start with ${ and end with } are resolved against role maps stored in the fragment
         * arguments. Type 102 resolves placeholders against the board's workflow roles and draws
         * org teams. Plain users in any of the three go to bindAssigneeViews. Any other preview
         * type leaves the views untouched and returns the assignee.
         */
        @JvmStatic
        fun bindAssigneeState(
            context: Context,
            binderId: String,
            mFragmentArgs: Bundle,
            mPreviewType: Int,
            assignee: BoardUserGroup?,
            avatarView: MXCoverView,
            nameView: TextView,
            meView: TextView,
            externalIv: ImageView,
            teamIndicatorIv: ImageView?
        ): EntityBase? {

            // Typed Any? so that the 101 branch can replace it with a User or UserTeam; it is cast
            // back to EntityBase? on return.
            var entity: Any? = assignee
            if (assignee == null) {
                externalIv.visibility = View.GONE
                if (teamIndicatorIv != null) {
                    teamIndicatorIv.visibility = View.GONE
                }
                meView.visibility = View.GONE
                // An empty User gives the avatar loader a blank subject instead of null.
                CoverLoader.showUserAvatarFor(avatarView, User(), false)
                nameView.text = context.getString(R.string.Unassigned)
            } else {
                val userId = assignee.userId
                when (mPreviewType) {
                    100 -> {
                        if (userId.startsWith("\${") && userId.endsWith("}")) {
                            // From API 33 the typed getParcelable overload is used, and the
                            // untyped one before that. Both read a Parceler-wrapped map stored
                            // under workflow_role_labels.
                            val parcelable = if (Build.VERSION.SDK_INT >= 33) {
                                mFragmentArgs.getParcelable("workflow_role_labels", Parcelable::class.java)
                            } else {
                                mFragmentArgs.getParcelable<Parcelable>("workflow_role_labels")
                            }
                            val workflowRoleName = Parcels.unwrap<Map<String, String>>(parcelable)
                            // Takes the first role key that the user id contains, so when several
                            // keys match, the map's iteration order decides. If nothing matches,
                            // or the map is absent, the name and avatar keep what the layout had.
                            workflowRoleName?.keys?.firstOrNull { key ->
                                !TextUtils.isEmpty(userId) && userId.contains(key)
                            }?.let { key ->
                                nameView.text = workflowRoleName[key]
                                meView.visibility = View.GONE
                                val wr = WorkflowRole(key, workflowRoleName[key] ?: "")
                                CoverLoader.showUserCover(avatarView, wr)
                            }
                            externalIv.visibility = View.GONE
                            teamIndicatorIv?.visibility = View.GONE

                        } else {
                            // A concrete user id in the 100 branch is drawn like a plain user.
                            bindAssigneeViews(meView, assignee, nameView, avatarView, externalIv, teamIndicatorIv)
                        }
                    }
                    101 -> {
                        if (userId.startsWith("\${") && userId.endsWith("}")) {
                            val assignedRoles = if (Build.VERSION.SDK_INT >= 33) {
                                mFragmentArgs.getParcelable("workflow_assigned_roles", Parcelable::class.java)
                            } else {
                                mFragmentArgs.getParcelable<Parcelable>("workflow_assigned_roles")
                            }
                            val userMap = Parcels.unwrap<Map<String, ContactInfo<*>>>(assignedRoles)

                            val roleLabels = if (Build.VERSION.SDK_INT >= 33) {
                                mFragmentArgs.getParcelable("workflow_role_labels", Parcelable::class.java)
                            } else {
                                mFragmentArgs.getParcelable<Parcelable>("workflow_role_labels")
                            }
                            val workflowRoleName = Parcels.unwrap<Map<String, String>>(roleLabels)
                            // Unlike the 100 branch, every matching key is applied in turn, so the
                            // last match sets the views and the returned entity. A key found in
                            // the assigned-roles map draws that contact; a key missing from it
                            // falls back to the role label and a role cover.
                            workflowRoleName?.keys?.forEach { key ->
                                if (!TextUtils.isEmpty(userId) && userId.contains(key)) {

                                    val contactInfo = userMap[key]
                                    if (contactInfo != null) {
                                        val item = contactInfo.getItem()
                                        if (item is User) {
                                            CoverLoader.showUserAvatarFor(avatarView, item, false)
                                            // A resolved User is drawn like a plain user: external
                                            // indicator when presenting, me label when myself, and
                                            // no team indicator.
                                            externalIv.visibility = if (MeetUiUtil.isPresenting(item)) View.VISIBLE else View.GONE
                                            meView.visibility = if (item.isMyself2) View.VISIBLE else View.GONE
                                            nameView.text = UserNames.getFallbackUserName(item)
                                            teamIndicatorIv?.visibility = View.GONE

                                        } else if (item is UserTeam) {

                                            // A resolved UserTeam gets a client cover, its group
                                            // name, and a team indicator that opens its members
                                            // through openTeamMember.
                                            CoverLoader.showClientCover(avatarView, item)
                                            meView.visibility = View.GONE
                                            nameView.text = item.groupName
                                            teamIndicatorIv?.visibility = View.VISIBLE
                                            externalIv.visibility = if (MeetUiUtil.isTypeEnabled(item)) View.VISIBLE else View.GONE
                                            teamIndicatorIv?.setOnClickListener { v -> openTeamMember(context, item, v) }
                                        } else {
                                            // A contact that is neither a User nor a UserTeam
                                            // changes no view and no returned entity;
                                            // return@forEach only skips to the next key.
                                            return@forEach
                                        }
                                        // From here on the returned value is the resolved contact,
                                        // which the callers' empty-team test then inspects.
                                        entity = item
                                    } else {
                                        nameView.text = workflowRoleName[key]
                                        meView.visibility = View.GONE
                                        val wr = WorkflowRole(key, workflowRoleName[key] ?: "")
                                        CoverLoader.showUserCover(avatarView, wr)
                                        externalIv.visibility = View.GONE
                                        teamIndicatorIv?.visibility = View.GONE
                                    }
                                }
                            }
                        } else {
                            bindAssigneeViews(meView, assignee, nameView, avatarView, externalIv, teamIndicatorIv)
                        }
                    }
                    102 -> {
                        // A placeholder is matched to the first workflow role whose roleName
                        // appears in its user id. With no match, showUserCover receives null and
                        // the name reads Unassigned.
                        if (assignee.isPlaceholder) {
                            externalIv.visibility = View.GONE
                            if (teamIndicatorIv != null) {
                                teamIndicatorIv.visibility = View.GONE
                            }
                            meView.visibility = View.GONE
                            // A new Board holding only the binder id is the route to the
                            // workflow's roles.
                            val board = Board().apply {
                                objectId = binderId
                            }
                            val workflowRoles = board.workflow.roles
                            val workflowRole =
                                workflowRoles.firstOrNull { userId.contains((it as WorkflowRole).roleName) } as WorkflowRole?
                            CoverLoader.showUserCover(avatarView, workflowRole)
                            workflowRole?.let {
                                nameView.text = workflowRole.roleLabel
                            } ?: run {
                                nameView.text = ApplicationDelegate.getString2(R.string.Unassigned)
                            }

                        } else if (assignee.isOrgType) {
                            // An org team shows the team name, a team indicator that opens the
                            // member list through openAssigneeTeam, and the external indicator
                            // when isTypeEnabled accepts the membership.
                            meView.visibility = View.GONE
                            nameView.text = assignee.teamName
                            teamIndicatorIv?.visibility = View.VISIBLE
                            externalIv.visibility =
                                if (MeetUiUtil.isTypeEnabled(assignee.getMembership())) View.VISIBLE else View.GONE
                            CoverLoader.showClientCover(avatarView, assignee.getMembership())
                            teamIndicatorIv?.setOnClickListener { v ->
                                openAssigneeTeam(context, assignee, v)
                            }
                        } else {

                            bindAssigneeViews(meView, assignee, nameView, avatarView, externalIv, teamIndicatorIv)
                        }
                    }
                }
            }
            // The value is the assignee itself unless the 101 branch replaced it.
            return entity as EntityBase?
        }

        @JvmStatic
        fun hasActiveAssignee(assignee: BoardUserGroup?): Boolean {
            // True for an org team the current user belongs to, or for the current user; null
            // gives false. A non-org assignee can pass only through isMyself2, because the first
            // test also needs isOrgType.
            return assignee != null && assignee.isOrgType && assignee.isTeamMember || assignee != null && assignee.isMyself2
        }

        /**
         * Keeps the transaction's references that belong to this step. A reference tagged with a
         * step sequence must match step.sequence; an untagged one is kept only if the current user
         * created it. Order follows getReferences. Example: for step sequence 2, references tagged
         * 1 and 2 plus an untagged one of mine give the second and the third.
         */
        fun getStepReferences(transaction: Transaction, step: Step): List<BinderReference> {
            val list = ArrayList<BinderReference>()
            for (ref in transaction.getReferences(null)) {
                if (ref.customDataStepSequence != null) {
                    if (step.sequence != ref.customDataStepSequence) {
                        continue
                    }
                } else if (!ref.creator.isMyself2) {
                    continue
                }
                list.add(ref)
            }
            return list
        }

        /**
         * Returns the completion-rule text, or null when none exists. Completion type 10 covers
         * transaction types 10, 20, 30, 50, 70 and 79; completion type 20 covers 10, 20, 30 and
         * 79. For type 30 with completion type 20, an uploader gets an empty string rather than
         * null. Any other completion type returns null. Example: type 30, completion 20, a
         * non-uploader gets the reviewer majority text.
         */
        fun getCompletionTypeText(
            context: Context,
            transactionType: Int,
            completionType: Int,
            assigneeType: AssigneeType
        ): String? {
            var text: String? = null
            if (completionType == 10) {
                when (transactionType) {
                    10 -> text = context.getString(R.string.Approval_completion_type_one)
                    20 -> text = context.getString(R.string.Acknowledge_completion_type_one)
                    30 -> text = context.getString(
                        if (assigneeType == AssigneeType.UPLOADER) R.string.File_request_uploader_completion_type_one
                        else R.string.File_request_reviewer_completion_type_one
                    )
                    50 -> text = context.getString(R.string.Form_completion_type_one)
                    70 -> text = context.getString(R.string.PDF_Form_completion_type_one)
                    79 -> text = context.getString(R.string.todo_completion_type_one)
                }
            } else if (completionType == 20) {
                when (transactionType) {
                    10 -> text = context.getString(R.string.Approval_completion_type_majority)
                    20 -> text = context.getString(R.string.Acknowledge_completion_type_majority)
                    30 -> text = if (assigneeType == AssigneeType.UPLOADER) ""
                    else context.getString(R.string.File_request_reviewer_completion_type_majority)
                    79 -> text = context.getString(R.string.todo_completion_type_majority)
                }
            }
            return text
        }

        @JvmStatic
        fun getFeedStatus(feed: Feed2): Int {
            // Returns the first feed step's status, or 0 when the feed has no steps. A status of 0
            // is resolved through the transaction: the step with the same sequence, the action log
            // matching the feed step's first log, then that log's action. A decline action gives
            // 30 and a complete action gives 20; if nothing resolves, 0 is returned.
            var status = 0
            val firstStep = feed.steps.getOrNull(0)
            if (firstStep != null) {
                status = firstStep.status
                if (status == 0) {
                    // no status on the feed step, derive it from the matching step of the transaction
                    val realSteps = feed.transaction.steps.filter { it.sequence == firstStep.sequence }
                    if (realSteps.isNotEmpty()) {
                        // Only the first transaction step with that sequence is consulted, even if
                        // several share it.
                        val actionLog = realSteps[0].actionLogs.firstOrNull {
                            it.sequence == firstStep.actionLogs[0].sequence
                        }
                        val actionId = actionLog?.actionId
                        val action = realSteps[0].actions.firstOrNull { it.id == actionId }
                        if (TextUtils.equals(action?.type, "ACTION_TYPE_DECLINE")) {
                            return 30
                        }
                        if (TextUtils.equals(action?.type, "ACTION_TYPE_COMPLETE")) {
                            return 20
                        }
                    }
                }
            }
            return status
        }

        @JvmStatic
        fun isSingleStepTransaction(transaction: Transaction): Boolean {
            // True only when all uploader steps share a single order number and the uploader
            // assignee group has completion type 10. No uploader steps means zero groups, which
            // gives false. Example: two uploader steps at order 1 with completion 10 give true;
            // orders 1 and 2 give false.
            val stepsByOrder = getUploaderSteps(transaction).groupBy { it.orderNumber }
            if (stepsByOrder.size == 1) {
                val group = transaction.getAssigneeGroup(AssigneeType.UPLOADER)
                if (group != null && group.completionType == 10) {
                    return true
                }
            }
            return false
        }

        private fun showActionMenu(
            action: EntityBase,
            context: Context,
            menuItems: List<MenuItem2>,
            arrow: ImageView,
            callback: FlowItemViewHolder.ActionCallback?,
            clickedView: View?
        ) {
            // Picks the last reminder time from the Transaction or SignatureFile behind the row;
            // any other entity counts as 0, that is, never reminded.
            val timestamp = when (action) {
                is Transaction -> {
                    action.queryLastReminderTime(null, true)
                }

                is SignatureFile -> {
                    action.getLastReminderTime(null, true)
                }

                else -> {
                    0L
                }
            }
            var lastSetTime = ""
            // A time of 0 or less leaves the subtitle empty, which also clears a subtitle written
            // when the menu was opened before.
            if (timestamp > 0) {
                lastSetTime = context.getString(
                    R.string.Last_sent_date,
                    DateFormatUtils.formatRecentDate(timestamp)
                )
            }
            // Only the reminder entry carries the subtitle; if the list has no 2024 item, nothing
            // is written.
            val sendRemoderItem = menuItems.firstOrNull { it.id == 2024 }
            sendRemoderItem?.setSubtitle(lastSetTime)

            // Id 2023 calls onExpand and id 2024 calls onRefresh; with a null callback neither
            // choice does anything.
            ActionMenuPopup(context, arrow, menuItems) { item ->
                if (item.id == 2023) {
                    callback?.onExpand()
                } else if (item.id == 2024) {
                    callback?.onRefresh()
                }
            }.show()
        }

        private fun showTransactionMenu(
            transaction: Transaction,
            step: Step,
            context: Context,
            menuItems: List<MenuItem2>,
            arrow: ImageView,
            actionListener: ActionStepListener?,
            clickedView: View?
        ) {
            // Unlike showActionMenu, the reminder time is queried for this specific step.
            val timestamp = transaction.queryLastReminderTime(step, false)
            var lastSetTime = ""
            if (timestamp > 0) {
                lastSetTime = context.getString(
                    R.string.Last_sent_date,
                    DateFormatUtils.formatRecentDate(timestamp)
                )
            }
            // set last reminder time for send_reminder
            val sendRemoderItem =
                menuItems.firstOrNull { it.id == 2024 }
            sendRemoderItem?.setSubtitle(lastSetTime)

            // Id 2022 starts reassigning the step and id 2024 sends its reminder with false as the
            // second argument, both through actionListener.
            ActionMenuPopup(context, arrow, menuItems) { item ->
                if (item.id == 2022) {
                    actionListener?.startReassign(step)
                } else if (item.id == 2024) {
                    actionListener?.sendReminder(step, false)
                }
            }.show()
        }


        /**
         * The cast to BoardUserGroup relies on the caller: its one call site in this file passes
         * an org-type BoardUserGroup.
         */
        private fun openTeamMembers(context: Context, user: User, view: View) {
            context.startActivity(
                TeamMemberListActivity.createIntent(
                    context,
                    (user as BoardUserGroup).membership
                )
            )
        }

        // for assignee team
        private fun openAssigneeTeam(context: Context, assignee: BoardUserGroup, view: View) {
            context.startActivity(TeamMemberListActivity.createIntent(context, assignee.membership))
        }

        /**
         * Used by the preview type 101 branch, where the team is a resolved UserTeam rather than a
         * BoardUserGroup membership.
         */
        private fun openTeamMember(context: Context, team: UserTeam, view: View) {
            context.startActivity(TeamMemberListActivity.createIntent(context, team))
        }

        /**
         * Draws a plain user row: the me label when it is the current user, the fallback name, and
         * the external indicator when presenting. The team indicator is hidden.
         */
        private fun bindAssigneeViews(labelMe: TextView, assignee: BoardUserGroup, assigneeName: TextView, avatarView: MXCoverView, externalIndicator: ImageView, teamIndicator: ImageView?) {
            labelMe.visibility = if (assignee.isMyself2) View.VISIBLE else View.GONE
            assigneeName.text = UserNames.getFallbackUserName(assignee)
            // The last flag is set only for a disabled user who is also an external or team admin.
            CoverLoader.showUserAvatarWithFlags(
                avatarView, assignee, false,
                assignee.isDisabled && (assignee.isExternalAdmin || assignee.isTeamAdmin)
            )
            externalIndicator.visibility = if (MeetUiUtil.isPresenting(assignee)) View.VISIBLE else View.GONE
            if (teamIndicator != null) {
                teamIndicator.visibility = View.GONE
            }

        }


        private fun getCanceledOrDeclinedText(transaction: Transaction, step: Step): String {
            val status = transaction.type
            // Transaction types 10, 75 and 78 read Declined and all others read Canceled;
            // addTransactionStepView compares this text to choose the negative colors.
            return if (status != 10 && status != 75 && status != 78) {
                ApplicationDelegate.getString2(R.string.Canceled)
            } else {
                ApplicationDelegate.getString2(R.string.Declined)
            }
        }

        private fun getCompletedStatusText(transaction: Transaction, step: Step): String {
            // Example: type 10 reads Approved unless the step type is 200, which reads Completed.
            // Type 75 reads Received or Signed depending on step type 100. Unlisted types read
            // Completed.
            return when (transaction.type) {
                20 -> {
                    ApplicationDelegate.getString2(R.string.Acknowledged)
                }
                40 -> {
                    ApplicationDelegate.getString2(R.string.Booked)
                }
                75 -> {
                    if (step.type == 100) {
                        ApplicationDelegate.getString2(R.string.Received)
                    } else {
                        ApplicationDelegate.getString2(R.string.Signed)
                    }
                }
                10 -> {
                    if (step.type == 200) {
                        ApplicationDelegate.getString2(R.string.Completed)
                    } else {
                        ApplicationDelegate.getString2(R.string.Approved)
                    }
                }
                else -> {
                    ApplicationDelegate.getString2(R.string.Completed)
                }
            }
        }

        private fun getInProgressStatusText(transaction: Transaction, step: Step): String {
            // Only type 75 has special wording, chosen by step type 100; all other types read In
            // progress.
            return when (transaction.type) {
                75 -> {
                    if (step.type == 100) {
                        ApplicationDelegate.getString2(R.string.Receives_A_Copy)
                    } else {
                        ApplicationDelegate.getString2(R.string.Signing_x)
                    }
                }
                else -> {
                    ApplicationDelegate.getString2(R.string.In_Progress)
                }
            }
        }

        private fun getWaitingStatusText(transaction: Transaction, step: Step): String {
            // Type 30 decides by isUploaderStep, 75 by step type 100, and 77 always gets the same
            // text as a non-uploader type 30 step. Any other type reads Waiting.
            return when (transaction.type) {
                30 -> {
                    if (isUploaderStep(step)) {
                        ApplicationDelegate.getString2(R.string.Waiting_To_Upload)
                    } else {
                        ApplicationDelegate.getString2(R.string.waiting_to_review)
                    }
                }
                75 -> {
                    if (step.type == 100) {
                        ApplicationDelegate.getString2(R.string.Receives_A_Copy)
                    } else {
                        ApplicationDelegate.getString2(R.string.Waiting_To_Sign)
                    }
                }

                77 -> {
                    ApplicationDelegate.getString2(R.string.waiting_to_review)
                }
                else -> ApplicationDelegate.getString2(R.string.Waiting)
            }
        }

        private fun isActiveStatus(status: Int): Boolean {
            // True for 20, 30 or 40. addStepItemView uses it so that a type 75 step with one of
            // these statuses is never in progress.
            return status == 20 ||
                    status == 30 ||
                    status == 40
        }
    }

    /** Whether an assignee is the signed-in user: the user, or a team the user belongs to. */
    object Validator {
        @JvmStatic
        fun isValid(assignee: User?): Boolean {
            // A null assignee, or no signed-in user, gives false.
            if (assignee == null) return false
            val me = SessionManager.getInstance().currentUser ?: return false
            if (assignee is BoardUserGroup && assignee.isTeam) {
                // A team matches when any of my teams has a groupId equal to its teamId. A null
                // teams list gives false through the comparison to true. A team assignee never
                // reaches the user-id test, even if its userId equals mine.
                return me.teams?.any { it.groupId == assignee.teamId } == true
            }
            // A non-team assignee matches only on equal, non-null user ids.
            return assignee.userId != null && assignee.userId == me.userId
        }

        /**
         * This and the next three functions all delegate to isValid and give identical results;
         * they differ only in name.
         */
        @JvmStatic
        fun isValidAssignee(assignee: User?): Boolean = isValid(assignee)

        @JvmStatic
        fun isAssigneeValid(assignee: User?): Boolean = isValid(assignee)

        @JvmStatic
        fun isCurrentUser(assignee: User?): Boolean = isValid(assignee)

        @JvmStatic
        fun isActiveAssignee(assignee: User?): Boolean = isValid(assignee)
    }
}
