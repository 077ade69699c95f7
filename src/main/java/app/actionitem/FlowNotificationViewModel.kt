/*
 * Tracks whether the user has notifications that should raise a pending indicator, and exposes the
 * result as an ObservableBoolean for data binding. The view model registers itself as a repository
 * listener on the shared user notification manager when created and unregisters in onCleared.
 * Loaded and created notifications pass through NotificationFilter before they enter a local list,
 * and deleted ones are removed from it. After each callback, refreshState recomputes the flag from
 * that list and the session's last notification access time.
 */
package app.actionitem

import android.app.Application
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.AndroidViewModel
import app.binder.SessionManager
import app.collab.MepCoreManager
import app.collab.RepositoryListener
import app.collab.UserNotificationManager
import app.model.UserNotification

class FlowNotificationViewModel(application: Application) :
    AndroidViewModel(application), RepositoryListener<UserNotification> {
    /**
     * Read once from the MepCoreManager singleton; the same instance is used both to add and to
     * remove this listener.
     */
    private val notificationManager: UserNotificationManager =
        MepCoreManager.getInstance().userNotificationManager

    /**
     * Holds only notifications accepted by NotificationFilter. Duplicates are not checked, so a
     * notification delivered twice is stored twice.
     */
    private val notifications: MutableList<UserNotification> = ArrayList()

    private val _hasPending: ObservableBoolean = ObservableBoolean()

    init {
        notificationManager.addListener(this)
    }

    /**
     * Sets the flag to true as soon as any stored notification is at least as new as the access
     * time. For example, with access time 100 and created times 50 then 120, the first sets false
     * and the second sets true and returns. An empty list gives false.
     */
    private fun refreshState() {

        if (notifications.isEmpty()) {
            _hasPending.set(false);
            return
        }
        val startTime = SessionManager.getInstance().permissions.notificationAccessedTime
        for (notification in notifications) {
            // The comparison uses >=, so a notification created exactly at the access time counts
            // as pending.
            if (notification.createdTime >= startTime) {
                _hasPending.set(true)
                return
            } else {
                _hasPending.set(false)
                continue
            }
        }


    }

    override fun onItemsUpdated(objects: Collection<UserNotification>?) {
        // The list is left unchanged here; only the flag is recomputed against the current access
        // time.
        refreshState()
    }

    override fun onItemsLoaded(objects: Collection<UserNotification>?) {
        objects?.let {
            // A null collection adds nothing, but the flag is still refreshed.
            this.notifications.addAll(objects.filter(NotificationFilter::accepts))
        }
        refreshState()
    }

    fun getHasPending(): ObservableBoolean {
        return _hasPending
    }

    override fun onItemsCreated(objects: Collection<UserNotification>?) {
        objects?.let {
            this.notifications.addAll(objects.filter(NotificationFilter::accepts))
        }
        refreshState()
    }

    override fun onItemsDeleted(objects: Collection<UserNotification>?) {
        objects?.let {
            // Entries are removed by equality without filtering, so deleting a notification that
            // was never stored changes nothing.
            this.notifications.removeAll(objects)
        }
        refreshState()
    }

    override fun onCleared() {
        super.onCleared()
        // Unregistering stops the manager from calling back into a cleared view model.
        notificationManager.removeListener(this)
    }

    /**
     * Decides which notifications count toward the pending indicator.
     */
    companion object NotificationFilter {
        fun accepts(ntf: UserNotification): Boolean {
            // Service requests are rejected before the key is checked.
            if (ntf.isServiceRequest) {
                return false
            }
            // Only the listed keys are accepted; any other key, including an unknown one, falls to
            // else and returns false.
            when (ntf.locKey) {
                "GIM",
                "MBM",
                "SAM",
                "SHM",
                "BARM",
                "GAMM",
                "GMGM",
                "MTOM",
                "SADM",
                "SBDM",
                "SDAM",
                "SPRM",
                "TADM",
                "TASM",
                "TBDM",
                "TDAM",
                "TPRM",
                "TRAM",
                "TREM",
                "TRPM",
                "BIRMM",
                "BORMM",
                "TRADM",
                "TRBDM",
                "TRPRM",
                "TRROM",
                "UCAIM",
                "UCASM",
                -> return true

                "BTOM" -> {
                    val isWorkflowBinder = !ntf.isContentLibrary && !ntf.isWorkflowTemplateFolder
                    // Accepted only outside content libraries and workflow template folders, and
                    // only when boardType is empty or "BOARD_TYPE_WORKFLOW". Any other board type
                    // returns false.
                    return isWorkflowBinder && (ntf.boardType.isEmpty()
                            || "BOARD_TYPE_WORKFLOW" == ntf.boardType)
                }

                else -> return false
            }
        }
    }
}
