/*
 * Provides the Zoom meeting component: it fills the Zoom link section of the detail view and sends
 * schedule, update and cancel requests through the inherited view model. Each request follows one
 * pattern: check loading and connection state, register a guarded observer on the matching
 * LiveData result, then start the request, so spinner, success callback and error display follow
 * the result's status. scheduleWithPeer chains two steps: schedule creates the Zoom meeting and
 * fills MeetInfo, then scheduleMeetFlow runs on ScheduleMeetViewModel, and its completed result
 * opens Zoom and finishes the activity. The context is cast to AppCompatActivity throughout.
 */
package app.meet.component

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatdata.Resource
import app.common.MeetUtil
import app.feed.model.MeetInfo
import app.meeting.connection.MeetComponent
import app.model.Board
import app.model.User
import app.model.UserBinder
import app.util.NativeLogger
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import flow.Invitees
import kotlinx.coroutines.launch

/**
 * Extends ZoomMeetComponent2; the overrides read the accountType, isLoading, isConnected,
 * viewModel, authSettings and detail-view members that this class uses without declaring them.
 */
class ZoomMeetComponent3(context: Context, componentFrom: MeetComponent.MeetComponentFrom) :
    ZoomMeetComponent2(context, componentFrom) {

    /**
     * These view references stay null until showContent runs. Every write to them uses safe calls,
     * so earlier updates are silently skipped.
     */
    private var rootView: View? = null
    private var urlTitleView: TextView? = null
    private var urlLinkView: TextView? = null
    private var shareLinkView: ImageView? = null
    /**
     * Obtained from the activity's ViewModelProvider, so components in the same activity share one
     * instance. A context that is not an AppCompatActivity throws ClassCastException here, at
     * construction.
     */
    private val scheduleMeetViewModel =
        ViewModelProvider(context as AppCompatActivity).get(ScheduleMeetViewModel::class.java)

    /**
     * Posts the Zoom join URL to the workspace identified by originalBoardId, logging the id
     * first.
     */
    private fun sendInvitationLinkToWorkspace(
        originalBoardId: String,
        joinUrl: String
    ) {
        NativeLogger.logInfo("ZMMeetComponent", "sendInvitationLinkToWorkspace: originalBoardId=$originalBoardId")
        MeetUtil.sendZoomInvitationToWorkspace(context, originalBoardId, joinUrl, null)
    }

    /**
     * Shows the binder's vendor join URL and also stores it in the share icon's tag.
     */
    private fun setMeetLink(meet: UserBinder) {
        NativeLogger.logInfo("ZMMeetComponent", "setMeetLink:")
        val meetLink = meet.vendorJoinMeetUrl
        urlLinkView?.text = meetLink
        shareLinkView?.tag = meetLink
    }

    /**
     * Creates a Zoom meeting through viewModel.scheduleMeet and, on completion, copies the
     * meeting's details into meetInfo before calling onSuccess.
     */
    override fun schedule(
        meetInfo: MeetInfo,
        invitees: Invitees?,
        originalBoardId: String?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        // Without a connected Zoom account nothing happens, and neither callback is called.
        if (accountType == null) {
            return
        }
        // Order matters: an account still loading shows the loading dialog, a disconnected one
        // prompts to connect, and only otherwise is a meeting created.
        if (isLoading) {
            showLoadingDialog()
        } else if (!isConnected) {
            showConnectPrompt()
        } else {
            val holder = viewModel.scheduleResult
            // LiveData hands its current value to a new observer at once. Remembering that value
            // by identity lets the observer skip a leftover result from an earlier request.
            val staleResult = holder.value
            // Set on the first status other than REQUESTING; any emission after that, including
            // results of later requests, is ignored.
            var handled = false
            context.let {
                holder.observe(it as AppCompatActivity, FunctionObserver{ resource ->
                    if (handled || resource === staleResult) return@FunctionObserver
                    if (resource.status != Resource.ResourceStatus.REQUESTING) handled = true
                    when(resource.status) {
                        Resource.ResourceStatus.REQUESTING -> {
                            ProgressHudManager.showSpinner(context)
                        }
                        Resource.ResourceStatus.COMPLETED -> {
                            // Zoom's results are kept in reused MeetInfo fields: the start URL in
                            // joinUrl, the join URL in callInNumber, the meeting id in ixvaLorCode
                            // and authId in recordingUrl. Missing values become empty strings,
                            // except recordingUrl.
                            meetInfo.serviceType = "SERVICE_ZOOM"
                            val zoomMeetDto = resource.data?.data
                            meetInfo.joinUrl = zoomMeetDto?.startUrl ?: ""
                            meetInfo.callInNumber = zoomMeetDto?.joinUrl ?: ""
                            meetInfo.ixvaLorCode = zoomMeetDto?.meetingId ?: ""
                            meetInfo.recordingUrl = authSettings?.authId
                            // The success branch does not dismiss the spinner. In
                            // scheduleWithPeer, the second step's result dismisses it.
                            onSuccess?.invoke()
                        }
                        else -> {
                            ProgressHudManager.dismiss2()
                            // Any status other than REQUESTING or COMPLETED hides the spinner and
                            // shows the connect-failed message.
                            showConnectFailed()
                        }
                    }
                })
            }
            // The request starts only after observing, so none of its emissions arrive before the
            // observer is in place.
            viewModel.scheduleMeet(meetInfo, accountType, invitees)
        }
    }

    /**
     * Runs in the activity's lifecycleScope. It registers the meetResult observer and then calls
     * schedule, and only schedule's onSuccess starts scheduleMeetFlow. The board id is withheld
     * from schedule and passed to scheduleMeetFlow and to the invitation step instead.
     */
    override fun scheduleWithPeer(
        meetInfo: MeetInfo,
        invitees: Invitees?,
        meet: UserBinder?,
        originalBoardId: String?,
        peerUser: User?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        (context as AppCompatActivity).lifecycleScope.launch {
            // Applies the same stale-value and handled guard as schedule, this time to meetResult.
            val staleResult = scheduleMeetViewModel.meetResult.value
            var handled = false
            scheduleMeetViewModel.meetResult.observe(context as AppCompatActivity, FunctionObserver {
                if (handled || it === staleResult) return@FunctionObserver
                if (it.status != Resource.ResourceStatus.REQUESTING) handled = true
                if (it.status == Resource.ResourceStatus.REQUESTING) {
                    ProgressHudManager.showSpinner(context)
                } else if (it.status == Resource.ResourceStatus.COMPLETED) {
                    // The invitation is sent only when a board id was given; a null or empty id
                    // skips it.
                    if (!originalBoardId.isNullOrEmpty()) {
                        sendInvitationLinkToWorkspace(
                            originalBoardId, it.data!!.vendorJoinMeetUrl ?: ""
                        )
                    }
                    // Opens Zoom with the host start URL, closes the current activity, and only
                    // then dismisses the spinner.
                    UIDeviceHelper.openZoomUrl(context, it.data!!.vendorStartMeetUrl ?: "", false)
                    (context as AppCompatActivity).finish()
                    ProgressHudManager.dismiss2()
                } else {
                    ProgressHudManager.dismiss2()
                    showConnectFailed()
                }

            })
            // If schedule returns early because there is no account, it is loading or it is not
            // connected, onSuccess never runs and scheduleMeetFlow is never started.
            schedule(meetInfo, invitees, originalBoardId = null, onSuccess = {
                scheduleMeetViewModel.scheduleMeetFlow(meetInfo, invitees, meet, originalBoardId)
            }, onFailure = null)
        }
    }

    /**
     * Refreshes the base detail fields first, then the Zoom link section.
     */
    override fun updateDetailView(meet: UserBinder) {
        super.updateDetailView(meet)
        setMeetLink(meet)
    }

    /**
     * Updates an existing Zoom meeting through viewModel.updateResult and updateMeet, using the
     * same guarded observer as schedule.
     */
    override fun createMeet(
        meetInfo: MeetInfo,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?
    ) {
        if (isLoading) {
            showLoadingDialog()
        } else if (!isConnected) {
            showConnectPrompt()
        } else {
            val holder = viewModel.updateResult
            val staleResult = holder.value
            var handled = false
            context.let {
                holder.observe(it as AppCompatActivity, FunctionObserver{ resource ->
                    if (handled || resource === staleResult) return@FunctionObserver
                    if (resource.status != Resource.ResourceStatus.REQUESTING) handled = true
                    when(resource.status) {
                        Resource.ResourceStatus.REQUESTING -> {
                            ProgressHudManager.showSpinner(context)
                        }
                        Resource.ResourceStatus.COMPLETED -> {
                            onSuccess?.invoke()
                            ProgressHudManager.dismiss2()
                        }
                        else -> {
                            ProgressHudManager.dismiss2()
                            // A Zoom not-found error is not shown as a connection failure. It
                            // reveals meetingNotFoundView instead, and onSuccess is not called.
                            if (TextUtils.equals(resource.message, "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND")){
                                meetingNotFoundView?.visibility = View.VISIBLE
                            } else {
                                showConnectFailed()
                            }
                        }
                    }
                })
            }
            viewModel.updateMeet(meetInfo, accountType)
        }
    }

    override fun setEditable(editable: Boolean) {
        NativeLogger.logInfo("ZMMeetComponent", "updateViewsEnable: editable = $editable")
        this.editable = editable
        topicView?.isEnabled = editable
        descView?.isEnabled = editable
        startTimeView?.isEnabled = editable
        // Scheduling through Zoom also needs a connected account, not just edit rights.
        scheduleAuthZoom?.isEnabled = editable && isConnected
        addAttendeeView?.isEnabled = editable
    }

    /**
     * Deletes the Zoom meeting by meetId through viewModel.deleteResult and deleteMeet, using the
     * same guarded observer as schedule.
     */
    override fun cancelMeet(meetId: String, onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?) {
        if (isLoading) {
            showLoadingDialog()
        } else if (!isConnected) {
            showConnectPrompt()
        } else {
            val holder = viewModel.deleteResult
            val staleResult = holder.value
            var handled = false
            context.let {
                holder.observe(it as AppCompatActivity, FunctionObserver{ resource ->
                    if (handled || resource === staleResult) return@FunctionObserver
                    if (resource.status != Resource.ResourceStatus.REQUESTING) handled = true
                    when(resource.status) {
                        Resource.ResourceStatus.REQUESTING -> {
                            ProgressHudManager.showSpinner(context)
                        }
                        Resource.ResourceStatus.COMPLETED -> {
                            onSuccess?.invoke()
                            ProgressHudManager.dismiss2()
                        }
                        else -> {
                            ProgressHudManager.dismiss2()
                            // A meeting that Zoom reports as not found counts as cancelled, so
                            // onSuccess runs just as it does for COMPLETED.
                            if (TextUtils.equals(resource.message, "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND")){
                                onSuccess?.invoke()
                            } else {
                                showConnectFailed()
                            }
                        }
                    }
                })
            }
            viewModel.deleteMeet(meetId, accountType)
        }
    }

    override fun refresh() {
        super.refresh()
        // After the base refresh, prompts to connect whenever no Zoom account is present.
        if (accountType == null) {
            showConnectPrompt()
        }
    }

    override fun showContent(container: ViewGroup, clickListener: View.OnClickListener?) {
        // With attachToRoot true, inflate returns the container itself. rootView is therefore the
        // container, and the lookups below search all of it.
        rootView = LayoutInflater.from(context).inflate(R.layout.partial_def_meet_detail, container, true)
        rootView?.let { view ->
            urlTitleView = view.findViewById(R.id.tv_url_title)
            urlLinkView = view.findViewById(R.id.tv_url_link)
            shareLinkView = view.findViewById(R.id.iv_share_link)
            // The share icon uses the caller's listener, and setMeetLink puts the join URL in this
            // icon's tag.
            shareLinkView?.setOnClickListener(clickListener)
            urlTitleView?.visibility = View.VISIBLE
            urlTitleView?.text = view.context.getString(R.string.Meeting_via_Zoom)
            view.findViewById<ImageView>(R.id.ic_url).setImageResource(R.drawable.ic_zoom_meeting)
        }
    }

    override fun isValidForBinder(meetInfo: MeetInfo, binderObject: Board): Boolean {
        // Valid unless the board's vendorRecordingType text equals meetInfo.status.
        // TextUtils.equals treats two nulls as equal, so when both are null the result is false.
        return !TextUtils.equals(binderObject.vendorRecordingType, meetInfo.status)
    }
}
