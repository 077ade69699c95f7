/*
 * Runs the global sign-in screen, where the user types an email or a phone number, or picks
 * Google, Apple or SSO sign-in instead. onCreate reads prefill values from the arguments, and
 * initViews wires the widgets. After that, every edit or email/phone switch recomputes whether the
 * login button is enabled. Tapping login copies the chosen identifier into the shared loginData
 * and asks loginViewModel for a verification code. bindObservers turns the view model's results
 * into loading dialogs, error dialogs or screens shown by a LoginHost activity, and a window-size
 * listener moves the form between full width and a centered column.
 */
package com.belrazo.mepwl.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.R
import com.belrazo.util.Log
import app.chatdata.TodoDetailState
import app.chatdata.Resource.ResourceStatus
import app.image.InputValidator
import app.image.WindowSizeClassHelper
import dialog.AlertDialogBuilder
import androidx.window.core.layout.WindowSizeClass

class GlobalLoginFragment : BaseLoginFragment() {

    /**
     * These lateinit views are assigned only in initViews. Any method that reads them, such as
     * updateLoginButtonState, throws if it runs before onViewCreated has finished wiring the
     * views.
     */
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var loginButton: MaterialButton

    /**
     * Prefill values copied from the arguments in onCreate. They are applied once in initViews;
     * phone is handed to the phone widget as an E.164 string.
     */
    private var email: String? = null
    private var phone: String? = null

