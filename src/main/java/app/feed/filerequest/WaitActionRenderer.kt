/*
 * Sets out how Wait-action text is built for feeds, notifications and transactions, along with the
 * type's badge and editor objects. Each builder takes a Context for string lookups and returns a
 * FeedText. The module argument of createTypeInfo defaults to 0.
 */
package app.feed.filerequest

import android.content.Context
import app.model.Feed2
import app.model.Transaction
import app.model.UserNotification

interface WaitActionRenderer {

    fun buildFeedSummaryItem(context: Context, feed: Feed2): FeedText
    fun buildFeedTaskItem(context: Context, feed: Feed2): FeedText
    fun buildFeedItem(context: Context, feed: Feed2): FeedText
    fun buildNotificationItem(context: Context, userNotification: UserNotification): FeedText
    fun buildBlankItem(context: Context, feed: Feed2, module: Int): FeedText
    fun buildActionItem(
        context: Context,
        feed: Feed2,
        action: Transaction.StepAction?,
        module: Int
    ): FeedText

    fun buildTxnItem(context: Context, txn: Transaction): FeedText
    fun createTypeInfo(context: Context, subtype: String?, module: Int = 0): ItemEditor
    fun getTypeIcons(subtype: String?): BadgeInfo
}
