/*
 * Turns transaction notifications, transactions and feed entries into the one-line texts a feed
 * shows, and supplies a transaction type's labels and icons. Each build method returns an
 * anonymous FeedText whose text getter runs on every read. The string therefore follows the
 * current state of the object it captured, not a snapshot taken at build time. Feed entries are
 * matched on their numeric feedType and notifications on the locKey string, and any value not
 * matched yields an empty string. The three feed builders treat type 1222 with slightly different
 * rules, noted at each one.
 */
package app.feed.filerequest

import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.image.UserNames
import com.belrazo.mepsdk.R

/**
 * The singleton has no fields of its own, so its methods can be called in any order.
 */
object TransactionFeedTextFactory : app.feed.filerequest.WaitActionRenderer {
    /**
     * Maps the notification's locKey to one of four texts, and every other key gives an empty
     * string.
     */
    override fun buildNotificationItem(
        context: android.content.Context,
        notification: app.model.UserNotification
    ): FeedText {
        return object : FeedText {
            override val text: String
                get() = when (notification.locKey) {
                    "TRBDM" -> {
                        // Due soon
                        context.getString(R.string.Transaction_due_soon)
                    }
                    "TREM" -> {
                        // Due today
                        context.getString(R.string.Transaction_due_today)
                    }
                    "TRADM" -> {
                        // Overdue
                        val date = DateFormatUtils.formatMediumDate(notification.transactionExpirationDate)
                        // Only the overdue text carries a value: the expiration date, formatted as
                        // a medium date, fills the template's placeholder.
                        context.getString(R.string.Transaction_overdue, date)
                    }
                    "TRAM" -> {
                        // assigned to you
                        context.getString(R.string.Transaction_assigned_to_you)
                    }
                    else -> ""
                }
        }
    }

    override fun buildTxnItem(context: android.content.Context, transaction: app.model.Transaction): FeedText {
        return object : FeedText {
            override val text: String
                get() {
                    return when {
                        // The positive check keeps an unset date of zero, or any negative value,
                        // out of the due test, so such a transaction reads as assigned to you.
                        transaction.expirationDate > 0 && DateTextFormatter.isBeforeTomorrow(transaction.expirationDate) -> context.getString(R.string.Transaction_due_now)
                        else -> context.getString(R.string.Transaction_assigned_to_you)
                    }
                }
        }
    }

    override fun buildFeedItem(
        context: android.content.Context,
        feed: app.model.Feed2
    ): FeedText {
        return object : FeedText {
            override val text: String
                get() {
                    // Only types 1222 and 1227 give text here. A 1222 entry that passes both skip
                    // checks but has no displayStatus falls out of the when to the empty return at
                    // the end.
                    when (feed.feedType) {
                        // transaction updated
                        1222 -> {
                            // skip update
                            if (feed.isTransactionPending) {
                                return ""
                            } else {
                                val steps = feed.activitySteps
                                // This builder tests isTransactionStepActive, while the task and
                                // summary builders test isTransactionActive. An active step with
                                // at least one activity step gives no text, and a null or empty
                                // step list goes on to the status text.
                                if (feed.isTransactionStepActive && !steps.isNullOrEmpty()) {
                                    return ""
                                } else {
                                    val status = feed.displayStatus
                                    if (status != null) {
                                        // With org.json's optString, a missing "text" key still
                                        // produces the updated message, with an empty value in it.
                                        return context.getString(R.string.Transaction_Updated, status.optString("text"))
                                    }
                                }
                            }
                        }
                        // transaction expired
                        1227 -> return context.getString(R.string.Transaction_expired)
                    }
                    return ""
                }
        }
    }

