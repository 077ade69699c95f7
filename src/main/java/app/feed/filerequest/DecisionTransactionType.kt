/*
 * Builds the display strings for decision-type transactions in feed, summary, task, pending-list,
 * notification and action views, and wraps each one in a small FeedText holder. Most builders
 * first resolve the actor: the localized "You" when the feed was sent by the current user,
 * otherwise the actorName extension. They then branch on the feed type or module to pick a string
 * resource or an assignment description. Any case that does not match yields an empty string,
 * never null. The module codes are used the same way throughout: 202 for the task view, 203 for
 * the summary view and 204 for the feed view.
 */
package app.feed.filerequest

import android.content.Context
import app.image.ActivityTextFormatter
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.meet.client.MEPClientInternal
import app.model.Feed2
import app.model.Transaction
import app.model.UserNotification
import com.belrazo.mepsdk.R

class DecisionTransactionType : WaitActionRenderer {
    override fun buildFeedItem(context: Context, feed: Feed2): FeedText {
        // The current user is shown as the localized "You". Anyone else goes through
        // Feed2.actorName, which may fall back to a full-name formatter.
        val actorName = if (feed.isSentFromMyself)
            context.getString(R.string.You)
        else feed.actorName

        val text: String = when (feed.feedType) {
            // Both feed types share the assignment description with module 204. The summary and
            // task builders pass 203 and 202 for the same feed types.
            1220, 1232 ->
                ActivityTextFormatter.describeAssignments(feed, 204)

            // Branch order decides the text: a pending transaction wins over listed steps, and
            // steps win over completed status 30. For example, a pending feed that also has steps
            // still reads as an edit.
            1222 ->
                when {
                    feed.isTransactionPending -> context.getString(R.string.user_edited_this_Decision, actorName)
                    !feed.activitySteps.isNullOrEmpty() -> ActivityTextFormatter.describeAssignments(feed, 204)
                    feed.transactionStatus == 30 -> context.getString(R.string.Decision_completed_)
                    else -> ""
                }

            1331 -> context.getString(R.string.user_edited_this_Decision, actorName)

            1227 -> {
                val expDate = feed.transactionExpirationDate
                // A due date of today gives fixed text. Any other date is formatted as relative
                // text, with false passed as the second argument.
                if (DateTextFormatter.isToday(expDate)) context.getString(R.string.Decision_due_today_)
                else context.getString(R.string.Decision_due_on_date_, DateFormatUtils.formatRelativeDate(expDate, false))
            }


            1400 ->{
                // Owner and assignee names are looked up with the application object from
                // MEPClientInternal, while the template comes from the passed context.
                val ownerName = ActivityTextFormatter.getOwnerDisplayName(MEPClientInternal.getApplication(), feed)
                val assigneeName = ActivityTextFormatter.getAssigneeName(MEPClientInternal.getApplication(), feed)
                context.getString(R.string.user_assigned_this_Decision_to_assignee, ownerName, assigneeName)
            }

            else -> ""
        }
        return DecisionFeedText(text)
    }

    override fun buildFeedSummaryItem(context: Context, feed: Feed2): FeedText {
        // The title gets a fixed literal prefix before it goes into the completed string.
        // buildActionItem prefixes the title the same way for module 203.
        val todoTitle = "~!@#@!~" + feed.transaction.title
        val actorName = if (feed.isSentFromMyself)
            context.getString(R.string.You)
        else feed.actorName
        val text: String = when (feed.feedType) {
            1220, 1232 -> ActivityTextFormatter.describeAssignments(feed, 203)

            1222 -> when {
                // In the summary view a pending transaction yields empty text, whereas the feed
                // and task views report it as an edit.
                feed.isTransactionPending -> ""
                !feed.activitySteps.isNullOrEmpty() -> ActivityTextFormatter.describeAssignments(feed, 203)
                feed.transactionStatus == 30 -> context.getString(R.string.action_completed_, todoTitle)
                else -> ""
            }

            else -> ""
        }
        return DecisionActionText(text)
    }

