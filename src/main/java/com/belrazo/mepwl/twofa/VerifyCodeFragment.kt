/*
 * Collects a verification code, sends it for checking and runs a resend countdown, choosing the
 * flow by an action number (600, 200 or 700). newInstance packs the action, LoginData, SignupData
 * and extra arguments into one bundle; onCreate copies them into the inherited loginData and
 * signupData. onViewCreated binds the views, picks the contact text and starts the countdown.
 * bindObservers turns loginViewModel results into dialogs, view states and the next request. Every
 * delayed task runs on one main-thread Handler that onDestroyView clears.
 */
package com.belrazo.mepwl.twofa

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.chatdata.Resource
import app.chatdata.TodoDetailState
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.widget.MXVerifyCodeView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.AddAccountActivity
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.core2.ApplicationDelegate
import app.image.WindowSizeClassHelper
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupObject
import app.model2.PortalAccount
import app.signup.BaseSignupFragment
import app.signup.SignupData
import androidx.window.core.layout.WindowSizeClass

/**
 * Declared open, but newInstance always builds this exact class.
 */
open class VerifyCodeFragment : BaseSignupFragment() {

    /**
     * These are assigned only in onViewCreated. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mVerifyCodeView: MXVerifyCodeView
    private lateinit var mConfirmedView: View
    private lateinit var mCountBackwardsView: TextView
    private lateinit var mSendCodeView: TextView
    private lateinit var mErrorTextView: TextView
    private lateinit var mSentView: TextView
    /**
     * Shared by the per-second countdown, the 1500 ms success posts and the 2000 ms "sent" post,
     * so one removeCallbacksAndMessages(null) cancels them all.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the CountdownRunnable that is currently posted, or null when no phone countdown runs.
     * CountdownRunnable reposts this field with !!, so it must stay set while the task is queued.
     */
    private var countdownTask: Runnable? = null
    /**
     * Selects the flow: 600, 200 or 700. It is 0 until onCreate reads the argument.
     */
    private var verificationAction: Int = 0
    private var userId: String? = null
    /**
     * Holds the last group object whose fetch completed. It is null while a fetch is pending or
     * after a failed one. It is read only by the 600 / loginType 100 branch of showVerifySuccess.
     */
    private var accountInfo: GroupObject? = null

    companion object {
        @JvmStatic
        fun newInstance(
            verificationCodeAction: Int,
            loginData: LoginData?,
            signupData: SignupData?,
            args: Bundle?,
        ): VerifyCodeFragment {
            // Keys are written in order: the action first, then args, then the parcelables. An
            // "args" bundle that holds "verification_code_action" overrides the parameter, and
            // "login_data" and "signup_data" from the parameters override the same keys in args.
            return VerifyCodeFragment().apply {
                arguments = Bundle().apply {
                    putInt("verification_code_action", verificationCodeAction)
                    args?.let { putAll(it) }
                    loginData?.let { putParcelable("login_data", it) }
                    signupData?.let { putParcelable("signup_data", it) }
                }
            }
        }
    }

    override fun getLogTag(): String = "VerifyVerificationCodeFragment"

