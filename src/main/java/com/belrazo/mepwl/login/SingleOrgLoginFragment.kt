/*
 * Shows the sign-in screen for one organization. It reads a domain and an optional prefilled email
 * or phone from its arguments, asks the shared login view model for that domain's group metadata,
 * and rebuilds the title, the email/phone switch and the Google/Apple buttons when the metadata
 * arrives or fails. The user enters an email or a phone number, and the continue button follows
 * the validity of that input. Continue writes the chosen identifier back into the arguments bundle
 * and passes that bundle to the hosting activity when it is a LoginHost. Login results and error
 * codes are shown as an inline error line or a dialog, and wide windows narrow the form with
 * animated guidelines.
 */
package com.belrazo.mepwl.login

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.R
import com.belrazo.util.Log
import app.config.FeatureFlags
import app.chatdata.TodoDetailState
import app.chatdata.Resource.ResourceStatus
import app.image.WindowSizeClassHelper
import app.image.InputValidator
import app.model.AccountEntity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.GroupObject
import app.model.SsoOption
import app.onboarding.OnBoardingHelper

/**
 * Uses loginViewModel, loginData, the loading dialog helpers and the callbacks it overrides below
 * from BaseLoginFragment.
 */
class SingleOrgLoginFragment : BaseLoginFragment() {

    /**
     * The views are assigned only in bindViews. They must not be read before onViewCreated has
     * run, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var titleView: TextView
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var continueBtn: Button
    private lateinit var errorTv: TextView
    private lateinit var errorGroup: Group
    private lateinit var googleLoginBtn: Button
    private lateinit var appleLoginBtn: Button
    private lateinit var ssoDivider: View
    private lateinit var alertLayout: View
    private lateinit var poweredByLogoIv: ImageView

    /**
     * Read once from the arguments in onCreate. bindViews uses them to fill the inputs, and
     * bindGroup uses them to choose which side of the switch is shown first.
     */
    private var prefillEmail: String? = null
    private var prefillPhone:String?=null