    /**
     * The task view is the only builder that handles 1221, a deletion. It is also the only one
     * that puts the transaction title into the completed and due strings.
     */
    override fun buildFeedTaskItem(context: Context, feed: Feed2): FeedText {
        val transaction = feed.transaction
        val actorName =
            if (feed.isSentFromMyself)
                context.getString(R.string.You)
            else feed.actorName

        val text = when (feed.feedType) {
            1220, 1232 ->
                ActivityTextFormatter.describeAssignments(feed, 202)

            1221 ->
                context.getString(R.string.x_deleted_a_Decision, actorName)

            1222 ->
                when {
                    feed.isTransactionPending ->
                        context.getString(R.string.user_edited_this_Decision, actorName)
                    !feed.activitySteps.isNullOrEmpty() ->
                        ActivityTextFormatter.describeAssignments(feed, 202)
                    feed.transactionStatus == 30 ->
                        context.getString(R.string.Decision_completed_title, transaction.title)
                    else -> ""
                }


            1227 -> {
                val due = feed.transactionExpirationDate
                if (DateTextFormatter.isToday(due))
                    context.getString(R.string.Decision_due_today_title, transaction.title)
                else
                    context.getString(R.string.Decision_due_on_date_title, DateFormatUtils.formatRelativeDate(due, false), transaction.title)
            }

            else -> ""
        }
        return DecisionTitleText(text)
    }

    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        // An expiryDate of 0 or less counts as no due date and falls through to the assigned text.
        // A positive date before tomorrow, including an overdue one, reads as due now.
        val text = when {
            txn.expiryDate > 0 && DateTextFormatter.isBeforeTomorrow(txn.expiryDate) -> context.getString(R.string.Decision_due_now)
            else -> context.getString(R.string.Decision_assigned_to_you)
        }
        return DecisionDueText(text)
    }

    override fun buildNotificationItem(ctx: Context, userNotification: UserNotification): FeedText {
        // The holder keeps the notification and context, so its text is worked out again each time
        // it is read.
        return DecisionStatusText(userNotification, ctx)
    }

    override fun buildActionItem(ctx: Context, feed: Feed2, action: Transaction.StepAction?, module: Int): FeedText {
        val transaction = feed.transaction
        val todoTitle = "~!@#@!~" + transaction.title
        val actorName: String =
            if (feed.isSentFromMyself)
                ctx.getString(R.string.You)
            else feed.actorName
        // Any module other than 202, 203 or 204 gives empty text.
        val text = when (module) {
            202 -> ctx.getString(R.string.User_made_a_decision_title, actorName, transaction.title)
            203 -> ctx.getString(R.string.User_made_a_decision_for_action, actorName, todoTitle)
            204 -> {
                val template = R.string.User_made_a_decision_result
                val steps = transaction.steps
                // Picks the first-step action whose id equals feed.customResult. If none matches,
                // the first action's text is used. This requires at least one step whose first
                // entry has at least one action, otherwise indexing throws.
                val found = steps[0].actions.firstOrNull { feed.customResult == it.id }
                val actionText = found?.text ?: steps[0].actions[0].text
                ctx.getString(template, actorName, actionText)
            }
            else -> ""
        }

        return DecisionModuleText(text)
    }

    /**
     * Returns empty text whatever the feed or module.
     */
    override fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText = EmptyText()

    override fun getTypeIcons(subtype: String?): BadgeInfo = DecisionIcons()

    override fun createTypeInfo(ctx: Context, subtype: String?, module: Int): ItemEditor {
        return DecisionDetailsItem(ctx, module)
    }
}

/**
 * Maps the notification locKey to a decision reminder string, and any other key gives empty text.
 * Only the overdue key uses the expiration date, formatted as a medium date.
 */
private class DecisionStatusText(private val userNotification: UserNotification, private val ctx: Context) : FeedText {
    override val text: String get() {
        return when (userNotification.locKey) {
            "TRBDM" -> ctx.getString(R.string.Decision_due_soon)
            "TREM" -> ctx.getString(R.string.Decision_due_today)
            "TRADM" -> {
                val formatted = DateFormatUtils.formatMediumDate(userNotification.transactionExpirationDate)
                ctx.getString(R.string.Decision_overdue, formatted)
            }
            "TRAM" -> ctx.getString(R.string.Decision_assigned_to_you)
            else -> ""
        }
    }
}

/**
 * Supplies the editor labels for decisions. label repeats typeName, and newLabel and
 * addDetailsLabel are empty.
 */
private class DecisionDetailsItem(private val ctx: Context, private val module: Int) : ItemEditor {
    private var txn: Transaction? = null

    override val typeName: String get() = ctx.getString(R.string.Decision)

    override val label: String get() = typeName

    override val reviewLabel: String get() = ctx.getString(R.string.review_details)

    override val newLabel: String get() = ""

    override val addDetailsLabel: String get() = ""

    override val editTitle: String get() = ctx.getString(R.string.Edit_Decision)

    /**
     * Any module other than 202 to 204 returns 0, which is not a valid resource id.
     */
    override val titleRes: Int get() = when (module) {
        202 -> R.string.Decision_assigned_to_user_title
        203 -> R.string.Decision_assigned_to_user
        204 -> R.string.Decision_assigned_to_user_
        else -> 0
    }

    override fun setTxn(txn: Transaction?) {
        // Replaces any earlier transaction, and null clears it.
        this.txn = txn
    }
}

class DecisionIcons : BadgeInfo {
    /**
     * Both properties return the same decision drawable resource id.
     */
    override val badgeCount: Int get() = R.drawable.ic_action_type_decision

    override val maxBadgeCount: Int get() = R.drawable.ic_action_type_decision
}

class EmptyText: FeedText {
    override val text: String get() = ""
}

/**
 * This holder and the four after it return the string given at construction, unchanged on every
 * read.
 */
class DecisionFeedText(private val title: String): FeedText {
    override val text: String get() = title
}

class DecisionDueText(private val title: String): FeedText {
    override val text: String get() = title
}

class DecisionTitleText(private val title: String): FeedText {
    override val text: String get() = title
}

class DecisionActionText(private val title: String): FeedText {
    override val text: String get() = title
}

class DecisionModuleText(private val title: String): FeedText {
    override val text: String get() = title
}
