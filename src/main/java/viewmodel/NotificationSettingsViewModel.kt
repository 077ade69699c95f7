/*
 * Keeps the notification settings screen's edits and compares them with the profile's values when
 * the view model was built. save() sends the changes in a fixed order: the board notification
 * level first, then the reminder flag. Each request goes only if its value differs from the
 * starting one. saveResult reports REQUESTING, then COMPLETED when the chain ends. At the first
 * error it reports FAILED with the server's code and message, and that error ends the chain.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.chatdata.Resource

/**
 * The signed-in user's notification settings (NotificationSettingsActivity): the board
 * notification level (0 all, 10 mentions only, 20 nothing) and the workspace task reminder.
 * save() sends only what changed since the screen opened.
 */
class NotificationSettingsViewModel : ViewModel() {

    private val profile = MyProfileInteractorImpl.getInstance()
    /**
     * These are read once, at construction. saveEnabled and both save steps compare against them,
     * and nothing here updates them after a successful save.
     */
    private val initialType: Int = profile.permissions.boardNotificationLevel
    private val initialReminder: Boolean = profile.permissions.isReminderEnabled

    val saveResult = MutableLiveData<Resource<Void>>()

    var notificationType: Int = initialType

    var workspaceReminder: Boolean = initialReminder

    val saveEnabled: Boolean
        get() = notificationType != initialType || workspaceReminder != initialReminder

    fun save() {
        // This uses value rather than postValue, so save() must run on the main thread; observers
        // see REQUESTING at once.
        saveResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        saveType()
    }

    private fun saveType() {
        // If the level is unchanged, the reminder step runs directly. For example, keeping level
        // 10 and turning the reminder on sends one request.
        if (notificationType == initialType) {
            saveReminder()
            return
        }
        profile.setBinderNotificationLevel(notificationType, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                saveReminder()
            }

            // A failed level request ends the chain here, so a reminder change is not sent.
            override fun onError(errorCode: Int, message: String?) {
                saveResult.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    private fun saveReminder() {
        if (workspaceReminder == initialReminder) {
            saveResult.postValue(Resource(Resource.ResourceStatus.COMPLETED))
            return
        }
        // The server flag is "turn off board action reminder".
        profile.setWorkspaceReminderOff(!workspaceReminder, object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                saveResult.postValue(Resource(Resource.ResourceStatus.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                saveResult.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }
}
