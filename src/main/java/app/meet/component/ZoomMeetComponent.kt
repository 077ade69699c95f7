/*
 * Abstract meeting-service component that shows a selectable service row, loads the connected
 * account and shows its status. showStartView inflates the row, stores the view references and
 * calls connect(false), which gets the token through fetchAccountToken. On success the token goes
 * into accountType and refreshStatusViews shows the account and a spinner and calls the subclass's
 * updateConnectedUi. setConnectionStatus then hides the spinner and shows Connected or Error. The
 * fields accountType, isConnected and isLoading hold the state that updateSubtitleView,
 * refreshStatusViews and the row click read, and the views are null until they are inflated, so
 * every view access uses a safe call.
 */
package app.meet.component

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.mvp.ColoredClickableSpan
import app.meeting.connection.MeetComponent
import app.meeting.connection.MeetComponent.MeetComponentFrom
import app.meeting.connection.MeetComponent.ServiceListener
import app.util.NativeLogger
import theme.ThemeColors
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder
import app.signing.model.ConnectionApi.AccountToken

@Suppress("MemberVisibilityCanBePrivate")
abstract class ZoomMeetComponent(
    context: Context,
    componentFrom: MeetComponentFrom
) : MeetComponent(context, componentFrom) {
    /**
     * View references filled in by showStartView; before that call the safe calls on them do
     * nothing.
     */
    private var connectedStatusView: TextView? = null
    private var connectButton: TextView? = null
    protected var meetTypeView: TextView? = null
        private set
    protected var meetTypeIcon: ImageView? = null
        private set
    private var accountView: TextView? = null
    private var dataView: View? = null
    private var progressIndicator: CircularProgressIndicator? = null

    protected var errorLayout: View? = null
        private set
    protected var errorMessageView: TextView? = null
        private set
    private var contentView: View? = null
    private var clickListener: ServiceListener? = null
    protected var alertView: View? = null
        private set
    /**
     * Set by setConnectionStatus and cleared by refreshStatusViews when there is no token; it
     * decides what a tap on the row does.
     */
    protected var isConnected: Boolean = false

    /**
     * Null means no connected account, and refreshStatusViews then shows the connect button.
     */
    protected var accountType: AccountToken? = null
    /**
     * Set to true at the start of connect, and set to false when the fetch fails or
     * refreshStatusViews finds no token.
     */
    protected var isLoading: Boolean = false

    /**
     * Redraws from the stored state without fetching the token again.
     */
    override fun updateSubtitleView() {
        NativeLogger.logInfo("ThirdPartMeetComponent", "updateSubtitleView: ")
        // With no token the views show the disconnected state. With a token the current connection
        // status is shown again.
        if (accountType == null) {
            refreshStatusViews()
        } else {
            setConnectionStatus(isConnected)
        }
    }

    abstract override fun connectAccount(
        userId: String,
        authId: String,
        onSuccess: ((MeetComponent) -> Unit)?,
        onFailure: ((MeetComponent, String?, String?) -> Unit)?
    )

    /** The connected account of the service: the component's getAccessToken/queryAccountToken. */
    open fun fetchAccountToken(
        onSuccess: (AccountToken?) -> Unit,
        onFailure: (Int?, String?) -> Unit
    ) = getAccessToken(onSuccess, onFailure)

    /**
     * showProgress only decides whether a HUD spinner is shown; both result paths dismiss it
     * anyway.
     */
    override fun connect(showProgress: Boolean) {
        if (showProgress) {
            ProgressHudManager.showSpinner(context)
        }
        isLoading = true
        fetchAccountToken(
            {
                ProgressHudManager.dismiss2()
                // A successful fetch may still deliver null, and then refreshStatusViews shows the
                // disconnected state.
                accountType = it
                refreshStatusViews()
            }
        ) { error, errorMsg ->
            ProgressHudManager.dismiss2()
            isLoading = false
            // The failure path leaves accountType and the status views as they were and only shows
            // the error dialog.
            showConnectFailed()
        }
    }

    /**
     * Shows a message only: the single dismiss button has no action.
     */
    fun showLoadingDialog() {
        AlertDialogBuilder(context)
            .setTitle(R.string.Loading_account)
            .setMessage(R.string.Loading_account_msg)
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    fun showConnectPrompt() {
        errorLayout?.visibility = View.VISIBLE
        // The inherited hint is put into the message text.
        errorMessageView?.text = context.getString(R.string.Please_connect_IntegrationName_account_to_continue, hint)
    }

    fun showConnectFailed() {
        AndroidUtils.showIntegrationErrorDialog(context, hint)
    }

    override fun refreshStatusViews() {
        if (accountType == null) {
            // Not connected
            connectButton?.visibility = View.VISIBLE
            connectedStatusView?.visibility = View.GONE
            accountView?.visibility = View.GONE
            progressIndicator?.visibility = View.GONE

            // Also reset states
            isLoading = false
            isConnected = false
        } else {
            // Please wait for loading
            connectButton?.visibility = View.GONE
            connectedStatusView?.visibility = View.GONE
            accountView?.visibility = View.VISIBLE
            // The login account from the token is shown while the status is still pending.
            accountView?.text = accountType?.loginAccount
            progressIndicator?.visibility = View.VISIBLE
            // The spinner stays visible until setConnectionStatus hides it.
            updateConnectedUi()
        }
    }

    abstract override fun updateConnectedUi()

    override fun setConnectionStatus(success: Boolean) {
        isConnected = success
        progressIndicator?.visibility = View.GONE
        connectedStatusView?.let { statusView ->
            statusView.visibility = View.VISIBLE
            if (success) {
                statusView.setTextColor(
                    ContextCompat.getColor(
                        statusView.context,
                        R.color.colorPositive
                    )
                )
                statusView.setBackgroundResource(R.drawable.bg_connected_status)
                statusView.text = statusView.context.getString(R.string.Connected)
                // Only success hides the error layout, and the failure branch leaves it as it is.
                errorLayout?.visibility = View.GONE
            } else {
                statusView.setTextColor(
                    ContextCompat.getColor(
                        statusView.context,
                        R.color.colorNegative
                    )
                )
                statusView.setBackgroundResource(R.drawable.bg_connect_error_status)
                statusView.text = statusView.context.getString(R.string.Error)
            }
        }
    }

    /**
     * Builds the hint text with a tappable span over the link word, whose tap calls release().
     */
    override fun initAlertView(container: ViewGroup) {
        alertView = LayoutInflater.from(context).inflate(
            R.layout.layout_zoom_meet_alert,
            container,
            true
        )

        alertView?.let {
            it.visibility = View.GONE
            val hintView = it.findViewById<TextView>(R.id.tv_error_msg)
            val connectHint = it.context.getString(R.string.Disconnect)
            // The text is the message, a space, then the link word.
            val fullText = String.format("%s %s", it.context.getString(R.string.Unable_to_edit_msg), connectHint)
            val sb = SpannableString(fullText)
            // indexOf finds the first match. For example, "Unable to edit." plus "Disconnect"
            // gives start 16 and end 26. If the message itself held the link word, the span would
            // land there instead.
            val start = fullText.indexOf(connectHint)
            val end = start + connectHint.length
            val linkColor = ThemeColors.getColorFromAttr(hintView, R.attr.colorPrimaryInverse)
            val foregroundColorSpan = ForegroundColorSpan(linkColor)
            val clickableSpan = ColoredClickableSpan(linkColor) { _, _ ->
                release()
            }

            sb.setSpan(foregroundColorSpan, start, end, 0)
            sb.setSpan(clickableSpan, start, end, 0)
            hintView.text = sb
            // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
            hintView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun showStartView(container: ViewGroup, clickListener: ServiceListener?) {
        this.clickListener = clickListener
        // Inflated without a parent and then added to container by hand.
        contentView = LayoutInflater.from(context).inflate(
            R.layout.layout_select_zoom_meet_data,
            null,
            false
        )
        container.addView(contentView)

        contentView?.let {
            dataView = it.findViewById(R.id.layout_zoom_data)
            progressIndicator = it.findViewById(R.id.progress)
            connectButton = it.findViewById(R.id.btn_connect)
            connectedStatusView = it.findViewById(R.id.tv_connected_status)
            accountView = it.findViewById(R.id.tv_meet_account)
            meetTypeView = it.findViewById(R.id.tv_meet_type)
            meetTypeIcon = it.findViewById(R.id.iv_meet_type)
            errorLayout = it.findViewById(R.id.layout_error)
            errorMessageView = it.findViewById(R.id.tv_error_msg)

            // Taps are ignored while the spinner is shown, so a pending load or a release already
            // in progress can't be started twice.
            dataView?.setOnClickListener {
                progressIndicator?.let {
                    if (it.isShown) return@setOnClickListener
                }

                // When connected, the row selects the service. Otherwise it releases the
                // component, reports the service as unavailable and shows only the spinner, which
                // also blocks further taps.
                if (isConnected) {
                    this.clickListener?.onServiceSelected(subtitle)
                } else {
                    this.release()
                    this.clickListener?.onServiceUnavailable(subtitle)
                    connectButton?.visibility = View.GONE
                    connectedStatusView?.visibility = View.GONE
                    errorLayout?.visibility = View.GONE

                    progressIndicator?.visibility = View.VISIBLE
                }
            }

            // Loads the account without the HUD, because the row has its own spinner.
            connect(false)
        }
    }

    /**
     * This component has no join view, so the call does nothing.
     */
    override fun showJoinView(container: ViewGroup, clickListener: ServiceListener?) = Unit
}
