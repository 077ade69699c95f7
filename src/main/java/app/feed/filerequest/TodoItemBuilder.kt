package app.feed.filerequest

import android.content.Context
import app.image.ActivityTextFormatter
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.model.Feed2
import app.model.Transaction
import app.model.UserNotification
import com.belrazo.mepsdk.R

class TodoItemBuilder : WaitActionRenderer {
    override fun buildFeedItem(context: Context, feed: Feed2): FeedText {
        // Resolves to the localized "You" when the feed says the actor is enabled, otherwise to
        // the name FeedUtils derives; in this method only the pending 1222 case reads it.
        val actorName = if (feed.isActorEnabled()) context.getString(R.string.You) else FeedUtils.getActorName(feed)
        // Starts empty, so any feed type without a case below, such as 1221, yields an item with
        // empty text.
        var message = ""
        when (feed.getFeedType()) {
            1220 -> message = ActivityTextFormatter.describeAssignments(feed, 204)
            // For 1222 the checks run in order: pending gives the edited text; otherwise a
            // non-null, non-empty step list gives the assignment text; otherwise status 30 gives
            // the completed text; anything else leaves the message empty.
            1222 -> if (feed.isTransactionPending()) {
                message =
                    context.getString(
                        R.string.user_edited_this_To_Do,
                        actorName
                    )
            } else {
                val allSteps = feed.getActivitySteps()
                if (allSteps != null && !allSteps.isEmpty()) {
                    message = ActivityTextFormatter.describeAssignments(feed, 204)
                } else if (feed.getTransactionStatus() == 30) {
                    message = context.getString(R.string.ToDo_completed_)
                }
            }

            1227 -> {
                val date = feed.getTransactionExpirationDate()
                // Only a date that isToday accepts gets the due-today text; any other date, past
                // or future, is formatted by formatRelativeDate with false as its second argument.
                message = if (DateTextFormatter.isToday(date)) {
                    context.getString(R.string.To_Do_due_today_)
                } else {
                    context.getString(
                        R.string.To_Do_due_on_date_, DateFormatUtils.formatRelativeDate(
                            date, false
                        )
                    )
                }
            }

            1232 -> message = ActivityTextFormatter.describeAssignments(feed, 204)
        }
        return DefaultFeedItem(message)
    }

    override fun buildFeedSummaryItem(context: Context, feed: Feed2): FeedText {
        val transaction = feed.getTransaction()
        // The title is prefixed with a fixed marker string here and in buildActionItem's 203 case,
        // but nowhere in the task variant.
        val txnTitle = "~!@#@!~" + transaction.getTitle()
        val actorName = if (feed.isActorEnabled()) context.getString(R.string.You) else FeedUtils.getActorName(feed)
        var message = ""
        when (feed.getFeedType()) {
            1220 -> message = ActivityTextFormatter.describeAssignments(feed, 203)
            // Unlike buildFeedItem, a pending 1222 feed gets empty text here, and 1221 and 1227
            // have no case, so they also yield empty text.
            1222 -> if (!feed.isTransactionPending()) {
                val allSteps = feed.getActivitySteps()
                if (allSteps != null && !allSteps.isEmpty()) {
                    message = ActivityTextFormatter.describeAssignments(feed, 203)
                } else if (feed.getTransactionStatus() == 30) {
                    message = context.getString(R.string.action_completed_, txnTitle)
                }
            }
            1232 -> message = ActivityTextFormatter.describeAssignments(feed, 203)
        }
        return ActorFeedItem(message)
    }

    override fun buildFeedTaskItem(context: Context, feed: Feed2): FeedText {
        val transaction = feed.getTransaction()
        val actorName = if (feed.isActorEnabled()) context.getString(R.string.You) else FeedUtils.getActorName(feed)
        var message = ""
        when (feed.getFeedType()) {
            // Deletion text exists only in this task variant; the other feed builders return empty
            // text for 1221.
            1221 -> {
                message =
                    context.getString(
                        R.string.x_deleted_a_To_Do,
                        actorName
                    )
            }

            1220 -> {
                message = ActivityTextFormatter.describeAssignments(
                    feed,
                    202
                )
            }

            1222 -> if (feed.isTransactionPending()) {
                message =
                    context.getString(
                        R.string.user_edited_this_To_Do,
                        actorName
                    )
            } else {
                val allSteps = feed.getActivitySteps()
                if (allSteps != null && !allSteps.isEmpty()) {
                    message = ActivityTextFormatter.describeAssignments(
                        feed,
                        202
                    )
                } else if (feed.getTransactionStatus() == 30) {
                    // Uses the bare transaction title, without the marker prefix used by the
                    // summary variant.
                    message =
                        context.getString(
                            R.string.todo_completed_title,
                            transaction.getTitle()
                        )
                }
            }

            1227 -> {
                val date = feed.getTransactionExpirationDate()
                message = if (DateTextFormatter.isToday(date)) {
                    context.getString(R.string.To_do_due_today_title, transaction.getTitle())
                } else {
                    // The resource takes the formatted date first and the title second.
                    context.getString(
                        R.string.To_do_due_on_date_title, DateFormatUtils.formatRelativeDate(
                            date, false
                        ), transaction.getTitle()
                    )
                }
            }

            1232 -> {
                message = ActivityTextFormatter.describeAssignments(
                    feed,
                    202
                )
            }
        }
        return TitledFeedItem(message)
    }

