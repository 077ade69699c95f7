/*
 * Builds the display text for PDF-form feed entries, transactions and push notifications by
 * picking localized string resources. Each feed builder switches on feed.feedType, leaves its
 * local string empty when no branch matches, and wraps the result in a private FeedText holder.
 * buildFeedItem passes module 204, buildFeedSummaryItem 203 and buildFeedTaskItem 202 to
 * ActivityTextFormatter.describeAssignments, and buildActionItem and PdfFormEditor.titleRes switch
 * on those same values. Compared with the meeting-request variant, the message builder also
 * handles workflow updates (1331) and reassignment (1400), and buildTxnItem has no preparation
 * branch.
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
import com.belrazo.mepsdk.R.drawable
import com.belrazo.mepsdk.R.string

/**
 * Holds no fields, so the output depends only on the arguments passed to each builder.
 */
class PdfFormMessages: WaitActionRenderer {
    @Suppress("DEPRECATION")
    override fun buildFeedItem(context: Context, feed: Feed2): FeedText {
        // Starts empty, so feed types with no branch, such as 1221, produce a FeedMessage with
        // empty text.
        var message = ""
        val actorName = if (feed.isSentFromMyself) context.getString(string.You) else feed.actorName
        when (feed.feedType) {
            1220 -> {
                message = ActivityTextFormatter.describeAssignments(feed, 204)
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                // A due date of today uses the fixed string; every other date goes through
                // formatRelativeDate with false as its second argument.
                message = if (DateTextFormatter.isToday(expirationDate)) {
                    context.getString(string.PDF_Form_due_today_)
                } else {
                    context.getString(string.PDF_Form_due_on_date_,
                        DateFormatUtils.formatRelativeDate(expirationDate, false))
                }
            }
            // A pending transaction always reports an edit. Otherwise assignment steps win over
            // completion: not pending, no steps and transactionStatus 30 gives the completed text,
            // while any other status leaves it empty.
            1222 -> {
                if (feed.isTransactionPending) {
                    message = context.getString(string.user_edited_this_PDF_Form, actorName)
                } else {
                    // A null activitySteps is treated like an empty list by the safe-call
                    // comparison.
                    if (feed.activitySteps?.isNotEmpty() == true) {
                        message = ActivityTextFormatter.describeAssignments(feed, 204)
                    } else if (feed.transactionStatus == 30) {
                        message = context.getString(string.PDF_Form_completed_)
                    }
                }
            }
            1232 -> {
                message = ActivityTextFormatter.describeAssignments(feed, 204)
            }
            1331 -> {
                // Only UPDATE_STEP and ADD_STEP produce text. Any other workflowUpdateAction,
                // including null, leaves the message empty.
                when (feed.workflowUpdateAction) {
                    "UPDATE_STEP" -> {
                        message = context.getString(string.user_edited_this_PDF_Form, actorName)
                    }
                    "ADD_STEP" -> {
                        message = context.getString(string.user_added_this_PDF_Form, actorName)
                    }
                }
            }
            1400 -> {
                val ownerName = ActivityTextFormatter.getOwnerDisplayName(context, feed)
                // The assignee name is resolved with the application from MEPClientInternal, not
                // with the context passed in, while the owner name uses the passed context.
                val assigneeName = ActivityTextFormatter.getAssigneeName(MEPClientInternal.getApplication(), feed)
                message = context.getString(string.user_assigned_this_PDF_Form_to_assignee, ownerName, assigneeName)
            }
        }
        return FeedMessage(message)
    }
    @Suppress("DEPRECATION")
    override fun buildFeedSummaryItem(context: Context, feed: Feed2): FeedText {
        var summary = ""
        // The same constant prefix is joined to the title in buildActionItem's 203 branch, so both
        // summaries carry it ahead of the title.
        val prefix = "~!@#@!~"
        val title = prefix + feed.transaction.title
        val actorName = if (feed.isSentFromMyself) context.getString(string.You) else feed.actorName
        // There is no 1227, 1331 or 1400 branch here, and a pending 1222 feed gives an empty
        // summary.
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
        // Holds the whole transaction; its title fills the title variants of the strings.
        val actionTitle = feed.transaction
        val actorName = if (feed.isSentFromMyself) context.getString(string.You) else feed.actorName
        when (feed.feedType) {
            1220 -> {
                action = ActivityTextFormatter.describeAssignments(feed, 202)
            }
            1222 -> {
                if (feed.isTransactionPending) {
                    action = context.getString(string.user_edited_this_PDF_Form, actorName)
                } else {
                    if (feed.activitySteps?.isNotEmpty() == true) {
                        action = ActivityTextFormatter.describeAssignments(feed, 202)
                    } else if (feed.transactionStatus == 30) {
                        action = context.getString(string.PDF_Form_completed_title, actionTitle.title)
                    }
                }
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                action = if (DateTextFormatter.isToday(expirationDate)) {
                    context.getString(string.PDF_Form_due_today_title, actionTitle.title)
                } else {
                    // The relative date is the first format argument and the title the second.
                    context.getString(string.PDF_Form_due_on_date_title,
                        DateFormatUtils.formatRelativeDate(expirationDate, false), actionTitle.title)
                }
            }
            1232 -> {
                action = ActivityTextFormatter.describeAssignments(feed, 202)
            }
            // Only this headline builder handles 1221; the message and summary builders leave it
            // empty.
            1221 -> {
                action = context.getString(string.Deleted_Transaction_PDF_Form, actorName)
            }
        }
        return FeedHeadline(action)
    }

