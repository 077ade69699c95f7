/*
 * Reads a web address from the user. It then starts a new co-browsing session or, when the
 * open_url argument is set, opens the address as a further tab. onViewCreated wires the text
 * field, the button and a single MeetCallback. startQuaraRa checks the address, shows progress and
 * sends the request through LiveMeetManager. The callback ends the activity with RESULT_OK on
 * success; on failure it shows an inline error, a dialog or a general error, and then restores the
 * button. Event bus messages can close the screen or replay a conflict tip cached by an earlier
 * failure.
 */
package com.belrazo.binder.ui.meet

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import org.greenrobot.eventbus.Subscribe
import app.image.ImePadding
import app.image.UserNames
import app.mvp.MxFragment
import theme.ThemeColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.CommonDialog.AlertDialogBuilder
import com.belrazo.binder.ui.util.AndroidUtils
import app.quarara.QuaraRaProvider
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

/**
 * The fragment to start new session of co-browse.
 */
class StartQuaraRaFragment : MxFragment() {

    private lateinit var urlGroup: TextInputLayout
    private lateinit var urlEditText: TextInputEditText
    private lateinit var startButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * True while a request is running. While it is set, text edits cannot re-enable the start
     * button.
     */
    private var proceeding = false
    /**
     * Read once from the open_url argument. It chooses the toolbar title, the button label and
     * which request startQuaraRa sends.
     */
    private var openUrl = false

