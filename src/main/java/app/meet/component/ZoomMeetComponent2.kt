/*
 * Adds Zoom meeting options to the shared ZoomMeetComponent: an auto-record switch with a local or
 * cloud location picker, host and participant video switches, and a host-mute switch, all backed
 * by one activity-scoped ZoomViewModel. LiveData observers registered in initOptionsView,
 * showStartView and release react to the account's user info and to disconnects, and clear removes
 * them. Record state lives in recordType plus the flags recordOptionsApplied,
 * pendingRecordOverride and defaultRecordApplied. updateOptionsView sets those flags, and
 * updateRecordUI reads them when the account's RecordSettings arrive. saveOptions and
 * buildMeetInfo then write the switches back into a MeetInfo.
 */
package app.meet.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.util.UIDeviceHelper
import app.chatdata.Resource
import app.feed.model.MeetInfo
import app.meet3.SingleChoiceAdapter as DialogMenuAdapter
import app.meeting.connection.MeetComponent
import app.model.Board
import app.signing.model.ConnectionApi
import app.signing.model.RecordSettings
import app.signing.model.UserInfoResponse
import app.util.NativeLogger
import app.zoom.ZoomClient
import app.zoom.ZoomViewModel
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.collab.MepCoreManager

abstract class ZoomMeetComponent2(context: Context, componentFrom: MeetComponent.MeetComponentFrom): ZoomMeetComponent(context, componentFrom) {
    /**
     * ViewModelProvider is keyed on the activity, so every component built with the same
     * AppCompatActivity shares one ZoomViewModel and its LiveData; a context that is not an
     * AppCompatActivity throws ClassCastException here.
     */
    protected val viewModel: ZoomViewModel = ViewModelProvider(context as AppCompatActivity)[ZoomViewModel::class.java]

    protected var autoRecordSwitch: SwitchCompat? = null
    protected var hostVideoSwitch: SwitchCompat? = null
    protected var participantVideoSwitch: SwitchCompat? = null
    protected var hostMuteSwitch: SwitchCompat? = null

    private var autoRecordText: TextView? = null
    private var recordLocationText: TextView? = null
    protected var recordLocationLayout: View? = null
    private var recordLayout: View? = null
    private var optionsView: View? = null
    /**
     * Holds "local", "cloud" or "none". It is written by updateRecordUI, applyRecordOptions and
     * the location dialog, and it reaches vendorAutoRecordType only while auto-record is checked.
     */
    protected var recordType: String = "none"
    /**
     * Read in setConnectionStatus to gate the auto-record switch, and in updateRecordUI to gate
     * the location row when both recording kinds are allowed.
     */
    protected var recordLocationEnabled: Boolean = true
    protected var authSettings: UserInfoResponse.UserData? = null
    /**
     * Limits the replacement of an account's "none" by a default location to one time, so later
     * user-info results keep what the account reports.
     */
    protected var defaultRecordApplied = false

    /** Whether the meet may be edited here; the editor's views below follow it (setEditable). */
    @JvmField protected var editable = true
    /** The schedule editor's views that a Zoom meet locks while it cannot be edited. */
    var topicView: View? = null
    var descView: View? = null
    var startTimeView: View? = null
    var scheduleAuthZoom: View? = null
    var addAttendeeView: View? = null
    /** Shown when Zoom no longer knows the meeting being edited. */
    var meetingNotFoundView: View? = null

    /**
     * 表示录制选项已由meetInfo更新
     */
    private var recordOptionsApplied = false
    /**
     * Set to true by applyRecordOptions when org config is not ignored and meetInfo.isVideoEnabled
     * is true; updateRecordUI then may turn an account "none" into a default location.
     */
    private var pendingRecordOverride: Boolean? = null


    companion object {
        private const val TAG = "ZMMeetBaseComponent"
    }
    /**
     * The subtitle is the OAuthViewModel constant, while getHint returns the literal that
     * saveOptions stores as serviceType.
     */
    override fun getSubtitle(): String? = OAuthViewModel.SERVICE_ZOOM

