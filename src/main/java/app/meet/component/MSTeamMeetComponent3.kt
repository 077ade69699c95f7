/*
 * Schedules, starts, updates and deletes Microsoft Teams online meetings for a MeetInfo, and fills
 * a small panel showing the meeting link. Each network operation checks device connectivity, then
 * the component's connected state, then authValid, and only then registers an observer on a
 * view-model LiveData result before firing the request, so REQUESTING and COMPLETED states reach
 * that observer. Completed results are copied into MeetInfo: the join URL, the meet id, and for
 * new meetings the account tenant id kept in recordingUrl, which updateMeet later compares against
 * the current account. startMeet chains scheduleMeet into viewModel.scheduleMeetFlow, then opens
 * the join URL and finishes the activity. The context is cast to AppCompatActivity throughout, so
 * any other context fails with ClassCastException.
 */
package app.meet.component

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatdata.Resource
import app.common.MeetUtil
import app.common.TimeZoneUtils
import app.core2.ApplicationDelegate
import app.feed.model.MeetInfo
import flow.Invitees
import app.meeting.connection.MeetComponent.MeetComponentFrom
import app.model.User
import app.model.UserBinder
import app.mvp.ColoredClickableSpan as SpanClickListener
import app.util.NativeLogger
import app.signing.model.IxlaLiaMeet as MSMeetResponse
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.RepeatEntity
import com.belrazo.mepsdk.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import theme.ThemeColors

/**
 * [MSTeamMeetComponent3] is the component of the MSTeam meeting type
 *
 */
class MSTeamMeetComponent3(context: Context, componentFrom: MeetComponentFrom) : MSTeamMeetComponent(context, componentFrom) {
    /**
     * View references filled only by showContent; until it runs they stay null and setMeetLink
     * updates nothing because every access is a safe call.
     */
    private var urlTitleView: TextView? = null
    private var urlLinkView: TextView? = null
    private var meetDetailView: View? = null
    private var shareLinkView: ImageView? = null
    /**
     * Resolved at construction through the activity's ViewModelProvider, so the instance is scoped
     * to that activity and returned to any other code asking the same provider for this class.
     */
    private val viewModel: ScheduleMeetViewModel = ViewModelProvider(context as AppCompatActivity).get(ScheduleMeetViewModel::class.java)

    /**
     * Schedule a meet
     *
     * @param meetInfo - The [MeetInfo] object
     * @param invitees - The invitees are included in the meeting
     * @param onSuccess
     * @param onFailure
     */
    override fun scheduleMeet(meetInfo: MeetInfo,
                              invitees: Invitees?,
                              originalBoardId: String?,
                              onSuccess: (() -> Unit)?,
                              onFailure: ((Int, String) -> Unit)?) {
        // Captured in a local val so the later meetViewModel.scheduleMeet call gets a smart-cast
        // non-null account; with no account the method returns without running either callback.
        val accountToken = accountType
        if (accountToken == null) {
            return
        } else {
            if (!AndroidUtils.isNetworkConnected(context)) {
                showConnectFailed()
                return
            }
            if (!isConnected) {
                showConnectPrompt()
                return
            }
            // When authValid is false nothing is requested and neither callback runs; the
            // event is only logged.
            if (authValid) {
                // The observer is added on every call and is removed only in the failure branch;
                // it must be registered before meetViewModel.scheduleMeet below so the request's
                // states are delivered to it.
                meetViewModel.scheduleResult.observe(context as AppCompatActivity, { scheduleResult: Resource<MSMeetResponse> ->
                    when (scheduleResult.getStatus()) {
                        Resource.ResourceStatus.REQUESTING -> {
                            ProgressHudManager.showSpinner(context)
                        }

                        Resource.ResourceStatus.COMPLETED -> {
                            meetInfo.serviceType = "SERVICE_MSTEAM"
                            // When the response or its onlineMeeting is missing, joinUrl and
                            // callInNumber both become empty strings; callInNumber receives the
                            // same join URL, not a dial-in number.
                            val onlineMeeting: MSMeetResponse.OnlineMeeting? = scheduleResult.getData()?.data?.onlineMeeting
                            meetInfo.joinUrl = onlineMeeting?.joinUrl ?: ""
                            meetInfo.callInNumber = onlineMeeting?.joinUrl ?: ""
                            meetInfo.ixvaLorCode = scheduleResult.getData()?.data?.meetId ?: ""
                            meetInfo.recordingUrl = accountType?.tenantId // need to store the tenantId used to create the meet
                            onSuccess?.invoke()
                        }

                        else -> {
                            ProgressHudManager.dismiss2()
                            showConnectFailed()
                            meetViewModel.scheduleResult.removeObservers(context as LifecycleOwner)
                        }
                    }
                })
                //update end time to same day.
                adjustRepeatMeetTime(meetInfo)
                // Runs after adjustRepeatMeetTime, so the request carries the adjusted start and
                // end times.
                meetViewModel.scheduleMeet(meetInfo, accountToken, invitees)
            } else {
                NativeLogger.logWarn("MSTeamMeetComponent", "schedule allowedOnlineMeetingProviders = false")
            }
        }
    }