    /**
     * Holds "error_tip_cb_share" after a refusal with no known conflict, so that event 531 can try
     * the unavailable dialog again. Otherwise it is empty.
     */
    private var cacheErrorTip: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        openUrl = arguments?.getBoolean("open_url", false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start_quarara, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in onViewCreated, so events arrive only while the view
        // and its lateinit fields exist.
        EventBusHelper.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(evt: EventBusHelper.QuadEvent) {
        val type = evt.type
        Log.d(TAG, "StartQuaraRaFragment onSubscribeEvent = {}", type)
        // Type 529 closes the screen with RESULT_CANCELED, but only in open-url mode. Type 531
        // replays a cached tip. Other types are ignored.
        when (type) {
            529 -> {
                if (openUrl) {
                    activity?.let {
                        it.setResult(Activity.RESULT_CANCELED)
                        it.finish()
                    }
                }
            }

            531 -> {
                showCacheErrorTips()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.app_bar_layout)?.let {
            ImePadding.padTopForIme(it)
        }

        EventBusHelper.register(this)

        val toolbar = view.findViewById<Toolbar>(R.id.start_quarara_toolbar)
        toolbar.setTitle(if (openUrl) R.string.New_Cobrowsing_Tab else R.string.Start_Co_Browsing)
        toolbar.setNavigationOnClickListener { vv -> onCloseClicked(vv) }

        urlGroup = view.findViewById(R.id.start_quarara_url_group)
        urlEditText = view.findViewById(R.id.start_quarara_url)
        startButton = view.findViewById(R.id.start_quarara_start)
        progressBar = view.findViewById(R.id.start_quarara_progress)

        urlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Blank input, including input of only spaces, leaves the button disabled. While a
                // request runs the button is left as it is, and any edit clears the URL error.
                if (!proceeding) {
                    startButton.isEnabled = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                }
                urlGroup.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        val callback = object : MeetCallback<Void> {
            override fun onSuccess(response: Void?) {
                activity?.let {
                    it.setResult(Activity.RESULT_OK)
                    it.finish()
                }
            }

            // Code 2051 marks the address invalid inline, code 2052 explains why co-browsing is
            // unavailable, and any other code shows the general dialog. Progress is cleared in
            // every case.
            override fun onError(error: MeetError) {
                when (error.errorCode) {
                    2051 -> {
                        showUrlError()
                    }

                    2052 -> {
                        showUnavailableDialog()
                    }

                    else -> showGeneralError()
                }
                showProgress(false)
            }
        }

        startButton.setText(if (openUrl) R.string.Open else R.string.Start)
        startButton.setOnClickListener { v -> startQuaraRa(callback, v) }
        urlEditText.requestFocus()
    }

    private fun startQuaraRa(
        callback: MeetCallback<Void>,
        view: View
    ) {
        var url = urlText
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        // An address that fails Patterns.WEB_URL stops here with the inline error, before progress
        // starts.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            showUrlError()
            return
        }
        showProgress(true)
        if (openUrl) {
            val provider = LiveMeetManager.getInstance().quaraRaProvider
            // With no provider nothing is sent, so the progress spinner is hidden again.
            if (provider == null) {
                showGeneralError()
                showProgress(false)
            } else {
                provider.openUrl(url, callback)
            }
        } else {
            LiveMeetManager.getInstance().startQuaraRa2(
                QuaraRaProvider.createStartOptions(
                    UserNames.getFallbackUserName(LiveMeetManager.getInstance().myRoster),
                    ThemeColors.getColor(requireContext(), R.attr.colorPrimary, 0),
                    url
                ), callback
            )
        }
    }

    /**
     * Keeps the proceeding field and the button in step. While proceeding, the label is blanked
     * and the spinner is shown. When it ends, the label returns and the button is enabled only for
     * non-empty text.
     */
    private fun showProgress(proceeding: Boolean) {
        this.proceeding = proceeding
        if (proceeding) {
            startButton.text = ""
            startButton.isEnabled = false
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
            startButton.setText(if (openUrl) R.string.Open else R.string.Start)
            startButton.isEnabled = !TextUtils.isEmpty(urlText)
        }
    }

    private fun showGeneralError() {
        Log.d(TAG, "showGeneralErrorDialog")

        val activity = activity ?: return

        AndroidUtils.showAlertDialog(
            activity,
            R.string.Something_went_wrong,
            R.string.We_were_unable_to_start_co_browsing_Please_try_again,
            R.string.Dismiss,
            null,
            0,
            null,
            false
        )
    }

    private fun showUrlError() {
        urlGroup.error = getString(R.string.Invalid_URL_or_page_doesnt_exist)
        urlGroup.isErrorEnabled = true
    }

    private fun showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog")
        val liveMeetManager = LiveMeetManager.getInstance()
        // The first matching conflict is used: file sharing, then screen sharing, then an active
        // co-browse.
        val message = when {
            liveMeetManager.isFilePresenting -> getString(R.string.Unable_to_co_browse_while_sharing_files)
            liveMeetManager.isScreenSharing -> getString(R.string.Unable_to_co_browse_while_screen_sharing)
            liveMeetManager.isQuaraRaActive -> getString(R.string.There_is_already_co_browsing_in_progress)
            else -> {
                // Remember the tip so it can be shown on a later event
                cacheErrorTip = "error_tip_cb_share"
                return
            }
        }

        // Showing the dialog clears the cached tip, so a later 531 event does not show it again.
        cacheErrorTip = ""

        val dlg = AlertDialogBuilder(activity).run {
            setMessage(message)
            setPositiveButton(R.string.OK, this@StartQuaraRaFragment)
            create()
        }
        showDialog2(dlg, "start_co_browsing_warning_dlg")
    }

    /**
     * If the tip is still cached, showUnavailableDialog is tried again. When there is still no
     * conflict, that call caches the tip again.
     */
    private fun showCacheErrorTips() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip)
        if (TextUtils.equals(cacheErrorTip, "error_tip_cb_share")) {
            showUnavailableDialog()
        }
    }

    private val urlText: String
        /**
         * Trims spaces and control characters from both ends. It gives an empty string when the
         * field has no text.
         */
        private get() = urlEditText.text?.toString()?.trim { it <= ' ' } ?: ""

    private fun onCloseClicked(v: View) {
        activity?.let {
            it.setResult(Activity.RESULT_CANCELED)
            it.finish()
        }
    }

    companion object {
        private val TAG = StartQuaraRaFragment::class.java.simpleName
    }
}
