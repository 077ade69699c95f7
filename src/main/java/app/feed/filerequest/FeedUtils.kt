/*
 * Extension helpers on Feed2 give the actor name, the first step and the first action log. A
 * lazily created, shared transaction icon set completes them. FeedUtils repeats two of these as
 * static members.
 */
package app.feed.filerequest

import app.collab.MepCoreManager
import app.image.ActivityTextFormatter
import app.model.Feed2
import app.model.Transaction
import com.belrazo.mepsdk.R

private val actionIcons: BadgeInfo by lazy { TransactionIcons() }

val Feed2.actorName: String
    get() {
        // For an active actor on a server board, the current user's display name comes from the
        // core user manager. Other actors use actor2.name. Every other case falls back to the
        // formatter's full name.
        return if (actor2.isActive && userboard.isServerBoard) {
            if (actor2.isCurrentUser)
                MepCoreManager.getInstance().userManager.currentUser.displayName
            else actor2.name
        } else ActivityTextFormatter.getActorFullName(this)
    }

fun getIcons(): BadgeInfo = actionIcons

val Feed2.firstStep: Transaction.Step?
    get() = activitySteps?.firstOrNull()

val Feed2.actionLog: Transaction.ActionLog?
    get() = transactionStepLogs?.firstOrNull()

private class TransactionIcons : BadgeInfo {
    override val badgeCount: Int get() = R.drawable.ic_action_type_transaction

    override val maxBadgeCount: Int get() = R.drawable.ic_pin_transaction_item
}

/**
 * The helpers above for callers that name the file's object.
 */
object FeedUtils {
    @JvmStatic
    fun getIcons(): BadgeInfo = actionIcons

    @JvmStatic
    fun getActorName(feed: Feed2): String = feed.actorName
}
