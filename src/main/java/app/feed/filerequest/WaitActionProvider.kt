/*
 * Turns Wait-action feed entries, user notifications and transactions into display text for
 * several feed surfaces. Each feed builder switches on the numeric feed type, picks a string
 * resource or an assignment description, and wraps the result in a small FeedText holder; types
 * with no branch give empty text. Notification text is instead worked out from the notification's
 * locKey each time it is read. The class also returns the Wait badge and a Wait editor object.
 */
package app.feed.filerequest

import android.content.Context
import app.image.ActivityTextFormatter
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.model.Feed2
import app.model.Transaction
import app.model.UserNotification
import com.belrazo.mepsdk.R

class WaitActionProvider : WaitActionRenderer {
    override fun buildFeedSummaryItem(
        context: Context,
        feed: Feed2
    ): FeedText {
        // Stays empty for any feed type without a branch below.
        var summary = ""

        // The transaction title gets a fixed marker prefix and is used only in the
        // completed-action string.
        val actionTitle = "~!@#@!~${feed.transaction.title}"
        val actor =
            if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName

        when (feed.feedType) {
            // The summary passes 203 to describeAssignments, while the task builder passes 202 and
            // buildFeedItem passes 204.
            1220 -> summary =
                ActivityTextFormatter.describeAssignments(feed, 203)

            // Type 1222 yields text only when the transaction is not pending, has no activity
            // steps, and its status is 30 or 40; for example, a non-pending feed with status 20
            // gives empty text.
            1222 -> summary =
                if (feed.isTransactionPending) {
                    ""
                } else if (feed.activitySteps.isNullOrEmpty() && (feed.transactionStatus == 30 || feed.transactionStatus == 40)) {
                    context.getString(R.string.action_completed_, actionTitle)
                } else {
                    ""
                }

            1232 -> summary =
                ActivityTextFormatter.describeAssignments(feed, 203)

            else -> {}
        }

        return FeedSummaryItem(summary)
    }

    override fun buildFeedTaskItem(
        context: Context,
        feed: Feed2
    ): FeedText {
        var title = ""

        val transaction = feed.transaction
        val actor = if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
        when (feed.feedType) {
            1220, 1232 -> title =
                ActivityTextFormatter.describeAssignments(feed, 202)

            1221 -> title =
                context.getString(R.string.x_deleted_a_Wait_action, actor)

            // If the feed is neither pending nor completed with status 30 or 40, the title stays
            // empty.
            1222 -> run {
                if (feed.isTransactionPending) {
                    title = context.getString(R.string.user_edited_this_Wait_action, actor)
                } else if (feed.activitySteps.isNullOrEmpty() && (feed.transactionStatus == 30 || feed.transactionStatus == 40)) {
                    title = context.getString(R.string.Wait_action_completed_title, transaction.title)
                }
            }

            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                // If the expiration date falls today, the today wording is used; otherwise the
                // date is passed through formatRelativeDate and combined with the transaction
                // title.
                title = if (DateTextFormatter.isToday(expirationDate)) {
                    context.getString(R.string.Wait_action_due_today_title, transaction.title)
                } else {
                    context.getString(
                        R.string.Wait_action_due_on_date_title,
                        DateFormatUtils.formatRelativeDate(expirationDate, false),
                        transaction.title
                    )
                }
            }

            else -> {}
        }

