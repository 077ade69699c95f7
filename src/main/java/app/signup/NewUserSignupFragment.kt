/*
 * Runs the first step of account creation: the user types an email and continues, or leaves
 * through a Google or Apple sign-up link. newInstance packs the signup data into the arguments.
 * onCreate hands that data to the inherited signupData, and onViewCreated then calls bindViews,
 * which wires every view and listener and reads signupData as it does so. A Continue click either
 * goes straight on to the next signup step or asks loginViewModel for a verification code, whose
 * outcome arrives through onLoginStateChanged or onLoginError. bindObservers refreshes the SSO
 * buttons as group data arrives and drives a loading dialog around the group member lookup.
 */
package app.signup

import com.belrazo.mepwl.R
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.chatdata.Resource
import app.chatdata.TodoDetailState
import dialog.AlertDialogBuilder
import app.image.InputValidator
import app.image.WindowSizeClassHelper
import app.task.DeviceHelper
import theme.ThemeColors
import androidx.window.core.layout.WindowSizeClass
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.util.Log

/**
 * Signup screen where a new user enters an email address, or picks Google / Apple sign-up.
 */
class NewUserSignupFragment : BaseSignupFragment() {

    /**
     * All views are assigned only in bindViews, so touching any of them before onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mToolbar: Toolbar
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var mEmailEdit: TextInputEditText
    private lateinit var mErrorTv: TextView
    private lateinit var mGoogleBtn: Button
    private lateinit var mAppleBtn: Button
    private lateinit var mSSODivider: View
    private lateinit var mContinueBtn: Button
    private lateinit var mBrandLogoView: MXCompoundedLeftLogoView

    private val email: String
        get() = mEmailEdit.text.toString().trim()

    companion object {
        @JvmStatic
        fun newInstance(signupData: SignupData, args: Bundle?): NewUserSignupFragment {
            return NewUserSignupFragment().apply {
                val argBundle = Bundle().apply {
                    putParcelable("signup_data", signupData)
                    if (args?.isEmpty == false) {
                        putAll(args)
                    }
                }
                arguments = argBundle
            }
        }
    }

    private fun bindViews(view: View) {
        mToolbar = view.findViewById(R.id.toolbar)
        mToolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        titleView = view.findViewById(R.id.tv_title_signup)
        subtitleView = view.findViewById(R.id.tv_subtitle_signup)
        mEmailEdit = view.findViewById(R.id.edit_email_signup)
        mErrorTv = view.findViewById(R.id.tv_error)
        mContinueBtn = view.findViewById(R.id.btn_continue)
        mGoogleBtn = view.findViewById(R.id.btn_google_signup)
        mAppleBtn = view.findViewById(R.id.btn_apple_signup)
        mSSODivider = view.findViewById(R.id.divider_sso)
        val imgWaveBg: ImageView = view.findViewById(R.id.img_wave_bg)
        mBrandLogoView = view.findViewById(R.id.logo_brand_signup)
        val leftContainer: View = view.findViewById(R.id.v_left_left_container)
        val mainContentContainer: ViewGroup = view.findViewById(R.id.v_main_content_container)

        // On tablets the content area is tinted, the wave background and brand logo are shown, and
        // the logo loads only when fullName is non-null. On phones the toolbar is tinted instead,
        // and the wave and logo are removed from layout.
        if (DeviceHelper.isTablet()) {
            val primaryColor = ThemeColors.getColor(mainContentContainer, 2130968954)
            mainContentContainer.setBackgroundColor(primaryColor)
            imgWaveBg.visibility = View.VISIBLE
            leftContainer.setBackgroundResource(2131232241)
            mBrandLogoView.visibility = View.VISIBLE
            signupData.fullName?.let {
                mBrandLogoView.loadLogo(false, true, it)
            }
        } else {
            val surfaceColor = ThemeColors.getColor(mToolbar, 2130968945)
            mToolbar.setBackgroundColor(surfaceColor)
            imgWaveBg.visibility = View.GONE
            mBrandLogoView.visibility = View.GONE
        }

        // Returning false leaves the NEXT action unconsumed, so the keyboard's default focus move
        // still happens.
        mEmailEdit.imeOptions = EditorInfo.IME_ACTION_NEXT
        mEmailEdit.setOnEditorActionListener { _, _, _ -> false }
        // Each edit re-checks the email to enable or disable Continue and hides the inline error
        // set by showErrorByCode, so an old message vanishes as soon as the user types.
        mEmailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueButtonState()
                mErrorTv.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Both SSO buttons build a URI with buildOAuthUri, each passing its own code, and hand it
        // to UIDeviceHelper.openUri. No result is awaited here.
        mGoogleBtn.setOnClickListener {
            val uri = buildOAuthUri(300)
            Log.d("NewUserSignupFragment", "Open google login url: $uri")
            UIDeviceHelper.openUri(requireContext(), uri)
        }
        mAppleBtn.setOnClickListener {
            val uri = buildOAuthUri(400)
            Log.d("NewUserSignupFragment", "Open apple login url: $uri")
            UIDeviceHelper.openUri(requireContext(), uri)
        }
        // data is the same object as signupData, so the trimmed email is written into the shared
        // signup state before either branch runs. When the group skips email verification, the
        // flow navigates on at once with type 500. Otherwise it sets type 100 and requests a code,
        // and the outcome returns through onLoginStateChanged or onLoginError. The !! cannot fail
        // because avatarUrl was assigned just above.
        mContinueBtn.setOnClickListener {
            val data = signupData
            AndroidUtils.hideSoftKeyboard2(requireContext(), view)
            data.email = email
            if (viewModel.getGroupObject().isEmailVerificationIgnored) { // if email verification is disabled
                data.signupType = 500
                navigateToSignup(signupData, null)
            } else {
                data.avatarUrl = "email"
                data.signupType = 100
                loginViewModel.sendVerificationCodeOfType(data.fullName, null, data.email, data.phone, data.avatarUrl!!)
            }
        }

        // At a width of 840 or more, Continue wraps its content (-2 is WRAP_CONTENT) and the
        // guidelines move to 25% and 75%, which narrows the content to the middle half. Below
        // that, Continue fills its parent (-1 is MATCH_PARENT) and the guidelines at 0 and 1 span
        // the full width. Gravity changes only when the params are Toolbar.LayoutParams.
        WindowSizeClassHelper.observeWindowSizeClass(requireContext(), view, object : WindowSizeClassHelper.WindowSizeClassListener {
            override fun onWindowSizeClassChanged(rootView: View?, windowSizeClass: WindowSizeClass) {
                rootView?.let {
                    if (windowSizeClass.isWidthAtLeastBreakpoint(840)) {
                        mContinueBtn.layoutParams = mContinueBtn.layoutParams.apply {
                            width = -2
                            (this as? Toolbar.LayoutParams)?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        }
                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline30, 0.25f)
                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline70, 0.75f)
                    } else {
                        mContinueBtn.layoutParams = mContinueBtn.layoutParams.apply {
                            width = -1
                            (this as? Toolbar.LayoutParams)?.gravity = Gravity.CENTER
                        }
                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline30, 0.0f)
                        WindowSizeClassHelper.animateGuideline(rootView, R.id.guideline70, 1.0f)
                    }
                }
            }
        })

        // Sets the first SSO state from the group object already held. bindObservers calls this
        // again once the group data completes or fails.
        updateSsoButtons()
    }

    override fun getLogTag(): String {
        return "NewUserSignupFragment"
    }

    /**
     * On API 33 and above the typed getParcelable is used. Older versions use the untyped call
     * with a safe cast, so a value of another type becomes null and nothing is copied. A null
     * arguments bundle leaves signupData as it was.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            val data: SignupData? = if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable("signup_data", SignupData::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("signup_data") as? SignupData
            }
            data?.let {
                signupData.copyFrom(it)
            }
        }
    }

    /**
     * Both observers are tied to viewLifecycleOwner and stop with the view. For the group object,
     * COMPLETED and FAILED both refresh the SSO buttons. For the member lookup, REQUESTING shows
     * the loading dialog. COMPLETED and FAILED dismiss it and then go on to
     * verifyMemberBeforeSignup or showErrorByCode. Any other status only dismisses it.
     */
    override fun bindObservers() {
        super.bindObservers()
        viewModel.getGroupObjectData().observe(
            viewLifecycleOwner,
            FunctionObserver { groupStatus ->
                when (groupStatus.getStatus()) {
                    Resource.ResourceStatus.COMPLETED,
                    Resource.ResourceStatus.FAILED -> {
                        updateSsoButtons()
                    }
                    else -> Unit
                }
            }
        )
        viewModel.getGroupMemberData()
            .observe(
                viewLifecycleOwner,
                FunctionObserver { memberStatus ->
                    when (memberStatus.getStatus()) {
                        Resource.ResourceStatus.REQUESTING ->
                            showLoadingDialog()
                        Resource.ResourceStatus.COMPLETED -> {
                            dismissLoading()
                            verifyMemberBeforeSignup(
                                memberStatus.getData(),
                                signupData
                            )
                        }
                        Resource.ResourceStatus.FAILED -> {
                            dismissLoading()
                            showErrorByCode(memberStatus.getErrorCode())
                        }
                        else -> dismissLoading()
                    }
                }
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(2131558727, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    /**
     * Continue is enabled exactly when the trimmed email passes InputValidator.isValidEmail.
     */
    private fun updateContinueButtonState() {
        mContinueBtn.isEnabled = InputValidator.isValidEmail(email)
    }

    /**
     * The global SSO switch overrides the group flags: when it is off, both buttons and the
     * divider are removed whatever the group allows.
     */
    private fun updateSsoButtons() {
        if (AndroidUtils.isSsoEnabled()) {
            val googleEnabled = viewModel.getGroupObject().isGoogleSignInEnabled
            val appleEnabled = viewModel.getGroupObject().isAppleSignInEnabled
            mGoogleBtn.isVisible = googleEnabled
            mAppleBtn.isVisible = appleEnabled
            // show the divider only if either SSO button is shown
            mSSODivider.isVisible = googleEnabled || appleEnabled
        } else {
            // hide the SSO buttons and the divider
            mGoogleBtn.isGone = true
            mAppleBtn.isGone = true
            mSSODivider.isGone = true
        }
    }

    /**
     * 413 and 429 each get their own title and message with the default button. Every other code
     * switches to another button label. Code 3000 gets its own texts only when
     * checkActivityState(activity) returns false, and all remaining cases use a generic pair. The
     * positive button has no listener attached.
     */
    private fun showErrorDialog(errorCode: Int) {
        val builder = AlertDialogBuilder(requireContext())
        @StringRes val title: Int
        @StringRes val message: Int
        @StringRes var button: Int = 2132017819
        when (errorCode) {
            413 -> {
                title = 2132019512
                message = 2132018897
            }
            429 -> {
                title = 2132019513
                message = 2132018261
            }
            else -> {
                button = 2132018750
                if (errorCode == 3000 && !AndroidUtils.checkActivityState(activity)) {
                    title = 2132018723
                    message = 2132018896
                } else {
                    title = 2132019258
                    message = 2132019748
                }
            }
        }
        builder.setTitle(title).setMessage(message).setPositiveButton(button, null)
        builder.show()
    }

    /**
     * Every login error reported to this fragment is shown as a dialog rather than as inline text.
     */
    override fun onLoginError(errorCode: Int) {
        showErrorDialog(errorCode)
    }

    /**
     * Moves on with the original arguments, code 700 and the shared signupData. If the activity is
     * not a LoginHost, the call does nothing.
     */
    override fun onLoginStateChanged(
        loginData: LoginData,
        state: TodoDetailState<Void>
    ) {
        Log.d("NewUserSignupFragment", "onRequestVerificationCodeSuccess()")
        // move on to the next signup screen
        (activity as? LoginHost)?.showVerifySignupCode(arguments, 700, null, signupData)
    }

    /**
     * Code 2000 is shown inline under the field. It names the email, or the phone when the email
     * is null or empty, and clears on the next edit. All other codes go to the base handling.
     */
    override fun showErrorByCode(errorCode: Int) {
        if (errorCode == 2000) {
            mErrorTv.visibility = View.VISIBLE
            val account = if (signupData.email.isNullOrEmpty()) signupData.phone else signupData.email
            mErrorTv.text = getString(2132019366, account)
        } else {
            super.showErrorByCode(errorCode)
        }
    }

    /**
     * Observer adapter for Kotlin Function
     */
    private class FunctionObserver<T>(private val func: (T) -> Unit) : Observer<T?> {
        /**
         * Adapts a lambda typed on T to an Observer of T?, and the unchecked cast passes each
         * value straight through.
         */
        override fun onChanged(t: T?) {
            @Suppress("UNCHECKED_CAST")
            func(t as T)
        }

        /**
         * Two wrappers are equal when they hold the same function, and hashCode uses that same
         * function so the two stay consistent.
         */
        override fun equals(other: Any?): Boolean =
            other is Observer<*> && other is FunctionObserver<*> && this.func == other.func

        override fun hashCode(): Int {
            return func.hashCode()
        }
    }

}
