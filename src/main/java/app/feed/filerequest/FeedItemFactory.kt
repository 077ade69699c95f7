/*
 * Builds the localized one-line text shown for feed entries, transactions and user notifications,
 * and supplies per-subtype type descriptors and icons. Each build method only wraps its input in a
 * private FeedText, and that item's text getter computes the string again on every read. The
 * getter branches first on the feed type or notification key, then on whether the transaction
 * carries the special subtype literal, and in some items on the module code. For other subtypes,
 * the display name comes from calling back into createTypeInfo and reading typeName, which is why
 * several items keep a reference to this factory. Unmatched codes return an empty string rather
 * than failing.
 */
package app.feed.filerequest

import android.content.Context
import android.widget.ImageView
import app.image.ActivityTextFormatter
import app.image.BinderActionUtil
import app.image.DateFormatUtils
import app.image.DateTextFormatter
import app.image.UserNames
import app.model.Feed2 as Feed
import app.model.Transaction
import app.model.UserNotification
import app.session.SessionHolder
import com.bumptech.glide.Glide
import com.belrazo.mepsdk.R

// Module codes: 202 timeline, 203 main chat, 204 detail activity.
class FeedItemFactory : WaitActionRenderer {
    /**
     * Nothing is computed here; the item formats detail-activity (204) wording later and keeps
     * this factory so it can resolve type names.
     */
    override fun buildFeedItem(context: Context, feed: Feed): FeedText {
        return TransactionFeedItem(feed, context, this)
    }

