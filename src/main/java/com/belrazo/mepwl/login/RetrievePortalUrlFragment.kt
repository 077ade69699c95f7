/*
 * Collects either an email address or a phone number, keeps the continue button enabled only while
 * the active input validates, and sends a portal URL request through the activity-scoped
 * LoginViewModel2 along with a domain built in onCreate. Text watchers, the phone watcher and the
 * switch all funnel into updateContinueButton, which reads the switch state to choose the
 * validator. On submit, a network check may hand off to retrySubmit; otherwise ensureFloatView is
 * called and the view model request runs. Its callback either passes domain, address and mode to a
 * host activity implementing PortalUrlHelpContract.IView, or shows an error dialog chosen by code.
 */
package com.belrazo.mepwl.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binder.ResultCallback2
import dialog.AlertDialogBuilder
import app.image.InputValidator
import androidx.window.core.layout.WindowSizeClass
import app.image.WindowSizeClassHelper
import app.mvp.MxFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.R

/**
 * Fragment for requesting the portal URL - lets users enter their
 * email or mobile number and sends the request for their domain.
 *
 * Features:
 * - Email or mobile number input with toggle
 * - Input validation (email format / phone number format)
 * - Loading state during API call
 * - Error handling for various scenarios
 * - Responsive layout for phone and tablet
 */
class RetrievePortalUrlFragment : MxFragment() {

    companion object {
        fun newInstance(): Fragment {
            return RetrievePortalUrlFragment()
        }
    }

    /**
     * Obtained from the activity's ViewModelProvider, so the instance is shared with the host
     * activity and its other fragments; it is created lazily, on first access in
     * submitPortalUrlRequest.
     */
    private val viewModel: LoginViewModel2 by lazy {
        ViewModelProvider(requireActivity()).get(LoginViewModel2::class.java)
    }

    // Views
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEdit: TextInputEditText
    private lateinit var phoneNumberView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var continueButton: Button

    /**
     * Assigned in onCreate and read only by submitPortalUrlRequest and its callback, which run
     * later.
     */
    private lateinit var domain: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment instance by prefixing "app" to the default_domain resource; the
        // same value is sent with the request and handed to the host activity on success.
        domain = "app" + resources.getString(R.string.default_domain)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_retrieve_portal_url, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { navigateBack() }

        // Find views
        emailLayout = view.findViewById(R.id.email_layout)
        emailEdit = view.findViewById(R.id.editEmail)
        phoneNumberView = view.findViewById(R.id.epnv_retrieve_portal_url)
        emailOrPhoneSwitch = view.findViewById(R.id.email_phone_switch)
        continueButton = view.findViewById(R.id.btn_continue)

        // Must follow the five findViewById assignments above, because the listeners it installs
        // read those lateinit views.
        setupInputViews()

