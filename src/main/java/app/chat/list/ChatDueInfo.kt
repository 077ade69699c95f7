/*
 * Sorts a chat's board binder into numeric status codes and flags that the is... predicates read.
 * The factory methods are the only code that fills the two private status holders, so a directly
 * built instance answers false to every predicate and null from getBinderStatus. Binders that are
 * not user boards come back with both holders null as well. An active workflow (status 10) sets a
 * binder due code and may set an action due code. A completed workflow (status 20) sets code 50
 * and flags for how recently it was completed. Any other workflow status leaves only the new flag.
 */
package app.chat.list

import android.text.format.DateUtils
import app.image.DateFormatUtils
import app.model.UserBinder
import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * now keeps the reference time given to the factory; every day count in the helpers is taken
 * against that same value.
 */
class ChatDueInfo(val now: Long) {
    companion object Factory {
        @JvmStatic
        fun fromChat(chatWrapper: ChatWrapper, now: Long) : ChatDueInfo {
            val userBinder = chatWrapper.userBinder()
            // The chat's timestamp is passed in as the action due date, so the action code depends
            // on where that timestamp falls relative to now.
            return fromUserBinder(userBinder, chatWrapper.timestamp, now)
        }

        @JvmStatic
        fun fromUserBinder(userBinder: UserBinder, actionDueDate: Long, now: Long) : ChatDueInfo {
            val info = ChatDueInfo(now)

            // Non-board binders return here with both holders null, so every predicate reports
            // false.
            if (!userBinder.isUserBoard) {
                return info
            }

            val dueInfo = WorkspaceStatus()
            info.dueInfo = dueInfo
            val actionStatus = ActionStatus()
            info.actionStatus = actionStatus
            // It's NEW if created within 24 hours.
            dueInfo.let {
                // A createdTime later than now gives a negative difference, so it also counts as
                // new.
                if (now - userBinder.boardBinder.createdTime <= DateUtils.DAY_IN_MILLIS) {
                    it.isNew = true
                }
            }

            // With no workflow, or a status other than 10 or 20, the holders stay attached but
            // only isNew can have been set.
            userBinder.workflow?.let{ marketBinderWorkflow ->
                when(marketBinderWorkflow.getStatus()) {
                    10 -> {
                        // Active workflow: check if any action item that is due today or overdue
                        applyBinderDue(dueInfo, userBinder.boardBinder.dueDate, now)
                        applyActionDue(actionStatus, actionDueDate, now)
                    }
                    20 -> {
                        // Completed workflow
                        applyCompletedStatus(dueInfo, marketBinderWorkflow.getCompletedTime(), now)
                    }
                    else -> {
                        // Nothing
                    }
                }
            }

            return info
        }

        private fun applyCompletedStatus(dueStatus: WorkspaceStatus, completedTime: Long, now: Long) {
            // Since days < 7 implies days < 30, last7Days is never set without last30Days. For
            // example, completion 3 days ago sets both flags, 10 days sets only last30Days, and 45
            // days sets neither.
            dueStatus.value = 50
            val completedCategory = CompletedCategory()
            dueStatus.completedCategory = completedCategory
            val days = DateFormatUtils.daysBetween(completedTime, now)
            if (days < 7) {
                completedCategory.last7Days = true
            }
            if (days < 30) {
                completedCategory.last30Days = true
            }
        }

        private fun applyActionDue(actionStatus: ActionStatus, actionDueDate: Long, now: Long) {
            // Zero or negative means there is no action due date, and the action value is left
            // untouched.
            if (actionDueDate <= 0L) {
                return
            }

            // Arguments run (due, now). A count of 0 writes 110, read by isActionDueToday. A
            // positive count writes 120, read by isActionOverdue. A negative count writes nothing.
            val days = DateFormatUtils.daysBetween(actionDueDate, now)
            if (days == 0) {
                actionStatus.value = 110
            } else if (days > 0L) {
                actionStatus.value = 120
            }
        }

        private fun applyBinderDue(dueStatus: WorkspaceStatus, binderDueDate: Long, now: Long) {
            // A missing binder due date counts as in progress (40) but gets no InProgressCategory,
            // so every isDueIn... and isDueTomorrow check stays false.
            if (binderDueDate <= 0L) {
                dueStatus.value = 40
                return
            }

            // Arguments run (now, due), the reverse of applyActionDue. Negative gives 30
            // (overdue), zero gives 20, and positive gives 40 with window flags. For example, 1
            // day sets all three flags, 5 days sets the 7-day and 30-day flags, 20 days sets only
            // the 30-day flag, and 45 days sets none but stays 40.
            val days = DateFormatUtils.daysBetween(now, binderDueDate)
            if (days < 0L) {
                dueStatus.value = 30
            } else if (days == 0) {
                dueStatus.value = 20
            } else {
                dueStatus.value = 40
                var inProgressCategory = InProgressCategory()
                dueStatus.inProgressCategory = inProgressCategory
                if (days == 1) {
                    inProgressCategory.dueTomorrow = true
                }
                if (days <= 7L) {
                    inProgressCategory.dueIn7Days = true
                }
                if (days <= 30L) {
                    inProgressCategory.dueIn30Days = true
                }
            }
        }
    }

    /**
     * Both holders stay null unless fromUserBinder saw a board binder, and the null-safe reads
     * below turn that into false.
     */
    private var dueInfo: WorkspaceStatus? = null
    private var actionStatus: ActionStatus? = null

    fun isCompletedInLast30Days() : Boolean { return dueInfo?.completedCategory?.last30Days ?: false }
    fun isCompletedInLast7Days() : Boolean { return dueInfo?.completedCategory?.last7Days ?: false }
    fun isDueIn30Days() : Boolean { return dueInfo?.inProgressCategory?.dueIn30Days ?: false }
    fun isDueIn7Days() : Boolean { return dueInfo?.inProgressCategory?.dueIn7Days ?: false }
    fun isDueTomorrow() : Boolean { return dueInfo?.inProgressCategory?.dueTomorrow ?: false }
    fun isActionDueToday() : Boolean { return actionStatus?.value == 110 }
    fun isActionOverdue() : Boolean { return actionStatus?.value == 120 }
    fun isBinderCompleted() : Boolean { return dueInfo?.value == 50 }
    fun isBinderDueToday() : Boolean { return dueInfo?.value == 20 }
    fun isBinderInProgress() : Boolean { return dueInfo?.value == 40 }
    fun isBinderNew() : Boolean { return dueInfo?.isNew ?: false }
    fun isBinderOverdue() : Boolean { return dueInfo?.value == 30 }
    /**
     * Gives null for non-board binders. Otherwise it returns the code the apply helpers last
     * wrote, or WorkspaceStatus's initial value when neither helper ran.
     */
    fun getBinderStatus() : Int? { return dueInfo?.value }

    // The timeline filter chips ask by these names.
    fun isInLast7Days() : Boolean = isCompletedInLast7Days()
    fun isInLast30Days() : Boolean = isCompletedInLast30Days()
    fun isNew() : Boolean = isBinderNew()
    fun isDueToday() : Boolean = isBinderDueToday()
    fun isOverdue() : Boolean = isBinderOverdue()
    fun isInProgress() : Boolean = isBinderInProgress()
    fun isCompleted() : Boolean = isBinderCompleted()
}
