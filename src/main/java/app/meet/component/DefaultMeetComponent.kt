/*
 * Renders and edits the settings of a default-service meeting. showContent inflates a detail pane
 * with the meeting link and a share button, and initOptionsView inflates an options pane with
 * record, video, mute and security controls; both keep the views in nullable fields.
 * updateDetailView and updateOptionsView push a UserBinder or MeetInfo into those views.
 * saveOptions, buildMeetInfo and saveInputOptions read the switch states back out. Every view
 * access is null-safe, so a call made before the matching inflate method changes nothing, and an
 * uninflated switch reads as false. The video rows depend on a board-manager flag, and the
 * security label also depends on organization settings from the core manager singleton.
 */
package app.meet.component

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.binder.MyProfileInteractorImpl
import app.collab.MepCoreManager
import app.feed.model.MeetInfo
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponent.MeetComponentFrom
import app.meeting.connection.MeetComponent.ServiceListener
import app.fenvaria.MeetInputData
import app.model.Board
import app.model.UserBinder
import app.task.DeviceHelper
import app.update.WaitingRoomAudience
import com.belrazo.mepsdk.R
import java.net.URLDecoder

class DefaultMeetComponent(context: Context, componentFrom: MeetComponentFrom) : MeetComponent(context, componentFrom) {

    /**
     * View references filled by showContent (detail view, link text and share button) or by
     * initOptionsView (all the others). Each stays null until its inflate method runs.
     */
    private var autoRecordLabel: TextView? = null
    private var securityTypeView: TextView? = null
    private var autoRecordSwitch: SwitchCompat? = null
    private var hostVideoSwitch: SwitchCompat? = null
    private var participantVideoSwitch: SwitchCompat? = null
    private var hostMuteSwitch: SwitchCompat? = null
    private var detailView: View? = null
    private var optionsView: View? = null
    private var securityLayout: View? = null
    private var shareLinkButton: ImageView? = null
    private var meetLinkView: TextView? = null

    /**
     * The board manager is queried on every call, so both the row visibility in initOptionsView
     * and the gating in saveOptions use the flag's value at the moment of the call.
     */
    private fun canShowVideoOptions(): Boolean =
            MepCoreManager.getInstance().boardManager.isMeetVideoEnabled

    /**
     * The link is built from the meeting's session key, with the app config's isUniversal flag
     * passed to the link builder.
     */
    private fun createMeetingLink(meet: UserBinder): String {
        val userManager = MepCoreManager.getInstance().userManager
        return DeviceHelper.buildMeetLinkOnDomain(meet.meetSessionKey, userManager.appConfig.isUniversal)
    }

