/*
 * Shows a login screen where the user enters an email or phone number and either signs in with a
 * password (loginType 100) or asks for a one-time code (loginType 400), with an optional
 * fingerprint button. onCreate reads the domain and prefill values from the arguments, and
 * bindViews wires the inputs. The group fetched in onViewCreated comes back through bindObservers
 * into bindGroupInfo, which decides whether the email/phone switch is shown and which side starts
 * selected. Text watchers keep the login and continue buttons enabled only while the current
 * identifier is valid, and the submit methods fill the shared loginData before calling
 * performLogin or requesting a code. Results come back through the overridden callbacks, which
 * route to the two-factor screen, the host's code screen, inline error text or dialogs.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepwl.R
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible

import app.chatdata.Resource
import app.chatdata.TodoDetailState
import app.common.LoginLauncher
import app.config.FeatureFlags
import dialog.AlertDialogBuilder
import app.image.InputValidator
import app.image.WindowSizeClassHelper
import app.model.AccountEntity
import app.model.GroupObject
import app.task.DeviceHelper
import app.task.PendingTask
import androidx.window.core.layout.WindowSizeClass

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.password.ForgotPasswordActivity
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log

class AccountLoginFragment : BaseLoginFragment() {
    companion object {
        @JvmStatic
        fun newInstance(argument: Bundle?): AccountLoginFragment {
            // Copies the caller's extras into a new Bundle instead of keeping the caller's
            // instance. A null or empty argument still sets an empty, non-null arguments bundle,
            // so the later putInt on arguments in onLoginStateChanged has a bundle to write into.
            val fragment = AccountLoginFragment()
            val bundle = Bundle()
            if (argument != null && !argument.isEmpty) {
                bundle.putAll(argument)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Every view field is lateinit and is set only in bindViews. Reading one before bindViews has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var mTitleTv: TextView
    private lateinit var mEmailLayout: TextInputLayout
    private lateinit var mEmailEditText: TextInputEditText
    private lateinit var mPhoneEditView: EditPhoneNumberView
    private lateinit var mPwdLayout: TextInputLayout
    private lateinit var mPwdEditText: TextInputEditText
    private lateinit var mEmailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var mLoginBtn: Button
    private lateinit var mForgotPwdBtn: Button
    private lateinit var mErrorTv: TextView
    private lateinit var mErrorGroup: Group
    private lateinit var mFingerprintBtn: ImageButton
    private lateinit var mPoweredByLogoIv: ImageView
    private lateinit var mVersionTv: TextView

    /**
     * mLoginBtnLayout and mContinueBtn are swapped by showPasswordMode and showContinueMode.
     * mLoginTypeSwitchTv sits in mLoginTypeSwitchBanner, and its clickable half flips between the
     * two modes.
     */
    private lateinit var mLoginBtnLayout: View
    private lateinit var mContinueBtn: Button
    private lateinit var mLoginTypeSwitchBanner: View
    private lateinit var mLoginTypeSwitchTv: TextView

    // 预填的邮箱/手机号
    private var pendingPrefillEmail: String? = null
    /**
     * bindGroupInfo also reads both prefill values to pick which side of the switch starts
     * selected. Email wins when both are set.
     */
    private var pendingPrefillPhone: String? = null
    override fun getLogTag(): String {
        return "AccountLoginFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // A domain argument also forces password mode (loginType 100) before any view exists.
            // Without it, domain and loginType are left unchanged here.
            args.getString("domain")?.let { domain ->
                this.loginData.domain = domain
                this.loginData.loginType = 100
            }
            // 预填的邮箱/手机号
            pendingPrefillEmail = args.getString("email")
            pendingPrefillPhone = args.getString("phone")
        }

        Log.d(logTag, "Initial domain=${this.loginData.domain}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.account_login_fragment_layout, container, false)
    }

    /**
     * Only the email is written into the saved state, and onViewCreated restores it. The password
     * is kept out of it, so it is typed again after the page is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val email = mEmailEditText.text.toString()
        // An empty email is not saved, so after recreation the field keeps whatever the layout and
        // the prefill put there.
        if (email.isNotEmpty()) {
            outState.putString("email", email)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // Starts the group fetch. Its result arrives later through the groupObjectData observer
        // set in bindObservers, which calls bindGroupInfo.
        loginViewModel.fetchGroupObject(domain)
        // The restored email is set after bindViews, so it replaces any pendingPrefillEmail
        // written there. It also fires the email watcher, which recomputes both button states.
        savedInstanceState?.let {
            val email = it.getString("email")
            if (email != null) {
                mEmailEditText.setText(email)
            }
        }
        WindowSizeClassHelper.observeWindowSizeClass(
            requireContext(),
            view,
            object : WindowSizeClassHelper.WindowSizeClassListener {
                override fun onWindowSizeClassChanged(
                    layout: View?,
                    windowSizeClass: WindowSizeClass
                ) {
                    if (layout == null) return

                    // The 840 breakpoint is a width in dp. A 900dp-wide window narrows the form to
                    // the middle half between the 0.25 and 0.75 guidelines, while a 600dp window
                    // keeps the full 0 to 1 width.
                    val isMediumUp = windowSizeClass.isWidthAtLeastBreakpoint(840)
                    if (isMediumUp) {
                        // 中/大屏：按钮靠右
                        val lp = mContinueBtn.layoutParams
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        // Gravity is set only when the button's params are Toolbar params. With
                        // any other parent, only the width changes.
                        if (lp is Toolbar.LayoutParams) {
                            lp.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                        }
                        // Assigning the params back is what makes the button apply the new width
                        // and gravity.
                        mContinueBtn.layoutParams = lp
                        WindowSizeClassHelper.animateGuideline(
                            layout,
                            R.id.guide_start,
                            0.25f
                        )
                        WindowSizeClassHelper.animateGuideline(
                            layout,
                            R.id.guide_end,
                            0.75f
                        )
                    } else {
                        // 小屏：全宽
                        val lp = mContinueBtn.layoutParams
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                        if (lp is Toolbar.LayoutParams) {
                            lp.gravity = Gravity.CENTER
                        }
                        mContinueBtn.layoutParams = lp
                        WindowSizeClassHelper.animateGuideline(
                            layout,
                            R.id.guide_start,
                            0f
                        )
                        WindowSizeClassHelper.animateGuideline(
                            layout,
                            R.id.guide_end,
                            1f
                        )
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Only request code 100 with result code 200 and a non-null bundle is handled. The error
        // code is passed to showLoginError2 with type 0, which getErrorMessage treats as a
        // non-phone login.
        if (requestCode == 100 && resultCode == 200 && data != null) {
            val errorCode = data.getInt("error_code")
            showLoginError2(0, errorCode)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume and after each SSO result, so the button follows the current
        // loginType and whatever biometricPromptHelper reports at that moment.
        updateFingerprintVisibility()
    }

    override fun onSsoLoginResult(uri: Uri) {
        super.onSsoLoginResult(uri)
        updateFingerprintVisibility()

    }

    override fun showLoginError2(type: Int, errorCode: Int) {
        // Codes 401 and 3000 hide the inline error and open a dialog instead. Every other code
        // shows getErrorMessage's text inline; for example, 403 shows the access-denied string
        // under the form.
        when (errorCode) {
            401 -> {
                mErrorGroup.isVisible = false
                showAlertDialog2()
            }
            3000 -> {
                mErrorGroup.isVisible = false
                showWarningDialog()
            }
            else -> {
                mErrorGroup.isVisible = true
                mErrorTv.text = getErrorMessage(type, errorCode)
            }
        }

        // Runs after every branch, so the current request is cleared no matter how the error was
        // shown.
        clearCurrentRequest()
    }

    override fun onLoginStateChanged(loginData: LoginData, dataState: TodoDetailState<Void>) {
        Log.d(logTag, "onRequestVerificationCodeSuccess()")
        // Branches on this fragment's own loginData, not the parameter. Password login (100) goes
        // on to two-factor with the login id, email and E.164 phone taken from dataState. Code
        // login (400) hands over to the host, and any other loginType does nothing.
        if( this.loginData.loginType == 100) {
            onTwoFactorPrompt(loginData,
                dataState.description, // login id
                dataState.subtitle, // email
                dataState.caption // phone number (e164 format)
            )
        } else if (this.loginData.loginType == 400){
            val activity = activity
            // Nothing happens if the hosting activity is not a LoginHost.
            if (activity is LoginHost) {
                // Request code 100 is written into the fragment's own arguments before that same
                // bundle is passed to the host, so the fragment keeps it too. The value 600 is
                // passed through as given.
                arguments?.putInt("arg_request_code", 100)
                val arguments = arguments
                activity.showVerifyLoginCode(arguments, 600, loginData, null)
            }
        }

    }

    override fun onAccountOperationState(
        operationState: AccountOperationState,
        account: AccountEntity,
    ) {
        // Every account operation state simply runs performLogin again with the current loginData.
        // Neither operationState nor account is read.
        performLogin(loginData)
    }

    override fun onLoginError(errorCode: Int) {
        showLoginError(errorCode)
    }

    override fun onTwoFactorPrompt(
        loginData: LoginData?,
        loginId: String?,
        email: String?,
        phone: String?,
    ) {
        // Reads the pending task with the typed getParcelable on API 33 and above, and with the
        // untyped call plus a safe cast below that. Anything that is not a PendingTask becomes
        // null.
        val pendingTask = arguments?.let {
            val task: PendingTask? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("pending_task", PendingTask::class.java)
                } else {
                    it.getParcelable<Parcelable>("pending_task") as? PendingTask
                }
            // The task found is marked disabled before it is handed to TwoFAActivity. If there is
            // no task, null is passed.
            task?.apply { this.enabled = false }
        }
        // loginId must be non-null here; a null value throws NullPointerException before the
        // activity starts.
        val args = TwoFAActivity.createIntent(requireContext(), loginData, loginId!!, email, phone, pendingTask)
        // isLoginByBiometric is sent as "login_by_biometric".
        args.putExtra("login_by_biometric", isLoginByBiometric)
        args.putExtra("is_phone_number_primary", isPhonePrimary())
        startActivity(args)
    }

    private fun bindViews(typeView: View) {
        val toolbar: Toolbar = typeView.findViewById(R.id.toolbar)
        // The toolbar's navigation icon behaves like a system back press.
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        mTitleTv = typeView.findViewById(R.id.login_title)
        mEmailLayout = typeView.findViewById(R.id.layout_email_login)
        mEmailEditText = typeView.findViewById(R.id.login_email)
        mPwdLayout = typeView.findViewById(R.id.input_password)
        mPwdEditText = typeView.findViewById(R.id.login_password)
        mPhoneEditView = typeView.findViewById(R.id.phone_number_view_login)
        mEmailOrPhoneSwitch = typeView.findViewById(R.id.switch_email_or_phone)
        mForgotPwdBtn = typeView.findViewById(R.id.text_forget_password)
        mLoginBtn = typeView.findViewById(R.id.login_button)
        mLoginBtnLayout = typeView.findViewById(R.id.layout_login_btn)
        mErrorGroup = typeView.findViewById(R.id.group_error_msg)
        mErrorTv = typeView.findViewById(R.id.text_error_msg)
        mFingerprintBtn = typeView.findViewById(R.id.btn_fingerprint_login)
        mPoweredByLogoIv = typeView.findViewById(R.id.iv_powered_by_logo)
        mVersionTv = typeView.findViewById(R.id.tv_version)

        mContinueBtn = typeView.findViewById(R.id.btn_continue)
        mLoginTypeSwitchBanner = typeView.findViewById(R.id.layout_code_log_in)
        mLoginTypeSwitchTv = typeView.findViewById(R.id.tv_code_log_in_hint)

        mEmailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Returning false leaves IME_ACTION_NEXT to its default handling, which moves focus to the
        // next field.
        mEmailEditText.setOnEditorActionListener(TextView.OnEditorActionListener { _, _, _ -> false })
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each email edit re-evaluates both buttons for the switch's current side and
                // hides any shown error.
                updateLoginEnabled(mEmailOrPhoneSwitch.isPhoneSelected)
                updateContinueEnabled(mEmailOrPhoneSwitch.isPhoneSelected)
                mErrorGroup.isVisible = false
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })

        // The prefill is set after the watcher is attached, so it fires the watcher and the
        // buttons reflect the prefilled email at once.
        pendingPrefillEmail?.let { mEmailEditText.setText(it) }

        mPwdEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        // The field's own view state would keep the typed password in the saved state too.
        mPwdEditText.isSaveEnabled = false
        mPwdEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginEnabled(mEmailOrPhoneSwitch.isPhoneSelected)
                mErrorGroup.isVisible = false
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
        // Done submits the password login. Returning false lets the default Done handling run
        // afterwards as well.
        mPwdEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitPasswordLogin()
            }
            false
        }

        mPhoneEditView.setFragmentManager(parentFragmentManager)
        // Phone edits always evaluate the buttons as a phone login, because the phone view is
        // visible only while the switch is on phone.
        mPhoneEditView.setPhoneNumberWatcher {
            updateLoginEnabled(true)
            updateContinueEnabled(true)
        }
        // setE164PhoneNumber receives the prefill as given, so it is expected in E.164 form.
        pendingPrefillPhone?.let { mPhoneEditView.setE164PhoneNumber(it) }
        mEmailOrPhoneSwitch.setOnClickListener {
            // A tap selects phone exactly when the email field is currently shown, so each tap
            // flips sides. The selected listener then swaps which input is visible.
            mEmailOrPhoneSwitch.isPhoneSelected = mEmailLayout.isShown
        }
        mEmailOrPhoneSwitch.setOnSelectedListener { selected ->
            if (selected) {
                mEmailLayout.visibility = View.GONE
                mPhoneEditView.visibility = View.VISIBLE
            } else {
                mEmailLayout.visibility = View.VISIBLE
                mPhoneEditView.visibility = View.GONE
            }
            // Both buttons are recomputed for the newly selected side, because only that side's
            // input counts toward enabling them.
            mPwdEditText.clearFocus()
            updateLoginEnabled(selected)
            updateContinueEnabled(selected)
        }

        //密码登录
        mForgotPwdBtn.setOnClickListener {
            openForgotPassword()
        }
        mLoginBtn.setOnClickListener {
            submitPasswordLogin()
        }

        //验证码登录
        mContinueBtn.setOnClickListener {
            submitCodeLogin()
        }

        mFingerprintBtn.setOnClickListener {
            // Fingerprint login uses the current domain. It does not read the email or phone typed
            // into the form.
            biometricPromptHelper.performFingerprintLogin(
                requireContext(),
                domain,
                LoginResultCallback(true, false, null)
            )
        }
        updateFingerprintVisibility()

        // The logo is hidden while that feature flag is on. bindGroupInfo applies the same check
        // again after the group loads.
        mPoweredByLogoIv.isVisible = !FeatureFlags.getInstance().isEnabled(2131034241)
        mPoweredByLogoIv.setOnClickListener { LoginLauncher.launch(requireContext(), false) }

        val appVersionName = AndroidUtils.getAppVersionName(requireContext(), "10.8.1")
        mVersionTv.text = appVersionName + " (" + AndroidUtils.getBuildNumber(requireContext()) + ")"
        // The version text stays hidden until bindGroupInfo shows it, which happens once the group
        // request completes or fails.
        mVersionTv.isVisible = false

        // A null group counts as enabled, so before the group loads the banner shows whenever
        // password-free login is on.
        updateLoginTypeBanner(null)
        // Every new view starts in password mode, which resets loginType to 100 whatever value was
        // left from before.
        showPasswordMode()
        val scrollView = typeView.findViewById<ViewGroup>(R.id.scrollview_login)
        val appbarLayout = typeView.findViewById<AppBarLayout>(R.id.appbar_layout)
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { _, insetsCompat ->
            val insets = insetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            Log.v(logTag, "onApplyWindowInsets(), top=${insets.top}, bottom=${insets.bottom}")
            // Fall back to the root window insets when either edge is reported as zero
            var top = insets.top
            var bottom = insets.bottom
            // If either edge is zero, both values are replaced from the root insets. For example,
            // top=0 and bottom=48 discards the 48 as well. If no root insets are available, the
            // original values stay.
            if (top == 0 || bottom == 0) {
                val rootWindowInsets = ViewCompat.getRootWindowInsets(scrollView)
                if (rootWindowInsets != null) {
                    val rootInsets = rootWindowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
                    )
                    top = rootInsets.top
                    bottom = rootInsets.bottom
                    Log.v(logTag, "onApplyWindowInsets(), rootInsets top=${top}, bottom=$bottom")
                }
            }
            // The top inset pads the app bar and the bottom inset pads the scroll view. The
            // combined type takes the larger of the system bar and keyboard on each edge, so an
            // open keyboard lifts the form. The insets are returned unconsumed.
            appbarLayout.setPadding(appbarLayout.paddingLeft, top, appbarLayout.paddingRight, appbarLayout.paddingBottom)
            scrollView.setPadding(scrollView.paddingLeft, scrollView.paddingTop, scrollView.paddingRight, bottom)
            insetsCompat
        }
    }

    private fun submitPasswordLogin() {
        // When the network check fails, this method passes itself as the retry action and returns
        // before loginData is touched.
        if (!AndroidUtils.checkNetworkWithRetry(context) { submitPasswordLogin() }) {
            return
        }
        AndroidUtils.hideSoftKeyboard2(activity, view)
        loginData.loginType = 100
        loginData.domain = domain
        // The trimmed password text is stored in loginData.region, which performLogin then
        // receives. Leading and trailing spaces are dropped.
        loginData.region = mPwdEditText.text.toString().trim()
        // Phone is used only when the group allows phone login and the switch is on phone. The
        // other identifier is set to null, so exactly one of them is sent.
        val isPhoneLogin = hasPhoneLogin() && mEmailOrPhoneSwitch.isPhoneSelected
        if (isPhoneLogin) {
            // 清掉 email，使用国际格式 E.164
            val e164 = mPhoneEditView.e164Number
            loginData.phone = e164
            loginData.email = null
        } else {
            // 仅保留 email
            loginData.email = mEmailEditText.text.toString()
            loginData.phone = null
        }

        // In non-production builds, the two configured beta accounts are sent to the beta domain.
        // This applies only to an email login and only when that domain string is non-empty.
        if (!DeviceHelper.isProduction()) {
            val serviceDomain = getString(R.string.beta_server_domain)
            val serviceEmail1 = getString(R.string.beta_server_internal_user)
            val serviceEmail2 = getString(R.string.beta_server_client_user)
            if (serviceDomain.isNotEmpty() && !isPhoneLogin
                && (TextUtils.equals(loginData.email, serviceEmail1) || TextUtils.equals(loginData.email, serviceEmail2))
            ) {
                loginData.domain = serviceDomain
            }
        }

        performLogin(loginData)
    }

    private fun submitCodeLogin() {
        if (!AndroidUtils.checkNetworkWithRetry(context) { submitCodeLogin() }) {
            return
        }
        AndroidUtils.hideSoftKeyboard2(activity, view)
        // Sets loginType to 400 before the request, so onLoginStateChanged later routes the result
        // to the host's code-verification screen.
        loginData.loginType = 400
        loginData.domain = domain
        val isPhoneLogin = hasPhoneLogin() && mEmailOrPhoneSwitch.isPhoneSelected
        if (isPhoneLogin) {
            // 清掉 email，使用国际格式 E.164
            val e164 = mPhoneEditView.e164Number
            loginData.phone = e164
            loginData.email = null
            // countryCode records the channel, "sms" or "email". getAccountLoginMessage reads it
            // back to choose which address to show.
            loginData.countryCode = "sms"
            loginViewModel.requestVerificationCodeVia(domain, null, null, e164, false)
        } else {
            // 仅保留 email
            val email = mEmailEditText.text.toString()
            loginData.email = email
            loginData.phone = null
            loginData.countryCode = "email"
            // The final flag is true only for a non-empty email. Phone requests always pass false.
            loginViewModel.requestVerificationCodeVia(domain,  null, email, null, email.isNotEmpty())
        }
    }

    private fun hasPhoneLogin(): Boolean {
        // Both helpers read the view model's current group at call time, not the group last passed
        // to bindGroupInfo.
        return loginViewModel.getCurrentGroupObject().isPhoneNumberSignUpEnabled
    }

    private fun isPhonePrimary(): Boolean {
        return loginViewModel.getCurrentGroupObject().isPhoneSignUpPrimary
    }

    /**********************************
     *  密码登录
     *********************************/
    private fun getLoginErrorMessage(isPhoneLogin: Boolean): String {
        // Password login (100) picks the phone or email wording. Any other loginType gets one
        // generic string.
        val msg: String = if (loginData.loginType == 100) {
            if (isPhoneLogin) {
                resources.getString(R.string.login_error_phone_password)
            } else {
                resources.getString(R.string.login_error_email_password)
            }
        } else {
            getString(2132019258)
        }
        return msg
    }

    /**********************************
     *  验证码登录
     *********************************/
    private fun getAccountLoginMessage(isPhoneLogin: Boolean): String {
        val msg: String = if (loginData.loginType == 400) {
            var str = if (loginData.countryCode == "email") loginData.email else loginData.phone
            getString(R.string.request_send_email_message_format, str)
        } else {
            if (isPhoneLogin) {
                resources.getString(R.string.request_send_phone_message)
            } else {
                resources.getString(R.string.request_send_email_message)
            }
        }
        return msg
    }

    private fun getErrorMessage(type: Int, errorCode: Int): String {
        // A type of 200 marks a phone login. Codes 403, 2000, 2010, 2083, 80000/80010, 2080 and
        // 2081 get their own text, and any other code falls through to the login-type message.
        val isPhoneLogin = type == 200
        return when (errorCode) {
            403 -> {
                getString(R.string.access_denied)
            }
            2000 -> {
                getAccountLoginMessage(isPhoneLogin)
            }
            2010 -> {
                resources.getString(2132018633)
            }
            2083 -> {
                resources.getString(2132020409)
            }
            80000, 80010 -> {
                resources.getString(2132020579)
            }
            2080 -> {
                getString(2132019369)
            }
            2081 -> {
                getString(R.string.login_error_non_access_permission, loginData.email)
            }

            else -> {
                getLoginErrorMessage(isPhoneLogin)
            }
        }
    }

    private fun openForgotPassword() {
        val forgotPwdIntent = ForgotPasswordActivity.createIntent(activity, domain)
        startActivity(forgotPwdIntent)
    }

    private fun showWarningDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.warning)
            .setMessage(R.string.warning_no_network_connection)
            .setPositiveButton(R.string.OK, null)
            .show()
    }

    private fun showAlertDialog2() {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.error)
            .setMessage(R.string.error_your_account_has_been_locked_out)
            .setPositiveButton(R.string.OK, null)
            .show()
    }
    private fun updateLoginTypeBanner(groupObject: GroupObject?) {
        // The banner needs both conditions. For example, a group that allows magic-code login
        // while password-free is off keeps the banner hidden.
        val enabled = (groupObject == null) || groupObject.isMagicCodeLoginEnabled
        val passwordFreeEnabled = AndroidUtils.isPasswordFreeEnabled()
        mLoginTypeSwitchBanner.isVisible = passwordFreeEnabled && enabled

    }
    private fun updateFingerprintVisibility() {
        // Fingerprint is offered only in password mode, so switching to code mode hides the
        // button.
        val showFp = (loginData.loginType == 100)
                && biometricPromptHelper.isFingerprintAvailable()
        mFingerprintBtn.isVisible = showFp
    }

    private fun updateLoginTypeSwitch(isPwdMode: Boolean) {
        // In password mode the label offers a switch to passcode, and tapping it calls
        // showContinueMode. Otherwise the other string pair leads back to showPasswordMode.
        val leftRes = if (isPwdMode) R.string.use else 2132019747
        val rightRes = if (isPwdMode) R.string.passcode_to_log_in else 2132020447
        val left = getString(leftRes)
        val right = getString(rightRes)

        val txt = "$left $right"
        val sp = SpannableString(txt)
        // Only the right-hand part is clickable. The span starts right after the left text and
        // runs to the end, so a 3-character left word gives a span from 3 to the end, covering the
        // space and the right word.
        val start = left.length
        val end = txt.length
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (isPwdMode) showContinueMode() else showPasswordMode()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        mLoginTypeSwitchTv.text = sp
        // LinkMovementMethod is what routes touches on the text to the ClickableSpan.
        mLoginTypeSwitchTv.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showPasswordMode() {
        // loginType is written first so that updateFingerprintVisibility at the end sees the new
        // mode. showContinueMode follows the same order.
        loginData.loginType = 100
        mPwdLayout.isVisible = true
        mLoginBtnLayout.isVisible = true
        mContinueBtn.isVisible = false
        updateLoginTypeSwitch(isPwdMode = true)
        updateFingerprintVisibility()
    }

    private fun showContinueMode() {
        loginData.loginType = 400
        mPwdLayout.isVisible = false
        mLoginBtnLayout.isVisible = false
        mContinueBtn.isVisible = true
        updateLoginTypeSwitch(isPwdMode = false)
        updateFingerprintVisibility()
    }

    /**
     * Continue needs only a valid identifier, while updateLoginEnabled also requires a non-blank
     * password. For example, a valid email with a password of two spaces enables Continue but not
     * Login.
     */
    private fun updateContinueEnabled(phoneLogin: Boolean) {
        if (phoneLogin) {
            mContinueBtn.isEnabled = mPhoneEditView.isValidNumber
        } else {
            val emailTxt = mEmailEditText.text.toString().trim()
            mContinueBtn.isEnabled = InputValidator.isValidEmail(emailTxt)
        }
    }
    private fun updateLoginEnabled(phoneLogin:Boolean){
        val pwdTxt = mPwdEditText.text.toString().trim()
        val hasPwd = pwdTxt.isNotEmpty()
        if (phoneLogin) {
            mLoginBtn.isEnabled = mPhoneEditView.isValidNumber && hasPwd
        } else {
            val emailTxt = mEmailEditText.text.toString().trim()
            mLoginBtn.isEnabled = InputValidator.isValidEmail(emailTxt) && hasPwd
        }
    }

    private fun showLoginError(errorCode: Int) {
        val builder = AlertDialogBuilder(requireContext())
        // Codes 413 and 429 each get their own dialog. Code 3000 shows the no-network warning only
        // while offline; otherwise it gets the default error dialog like any other code.
        when (errorCode) {
            413 -> {
                builder.setTitle(2132019512)
                    .setMessage(2132018897)
                    .setPositiveButton(2132017819, null)
            }
            429 -> {
                builder.setTitle(2132019513)
                    .setMessage(2132018261)
                    .setPositiveButton(2132017819, null)
            }
            else -> {
                if (errorCode == 3000 && !AndroidUtils.isNetworkConnected(activity)) {
                    builder.setTitle(R.string.warning)
                        .setMessage(R.string.warning_no_network_connection)
                } else {
                    builder.setTitle(2132019258)
                        .setMessage(R.string.login_error_default_message)
                }
                builder.setPositiveButton(R.string.OK, null)
            }
        }
        builder.show()
    }

    private fun bindGroupInfo(group: GroupObject?) {
        // The title uses the group's display name, which is passed as null when the group failed
        // to load.
        mTitleTv.text = getString(R.string.login_to_format, group?.displayName)
        // With no group, phone login is off and the password eye toggle stays on.
        val phoneLoginEnable = group?.isPhoneNumberSignUpEnabled ?: false
        val phonePrimary = group?.isPhoneSignUpPrimary ?: false
        val showPwdEye = group?.isPasswordShowButtonEnabled ?: true
        if (phoneLoginEnable) {
            mEmailOrPhoneSwitch.isVisible = true
            // The prefill decides the starting side: email first, then phone, and otherwise the
            // group's primary setting.
            if (!TextUtils.isEmpty(pendingPrefillEmail)) {
                mEmailOrPhoneSwitch.isPhoneSelected = false
            } else if (!TextUtils.isEmpty(pendingPrefillPhone)) {
                mEmailOrPhoneSwitch.isPhoneSelected = true
            } else {
                mEmailOrPhoneSwitch.isPhoneSelected = phonePrimary
            }
        } else {
            // Phone is deselected before the switch is hidden, so the email field is the one left
            // visible.
            mEmailOrPhoneSwitch.isPhoneSelected = false
            mEmailOrPhoneSwitch.isVisible = false
        }

        // eye button in password EditText
        mPwdLayout.isPasswordVisibilityToggleEnabled = showPwdEye

        updateLoginTypeBanner(group)
        mPoweredByLogoIv.isVisible = !FeatureFlags.getInstance().isEnabled(2131034241)
        mVersionTv.isVisible = true
    }
    override fun bindObservers() {
        super.bindObservers()
        // The observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        // A failed fetch still binds with defaults, and any other status is ignored.
        loginViewModel.groupObjectData.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Resource.ResourceStatus.COMPLETED -> bindGroupInfo(res.data)
                Resource.ResourceStatus.FAILED -> bindGroupInfo(null)
                else -> {}
            }
        }
    }

}
