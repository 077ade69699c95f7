/*
 * Handles a Microsoft Teams meeting in the meet-request screens. queryAccountAuth asks the view
 * model for the host's account authorization and stores the outcome in the inherited isConnected,
 * authInfo and authValid fields. isEditable and getMeetOptions read that state, so their results
 * depend on a query having completed first.
 */
package app.meet.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponent.MeetComponentFrom
import app.meeting.connection.MeetComponent.ServiceListener
import app.fenvaria.CreateFenvaRia
import app.fenvaria.MeetInputData
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

/**
 * Variant of MSTeamMeetComponent for the meet-request flow: it inflates the "_for_mr" layouts and
 * reads connection state through meetViewModel.
 */
class MSTeamMeetComponent2(context: Context, componentFrom: MeetComponentFrom) : MSTeamMeetComponent(context, componentFrom) {
    private var meetInfoView: TextView? = null

    /**
     * Editable once a query has set authInfo or marked the component connected.
     */
    override fun isEditable(): Boolean = authInfo != null || isConnected

    override fun showDetail(container: ViewGroup) {
        val detailView: View = LayoutInflater.from(context).inflate(R.layout.layout_meeting_via_zoom_for_mr,  container, true)
        val typeIcon = detailView.findViewById<ImageView>(R.id.iv_meet_type)
        val typeLabel = detailView.findViewById<TextView>(R.id.tv_meet_type)
        typeIcon.setImageResource(R.drawable.ic_ms_team_meeting)
        typeLabel.text = context.getString(R.string.Meeting_via_Microsoft_Teams)
    }

    /**
     * Has no effect until showJoinView has stored meetInfoView.
     */
    override fun updateSubtitleViewForFenvaRia(isEdit: Boolean, location: String?) {
        meetInfoView?.let {
            it.text = if(isEdit){
                context.getString(R.string.The_meeting_host_needs_to_connect_their_Microsoft_account)
            }else{
                context.getString(R.string.The_meeting_host_needs_to_connect_their_Microsoft_account)
            }

        }
    }

    /**
     * Resetting shows the inherited connect prompt.
     */
    override fun reset() {
        showConnectPrompt()
    }

    override fun showJoinView(container: ViewGroup, clickListener: ServiceListener?) {
        val contentView  = LayoutInflater.from(context).inflate(R.layout.layout_select_zoom_meet_data_for_mr,  container, true)

        meetInfoView = contentView.findViewById(R.id.tv_meet_info)

        contentView.findViewById<ImageView>(R.id.iv_meet_type).setImageResource(R.drawable.ic_ms_team_meeting)
    }

    /**
     * Only meetType is written; any session fields are left unchanged.
     */
    override fun saveInputOptions(meetInputData: MeetInputData?) {
        meetInputData?.let {
            it.meetType = "SERVICE_MSTEAM"
        }
    }


    /**
     * The spinner is shown only when showProgress is true, but both callbacks dismiss it after
     * calling the caller's callback. On success, authValid is true only if the account's allowed
     * online meeting providers include teamsForBusiness; a null account or list gives false. On
     * failure, authValid keeps its previous value.
     */
    override fun queryAccountAuth(userId: String, showProgress: Boolean, onSuccess: ((MeetComponent) -> Unit)?, onFailure: ((MeetComponent, String?, String?) -> Unit)?) {
        Log.d("MSTeamMeetMRComponent","queryAccountAuth userId={}", userId)

        if (showProgress) {
            ProgressHudManager.showSpinnerCancelable(context, false)
        }

        meetViewModel.queryHostAuthID(userId, { account ->
            Log.d("MSTeamMeetMRComponent","queryAccountAuth COMPLETED")
            isConnected = true
            authInfo = account?.data
            authValid = authInfo?.allowedOnlineMeetingProviders?.let {  it.contains("teamsForBusiness") } ?: false
            onSuccess?.invoke(this)
            ProgressHudManager.dismiss2()
        }, { errCode, errMsg ->
            Log.d("MSTeamMeetMRComponent","queryAccountAuth FAILED")
            isConnected = false
            authInfo = null
            onFailure?.invoke(this, errCode, errMsg)
            ProgressHudManager.dismiss2()
        })
    }

    /**
     * Returns null unless the connected flag and authInfo are both set; the non-null assertions
     * rely on that check.
     */
    override fun getMeetOptions(): CreateFenvaRia.VendorAuthInfo? {
        if(isConnected && authInfo!=null){
            return CreateFenvaRia.VendorAuthInfo().also {
                it.authId = authInfo!!.authId
                it.loginAccount = authInfo!!.mail
                it.userId = authInfo!!.moxoUserId
            }
        }

        return null
    }
}