    /**
     * The viewer case applies when the profile settings exist and carry the same meetSessionKey as
     * this meeting. Then the link text is the profile interactor's language value, URL-decoded,
     * and the share tag holds the raw value. Otherwise the text is the built link and the tag is
     * empty.
     */
    private fun setMeetLink(meet: UserBinder) {
        Log.d("MoxoMeetComponent", "setMeetLink:")
        val viewerSettings = MyProfileInteractorImpl.getInstance().settings
        val isViewer = viewerSettings != null && viewerSettings.meetSessionKey == meet.meetSessionKey
        meetLinkView?.let { tv ->
            if (isViewer) {
                try {
                    // A decoding exception is caught and printed, and the text view keeps its
                    // previous text.
                    tv.text = URLDecoder.decode(MyProfileInteractorImpl.getInstance().language, "UTf-8")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                tv.text = createMeetingLink(meet)
            }
        }
        // The tag is set on every call, so a non-viewer meeting clears a value left by an earlier
        // viewer meeting.
        shareLinkButton?.let { v ->
            v.tag = when (isViewer) {
                true -> MyProfileInteractorImpl.getInstance().language
                else -> ""
            }
        }
    }

    /**
     * The record row is hidden when recording is disabled. With video enabled, the switch is
     * forced on and both the switch and the label are disabled. Otherwise the switch mirrors
     * isJoinMuted and both are enabled. setEditable later reads the label's enabled state set
     * here.
     */
    private fun setRecordOptions(meetInfo: MeetInfo) {
        Log.d("MoxoMeetComponent", "setRecordOptions: isRecordingEnabled=${meetInfo.isRecordingEnabled}")
        optionsView?.findViewById<View>(R.id.layout_record)?.visibility  = if (meetInfo.isRecordingEnabled) View.VISIBLE else View.GONE
        when {
            meetInfo.isVideoEnabled -> {
                autoRecordLabel?.apply {
                    text = context.resources.getString(R.string.Automatically_Record_Meeting)
                    isEnabled = false
                }
                autoRecordSwitch?.apply {
                    isEnabled = false
                    isChecked = true
                }
            }
            else -> {
                autoRecordSwitch?.apply {
                    isChecked = meetInfo.isJoinMuted
                    isEnabled = true
                }

                autoRecordLabel?.apply {
                    text = context.resources.getString(R.string.Record_Meet)
                    isEnabled = true
                }
            }
        }
    }

    /**
     * The participant-video switch is driven by isChatEnabled and the host-mute switch by
     * isMuteParticipantsOnEntry. saveOptions and buildMeetInfo write these same fields back.
     */
    private fun setSwitchStates(meetInfo: MeetInfo) {
        hostVideoSwitch?.isChecked = meetInfo.isHostVideoOn
        participantVideoSwitch?.isChecked = meetInfo.isChatEnabled
        hostMuteSwitch?.isChecked = meetInfo.isMuteParticipantsOnEntry
    }

    /**
     * The first matching branch wins. The organization's private or password setting overrides the
     * meeting's own flags unless ignoreOrgConfig is true. After that come the waiting room,
     * password and private flags, and finally Standard.
     */
    override fun setSecurityOption(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        val orgSettings = MepCoreManager.getInstance().userManager.userSettings

        when {
            (orgSettings.isPrivateMeetEnabled && !ignoreOrgConfig) -> {
                securityTypeView?.text = context.resources.getString(R.string.Private)
            }
            (orgSettings.isMeetPasswordEnabled && !ignoreOrgConfig) -> {
                securityTypeView?.text = context.resources.getString(R.string.Password)
            }
            // The waiting room branch still blocks the later branches when maxParticipants matches
            // neither audience value. In that case no text is set and the label keeps what it
            // showed before.
            meetInfo.isWaitingRoomEnabled -> {
                when {
                    meetInfo.maxParticipants == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUEST.value
                    -> securityTypeView?.setText(R.string.Enable_Waiting_Room_for_Guests)
                    meetInfo.maxParticipants == WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.value
                    -> securityTypeView?.setText(R.string.Enable_Waiting_Room_for_All)
                }
            }
            meetInfo.isPassword -> {
                securityTypeView?.text = context.resources.getString(R.string.Password)
            }
            meetInfo.isPrivate -> {
                securityTypeView?.text = context.resources.getString(R.string.Private)
            }
            else -> {
                securityTypeView?.text = context.resources.getString(R.string.Standard)
            }
        }
    }

    /**
     * The base detail update runs before the link text and share tag are set.
     */
    override fun updateDetailView(meet: UserBinder) {
        super.updateDetailView(meet)
        setMeetLink(meet)
    }


    /**
     * Each of the three calls writes a separate set of views, so the record switch, the security
     * label and the other switches are set independently.
     */
    override fun updateOptionsView(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        Log.d("MoxoMeetComponent", "updateOptionsView: ")
        setRecordOptions(meetInfo)
        setSecurityOption(meetInfo, ignoreOrgConfig)
        setSwitchStates(meetInfo)
    }

    /**
     * The auto-record switch becomes editable only if its label is also enabled, and a null label
     * counts as disabled. So a video-enabled meeting, whose label setRecordOptions disabled, keeps
     * the switch locked even when editable is true.
     */
    override fun setEditable(editable: Boolean) {
        hostVideoSwitch?.isEnabled = editable
        participantVideoSwitch?.isEnabled = editable
        hostMuteSwitch?.isEnabled = editable
        autoRecordSwitch?.isEnabled = editable && autoRecordLabel?.isEnabled ?: false
    }

    /**
     * This service has no connection step.
     */
    override fun connect(showProgress: Boolean) = Unit

    override fun getSubtitle() = "SERVICE_DEFAULT"

    override fun showContent(container: ViewGroup, clickListener: View.OnClickListener?) {

        // Because inflate is called with attachToRoot true, it returns the container, not the
        // inflated layout. So detailView holds the container, and the lookups inside apply search
        // the whole container.
        detailView = LayoutInflater.from(context).inflate(R.layout.partial_def_meet_detail,  container, true).apply {
            meetLinkView = findViewById(R.id.tv_url_link)
            shareLinkButton = findViewById(R.id.iv_share_link)
            shareLinkButton?.setOnClickListener(clickListener)
        }
    }

    /**
     * Does nothing for this service; the link pane comes only from showContent.
     */
    override fun showDetail(container: ViewGroup) {
    }

    override fun initOptionsView(container: ViewGroup, clickListener: View.OnClickListener?) {
        // Same attachToRoot behaviour as in showContent: optionsView is the container, and the let
        // block returns it.
        optionsView = LayoutInflater.from(context).inflate(R.layout.partial_def_meet_opts,  container, true).let {
            autoRecordLabel = it.findViewById(R.id.tv_auto_record)
            securityTypeView = it.findViewById(R.id.tv_security_type)
            autoRecordSwitch = it.findViewById(R.id.switch_auto_record)

            hostVideoSwitch = it.findViewById<SwitchCompat>(R.id.switch_host_video_on)
            // When the board-manager video flag is off, both video rows are hidden. The switches
            // are still referenced, and saveOptions then writes false for them whatever their
            // state.
            it.findViewById<View>(R.id.layout_host_video_on).visibility = if(canShowVideoOptions()) View.VISIBLE else View.GONE

            participantVideoSwitch = it.findViewById(R.id.switch_participant_video_on)
            it.findViewById<View>(R.id.layout_participant_video_on).visibility = if(canShowVideoOptions()) View.VISIBLE else View.GONE

            hostMuteSwitch = it.findViewById(R.id.switch_host_mute_participant_on)

            // The security row only forwards clicks to the given listener; setSecurityOption fills
            // in its label.
            securityLayout = it.findViewById<View>(R.id.layout_security)
            securityLayout?.setOnClickListener(clickListener)
            it
        }
    }

    override fun showStartView(container: ViewGroup, clickListener: ServiceListener?) = Unit

    override fun showJoinView(container: ViewGroup, clickListener: ServiceListener?) = Unit

    /**
     * Any binder is accepted.
     */
    override fun isValidForBinder(meetInfo: MeetInfo, binderObject: Board): Boolean {
        return true
    }

    /**
     * Writes the switch states into the given meetInfo in place. Example: with isRecordingEnabled
     * false, isJoinMuted becomes false even if the auto-record switch is on. With the video flag
     * off, isHostVideoOn and isChatEnabled become false.
     */
    override fun saveOptions(meetInfo: MeetInfo) {
        meetInfo.apply {
            serviceType = "SERVICE_DEFAULT"
            isJoinMuted = isRecordingEnabled && autoRecordSwitch?.isChecked ?: false
            isHostVideoOn = canShowVideoOptions() && hostVideoSwitch?.isChecked ?: false
            isChatEnabled = canShowVideoOptions() && participantVideoSwitch?.isChecked ?: false
            isMuteParticipantsOnEntry = hostMuteSwitch?.isChecked ?: false
        }
    }

    /**
     * Unlike saveOptions, this returns a fresh MeetInfo and copies the switch states without the
     * recording or video-flag gating. The recording, video and security fields come from the
     * argument, and every other field keeps MeetInfo's default.
     */
    override fun buildMeetInfo(meetInfo: MeetInfo): MeetInfo {
        return MeetInfo().also {
            it.isRecordingEnabled = meetInfo.isRecordingEnabled
            it.isVideoEnabled = meetInfo.isVideoEnabled

            it.isJoinMuted = autoRecordSwitch?.isChecked ?: false
            it.isHostVideoOn = hostVideoSwitch?.isChecked ?: false
            it.isChatEnabled = participantVideoSwitch?.isChecked ?: false
            it.isMuteParticipantsOnEntry = hostMuteSwitch?.isChecked ?: false

            it.isPrivate = meetInfo.isPrivate
            it.isPassword = meetInfo.isPassword
            it.isWaitingRoomEnabled = meetInfo.isWaitingRoomEnabled
            it.maxParticipants = meetInfo.maxParticipants
        }
    }

    /**
     * A null input does nothing. A null session still gets meetType set but receives no switch
     * values. The auto-record switch maps to autoRecording and the participant-video switch to
     * participantVideoOn.
     */
    override fun saveInputOptions(meetInputData: MeetInputData?) {
        meetInputData?.let {
            it.meetType = "SERVICE_DEFAULT"
            it.session?.apply {
                autoRecording = autoRecordSwitch?.isChecked ?: false
                hostVideoOn = hostVideoSwitch?.isChecked ?: false
                participantVideoOn = participantVideoSwitch?.isChecked ?: false
                muteUponEntry = hostMuteSwitch?.isChecked ?: false
            }
        }
    }
}