        return FeedTaskItem(title)
    }

    /**
     * Unlike the task builder, these strings leave out the transaction title, and type 1331 is
     * handled only here.
     */
    override fun buildFeedItem(context: Context, feed: Feed2): FeedText {
        var title = ""

        val actor = if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
        when (feed.feedType) {
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                title = if (DateTextFormatter.isToday(expirationDate)) {
                    context.getString(R.string.Wait_action_due_today_)
                } else {
                    context.getString(R.string.Wait_action_due_on_date_, DateFormatUtils.formatRelativeDate(expirationDate, false))
                }
            }
            1220, 1232 -> title = ActivityTextFormatter.describeAssignments(feed, 204)
            1331 -> title = context.getString(R.string.user_edited_this_Wait_action, actor)
            1222 -> run {
                if (feed.isTransactionPending) {
                    title = context.getString(R.string.user_edited_this_Wait_action, actor)
                } else if (feed.activitySteps.isNullOrEmpty() && (feed.transactionStatus == 30 || feed.transactionStatus == 40)) {
                    title = context.getString(R.string.Wait_action_completed_)
                }
            }
        }

        return FeedActionItem(title)
    }

    override fun buildNotificationItem(ctx: Context, userNotification: UserNotification): FeedText {
        // The notification and context are kept, so the text is built when it is read, not here.
        return NotificationItem(userNotification, ctx)
    }

    override fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText {
        return BlankItem()
    }

    /**
     * Returns empty text whatever the action or module.
     */
    override fun buildActionItem(
        ctx: Context,
        feed: Feed2,
        action: Transaction.StepAction?,
        module: Int
    ): FeedText {
        feed.transaction
        val actor = if (feed.isSentFromMyself) ctx.getString(R.string.You) else feed.actorName
        return ActionItem("")
    }

    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        var title = ""
        // Needs a positive expiry before tomorrow; an expiryDate of 0 skips the date check and
        // gives empty text.
        if (txn.expiryDate > 0 && DateTextFormatter.isBeforeTomorrow(txn.expiryDate)) {
            title = context.getString(R.string.Wait_action_due_now)
        }

        return DueNowItem(title)
    }

    override fun getTypeIcons(subtype: String?): BadgeInfo {
        // The same WaitIcon is returned for any subtype, including null.
        return WaitIcon()
    }

    override fun createTypeInfo(ctx: Context, subtype: String?, module: Int): ItemEditor {
        // The subtype and module arguments do not affect the result.
        return Wait(ctx)
    }

    internal class BlankItem : FeedText {
        override val text: String get() {
            return ""
        }
    }

    internal class NotificationItem(
        private val userNotification: UserNotification,
        private val context: Context
    ) : FeedText {
        override val text: String get() {
            var text = ""

            // TRAM and any unknown key give empty text; TRADM puts the expiration date, formatted
            // as a medium date, into the overdue string.
            text =
                when (userNotification.locKey) {
                    "TRAM" -> ""

                    "TREM" -> context.getString(R.string.Wait_action_due_today)
                    "TRADM" -> {
                        val expirationDate = userNotification.transactionExpirationDate
                        val date = DateFormatUtils.formatMediumDate(expirationDate)
                        context.getString(R.string.Wait_action_overdue, date)
                    }

                    "TRBDM" -> context.getString(R.string.Wait_action_due_soon)
                    else -> ""
                }

            return text
        }
    }

    /**
     * Like the other single-message holders below, this one returns the message it was built with,
     * unchanged.
     */
    internal class FeedActionItem(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    internal class FeedSummaryItem(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    internal class FeedTaskItem(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    internal class ActionItem(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    internal class DueNowItem(private val message: String) : FeedText {
        override val text: String get() {
            return message
        }
    }

    internal class WaitIcon : BadgeInfo {
        /**
         * Both badge properties return the same drawable resource id.
         */
        override val maxBadgeCount: Int
            get() = R.drawable.ic_action_type_wait
        override val badgeCount: Int
            get() = R.drawable.ic_action_type_wait
    }

    /**
     * The label is read from context each time through typeName; titleRes is 0, and newLabel,
     * addDetailsLabel, editTitle and reviewLabel are empty strings.
     */
    internal class Wait(private val context: Context) : ItemEditor {
        private var txn: Transaction? = null
        override val typeName: String
            get() = context.getString(R.string.Wait)

        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }

        override val label: String get() {
            return typeName
        }

        override val newLabel: String get() {
            return ""
        }

        override val titleRes: Int get() {
            return 0
        }

        override val addDetailsLabel: String get() {
            return ""
        }

        override val editTitle: String get() {
            return ""
        }

        override val reviewLabel: String get() {
            return ""
        }
    }
}