    /**
     * Returns null when loginData has no domain.
     */
    override fun getDomain(): String? = loginData.domain

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // A bundle without the key falls back to flow 600.
        verificationAction = args.getInt("verification_code_action", 600)
        // API 33+ uses the typed getParcelable. Older versions use the deprecated call with a safe
        // cast, so a missing or wrongly typed value gives null in both cases.
        val loginData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("login_data", LoginData::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable("login_data") as? LoginData
        }
        // Copies into the existing inherited object instead of replacing it. When nothing was
        // passed, the current loginData stays as it is.
        loginData?.let { this.loginData.copyFrom(it) }
        // The value under "user_id" comes from the extra args merged in newInstance and is passed
        // next to loginData.domain in the 600 requests.
        userId = args.getString("user_id")
        val signupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("signup_data", SignupData::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable("signup_data") as? SignupData
        }
        // Same pattern as loginData: a missing value leaves signupData untouched.
        signupData?.let { this.signupData.copyFrom(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mepwl_fragment_verify_code, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The per-second countdown and the other delayed posts on this handler (the 1500 ms and
        // 2000 ms ones) are removed so they stop touching views that are gone.
        handler.removeCallbacksAndMessages(null)
        // Keeps the field in step with the emptied handler, which resetCountdown and
        // startCountdown test.
        countdownTask = null
        // Uses the same activity check as onViewCreated, so the decor-view insets listener that
        // captured this view's container is removed exactly when it was added.
        if (activity is OnBoardingActivity || activity is AddAccountActivity) {
            activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        view.findViewById<Toolbar>(R.id.toolbar_verify_code).setNavigationOnClickListener {
            (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
        val label = view.findViewById<TextView>(R.id.label_verify_code)
        mVerifyCodeView = view.findViewById(R.id.verify_code_view)
        mConfirmedView = view.findViewById(R.id.image_confirmed_sign)
        mSendCodeView = view.findViewById(R.id.label_resend_code)
        mErrorTextView = view.findViewById(R.id.label_verify_code_error)
        mCountBackwardsView = view.findViewById(R.id.label_resend_countdown)
        mSentView = view.findViewById(R.id.label_verify_code_sent)
        mVerifyCodeView.setOnChildFocusChangeListener { hasFocus -> onFocusChange(hasFocus) }

        // Both values are captured by the code-change and resend listeners below. When they are
        // null or empty, those listeners use the contacts stored in loginData.
        val email = requireArguments().getString("displayed_email")
        val phoneNum = requireArguments().getString("displayed_phone_number")
        mVerifyCodeView.setOnCodeChangeListener { _, newContent -> onCodeChanged(email, phoneNum, newContent) }
        mSendCodeView.setOnClickListener {
            onResendClick(email, phoneNum)
        }
        // Flow 700 ignores the displayed arguments and shows signupData.email or signupData.phone.
        // Other flows prefer the displayed email, then the displayed phone, then loginData.email,
        // then loginData.phone. Example: no displayed email and a displayed phone "x" give contact
        // "x".
        var contact = email
        if (700 == verificationAction) {
            contact = if (signupData.avatarUrl == "email") {
                signupData.email
            } else {
                signupData.phone
            }
        } else {
            if (contact.isNullOrEmpty()) {
                contact = if (!phoneNum.isNullOrEmpty()) {
                    phoneNum
                } else if (!loginData.email.isNullOrEmpty()) {
                    loginData.email
                } else {
                    loginData.phone
                }
            }
        }
        // Only flow 600 with loginType 100 uses the org-name wording. Every other case uses the
        // generic "code sent" title.
        val info = if (600 == verificationAction
            && 100 == loginData.loginType
        ) {
            getString(R.string.orgName_send_code_to_desc, contact)
        } else {
            getString(R.string.verfication_code_send_title, contact)
        }
        label.text = info
        mVerifyCodeView.isFocusable = true

        // Email accounts show the resend link at once through resetCountdown. Others start the 60
        // second countdown.
        resetViews()
        // start timer if required
        if (isEmailAccount()) {
            resetCountdown()
        } else {
            startCountdown()
        }
        // the sub org maybe is a trust device enabled one, we should confirm the user now
        if (700 == verificationAction) {
            // The group ID comes from signupData.fullName in flow 700 and from loginData.domain
            // otherwise. A null or empty ID skips the fetch, so accountInfo stays null. The
            // fetched value arrives through the groupObjectData observer.
            signupData.fullName?.takeIf { it.isNotEmpty() }?.let { groupObjectId ->
                loginViewModel.fetchGroupObject(groupObjectId)
            }
        } else {
            loginData.domain?.takeIf { it.isNotEmpty() }?.let { groupObjectId ->
                loginViewModel.fetchGroupObject(groupObjectId)
            }
        }

        WindowSizeClassHelper.observeWindowSizeClass(
            requireContext(),
            view,
            object : WindowSizeClassHelper.WindowSizeClassListener {
                override fun onWindowSizeClassChanged(
                    root: View?,
                    windowSizeClass: WindowSizeClass,
                ) {
                    root?.let {
                        // The breakpoint is 840 dp. At or above it, the guidelines move to 25% and
                        // 75% to centre a narrower column. Below it, they move to 0 and 1 for full
                        // width.
                        if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                            // Tablets
                            WindowSizeClassHelper.animateGuideline(root, R.id.vertical_start, 0.25f)
                            WindowSizeClassHelper.animateGuideline(root, R.id.vertical_end, 0.75f)
                        } else {
                            // Phones
                            WindowSizeClassHelper.animateGuideline(root, R.id.vertical_start, 0f)
                            WindowSizeClassHelper.animateGuideline(root, R.id.vertical_end, 1f)
                        }
                    }
                }
            }
        )

        // Pad the container so the system bars and the keyboard don't cover it
        if (activity is OnBoardingActivity || activity is AddAccountActivity) {
            val content = view.findViewById<ViewGroup>(R.id.lay_sign_up_container)
            // The listener sits on the activity's decor view, not on this fragment's view, which
            // is why onDestroyView clears it.
            ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { v, insets ->
                applyImeInsets(content, v, insets)
            }
        }
    }

    override fun bindObservers() {
        super.bindObservers()
        // A REQUESTING or FAILED update resets accountInfo to null. Only a null emission leaves
        // the earlier value in place.
        loginViewModel.groupObjectData.observe(viewLifecycleOwner) { result ->
            if (null != result) {
                accountInfo = if (Resource.ResourceStatus.COMPLETED === result.status) {
                    result.data
                } else {
                    null
                }
            }
        }
        // COMPLETED clears any typed code and restarts the countdown. FAILED shows the mapped
        // error dialog and puts the resend link back right away.
        loginViewModel.verificationCodeResult.observe(viewLifecycleOwner) { result ->
            when (result?.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showLoadingDialog()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    resetViews()
                    startCountdown()
                }

                Resource.ResourceStatus.FAILED -> {
                    dismissLoading()
                    showErrorForCode(result.errorCode)
                    resetViews()
                    resetCountdown()
                }

                else -> dismissLoading()
            }
        }
        // COMPLETED goes to showVerifySuccess with the returned member. FAILED goes to
        // handleSendError, which re-enables input.
        loginViewModel.verifyCodeResult.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                when (result.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        showLoadingDialog()
                    }

                    Resource.ResourceStatus.COMPLETED -> {
                        dismissLoading()
                        showVerifySuccess(result.data)
                    }

                    Resource.ResourceStatus.FAILED -> {
                        dismissLoading()
                        handleSendError(result.errorCode)
                    }

                    else -> dismissLoading()
                }
            }
        }
        loginViewModel.orgDomainsResult.observe(viewLifecycleOwner) { result ->
            when (result.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showLoadingDialog()
                }

                // The typed code was stored in loginData.companyName by onCodeChanged. If it is
                // null, no portal lookup starts and the screen stays as it is after the loading
                // dialog closes.
                Resource.ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    val orgNames = result.data
                    val groupObjects = loginViewModel.buildGroupObjects(orgNames, requireContext())
                    Log.d("VerifyVerificationCodeFragment", "Org list size is ${groupObjects.size}")
                    val verificationCode = loginData.companyName
                    verificationCode?.let {
                        loginViewModel.lookupPortalAccountsWithVerificationCode(
                            loginData.email, loginData.phone,
                            it, groupObjects
                        )
                    }
                }

                Resource.ResourceStatus.FAILED -> {
                    dismissLoading()
                    handleSendError(result.errorCode)
                }

                else -> dismissLoading()
            }
        }
        loginViewModel.portalAccountsResult.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                when (result.status) {
                    Resource.ResourceStatus.REQUESTING -> {
                        showLoadingDialog()
                    }

                    // Locks the screen in its confirmed state and opens the portal list 1500 ms
                    // later. If the host activity is not a LoginHost, the post does nothing.
                    Resource.ResourceStatus.COMPLETED -> {
                        dismissLoading()
                        mConfirmedView.visibility = View.VISIBLE
                        mVerifyCodeView.isEnabled = false
                        mSendCodeView.isEnabled = false

                        // Posted on the shared handler, so destroying the view within the 1500 ms
                        // drops it.
                        handler.postDelayed({
                            (activity as? LoginHost)?.showPortalList(
                                arguments,
                                loginData,
                                result.data as List<PortalAccount?>?
                            )
                        }, 1500L)
                    }

                    Resource.ResourceStatus.FAILED -> {
                        dismissLoading()
                        handleSendError(result.errorCode)
                    }

                    else -> dismissLoading()
                }
            }
        }
    }

    override fun onAccountOperationState(
        operationState: AccountOperationState,
        account: AccountEntity
    ) {
        // Reacts only in flow 600 with a loginType other than 100, where it logs in again with the
        // current loginData. Every other case ignores the callback.
        if (600 == verificationAction
            && 100 != loginData.loginType
        ) {
            performLogin(this.loginData)
        }
    }

    /**
     * Shows the mapped dialog, clears the code and ends any countdown so resend is available.
     */
    override fun onLoginError(errorCode: Int) {
        showErrorForCode(errorCode)
        resetViews()
        resetCountdown()
    }

    /**
     * Both parameters are ignored. Any state change clears the code and starts a fresh countdown.
     */
    override fun onLoginStateChanged(
        loginData: LoginData,
        dataState: TodoDetailState<Void>
    ) {
        resetViews()
        startCountdown()
    }

    /**
     * Reached from handleSendError for error code 400. Code 2070 goes to showInvalidCodeError
     * instead.
     */
    private fun showWrongCodeError() {
        mErrorTextView.setText(R.string.verfication_code_wrong)
        mErrorTextView.visibility = View.VISIBLE
        setCodeErrorState()
    }

    private fun showInvalidCodeError() {
        mErrorTextView.setText(R.string.mepwl_error_invalid_verification_code)
        mErrorTextView.visibility = View.VISIBLE
        setCodeErrorState()
    }

    /**
     * Each run shows the current value, decrements it and reposts itself one second later. At 0 it
     * calls resetCountdown. Example: 60 shows at t=0 and 1 shows at t=59 s. The 61st run at t=60 s
     * finds 0 and brings back the resend link.
     */
    inner class CountdownRunnable : Runnable {
        private var countdownSeconds = 60

        override fun run() {
            if (countdownSeconds <= 0) {
                resetCountdown()
            } else {
                mCountBackwardsView.text = resources.getString(
                    R.string.verfication_code_resend_countdown,
                    countdownSeconds
                )
                countdownSeconds--
                handler.postDelayed(countdownTask!!, 1000)
            }
        }
    }

    /**
     * Returns the input to a blank, enabled, error-free state. It does not touch the countdown or
     * the resend link.
     */
    private fun resetViews() {
        mVerifyCodeView.clearCode()
        mVerifyCodeView.isEnabled = true
        mVerifyCodeView.setErrorEnabled(false)
        mErrorTextView.visibility = View.GONE
        mConfirmedView.visibility = View.GONE
        mSentView.visibility = View.GONE
    }

    /**
     * Run by the 2000 ms post in startCountdown for email accounts.
     */
    private fun restartCountdownHelper() {
        resetCountdown()
    }

    /**
     * Flow 700 reads the channel from signupData.avatarUrl. Other flows read it from
     * loginData.countryCode. Either way, only the exact text "email" counts.
     */
    private fun isEmailAccount(): Boolean =
        if (700 == verificationAction) {
            signupData.avatarUrl == "email"
        } else {
            "email" == loginData.countryCode
        }

    /**
     * Both branches hide and disable resend. Phone accounts get the 60 second count. Email
     * accounts show the "sent" label for 2000 ms, after which resetCountdown hides it and shows
     * resend.
     */
    private fun startCountdown() {
        if (!isEmailAccount()) {
            mCountBackwardsView.visibility = View.VISIBLE
            // A fresh runnable restarts the count at 60. The old task is removed first, so a
            // second start while one is running leaves only the new one posting.
            countdownTask?.let { handler.removeCallbacks(it) }
            countdownTask = CountdownRunnable()
            handler.post(countdownTask!!)
        } else {
            mCountBackwardsView.visibility = View.GONE
            mSentView.visibility = View.VISIBLE
            // This post is not stored in countdownTask, so a second start within 2000 ms queues
            // another one. Each queued post only calls resetCountdown.
            handler.postDelayed({ restartCountdownHelper() }, 2000L)
        }
        mSendCodeView.visibility = View.GONE
        mSendCodeView.isEnabled = false
    }

    /**
     * Tests isEmailAccount at call time. Email accounts hide the "sent" label, and phone accounts
     * cancel the running countdown. Both end with the resend link visible and enabled.
     */
    fun resetCountdown() {
        // hide the sent icon.
        if (isEmailAccount()) {
            mSentView.visibility = View.GONE
        } else {
            countdownTask?.let {
                handler.removeCallbacks(it)
                countdownTask = null
            }
        }
        mCountBackwardsView.visibility = View.GONE
        mSendCodeView.visibility = View.VISIBLE
        mSendCodeView.isEnabled = true
    }

    private fun onFocusChange(focused: Boolean) {
        // reset the views when a focused code view still shows an error
        if (focused) {
            // The code is cleared only when the view is in its error state. Focusing an input that
            // is not in error changes nothing.
            if (mVerifyCodeView.isErrorEnabled()) {
                resetViews()
            }
        }
    }

    /**
     * Any edit hides the error text. A length different from the view's getmEtNumber() only drops
     * the error flag. A full-length code locks input and resend and then sends the request for the
     * current flow.
     */
    private fun onCodeChanged(email: String?, phoneNum: String?, s: String) {
        mErrorTextView.visibility = View.GONE

        // Example: if getmEtNumber() returns 6, the fifth digit only clears the error flag and the
        // sixth sends the code. An action other than 600, 200 or 700 sends nothing and leaves
        // input and resend disabled.
        if (s.length != mVerifyCodeView.getmEtNumber()) {
            // user edit the text to change the length, then clean the error
            mVerifyCodeView.setErrorEnabled(false)
        } else {
            mVerifyCodeView.isEnabled = false
            mSendCodeView.isEnabled = false
            when (verificationAction) {
                // The code is kept in loginData.companyName for the later portal lookup. With no
                // displayed contacts, loginData supplies them, and isEmail is true when
                // loginData.email is non-empty. Otherwise isEmail is true only when an email is
                // given and no phone is. Example: both given means isEmail is false.
                600 -> {
                    loginData.companyName = s
                    if (email.isNullOrEmpty() && phoneNum.isNullOrEmpty()) {
                        val isEmail = !loginData.email.isNullOrEmpty()
                        loginViewModel.verifyVerificationCode(
                            loginData.domain,
                            userId,
                            loginData.email,
                            loginData.phone,
                            isEmail,
                            s
                        )
                    } else {
                        val isEmail = !email.isNullOrEmpty() && phoneNum.isNullOrEmpty()
                        loginViewModel.verifyVerificationCode(
                            loginData.domain,
                            userId,
                            email,
                            phoneNum,
                            isEmail,
                            s
                        )
                    }
                }

                // Checks the code against the organisation lookup. The reply arrives on
                // orgDomainsResult, whose COMPLETED branch reuses companyName for the
                // portal-account lookup.
                200 -> {
                    loginData.companyName = s
                    val appPackageName = ApplicationDelegate.getPackageName2()
                    loginViewModel.lookupOrgsWithVerificationCode(
                        appDomainPrefix, loginData.email, loginData.phone,
                        s, appPackageName
                    )
                }

                // Signup stores the code in signupData.nickname and uses signupData.fullName as
                // the group ID, with no user ID.
                700 -> {
                    signupData.nickname = s
                    val isEmail = signupData.avatarUrl == "email"
                    loginViewModel.verifyVerificationCode(
                        signupData.fullName, null,
                        signupData.email, signupData.phone, isEmail, s
                    )
                }
            }
        }
    }

    /**
     * Uses the same contact and isEmail choice as onCodeChanged for each flow, but requests a new
     * code instead of checking one.
     */
    private fun onResendClick(email: String?, phone: String?) {
        when (verificationAction) {
            600 -> {
                if (email.isNullOrEmpty() && phone.isNullOrEmpty()) {
                    val isEmail = !loginData.email.isNullOrEmpty()
                    loginViewModel.requestVerificationCodeVia(
                        loginData.domain, userId, loginData.email,
                        loginData.phone, isEmail
                    )
                } else {
                    val isEmail = !email.isNullOrEmpty() && phone.isNullOrEmpty()
                    loginViewModel.requestVerificationCodeVia(
                        loginData.domain, userId, email,
                        phone, isEmail
                    )
                }
            }

            200 -> {
                loginViewModel.requestQueryOrgsVerificationCode(appDomainPrefix, loginData.email, loginData.phone)
            }

            700 -> {
                // The !! throws NullPointerException when signupData.avatarUrl is null.
                loginViewModel.sendVerificationCodeOfType(
                    signupData.fullName, null, signupData.email,
                    signupData.phone, signupData.avatarUrl!!
                )
            }
        }
    }

    /**
     * Each mapped code gets its own title, message and button. Anything unmapped gets the generic
     * error. Every dialog comes from showDialog, so it cannot be dismissed and its button closes
     * the host through finishHost.
     */
    private fun showErrorForCode(code: Int) {
        when(code) {
            413 -> {
                showDialog(R.string.canNot_signup,
                    R.string.email_locked_desc,
                    R.string.ok)
            }

            429 -> {
                showDialog(R.string.too_many_attempts,
                    R.string.phone_locked_desc,
                    R.string.confirm)
            }

            3000 -> {
                showDialog(R.string.oops,
                    R.string.server_error,
                    R.string.ok)
            }

            else -> {
                showDialog(R.string.error_title,
                    R.string.error_message,
                    R.string.ok)
            }
        }
    }

    /**
     * Combining both types yields, for each side, the largest inset among them. Example: a 48 px
     * navigation bar with an 800 px keyboard gives bottom padding 800. Left and right padding are
     * kept. The insets are returned unconsumed.
     */
    private fun applyImeInsets(container: ViewGroup, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val typeMask = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        val systemBarsAndImeInsets = insets.getInsets(typeMask)

        container.setPadding(
            container.paddingLeft,
            systemBarsAndImeInsets.top,
            container.paddingRight,
            systemBarsAndImeInsets.bottom
        )

        return insets
    }

    private fun showDialog(title: Int, message: Int, button: Int) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button) { _, _ ->
                onErrorDialogOk()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * All six handlers end in finishHost. Each dialog is wired to a different name.
     */
    private fun onErrorDialogOk() { finishHost() }
    private fun onServerErrorDialogOk() { finishHost() }
    private fun onUnavailableDialogOk() { finishHost() }
    private fun onLockedDialogOk() { finishHost() }
    private fun onFallbackDialogOk() { finishHost() }
    private fun onGenericDialogOk() { finishHost() }
    
    /**
     * A TwoFAActivity is finished outright. Any other ComponentActivity gets a back press through
     * its dispatcher instead.
     */
    private fun finishHost() {
        val host = activity
        if (host is TwoFAActivity) {
            host.finish()
        } else {
            (host as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Re-enables input and resend before showing anything. The typed code stays in place, so
     * focusing the view while the error flag is set clears it through onFocusChange.
     */
    private fun handleSendError(code: Int) {
        mVerifyCodeView.isEnabled = true
        mSendCodeView.isEnabled = true
        when (code) {
            400 -> {
                showWrongCodeError()
            }
            2070 -> {
                showInvalidCodeError()
            }
            else -> {
                showErrorForCode(code)
                setCodeErrorState()
            }
        }
    }

    /**
     * Runs 1500 ms after a successful signup verification, from the post in showVerifySuccess.
     */
    private fun onVerifiedDelayed(bizGroupMember: BizGroupMember?) {
        verifyMemberBeforeSignup(bizGroupMember, signupData)
    }

    /**
     * Raises the error flag that onFocusChange and onCodeChanged test, and lets the user edit
     * again.
     */
    private fun setCodeErrorState() {
        mVerifyCodeView.setErrorEnabled(true)
        mVerifyCodeView.isEnabled = true
    }

    /**
     * Locks the screen in its confirmed state, then continues by flow. For 600 with loginType 100,
     * the trust-device dialog appears unless accountInfo has loaded and has trust device disabled.
     * A missing accountInfo therefore also shows the dialog.
     */
    private fun showVerifySuccess(bizGroupMember: BizGroupMember?) {
        Log.d("VerifyVerificationCodeFragment", "showVerifySuccess()")
        mConfirmedView.visibility = View.VISIBLE
        // we disable this fragment when success
        mVerifyCodeView.isEnabled = false
        mSendCodeView.isEnabled = false
        when (verificationAction) {
            200 -> {
                verifyMemberBeforeLoginOrAddAccount(bizGroupMember, loginData)
            }

            600 -> {
                if (100 == loginData.loginType) {
                    val accountInfo = this.accountInfo
                    if (accountInfo != null && !accountInfo.isTrustDeviceEnabled) {
                        verifyMemberBeforeLoginOrAddAccount(bizGroupMember, loginData)
                    } else {
                        showGroupConfirmDialog(requireContext(), bizGroupMember)
                    }
                } else {
                    verifyMemberBeforeLoginOrAddAccount(bizGroupMember, loginData)
                }
            }

            700 -> {
                // Posted on the shared handler, so the signup step is dropped if the view is
                // destroyed before 1500 ms.
                handler.postDelayed({ onVerifiedDelayed(bizGroupMember) }, 1500L)
            }
        }
    }

    /**
     * Each dialog is built non-cancelable, and each button leads to finishHost.
     */
    override fun showLoginError2(accountType: Int, errorCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setCancelable(false)
        when (errorCode) {
            2000, 2081 -> {
                run {
                    // Yields null when the key is absent, which selects the generic dialog below.
                    val requestCode = arguments?.takeIf { it.containsKey("arg_request_code") }?.getInt("arg_request_code")
                    if (requestCode != null) {
                        val host = activity
                        if (host is LoginHost) {
                            // The host reference is taken before finishHost, so the result still
                            // reaches the same LoginHost with code 200 and the error in
                            // "error_code". A host that is not a LoginHost gets neither the finish
                            // nor the result.
                            finishHost()
                            val bundle = Bundle().apply {
                                putInt("error_code", errorCode)
                            }
                            host.forwardActivityResult(
                                requestCode,
                                200,
                                bundle
                            )
                        }
                    } else {
                        builder.setTitle(R.string.error_title)
                            .setMessage(R.string.error_message)
                            .setPositiveButton(R.string.ok) { _, _ -> onFallbackDialogOk() }
                        builder.show()
                    }
                }
            }

            2070 -> {
                builder.setTitle(R.string.login_not_available)
                    .setMessage(R.string.try_login_again_later)
                    .setPositiveButton(R.string.confirm_button_title) { _, _ ->
                        onLockedDialogOk()
                    }
                    .setCancelable(false)
                builder.show()
            }

            3000 -> {
                builder.setTitle(R.string.oops)
                    .setMessage(R.string.server_error)
                    .setPositiveButton(R.string.ok) { _, _ -> onServerErrorDialogOk() }
                builder.show()
            }

            80000, 80010 -> {
                // Has no title, unlike the other dialogs here.
                builder.setMessage(R.string.belrazo_unavailable)
                    .setPositiveButton(R.string.ok) { _, _ -> onUnavailableDialogOk() }
                builder.show()
            }

            else -> {
                builder.setTitle(R.string.error_title)
                    .setMessage(R.string.error_message)
                    .setPositiveButton(R.string.ok) { _, _ -> onGenericDialogOk() }
                builder.show()
            }
        }
    }

    /**
     * Cannot be dismissed. "Yes" and "No" both go on to verifyMemberBeforeLoginOrAddAccount,
     * passing true or false as the third argument.
     */
    private fun showGroupConfirmDialog(context: Context, bizGroupMember: BizGroupMember?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.dt_is_this_your_computer)
            .setMessage(R.string.secondary_login_verify_code_desc)
            .setPositiveButton(R.string.yes) { _, _ ->
                onGroupConfirmYes(bizGroupMember)
            }
            .setNegativeButton(R.string.no) { _, _ ->
                onGroupConfirmNo(bizGroupMember)
            }
            .setCancelable(false)
            .show()
    }

    private fun onGroupConfirmYes(bizGroupMember: BizGroupMember?) {
        verifyMemberBeforeLoginOrAddAccount(bizGroupMember, loginData, true)
    }

    private fun onGroupConfirmNo(bizGroupMember: BizGroupMember?) {
        verifyMemberBeforeLoginOrAddAccount(bizGroupMember, loginData, false)
    }
}
