/*
 * Shared signup behaviour for login fragments. It builds the Google or Apple authorize URI and
 * parses the SSO callback. It checks the returned email against a bound member, then asks the view
 * model to verify the ID token. The view model's login-result LiveData, observed in bindObservers,
 * drives loading and error dialogs and a follow-up performLogin with the returned access token.
 * The group object fetched in onViewCreated is cached in session and read for the 2FA and
 * phone-primary flags, and navigation goes through the hosting activity only when it implements
 * LoginHost.
 */
package app.signup

import app.chatdata.TodoDetailState
import app.chatdata.Resource
import app.common.ActionTypes
import app.meet.client.MEPClientInternal
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupObject
import app.task.PendingTask
import app.update.TracerManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.BaseLoginFragment
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject

abstract class BaseSignupFragment : BaseLoginFragment() {

    /**
     * Holds the group object only while the latest fetch result is COMPLETED; any other status
     * resets it to null, so flags read from it fall back to false.
     */
    private var session: GroupObject? = null
    /**
     * Shared signup state filled by subclasses and by onSsoLoginResult; its domain keys both the
     * group fetch and the JWT verification calls.
     */
    protected val signupData = SignupData(100)
    /**
     * Lazy, so the ViewModelProvider lookup waits for first access instead of running during
     * fragment construction; scoped to this fragment, so repeated reads return one instance.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(this, SignupViewModelFactory()).get(SignupViewModel::class.java)
    }

    private val isPhoneNumberPrimary: Boolean
        get() = session?.isPhoneSignUpPrimary ?: false

    protected val viewModel: SignupViewModel
        get() = viewModelLazy.value

    /**
     * @param signupType 300 selects the Google service, 400 the Apple service; any other value
     *                   leaves the service empty.
     */
    protected fun buildOAuthUri(signupType: Int): Uri {
        val service = when (signupType) {
            300 -> "google"
            400 -> "apple"
            else -> ""
        }

        val host = if (BaseLoginFragment.isAppDomainEnabled()) appDomainPrefix else domain
        // Redirect target back into the app; onSsoLoginResult reads its service parameter to
        // recover the signup type. For signupType 300 it ends in action=register&service=google,
        // and google is also appended as a path segment.
        val target = "${MEPClientInternal.getCustomUrlScheme()}://${host}?action=register&service=${service}"
        val builder = Uri.parse("https://auth.sso.example/oauth2/authorize").buildUpon().appendPath(service)
        builder.appendQueryParameter("client", "android")
        builder.appendQueryParameter("target", target)
        return builder.build()
    }

    /**
     * Hook run when the user clicks the dialog button passed to checkDomainBeforeLogin; the
     * default does nothing.
     */
    protected open fun onSignupCancelled() {

    }

    protected fun returnToLogin(loginData: LoginData?) {
        val activity = this.activity
        // A null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops the whole back stack; the
        // activity was captured first so the host can still be reached.
        this.activity?.supportFragmentManager?.popBackStack(null, 1)
        (activity as? LoginHost)?.let { host ->
            var args: Bundle? = null
            if (loginData != null) {
                // Null loginData fields become empty strings. The fragment's own arguments are
                // merged last, so any matching key such as domain overrides the loginData value.
                args = Bundle().apply {
                    putString("domain", loginData.domain ?: "")
                    putString("email", loginData.email ?: "")
                    putString("phone", loginData.phone ?: "")
                    arguments?.let { putAll(it) }
                }
            }
            host.showAccountLogin(args, null)
        }
    }

