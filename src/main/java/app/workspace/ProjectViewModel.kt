package app.workspace

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.MeetService
import app.collab.MepCoreManager
import app.controller.CallController
import app.core.ParcelableUser
import app.events3.Callback
import app.model.Board
import app.model.BoardUserGroup
import app.model.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import meet.call.CallStateManager
import parcel.ParcelUtils

/**
 * The workspace ("project") a BaseWorkspaceActivity shows, shared by the fragments of that screen
 * (ViewModelProvider(activity)). The projects are the user's active workspaces; the screen shows
 * one of them at a time. Meeting actions of the shown project end in a [Navigation] that the
 * activity performs.
 */
class ProjectViewModel : ViewModel() {

    /** A screen the activity opens for the shown project. */
    sealed class Navigation {
        /** The start-meet screen with the project and its members as invitees. */
        class CallNow(val args: Bundle) : Navigation()

        /** The call screen of a call that was started with the project's peer. */
        class AudioCall(val args: Bundle) : Navigation()

        /** The meeting scheduler for the project. */
        class ScheduleMeet(val project: UserBinder, val members: List<BoardUserGroup>?) : Navigation()
    }

    private val currentProject = MutableLiveData<UserBinder?>()
    private val navigation = MutableLiveData<Navigation?>()

    /** The login link that opened the screen, handed to the login page after a session ends. */
    var loginUri: Uri? = null

    /** The shown project, null while none is selected. */
    val project: UserBinder?
        get() = currentProject.value

    /** The board of the shown project (an empty board while none is selected). */
    val board: Board
        get() = getCurrentBoard() ?: Board()

    fun getCurrentProjectLiveData(): LiveData<UserBinder?> = currentProject

    fun getNavigation(): LiveData<Navigation?> = navigation

    fun getCurrentProject(): UserBinder? = currentProject.value

    fun getCurrentBoard(): Board? = currentProject.value?.boardBinder

    fun isSelectionEmpty(): Boolean = currentProject.value == null

    fun hasProjects(): Boolean = getProjects().isNotEmpty()

    /** Shows this project. */
    fun openProject(project: UserBinder) {
        Log.d(TAG, "openProject: {}", project.boardId)
        currentProject.value = project
    }

    /**
     * Shows the most recent of the user's projects that is not deleted, or none when there is no
     * such project.
     */
    fun pickNewProject() {
        val next = getProjects().firstOrNull { !it.isDeleted }
        Log.d(TAG, "pickNewProject: {}", next?.boardId)
        currentProject.value = next
    }

    /** The start-meet screen for the shown project, its members invited. */
    fun navigateToCallNow() {
        val project = currentProject.value ?: return
        val args = Bundle()
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(project)))
        navigation.value = Navigation.CallNow(args)
    }

    /**
     * Calls the one other member of the shown project. With no single peer (several members, or a
     * team among them) the start-meet screen opens instead, to pick whom to call.
     */
    fun startAudioCall(videoOn: Boolean) {
        val project = currentProject.value ?: return
        val peer = findPeer(project.boardBinder)
        if (peer == null) {
            navigateToCallNow()
            return
        }
        val options = MeetService.JoinOptions()
        options.meet = project
        options.videoOn = videoOn
        val user = ParcelableUser(peer)
        LiveMeetManager.getInstance().startAudioCall(null, user, options, object : Callback<CallController> {
            override fun onSuccess(result: CallController) {
                CallStateManager.getInstance().setCall(result)
                val args = Bundle()
                args.putParcelable("call_peer_user", user)
                navigation.value = Navigation.AudioCall(args)
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Log.e(TAG, "startAudioCall: errorCode={}, message={}", errCode, errMsg)
            }
        })
    }

    /** The meeting scheduler for the shown project, its members invited. */
    fun preScheduleMeet() {
        val project = currentProject.value ?: return
        navigation.value = Navigation.ScheduleMeet(project, project.boardBinder?.getUsers(true))
    }

    /** The activity has performed the navigation. */
    fun onNavigated() {
        navigation.value = null
    }

    private fun getProjects(): List<UserBinder> =
        MepCoreManager.getInstance().activityManager.activeBoards ?: emptyList()

    private fun findPeer(board: Board?): BoardUserGroup? {
        val members = board?.getUsers(true) ?: return null
        if (members.size != 2 || members.any { it.isOrgType }) {
            return null
        }
        return members.firstOrNull { !it.isMyself2 }
    }

    companion object {
        private const val TAG = "ProjectViewModel"
    }
}
