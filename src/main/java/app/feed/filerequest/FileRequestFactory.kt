/*
 * Turns file-request transactions, feed entries and user notifications into display strings and
 * resource ids for several feed surfaces. Most build methods switch on the feed type, or on an
 * action type and module code, pick a string resource, fill it with the actor name, title or date,
 * and wrap the result in a small FeedText holder that returns it as is. The three feed builders
 * repeat the same step inspection but pass different module codes (204, 202, 203) to the shared
 * assignee helper and formatter, so a change to one branch usually needs the same change in the
 * others.
 */
package app.feed.filerequest

import android.content.Context

import com.belrazo.binder.ui.action.FileRequestUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

import action.await.Validator

import app.image.ActivityTextFormatter
import app.image.DateFormatUtils
import app.image.DateTextFormatter

import app.model.Feed2
import app.model.Transaction
import app.model.UserNotification

/**
 * Holds no fields: every method builds fresh objects from its arguments, so one instance can serve
 * all calls.
 */
class FileRequestFactory : WaitActionRenderer {

    /**
     * Returned by buildBlankItem; its text is always the empty string.
     */
    class EmptyMessage : FeedText {
        override val text: String get() {
            return ""
        }
    }
    /**
     * Carries the text chosen by buildTxnItem unchanged.
     */
    class TransactionMessage(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    /**
     * Each getter calls ctx.getString on every access instead of caching the result.
     */
    class FileRequestActionLabels(private val ctx: Context,
                                  private val module: Int) : ItemEditor {

        private var transaction: Transaction? = null
        override fun setTxn(transaction: Transaction?) {
            this.transaction = transaction
        }
        /**
         * Delegates to typeName, so both return the same localized string.
         */
        override val label: String get() = typeName
        /**
         * Maps the module code to a title resource id; any other module yields 0, which Android
         * never assigns to a real resource, so callers must check it before loading.
         */
        override val titleRes: Int get() =
            when(module) {
                202 -> R.string.File_request_assigned_to_user_title
                203 -> R.string.File_request_assigned_to_user
                204 -> R.string.File_request_assigned_to_user_
                else -> 0
            }
        override val reviewLabel: String get() = ctx.getString(R.string.review_file_request_details)
        override val typeName: String get() = ctx.getString(R.string.File_Request)
        override val newLabel: String get() = ctx.getString(R.string.New_File_Request)
        override val editTitle: String get() = ctx.getString(R.string.edit_file_request)
        override val addDetailsLabel: String get() = ctx.getString(R.string.Describe_your_file_request)
    }

    /**
     * Carries the text built by buildFeedTaskItem.
     */
    class LastFeedMessage(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }
    /**
     * Carries the text built by buildFeedSummaryItem.
     */
    class ChatFeedMessage(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    /**
     * Carries the text built by buildFeedItem.
     */
    class ActivityMessage(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    /**
     * Resolves its text from the notification's locKey each time text is read, not once at
     * construction.
     */
    class NotificationMessage(private val userNotification: UserNotification,
                              private val ctx: Context) : FeedText {
        override val text: String get() {
            var locKey = userNotification.locKey
            var extendedLocKey = userNotification.extendedLocKey

            // A notification without a locKey renders as empty text.
            if (locKey == null)
                return ""

            var text: String = ""
            when (locKey) {
                "TRBDM" -> {
                    return ctx.getString(R.string.File_Request_due_soon)
                }
                "TREM" -> {
                    return ctx.getString(R.string.File_Request_due_today)
                }
                "TRADM" -> {
                    // Only the overdue case needs an argument: the notification's expiry date,
                    // formatted as a medium date.
                    var expirationDate = DateFormatUtils.formatMediumDate(userNotification.transactionExpirationDate)
                    return ctx.getString(R.string.File_Request_overdue, expirationDate)
                }
                "TRAM" -> {
                    // For TRAM the extended key chooses between the assigned and the review text;
                    // any other extended key falls through to the empty result.
                    if (extendedLocKey == "TRAM_FILE_REQUEST") {
                        return ctx.getString(R.string.File_request_assigned_to_you)
                    } else if (extendedLocKey == "TRAM_FILE_REQUEST_REVIEW") {
                        return ctx.getString(R.string.File_request_needs_your_review)
                    }
                }
            }
            // Reached for unknown locKeys and unmatched TRAM subkeys, so the result is the empty
            // string.
            return text
        }
    }

    /**
     * Carries the text built by buildActionItem.
     */
    class TakenActionMessage(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    /**
     * The subtype is ignored; the module is passed on so that titleRes can choose a title for each
     * module.
     */
    override fun createTypeInfo(ctx: Context, subtype: String?, module: Int): ItemEditor {

        return FileRequestActionLabels(ctx, module)
    }

    /**
     * Both properties return the same drawable resource id.
     */
    class FileRequestIcons: BadgeInfo {
        override val badgeCount: Int get() = R.drawable.ic_action_type_file_request
        override val maxBadgeCount: Int get() = R.drawable.ic_action_type_file_request
    }

    /**
     * The subtype is ignored and a new instance is returned on each call.
     */
    override fun getTypeIcons(subtype: String?): BadgeInfo {
        return FileRequestIcons()
    }

    /**
     * Chooses the assignment sentence from the newest group of steps in the feed's activity
     * transaction, or returns "" when there is none. Example: order numbers [3, 3, 2] group as {3:
     * [a, b], 2: [c]}; step 0 has number 3, so its group has two entries and describeAssignedToTwo
     * gets a's assignee plus whether a or b is the current user. Groups of any other size go to
     * describeAssignedToMany with all their assignees.
     */
    private fun buildAssigneesText(feed: Feed2, module: Int) : String {
        val txnStepDetail = feed.activityTransaction
        var text = ""

        if (txnStepDetail != null) {
            val onlineSteps = txnStepDetail.steps
            val groupedSteps = onlineSteps.groupBy { it.orderNumber }

            // Steps sharing the order number of the first step are the latest assignments
            val latestSteps = groupedSteps[onlineSteps[0].orderNumber]

            // True when any latest step is assigned to the current user; only the two- and
            // many-assignee formatters receive it.
            val isMyself = latestSteps?.any { it.assignee.isMyself  } ?: false

            when(latestSteps?.size) {
                1 -> text = ActivityTextFormatter.describeSingleAssignment(feed, feed.transaction, latestSteps[0].assignee, module)
                2 -> text = ActivityTextFormatter.describeAssignedToTwo(feed, feed.transaction, isMyself, latestSteps[0].assignee, module)
                else -> {
                    text = ActivityTextFormatter.describeAssignedToMany(feed, feed.transaction, isMyself, latestSteps!!.map { it.assignee }, module)
                }
            }
        }
        return text
    }
    /**
     * Builds the activity text with module 204 and with strings that take only the actor, never
     * the transaction title.
     */
    override fun buildFeedItem(context: Context, feed: Feed2): FeedText {
        // The actor is the localized "You" when the current user sent the feed, otherwise the name
        // from FeedUtils; it only fills format arguments.
        var actor = if (feed.isSentFromMyself) context.getString(R.string.You) else FeedUtils.getActorName(feed)
        var text = ""

        when (feed.feedType) {
            1220 -> text = buildAssigneesText(feed, 204)
            1222 -> {
                // A pending transaction wins over step inspection, so an edit is reported even
                // when activity steps exist.
                if (feed.isTransactionPending) {
                    text = context.getString(R.string.user_edited_this_File_Request, actor)
                } else {
                    val list = feed.activitySteps
                    if (list?.isNotEmpty() == true) {
                        // Check the available actions to choose the text:
                        // 1. File requests ready for your review
                        // 2. File requests assigned to you
                        val existingTaskStep = list[0]
                        val actions = existingTaskStep.actions
                        // The first activity step counts as an upload assignment when it still has
                        // actions and is an uploader step; the current user then gets the personal
                        // text and anyone else the formatted assignment list.
                        if (actions != null && actions.isNotEmpty() && FileRequestUtils.isUploaderStep(existingTaskStep)) {
                            text = if (existingTaskStep.assignee.isMyself) {
                                    context.getString(R.string.File_request_assigned_to_you_)
                            } else
                                ActivityTextFormatter.describeAssignments(feed, 204)
                        } else {
                            // Check current step.
                            val currentStep = feed.transaction.steps.firstOrNull { it.sequence == existingTaskStep.sequence }
                            // Otherwise the transaction step with the same sequence decides: an
                            // uploader step reuses the assignment texts, and any other case,
                            // including no matching step, reports ready for review.
                            text = if (currentStep != null && FileRequestUtils.isUploaderStep(currentStep)) {
                                if (existingTaskStep.assignee.isMyself)
                                    context.getString(R.string.File_request_assigned_to_you_)
                                else
                                    ActivityTextFormatter.describeAssignments(feed, 204)
                            } else
                                context.getString(R.string.File_Request_ready_for_review_)
                        }
                    } else if (feed.transactionStatus == 30) {
                        // Without activity steps, only transaction status 30 produces text; every
                        // other status leaves it empty.
                        text = context.getString(R.string.File_Request_completed_)
                    }
                }
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                // An expiry on today's date uses the due-today string; any other date is formatted
                // with formatDate(date, false) into the due-on-date string.
                text = if (DateTextFormatter.isToday(expirationDate))
                    context.getString(R.string.File_Request_due_today_)
                else
                    context.getString(R.string.File_Request_due_on_date_, DateFormatUtils.formatDate(expirationDate, false))
            }
            1232 -> text = buildAssigneesText(feed, 204)
        }
        Log.d("FileRequestFactory", "activity msg = $text")
        return ActivityMessage(text)
    }

    override fun buildNotificationItem(ctx: Context, userNotification: UserNotification): FeedText {
        return NotificationMessage(userNotification, ctx)
    }

    override fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText {
        return EmptyMessage()
    }

    /**
     * Works like buildFeedItem but passes module 202, uses strings that take txn.title, and also
     * handles type 1221 as a deletion by the actor.
     */
    override fun buildFeedTaskItem(context: Context, feed: Feed2): FeedText {

        val txn = feed.transaction
        var actor = if (feed.isSentFromMyself) context.getString(R.string.You) else FeedUtils.getActorName(feed)
        var text = ""

        when (feed.feedType) {
            1220 -> text = buildAssigneesText(feed, 202)
            1221 -> text = context.getString(R.string.Deleted_Transaction_File_Request, actor)
            1222 -> {
                if (feed.isTransactionPending) {
                    text = context.getString(R.string.user_edited_this_File_Request, actor)
                } else {
                    val list = feed.activitySteps
                    if (list?.isNotEmpty() == true) {
                        val existingTaskStep = list[0]
                        val actions = existingTaskStep.actions
                        // Same decision order as in buildFeedItem: an upload step with actions
                        // first, then the matching transaction step, then ready for review.
                        text = if (actions != null && actions.isNotEmpty() && FileRequestUtils.isUploaderStep(existingTaskStep)) {
                            if (existingTaskStep.assignee.isMyself) {
                                    context.getString(R.string.File_request_assigned_to_you_title, txn.title)
                            } else
                                ActivityTextFormatter.describeAssignments(feed, 202)
                        } else {
                            val currentStep = feed.transaction.steps.firstOrNull { it.sequence == existingTaskStep.sequence }
                            if (currentStep != null && FileRequestUtils.isUploaderStep(currentStep)) {
                                if (existingTaskStep.assignee.isMyself)
                                    context.getString(R.string.File_request_assigned_to_you_title, txn.title)
                                else
                                    ActivityTextFormatter.describeAssignments(feed, 202)
                            } else
                                context.getString(R.string.File_Request_ready_for_review_title, txn.title)
                        }
                    } else if (feed.transactionStatus == 30) {
                        text = context.getString(R.string.File_Request_completed_title, txn.title)
                    }
                }
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                text = if (DateTextFormatter.isToday(expirationDate))
                    context.getString(R.string.File_Request_due_today_title, txn.title)
                else
                    context.getString(R.string.File_Request_due_on_date_title, DateFormatUtils.formatDate(expirationDate, false), txn.title)
            }
            1232 -> text = buildAssigneesText(feed, 202)
        }
        Log.d("FileRequestFactory", "lastFeed msg = $text")
        return LastFeedMessage(text)
    }

    /**
     * Summary variant with module 203: a pending transaction, type 1221 and type 1227 all leave
     * the text empty, and the current user gets no separate text, so uploader cases always go to
     * describeAssignments.
     */
    override fun buildFeedSummaryItem(context: Context, feed: Feed2): FeedText {
        // The title is prefixed with a fixed marker string before it fills the action strings;
        // buildActionItem builds summaryTitle the same way.
        val txnTitle = "~!@#@!~" + feed.transaction.title

        var actor = if (feed.isSentFromMyself) context.getString(R.string.You) else FeedUtils.getActorName(feed)
        var text = ""

        when (feed.feedType) {
            1220 -> text = buildAssigneesText(feed, 203)
            1222 -> {
                if (!feed.isTransactionPending) {
                    val list = feed.activitySteps
                    if(list?.isNotEmpty() == true) {
                        val existingTaskStep = list[0]
                        val actions = existingTaskStep.actions
                        if (actions != null && actions.isNotEmpty() && FileRequestUtils.isUploaderStep(existingTaskStep)) {
                            text = ActivityTextFormatter.describeAssignments(feed, 203)
                        } else {
                            val currentStep = feed.transaction.steps.firstOrNull { it.sequence == existingTaskStep.sequence }
                            if (currentStep != null && FileRequestUtils.isUploaderStep(currentStep))
                                text = ActivityTextFormatter.describeAssignments(feed, 203)
                            else
                                text = context.getString(R.string.action_ready_for_review_, txnTitle)
                        }
                    } else if (feed.transactionStatus == 30) {
                        text = context.getString(R.string.action_completed_, txnTitle)
                    }
                }
            }
            1232 -> text = buildAssigneesText(feed, 203)
        }
        Log.d("FileRequestFactory", "chatFeed msg = $text")
        return ChatFeedMessage(text)
    }

    /**
     * The branches are tested in order, so a request due before tomorrow reports due now even if a
     * step has status 50. Example: expiryDate 0 skips the due check; with no status-50 step, the
     * first non-terminal step with a valid assignee decides, with uploader steps giving the
     * assigned text and other steps the review text; if no step qualifies, the text is empty.
     */
    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        val text: String
        text = when {
            // The expiry must be positive for the due check to apply.
            txn.expiryDate > 0 && DateTextFormatter.isBeforeTomorrow(txn.expiryDate) -> context.getString(R.string.File_request_due_now)
            txn.steps.any { it.status == 50 } -> context.getString(R.string.File_request_reopened)
            else -> {
                val firstAvailableStep = txn.steps.firstOrNull { Validator.isAssigneeValid(it.assignee) && !it.isTerminal }
                when {
                    firstAvailableStep == null -> ""
                    FileRequestUtils.isUploaderStep(firstAvailableStep) -> context.getString(R.string.File_request_assigned_to_you)
                    else -> context.getString(R.string.File_request_needs_your_review)
                }
            }
        }
        return TransactionMessage(text)
    }

    /**
     * An upload action reports the number of submitted files; a null action or any other type
     * reports a review. Module 202 uses the title, 203 the marker-prefixed summaryTitle and 204
     * only the actor; any other module gets empty text in both the upload and the review branch.
     */
    override fun buildActionItem(ctx: Context, feed: Feed2, action: Transaction.StepAction?, module: Int): FeedText {
        var result = ""

        val txn = feed.transaction
        val summaryTitle = "~!@#@!~" + txn.title
        var actor = if (feed.isSentFromMyself) ctx.getString(R.string.You) else FeedUtils.getActorName(feed)

        // Counted before the action check, even though the review branch never uses it.
        val count = ActivityTextFormatter.countUploadedFiles(feed, txn)
        if (action?.type == "ACTION_TYPE_UPLOAD") {
            // Exactly one file uses the singular string; any other count, 0 included, uses the
            // plural string with the number. Example: count 3 with module 204 gives
            // user_submitted_x_file_ filled with the actor and 3.
            if (count == 1) {
                result = when (module) {
                    202 -> ctx.getString(R.string.user_submitted_1_file_title, actor, txn.title)
                    203 -> ctx.getString(R.string.user_submitted_1_file_for_action, actor, summaryTitle)
                    204 -> ctx.getString(R.string.user_submitted_1_file_, actor)
                    else -> result
                }
            } else {
                result = when (module) {
                    202 -> ctx.getString(R.string.user_submitted_x_file_title, actor, count, txn.title)
                    203 -> ctx.getString(R.string.user_submitted_x_file_for_action, actor, count, summaryTitle)
                    204 -> ctx.getString(R.string.user_submitted_x_file_, actor, count)
                    else -> result
                }
            }
        }
        else if (module != 204) {
            result = when (module) {
                202 -> ctx.getString(R.string.user_reviewed_a_File_Request_title, actor, txn.title)
                203 -> ctx.getString(R.string.user_reviewed_action, actor, summaryTitle)
                else -> result
            }
        } else {
            result = ctx.getString(R.string.user_reviewed_this_File_Request, actor)
        }

        Log.d("FileRequestFactory", "takenActionFeed msg = $result")
        return TakenActionMessage(result)
    }
}
