/*
 * Provides a Zoom meeting component for the MR flow: it inflates the MR layouts, fetches the
 * host's Zoom authorization and writes switch states into meeting input. queryAccountAuth sets the
 * shared isConnected and authSettings on success and clears both on failure. getMeetOptions and
 * isEditable read that state afterwards. showJoinView must run before
 * updateSubtitleViewForFenvaRia, since meetInfoView stays null until then.
 */
package app.meet.component

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.fenvaria.CreateFenvaRia
import app.fenvaria.MeetInputData
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponent.MeetComponentFrom
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

class ZoomMeetMRComponent(context: Context, componentFrom: MeetComponentFrom) :
    ZoomMeetComponent2(context, componentFrom) {
    /**
     * Assigned only in showJoinView; until then the safe call in updateSubtitleViewForFenvaRia
     * skips the update.
     */
    private var meetInfoView: TextView? = null

    override fun reset() {
        showConnectPrompt()
    }

    override fun updateSubtitleViewForFenvaRia(isEdit: Boolean, location: String?) {
        meetInfoView?.let {
            it.text = if (isEdit)
                context.getString(R.string.The_meeting_host_needs_to_connect_their_Zoom_account)
            else context.getString(R.string.The_meeting_host_needs_to_connect_their_Zoom_account)
        }
    }

    override fun getMeetOptions(): CreateFenvaRia.VendorAuthInfo? {
            // Auth info is built only when connected with non-null settings; a successful query
            // that returned null data still yields null here.
            if (isConnected) {
                val userData = authSettings
                if (userData != null) {
                    return CreateFenvaRia.VendorAuthInfo().apply {
                        authId = userData.authId
                        loginAccount = userData.email
                        userId = userData.moxoUserId
                    }
                }
            }
            return null
        }

    override fun showDetail(container: ViewGroup) {
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_via_zoom_for_mr, container, true)
    }

    // show the meet address on the UI
    override fun showJoinView(container: ViewGroup, clickListener: MeetComponent.ServiceListener?) {
        meetInfoView = LayoutInflater.from(context).inflate(
            R.layout.layout_select_zoom_meet_data_for_mr,
            container,
            true
        ).findViewById(R.id.tv_meet_info)
    }

    override fun isEditable(): Boolean {
        // Either flag is enough, so a success with null data still counts as editable.
        return authSettings != null || isConnected
    }

    override fun queryAccountAuth(
        userId: String,
        showProgress: Boolean,
        onSuccess: ((component: MeetComponent) -> Unit)?,
        onFailure: ((component: MeetComponent, vendor: String?, errorMessage: String?) -> Unit)?
    ) {
        Log.d(TAG, "queryAccountAuth userId={}", userId)
        if (showProgress) {
            ProgressHudManager.showSpinnerCancelable(context, false)
        }
        viewModel.queryHostAuthId(userId, {
            Log.d(TAG, "queryAccountAuth COMPLETED")
            isConnected = true
            authSettings = it?.data
            // Only the request-input flow resets the default-record flag and redraws recording
            // options from the fetched settings.
            if (componentFrom == MeetComponentFrom.MEET_REQUEST_INPUT) {
                defaultRecordApplied = false
                updateRecordUI(authSettings?.recordSettings)
            }
            onSuccess?.invoke(this)
            // The spinner is dismissed after the caller's callback has run, in both outcomes.
            ProgressHudManager.dismiss2()
        }, { vendor, errorMessage ->
            Log.d(TAG, "queryAccountAuth FAILED")
            // Failure clears the recording UI and auth state, so getMeetOptions then returns null.
            updateRecordUI(null)
            isConnected = false
            authSettings = null
            onFailure?.invoke(this, vendor, errorMessage)
            ProgressHudManager.dismiss2()
        })
    }


    override fun saveInputOptions(meetInputData: MeetInputData?) {
        // A null input writes nothing; a null session leaves only meetType set.
        meetInputData?.apply {
            meetType = "SERVICE_ZOOM"
            session?.apply {
                // A switch that is not present counts as off.
                autoRecording = autoRecordSwitch?.isChecked ?: false
                hostVideoOn = hostVideoSwitch?.isChecked ?: false
                participantVideoOn = participantVideoSwitch?.isChecked ?: false
                muteUponEntry = hostMuteSwitch?.isChecked ?: false
                // With the auto-record switch off, the type is "none" even when recordType holds a
                // value.
                vendorRecordingType = if (autoRecording == true) recordType else "none"
            }
        }
    }

    companion object {
        private const val TAG = "ZMMeetMRComponent"
    }
}
