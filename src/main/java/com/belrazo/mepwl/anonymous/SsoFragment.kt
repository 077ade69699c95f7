/*
 * Fragment for single sign-on with a back toolbar, an SSO button and a reload button. Tapping SSO
 * shows a floating view and fetches the SSO option for the "domain" argument through SsoViewModel.
 * When OnBoardingHelper reports site-name state 3, it builds an SSO URL and opens it directly. Any
 * other result, and any error, hands off to SsoLauncher.launchSso with the group's login options
 * and a PendingTask wrapping the "arg_uri" argument. The floating view is hidden at the end of
 * both callbacks.
 */
package com.belrazo.mepwl.anonymous

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.common.LoginLauncher
import app.common.SsoViewModel
import app.meeting.joininfo.SsoLauncher
import app.meetinglink.MeetingLinkUtils
import app.mvp.MxFragment
import app.binder.ResultCallback2
import app.model.SsoOption
import app.onboarding.OnBoardingHelper
import app.task.PendingTask
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.R
import androidx.fragment.app.Fragment

class SsoFragment : MxFragment() {
    companion object {

        /**
         * Returns an instance with no arguments, so "domain" and "arg_uri" stay null unless the
         * caller sets arguments before the view is created.
         */
        fun create(): Fragment {
            return SsoFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sso, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            getComponentActivity()?.onBackPressedDispatcher?.onBackPressed()
        }
        val ssoButton = view.findViewById<Button>(R.id.sso_button)
        val reloadButton = view.findViewById<ImageView>(R.id.reload_btn)
        // This may be null. The state-3 branch below asserts it is non-null when building the URL.
        val domain =  arguments?.getString("domain")
        var uri: Uri? = null
        arguments?.let {
            // On API 33 and above the typed getParcelable is used. Older versions read an untyped
            // Parcelable and cast it safely, giving null if the value is not a Uri.
            uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("arg_uri", Uri::class.java)
            } else {
                it.getParcelable<Parcelable>("arg_uri") as? Uri
            }
        }
        val viewModel = ViewModelProvider(this)[SsoViewModel::class.java]
        // Copies the var into a val so both callbacks capture one fixed value.
        val pinUri = uri
        ssoButton.setOnClickListener {
            // Shown before the asynchronous fetch; each callback path hides it with
            // hideFloatingView.
            ensureFloatView()
            viewModel.fetchSsoOption2(domain, object : ResultCallback2<SsoOption?> {
                override fun onResult(ssoOption: SsoOption?) {
                    val ssoGoWithGoogle =
                        OnBoardingHelper.getSiteNameState(ssoOption) == 3
                    if (ssoGoWithGoogle) {
                        // This shadows the outer uri and is taken from MeetingLinkUtils rather
                        // than from "arg_uri", which is what pinUri holds for the other branch.
                        val uri = MeetingLinkUtils.getMeetingUri(arguments)
                        val orgId = viewModel.orgId
                        // ssoOption is asserted non-null on this path.
                        val internalIdpId = ssoOption!!.internalIdpId
                        val ssoUrl = SsoLauncher.buildSsoUri(domain!!, orgId, internalIdpId, uri)
                        SsoLauncher.openSsoUri(context!!, ssoUrl)
                    } else {
                        val loginParam = viewModel.group?.getLoginOptions()
                        val pendingTask = PendingTask(200, pinUri)
                        SsoLauncher.launchSso(
                            requireContext(),
                            domain,
                            loginParam,
                            pendingTask,
                            ssoOption,
                            true
                        )
                    }
                    hideFloatingView()
                }

                // On error the flow matches the non-state-3 branch, but passes null in place of
                // the SSO option.
                override fun onError(errorCode: Int, message: String?) {
                    val loginParam = viewModel.group?.getLoginOptions()
                    val pendingTask = PendingTask(200, pinUri)
                    SsoLauncher.launchSso(
                        requireContext(),
                        domain,
                        loginParam,
                        pendingTask,
                        null,
                        true
                    )
                    hideFloatingView()
                }
            })
        }
        reloadButton.setOnClickListener {
            LoginLauncher.reload(requireContext(), false)
        }
        // The dark reload icon is set only on API 29 and above, while attached to a context and in
        // dark mode; otherwise the layout's icon stays.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(
                requireContext()
            )
        ) {
            reloadButton.setImageResource(R.drawable.ic_reload_dark)
        }
    }
}
