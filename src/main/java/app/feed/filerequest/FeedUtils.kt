package app.feed.filerequest

import app.collab.MepCoreManager
import app.image.ActivityTextFormatter
import app.model.Feed2
import app.model.Transaction
import com.belrazo.mepsdk.R

private val actionIcons: BadgeInfo by lazy { TransactionIcons() }

val Feed2.actorName: String
    get() {
        // The current user's display name comes from the user manager only for an active actor on
        // a server board; otherwise the name is taken from the formatter.
        return if (actor.isActive && userboard.isServerBoard) {
            if (actor.isCurrentUser)
                MepCoreManager.instance.userManager.currentUser.displayName
            else actor.name
        } else ActivityTextFormatter.getActorFullName(this)
    }

fun getIcons(): BadgeInfo = actionIcons

/**
 * Null when there are no activity steps or the list is empty.
 */
val Feed2.firstStep: Transaction.Step?
    get() = activitySteps?.firstOrNull()

val Feed2.actionLog: Transaction.ActionLog?
    get() = transactionStepLogs?.firstOrNull()

private class TransactionIcons : BadgeInfo {
    override fun getBadgeCount(): Int = R.drawable.ic_action_type_transaction

    override fun getMaxBadgeCount(): Int = R.drawable.ic_pin_transaction_item
}
