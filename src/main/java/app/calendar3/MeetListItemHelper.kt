/*
 * Turns a tapped meeting-row action into the step it asks for: start, join, restart, accept,
 * decline or leaving the floating view. For start, join and restart, a joinMeetListener registered
 * on the MEPClient delegate comes first: it receives the MeetInfo, and the method returns without
 * any local handling. Otherwise, starts and joins branch on the meeting's vendor service type and
 * open that vendor's start or join URL, with starts first sending an invitation to the meeting's
 * original board. Other vendor types fall back to the view model or to CallStarter. Accept and
 * decline go straight to the view model.
 */
package app.calendar3

import android.content.Context
import app.common.MeetUtil
import app.livechat.MEPClientDelegate
import app.meet.MeetInfo
import app.meet.client.MEPClient
import app.meet4.CallStarter
import app.model.UserBinder
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.calendar.MeetingViewHolder.ActionTag
import com.belrazo.util.Log

class MeetListItemHelper(private val context: Context, private val viewModel: MeetListViewModel) {
    /**
     * isRestart matters only on the fallback path, where it is passed to startMoxoMeet; both
     * vendor branches open the same start URL whether or not this is a restart.
     */
    private fun handleStartMeet(meet: UserBinder, isRestart: Boolean) {
        // vendor service type 1 is Zoom, 3 is Microsoft Teams
        if (meet.vendorServiceType == 1) {
            Log.d("MeetListItemHelper", "handleStartMeet: start zoom meeting")
            // The invitation carries the join URL for others, while the host goes on to open the
            // start URL on the next step.
            MeetUtil.sendZoomInvitationToWorkspace(
                context,
                meet.meetOriginalBoardId,
                meet.vendorJoinMeetUrl,
                null
            )
            UIDeviceHelper.openZoomUrl(context, meet.vendorStartMeetUrl, false)
        } else if (meet.vendorServiceType == 3) {
            Log.d("MeetListItemHelper", "handleStartMeet: start ms team meeting")
            MeetUtil.sendTeamsInvitationToWorkspace(
                context,
                meet.meetOriginalBoardId,
                meet.vendorJoinMeetUrl,
                null
            )
            UIDeviceHelper.openUrl(context, meet.vendorStartMeetUrl, false)
        } else {
            viewModel.startMoxoMeet(meet, isRestart)
        }
    }

    private fun showMeetDetail(meet: UserBinder?) {
        meet?.let { userBinder ->
            CallStarter(context, userBinder).startOrJoinCall()
        }
    }

    /**
     * A null action, or an actionType outside the listed values (e.g. 6), matches no branch, so
     * nothing happens.
     */
    fun performAction(action: ActionTag?) {
        Log.d("MeetListItemHelper", "performAction: action=$action")
        when (action?.actionType) {
            // default start
            0 -> {
                (MEPClient.getClientDelegate() as MEPClientDelegate).joinMeetListener?.also {
                    Log.i("MeetListItemHelper", "Click start button: notify callback")
                    it.onEvent(null, MeetInfo(action.meeting))
                    return
                }
                // If this returns false, the meeting is started directly; if it returns true,
                // starting is left to the callback passed in.
                if (!MeetUtil.showEarlyStartConfirm(action.meeting, context) { _, _ ->
                        handleStartMeet(action.meeting, false)
                    }) {
                    handleStartMeet(action.meeting, false)
                }
            }
            // accept
            3 -> {
                viewModel.acceptMeet(action.meeting)
            }
            // decline
            5 -> {
                viewModel.declineMeet(action.meeting)
            }
            // join
            1 -> {
                (MEPClient.getClientDelegate() as MEPClientDelegate).joinMeetListener?.also {
                    Log.i("MeetListItemHelper", "Click join button: notify callback")
                    it.onEvent(null, MeetInfo(action.meeting))
                    return
                }
                val meeting = action.meeting
                if (meeting.vendorServiceType == 1) {
                    Log.d("MeetListItemHelper", "joinMeet: join zoom meeting")
                    // Passes true here, where the start path in handleStartMeet passes false for
                    // the same vendor.
                    UIDeviceHelper.openZoomUrl(context, meeting.vendorJoinMeetUrl, true)
                } else if (meeting.vendorServiceType == 3) {
                    Log.d("MeetListItemHelper", "joinMeet: join ms team meeting")
                    UIDeviceHelper.openUrl(context, meeting.vendorJoinMeetUrl, true)
                } else {
                    // Meetings of any other vendor type join through CallStarter's
                    // startOrJoinCall.
                    showMeetDetail(meeting)
                }
            }
            // restart
            4 -> {
                (MEPClient.getClientDelegate() as MEPClientDelegate).joinMeetListener?.also {
                    Log.i("MeetListItemHelper", "Click start button: notify callback")
                    it.onEvent(null, MeetInfo(action.meeting))
                    return
                }
                // Unlike the default start, a restart skips the early-start confirmation.
                handleStartMeet(action.meeting, true)
            }
            // return to the floating meet view
            2 -> {
                UIDeviceHelper.exitFloating()
            }
        }
    }
}