    override fun getLogTag() = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments is null, both prefill values stay null and the inputs start empty.
        arguments?.let {
            email = it.getString(ARG_EMAIL)
            phone = it.getString(ARG_PHONE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.mepwl_fragment_global_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)

        WindowSizeClassHelper.observeWindowSizeClass(
            requireContext(),
            view,
            object : WindowSizeClassHelper.WindowSizeClassListener {
                override fun onWindowSizeClassChanged(rootView: View?, windowSizeClass: WindowSizeClass) {
                    rootView ?: return
                    // Wider layout when the window is at least 840dp wide
                    val isWideLayout = windowSizeClass.isWidthAtLeastBreakpoint(840)
                    // The guidelines at 0.25 and 0.75 narrow the form to the middle half of the
                    // screen. Below the breakpoint they go back to 0.0 and 1.0, so the form spans
                    // the full width.
                    if (isWideLayout) {
                        // Login button wraps its content, aligned to the end
                        val layoutParams = loginButton.layoutParams
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        // Gravity is set only when the button sits in a Toolbar; in any other
                        // parent, only the width changes.
                        if (layoutParams is Toolbar.LayoutParams) {
                            layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        }
                        // The params are assigned back to the button, not just mutated in place,
                        // so the view lays itself out again with the new width.
                        loginButton.layoutParams = layoutParams

                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_left, 0.25f)
                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_right, 0.75f)
                    } else {
                        val layoutParams = loginButton.layoutParams
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        if (layoutParams is Toolbar.LayoutParams) {
                            layoutParams.gravity = Gravity.CENTER
                        }
                        loginButton.layoutParams = layoutParams

                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_left, 0.0f)
                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline_right, 1.0f)
                    }
                }
            }
        )
    }

    @SuppressLint("SetTextI18n")
    private fun initViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_login)
        toolbar.setTitle(R.string.menu_mepwl_login)
        toolbar.setNavigationOnClickListener { v -> onBackClicked(v) }

        // These views must be bound before the text watcher and setText calls below. setText fires
        // onTextChanged, which calls updateLoginButtonState, and that method reads
        // emailOrPhoneSwitch and loginButton.
        emailLayout = view.findViewById(R.id.input_layout_email_login)
        emailEditText = view.findViewById(R.id.edit_email_login)
        phoneEditView = view.findViewById(R.id.phone_number_view_login)
        emailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)
        loginButton = view.findViewById(R.id.btn_login)

        emailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButtonState()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // A prefilled email goes through the watcher like typed text, so the button state already
        // reflects it.
        email?.let {
            emailEditText.setText(it)
        }

        phoneEditView.setFragmentManager(parentFragmentManager)
        phoneEditView.setPhoneNumberWatcher { onPhoneNumberChanged() }
        // The phone value is set after the phone-number watcher is registered, so a prefilled
        // number can also reach updateLoginButtonState.
        phone?.let {
            phoneEditView.setE164PhoneNumber(it)
        }

        emailOrPhoneSwitch.setOnClickListener { v -> toggleEmailOrPhone(v) }
        emailOrPhoneSwitch.setOnSelectedListener { isSelected -> onEmailOrPhoneSwitched(isSelected) }

        // The state follows the current input, so a valid prefilled value keeps the button enabled.
        updateLoginButtonState()
        loginButton.setOnClickListener { v -> onLoginClicked(v) }

        val textViewSaml = view.findViewById<TextView>(R.id.mepwl_text_view_saml)
        val androidText = getString(R.string.understand_android)
        val samlText = getString(R.string.log_in_manually_instead)
        // The clickable span starts at androidText.length, which is the index of the joining
        // space, and runs to the end. For example, with a 10-character first part and an
        // 8-character second part, the span covers indices 10 to 19: the space plus the second
        // phrase.
        val text = SpannableString("$androidText $samlText")
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val host = activity
                if (host is LoginHost) {
                    // Unlike the SSO button, this link stores false under the SAML flag before
                    // opening the portal-URL screen. The flag is written into this fragment's own
                    // argument bundle, which create filled as a copy.
                    arguments?.putBoolean(ARG_USE_SAML_SSO, false)
                    host.showInputPortalUrl(arguments, pageTag)
                }
            }

            // Keeps the span's link colour from the parent class but removes the underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, androidText.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textViewSaml.text = text
        // Without LinkMovementMethod the TextView does not dispatch touches to the ClickableSpan,
        // so the link would not respond.
        textViewSaml.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<Button>(R.id.mepwl_btn_login_google).setOnClickListener { v ->
            onGoogleLoginClicked(
                v
            )
        }
        view.findViewById<Button>(R.id.mepwl_btn_login_apple).setOnClickListener { v ->
            onAppleLoginClicked(
                v
            )
        }
        view.findViewById<Button>(R.id.mepwl_btn_login_sso).setOnClickListener { v ->
            onSamlLoginClicked(
                v
            )
        }

        val scrollContent = view.findViewById<ViewGroup>(R.id.mepwl_scroll_content)
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.appbar_layout_login)
        ViewCompat.setOnApplyWindowInsetsListener(scrollContent) { v, windowInsets ->
            applyWindowInsets(appBarLayout, scrollContent, v, windowInsets)
        }
    }

    private fun onBackClicked(v: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onAppleLoginClicked(v: View) {
        // 600 is the same value the org-domains observer checks before starting the Apple account
        // lookup.
        val url = buildSocialLoginUri(600)
        Log.d(TAG, "Open apple login url: $url")
        UIDeviceHelper.openUri(requireContext(), url)
    }

    private fun onSamlLoginClicked(v: View) {
        val host = activity
        if (host is LoginHost) {
            // Same navigation as the inline link, but with the SAML flag set to true.
            arguments?.putBoolean(ARG_USE_SAML_SSO, true)
            host.showInputPortalUrl(arguments, pageTag)
        }
    }

    private fun applyWindowInsets(
        appBarLayout: AppBarLayout,
        scrollContent: ViewGroup,
        v: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // With system bars and the keyboard combined, each side takes the larger of the two. For
        // example, a 48px navigation bar and a 300px open keyboard give a bottom inset of 300, so
        // the scroll content is padded above the keyboard.
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        appBarLayout.setPadding(
            appBarLayout.paddingLeft,
            insets.top,
            appBarLayout.paddingRight,
            appBarLayout.paddingBottom
        )
        scrollContent.setPadding(
            scrollContent.paddingLeft,
            scrollContent.paddingTop,
            scrollContent.paddingRight,
            insets.bottom
        )
        Log.v(TAG, "onApplyWindowInsets(), top=" + insets.top + ", bottom=" + insets.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }

    private fun onPhoneNumberChanged() {
        updateLoginButtonState()
    }

    private fun toggleEmailOrPhone(v: View) {
        // Only flips the switch's selection. Showing and hiding the input fields happens in
        // onEmailOrPhoneSwitched, the listener registered in initViews.
        emailOrPhoneSwitch.setPhoneSelected(!emailOrPhoneSwitch.isPhoneSelected())
    }

    /**
     * isSelected true means phone mode: the email field is hidden and the phone widget is shown.
     * The button state is then recomputed against whichever input is now visible.
     */
    private fun onEmailOrPhoneSwitched(isSelected: Boolean) {
        if (isSelected) {
            emailLayout.visibility = View.GONE
            phoneEditView.visibility = View.VISIBLE
        } else {
            emailLayout.visibility = View.VISIBLE
            phoneEditView.visibility = View.GONE
        }
        updateLoginButtonState()
    }

    private fun onLoginClicked(v: View) {
        // The identifier not in use is written as null, so a value left from the other mode is not
        // sent. countryCode gets the literal "sms" or "email" to mark which channel was used.
        loginData.loginType = 400
        val email: String?
        val phone: String?
        if (emailOrPhoneSwitch.isPhoneSelected()) {
            email = null
            phone = phoneEditView.e164Number
            loginData.phone = phone
            loginData.email = email
            loginData.countryCode = "sms"
        } else {
            // Trimmed the same way as in updateLoginButtonState, so the string sent is the string
            // that passed validation.
            email = emailEditText.text.toString().trim()
            phone = null
            loginData.email = email
            loginData.phone = phone
            loginData.countryCode = "email"
        }

        // The request is only sent while the network is up; offline, a retry runs this again.
        if (AndroidUtils.checkNetworkWithRetry(context) { onLoginClicked(v) }) {
            val loginDomain = loginData.domain
            // With no domain yet, orgs are queried by the app domain prefix; otherwise a code is
            // requested directly and a one-time code is enforced only for email logins.
            if (loginDomain.isNullOrEmpty()) {
                loginViewModel.requestQueryOrgsVerificationCode(appDomainPrefix, email, phone)
            } else {
                loginViewModel.requestVerificationCodeVia(
                    domain = domain,
                    userId = null,
                    email = email,
                    phoneNumber = phone,
                    isViaEmail = !email.isNullOrEmpty(),
                )
            }
        }
    }

    private fun onGoogleLoginClicked(v: View) {
        val url = buildSocialLoginUri(500)
        Log.d(TAG, "Open google login url: $url")
        UIDeviceHelper.openUri(requireContext(), url)
    }

    /**
     * Only the visible input is checked. For example, an invalid email left in the hidden field
     * does not disable the button while phone mode is selected.
     */
    private fun updateLoginButtonState() {
        if (emailOrPhoneSwitch.isPhoneSelected()) {
            loginButton.isEnabled = phoneEditView.isValidNumber()
        } else {
            val email = emailEditText.text.toString().trim()
            loginButton.isEnabled = InputValidator.isValidEmail(email)
        }
    }

    private fun showErrorDialog(errCode: Int) {
        val builder = AlertDialogBuilder(requireContext())
        // These defaults apply to any code without its own branch. For example, errCode 500 shows
        // the generic title and the invalid-email message with a Dismiss button.
        var title = R.string.error_has_occurred
        var message = R.string.error_invalid_email
        var button = R.string.OK
        when (errCode) {
            // 413 and 429 keep the OK button; every other code switches to Dismiss.
            413 -> {
                title = R.string.error_email_not_supported
                message = R.string.error_your_email_domain_is_not_supported
            }

            429 -> {
                title = R.string.error_too_many_requests
                message = R.string.error_your_account_has_been_locked_out
            }

            else -> {
                button = R.string.Dismiss
                // 3000 shows the no-network text only if the device is also offline right now;
                // otherwise the defaults stay.
                if (errCode == 3000 && !AndroidUtils.isNetworkConnected(activity)) {
                    title = R.string.error_no_network
                    message = R.string.alert_no_network_message
                }
            }
        }

        builder
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button, null)
        builder.show()
    }

    fun clearEmailText() {
        // Clearing the field fires the text watcher, which recomputes the login button state.
        emailEditText.setText("")
    }

    override fun onLoginError(errCode: Int) {
        showErrorDialog(errCode)
    }

    /**
     * Whatever dataState holds, a LoginHost is sent to the verify-code screen with the current
     * arguments and loginData. Any other host activity is ignored.
     */
    override fun onLoginStateChanged(loginData: LoginData, dataState: TodoDetailState<Void>) {
        val host = activity
        if (host is LoginHost) {
            host.showVerifyLoginCode(
                arguments,
                600,
                loginData,
                null
            )
        }
    }

    override fun bindObservers() {
        // The parent's observers are registered before this fragment's three observers.
        super.bindObservers()
        // status is read through a safe call, so a null result falls to the else branch and only
        // dismisses loading.
        loginViewModel.queryOrgsVerificationResult.observe(viewLifecycleOwner) { obj ->
            when (obj?.status) {
                ResourceStatus.REQUESTING -> showLoadingDialog()

                ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    val host = activity
                    if (host is LoginHost) {
                        // Opens the verify-code screen with 200, unlike the 600 passed from
                        // onLoginStateChanged.
                        host.showVerifyLoginCode(arguments, 200, loginData, null)
                    }
                }

                ResourceStatus.FAILED -> {
                    dismissLoading()
                    showErrorDialog(obj.errorCode)
                }

                else -> dismissLoading()
            }
        }
        // This observer chains into the next one: the org domains are turned into group objects
        // and passed to a portal-account lookup, whose result portalAccountsResult then delivers.
        // Only loginType 500 (Google, using passcode) and 600 (Apple, using sessionKey) start a
        // lookup, and only when that token is non-null.
        loginViewModel.orgDomainsResult.observe(viewLifecycleOwner) { obj ->
            when (obj.status) {
                ResourceStatus.REQUESTING -> showLoadingDialog()

                ResourceStatus.COMPLETED -> {
                    Log.d(TAG, "Query orgs completed")
                    dismissLoading()
                    val domains = obj.data
                    val groupObjects = loginViewModel.buildGroupObjects(domains, requireContext())
                    if (loginData.loginType == 500) {
                        val codeOrIdToken = loginData.passcode
                        if (codeOrIdToken != null) {
                            loginViewModel.lookupPortalAccountsWithGoogleJwt(
                                codeOrIdToken,
                                groupObjects
                            )
                        }
                    } else if (loginData.loginType == 600) {
                        val sessionKey = loginData.sessionKey
                        if (sessionKey != null) {
                            loginViewModel.lookupPortalAccountsWithAppleJwt(sessionKey, groupObjects)
                        }
                    }
                }

                // A failed org query closes the loading dialog without showing an error.
                ResourceStatus.FAILED -> {
                    dismissLoading()
                }

                else -> dismissLoading()
            }
        }
        // A null result is skipped without touching the loading dialog.
        loginViewModel.portalAccountsResult.observe(viewLifecycleOwner) { obj ->
            obj ?: return@observe
            when (obj.status) {
                ResourceStatus.REQUESTING -> showLoadingDialog()

                ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    val host = activity
                    if (host is LoginHost) {
                        // On completion, the LoginHost gets the found accounts together with the
                        // current loginData to show the portal list.
                        host.showPortalList(
                            arguments,
                            loginData,
                            obj.data
                        )
                    }
                }

                ResourceStatus.FAILED -> dismissLoading()

                else -> dismissLoading()
            }
        }
    }

    companion object Factory {
        private const val TAG = "GlobalLoginFragment"
        private const val ARG_EMAIL = "email"
        private const val ARG_PHONE = "phone"
        private const val ARG_USE_SAML_SSO = "use_saml_sso"

        /**
         * The entries of args are copied into a fresh Bundle, so later putBoolean calls on this
         * fragment's arguments do not write into the caller's bundle. A null args still yields an
         * empty, non-null bundle.
         */
        fun create(args: Bundle?): GlobalLoginFragment {
            val fragment = GlobalLoginFragment()
            val fragmentArgs = Bundle()
            if (args != null) {
                fragmentArgs.putAll(args)
            }
            fragment.arguments = fragmentArgs
            return fragment
        }

        @JvmStatic
        fun newInstance(bundle: Bundle?): GlobalLoginFragment {
            return create(bundle)
        }
    }
}
