/*
 * Integrates Microsoft Teams as a meeting service on top of ZoomMeetComponent, driving connection
 * state through a TeamsViewModel scoped to the hosting activity. Account checks and user-info
 * loads update authInfo and authValid. isAvailable reports authValid, and that decides whether
 * setConnectionStatus shows the authorization error. showStartView registers the LiveData
 * observers that react to view-model results, and clear removes them. The context must be an
 * AppCompatActivity, or the casts throw ClassCastException.
 */
package app.meet.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatdata.Resource
import app.feed.model.MeetInfo
import app.meeting.connection.MeetComponent
import app.model.Board
import app.signing.model.ConnectionApi
import app.signing.model.TeamsUserInfoResp
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import ixlalia.IxlaLiaClient
import ixlalia.MSTeamViewModel as TeamsViewModel

abstract class MSTeamMeetComponent(
    context: Context,
    componentFrom: MeetComponent.MeetComponentFrom
) : ZoomMeetComponent(context, componentFrom) {

    /**
     * Teams user details from the latest successful auth check or user-info load. A failed check
     * resets it to null.
     */
    protected var authInfo: TeamsUserInfoResp.TeamsUser? = null

    /**
     * Comes from the activity's ViewModelProvider, so components hosted in the same activity share
     * one view model and its result streams.
     */
    protected val meetViewModel: TeamsViewModel = ViewModelProvider(context as AppCompatActivity)[TeamsViewModel::class.java]

    // True when the connected account has the "teamsForBusiness" feature
    protected var authValid = true

    override fun getTitle(): String? = OAuthViewModel.SERVICE_MS_TEAMS

    override fun getHint(): String = context.getString(R.string.MS_Teams)

    override fun getSubtitle(): String = "SERVICE_MSTEAM"

    override fun setEditable(editable: Boolean) {
    }

    /**
     * On success the account counts as connected even when authValid turns out false, so
     * availability is tracked apart from the connection. Both callbacks notify the caller and then
     * dismiss the progress HUD.
     */
    override fun connectAccount(userId: String, authId: String, onSuccess: ((MeetComponent) -> Unit)?, onFailure: ((MeetComponent, String?, String?) -> Unit)?) {
        meetViewModel.checkAuthIDValid(userId, authId, { userInfo ->
            Log.d(TAG, "checkAuthValid COMPLETED")
            isConnected = true
            authInfo = userInfo?.data
            // Example: a provider list of skypeForConsumer, or a null list, gives false; a list
            // containing teamsForBusiness gives true.
            authValid = authInfo?.allowedOnlineMeetingProviders?.contains("teamsForBusiness") == true
            onSuccess?.invoke(this)
            ProgressHudManager.dismiss()
        }, { error, message ->
            Log.d(TAG, "checkAuthValid FAILED")
            isConnected = false
            authInfo = null
            onFailure?.invoke(this, error, message)
            ProgressHudManager.dismiss()
        })
    }

    /**
     * Token retrieval runs in the activity's lifecycleScope, and a null title is passed as an
     * empty string.
     */
    override fun queryAccountToken(onSuccess: ((ConnectionApi.AccountToken?) -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        IxlaLiaClient.requestAccessToken(
            (context as AppCompatActivity).lifecycleScope,
            title.orEmpty(), onSuccess,
            onFailure
        )
    }

    override fun updateConnectedUi() {
        // The answer arrives on userInfoResult, where the observer set in showStartView turns it
        // into authInfo, authValid and the connection status.
        meetViewModel.getUserInfo(accountType)
    }

    override fun isAvailable(): Boolean = authValid

    /**
     * Detaches the activity from all five result streams after the base cleanup, so later
     * view-model emissions no longer reach this component.
     */
    override fun clear() {
        super.clear()
        meetViewModel.userInfoResult.removeObservers(context as AppCompatActivity)
        meetViewModel.authValidResult.removeObservers(context as AppCompatActivity)
        meetViewModel.scheduleResult.removeObservers(context as AppCompatActivity)
        meetViewModel.updateResult.removeObservers(context as AppCompatActivity)
        meetViewModel.deleteResult.removeObservers(context as AppCompatActivity)
    }

    override fun release() {
        // Each call adds another observer on authValidResult, so repeated calls stack duplicate
        // handlers.
        meetViewModel.authValidResult.observe((context as AppCompatActivity)) {
            // COMPLETED hides the alert and error views; every other non-requesting status only
            // dismisses the spinner.
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.showSpinner(context)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    alertView?.isVisible = false
                    errorLayout?.isVisible = false
                    ProgressHudManager.dismiss()
                }
                else -> {
                    ProgressHudManager.dismiss()
                }
            }
        }
        // The account prefers the bound one and falls back to the user info from the last
        // successful check.
        meetViewModel.disconnect(accountType?.authId ?: authInfo?.authId)
    }

    override fun setConnectionStatus(success: Boolean) {
        super.setConnectionStatus(success)
        // Availability is re-evaluated only on success; on failure the error layout keeps its
        // current visibility.
        if (success) {
            if (isAvailable()) {
                errorLayout?.isVisible = false
            } else {
                errorLayout?.isVisible = true
                // Example: a connected account without teamsForBusiness shows the not-authorized
                // message filled with its login account.
                errorMessageView?.text = context.getString(R.string.The_account_is_not_authorized_to_schedule_Microsoft_Teams_meetings, accountType?.loginAccount)
            }
        }
    }

    override fun initOptionsView(container: ViewGroup, clickListener: View.OnClickListener?) {
        TODO("No options for offline meet")
    }

    /**
     * Reports false for every meeting and board.
     */
    override fun isValidForBinder(meetInfo: MeetInfo, binderObject: Board): Boolean = false

    override fun saveOptions(meetInfo: MeetInfo) {
        // Stores the subtitle SERVICE_MSTEAM as the service type and always turns the waiting room
        // off.
        meetInfo.serviceType = subtitle
        meetInfo.isWaitingRoomEnabled = false
    }

    /**
     * Returns a fresh MeetInfo and ignores the passed one.
     */
    override fun buildMeetInfo(meetInfo: MeetInfo): MeetInfo = MeetInfo()

    override fun showStartView(container: ViewGroup, clickListener: MeetComponent.ServiceListener?) {
        // Like the observer in release, each call adds another observer; clear is what removes
        // them.
        meetViewModel.authValidResult.observe((context as AppCompatActivity)) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.showSpinner(context)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    // A completed auth check reconnects with false and hides the error layout.
                    connect(false)
                    errorLayout?.isVisible = false
                    ProgressHudManager.dismiss()
                }
                else -> {
                    ProgressHudManager.dismiss()
                }
            }
        }
        meetViewModel.userInfoResult.observe((context as AppCompatActivity)) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    isLoading = true
                }
                Resource.ResourceStatus.COMPLETED -> {
                    authInfo = it.data?.data
                    // Same rule as in connectAccount, so both paths compute availability
                    // identically.
                    authValid = authInfo?.allowedOnlineMeetingProviders?.contains("teamsForBusiness") == true
                    // Runs after authValid is updated, so setConnectionStatus sees the fresh value
                    // when choosing to show or hide the error.
                    setConnectionStatus(true)
                    isLoading = false
                }
                else -> {
                    isLoading = false
                    // A failed or other status marks the connection as failed and leaves authInfo
                    // and authValid as they were.
                    setConnectionStatus(false)
                }
            }
        }
        super.showStartView(container, clickListener)
        // Replaces the label and icon set by the base view, so it must follow super.showStartView.
        meetTypeView?.text = this.context.getString(R.string.MS_Teams)
        meetTypeIcon?.setImageResource(R.drawable.ic_ms_team_meeting)
    }

    override fun showContent(container: ViewGroup, clickListener: View.OnClickListener?) {
    }

    override fun showDetail(container: ViewGroup) {
    }

    companion object {
        private const val TAG = "MSTeamMeetBaseComponent"
    }
}