    /**
     * The result depends only on the transaction's subtype, expiration date and app name at the
     * moment text is read.
     */
    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        return TransactionTitleItem(txn, context)
    }

    /**
     * Matches the subtype exactly and case-sensitively. Only the special literal gets
     * JumioTypeDetails. Null or any other value falls to TypeDetails, which ignores the subtype
     * and takes its name from the transaction later handed to it.
     */
    override fun createTypeInfo(context: Context, subtype: String?, module: Int): ItemEditor {
        return when (subtype) {
            "Jumio" -> JumioTypeDetails(context, subtype, module)
            else -> TypeDetails(context, module)
        }
    }

    /**
     * Produces main-chat (203) wording and takes no factory, because its branches never ask for a
     * type name.
     */
    override fun buildFeedSummaryItem(context: Context, feed: Feed): FeedText {
        return ActionFeedItem(feed, context)
    }

    /**
     * Produces timeline (202) wording; the factory is needed only for the type name in the edited
     * case.
     */
    override fun buildFeedTaskItem(context: Context, feed: Feed): FeedText {
        return TransactionDueItem(feed, context, this)
    }

    /**
     * Only four notification keys produce text; any other key, or a null key, yields an empty
     * string.
     */
    override fun buildNotificationItem(context: Context, userNotification: UserNotification): FeedText {
        return NotificationItem(userNotification, context)
    }

    /**
     * The output is empty unless the feed's action log is a manual-complete action; the module
     * picks one of three wordings.
     */
    override fun buildBlankItem(context: Context, feed: Feed, module: Int): FeedText {
        return ManualCompleteItem(feed, context, module, this)
    }

    /**
     * The action may be null; the special subtype then always gets the completed wording, because
     * the start-verification type check fails.
     */
    override fun buildActionItem(
        context: Context,
        feed: Feed,
        action: Transaction.StepAction?,
        module: Int
    ): FeedText {
        return ActionItem(feed, context, module, action, this)
    }

    /**
     * Headline for a single transaction saying it is assigned to the user, switched to the
     * due-today wording when the deadline falls before tomorrow.
     */
    private class TransactionTitleItem(
        private val txn: Transaction,
        private val context: Context
    ) : FeedText {
        override val text: String
            get() {
                // A deadline of zero or less counts as none, and the positive check
                // short-circuits. For example, expirationDate 0 gives the assigned wording even
                // though 0 lies before tomorrow.
                val dueToday =
                    txn.expirationDate > 0 && DateTextFormatter.isBeforeTomorrow(txn.expirationDate)
                // The special-subtype strings take no argument, while the generic strings receive
                // the app name as their format argument.
                return when (txn.subType) {
                    "Jumio" -> context.getString(
                        if (dueToday) R.string.jumio_due_today else R.string.jumio_assigned_to_you
                    )
                    else -> context.getString(
                        if (dueToday) R.string.type_due_today else R.string.type_assigned_to_you, txn.appName
                    )
                }
            }
    }

    /**
     * Detail-activity text for a feed entry, chosen by feed type and then by pending state,
     * status, steps or update action.
     */
    private class TransactionFeedItem(
        private val feed: Feed,
        private val context: Context,
        private val factory: FeedItemFactory
    ) : FeedText {
        /**
         * Every handled branch returns directly, and any feed type not listed falls through to the
         * empty string at the end.
         */
        override val text: String
            get() {
                // safeTransaction can be null, so later uses go through safe calls; createTypeInfo
                // then receives a null subtype and returns the generic descriptor.
                val txn = feed.safeTransaction
                val feedType = feed.feedType
                when (feedType) {
                    1222 -> {
                        // Pending is tested before status, so a pending transaction always reads
                        // as edited, whatever its status value.
                        if (feed.isTransactionPending) {
                            // The viewer sees the capitalized You string for their own actions and
                            // the actor's name for anyone else's.
                            val actorName =
                                if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
                            return if (txn?.subType == "Jumio") context.getString(
                                R.string.user_edited_this_jumio,
                                actorName
                            ) else context.getString(
                                R.string.user_edited_this_type, actorName, factory.createTypeInfo(
                                    context, txn?.subType
                                ).withTxn(txn).typeName
                            )
                        }
                        // Status 40 is checked before steps, so the canceled wording wins even
                        // when steps are still present.
                        return if (feed.transactionStatus == 40) {
                            if ("Jumio" == txn?.subType) context.getString(R.string.jumio_canceled_) else context.getString(
                                R.string.type_canceled_, factory.createTypeInfo(
                                    context,
                                    txn?.subType
                                ).withTxn(txn).typeName
                            )
                        } else {
                            // When steps exist, both subtype branches delegate to the shared
                            // formatter with module 204. Completed status 30 is consulted only
                            // when there are no steps, and any other status yields empty.
                            val steps = feed.steps
                            if (steps != null && !steps.isEmpty()) {
                                return if ("Jumio" == txn?.subType) {
                                    ActivityTextFormatter.getAssignedActionFeedMsg(
                                        feed,
                                        204
                                    )
                                } else {
                                    ActivityTextFormatter.getAssignedActionFeedMsg(
                                        feed,
                                        204
                                    )
                                }
                            } else if (txn != null && txn.status == 30) {
                                if ("Jumio" == txn.subType) {
                                    context.getString(R.string.jumio_completed_)
                                } else {
                                    context.getString(
                                        R.string.type_completed_,
                                        factory.createTypeInfo(
                                            context, txn.subType
                                        ).withTxn(txn).typeName
                                    )
                                }
                            } else {
                                ""
                            }
                        }
                    }
                    // Delegated to the shared formatter with module 204, with no subtype or status
                    // branching.
                    1220 -> {
                        return ActivityTextFormatter.getAssignedActionFeedMsg(
                            feed, 204
                        )
                    }
                    // A date that is today gives the due-today string. Any other date, past or
                    // future, is passed through formatRelativeDate and inserted into the due-on
                    // string.
                    1227 -> {
                        if ("Jumio" == txn?.subType) {
                            val date = feed.transactionExpirationDate
                            return if (DateTextFormatter.isToday(date)) context.getString(R.string.jumio_due_today_) else {
                                val formatdate = DateFormatUtils.formatRelativeDate(date, false)
                                context.getString(R.string.jumio_due_on_date_, formatdate)
                            }
                        }
                        // Same date rule as above, but the generic strings also take the type
                        // name, placed before the formatted date.
                        val date = feed.transactionExpirationDate
                        return if (DateTextFormatter.isToday(date)) context.getString(
                            R.string.type_due_today_, factory.createTypeInfo(
                                context, txn?.subType
                            ).withTxn(txn).typeName
                        ) else {
                            val formatdate = DateFormatUtils.formatRelativeDate(date, false)
                            context.getString(
                                R.string.type_due_on_date_, factory.createTypeInfo(
                                    context, txn?.subType
                                ).withTxn(txn).typeName, formatdate
                            )
                        }
                    }
                    // Handled exactly like 1220, through the shared formatter with module 204.
                    1232 -> return ActivityTextFormatter.getAssignedActionFeedMsg(
                        feed, 204
                    )
                    // The subtype test here reads the workflow step's base object, which the cast
                    // requires to be a Transaction. The generic type name, however, still comes
                    // from the feed's own transaction.
                    1331 -> {
                        val updateAction = feed.workflowUpdateAction
                        val txn2 = feed.workflowStep.baseObject as Transaction
                        val arg =
                            if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
                        // Only the two update-action values are recognized; any other value,
                        // including null, returns an empty string.
                        return if ("UPDATE_STEP" == updateAction) {
                            if ("Jumio".equals(
                                    txn2.subType,
                                    ignoreCase = true
                                )
                            ) context.getString(
                                R.string.user_edited_this_jumio,
                                arg
                            ) else context.getString(
                                R.string.user_edited_this_type, arg, factory.createTypeInfo(
                                    context, txn?.subType
                                ).withTxn(txn).typeName
                            )
                        } else if ("ADD_STEP" == updateAction) {
                            if ("Jumio".equals(
                                    txn2.subType,
                                    ignoreCase = true
                                )
                            ) context.getString(R.string.user_added_this_jumio, arg) else context.getString(
                                R.string.user_added_this_type, arg, factory.createTypeInfo(
                                    context, txn?.subType
                                ).withTxn(txn).typeName
                            )
                        } else ""
                    }
                    // The subtype source prefers the workflow step's base object when it is a
                    // Transaction and otherwise falls back to the feed transaction. The owner and
                    // assignee names both come from the shared formatter.
                    1400 -> {
                        val actorName = ActivityTextFormatter.getOwnerDisplayName(context, feed)
                        val assigneeName = ActivityTextFormatter.getAssigneeName(context, feed)
                        val workflowTxn = feed.workflowStep?.baseObject
                        val txnType = workflowTxn as? Transaction ?: txn
                        return if ("Jumio".equals(
                                txnType?.subType,
                                ignoreCase = true
                            )
                        ) context.getString(
                            R.string.user_assigned_this_jumio_to_assignee,
                            actorName,
                            assigneeName
                        ) else context.getString(
                            R.string.user_assigned_this_type_to_assignee, actorName, factory.createTypeInfo(context, txn?.subType).withTxn(txn).typeName, assigneeName
                        )
                    }
                }
                return ""
            }

    }

    /**
     * Text for a manual-complete action log, distinguishing whether the actor completed it
     * themselves or on behalf of the step's assignee.
     */
    private class ManualCompleteItem(
        private val feed: Feed,
        private val context: Context,
        private val module: Int,
        private val factory: FeedItemFactory
    ) : FeedText {
        override val text: String
            get() {
                val value = feed.actionLog
                // Both the null check and the action-type match are required; anything else falls
                // to the empty string at the end.
                if (value != null && value.actionType == "MANUAL_COMPLETE_ACTION") {
                    val txn = feed.transaction
                    val txnTitle = txn.title
                    // This copy carries a fixed marker prefix and is used only by the main-chat
                    // (203) strings, while 202 uses the plain title.
                    val txnTitle2 = "~!@#@!~" + txn.title
                    val step = feed.firstStep
                    // firstStep may be null, which leaves the assignee null; the on-behalf
                    // comparison below then compares null with the actor.
                    val bu = step?.assignee
                    // The lowercase you string is used for the assignee, unlike the capitalized
                    // You used for the actor, and other users appear as initials within the
                    // binder.
                    val assigneeName =
                        if (bu != null && bu.isMyself2) context.getString(R.string.you) else UserNames.getContactInitialsInBinder(
                            bu,
                            feed.binder.boardBinder
                        )
                    val actor = feed.actor2
                    val arg =
                        if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
                    return if (txn.subType == "Jumio") {
                        when (module) {
                            // When the assignee equals the actor under equals, the self-completed
                            // wording is used; otherwise the on-behalf wording also names the
                            // assignee.
                            202 -> return if (bu == actor) context.getString(
                                R.string.user_manually_completed_a_jumio_title,
                                arg,
                                txnTitle
                            ) else context.getString(
                                R.string.user_manually_completed_a_jumio_on_behalf_title,
                                arg,
                                assigneeName,
                                txnTitle
                            )
                            203 -> return if (bu == actor) context.getString(
                                R.string.user_manually_completed_a_jumio_for_action,
                                arg,
                                txnTitle2
                            ) else context.getString(
                                R.string.user_manually_completed_a_jumio_on_behalf_for_action,
                                arg, assigneeName, txnTitle2
                            )
                            204 -> return if (bu == actor) context.getString(
                                R.string.user_manually_completed_this_jumio,
                                arg
                            ) else context.getString(
                                R.string.user_manually_completed_this_jumio_on_behalf,
                                arg,
                                assigneeName
                            )
                            else -> ""
                        }
                    } else {
                        // This mirrors the special-subtype branch, but each string also inserts
                        // the type name resolved through createTypeInfo, right after the actor.
                        when (module) {
                            202 -> return if (bu == actor) context.getString(
                                R.string.user_manually_completed_a_type_title, arg, factory.createTypeInfo(
                                    context, txn.subType
                                ).withTxn(txn).typeName, txnTitle
                            ) else context.getString(
                                R.string.user_manually_completed_a_type_on_behalf_title,
                                arg,
                                factory.createTypeInfo(context, txn.subType).withTxn(txn).typeName,
                                assigneeName,
                                txnTitle
                            )
                            203 -> return if (bu == actor) context.getString(
                                R.string.user_manually_completed_a_type_for_action,
                                arg,
                                factory.createTypeInfo(
                                    context, txn.subType
                                ).withTxn(txn).typeName,
                                txnTitle2
                            ) else context.getString(
                                R.string.user_manually_completed_a_type_on_behalf_for_action,
                                arg,
                                factory.createTypeInfo(
                                    context, txn.subType
                                ).withTxn(txn).typeName, assigneeName, txnTitle2
                            )
                            204 -> return if (bu == actor) context.getString(
                                R.string.user_manually_completed_this_type,
                                arg,
                                factory.createTypeInfo(
                                    context, txn.subType
                                ).withTxn(txn).typeName
                            ) else context.getString(
                                R.string.user_manually_completed_this_type_on_behalf,
                                arg,
                                factory.createTypeInfo(
                                    context, txn.subType
                                ).withTxn(txn).typeName, assigneeName
                            )
                            else -> ""
                        }
                    }
                }
                // Reached when the action log is missing or is of another action type.
                return ""
            }
    }

    /**
     * Main-chat (203) summary text, mostly built from the transaction title with the marker
     * prefix.
     */
    private class ActionFeedItem(
        private val feed: Feed,
        private val context: Context
    ) : FeedText {
        override val text: String
            get() {
                val txn = feed.safeTransaction
                val txnTitle = "~!@#@!~" + txn?.title
                return when (feed.feedType) {
                    // A pending transaction yields empty text here, unlike the detail and timeline
                    // items, which show an edited message.
                    1222 -> if (feed.isTransactionPending) {
                        ""
                    } else if (feed.transactionStatus == 40) {
                        context.getString(R.string.action_canceled_, txnTitle)
                    } else {
                        // A step list that is null or empty counts as having no steps, and the
                        // status is then checked instead.
                        val hasActivitySteps = feed.steps != null && !feed.steps.isEmpty()
                        if ("Jumio" == txn?.subType) {
                            if (hasActivitySteps) ActivityTextFormatter.getAssignedActionFeedMsg(feed, 203)
                            else if (feed.transactionStatus == 30) context.getString(R.string.action_completed_, txnTitle)
                            else ""
                        } else if (hasActivitySteps) {
                            // Only the first step's assignee is named: the current user sees you,
                            // and others get a fallback user name.
                            val primaryStep = feed.steps[0]
                            val responsibleUser = primaryStep.assignee
                            val legacyName = if (responsibleUser.isMyself2) context.getString(R.string.you) else UserNames.getFallbackUserName(responsibleUser)
                            context.getString(R.string.action_assigned_to_user, txnTitle, legacyName)
                        } else if (feed.transactionStatus == 30) {
                            context.getString(R.string.action_completed_, txnTitle)
                        } else {
                            ""
                        }
                    }
                    // Both of these feed types use the shared formatter with module 203.
                    1220 -> ActivityTextFormatter.getAssignedActionFeedMsg(feed, 203)
                    1232 -> ActivityTextFormatter.getAssignedActionFeedMsg(feed, 203)
                    else -> ""
                }
            }
    }

    /**
     * Timeline (202) text for a feed entry; most strings include the transaction title and, for
     * generic subtypes, the app name.
     */
    private class TransactionDueItem(
        private val feed: Feed,
        private val context: Context,
        private val factory: FeedItemFactory
    ) : FeedText {
        override val text: String
            get() {
                val txn = feed.transaction
                // The actor argument is computed once and is used only by the deleted and edited
                // wordings.
                val arg = if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
                return when (feed.feedType) {
                    1220 -> ActivityTextFormatter.getAssignedActionFeedMsg(feed, 202)
                    1232 -> ActivityTextFormatter.getAssignedActionFeedMsg(feed, 202)
                    // A deletion produces text only for the special subtype; generic subtypes get
                    // an empty string.
                    1221 -> if ("Jumio" == txn.subType) context.getString(R.string.Deleted_Transaction_Jumio, arg) else ""
                    1222 -> {
                        // Title and app name default to empty strings, so the formats below never
                        // receive null for them.
                        val title = txn?.title ?: ""
                        val txnAppName = txn?.appName ?: ""
                        if ("Jumio" == txn.subType) {
                            if (feed.isTransactionPending) {
                                context.getString(R.string.user_edited_this_jumio, arg)
                            } else {
                                // For the special subtype, steps take priority over completed
                                // status 30; any other status gives empty text.
                                val hasActivitySteps = feed.steps != null && !feed.steps.isEmpty()
                                if (hasActivitySteps) {
                                    ActivityTextFormatter.getAssignedActionFeedMsg(feed, 202)
                                } else if (feed.transactionStatus == 30) {
                                    context.getString(R.string.jumio_completed_title, title)
                                } else {
                                    ""
                                }
                            }
                        } else if (feed.isTransactionPending) {
                            context.getString(R.string.user_edited_this_type, arg, factory.createTypeInfo(context, txn.subType).withTxn(txn).typeName)
                        } else if (feed.steps != null && !feed.steps.isEmpty()) {
                            // Only the first step is used; the format arguments are ordered app
                            // name, assignee name, then title.
                            val primaryStep = feed.steps[0]
                            val responsibleUser = primaryStep.assignee
                            val legacyName = if (responsibleUser.isMyself2) context.getString(R.string.you) else UserNames.getFallbackUserName(responsibleUser)
                            context.getString(R.string.type_assigned_to_user_title, txnAppName, legacyName, title)
                        } else if (feed.transactionStatus == 30) {
                            context.getString(R.string.type_completed_title, txnAppName, title)
                        } else {
                            ""
                        }
                    }
                    // A due date of today gives the due-today wording; any other date is formatted
                    // relatively and placed before the title.
                    1227 -> {
                        val title = txn.title
                        val txnAppName = txn.appName ?: ""
                        val date = feed.transactionExpirationDate
                        if ("Jumio" == txn.subType) {
                            if (DateTextFormatter.isToday(date)) context.getString(R.string.jumio_due_today_title, title)
                            else {
                                val formatDate = DateFormatUtils.formatRelativeDate(date, false)
                                context.getString(R.string.jumio_due_on_date_title, formatDate, title)
                            }
                        } else if (DateTextFormatter.isToday(date)) context.getString(
                            R.string.type_due_today_title,
                            txnAppName,
                            title
                        )
                        else {
                            val formatDate = DateFormatUtils.formatRelativeDate(date, false)
                            context.getString(R.string.type_due_on_date_title, txnAppName, formatDate, title)
                        }
                    }
                    else -> ""
                }
            }
    }

    /**
     * Maps notification keys to due-soon, overdue, due-today or assigned wording, each in a
     * special-subtype or generic variant.
     */
    private class NotificationItem(
        private val userNotification: UserNotification,
        private val context: Context
    ) : FeedText {
        override val text: String
            get() {
                val locKey = userNotification.locKey
                if (locKey != null) {
                    // Keys are matched exactly; each one picks its string by comparing the
                    // notification's transaction subtype with the special literal.
                    when (locKey) {
                        "TRBDM" -> return if ("Jumio" == userNotification.transactionSubType) context.getString(
                            R.string.jumio_due_soon
                        ) else context.getString(
                            R.string.action_due_soon
                        )
                        "TRADM" -> return if ("Jumio" == userNotification.transactionSubType) {
                            // Only the overdue wording includes a date, formatted as a medium date
                            // from the expiration timestamp.
                            val texpDate = DateFormatUtils.formatMediumDate(userNotification.transactionExpirationDate)
                            context.getString(R.string.jumio_overdue, texpDate)
                        } else {
                            val expDate = DateFormatUtils.formatMediumDate(userNotification.transactionExpirationDate)
                            context.getString(R.string.action_overdue, expDate)
                        }
                        "TREM" -> return if ("Jumio" == userNotification.transactionSubType) context.getString(
                            R.string.jumio_due_today
                        ) else context.getString(
                            R.string.action_due_today
                        )
                        "TRAM" -> return if ("Jumio" == userNotification.transactionSubType) context.getString(
                            R.string.jumio_assigned_to_you
                        ) else context.getString(
                            R.string.action_assigned_to_you
                        )
                    }
                }
                return ""
            }
    }

    /**
     * Text for a single step action, which reports a launch or completion for the special subtype
     * and a completion, cancel or decline for others.
     */
    private class ActionItem(
        private val feed: Feed,
        private val context: Context,
        private val module: Int,
        private val action: Transaction.StepAction?,
        private val factory: FeedItemFactory
    ) : FeedText {
        override val text: String
            get() {
                val txn = feed.transaction
                val txnTitle = txn.title
                val txnTitle2 = "~!@#@!~" + txnTitle
                val arg = if (feed.isSentFromMyself) context.getString(R.string.You) else feed.actorName
                return if (txn.subType == "Jumio") {
                    when (module) {
                        // Only the start-verification action type gives the launched wording;
                        // every other type, or a null action, gives completed.
                        202 -> return if ("ACTION_TYPE_START_VERIFICATION" == action?.type) context.getString(R.string.user_launched_a_jumio_title, arg, txnTitle) else context.getString(R.string.user_completed_a_jumio_title, arg, txnTitle)
                        203 -> return if ("ACTION_TYPE_START_VERIFICATION" == action?.type) context.getString(R.string.user_launched_a_jumio_for_action, arg, txnTitle2) else context.getString(R.string.user_completed_a_jumio_for_action, arg, txnTitle2)
                        204 -> return if ("ACTION_TYPE_START_VERIFICATION" == action?.type) context.getString(R.string.user_launched_this_jumio, arg) else context.getString(R.string.user_completed_this_jumio, arg)
                        else -> ""
                    }
                } else {
                    //nonJumio
                    val engine = factory.createTypeInfo(context, txn.subType).withTxn(txn)
                    // The type name is resolved once here and reused by both the 202 and 204
                    // strings.
                    val type = engine.typeName
                    // The first visible step's status drives the generic wording. 30 reads as
                    // canceled on the timeline and declined in chat and detail; 20 reads as
                    // completed.
                    val aTxn = feed.activityTransaction
                    val statuses = if (aTxn != null) {
                        aTxn.visibleSteps
                    } else {
                        null
                    }
                    // A missing activity transaction, or null or empty visible steps, defaults the
                    // status to 0, which matches neither case and gives empty text.
                    val ts =
                        if (aTxn != null && statuses != null && !statuses.isEmpty()) statuses[0].status else 0
                    when (module) {
                        202 -> return if (ts == 30) context.getString(R.string.user_canceled_a_type_title, arg, type, txnTitle) else if (ts == 20) context.getString(R.string.user_completed_a_type_title, arg, type, txnTitle) else ""
                        203 -> return if (ts == 30) context.getString(R.string.user_declined_action, arg, txnTitle2) else if (ts == 20) context.getString(R.string.user_completed_action, arg, txnTitle2) else ""
                        204 -> return if (ts == 30) context.getString(R.string.user_declined_this_type, arg, type) else if (ts == 20) context.getString(R.string.user_completed_this_type, arg, type) else ""
                        else -> return ""
                    }
                }
            }
    }

    /**
     * Descriptor for the special subtype, where every label is a fixed string that does not depend
     * on any transaction.
     */
    private class JumioTypeDetails(
        private val context: Context,
        private val subtype: String?,
        private val module: Int
    ) : ItemEditor {

        private var transaction: Transaction? = null

        override val typeName: String
            get() = context.getString(R.string.jumio_app_name)
        override val label: String
            get() = context.getString(R.string.jumio_short)
        override val newLabel: String
            get() = context.getString(R.string.New_Jumio_Identity_Verification)
        override val reviewLabel: String
            get() = context.getString(R.string.review_jumio_details)
        override val editTitle: String
            get() = context.getString(R.string.edit_jumio)
        override val addDetailsLabel: String
            get() = context.getString(R.string.add_jumio_details)

        /**
         * Returns 0 when the subtype is not the special literal or the module is not one of the
         * three codes; 0 is never a valid Android resource id.
         */
        override val titleRes: Int
            get() {
                var res = 0
                if ("Jumio" == subtype) {
                    when (module) {
                        202 -> res = R.string.jumio_assigned_to_user_title
                        203 -> res = R.string.jumio_assigned_to_user
                        204 -> res = R.string.jumio_assigned_to_user_
                    }
                }
                return res
            }

        /**
         * Stores the transaction; none of this class's getters read it.
         */
        override fun setTxn(txn: Transaction?) {
            transaction = txn
        }
    }

    /**
     * Generic descriptor whose labels derive from the app name of the transaction given through
     * setTxn.
     */
    class TypeDetails(
        private val context: Context,
        private val module: Int
    ) : ItemEditor {

        private var transaction: Transaction? = null

        /**
         * Without a stored transaction, or when its app name is null, this falls back to the
         * generic Transaction string. setTxn must therefore run before this is read for the app
         * name to appear.
         */
        override val typeName: String
            get() {
                val txn = getTransaction()
                if (txn != null) {
                    val txnName = txn.appName
                    if (txnName != null) return txnName
                }
                return context.getString(R.string.Transaction)
            }

        /**
         * The label, review and edit strings all reuse typeName, so they share its fallback.
         */
        override val label: String
            get() = typeName
        /**
         * Generic subtypes have no new or add-details label, and these return empty strings.
         */
        override val newLabel: String
            get() = ""
        override val reviewLabel: String
            get() = context.getString(R.string.review_type_details, typeName)
        override val editTitle: String
            get() = context.getString(R.string.edit_type, typeName)
        override val addDetailsLabel: String
            get() = ""

        /**
         * Maps the module to one of the three assigned-to-user title resources and returns 0 for
         * any other module.
         */
        override val titleRes: Int
            get() {
                var res = 0
                when (module) {
                    202 -> res = R.string.type_assigned_to_user_title
                    203 -> res = R.string.type_assigned_to_user
                    204 -> res = R.string.type_assigned_to_user_
                }
                return res
        }

        override fun setTxn(txn: Transaction?) {
            transaction = txn
        }

        /**
         * Exposes the stored transaction so typeName can read it; it stays null until setTxn is
         * called.
         */
        fun getTransaction(): Transaction? {
            return transaction
        }
    }

    /**
     * Both properties return the same drawable resource id rather than a count.
     */
    private class JumioIcons : BadgeInfo {
        override val badgeCount: Int
            get() = R.drawable.ic_action_type_jumio
        override val maxBadgeCount: Int
            get() = R.drawable.ic_action_type_jumio
    }

    /**
     * Both properties return the default integration drawable id.
     */
    private class DefaultIcons : BadgeInfo {
        override val badgeCount: Int
            get() = R.drawable.ic_default_integration_app
        override val maxBadgeCount: Int
            get() = R.drawable.ic_default_integration_app
    }


    /**
     * Each factory instance creates these lazily on first lookup and then returns the same object
     * every time.
     */
    private val jumioIcons: BadgeInfo by lazy { JumioIcons() }
    val defaultIcons: BadgeInfo by lazy { DefaultIcons() }

    /**
     * Exact, case-sensitive match: only the special literal gets its own icons, and null or any
     * other subtype gets the defaults.
     */
    override fun getTypeIcons(subtype: String?): BadgeInfo {
        return when (subtype) {
            "Jumio" -> jumioIcons
            else -> defaultIcons
        }
    }


    companion object {

        /**
         * A null transaction gives false, because the safe call yields null, which never equals
         * the literal.
         */
        @JvmStatic
        fun isIntegration(txn: Transaction?): Boolean {
            return txn?.subType == "Integration"
        }

        /**
         * Populate the imageView with the loaded icon
         */
        @JvmStatic
        fun loadIcon(context: Context, txn: Transaction, imageView: ImageView, iconType: IconType) {
            // The special subtype uses a local drawable and returns before any URL is built or any
            // network load starts.
            if(txn.subType == "Jumio"){
                imageView.setImageResource(BinderActionUtil.getTransactionIconRes(txn))
                return
            }

            // The logo URL is built from the current session host and the transaction's app id.
            val baseUrl = "https://" + SessionHolder.getInstance().getHost()
            var icon_url = baseUrl + "/integration/framework/v1/apps/" + txn.appId + "/logo"
            // Only ACTION_ICON loads anything; any other icon type leaves the image view
            // unchanged.
            when(iconType){
                IconType.ACTION_ICON -> {
                    // The fallback is the badgeCount of the icons returned for this subtype, used
                    // as a drawable resource id.
                    val defaultIcon =
                        TransactionTypeProvider.forCode(78).getTypeIcons(txn.subType).badgeCount
                    // Glide shows the fallback drawable while loading and again if the load fails.
                    Glide.with(context).load(icon_url).error(defaultIcon).placeholder(defaultIcon).into(imageView)
                }
                else -> {}
            }

        }
    }
}