    override fun buildNotificationItem(ctx: Context, userNotification: UserNotification): FeedText {
        return NotificationMessage(userNotification, ctx)
    }

    /**
     * Example: an expiryDate before tomorrow shows due-now. An expiryDate of 0 or less, or a later
     * date, shows assigned-to-you whatever the transaction's status.
     */
    override fun buildTxnItem(context: Context, txn: Transaction): FeedText {
        val message = if (txn.expiryDate > 0 && DateTextFormatter.isBeforeTomorrow(txn.expiryDate)) {
            context.getString(string.PDF_Form_due_now)
        } else {
            context.getString(string.PDF_Form_assigned_to_you)
        }
        return AssignedMessage(message)
    }

    /**
     * Always returns empty text, whatever the feed and module.
     */
    override fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText {
        return EmptyMessage()
    }

    /**
     * Chooses the text by module, not by feed type, and does not read action. Modules outside 202
     * to 204 give empty text.
     */
    override fun buildActionItem(ctx: Context, feed: Feed2, action: Transaction.StepAction?, module: Int): FeedText {
        var description = ""
        val actionTitle = feed.transaction
        val prefix = "~!@#@!~"
        val title = prefix + actionTitle.title
        val actorName = if (feed.isSentFromMyself) ctx.getString(string.You) else feed.actorName
        when (module) {
            204 -> {
                description = ctx.getString(string.user_submitted_this_PDF_Form, actorName)
            }
            202 -> {
                description = ctx.getString(string.user_submitted_a_PDF_Form_title, actorName, actionTitle.title)
            }
            203 -> {
                description = ctx.getString(string.user_submitted_action, actorName, title)
            }
        }
        return ActionMessage(description)
    }

    /**
     * The subtype is ignored, so all PDF forms share one icon set.
     */
    override fun getTypeIcons(subtype: String?): BadgeInfo {
        return PdfFormIcons()
    }

    override fun createTypeInfo(ctx: Context, subtype: String?, module: Int): ItemEditor {
        return PdfFormEditor(ctx, module)
    }

    /**
     * Both properties return the same drawable resource id.
     */
    private class PdfFormIcons : BadgeInfo {
        override val badgeCount: Int get() {
            return drawable.ic_action_type_pdf_form
        }

        override val maxBadgeCount: Int get() {
            return drawable.ic_action_type_pdf_form
        }
    }

    /**
     * These holders differ only by class; each exposes the string it was given.
     */
    private class FeedMessage(override val text: String) : FeedText
    private class ActionMessage(override val text: String) : FeedText
    private class FeedHeadline(override val text: String) : FeedText
    private class FeedSubtitle(override val text: String) : FeedText
    private class AssignedMessage(override val text: String) : FeedText
    private class EmptyMessage : FeedText {
        override val text: String = ""
    }

    /**
     * The text is computed on every read from the notification's locKey; unrecognised keys give
     * empty text.
     */
    private class NotificationMessage(
            private val item: UserNotification,
            private val context: Context
    ) : FeedText {
        override val text: String
            get() {
                return when (item.locKey) {
                    "TRAM" -> context.getString(string.PDF_Form_assigned_to_you)
                    "TREM" -> context.getString(string.PDF_Form_due_today)
                    "TRADM" -> {
                        // The overdue text embeds transactionExpirationDate formatted with
                        // formatMediumDate.
                        val dueDate = DateFormatUtils.formatMediumDate(item.transactionExpirationDate)
                        context.getString(string.PDF_Form_overdue, dueDate)
                    }
                    "TRBDM" -> context.getString(string.PDF_Form_due_soon)
                    else -> ""
                }
            }
    }

    /**
     * Supplies the editing-screen labels for PDF forms, reading each from the context when
     * accessed.
     */
    class PdfFormEditor(
            private val context: Context,
            private val module: Int
    ) : ItemEditor {
        /**
         * Set only through setTxn.
         */
        private var txn: Transaction? = null

        override val typeName: String get() {
            return context.getString(string.PDF_Form)
        }

        /**
         * Unlike the other labels, this one is a fixed empty string rather than a resource.
         */
        override val newLabel: String get() {
            return ""
        }

        override val label: String get() {
            return typeName
        }

        override val addDetailsLabel: String get() {
            return context.getString(string.add_PDF_form_details)
        }

        override val editTitle: String get() {
            return context.getString(string.edit_pdf_form)
        }

        /**
         * Any module other than 202, 203 or 204 maps to 0, which is never a valid Android resource
         * id.
         */
        override val titleRes: Int get() {
            return when (module) {
                204 -> string.PDF_Form_assigned_to_user_
                202 -> string.PDF_Form_assigned_to_user_title
                203 -> string.PDF_Form_assigned_to_user
                else -> 0
            }
        }

        override val reviewLabel: String get() {
            return context.getString(string.Review_PDF_form_details)
        }

        /**
         * Hands the binding to ItemEditor.ItemEditorBinder.bindTxn, passing this editor and the
         * transaction.
         */
        override fun withTxn(txn: Transaction?): ItemEditor {
            return ItemEditor.ItemEditorBinder.bindTxn(this, txn)
        }

        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }
    }
}