    override fun buildNotificationItem(ctx: Context, userNotification: UserNotification): FeedText {
        // The text is worked out from the notification on every read of StatusItem.text, not here.
        return StatusItem(userNotification, ctx)
    }

    override fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText {
        return EmptyItem()
    }

    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        return AssignedItem(
            if (txn.getExpirationDate() > 0 && DateTextFormatter.isBeforeTomorrow(txn.getExpirationDate())) context.getString(
                R.string.Todo_due_now
            ) else context.getString(R.string.Todo_assigned_to_you)
        )
    }

    override fun buildActionItem(
        ctx: Context,
        feed: Feed2,
        action: Transaction.StepAction?,
        module: Int
    ): FeedText {
        var message = ""
        val transaction = feed.getTransaction()
        val txnTitle = "~!@#@!~" + transaction.getTitle()
        val actorName = if (feed.isActorEnabled()) ctx.getString(R.string.You) else FeedUtils.getActorName(feed)
        // Module 202 puts the bare title in the text, 203 the marker-prefixed title, 204 no title;
        // any other module leaves the text empty.
        when (module) {
            202 -> message =
                ctx.getString(R.string.user_completed_a_To_Do_title, actorName, transaction.getTitle())

            203 -> message =
                ctx.getString(R.string.user_completed_action, actorName, txnTitle)

            204 -> message =
                ctx.getString(R.string.x_finished_this_todo_, actorName)
        }
        return ActionFeedItem(message)
    }

    override fun getTypeIcons(subtype: String?): BadgeInfo {
        return TodoIconProvider()
    }

    override fun createTypeInfo(ctx: Context, subtype: String?, module: Int): ItemEditor {
        return TodoEditor(ctx, module)
    }

    /**
     * Each of these wrappers returns the message it was built with unchanged; only their class
     * differs per builder method.
     */
    class DefaultFeedItem(private val message: String) : FeedText {
        override val text: String
            get() = message
    }

    class ActorFeedItem(private val message: String) : FeedText {
        override val text: String
            get() = message
    }

    class TitledFeedItem(private val message: String) : FeedText {
        override val text: String
            get() = message
    }

    class AssignedItem(private val message: String) : FeedText {
        override val text: String
            get() = message
    }

    class ActionFeedItem(private val message: String) : FeedText {
        override val text: String
            get() = message
    }

    class EmptyItem : FeedText {
        override val text: String
            get() = ""
    }

    class StatusItem(private val userNotification: UserNotification, private val context: Context) :
        FeedText {
        override val text: String
            get() {
                // A null key or one not listed below falls through to the empty string at the end.
                val locKey = userNotification.getLocKey()
                locKey?.let {
                    when (locKey) {
                        "TRAM" -> return context.getString(R.string.Todo_assigned_to_you)
                        "TRBDM" -> return context.getString(R.string.Todo_due_soon)
                        "TREM" -> return context.getString(R.string.Todo_due_today)
                        "TRADM" -> {
                            // Only the TRADM key reads the notification's expiration date,
                            // formatted with formatMediumDate for the message.
                            val dateStr =
                                DateFormatUtils.formatMediumDate(userNotification.getTransactionExpirationDate())
                            return context.getString(R.string.Todo_overdue, dateStr)
                        }
                    }
                }
                return ""
            }
    }

    class TodoIconProvider : BadgeInfo {
        override val badgeCount: Int
            get() = R.drawable.ic_action_type_to_do
        override val maxBadgeCount: Int
            get() = R.drawable.ic_action_type_to_do
    }

    /**
     * Every label is looked up from resources on each read, so it follows the Context's current
     * configuration; module only affects titleRes.
     */
    class TodoEditor(private val context: Context, private val module: Int) : ItemEditor {
        private var txn: Transaction? = null
        override val typeName: String
            get() = context.getString(R.string.To_Do_)
        override val newLabel: String
            get() = context.getString(R.string.new_todo)
        override val editTitle: String
            get() = context.getString(R.string.Edit_ToDo)
        override val addDetailsLabel: String
            get() = context.getString(R.string.Add_details)
        override val label: String
            get() = typeName
        override val titleRes: Int
            get() = when (module) {
                202 -> R.string.Todo_assigned_to_user_title
                203 -> R.string.Todo_assigned_to_user
                204 -> R.string.Todo_assigned_to_user_
                else -> 0
            }
        override val reviewLabel: String
            get() = context.getString(R.string.Review_todo_details)

        /**
         * Only stores the transaction; withTxn in ItemEditor calls this and returns the editor.
         */
        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }
    }
}
