/*
 * Turns meeting-request feed entries, transactions and push notifications into display text by
 * choosing a localized string resource for each case. Each feed builder switches on feed.feedType,
 * fills a local string that stays empty when no branch matches, and wraps it in a small private
 * FeedText holder. Three module values tie the code together: buildFeedItem passes 204,
 * buildFeedSummaryItem passes 203 and buildFeedTaskItem passes 202 to
 * ActivityTextFormatter.describeAssignments. buildActionItem and MeetingRequestEditor.titleRes
 * switch on the same three values. NotificationMessage works out its text from the notification's
 * locKey each time it is read.
 */
package app.feed.filerequest

import android.content.Context
import app.image.ActivityTextFormatter
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.model.Feed2
import app.model.Transaction
import app.model.UserNotification
import com.belrazo.mepsdk.R.drawable
import com.belrazo.mepsdk.R.string

/**
 * Holds no fields, so every builder depends only on its arguments and one instance can serve any
 * number of feeds.
 */
class MeetingRequestMessages: WaitActionRenderer {
    @Suppress("DEPRECATION")
    override fun buildFeedItem(context: Context, feed: Feed2): FeedText {
        // Starts empty, so a feedType without a branch here, such as 1221, produces a FeedMessage
        // whose text is empty.
        var message = ""
        // The viewer's own actions show the localized "You" instead of feed.actorName; the chosen
        // name is the format argument of the edited-request string.
        val actorName = if (feed.isSentFromMyself) context.getString(string.You) else feed.actorName
        when (feed.feedType) {
            1220 -> {
                message = ActivityTextFormatter.describeAssignments(feed, 204)
            }
            // A pending transaction always reports an edit. Otherwise assignment steps take
            // priority over completion. Example: not pending, activitySteps empty,
            // transactionStatus 30 gives the completed text; the same case with any other status
            // leaves the message empty.
            1222 -> {
                if (feed.isTransactionPending) {
                    message = context.getString(string.user_edited_this_Meeting_Request, actorName)
                } else {
                    // The safe call makes a null activitySteps behave like an empty list, so
                    // control falls through to the status check.
                    if (feed.activitySteps?.isNotEmpty() == true) {
                        message = ActivityTextFormatter.describeAssignments(feed, 204)
                    } else if (feed.transactionStatus == 30) {
                        message = context.getString(string.Meeting_Request_completed_)
                    }
                }
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                // A due date of today uses a fixed string; any other date, past or future, is
                // rendered by formatRelativeDate with false as its second argument.
                message = if (DateTextFormatter.isToday(expirationDate)) {
                    context.getString(string.Meeting_Request_due_today_)
                } else {
                    context.getString(string.Meeting_Request_due_on_date_,
                        DateFormatUtils.formatRelativeDate(expirationDate, false))
                }
            }
            1232 -> {
                message = ActivityTextFormatter.describeAssignments(feed, 204)
            }
        }
        return FeedMessage(message)
    }
    @Suppress("DEPRECATION")
    override fun buildFeedSummaryItem(context: Context, feed: Feed2): FeedText {
        var summary = ""
        // This constant prefix is joined to the transaction title before formatting;
        // buildActionItem builds the same prefixed title for module 203.
        val prefix = "~!@#@!~"
        val title = prefix + feed.transaction.title
        val actorName = if (feed.isSentFromMyself) context.getString(string.You) else feed.actorName
        // Unlike buildFeedItem there is no 1227 branch, and a pending 1222 feed leaves the summary
        // empty rather than reporting an edit.
        when (feed.feedType) {
            1220 -> {
                summary = ActivityTextFormatter.describeAssignments(feed, 203)
            }
            1222 -> {
                if (!feed.isTransactionPending) {
                    if (feed.activitySteps?.isNotEmpty() == true) {
                        summary = ActivityTextFormatter.describeAssignments(feed, 203)
                    } else if (feed.transactionStatus == 30) {
                        summary = context.getString(string.action_completed_, title)
                    }
                }
            }
            1232 -> {
                summary = ActivityTextFormatter.describeAssignments(feed, 203)
            }
        }
        return FeedSubtitle(summary)
    }
    @Suppress("DEPRECATION")
    override fun buildFeedTaskItem(context: Context, feed: Feed2): FeedText {
        var action = ""
        // Holds the whole transaction; only its title is read, to fill the title variants of the
        // strings.
        val actionTitle = feed.transaction
        val actorName = if (feed.isSentFromMyself) context.getString(string.You) else feed.actorName
        when (feed.feedType) {
            1220 -> {
                action = ActivityTextFormatter.describeAssignments(feed, 202)
            }
            1222 -> {
                if (feed.isTransactionPending) {
                    action = context.getString(string.user_edited_this_Meeting_Request, actorName)
                } else {
                    if (feed.activitySteps?.isNotEmpty() == true) {
                        action = ActivityTextFormatter.describeAssignments(feed, 202)
                    } else if (feed.transactionStatus == 30) {
                        action = context.getString(string.Meeting_Request_completed_title, actionTitle.title)
                    }
                }
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                action = if (DateTextFormatter.isToday(expirationDate)) {
                    context.getString(string.Meeting_Request_due_today_title, actionTitle.title)
                } else {
                    // Two format arguments here: the relative date comes first and the title
                    // second, matching the order the resource expects.
                    context.getString(string.Meeting_Request_due_on_date_title,
                        DateFormatUtils.formatRelativeDate(expirationDate, false), actionTitle.title)
                }
            }
            1232 -> {
                action = ActivityTextFormatter.describeAssignments(feed, 202)
            }
            // Feed type 1221 gets text only in this headline builder; the message and summary
            // builders return empty text for it.
            1221 -> {
                action = context.getString(string.Deleted_Transaction_Meeting_Request, actorName)
            }
        }
        return FeedHeadline(action)
    }