    protected fun showEmailMismatchDialog() {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setCancelable(false)
            setTitle(R.string.mep_email_mismatch_title)
            setMessage(R.string.mep_email_domain_mismatch)
            setPositiveButton(R.string.Dismiss, null)
        }.show()
    }

    /**
     * Acts only when the current login type is 300 and an access token is set, then re-runs
     * performLogin with that same loginData.
     */
    override fun onAccountOperationState(operationState: AccountOperationState, account: AccountEntity) {
        Log.d(TAG, "onLogoutAccountSuccess()")
        if (loginData.loginType == 300) {
            loginData.accessToken?.let {
                // Perform google login
                performLogin(loginData)
            }
        }
    }

    override fun onLoginStateChanged(loginData: LoginData, dataState: TodoDetailState<Void>) {
        Log.d(TAG, "onRequestVerificationCodeSuccess()")
        // Checks this fragment's loginData, not the parameter. It forwards description, subtitle
        // and caption as the user id, email and phone.
        if (this.loginData.loginType == 100) {
            onTwoFactorPrompt(loginData, dataState.description, dataState.subtitle, dataState.caption)
        }
    }

    override fun onSsoLoginResult(uri: Uri) {
        // The whole URI string is decoded once before parsing, so the nested result JSON can be
        // read from the query.
        val decodedUri = Uri.parse(Uri.decode(uri.toString()))
        Log.d(TAG, "onSSOLoginResult(), uri=$decodedUri")

        // A missing or unrecognised service value maps to 100.
        val loginType = when(decodedUri.getQueryParameter("service")) {
            "google" -> 300
            "apple" -> 400
            else -> 100
        }

        // On a null receiver the ignore-case equals compares against "true" and returns false, so
        // a missing success parameter ends the method silently.
        val success = decodedUri.getQueryParameter("success").equals("true", true)
        if (success) {
            val result = decodedUri.getQueryParameter("result")
            if (result != null) {
                // optJSONObject returns null when data is absent, which skips everything below.
                val data = JSONObject(result).optJSONObject("data")
                if (data != null) {
                    val token = data.optString("id_token")
                    // optString gives an empty token when id_token is absent, and an empty email
                    // when the decoded payload has no email field.
                    val payload = ActionTypes.decodePayload(token)
                    val json = JSONObject(payload)
                    val email = json.optString("email")

                    Log.d(TAG, "onSSOLoginResult(), signupType=$loginType, domain=${signupData.domain}, isBindAccount=${signupData.isBindAccount}")
                    // Applies only when binding to a known member email. The comparison is
                    // case-sensitive, and a mismatch stops before any verification request.
                    if (signupData.isBindAccount && !signupData.email.isNullOrEmpty()) {
                        if (!signupData.email.equals(email)) {
                            Log.w(TAG, "Google/Apple email is not matched with the given group member")
                            showEmailMismatchDialog()
                            return
                        }
                    }

                    // Every loginType other than 300, including the 100 fallback, takes the Apple
                    // branch.
                    if (loginType == 300) {
                        signupData.apply {
                            signupType = 300
                            companyName = token // the Google ID token (registerByGoogleJwt)
                            signupData.email = email
                        }
                        viewModel.verifyGoogleJwt(signupData.domain, token)
                    } else {
                        signupData.apply {
                            signupType = 400
                            this.token = token // the Apple ID token (registerByAppleJwt)
                            signupData.email = email
                        }
                        viewModel.verifyAppleJwt(signupData.domain, token)
                    }
                }
            }
        }
    }

    protected fun showSignupPage(signupData: SignupData) {
        val activity = this.activity
        // Each navigation helper does nothing when the activity is null or is not a LoginHost.
        if (activity is LoginHost) {
            (activity as LoginHost).onLoginCancelled(signupData)
        }
    }

    protected fun showGroupJoinPage(signupData: SignupData) {
        val activity = this.activity
        if (activity is LoginHost) {
            (activity as LoginHost).onSkip(signupData)
        }
    }

    protected fun showPendingMemberPage(signupData: SignupData, groupMember: BizGroupMember?) {
        val activity = this.activity
        if (activity is LoginHost) {
            (activity as LoginHost).onSignupCompleted(signupData, groupMember)
        }
    }

    override fun onTwoFactorPrompt(loginData: LoginData?, userId: String?, displayedEmail: String?, displayedPhone: String?) {
        // API 33 and above use the typed getParcelable; older versions read an untyped Parcelable
        // and safe-cast it, so a wrong type yields null.
        val pendingTask: PendingTask? = arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        // The task is disabled before it is handed to the 2FA activity.
        pendingTask?.enabled = false
        val intent = TwoFAActivity.createIntent(
            requireContext(),
            loginData, userId!!, displayedEmail, displayedPhone, pendingTask)
        intent.putExtra("login_by_biometric", isLoginByBiometric())
        intent.putExtra("is_phone_number_primary", isPhoneNumberPrimary)
        startActivity(intent)

        // After 500 ms the back stack is popped and account login is shown, which lets the 2FA
        // activity start first.
        Handler().postDelayed({ this.returnToLogin(loginData) }, 500)
    }

    /**
     * Codes 3000, 2086, 409 and 2070 get their own text, and 2086 and 409 reuse the default
     * strings. The dialog can't be cancelled, so the OK button is the only way to close it.
     */
    protected open fun showErrorByCode(errorCode: Int) {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setCancelable(false)
            when (errorCode) {
                3000 -> {
                    setMessage(R.string.mep_domain_not_found_error)
                    setTitle(R.string.mep_domain_not_found_title)
                    setPositiveButton(R.string.mep_ok, ::onDialogOk3000)
                }
                2086 -> {
                    setMessage(R.string.mep_login_default_error)
                    setTitle(R.string.mep_error_dialog_title)
                    setPositiveButton(R.string.mep_ok, ::onDialogOk2086)
                }
                409 -> {
                    setMessage(R.string.mep_login_default_error)
                    setTitle(R.string.mep_error_dialog_title)
                    setPositiveButton(R.string.mep_ok, ::onDialogOk409)
                }
                2070 -> {
                    setMessage(R.string.mep_email_exist)
                    setTitle(R.string.mep_email_exist_title)
                    setPositiveButton(R.string.mep_ok, ::onDialogOk2070)
                }
                else -> {
                    setMessage(R.string.mep_login_default_error)
                    setTitle(R.string.mep_error_dialog_title)
                    setPositiveButton(R.string.mep_ok, ::onDialogOkDefault)
                }
            }
        }.show()
    }

    /**
     * Empty handlers: clicking a positive button already dismisses the dialog.
     */
    private fun onDialogOk3000(dialog: DialogInterface, which: Int) {}
    private fun onDialogOk2070(dialog: DialogInterface, which: Int) {}
    private fun onDialogOk409(dialog: DialogInterface, which: Int) {}
    private fun onDialogOk2086(dialog: DialogInterface, which: Int) {}
    private fun onDialogOkDefault(dialog: DialogInterface, which: Int) {}

    /**
     * Order of checks is null, disabled, pending, active. Example: a pending member with
     * isInternalUser true and signup isInternalUser false goes to showGroupJoinPage. Code 2000
     * matches no specific branch, so disabled members see the default error.
     */
    protected fun verifyMemberBeforeSignup(groupMember: BizGroupMember?, signupData: SignupData) {
        Log.d(TAG, "verifyMemberBeforeSignup(), groupMember=$groupMember, pending=${groupMember?.isPending}, isInternalUser=${signupData.isInternalUser}, signupType=${signupData.signupType}")
        if (groupMember == null) {
            navigateToSignup(signupData, null)
        } else if (groupMember.isDisabled) {
            Log.e(TAG, "Group member is disabled")
            showErrorByCode(2000)
        } else if (groupMember.isPending) {
            Log.i(TAG, "Group member is pending")
            if (groupMember.isInternalUser == signupData.isInternalUser) {
                showPendingMemberPage(signupData, groupMember)
            } else {
                showGroupJoinPage(signupData)
            }
        } else {
            showSignupPage(signupData)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on each view creation; the result reaches session through the observer bound in
        // bindObservers.
        viewModel.fetchGroupObject(signupData.domain)
    }

    override fun bindObservers() {
        super.bindObservers()
        Log.v(TAG, "bindObservers()")

        viewModel.getGroupObjectData().observe(viewLifecycleOwner) {
            session = if (it.status == Resource.ResourceStatus.COMPLETED) it.data else null
        }

        viewModel.getLoginResult().observe(viewLifecycleOwner) {
            // A null resource or an unlisted status reaches the else branch and only dismisses
            // loading.
            when (it?.status) {
                Resource.ResourceStatus.FAILED -> {
                    dismissLoading()
                    showErrorByCode(it.errorCode)
                }
                Resource.ResourceStatus.REQUESTING -> showLoadingDialog()
                Resource.ResourceStatus.COMPLETED -> {
                    // SignupViewModel hands the registration's access token over in ssoUrl.
                    val accessToken = it.data.ssoUrl
                    loginData.domain = signupData.domain
                    // Posted to the main looper, so the domain check and login run in a later
                    // message rather than inside this observer callback.
                    Handler(Looper.getMainLooper()).post {
                        if (!accessToken.isNullOrEmpty()) {
                            val listener = DialogInterface.OnClickListener { _, which ->
                                run {
                                    onSignupCancelled()
                                }
                            }
                            // Login continues only when checkDomainBeforeLogin returns true; the
                            // listener passed to it calls onSignupCancelled when its dialog button
                            // is clicked.
                            if (checkDomainBeforeLogin(loginData.domain, listener)) {
                                // A null session counts as 2FA disabled and goes to the else
                                // branch.
                                if (session?.is2faEnabled == true && it.data.loginType == 100) {
                                    // With 2FA enabled, keep the login result and continue with it
                                    loginData.copyFrom(it.data)
                                    performLogin(it.data)
                                } else {
                                    // Perform google, apple or username login
                                    loginData.loginType = 300
                                    loginData.accessToken = accessToken
                                    performLogin(loginData)
                                }
                            }
                        } else {
                            Log.e(TAG, "access token is null.")
                        }
                    }
                }
                else -> {
                    dismissLoading()
                }
            }
        }
    }

    companion object {
        private const val TAG: String = "BaseSignupFragment"
    }
}