        // Observe window size class changes for tablet layout adaptation
        WindowSizeClassHelper.observeWindowSizeClass(requireContext(), view, object : WindowSizeClassHelper.WindowSizeClassListener {
            override fun onWindowSizeClassChanged(view: View?, windowSizeClass: WindowSizeClass) {
                if (view != null) {
                    // Widths of at least 840 dp take the large layout: a 900 dp window lands here,
                    // and a 600 dp window takes the else branch.
                    if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                        // Tablet/Large layout: grid: 25% | content | 75%
                        val params = continueButton.layoutParams
                        params.width = ViewGroup.MarginLayoutParams.WRAP_CONTENT
                        (params as? Toolbar.LayoutParams)?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        // Reassigning the params makes the button request a new layout with the
                        // changed width.
                        continueButton.layoutParams = params

                        WindowSizeClassHelper.animateGuideline(view, R.id.guideline_25percent, 0.25f)
                        WindowSizeClassHelper.animateGuideline(view, R.id.guideline_75percent, 0.75f)
                    } else {
                        // Phone layout: grid: 0% | content | 100%
                        val params = continueButton.layoutParams
                        params.width = ViewGroup.MarginLayoutParams.MATCH_PARENT
                        (params as? Toolbar.LayoutParams)?.gravity = Gravity.CENTER
                        continueButton.layoutParams = params

                        WindowSizeClassHelper.animateGuideline(view, R.id.guideline_25percent, 0f)
                        WindowSizeClassHelper.animateGuideline(view, R.id.guideline_75percent, 1.0f)
                    }
                }
            }
        })

    }
    private fun setupInputViews() {
        // Setup email TextView
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Revalidates on every keystroke using the switch's current mode, so while phone is
            // selected an email edit rechecks the phone number instead.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshContinueButton(emailOrPhoneSwitch.isPhoneSelected())
            }
        })

        // Setup continue button
        continueButton.setOnClickListener { onContinueClick() }
        // Stays disabled until a validation pass in updateContinueButton enables it.
        continueButton.isEnabled = false

        emailOrPhoneSwitch.setOnClickListener { onEmailOrPhoneSwitchClick() }
        // The selected callback is what swaps the visible input and revalidates; the click
        // listener only changes the selection.
        emailOrPhoneSwitch.setOnSelectedListener {
            onSwitchSelected(it)
        }
        emailOrPhoneSwitch.setVisibility(View.VISIBLE)

        // Setup Phone Number View
        phoneNumberView.setFragmentManager(parentFragmentManager)
        phoneNumberView.setPhoneNumberWatcher {
            onPhoneNumberChanged()
        }
    }

    private fun onSwitchSelected(isPhoneNumberEnabled: Boolean) {
        if (isPhoneNumberEnabled) {
            emailLayout.visibility = View.GONE
            phoneNumberView.visibility = View.VISIBLE
        } else {
            phoneNumberView.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
        }

        updateContinueButton(isPhoneNumberEnabled)
    }

    private fun onEmailOrPhoneSwitchClick() {
        // Selects phone when the email layout is currently shown and email otherwise, so each
        // click flips the mode; isShown is false if any ancestor is hidden too.
        emailOrPhoneSwitch.setPhoneSelected(emailLayout.isShown)
    }

    private fun updateContinueButton(isPhoneNumberEnabled: Boolean) {
        if (isPhoneNumberEnabled) {
            continueButton.isEnabled = phoneNumberView.isValidNumber()
        } else {
            // Trimmed so surrounding spaces do not fail an otherwise valid address;
            // submitPortalUrlRequest applies the same trim before sending.
            val email = emailEdit.text.toString().trim()
            continueButton.isEnabled = InputValidator.isValidEmail(email)
        }
    }

    private fun refreshContinueButton(isPhoneNumberEnabled: Boolean) {
        updateContinueButton(isPhoneNumberEnabled)
    }

    private fun onPhoneNumberChanged() {
        updateContinueButton(emailOrPhoneSwitch.isPhoneSelected())
    }

    private fun onContinueClick() {
        submitPortalUrlRequest()
    }

    private fun submitPortalUrlRequest() {
        // When the check returns false the request is dropped here; the lambda passed to it calls
        // retrySubmit, which re-enters this method from the top and re-reads the inputs.
        if (!AndroidUtils.checkNetworkWithRetry(context) {
                retrySubmit()
            }) {
            return
        }

        val emailOrPhone = if (emailOrPhoneSwitch.isPhoneSelected()) {
            // In phone mode the number is sent in E.164 form rather than as typed.
            phoneNumberView.getE164Number()
        } else {
            emailEdit.text.toString().trim()
        }

        val callback: ResultCallback2<Void> = object : ResultCallback2<Void> {
            override fun onResult(result: Void?) {
                hideFloatingView()
                // Success is forwarded only if the host activity implements
                // PortalUrlHelpContract.IView; otherwise the callback just hides the floating
                // view.
                val activity = this@RetrievePortalUrlFragment.getHostActivity()
                if (activity is PortalUrlHelpContract.IView) {
                    activity.onPortalUrlRequested(domain, emailOrPhone, emailOrPhoneSwitch.isPhoneSelected())
                }
            }

            override fun onError(code: Int, message: String?) {
                hideFloatingView()
                showError(code, message)
            }
        }

        // Called before the request starts; both callback branches call hideFloatingView.
        ensureFloatView()
        val isPhoneEnabled = emailOrPhoneSwitch.isPhoneSelected()
        viewModel.retrievePortalUrl(domain, emailOrPhone, isPhoneEnabled, callback)

        val activity = this@RetrievePortalUrlFragment.getHostActivity()
        // The keyboard is hidden after the request is dispatched, whichever input was in use.
        AndroidUtils.hideSoftKeyboard2(activity, emailEdit)
    }


    /**
     * Codes not matched below keep the default Error title, Close message and default button; the
     * dialog is skipped entirely when no host activity is available.
     */
    fun showError(code: Int, message: String?) {
        val activity = getHostActivity()
        if (activity != null) {
            val builder = AlertDialogBuilder(requireActivity())
            var title = R.string.Error
            var content = R.string.Close
            var positiveButton = 2132018750

            when (code) {
                413 -> {
                    title = R.string.portal_url_request_too_many_title
                    content = R.string.portal_url_request_too_many_bt
                    positiveButton = 2132017819
                }

                429 -> {
                    title = R.string.portal_url_request_too_many_requests_title
                    content = R.string.portal_url_request_too_many_requests_bt
                    positiveButton = 2132017819
                }

                // For 3000 the text changes only when no network is connected; otherwise the
                // defaults stay.
                3000 -> {
                    if (!AndroidUtils.isNetworkConnected(activity)) {
                        title = R.string.Network_Error
                        content = R.string.Network_Error_message
                    }
                }
            }
            builder.setTitleRes(title)
                .setMessageRes(content)
                .setPositiveButton(positiveButton, null)
            builder.showDialog()
        }
    }

    private fun navigateBack() {
        val activity = this.getHostActivity()
        // Routes through the activity's back dispatcher so any registered callbacks handle the
        // press; nothing happens when the host activity is null.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * Used as the retry action of the network check, restarting the full submit flow.
     */
    private fun retrySubmit() {
        submitPortalUrlRequest()
    }

}