    override fun buildFeedTaskItem(context: android.content.Context, feed: app.model.Feed2): FeedText {
        return object : FeedText {
            override val text: String
                get() {
                    // The actor is resolved before the type is matched, so it is computed even for
                    // types that don't use it, and a self-sent entry reads as You.
                    val actorName = if (feed.isSentFromMyself) context.getString(R.string.You) else FeedUtils.getActorName(feed)
                    val text = when (feed.feedType) {
                        // Types 1232 and 1220 share the same added-by text.
                        1232,
                        1220 -> {
                            context.getString(R.string.Added_Transaction, actorName)
                        }
                        1222 -> {
                            // skip update
                            if (feed.isTransactionPending) {
                                ""
                            } else {
                                val steps = feed.activitySteps
                                // Uses the same skip rules as buildFeedItem but tests
                                // isTransactionActive. Every branch yields a string, so a null
                                // status gives an empty text here instead of falling through.
                                if (feed.isTransactionActive && !steps.isNullOrEmpty()) {
                                    ""
                                } else {
                                    val status = feed.displayStatus
                                    if (status != null) {
                                        context.getString(R.string.Transaction_Updated, status.optString("text"))
                                    } else {
                                        ""
                                    }
                                }
                            }
                        }
                        1227 -> {
                            context.getString(R.string.Transaction_expired)
                        }
                        // The deletion text names the actor, like the added text does.
                        1221 -> {
                            context.getString(R.string.Last_Feed_Deleted_Transaction, actorName)
                        }
                        else -> ""
                    }
                    return text
                }
        }
    }

    override fun buildFeedSummaryItem(
        context: android.content.Context,
        feed: app.model.Feed2
    ): FeedText {
        return object : FeedText {
            override val text: String
                get() {
                    when (feed.feedType) {
                        // transaction updated
                        1222 -> {
                            if (feed.isTransactionPending) {
                                return "" // skip
                            } else {
                                val steps = feed.activitySteps
                                // For an active transaction with steps, the summary names who must
                                // act instead of showing the status: steps assigned to x and y
                                // become "@x @y". An active transaction with no steps, or an
                                // inactive one, goes on to the status text.
                                if (feed.isTransactionActive) {
                                    if (!steps.isNullOrEmpty()) {
                                        // Each step adds one mention in step order, so an assignee
                                        // with two steps is mentioned twice.
                                        val users = steps.map { String.format("@%s", UserNames.getTeamOrUserName(it.assignee)) }
                                        return context.getString(
                                            R.string.Main_Chat_Transaction_Action_Required,
                                            users.joinToString(" ")
                                        )
                                    }
                                }
                                val status = feed.displayStatus
                                if (status != null) {
                                    return context.getString(
                                        R.string.Transaction_Updated,
                                        status.optString("text")
                                    )
                                }
                                return ""
                            }
                        }
                        // transaction expired
                        1227 -> {
                            return context.getString(R.string.Transaction_expired)
                        }
                        else -> return ""
                    }
                }
        }
    }

    /**
     * Gives an empty text whatever action or module is passed.
     */
    override fun buildActionItem(
        context: android.content.Context,
        feed: app.model.Feed2,
        action: app.model.Transaction.StepAction?,
        module: Int
    ): FeedText {
        return object : FeedText {
            override val text: String
                get() {
                    return ""
                }

        }
    }

    /**
     * Builds a type editor whose strings all derive from the generic transaction name. Subtype and
     * module are not consulted, so every call yields the same labels.
     */
    override fun createTypeInfo(context: android.content.Context, subtype: String?, module: Int): ItemEditor {
        return object : ItemEditor {
            private var txn: app.model.Transaction? = null

            fun getPriority(): Int = 0

            override val typeName: String get() = context.getString(R.string.Transaction)

            fun getDisplayName(): String = typeName

            /**
             * A transaction of an unknown kind is labelled with the generic transaction name.
             */
            override val label: String get() = typeName

            /**
             * The new and add-details labels are empty, and titleRes is 0, which Android never
             * assigns to a real resource.
             */
            override val newLabel: String get() = ""

            override val addDetailsLabel: String get() = ""

            override val titleRes: Int get() = 0

            /**
             * Both templates take the type name as their argument.
             */
            override val reviewLabel: String get() = context.getString(R.string.review_type_details, typeName)

            override val editTitle: String get() = context.getString(R.string.edit_type, typeName)

            /**
             * Stores the given transaction, null included, and replaces any earlier value.
             */
            override fun setTxn(txn: app.model.Transaction?) {
                this.txn = txn
            }
        }
    }

    /**
     * Subtype is ignored, so every transaction type gets the icons FeedUtils.getIcons returns.
     */
    override fun getTypeIcons(subtype: String?): BadgeInfo = FeedUtils.getIcons()

    /**
     * A blank item always has empty text, whatever the feed or module.
     */
    override fun buildBlankItem(
        context: android.content.Context,
        feed: app.model.Feed2,
        module: Int
    ): FeedText = object : FeedText {
        override val text: String
            get() = ""
    }
}