    /**
     * Start a meet.
     *
     * @param meetInfo - The [MeetInfo] object
     * @param invitees - The invitees are included in the meeting
     * @param meet
     * @param meetId
     * @param onSuccess
     * @param onFailure
     */
    override fun startMeet(
        meetInfo: MeetInfo,
        invitees: Invitees?,
        meet: UserBinder?,
        meetId: String?,
        peerUser: User?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String) -> Unit)?) {
        // This meetingId is the value adjustRepeatMeetTime later passes as the first argument to
        // MeetUtil.findOccurrenceStart.
        meetInfo.setMeetingId(TimeZoneUtils.getDefaultZoneId())
        (context as AppCompatActivity).lifecycleScope.launch {
            // Registered inside the coroutine before scheduleMeet below, so it is already
            // listening when scheduleMeetFlow posts to meetResult.
            viewModel.meetResult.observe(context as AppCompatActivity) { startMeetResult: Resource<UserBinder> ->
                when (startMeetResult.getStatus()) {
                    Resource.ResourceStatus.REQUESTING -> {
                        ProgressHudManager.showSpinner(context)
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        // The link is posted to the workspace only for a non-empty meetId; a null
                        // vendorJoinMeetUrl is sent as an empty string.
                        if (!meetId.isNullOrEmpty()) { // share the join link with the original workspace
                            sendInvitationLink(meetId, startMeetResult.data.vendorJoinMeetUrl ?: "")
                        }
                        //1. open MS Team web page
                        //2. close current component
                        UIDeviceHelper.openUrl(context, startMeetResult.data.vendorJoinMeetUrl
                                ?: "", false)
                        (context as AppCompatActivity).finish()
                        // The spinner started by either observer stays visible until here or a
                        // failure branch, so a completed schedule keeps it up through
                        // scheduleMeetFlow.
                        ProgressHudManager.dismiss2()
                    }

                    else -> {
                        ProgressHudManager.dismiss2()
                        showConnectFailed()
                        // Both observers are detached on failure, since this flow registered one
                        // on each view model.
                        meetViewModel.scheduleResult.removeObservers(context as LifecycleOwner)
                        viewModel.meetResult.removeObservers(context as LifecycleOwner)
                    }
                }
            }
            // scheduleMeetFlow runs only from the schedule success callback, after MeetInfo has
            // been filled with the join URL and meet id; this method never invokes its own
            // onSuccess or onFailure.
            scheduleMeet(meetInfo, invitees, null, onSuccess = {
                viewModel.scheduleMeetFlow(meetInfo, invitees, meet, meetId)
            }, onFailure = null)
        }
    }

    /**
     * Bind a meet from the binder user's data.
     *
     * @param meet meet user of binder
     */
    override fun bindMeet(meet: UserBinder) {
        // The base binding runs first, then the link text and share tag are set from the same
        // UserBinder.
        super.bindMeet(meet)
        setMeetLink(meet)
    }

    /**
     * Update a meet
     *
     * @param meetInfo
     * @param onSuccess
     * @param onFailure
     */
    override fun updateMeet(meetInfo: MeetInfo,
                            onSuccess: (() -> Unit)?,
                            onFailure: ((Int, String) -> Unit)?) {
        if (!AndroidUtils.isNetworkConnected(context)) {
            showConnectFailed()
            return
        }
        if (!isConnected) {
            showConnectPrompt()
            return
        }
        val accountToken = accountType
        // A null account gives a null tenant id, so this check passes only if recordingUrl is also
        // null; any other mismatch with the tenant stored at scheduling stops the update.
        if (accountToken?.tenantId != meetInfo.recordingUrl) {
            //tenantId has been changed since last authorize
            showDisconnectError()
            return
        }
        if (authValid) {
            meetViewModel.updateResult.observe(context as AppCompatActivity, { updateResult: Resource<MSMeetResponse> ->
                when (updateResult.getStatus()) {
                    Resource.ResourceStatus.REQUESTING -> {
                        ProgressHudManager.showSpinner(context)
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        meetInfo.serviceType = "SERVICE_MSTEAM"
                        meetInfo.joinUrl = updateResult.data?.data?.onlineMeeting?.joinUrl ?: ""
                        meetInfo.callInNumber = updateResult.data?.data?.onlineMeeting?.joinUrl
                                ?: ""
                        meetInfo.ixvaLorCode = updateResult.data?.data?.meetId ?: ""
                        onSuccess?.invoke()
                        ProgressHudManager.dismiss2()
                    }

                    else -> {
                        ProgressHudManager.dismiss2()
                        // Failures are mapped by message: a missing meeting shows the disconnect
                        // prompt, an occurrence crossing a boundary shows the overlap text, and
                        // anything else the generic connect failure.
                        if (TextUtils.equals(updateResult.message, "RESPONSE_ERROR_MICROSOFT_MEETING_NOT_FOUND")) {
                            showDisconnectError()
                        } else if (TextUtils.equals(updateResult.message, "ErrorOccurrenceCrossingBoundary")) {
                            showOverlapError()
                        } else {
                            showConnectFailed()
                        }
                        meetViewModel.updateResult.removeObservers(context as LifecycleOwner)
                    }
                }
            })
            //update end time to same day.
            adjustRepeatMeetTime(meetInfo)
            meetViewModel.updateMeet(meetInfo, accountToken)
        } else {
            NativeLogger.logWarn("MSTeamMeetComponent", "updateMeet allowedOnlineMeetingProviders = false")
        }
    }

    /**
     * Delete a meet
     */
    override fun deleteMeet(meetId: String, onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?) {
        if (!AndroidUtils.isNetworkConnected(context)) {
            showConnectFailed()
            return
        }
        if (!isConnected) {
            showConnectPrompt()
            return
        }
        if (authValid) {
            meetViewModel.deleteResult.observe(context as AppCompatActivity, { deleteResult ->
                when (deleteResult.getStatus()) {
                    Resource.ResourceStatus.REQUESTING -> {
                        ProgressHudManager.showSpinner(context)
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        onSuccess?.invoke()
                        ProgressHudManager.dismiss2()
                    }

                    else -> {
                        ProgressHudManager.dismiss2()
                        // A meeting the service reports as not found is treated as already
                        // deleted, so the success callback still runs.
                        if (TextUtils.equals(deleteResult.message, "RESPONSE_ERROR_MICROSOFT_MEETING_NOT_FOUND")) {
                            onSuccess?.invoke()
                        } else {
                            showConnectFailed()
                        }
                        meetViewModel.deleteResult.removeObservers(context as LifecycleOwner)
                    }
                }
            })
            // Unlike update, the account is passed as is, without a null or tenant check.
            meetViewModel.deleteMeet(meetId, accountType)
        } else {
            NativeLogger.logWarn("MSTeamMeetComponent", "deleteMeet allowedOnlineMeetingProviders = false")
        }
    }

    /**
     * With selectSaveType 10 a single occurrence is targeted by building an id from the series id
     * and the occurrence's local date; any other value deletes by the plain meetId.
     */
    override fun deleteRecurringMeet(selectSaveType: Int, meetId: String, startTime: Long, onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?) {
        // Formats startTime in the device default time zone, so meetId "abc" becomes
        // "OID.abc.yyyy-MM-dd" filled with that local calendar date.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(startTime))
        deleteMeet(if (selectSaveType == 10)
            ("OID.$meetId.$date") else meetId, onSuccess, onFailure)
    }

    override fun refreshState() {
        super.refreshState()
        // After the base refresh, a missing account always brings back the connect prompt.
        if (accountType == null) {
            showConnectPrompt()
        }
    }

    override fun showContent(container: ViewGroup, clickListener: View.OnClickListener?) {
        // With attachToRoot true, inflate returns the container itself, so meetDetailView is the
        // container and the lookups below search all of it.
        meetDetailView = LayoutInflater.from(context).inflate(R.layout.partial_def_meet_detail, container, true)
        meetDetailView?.let {
            urlTitleView = it.findViewById(R.id.tv_url_title)
            urlLinkView = it.findViewById(R.id.tv_url_link)
            shareLinkView = it.findViewById(R.id.iv_share_link)
            // The same listener handles share clicks; setMeetLink stores the link as this view's
            // tag for it to read.
            shareLinkView?.setOnClickListener(clickListener)
            urlTitleView?.visibility = View.VISIBLE
            urlTitleView?.text = it.context.getString(R.string.Meeting_via_Microsoft_Teams)
            it.findViewById<ImageView>(R.id.ic_url).setImageResource(R.drawable.ic_ms_team_meeting)
        }
    }

    /**
     * adjust repeat meet start time to fit current pattern
     */
    private fun adjustRepeatMeetTime(meetInfo: MeetInfo) {
        // meetingKey holds the encoded RepeatEntity; a null key leaves the times unchanged.
        meetInfo.meetingKey?.let { encodeString ->
            val delegateHolder = ApplicationDelegate.getInstance().codecHolder
            val repeat: RepeatEntity = delegateHolder.codec.decode(encodeString)
            if (repeat.getFreqType() == 2 || repeat.getFreqType() == 3) {
                val calendar = Calendar.getInstance()
                calendar.time = meetInfo.startTime
                //A yesterday
                calendar.add(Calendar.DATE, -1)
                val startTime: Long = calendar.time.time
                //B 32 days after the start
                calendar.add(Calendar.DATE, 33)
                val endTime: Long = calendar.time.time
                // Interval 1 is applied only to the copy encoded for the search;
                // meetInfo.meetingKey keeps its original encoding.
                repeat.setInterval(1)
                val startDate: Date = MeetUtil.findOccurrenceStart(meetInfo.meetingId,
                        delegateHolder.codec.encode(repeat),
                        "", startTime, startTime, endTime)
                // The start moves to the first occurrence found in the window.
                meetInfo.startTime = startDate
                val oTime = Calendar.getInstance()
                oTime.time = meetInfo.startTime

                val oEndTime = Calendar.getInstance()
                oEndTime.time = meetInfo.endTime
                // Copies the new start's year, month and day onto the end while keeping the end's
                // time of day, e.g. start moved to D+2 09:00 with old end D 10:00 gives end D+2
                // 10:00.
                oEndTime.set(oTime.get(Calendar.YEAR), oTime.get(Calendar.MONTH), oTime.get(Calendar.DATE))
                //update end time
                meetInfo.endTime = oEndTime.time
            }
        }
    }


    /**
     * send the meeting invitation link to the workspace.
     */
    private fun sendInvitationLink(originalBoardId: String, joinUrl: String) {
        // Only the board id is logged; the join URL is not.
        NativeLogger.logInfo("MSTeamMeetComponent", "sendInvitationLinkToWorkspace: originalBoardId=$originalBoardId")
         MeetUtil.sendTeamsInvitationToWorkspace(context, originalBoardId, joinUrl, null)
    }

    /**
     * set meeting link to view
     */
    private fun setMeetLink(meet: UserBinder) {
        NativeLogger.logInfo("MSTeamMeetComponent", "setMeetLink:")
        val meetLink = meet.vendorJoinMeetUrl
        urlLinkView?.text = meetLink
        shareLinkView?.setTag(meetLink)
    }

    /**
     * show disconnect error with a clickable action
     */
    private fun showDisconnectError() {
        errorLayout?.visibility = View.VISIBLE
        errorLayout?.let { errorView ->
            val tvErrorMsg = errorView.findViewById<TextView>(R.id.tv_error_msg)
            val actionMsg: String = errorView.context.getString(R.string.Disconnect)
            // The message is the edit error text followed by the action word, and the span covers
            // the first place indexOf finds that word.
            val message: String = String.format("%s %s", errorView.context.getString(R.string.Unable_to_edit_msg), actionMsg)
            val str = SpannableString(message)
            val start = message.indexOf(actionMsg)
            val end: Int = start + actionMsg.length
            val themeColor: Int = ThemeColors.resolveColor(tvErrorMsg, R.attr.colorPrimaryInverse)
            str.setSpan(ForegroundColorSpan(themeColor), start, end, 0)
            // Tapping the highlighted word calls release().
            str.setSpan(SpanClickListener(themeColor) { _, _ ->
                release()
            }, start, end, 0)
            tvErrorMsg.text = str
            // LinkMovementMethod is needed for the clickable span to receive taps.
            tvErrorMsg.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * show crossing boundary error
     */
    private fun showOverlapError() {
        // Shows a plain, non-clickable message in the same error text view that
        // showDisconnectError uses.
        errorLayout?.visibility = View.VISIBLE
        errorLayout?.let { errorView ->
            val tvErrorMsg = errorView.findViewById<TextView>(R.id.tv_error_msg)
            tvErrorMsg.text = errorView.context.getString(R.string.This_time_overlaps_with_future_occurrences_Choose_a_new_time_to_continue)
        }
    }

}