    override fun getTitle(): String {
        return context.getString(R.string.Zoom)
    }

    override fun getHint(): String {
        return "SERVICE_ZOOM"
    }

    override fun showContent(container: ViewGroup, clickListener: View.OnClickListener?) {
    }

    override fun showDetail(container: ViewGroup) {
    }

    override fun initOptionsView(container: ViewGroup, clickListener: View.OnClickListener?) {
        // COMPLETED pushes the account's record settings into the UI, and any status other than
        // REQUESTING or COMPLETED resets them through updateRecordUI(null). REQUESTING leaves the
        // UI as it is. showStartView registers a second observer on this LiveData with the same
        // owner.
        viewModel.userInfoResult.observe(context as AppCompatActivity) { resource ->
            when(resource.status) {
                Resource.ResourceStatus.REQUESTING -> {

                }
                Resource.ResourceStatus.COMPLETED -> {
                    updateRecordUI(resource.data?.data?.recordSettings)
                }
                else -> {
                    updateRecordUI(null)
                }
            }
        }

        // With attachToRoot true, inflate returns the container itself, so optionsView is the
        // container and the lookups below search all of it.
        optionsView = LayoutInflater.from(context).inflate(R.layout.partial_zm_meet_opts, container, true)
        optionsView?.run {
            autoRecordText = findViewById(R.id.tv_auto_record)
            autoRecordSwitch = findViewById(R.id.switch_auto_record)
            // It stays disabled until setConnectionStatus(true) or updateRecordUI with non-null
            // settings enables it.
            autoRecordSwitch?.isEnabled = false
            hostVideoSwitch = findViewById(R.id.switch_host_video_on)
            // The video rows are hidden when the board manager reports meet video disabled;
            // saveOptions then writes false for both video flags whatever the switches show.
            findViewById<View>(R.id.layout_host_video_on).visibility = if (isVideoOptionSupported()) View.VISIBLE else View.GONE
            participantVideoSwitch = findViewById(R.id.switch_participant_video_on)
            findViewById<View>(R.id.layout_participant_video_on).visibility = if (isVideoOptionSupported()) View.VISIBLE else View.GONE
            hostMuteSwitch = findViewById(R.id.switch_host_mute_participant_on)

            recordLayout = findViewById(R.id.layout_record)
            recordLocationLayout = findViewById(R.id.layout_record_location)
            recordLocationText = findViewById(R.id.tv_location)
            // The !! calls assume the inflated layout has these ids. The listeners are bound only
            // after every view is looked up, because onAutoRecordCheckedChanged uses
            // recordLocationLayout.
            autoRecordSwitch!!.setOnCheckedChangeListener(::onAutoRecordCheckedChanged)
            recordLocationLayout!!.setOnClickListener(::onRecordLocationClick)
        }
    }

    override fun isValidForBinder(meetInfo: MeetInfo, binderObject: Board): Boolean {
        return false
    }

