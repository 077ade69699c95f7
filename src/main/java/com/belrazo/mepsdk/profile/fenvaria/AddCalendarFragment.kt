/*
 * Builds a list with two calendar rows. Each row either starts a sign-in or, when that calendar is
 * already linked, opens a screen with its stored credential. A sign-in first asks
 * MyProfileInteractorImpl for an access token. The Google path then opens a built URL with
 * UIDeviceHelper, while the Outlook path launches OAuthActivity through warehouseLaunch. Results
 * from that launcher, or from an OAuthEvent on the EventBus, go to the activity-scoped
 * AvailabilityViewModel through saveLoginInfo. Its loginResult and disconnectResult LiveData then
 * drive the floating progress view, a snackbar and the badge refresh.
 */
package com.belrazo.mepsdk.profile.fenvaria

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.calendar.GoogleCalendarClient
import app.calendar.OutlookCalendarClient
import app.chatdata.Resource
import app.events2.EventBus
import app.image.SnackbarUtils
import app.mvp.MxFragment
import availability2.AvailabilityViewModel
import com.google.android.material.snackbar.Snackbar
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthEvent
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.central.auth.registerForAuthResult
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddCalendarFragment : MxFragment() {

    /**
     * Scoped to the activity in onCreate, so its LiveData outlives this fragment's view; that is
     * why onDestroyView clears both results.
     */
    private lateinit var viewModel: AvailabilityViewModel
    /**
     * Scoped to this fragment; performGoogleLogin fills its service, token and callback action
     * before calling buildTargetUrl.
     */
    private lateinit var authViewModel: OAuthViewModel

    /**
     * Result handlers for the Outlook sign-in started in performMsLogin. A non-null result is
     * saved through doOutlookAuth, a null one is only logged, and failures are only logged.
     */
    private val warehouseLaunch = registerForAuthResult({
        Log.d(TAG, "outlookAuthResult: $it")
        if (it != null) {
            doOutlookAuth(it)
        }
    }, { errorCode, message ->
        Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
    })

    /**
     * Set by initGoogleCalendar and initOutlookCalendar; refreshLoginStatus reads them, so it must
     * run after both or the lateinit access throws.
     */
    private lateinit var calendarLayout: ViewGroup
    private lateinit var gLoginStatusView: MXSRTypeBadgeView
    private lateinit var oLoginStatusView: MXSRTypeBadgeView

    companion object {
        fun newInstance(): Fragment {
            return AddCalendarFragment().apply {
                // The arguments bundle is empty; the fragment reads no arguments.
                arguments = Bundle().apply {

                }
            }
        }

        private const val TAG = "AddCalendarFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java]
        authViewModel = ViewModelProvider(this)[OAuthViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_add_calendar, container, false)
        return rootView
    }

    override fun onDestroyView() {
        EventBus.unregister(this)
        // LiveData hands its latest value to each new observer, so a stale COMPLETED would show
        // the snackbar again when the view is recreated, for example on returning from
        // DisconnectCalendarFragment.
        viewModel.loginResult.value = null
        viewModel.disconnectResult.value = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops any items already added by the host, so this screen shows no menu items.
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this flag onCreateOptionsMenu is not called, and the host's items would stay
        // visible.
        super.setHasOptionsMenu(true)
        // Registration is tied to the view's life, so onAuthEvent is delivered only between here
        // and onDestroyView.
        EventBus.register(this)

        calendarLayout = view.findViewById<ViewGroup>(R.id.calendar_layout)
        // Both rows must exist before refreshLoginStatus, which sets their badges.
        initGoogleCalendar()
        initOutlookCalendar()
        refreshLoginStatus()
        // REQUESTING shows the floating view, and COMPLETED hides it, refreshes the badges and
        // shows a snackbar. Any other status, including a null value, only hides the view and logs
        // a warning.
        viewModel.loginResult.observe(viewLifecycleOwner, FunctionObserver {
            when (it?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    ensureFloatView()
                }
                Resource.ResourceStatus.COMPLETED -> {
                    hideFloatingView()
                    refreshLoginStatus()
                    SnackbarUtils.makeWithText(requireActivity().window.decorView,
                        getString(R.string.connected_successfully), Snackbar.LENGTH_SHORT).show()
                }
                else -> {
                    hideFloatingView()
                    com.belrazo.util.Log.w(TAG, "observe: unknown state!")
                }
            }
        })
        // Only COMPLETED matters here; it re-reads the link state so a removed calendar loses its
        // badge.
        viewModel.disconnectResult.observe(viewLifecycleOwner, FunctionObserver {
            when (it?.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    refreshLoginStatus()
                }
                else -> {}
            }
        })
    }

    private fun performGoogleLogin() {
        Log.d(TAG, "performGoogleLogin: ")
        // The token is stored as given, even if null, and buildTargetUrl combines it with the
        // service and callback action into the URL that is opened.
        MyProfileInteractorImpl.generateAccessToken(object : ResultCallback2<String?> {
            override fun onResult(mepAccessToken: String?) {
                authViewModel.service = OAuthViewModel.SERVICE_GOOGLE_CALENDAR
                authViewModel.accessToken = mepAccessToken
                authViewModel.callbackAction = OAuthViewModel.SERVICE_GOOGLE_CALENDAR
                val uri = Uri.parse(authViewModel.buildTargetUrl())
                Log.d(TAG, "generateAccessToken: uri=$uri")
                UIDeviceHelper.openUri(requireContext(), uri)
            }

            // Token errors are logged and shown, and no login is started.
            override fun onError(errorCode: Int, errorString: String?) {
                Log.e(TAG, "generateAccessToken: errorCode=$errorCode, errorString=$errorString")
                // The safe calls skip the snackbar when the fragment is no longer attached to an
                // activity.
                activity?.window?.decorView?.let { decorView ->
                    SnackbarUtils.makeWithText(decorView, errorString ?: "$errorCode", Snackbar.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun performMsLogin() {
        Log.d(TAG, "performMsLogin: ")
        MyProfileInteractorImpl.generateAccessToken(object : ResultCallback2<String?> {
            override fun onResult(accessToken: String?) {
                // A null token starts nothing. An empty string still launches OAuthActivity and
                // then also logs the warning below.
                accessToken?.let {
                    warehouseLaunch.launch(
                        OAuthActivity.buildIntent(
                            requireContext(),
                            OAuthViewModel.SERVICE_OUTLOOK_CALENDAR,
                            accessToken,
                            null
                        )
                    )
                }
                if (accessToken == null || accessToken.isEmpty()) {
                    Log.w(TAG, "generateAccessToken: failed to get access token!")
                }
            }

            // As in performGoogleLogin, the error is logged and shown as a snackbar, and no
            // sign-in starts.
            override fun onError(errorCode: Int, errorString: String?) {
                Log.e(TAG, "generateAccessToken: errorCode=$errorCode, errorString=$errorString")
                activity?.window?.decorView?.let { decorView ->
                    SnackbarUtils.makeWithText(decorView, errorString ?: "$errorCode", Snackbar.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Each badge is checked on its own. If only Outlook is linked, the Google badge is GONE and
     * the Outlook badge is VISIBLE.
     */
    private fun refreshLoginStatus() {
        Log.d(TAG, "refreshLoginStatus: ")
        if (GoogleCalendarClient.isLinked()) {
            gLoginStatusView.visibility = View.VISIBLE
        } else {
            gLoginStatusView.visibility = View.GONE
        }

        if (OutlookCalendarClient.isLinked()) {
            oLoginStatusView.visibility = View.VISIBLE
        } else {
            oLoginStatusView.visibility = View.GONE
        }
    }

    private fun showGoAccountInfo() {
        Log.d(TAG, "showGoAccountInfo: ")
        // Replaces the content of fragment_container and adds the change to the back stack. Back
        // returns here with a new view, so onViewCreated rebuilds the rows.
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                DisconnectCalendarFragment.newInstance(
                    "calendar_type_google",
                    viewModel.getStoredCredential(OAuthViewModel.SERVICE_GOOGLE_CALENDAR)
                ),
                "DisconnectCalendarFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun showMsAccountInfo() {
        Log.d(TAG, "showMsAccountInfo: ")
        // Same as showGoAccountInfo, but passes the Outlook type and the Outlook stored
        // credential.
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                DisconnectCalendarFragment.newInstance(
                    "calendar_type_outlook",
                    viewModel.getStoredCredential(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR)
                ),
                "DisconnectCalendarFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun doOutlookAuth(it: AuthResult) {
        Log.d(TAG, "doOutlookAuth: ")
        // Same save step as onAuthEvent, so both result paths update loginResult in the same way.
        viewModel.saveLoginInfo(it)
    }

    private fun initGoogleCalendar() {
        Log.d(TAG, "initGoogleCalendar: ")
        // Inflated without attaching and added at the end, so each call adds exactly one row to
        // calendarLayout.
        val calendarItem: View = layoutInflater.inflate(R.layout.third_calendar_item, calendarLayout, false)
        val iconView = calendarItem.findViewById<ImageView>(R.id.iv_calendar_logo)
        val titleView = calendarItem.findViewById<TextView>(R.id.tv_title)
        // The cast throws a ClassCastException unless the layout's tv_login_status is an
        // MXSRTypeBadgeView.
        gLoginStatusView = calendarItem.findViewById<View>(R.id.tv_login_status) as MXSRTypeBadgeView
        // The link state is read at click time, not taken from the badge, so a stale badge cannot
        // send the click down the wrong path.
        calendarItem.setOnClickListener {
            if (GoogleCalendarClient.isLinked()) {
                showGoAccountInfo()
            } else {
                performGoogleLogin()
            }
        }
        iconView.setImageResource(R.drawable.ic_google_cal)
        titleView.setText(R.string.Google_Calendar)
        gLoginStatusView.setTypeColor(Color.parseColor("#2F7959"))
        calendarLayout.addView(calendarItem)
    }

    private fun initOutlookCalendar() {
        Log.d(TAG, "initOutlookCalendar: ")
        // Mirrors initGoogleCalendar; only the icon, title, badge field and click targets differ.
        val calendarItem: View = layoutInflater.inflate(R.layout.third_calendar_item, calendarLayout, false)
        val iconView = calendarItem.findViewById<ImageView>(R.id.iv_calendar_logo)
        val titleView = calendarItem.findViewById<TextView>(R.id.tv_title)
        oLoginStatusView = calendarItem.findViewById<View>(R.id.tv_login_status) as MXSRTypeBadgeView
        calendarItem.setOnClickListener {
            if (OutlookCalendarClient.isLinked()) {
                showMsAccountInfo()
            } else {
                performMsLogin()
            }
        }
        iconView.setImageResource(R.drawable.ic_outlook_cal)
        titleView.setText(R.string.Outlook_Calendar)
        oLoginStatusView.setTypeColor(Color.parseColor("#2F7959"))
        calendarLayout.addView(calendarItem)
    }

    /**
     * Handled on the main thread. A null result is ignored, and a non-null one is saved as in
     * doOutlookAuth.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthEvent(event: OAuthEvent) {
        Log.d(TAG, "onAuthEvent: event=$event")
        val result = event.result
        if (result != null) {
            viewModel.saveLoginInfo(result)
        }
    }
}
