/*
 * Shows and collects the location of an in-person meeting. showContent and showDetail inflate a
 * read-only location view, which updateDetailView or updateSessionDetailView fill, falling back to
 * an offline-meeting label. showStartView, also used for joining, inflates an editable location
 * field. The update and save methods read and write that field through the meeting's subject or
 * session location. scheduleWithPeer passes scheduling to an activity-scoped view model and reacts
 * to its result LiveData.
 */
package app.meet.component

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.chatdata.Resource
import app.core2.ApplicationDelegate
import app.feed.model.MeetInfo
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponent.MeetComponentFrom
import app.meeting.connection.MeetComponent.ServiceListener
import app.fenvaria.CreateFenvaRia
import app.fenvaria.MeetInputData
import app.model.Board
import app.model.User
import app.model.UserBinder
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import flow.Invitees

class OfflineMeetComponent(context: Context, componentFrom: MeetComponentFrom) : MeetComponent(context, componentFrom) {
    /**
     * The context must be an AppCompatActivity, or construction fails with a cast exception.
     * ViewModelProvider returns the same view model instance to every caller using this activity
     * as owner.
     */
    private val viewModel: ScheduleMeetViewModel =
        ViewModelProvider(context as AppCompatActivity).get(ScheduleMeetViewModel::class.java)

    private var detailView: View? = null
    private var detailContainerView: View? = null
    private var locationView: TextView? = null
    private var locationInput: TextInputEditText? = null
    /**
     * Guards scheduleWithPeer so that the result observer is registered at most once per component
     * instance.
     */
    private var resultObserved = false

    override fun setEditable(editable: Boolean) {
        locationInput?.isEnabled = editable
    }

    override fun connect(showProgress: Boolean) = Unit

    override fun getSubtitle() = "SERVICE_OFFLINE"

    override fun showContent(container: ViewGroup, clickListener: View.OnClickListener?) {

        // Inflating with attachToRoot true returns the container, so detailView holds the
        // container rather than the inflated layout.
        detailView = LayoutInflater.from(context).inflate(R.layout.partial_offline_meet_detail,  container, true).apply {
            locationView = findViewById(R.id.tv_location)
        }
    }

    override fun showDetail(container: ViewGroup) {
        // Uses a different layout but stores into the same fields, so whichever of showContent or
        // showDetail ran last owns locationView.
        detailView = LayoutInflater.from(context).inflate(R.layout.partial_offline_meet_detail_for_mr,  container, true).apply {
            locationView = findViewById(R.id.tv_location)
        }
    }

    /**
     * A null session, a null location or an empty location all show the offline-meeting label
     * instead.
     */
    override fun updateSessionDetailView(session: CreateFenvaRia.Session?) {
        locationView?.let { view ->
            view.text = if(session?.location.isNullOrEmpty())
                context.getString(R.string.Offline_Meeting)
            else
                session?.location
        }
    }

    /**
     * Same fallback rule, applied to the binder's location.
     */
    override fun updateDetailView(meet: UserBinder) {
        locationView?.let { view ->
            view.text = if(meet.location.isNullOrEmpty())
                context.getString(R.string.Offline_Meeting)
            else
                meet.location
        }
    }

    override fun initOptionsView(container: ViewGroup, clickListener: View.OnClickListener?) {
        TODO("No options for offline meet")
    }

    /**
     * The location field is backed by MeetInfo.subject; nothing happens before showStartView has
     * inflated it.
     */
    override fun updateOptionsView(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Log.d("OfflineMeetComponent", "updateOptionsView: ")
        locationInput?.apply {
            setText(meetInfo.subject)
        }
    }

    override fun showStartView(container: ViewGroup, clickListener: ServiceListener?) {
        detailContainerView = LayoutInflater.from(context).inflate(R.layout.layout_select_offline_meet_data,  container, true).apply {
            locationInput = findViewById(R.id.et_offline_location)
        }
    }

    /**
     * Joining and starting use the same editable layout.
     */
    override fun showJoinView(container: ViewGroup, clickListener: ServiceListener?) {
        showStartView(container, clickListener)
    }

    override fun updateSubtitleViewForFenvaRia(isEdit: Boolean, location: String?) {
        // A null location clears the field.
        locationInput?.setText(if(location==null) "" else location)
    }

    /**
     * Valid only when the entered subject differs from the binder's current location, so an
     * unchanged location is rejected. TextUtils.equals treats two nulls as equal, so those are
     * rejected too.
     */
    override fun isValidForBinder(meetInfo: MeetInfo, binderObject: Board): Boolean {
        return !TextUtils.equals(binderObject.userBoard.location, meetInfo.subject)
    }

    override fun scheduleWithPeer(meetInfo: MeetInfo,
        invitees: Invitees?,
        userBinder: UserBinder?,
        originalBoardId: String?,
        peerUser: User?,
        onSuccess: (() -> Unit)?,
        onFailure: ((errCode: Int, msg: String) -> Unit)?) {

        // A single observer is added on the first call, tied to the activity's lifecycle. On success the
        // activity finishes before the spinner is dismissed.
        if (!resultObserved) {
        resultObserved = true
        viewModel.meetResult.observe(context as AppCompatActivity, Observer { meetConfirm ->
            when (meetConfirm.status) {
                // Any other status only dismisses the spinner. The onSuccess and onFailure
                // parameters are not called here; the outcome is handled only through this
                // observer.
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.showSpinner(context)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    UIDeviceHelper.showToast(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Schedule_Meet_successfully))
                    (context as AppCompatActivity).finish()
                    ProgressHudManager.dismiss2()
                }
                else -> ProgressHudManager.dismiss2()
            }
        })
        }
        // The scheduling request is sent on every call, whether or not the observer was just
        // added.
        viewModel.scheduleMeetFlow(meetInfo, invitees, userBinder, originalBoardId)
    }

    /**
     * A null input does nothing; a null session gets only meetType.
     */
    override fun saveInputOptions(meetInputData: MeetInputData?) {
        meetInputData?.let {
            it.meetType = "SERVICE_OFFLINE"
            it.session?.apply {
                location = locationInput?.text.toString()
            }
        }
    }

    /**
     * Overwrites serviceType and subject, and always clears isWaitingRoomEnabled.
     */
    override fun saveOptions(meetInfo: MeetInfo) {
        meetInfo.apply {
            serviceType = "SERVICE_OFFLINE"
            subject = locationInput?.text.toString()
            isWaitingRoomEnabled = false
        }
    }

    /**
     * Returns a new MeetInfo with only subject taken from the field; the argument itself is not
     * read.
     */
    override fun buildMeetInfo(meetInfo: MeetInfo) = MeetInfo()
            .apply {
                subject = locationInput?.text.toString()
            }
}
