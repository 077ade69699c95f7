package notifications

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binder.SessionManager
import app.collab.MepCoreManager
import app.feed.filerequest.TransactionTypeProvider
import app.image.BinderUtil
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.image.SharedPrefsUtil
import app.model.SignatureFile
import app.model.Task2
import app.model.Transaction
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import app.model.WorkflowStep
import app.util.StringUtils
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections

class NotificationAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface ActionListener {
        fun openRelation(relation: UserRelation, userNotification: UserNotification)
        fun openWorkflowStep(workflowStep: WorkflowStep, userNotification: UserNotification)
        fun openTodo(todo: Task2, userNotification: UserNotification)
        fun openTransaction(transaction: Transaction, userNotification: UserNotification)
        fun openMeeting(userNotification: UserNotification)
        fun openSignatureFile(signature: SignatureFile, userNotification: UserNotification)
        fun openTeam(teamId: String, userNotification: UserNotification)
        fun dismissNotification(userNotification: UserNotification)
        fun openNotification(userNotification: UserNotification)
    }

    object GuideMessage {
        val messageKey = "show_guide_message_for_notification"
    }

    /**
     * This must be assigned before any row is clicked or dismissed. The click lambdas read it at
     * tap time, not at bind time.
     */
    lateinit var listener: ActionListener
    val notifications = mutableListOf<UserNotification>()
    private val workspaces = mutableListOf<UserBinder>()
    /**
     * Compared with createdTime to drive the unread indicator. It is reset from the session's last
     * fetch time on every replaceItems.
     */
    private var timeThreshold: Long? = 0L
    /**
     * Entries with an empty locKey, which is only the guide placeholder, sort before everything
     * else. Real notifications follow, newest createdTime first. For example, items created at
     * 300, 100 and 200 come out as 300, 200, 100. Equal times return 0, so their relative order is
     * kept by the stable sort.
     */
    private val comparator = Comparator<UserNotification>{ un1, un2 ->
        when {
            // guide item (empty locKey) first, then newest first
            StringUtils.isNullOrEmpty(un1.locKey) -> -1
            StringUtils.isNullOrEmpty(un2.locKey) -> 1
            un1.createdTime > un2.createdTime -> -1
            un1.createdTime < un2.createdTime -> 1
            else -> 0
        }
    }

    /**
     * Holds the views of one notification row. The workFlowIcon view is nullable, and every access
     * uses a safe call.
     */
    class NotificationViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(R.id.unread_indicator)
        val actionImage: MXCoverView = itemView.findViewById(R.id.action_item_image)
        val flowImage: MXCoverView = itemView.findViewById(R.id.action_item_flow_image)
        val workFlowIcon: WorkFlowIndicator? = itemView.findViewById(R.id.iv_work_flow_icon)
        val actionText: TextView = itemView.findViewById(R.id.tv_action_item_action)
        val titleText: TextView = itemView.findViewById(R.id.tv_action_item_title)
        val timeText: TextView = itemView.findViewById(R.id.tv_action_item_time)
        val divider: View = itemView.findViewById(R.id.divider_view)
        val workspaceText: TextView = itemView.findViewById(R.id.tv_action_item_workspace)
    }

    /**
     * Holds the guide row, whose only interactive view is the button that dismisses it.
     */
    class DeleteViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val deleteButton: ImageView = itemView.findViewById(R.id.action_item_delete)
    }

    /**
     * New items are appended, and then the whole list is re-sorted. The guide entry therefore
     * stays first and the newest notifications stay at the top regardless of the order passed in.
     * Workspaces are only appended here, so repeated calls can add the same board more than once.
     * Lookups take the first match.
     */
    fun addItems(userNotifications: List<UserNotification>, workspaces: List<UserBinder>) {
        this.notifications.addAll(userNotifications)
        this.workspaces.addAll(workspaces)
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Items are removed by equality with entries already held. The result keeps its sorted order,
     * so no re-sort is needed.
     */
    fun removeItems(userNotifications: List<UserNotification>) {
        this.notifications.removeAll(userNotifications)
        notifyDataSetChanged()
    }

    /**
     * Tapping opens the first workflow step. When the item has none, the tap does nothing.
     */
    private fun bindTodoPreparation(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_to_do)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(context.getString(R.string.x_awaits_your_preparation, context.getString(R.string.To_Do_)))
        holder.titleText.text = item.locArgs[1]
        holder.itemView.setOnClickListener {
            val step = item.firstWorkflowStep
            if (step != null) {
                listener.openWorkflowStep(step, item)
            }
        }
    }

    private fun bindTodoAssigned(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_to_do)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.Todo_assigned_to_you)
        holder.titleText.text = item.locArgs[1]
        // The Task2 is built once per bind from the board id and the sequence-derived uuid, and
        // the click lambda captures it. A rebind of the holder replaces it.
        val todo = Task2()
        todo.objectId = item.boardId
        todo.id = item.toUuid(item.todoSequence)
        holder.itemView.setOnClickListener {
            listener.openTodo(todo, item)
        }
    }

    private fun bindTodoReopened(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_to_do)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.Todo_reopened)
        holder.titleText.text = item.locArgs[1]
        val todo = Task2()
        todo.objectId = item.boardId
        todo.id = item.toUuid(item.todoSequence)
        holder.itemView.setOnClickListener {
            listener.openTodo(todo, item)
        }
    }

    private fun bindTodoOverdue(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_to_do)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        val date = DateFormatUtils.formatMediumDate(item.todoDueDate)
        holder.actionText.text = context.getString(R.string.Todo_overdue, date)
        holder.titleText.text = item.locArgs[1]
        val todo = Task2()
        todo.objectId = item.boardId
        todo.id = item.toUuid(item.todoSequence)
        holder.itemView.setOnClickListener {
            listener.openTodo(todo, item)
        }
    }

    private fun bindTodoDueToday(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_to_do)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.Todo_due_today)
        holder.titleText.text = item.locArgs[1]
        val todo = Task2()
        todo.objectId = item.boardId
        todo.id = item.toUuid(item.todoSequence)
        holder.itemView.setOnClickListener {
            listener.openTodo(todo, item)
        }
    }

    private fun bindTodoDueSoon(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_to_do)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.Todo_due_soon)
        holder.titleText.text = item.locArgs[1]
        val todo = Task2()
        todo.objectId = item.boardId
        todo.id = item.toUuid(item.todoSequence)
        holder.itemView.setOnClickListener {
            listener.openTodo(todo, item)
        }
    }

    private fun bindSignaturePreparation(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_esign)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.titleText.text = item.locArgs[1]
        holder.actionText.setText(context.getString(R.string.x_awaits_your_preparation,context.getString(R.string.E_Sign)))
        // This follows the same pattern as the to-do binders, but it keys off signatureSequence.
        val signatureFile = SignatureFile()
        signatureFile.objectId = item.boardId
        signatureFile.id = item.toUuid(item.signatureSequence)
        holder.itemView.setOnClickListener {
            listener.openSignatureFile(signatureFile, item)
        }
    }

    private fun bindSignatureOverdue(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_esign)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        val date = DateFormatUtils.formatMediumDate(item.signatureDueDate)
        holder.actionText.text = context.getString(R.string.E_sign_overdue, date)
        holder.titleText.text = item.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = item.boardId
        signatureFile.id = item.toUuid(item.signatureSequence)
        holder.itemView.setOnClickListener {
            listener.openSignatureFile(signatureFile, item)
        }
    }

    private fun bindSignatureDueToday(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_esign)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.E_sign_due_today)
        holder.titleText.text = item.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = item.boardId
        signatureFile.id = item.toUuid(item.signatureSequence)
        holder.itemView.setOnClickListener {
            listener.openSignatureFile(signatureFile, item)
        }
    }

    private fun bindSignatureDueSoon(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_esign)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.E_sign_due_soon)
        holder.titleText.text = item.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = item.boardId
        signatureFile.id = item.toUuid(item.signatureSequence)
        holder.itemView.setOnClickListener {
            listener.openSignatureFile(signatureFile, item)
        }
    }

    private fun bindSignatureTurn(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_esign)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.Your_turn_to_sign)
        holder.titleText.text = item.locArgs[1]
        val signatureFile = SignatureFile()
        signatureFile.objectId = item.boardId
        signatureFile.id = item.toUuid(item.signatureSequence)
        holder.itemView.setOnClickListener {
            listener.openSignatureFile(signatureFile, item)
        }
    }

    private fun bindMeetingRequest(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_action_type_meet_request)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        // The requester text comes from locArgs[0], while the title comes from locArgs[1]. Both
        // indexes must exist for this key.
        holder.actionText.text =
            holder.actionText.resources.getString(R.string.user_booked_a_meeting, item.locArgs[0])

        holder.titleText.text = item.locArgs[1]
        holder.itemView.setOnClickListener {
            listener.openMeeting(item)
        }
    }

    private fun bindMeetingTransferred(holder: NotificationViewHolder, item: UserNotification) {
        val defaultImages = intArrayOf(R.drawable.ic_notifications_for_meeting)
        CoverLoader.showResourceIcons(holder.actionImage, defaultImages)
        holder.actionText.setText(R.string.Meeting_transferred_to_you)
        holder.titleText.text = item.locArgs[1]
        holder.itemView.setOnClickListener {
            listener.openMeeting(item)
        }
    }

    /**
     * Flow boards show their cover in flowImage and hide actionImage. Other boards show the binder
     * cover when it is known, or otherwise the current user's avatar. The title prefers the
     * binder's display name and falls back to locArgs[1].
     */
    private fun bindFlowTransferred(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        // The binder is looked up only among the workspaces passed into addItems or replaceItems.
        // It may be null, and showFlowCoverOrDefault receives it either way.
        val binder = workspaces.firstOrNull { it.boardId == item.boardId }
        if(isFlow) {
            holder.actionText.setText(R.string.Flow_Conversation_transferred_to_you)
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            holder.actionText.setText(R.string.Group_Conversation_transferred_to_you)
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        // The workflow icon is hidden here even though onBindViewHolder may have just shown it,
        // because the flow cover already marks the row.
        holder.workFlowIcon?.visibility = View.GONE
        if(null != binder) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }

    private fun bindWorkspaceJoin(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        val binder = workspaces.firstOrNull { it.boardId == item.boardId }
        holder.actionText.setText(R.string.Join_workspace)
        if(isFlow) {
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        holder.workFlowIcon?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }
    private fun bindMembersNotJoined(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        val binder = workspaces.firstOrNull { it.boardId == item.boardId }
        holder.actionText.setText(R.string.Members_have_not_joined)
        if(isFlow) {
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        holder.workFlowIcon?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }
    private fun bindWorkspaceArchived(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        // Unlike the join and transfer binders, the binder is fetched from the activity manager by
        // board id rather than from the adapter's workspaces list.
        val binder =  MepCoreManager.getInstance().activityManager.getUserBinder(item.boardId)
        holder.actionText.setText(R.string.Workspace_archived)
        if(isFlow) {
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        holder.workFlowIcon?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }

    private fun setTransactionClickListener(holder: NotificationViewHolder, transaction: Transaction, notification: UserNotification) {
        holder.itemView.setOnClickListener {
            listener.openTransaction(transaction, notification)
        }
    }

    private fun bindWorkspaceDueToday(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        val binder =  MepCoreManager.getInstance().activityManager.getUserBinder(item.boardId)
        holder.actionText.setText(R.string.Workspace_due_today)
        if(isFlow) {
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        holder.workFlowIcon?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }

    private fun bindWorkspaceDueSoon(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        val binder =  MepCoreManager.getInstance().activityManager.getUserBinder(item.boardId)
        holder.actionText.setText(R.string.Workspace_due_soon)
        if(isFlow) {
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        holder.workFlowIcon?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }

    private fun bindWorkspaceOverdue(item: UserNotification, holder: NotificationViewHolder) {
        val isFlow = item.isWorkflowBoard
        val binder =  MepCoreManager.getInstance().activityManager.getUserBinder(item.boardId)
        // The due date comes from item.dueDate. The to-do and signature overdue binders use their
        // own due-date fields instead.
        val date = DateFormatUtils.formatMediumDate(item.dueDate)
        holder.actionText.text = context.getString(R.string.Workspace_overdue, date)
        if(isFlow) {
            holder.actionImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.showFlowCoverOrDefault(holder.flowImage, binder)
        } else {
            if (null != binder) {
                CoverLoader.showFlowCoverAuto(holder.actionImage, binder)
            } else {
                CoverLoader.showUserAvatarFor(holder.actionImage, SessionManager.getInstance().permissions, false)
            }
        }
        holder.workFlowIcon?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetDisplayName(binder)
        } else {
            holder.titleText.text = item.locArgs[1]
        }
        holder.itemView.setOnClickListener {
            listener.openNotification(item)
        }
    }

    private fun bindClientAssigned(item: UserNotification, holder: NotificationViewHolder) {
        // The relation is built for the current user from the relation sequence. The click handler
        // receives this same instance.
        val relation = UserRelation(SessionManager.getInstance().permissions.userId, item.toUuid(item.relationSequence))
        CoverLoader.showUserAvatarFor(holder.actionImage,relation, false)
        holder.actionText.setText(R.string.error_client_assigned)
        holder.titleText.text = item.locArgs[1]
        holder.itemView.setOnClickListener {
            listener.openRelation(relation, item)
        }
    }

    private fun bindClientInvitation(item: UserNotification, holder: NotificationViewHolder) {
        val relation = UserRelation(SessionManager.getInstance().permissions.userId, item.toUuid(item.relationSequence))
        CoverLoader.showUserAvatarFor(holder.actionImage,relation, false)
        holder.actionText.setText(R.string.Client_accepted_invitation)
        // For invitations the title is taken from locArgs[0], not locArgs[1] as for most other
        // keys.
        holder.titleText.text = item.locArgs[0]
        holder.itemView.setOnClickListener {
            listener.openRelation(relation, item)
        }
    }

    private fun bindTransactionPreparation(item: UserNotification, holder: NotificationViewHolder) {
        val transaction = Transaction()
        transaction.objectId = item.boardId
        transaction.id = item.toUuid(item.transactionSequence)

        // Every branch of the when assigns icon, so it is set before showResourceIcons runs.
        var icon: IntArray
        // Unknown transaction types fall back to the generic transaction icon and label instead of
        // failing.
        val moreInfo: String = when(item.transactionType) {
            "TRANSACTION_TYPE_TODO" -> {
                icon = intArrayOf(R.drawable.ic_action_type_to_do)
                context.getString(R.string.To_Do_)
            }
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                icon = intArrayOf(R.drawable.ic_action_type_docusign)
                context.getString(R.string.DocuSign)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                icon = intArrayOf(R.drawable.ic_action_type_approval)
                context.getString(R.string.Approval)
            }
            "TRANSACTION_TYPE_FILE_REQUEST" -> {
                icon = intArrayOf(R.drawable.ic_action_type_file_request)
                context.getString(R.string.File_Request)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                icon = intArrayOf(R.drawable.ic_action_type_ackownledgement)
                context.getString(R.string.Acknowledgement)
            }
            "TRANSACTION_TYPE_PDF_FORM" -> {
                icon = intArrayOf(R.drawable.ic_action_type_pdf_form)
                context.getString(R.string.PDF_Form)
            }
            "TRANSACTION_TYPE_MEET_REQUEST" -> {
                icon = intArrayOf(R.drawable.ic_action_type_meet_request)
                context.getString(R.string.Meeting_Request)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                icon = intArrayOf(R.drawable.ic_action_type_form_request)
                context.getString(R.string.Form)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                icon = intArrayOf(R.drawable.ic_action_type_launch_web_app)
                context.getString(R.string.Web_App)
            }
            else -> {
                icon = intArrayOf(R.drawable.ic_action_type_transaction)
                context.getString(R.string.Transaction)
            }
        }
        CoverLoader.showResourceIcons(holder.actionImage, icon)
        holder.titleText.text = item.locArgs[1]
        holder.actionText.text = context.getString(R.string.x_awaits_your_preparation, moreInfo)

        setTransactionClickListener(holder, transaction, item)
    }

    private fun bindTransactionAssigned(item: UserNotification, holder: NotificationViewHolder) {
        val transaction = Transaction()
        transaction.objectId = item.boardId
        transaction.id = item.toUuid(item.transactionSequence)
        // Every branch assigns image. In the approval branch an extendedLocKey other than the two
        // listed leaves actionText unchanged from the recycled row.
        var image : IntArray
        when (item.transactionType) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                image = intArrayOf(R.drawable.ic_action_type_docusign)
                // DocuSign carbon-copy recipients see an e-mail notice instead of a signing
                // prompt.
                if(item.isAssignedDocusignCc) {
                    holder.actionText.setText(R.string.Your_will_receive_a_copy_by_e_mail)
                } else {
                    holder.actionText.setText(R.string.Your_turn_to_sign)
                }
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                image = intArrayOf(R.drawable.ic_action_type_approval)
                if(item.extendedLocKey == "TRAM_APPROVAL") {
                    holder.actionText.setText(R.string.Approval_assigned_to_you)
                } else if(item.extendedLocKey == "TRAM_APPROVAL_REVIEW") {
                    holder.actionText.setText(R.string.Approval_awaiting_your_review)
                }
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                image = intArrayOf(R.drawable.ic_action_type_ackownledgement)
                holder.actionText.setText(R.string.Acknowledgement_assigned_to_you)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                image = intArrayOf(R.drawable.ic_action_type_launch_web_app)
                holder.actionText.setText(R.string.Launch_Web_App_assigned_to_you)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                image = intArrayOf(R.drawable.ic_action_type_form_request)
                holder.actionText.setText(R.string.Form_assigned_to_you)
            }
            else -> {
                // Types without a dedicated string are described by TransactionTypeProvider. The
                // subtype affects only the icon; the label is built from the type and the item.
                image = intArrayOf(TransactionTypeProvider.forName(item.transactionType)
                    .getTypeIcons(item.transactionSubType).badgeCount)
                holder.actionText.setText(
                    TransactionTypeProvider.forName(item.transactionType)
                        .buildNotificationItem(context, item).text
                )
            }
        }
        holder.titleText.text = item.locArgs[1]
        CoverLoader.showResourceIcons(holder.actionImage, image)
        setTransactionClickListener(holder, transaction, item)
    }

    private fun bindTransactionDueSoon(item: UserNotification, holder: NotificationViewHolder) {
        val transaction = Transaction()
        transaction.objectId = item.boardId
        transaction.id = item.toUuid(item.transactionSequence)
        var image : IntArray
        when (item.transactionType) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                image = intArrayOf(R.drawable.ic_action_type_docusign)
                holder.actionText.setText(R.string.Docu_Sign_due_soon)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                image = intArrayOf(R.drawable.ic_action_type_approval)
                holder.actionText.setText(R.string.Approval_due_soon)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                image = intArrayOf(R.drawable.ic_action_type_ackownledgement)
                holder.actionText.setText(R.string.Acknowledgement_due_soon)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                image = intArrayOf(R.drawable.ic_action_type_launch_web_app)
                holder.actionText.setText(R.string.Launch_Web_App_due_soon)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                image = intArrayOf(R.drawable.ic_action_type_form_request)
                holder.actionText.setText(R.string.Form_due_soon)
            }
            else -> {
                image = intArrayOf(TransactionTypeProvider.forName(item.transactionType)
                    .getTypeIcons(item.transactionSubType).badgeCount)
                holder.actionText.setText(
                    TransactionTypeProvider.forName(item.transactionType)
                        .buildNotificationItem(context, item).text
                )
            }
        }
        holder.titleText.text = item.locArgs[1]
        CoverLoader.showResourceIcons(holder.actionImage, image)
        setTransactionClickListener(holder, transaction, item)
    }

    private fun bindTransactionDueToday(item: UserNotification, holder: NotificationViewHolder) {
        val transaction = Transaction()
        transaction.objectId = item.boardId
        transaction.id = item.toUuid(item.transactionSequence)
        var image : IntArray
        when (item.transactionType) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                image = intArrayOf(R.drawable.ic_action_type_docusign)
                holder.actionText.setText(R.string.Docu_Sign_due_today)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                image = intArrayOf(R.drawable.ic_action_type_approval)
                holder.actionText.setText(R.string.Approval_due_today)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                image = intArrayOf(R.drawable.ic_action_type_ackownledgement)
                holder.actionText.setText(R.string.Acknowledgement_due_today)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                image = intArrayOf(R.drawable.ic_action_type_launch_web_app)
                holder.actionText.setText(R.string.Launch_Web_App_due_today)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                image = intArrayOf(R.drawable.ic_action_type_form_request)
                holder.actionText.setText(R.string.Form_due_today)
            }
            else -> {
                image = intArrayOf(
                    TransactionTypeProvider.forName(item.transactionType)
                        .getTypeIcons(item.transactionSubType).badgeCount
                )
                holder.actionText.setText(
                    TransactionTypeProvider.forName(item.transactionType)
                        .buildNotificationItem(context, item).text
                )
            }
        }
        holder.titleText.text = item.locArgs[1]
        CoverLoader.showResourceIcons(holder.actionImage, image)
        setTransactionClickListener(holder, transaction, item)
    }

    private fun bindFileRequestReopened(item: UserNotification, holder: NotificationViewHolder) {
        val transaction = Transaction()
        transaction.objectId = item.boardId
        transaction.id = item.toUuid(item.transactionSequence)
        holder.actionText.setText(R.string.File_request_reopened)
        var image = intArrayOf(R.drawable.ic_action_type_file_request)
        CoverLoader.showResourceIcons(holder.actionImage, image)
        holder.titleText.text = item.locArgs[1]
        setTransactionClickListener(holder, transaction, item)
    }


    private fun bindTransactionOverdue(item: UserNotification, holder: NotificationViewHolder) {
        val transaction = Transaction()
        transaction.objectId = item.boardId
        transaction.id = item.toUuid(item.transactionSequence)
        // The date shown is the transaction's expiration date, formatted as a medium date.
        val date = DateFormatUtils.formatMediumDate(item.transactionExpirationDate)
        val image : IntArray
        when (item.transactionType) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                image = intArrayOf(R.drawable.ic_action_type_docusign)
                holder.actionText.text = context.getString(R.string.Docu_Sign_overdue,date)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                image = intArrayOf(R.drawable.ic_action_type_approval)
                holder.actionText.text = context.getString(R.string.Approval_overdue,date)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                image = intArrayOf(R.drawable.ic_action_type_ackownledgement)
                holder.actionText.text = context.getString(R.string.Acknowledgement_overdue,date)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                image = intArrayOf(R.drawable.ic_action_type_launch_web_app)
                holder.actionText.text = context.getString(R.string.Launch_Web_App_overdue,date)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                image = intArrayOf(R.drawable.ic_action_type_form_request)
                holder.actionText.text = context.getString(R.string.Form_overdue,date)
            }
            else -> {
                image = intArrayOf(
                    TransactionTypeProvider.forName(item.transactionType)
                        .getTypeIcons(item.transactionSubType).badgeCount
                )
                holder.actionText.setText(
                    TransactionTypeProvider.forName(item.transactionType)
                        .buildNotificationItem(context, item).text
                )
            }
        }
        holder.titleText.text = item.locArgs[1]
        CoverLoader.showResourceIcons(holder.actionImage, image)
        setTransactionClickListener(holder, transaction, item)
    }

    private fun bindManagerNotification(item: UserNotification, holder: NotificationViewHolder) {
        // GMGM rows show the team as a group avatar, and GAMM rows show a text avatar built from
        // the team id.
        if("GMGM" == item.locKey) {
            CoverLoader.showGroupAvatarById(holder.actionImage, item.groupId)
        } else {
            CoverLoader.showTextAvatar(holder.actionImage, item.groupId)
        }
        holder.actionText.setText(R.string.You_are_now_a_manager)
        holder.titleText.text = item.locArgs[1]
        holder.itemView.setOnClickListener {
            listener.openTeam(item.groupId, item)
        }
    }

    private fun bindCommonFields(holder: NotificationViewHolder, item: UserNotification, position: Int) {
        holder.timeText.text = DateTextFormatter.formatTimeAgo(item.createdTime)
        // Items without a boardId never show a workspace line. Items whose board is not in
        // workspaces, or whose display name is empty, also hide it.
        if(StringUtils.isNullOrEmpty(item.boardId)) {
            holder.workspaceText.visibility = View.GONE
        } else {
            val binder = workspaces.firstOrNull { it.boardId == item.boardId }
            var workspaceText: String? = null
            if (binder != null) {
                workspaceText = BinderUtil.getMeetDisplayName(binder)
            }
            if (StringUtils.isNullOrEmpty(workspaceText)) {
                holder.workspaceText.visibility = View.GONE
            } else {
                holder.workspaceText.visibility = View.VISIBLE
                // The prefix character is placed before the localized "in x" text.
                holder.workspaceText.text = "\u30FB" + holder.workspaceText.context.getString(R.string.dot_In_x, workspaceText)
            }
        }
        // An item counts as unread when it was created at or after the last fetch time captured in
        // replaceItems. Before the first replaceItems call the threshold is 0, so every item shows
        // the unread dot.
        if (item.createdTime >= timeThreshold!!) {
            holder.unreadIndicator.visibility = View.VISIBLE
        } else {
            holder.unreadIndicator.visibility = View.INVISIBLE
        }
        // The divider is hidden only under the last row. Because this depends on position, the
        // whole list is rebound through notifyDataSetChanged whenever the contents change.
        if (position == itemCount - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }

        // Each bind installs a fresh context menu listener, so Dismiss always acts on the item
        // currently shown in this holder rather than on an earlier one.
        holder.itemView.setOnCreateContextMenuListener { menu, _, _ ->
            menu.add(R.string.Dismiss).setOnMenuItemClickListener {
                listener.dismissNotification(item)
                true
            }
        }
    }

    /**
     * From Android Q, and only when the dark theme is active, the dismiss button is tinted white.
     * Otherwise any tint left on a recycled holder is cleared.
     */
    private fun bindGuideView(holder: DeleteViewHolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(context)) {
            holder.deleteButton.setColorFilter(Color.WHITE)
        } else {
            holder.deleteButton.colorFilter = null
        }
        holder.deleteButton.setOnClickListener {
            // The false flag is stored first, so later replaceItems calls no longer insert the
            // guide entry.
            SharedPrefsUtil.put(context, GuideMessage.messageKey, false)
            // The guide item is the only entry with an empty locKey, and the comparator always
            // sorts it to the front, so index 0 is the guide whenever this button is visible.
            notifications.removeAt(0)
            this.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the list and the workspaces completely. The guide placeholder is re-inserted
     * whenever the stored flag is still true.
     */
    fun replaceItems(userNotifications: List<UserNotification>, workspaces: List<UserBinder>) {
        // The threshold is captured before the list is rebuilt, so every item bound after this
        // call is compared against the same fetch time.
        this.timeThreshold = SessionManager.getInstance().permissions.notificationAccessedTime
        this.notifications.clear()
        this.workspaces.clear()
        this.workspaces.addAll(workspaces)
        // The flag defaults to true, so a fresh install shows the guide until the user dismisses
        // it once.
        val showGuide = SharedPrefsUtil.get(context, GuideMessage.messageKey, true) as Boolean
        if(showGuide) {
            //add guide message view
            this.notifications.add(0, UserNotification("",""))
        }
        this.notifications.addAll(userNotifications)
        Collections.sort(this.notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Re-sorts in place, for callers that change createdTime or locKey on items already held.
     */
    fun sortItems() {
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    /**
     * Returns DELETE_GUIDE_VIEW_TYPE for the empty-locKey guide entry and NOTIFICATION_TYPE for
     * everything else. onCreateViewHolder picks the layout from this value, so the two checks must
     * stay in step.
     */
    override fun getItemViewType(position: Int): Int {
        val item = notifications[position]
        return if(StringUtils.isNullOrEmpty(item.locKey)){
            DELETE_GUIDE_VIEW_TYPE
        } else {
            NOTIFICATION_TYPE
        }
    }

    /**
     * Holders are recycled between rows. The workflow icon, actionImage and flowImage visibility
     * are therefore reset here on every bind, before the per-type binder runs, because some
     * binders flip them and a reused row would otherwise keep the previous item's state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is NotificationViewHolder) {
            val item = notifications[position]
            if(item.isWorkflowBoard) {
                holder.workFlowIcon?.visibility = View.VISIBLE
            } else {
                holder.workFlowIcon?.visibility = View.GONE
            }
            // The flow-based binders hide actionImage and show flowImage. These two lines restore
            // the default pairing for every other type.
            holder.actionImage.visibility = View.VISIBLE
            holder.flowImage.visibility = View.GONE
            // The item is routed by its locKey. A key that matches no branch still gets the common
            // fields, but its icon, action text, title and click listener keep whatever the
            // recycled holder last showed.
            if ("TASM" == item.locKey) {
                bindTodoAssigned(holder, item)
            } else if("TRPM" == item.locKey) {
                bindTodoReopened(holder, item)
            } else if("TDAM" == item.locKey) {
                bindTodoDueToday(holder, item)
            } else if("TBDM" == item.locKey) {
                bindTodoDueSoon(holder, item)
            } else if("TADM" == item.locKey) {
                bindTodoOverdue(holder, item)
            } else if("TPRM" == item.locKey) {
                bindTodoPreparation(holder, item)
            } else if("SAM" == item.locKey || "SHM" == item.locKey) {
                bindSignatureTurn(holder, item)
            } else if("SDAM" == item.locKey) {
                bindSignatureDueToday(holder, item)
            } else if("SBDM" == item.locKey) {
                bindSignatureDueSoon(holder, item)
            } else if("SADM" == item.locKey) {
                bindSignatureOverdue(holder, item)
            } else if("SPRM" == item.locKey) {
                bindSignaturePreparation(holder, item)
            } else if("TREM" == item.locKey) {
                bindTransactionDueToday(item, holder)
            } else if("TRBDM" == item.locKey) {
                bindTransactionDueSoon(item, holder)
            } else if("TRADM" == item.locKey) {
                bindTransactionOverdue(item, holder)
            } else if("TRPRM" == item.locKey) {
                bindTransactionPreparation(item, holder)
            } else if("TRROM" == item.locKey) {
                bindFileRequestReopened(item, holder)
            } else if("TRAM" == item.locKey) {
                bindTransactionAssigned(item, holder)
            } else if ("UCASM" == item.locKey) {
                bindClientAssigned(item, holder)
            } else if ("UCAIM" == item.locKey) {
                bindClientInvitation(item, holder)
            } else if("GIM" == item.locKey) {
                CoverLoader.showTextAvatar(holder.actionImage, item.groupId)
                holder.actionText.setText(R.string.You_were_added_to_a_team)
                holder.titleText.text = item.locArgs[1]
                holder.itemView.setOnClickListener {
                    listener.openTeam(item.groupId, item)
                }
            } else if("GAMM" == item.locKey || "GMGM" == item.locKey) {
                bindManagerNotification(item, holder)
            } else if ("BTOM" == item.locKey) {
                bindFlowTransferred(item, holder)
            } else if ("BIRMM" == item.locKey) {
                bindWorkspaceJoin(item, holder)
            } else if ("BORMM" == item.locKey) {
                bindMembersNotJoined(item, holder)
            } else if ("BARM" == item.locKey) {
                bindWorkspaceArchived(item, holder)
            } else if ("MTOM" == item.locKey) {
                bindMeetingTransferred(holder, item)
            } else if ("MBM" == item.locKey) {
                bindMeetingRequest(holder, item)
            } else if("BBDM" == item.locKey) {
                bindWorkspaceDueSoon(item, holder)
            } else if("BDAM" == item.locKey) {
                bindWorkspaceDueToday(item, holder)
            } else if("BADM" == item.locKey) {
                bindWorkspaceOverdue(item, holder)
            }
            // Time, workspace line, unread dot, divider and context menu are applied after the
            // type-specific binding, and they apply to every notification row.
            bindCommonFields(holder, item, position)
        } else if(holder is DeleteViewHolder){
            bindGuideView(holder)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The guide layout is used only for DELETE_GUIDE_VIEW_TYPE; every other value gets the
        // notification row layout.
        val holder : RecyclerView.ViewHolder = if(viewType == DELETE_GUIDE_VIEW_TYPE){
            val view =  LayoutInflater.from(context)
                .inflate(R.layout.notifications_guide_layout, parent, false)
            DeleteViewHolder(view)
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.notification_item_layout, parent, false)
            NotificationViewHolder(view)
        }
        return holder
    }

    /**
     * These are the two view type ids returned by getItemViewType.
     */
    companion object {
        val DELETE_GUIDE_VIEW_TYPE = 1
        val NOTIFICATION_TYPE = 2
    }
}