    override fun showStartView(container: ViewGroup, clickListener: MeetComponent.ServiceListener?) {
        // When a disconnect completes, the component refreshes before the spinner is dismissed;
        // failures only dismiss the spinner.
        viewModel.disconnectResult.observe(context as AppCompatActivity) { resource ->
            when(resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.showSpinner(context)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    refresh()
                    ProgressHudManager.dismiss2()
                }
                else -> { ProgressHudManager.dismiss2() }
            }
        }
        // Tracks connection state: success stores the user data in authSettings and, through
        // setConnectionStatus, may enable the auto-record switch; any failure marks the component
        // disconnected.
        viewModel.userInfoResult.observe(context as AppCompatActivity) { resource ->
            when(resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    isLoading = true
                }
                Resource.ResourceStatus.COMPLETED -> {
                    setConnectionStatus(true)
                    authSettings = resource.data?.data
                    isLoading = false
                }
                else -> {
                    isLoading = false
                    setConnectionStatus(false)
                }
            }
        }
        super.showStartView(container, clickListener)
    }

    /**
     * The meeting's flags are stored in fields whose names do not match the switches. The
     * auto-record switch goes to isJoinMuted, host video to isHostVideoOn, participant video
     * to isChatEnabled, and host mute to isMuteParticipantsOnEntry. updateOptionsView reads them back from the
     * same fields, so both sides must change together.
     */
    override fun saveOptions(meetInfo: MeetInfo) {
        // Example: auto-record checked and recordType "cloud" gives isJoinMuted true and
        // vendorAutoRecordType "cloud". With the switch unchecked, vendorAutoRecordType is "none"
        // whatever recordType holds.
        meetInfo.serviceType = getHint()
        meetInfo.isJoinMuted = autoRecordSwitch?.isChecked ?: false
        meetInfo.isHostVideoOn = isVideoOptionSupported() && (hostVideoSwitch?.isChecked ?: false)
        meetInfo.isChatEnabled = isVideoOptionSupported() && (participantVideoSwitch?.isChecked ?: false)
        meetInfo.isMuteParticipantsOnEntry = hostMuteSwitch?.isChecked ?: false
        meetInfo.vendorAutoRecordType = if (meetInfo.isJoinMuted) {
            recordType
        } else {
            "none"
        }
    }

    /**
     * The argument is ignored and a fresh MeetInfo is returned. Unlike saveOptions, it leaves
     * serviceType unset and copies the video switches without checking isVideoOptionSupported.
     */
    override fun buildMeetInfo(meetInfo: MeetInfo): MeetInfo {
        val recordMeetInfo = MeetInfo()
        recordMeetInfo.isJoinMuted = autoRecordSwitch?.isChecked ?: false
        recordMeetInfo.isHostVideoOn = hostVideoSwitch?.isChecked ?: false
        recordMeetInfo.isChatEnabled = participantVideoSwitch?.isChecked ?: false
        recordMeetInfo.isMuteParticipantsOnEntry = hostMuteSwitch?.isChecked ?: false
        recordMeetInfo.vendorAutoRecordType = if (recordMeetInfo.isJoinMuted) {
            recordType
        } else {
            "none"
        }
        return recordMeetInfo
    }

    override fun setEditable(editable: Boolean) {
    }

    override fun connectAccount(userId: String, authId: String, onSuccess: ((MeetComponent) -> Unit)?, onFailure: ((MeetComponent, String?, String?) -> Unit)?) {
        // Each callback updates isConnected and authSettings before it invokes the caller's
        // callback, and then dismisses the progress spinner.
        viewModel.checkAuthIdValid(userId, authId, onSuccess = { response ->
            Log.d(TAG, "checkAuthValid COMPLETED")
            isConnected = true
            authSettings = response?.data
            onSuccess?.invoke(this)
            ProgressHudManager.dismiss2()
        }, onFailure = { errorCode, errorMessage ->
            Log.d(TAG, "checkAuthValid FAILED")
            isConnected = false
            authSettings = null
            onFailure?.invoke(this, errorCode, errorMessage)
            ProgressHudManager.dismiss2()
        })
    }

    override fun getAccessToken(onSuccess: ((ConnectionApi.AccountToken?) -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        // The request runs in the activity's lifecycleScope, so it is cancelled when the activity
        // is destroyed.
        ZoomClient.requestAccessToken((context as AppCompatActivity).lifecycleScope, "zoom", onSuccess, onFailure)
    }

    override fun updateConnectedUi() {
        // The result is not returned here; it arrives through the userInfoResult observers.
        viewModel.getUserInfo(accountType)
    }

    override fun setConnectionStatus(success: Boolean) {
        super.setConnectionStatus(success)
        // The switch is enabled only when the component is connected and recordLocationEnabled is
        // true.
        autoRecordSwitch?.isEnabled = if (success) {
            recordLocationEnabled
        } else {
            false
        }
    }

    override fun clear() {
        super.clear()
        // removeObservers drops every observer owned by this activity on these LiveData, including
        // observers that other code registered with the same owner.
        viewModel.userInfoResult.removeObservers(context as AppCompatActivity)
        viewModel.disconnectResult.removeObservers(context as AppCompatActivity)
        viewModel.scheduleResult.removeObservers(context as AppCompatActivity)
        viewModel.updateResult.removeObservers(context as AppCompatActivity)
        viewModel.deleteResult.removeObservers(context as AppCompatActivity)
    }

    override fun release() {
        // When the disconnect completes, this observer hides alertView. It is registered before
        // disconnect is called, so it is in place for the REQUESTING update.
        viewModel.disconnectResult.observe(context as AppCompatActivity) { resource ->
            when(resource.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ProgressHudManager.showSpinner(context)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    alertView?.visibility = View.GONE
                    ProgressHudManager.dismiss2()
                }
                else -> { ProgressHudManager.dismiss2() }
            }
        }
        viewModel.disconnect(accountType)
    }

    override fun refreshStatusViews() {
        super.refreshStatusViews()
        // With no account, no record settings can arrive, so the record row is reset to its
        // disabled state.
        if (accountType == null) {
            updateRecordUI(null)
        }
    }

    fun updateRecordUI(settings: RecordSettings?) {
        NativeLogger.logInfo(TAG,"updateRecordUI: alreadyUpdateByMeetInfo = $recordOptionsApplied")
        // With no settings, the row stays visible, but the switch is turned off and disabled and
        // the location row is hidden.
        if (settings == null) {
            recordLayout?.visibility = View.VISIBLE
            autoRecordSwitch?.isChecked = false
            autoRecordSwitch?.isEnabled = false
            recordLocationLayout?.visibility = View.GONE
            recordLocationLayout?.isEnabled = false
            return
        }
        recordLayout?.visibility = View.VISIBLE
        // A meet's stored recordType wins over the account default. If none is stored, a pending
        // override turns "none" into a default location, and this mutates the caller's settings
        // object. Example: both kinds allowed, autoRecording "none" and pendingRecordOverride true
        // gives "cloud" and sets defaultRecordApplied.
        if (recordOptionsApplied) {
            settings.autoRecording = recordType
        } else if (pendingRecordOverride == true && settings.autoRecording == "none" && !defaultRecordApplied) {
            settings.autoRecording = if (settings.isCloudRecording) "cloud" else "local"
            defaultRecordApplied = true
        }

        autoRecordSwitch?.isEnabled = true
        // When both kinds are allowed, the user picks one through the location row, which is
        // enabled according to recordLocationEnabled.
        if (settings.isLocalRecording && settings.isCloudRecording) {
            when(settings.autoRecording) {
                "local" -> {
                    autoRecordSwitch?.isChecked = true
                    recordLocationText?.text = context.getString(R.string.Local_computer)
                    recordType = "local"
                    recordLocationLayout?.visibility = View.VISIBLE
                }
                "cloud" -> {
                    autoRecordSwitch?.isChecked = true
                    recordLocationText?.text = context.getString(R.string.Cloud)
                    recordType = "cloud"
                    recordLocationLayout?.visibility = View.VISIBLE
                }
                else -> {
                    recordType = "none"
                    recordLocationLayout?.visibility = View.GONE
                    autoRecordSwitch?.isChecked = false
                }
            }
            recordLocationLayout?.isEnabled = recordLocationEnabled
        } else if (settings.isLocalRecording) {
            if (settings.autoRecording == "local") {
                autoRecordSwitch?.isChecked = true
                recordLocationLayout?.visibility = View.VISIBLE
            }
            recordLocationText?.text = context.getString(R.string.Local_computer)
            recordLocationLayout?.isEnabled = false
            recordType = "local"
            recordLocationText?.setTextColor(MaterialColors.getColor(recordLocationText!!, R.attr.colorOnDisabled))
        } else if (settings.isCloudRecording) {
            if (settings.autoRecording == "cloud") {
                autoRecordSwitch?.isChecked = true
                recordLocationLayout?.visibility = View.VISIBLE
            }
            recordLocationText?.text = context.getString(R.string.Cloud)
            recordLocationLayout?.isEnabled = false
            recordType = "cloud"
            recordLocationText?.setTextColor(MaterialColors.getColor(recordLocationText!!, R.attr.colorOnDisabled))
        } else {
            recordLayout?.visibility = View.GONE
            recordLocationLayout?.visibility = View.GONE
            recordLocationLayout?.isEnabled = false
            recordType = "none"
        }
    }

    override fun updateOptionsView(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        NativeLogger.logInfo(TAG,"updateOptionsView: ")
        applyRecordOptions(meetInfo, ignoreOrgConfig)
        applyRecordToggles(meetInfo)
    }

    private fun applyRecordOptions(meetInfo: MeetInfo, ignoreOrgConfig: Boolean) {
        NativeLogger.logInfo(TAG,"setRecordOptions: isRecordingEnabled=${meetInfo.isJoinMuted}")
        // The meet's own values are taken, and recordOptionsApplied is set so that later
        // updateRecordUI calls keep this recordType. Setting isChecked also fires
        // onAutoRecordCheckedChanged when the value changes.
        if (ignoreOrgConfig) {
            recordOptionsApplied = true
            autoRecordSwitch?.isChecked = meetInfo.isJoinMuted
            recordType = meetInfo.vendorAutoRecordType
            recordLocationLayout?.visibility = if (meetInfo.isJoinMuted) View.VISIBLE else View.GONE
            recordLocationText?.text = if (meetInfo.vendorAutoRecordType == "cloud") context.getString(R.string.Cloud)
            else context.getString(R.string.Local_computer)
        } else if (meetInfo.isVideoEnabled) {
            pendingRecordOverride = true
        }
    }

    private fun applyRecordToggles(meetInfo: MeetInfo) {
        // The switches are restored from the same fields that saveOptions writes. For example,
        // participantVideoSwitch maps to isChatEnabled and hostMuteSwitch to isMuteParticipantsOnEntry.
        hostVideoSwitch?.isChecked = meetInfo.isHostVideoOn
        // participantVideoSwitch and hostMuteSwitch are restored from the same fields that
        // saveOptions writes them to.
        participantVideoSwitch?.isChecked = meetInfo.isChatEnabled
        hostMuteSwitch?.isChecked = meetInfo.isMuteParticipantsOnEntry
    }

    private fun onAutoRecordCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // This keeps the location row visible only while auto-record is checked.
        recordLocationLayout!!.visibility = if (isChecked) View.VISIBLE else View.GONE
    }

    private fun onRecordLocationClick(view: View) {
        showRecordTypeDialog()
    }

    private fun showRecordTypeDialog() {
        val adapter = DialogMenuAdapter()
        val items = ArrayList<String>()
        val typeValues = ArrayList<String>()
        typeValues.add("local")
        typeValues.add("cloud")
        items.add(context.getString(R.string.Record_on_the_local_computer))
        items.add(context.getString(R.string.Record_in_the_cloud))
        // indexOf returns -1 when recordType is "none", and the check below then preselects index
        // 1, "cloud".
        val selectedIndex = typeValues.indexOf(recordType)

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_with_recycler_view, null)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setPadding(0, UIDeviceHelper.dpToPx(context, 8f), 0, UIDeviceHelper.dpToPx(context, 8f))
        adapter.setItems(items)
        adapter.selectedPosition = selectedIndex
        if (adapter.selectedPosition < 0) {
            adapter.selectedPosition = 1
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(contentView)
            .show()
        // The listener maps the chosen position back through typeValues by index, so items and
        // typeValues must stay in the same order.
        adapter.setSelectionListener {
            dialog.dismiss()
            recordType = typeValues[adapter.selectedPosition]
            updateRecordLocationText()
        }
        recyclerView.adapter = adapter
    }

    private fun updateRecordLocationText() {
        // A recordType of "none" leaves the text unchanged.
        when (recordType) {
            "local" -> {
                recordLocationText?.text = context.getString(R.string.Local_computer)
            }
            "cloud" -> recordLocationText?.text = context.getString(R.string.Cloud)
        }
    }

    private fun isVideoOptionSupported(): Boolean {
        // The flag is read again on every call, so initOptionsView and saveOptions may see
        // different values.
        return MepCoreManager.getInstance().boardManager.isMeetVideoEnabled
    }
}
