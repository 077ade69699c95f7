/*
 * Routes meeting RSVP status changes to client-side listeners: status 10 goes to the create-meet
 * listener and 20 to the meet-created listener, each receiving a MeetInfo that wraps the meeting,
 * with a null first argument. Other statuses are only logged, and a missing listener is skipped.
 */
package app.call.ui

import app.binder.MeetInteractor
import app.livechat.MEPClientDelegate
import app.meet.MeetInfo
import app.model.UserBinder
import com.belrazo.util.Log

object RsvpStatusCallback : MeetInteractor.MeetListener {
    override fun onRSVPStatusChanged(meet: UserBinder?, status: Int) {
        when (status) {
            10 -> {
                val listener = MEPClientDelegate.getCreateMeetListener()
                listener?.onItemClick(null, MeetInfo(meet))
            }

            20 -> {
                val listener = MEPClientDelegate.getMeetCreatedListener()
                listener?.onItemClick(null, MeetInfo(meet))
            }

            else -> {
                Log.d("RSVPStatusCallback", "onRSVPStatusChanged: no callback defined for $status.")
            }
        }
    }
}