    override fun getLogTag(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments nothing is set here, so loginData.domain keeps whatever value it
        // already had.
        arguments?.apply {
            // The "domain" argument (else the org of the server the app is set up with) is stored as
            // loginData.domain, and getDomain() is later used to load the group metadata.
            (getString("domain") ?: app.meet.client.MEPClientInternal.getBaseDomain())?.let {
                loginData.domain = it
            }
            // submitLogin writes "email" and "phone" back into this same bundle, so a recreated
            // fragment prefills with the last submitted identifier.
            prefillEmail = getString("email")
            prefillPhone= getString("phone")
        }
        Log.d(TAG, "Initial domain=${loginData.domain}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_single_org_login, container, false)
    }

    /**
     * Only the email text is saved, and only when it is non-empty. The phone input is not stored
     * in the saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        emailEditText.text.toString().let {
            if (it.isNotEmpty())
                outState.putString("email", it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // The result arrives through the groupObjectData observer in bindObservers, which calls
        // bindGroup.
        loginViewModel.fetchGroupObject(getDomain())
        // This runs after bindViews, so a restored email replaces the prefilled one. setText also
        // fires the text watcher, which refreshes the continue button.
        savedInstanceState?.getString("email")?.let {
            emailEditText.setText(it)
        }
        WindowSizeClassHelper.observeWindowSizeClass(
            requireContext(),
            view,
            object : WindowSizeClassHelper.WindowSizeClassListener {
                override fun onWindowSizeClassChanged(
                    rootView: View?,
                    windowSizeClass: androidx.window.core.layout.WindowSizeClass,
                ) {
                    rootView?.let {
                        // From 840dp of window width up, the continue button wraps its content and
                        // the guidelines move to 25% and 75%, so the form uses the middle half of
                        // the screen. Narrower windows return to full width.
                        if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                            continueBtn.updateLayoutParams<ViewGroup.LayoutParams> {
                                width = ViewGroup.LayoutParams.WRAP_CONTENT
                                // Gravity is changed only when the button's params are
                                // Toolbar.LayoutParams. With any other params type only the width
                                // changes.
                                if (this is Toolbar.LayoutParams) {
                                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                                }
                            }
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.guideline_start,
                                0.25f
                            )
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.guideline_end,
                                0.75f
                            )
                        } else {
                            continueBtn.updateLayoutParams<ViewGroup.LayoutParams> {
                                width = ViewGroup.LayoutParams.MATCH_PARENT
                                if (this is Toolbar.LayoutParams) {
                                    gravity = Gravity.CENTER
                                }
                            }
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.guideline_start,
                                0f
                            )
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.guideline_end,
                                1f
                            )
                        }
                    }

                }

            })
    }

    override fun bindObservers() {
        super.bindObservers()
        // COMPLETED binds the metadata and FAILED binds null. Other statuses are ignored, so the
        // screen keeps its last state while loading.
        loginViewModel.groupObjectData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.COMPLETED -> {
                    bindGroup(resource.data)
                }

                ResourceStatus.FAILED -> {
                    bindGroup(null)
                }
                else -> {}
            }
        }
        // Only REQUESTING shows the loading dialog, and every other status dismisses it. A failure
        // is shown inline, with loginData.getNextStep() passed as the account type.
        loginViewModel.loginResult.observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.REQUESTING -> {
                    showLoadingDialog()
                }

                ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    onLoginCompleted(result.data, loginData)
                }

                ResourceStatus.FAILED -> {
                    dismissLoading()
                    showLoginError2(
                        loginData.getNextStep(),
                        result.getErrorCode(),
                    )
                }

                else -> {
                    dismissLoading()
                }
            }
        }
    }

    private fun bindViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar_login).setNavigationOnClickListener {
            onBackClick(it)
        }
        titleView = view.findViewById(R.id.login_title)
        emailLayout = view.findViewById(R.id.layout_email_login)
        emailEditText = view.findViewById(R.id.login_email)

        phoneEditView = view.findViewById(R.id.phone_number_view_login)

        emailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)

        continueBtn = view.findViewById(R.id.btn_login)
        errorGroup = view.findViewById(R.id.group_error_msg)
        errorTv = view.findViewById(R.id.text_error_msg)

        googleLoginBtn = view.findViewById(R.id.btn_log_in_with_google)
        appleLoginBtn = view.findViewById(R.id.btn_log_in_with_apple)
        ssoDivider = view.findViewById(R.id.divider_sso)

        alertLayout = view.findViewById(R.id.layout_alert)

        poweredByLogoIv = view.findViewById(R.id.iv_powered_by_logo)

        // onEditorAction returns false, so the IME "next" action keeps its default handling.
        emailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        emailEditText.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(
                v,
                actionId,
                event
            )
        }
        // Every edit re-checks the continue button for the side the switch currently shows, and
        // hides any inline error.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueEnabled(emailOrPhoneSwitch.isPhoneSelected())
                // Dismiss error message
                errorGroup.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // setText fires the watcher above, so the button state matches the prefilled email at
        // once.
        if (prefillEmail != null) {
            emailEditText.setText(prefillEmail)
        }

        phoneEditView.setFragmentManager(parentFragmentManager)
        phoneEditView.setPhoneNumberWatcher { phoneNumber ->
            onPhoneChanged(phoneNumber)
        }

        // The prefilled phone is handed to the phone view through setE164PhoneNumber.
        if(prefillPhone!=null){
            phoneEditView.setE164PhoneNumber(prefillPhone)
        }

        // A click toggles the side, and the selected listener then swaps which input is visible.
        emailOrPhoneSwitch.setOnClickListener { v -> onSwitchClick(v) }
        emailOrPhoneSwitch.setOnSelectedListener { isSelected ->
            onEmailPhoneToggled(isSelected)
        }

        continueBtn.setOnClickListener { v ->
            onContinueClick(v)
        }

        // The powered-by logo is hidden whenever the is_one_mep flag is true.
        val showPoweredByLogo = !FeatureFlags.getInstance().getBoolean(R.bool.is_one_mep)
        poweredByLogoIv.visibility = if (showPoweredByLogo) View.VISIBLE else View.GONE

        googleLoginBtn.setOnClickListener { v ->
            openGoogleLogin(v)
        }
        appleLoginBtn.setOnClickListener { v ->
            openAppleLogin(v)
        }
        // At bind time these use whatever group object the view model already holds. bindGroup
        // calls updateSsoButtons again once the metadata arrives.
        updateSsoButtons()
        updateSsoAlert()

        val rootContentView = view.findViewById<ViewGroup>(R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(rootContentView) { v: View, insets: WindowInsetsCompat ->
            return@setOnApplyWindowInsetsListener applyWindowInsets(
                rootContentView,
                v,
                insets
            )
        }
    }

    private fun bindGroup(meta: GroupObject?) {
        // A failed metadata load passes null here, so the title is formatted with an empty display
        // name and phone sign-up is treated as disabled.
        titleView.text = getString(R.string.title_login_to, meta?.displayName ?: "")
        // Update email/phone switch button according signup method of the company
        val phoneSignUpEnabled = meta != null && meta.isPhoneNumberSignUpEnabled
        val isPhoneFirst = meta != null && meta.isPhoneSignUpPrimary
        // Prefill decides the starting side. With both an email and a phone, the company's primary
        // method wins. With only one, that one wins. With neither, the primary method is used. For
        // example, if phone is primary and only an email was prefilled, the email side is shown.
        if (phoneSignUpEnabled) {
            emailOrPhoneSwitch.visibility = View.VISIBLE
            if ((!prefillEmail.isNullOrEmpty()) && (!prefillPhone.isNullOrEmpty())) {
                emailOrPhoneSwitch.setPhoneSelected(isPhoneFirst)
            } else if (!prefillEmail.isNullOrEmpty()) {
                emailOrPhoneSwitch.setPhoneSelected(false)
            } else if (!prefillPhone.isNullOrEmpty()) {
                emailOrPhoneSwitch.setPhoneSelected(true)
            } else {
                emailOrPhoneSwitch.setPhoneSelected(isPhoneFirst)
            }
        } else {
            // When phone sign-up is off, the switch is forced to email and hidden, even if a phone
            // number was prefilled.
            emailOrPhoneSwitch.setPhoneSelected(false)
            emailOrPhoneSwitch.visibility = View.GONE
        }
        updateSsoButtons()
    }

    private fun openGoogleLogin(view: View) {
        // The Google and Apple handlers differ only in the code passed to buildSocialLoginUri and
        // in the log text. The URI is opened through UIDeviceHelper.
        val url = buildSocialLoginUri(500)
        Log.d(TAG,"Open google login url: $url")
        UIDeviceHelper.openUri(requireContext(), url)
    }

    private fun openAppleLogin(view: View) {
        val url = buildSocialLoginUri(600)
        Log.d(TAG,"Open apple login url: $url")
        UIDeviceHelper.openUri(requireContext(), url)
    }

    private fun applyWindowInsets(
        rootContentView: ViewGroup,
        view: View,
        insetsCompact: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // Combining the system-bar and IME types gives the larger inset on each side. With a 48px
        // navigation bar and an 800px keyboard, the bottom padding is 800. Left and right padding
        // stay as they were.
        val insets = insetsCompact.getInsets(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.ime()
        )
        rootContentView.setPadding(
            rootContentView.paddingLeft,
            insets.top,
            rootContentView.paddingRight,
            insets.bottom
        )
        Log.v(TAG, "onApplyWindowInsets(), bottom=${insets.bottom}")
        // The insets are returned unconsumed, so child views still receive them.
        return insetsCompact
    }

    private fun onBackClick(view: View) {
        // Back is delegated to the activity's dispatcher. Nothing happens while the fragment is
        // detached from an activity.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Every phone change checks phone validity, whichever side the switch shows.
     */
    private fun onPhoneChanged(phoneNumber: com.google.i18n.phonenumbers.Phonenumber.PhoneNumber) {
        updateContinueEnabled(true)
    }

    /**
     * isShown is true while the email field is on screen, so a click selects phone from the email
     * side and email from the phone side.
     */
    private fun onSwitchClick(view: View) {
        emailOrPhoneSwitch.setPhoneSelected(emailLayout.isShown)
    }

    private fun onEmailPhoneToggled(isPhoneSelected: Boolean) {
        if (isPhoneSelected) {
            emailLayout.isVisible = false
            phoneEditView.isVisible = true
        } else {
            emailLayout.isVisible = true
            phoneEditView.isVisible = false
        }
        updateContinueEnabled(isPhoneSelected)
    }

    private fun onContinueClick(view: View) {
        submitLogin()
    }

    /**
     * Returns the current group object's isPhoneNumberSignUpEnabled flag.
     */
    private fun isSsoOnly(): Boolean {
        return loginViewModel.getCurrentGroupObject().isPhoneNumberSignUpEnabled
    }

    private fun submitLogin() {
        AndroidUtils.hideSoftKeyboard2(activity, view)
        // The phone path is taken only when that flag is true and the switch is on phone.
        // Otherwise the email text is submitted.
        val isPhoneNumber = isSsoOnly() && emailOrPhoneSwitch.isPhoneSelected()
        if (isPhoneNumber) {
            // The E.164 number is stored under "phone" and any "email" entry is removed, so the
            // host receives exactly one identifier.
            val phoneArea = phoneEditView.getE164Number()
            arguments?.apply {
                if (containsKey("email")) {
                    remove("email")
                }
                putString("phone", phoneArea)
            }
        } else {
            // The email is stored as typed. Trimming applies only to the validation check in
            // updateContinueEnabled.
            val email = emailEditText.text.toString()
            arguments?.apply {
                putString("email", email)
                if (containsKey("phone")) {
                    remove("phone")
                }
            }
        }
        // If there are no arguments, the puts above are skipped and the host receives null. If the
        // activity is not a LoginHost, nothing is shown.
        activity.let {
            if (it is LoginHost) {
                it.showAccountLogin(arguments, pageTag)
            }
        }
    }

    /**
     * Every account operation state starts performLogin with the current loginData. The state and
     * account values are not inspected.
     */
    override fun onAccountOperationState(operationState: AccountOperationState, account: AccountEntity) {
        performLogin(loginData)
    }

    override fun onLoginError(errorCode: Int) {
        return showErrorDialog(errorCode)
    }

    /**
     * Request code 100 is stored in the arguments before the verify screen opens. onActivityResult
     * matches that same value.
     */
    override fun onLoginStateChanged(loginData: LoginData, dataState: TodoDetailState<Void>) {
        Log.d(TAG, "onRequestVerificationCodeSuccess()")
        activity.let {
            if (it is LoginHost) {
                arguments?.putInt("arg_request_code", 100)
                it.showVerifyLoginCode(arguments, 600, loginData, null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Only request 100 with result 200 and a non-null bundle shows an inline error, using that
        // bundle's "error_code" and account type 0.
        if (requestCode == 100 && resultCode == 200 && data != null) {
            showLoginError2(0, data.getInt("error_code"))
        }
    }

    /**
     * The dialog starts from the unknown-error title and message with an OK button. Codes 429 and
     * 413 get their own title and message and a Close button. Code 3000 shows the no-internet
     * strings only when no network is connected. Any other code keeps the defaults.
     */
    private fun showErrorDialog(errorCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        var title = R.string.unknown_error
        var message = R.string.Msg_Unknown_Error_Try_Again
        var button = R.string.OK
        when (errorCode) {
            429 -> {
                title = R.string.Response_Error_429
                message = R.string.Response_Error_429_Detail
                button = R.string.Close
            }

            413 -> {
                title = R.string.Response_Error_413
                message = R.string.Response_Error_413_Detail
                button = R.string.Close
            }

            3000 -> {
                // Check network connection
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    title = R.string.No_internet_connection
                    message = R.string.No_internet_connection_tip
                } else {
                    title = R.string.unknown_error
                    message = R.string.Msg_Unknown_Error_Try_Again
                }
            }
        }
        builder.setTitle(title).setMessage(message).setPositiveButton(button, null)
        builder.show()
    }

    override fun showLoginError2(accountType: Int, errorCode: Int) {
        // The SSO alert is hidden so it does not sit beside the inline error.
        alertLayout.isVisible = false
        errorGroup.isVisible = true
        when (errorCode) {
            403 -> {
                errorTv.text = getString(R.string.account_is_not_joined)
            }

            // Uses the email when it is set. If the email is null or empty, the phone is used
            // instead.
            2000 -> {
                errorTv.text = getString(
                    R.string.There_have_been_6_attempts_with_the_email_alert,
                    if (loginData.email.isNullOrEmpty()) loginData.phone else loginData.email
                )
            }

            2080 -> {
                errorTv.text = getString(R.string.Msg_Invalid_Login_Information)
            }

            2081 -> {
                errorTv.text = getString(R.string.Msg_User_Not_Exist, loginData.email)
            }

            2010 -> {
                errorTv.text = resources.getString(R.string.Account_Not_Allowed2)
            }
            2083 -> {
                errorTv.text =
                    resources.getString(R.string.you_have_reached_maximum_registering_attempts_from_the_IP_address_or_you_are_unable_to_receive_an_email_please_contact_the_support_team_for_further_assistance)
            }
            // These two codes share one message. Any unlisted code falls through to the generic
            // unknown-error text.
            80000, 80010 -> {
                errorTv.text =
                    resources.getString(R.string.Error_Hit_IP_blocklist_please_contact_your_support)
            }
            else -> {
                errorTv.text = getString(R.string.unknown_error)
            }
        }
    }

    private fun updateSsoAlert() {
        // API 33 and later use the typed getParcelable. Older versions use the deprecated form
        // with a safe cast, so a Parcelable of another type yields null.
        val ssoOption = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("sso_option", SsoOption::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable<Parcelable>("sso_option") as? SsoOption
        }

        val state = OnBoardingHelper.getSiteNameState(ssoOption)
        // A missing "use_saml_sso" reads as false, which keeps the alert hidden.
        val useSsoLogin = arguments?.getBoolean("use_saml_sso") ?: false
        // The alert shows only when SAML SSO is requested and getSiteNameState returns 0.
        alertLayout.isVisible = useSsoLogin && state == 0
    }

    /**
     * Phone validity comes from phoneEditView. The email is trimmed before InputValidator checks
     * it, so trailing spaces do not disable the button.
     */
    private fun updateContinueEnabled(isPhoneSelected: Boolean) {
        if (isPhoneSelected) {
            continueBtn.isEnabled = phoneEditView.isValidNumber()
        } else {
            continueBtn.isEnabled =
                InputValidator.isValidEmail(emailEditText.text.toString().trim())
        }
    }

    /**
     * The group object is read from the view model on each call, so the buttons follow whatever
     * metadata it currently holds.
     */
    private fun updateSsoButtons() {
        googleLoginBtn.isVisible = loginViewModel.getCurrentGroupObject().isGoogleSignInEnabled
        appleLoginBtn.isVisible = loginViewModel.getCurrentGroupObject().isAppleSignInEnabled
        // The divider follows the buttons' own visibility, so it shows before attachment too.
        ssoDivider.isVisible = googleLoginBtn.isVisible || appleLoginBtn.isVisible
    }

    companion object {
        private const val TAG = "SingleOrgLoginFragment"

        /**
         * putAll copies the extras' entries into a fresh Bundle. Later writes to the arguments,
         * such as in submitLogin, therefore do not change the caller's Bundle. A null or empty
         * extras still yields non-null, empty arguments.
         */
        @JvmStatic
        fun newInstance(extras: Bundle?): SingleOrgLoginFragment {
            val fragment = SingleOrgLoginFragment()
            val args = Bundle()
            extras?.let {
                if (!it.isEmpty) {
                    args.putAll(it)
                }
            }
            fragment.arguments = args
            return fragment
        }
    }
}