    override fun buildNotificationItem(ctx: Context, userNotification: UserNotification): FeedText {
        return NotificationMessage(userNotification, ctx)
    }

    /**
     * The due-now check runs first, so a transaction that expires before tomorrow shows due-now
     * even when it awaits preparation. An expiryDate of 0 or less skips the date check entirely.
     */
    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        val message = if (txn.expiryDate > 0 && DateTextFormatter.isBeforeTomorrow(txn.expiryDate)) {
            context.getString(string.Meeting_Request_due_now)
        } else if (txn.status == 5 && txn.isPreparationEnabled) {
            val owner = txn.editor
            if (owner != null && owner.isMyself2) {
                context.getString(string.x_awaits_your_preparation, context.getString(string.Meeting_Request))
            } else {
                context.getString(string.Meeting_Request_assigned_to_you)
            }
        } else {
            context.getString(string.Meeting_Request_assigned_to_you)
        }
        return AssignedMessage(message)
    }

    /**
     * Ignores feed and module and always returns empty text.
     */
    override fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText {
        return EmptyMessage()
    }

    /**
     * Switches on module instead of feedType, and the action parameter is not read. A module other
     * than 202, 203 or 204 yields empty text.
     */
    override fun buildActionItem(ctx: Context, feed: Feed2, action: Transaction.StepAction?, module: Int): FeedText {
        var description = ""
        val actionTitle = feed.transaction
        val prefix = "~!@#@!~"
        val title = prefix + actionTitle.title
        val actorName = if (feed.isSentFromMyself) ctx.getString(string.You) else feed.actorName
        when (module) {
            204 -> {
                description = ctx.getString(string.user_booked_a_meeting_, actorName)
            }
            202 -> {
                description = ctx.getString(string.user_booked_a_meeting_title, actorName, actionTitle.title)
            }
            203 -> {
                description = ctx.getString(string.user_confirmed_the_schedule_for_action, actorName, title)
            }
        }
        return ActionMessage(description)
    }

    /**
     * The subtype is ignored, so every meeting request gets the same icons.
     */
    override fun getTypeIcons(subtype: String?): BadgeInfo {
        return MeetingRequestIcons()
    }

    override fun createTypeInfo(ctx: Context, subtype: String?, module: Int): ItemEditor {
        return MeetingRequestEditor(ctx, module)
    }

    /**
     * Both properties return the same drawable resource id.
     */
    private class MeetingRequestIcons: BadgeInfo {
        override val badgeCount: Int get() {
            return drawable.ic_action_type_meet_request
        }

        override val maxBadgeCount: Int get() {
            return drawable.ic_action_type_meet_request
        }
    }

    /**
     * These holders differ only in class name; each just exposes the string it was built with.
     */
    private class FeedMessage(override val text: String): FeedText
    private class ActionMessage(override val text: String): FeedText
    private class FeedHeadline(override val text: String): FeedText
    private class FeedSubtitle(override val text: String): FeedText
    private class AssignedMessage(override val text: String): FeedText
    private class EmptyMessage: FeedText {
        override val text: String = ""
    }

    /**
     * The text getter runs on every read. Unknown locKey values yield empty text.
     */
    private class NotificationMessage(
            private val item: UserNotification,
            private val context: Context
    ) : FeedText {
        override val text: String
            get() {
                return when (item.locKey) {
                    "TRAM" -> context.getString(string.Meeting_Request_assigned_to_you)
                    "TREM" -> context.getString(string.Meeting_Request_due_today)
                    "TRADM" -> {
                        // The overdue text embeds transactionExpirationDate formatted by
                        // formatMediumDate.
                        val dueDate = DateFormatUtils.formatMediumDate(item.transactionExpirationDate)
                        context.getString(string.Meeting_Request_overdue, dueDate)
                    }
                    "TRBDM" -> context.getString(string.Meeting_Request_due_soon)
                    else -> ""
                }
            }
    }

    /**
     * Provides labels for the editing screens, read from the context on each property access.
     */
    class MeetingRequestEditor(
            private val context: Context,
            private val module: Int
    ) : ItemEditor {
        /**
         * Set only through setTxn.
         */
        private var txn: Transaction? = null

        override val typeName: String get() {
            return context.getString(string.Meeting_Request)
        }

        override val newLabel: String get() {
            return context.getString(string.New_Meeting_Request)
        }

        override val label: String get() {
            return typeName
        }

        override val addDetailsLabel: String get() {
            return context.getString(string.Add_meeting_request_details)
        }

        override val editTitle: String get() {
            return context.getString(string.edit_meeting_request)
        }

        /**
         * Returns 0 for any module other than 202, 203 or 204, and 0 is never a valid Android
         * resource id.
         */
        override val titleRes: Int get() {
            return when (module) {
                204 -> string.Meeting_Request_assigned_to_user_
                202 -> string.Meeting_Request_assigned_to_user_title
                203 -> string.Meeting_Request_assigned_to_user
                else -> 0
            }
        }

        override val reviewLabel: String get() {
            return context.getString(string.Review_meeting_request_details)
        }

        /**
         * Hands the binding to ItemEditor.ItemEditorBinder.bindTxn, passing this editor along with
         * the transaction.
         */
        override fun withTxn(txn: Transaction?): ItemEditor {
            return ItemEditor.ItemEditorBinder.bindTxn(this, txn)
        }

        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }
    }
}
