/*
 * Runs the login step where the user types a portal address and is routed to the matching sign-in
 * screen. Typing enables Continue once the text has a non-blank character. Continue hides the
 * keyboard, checks the network and turns the input into a host name. It then either reuses a
 * stored account's group or asks loginViewModel to check the domain; the observer in bindObservers
 * handles the result and calls checkDomain. checkDomain picks account login or an SSO route, using
 * an SSO option from the arguments or one fetched through the Activity-scoped SsoViewModel, and
 * launchSso writes domain, sso_option and org_id back into the arguments before handing them to
 * the LoginHost activity.
 */
package com.belrazo.mepwl.login

import app.image.WindowSizeClassHelper
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binder.ResultCallback2 as ResultCallback
import app.meet.client.MEPClient
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.R
import com.belrazo.mepwl.widget.MXTextInputEditText
import com.belrazo.util.Log
import app.config.FeatureFlags
import app.meetinglink.MeetingLinkUtils
import app.model.AccountEntity
import app.model.GroupObject
import app.model.SsoOption
import app.onboarding.OnBoardingHelper
import app.chatdata.Resource
import app.task.PendingTask
import app.common.SsoViewModel
import androidx.window.core.layout.WindowSizeClass
import java.util.Locale

/**
 * Reads the argument keys "domain", "sso_option", "org_id" and "pending_task". The same arguments
 * bundle is later edited in place and passed on to the host, so keys written here reach the next
 * login screen.
 */
class InputPortalUrlFragment : BaseLoginFragment() {
    private lateinit var portalUrlEditText: MXTextInputEditText
    private lateinit var continueButton: Button
    private lateinit var errorTextView: TextView
    /**
     * Read from the "domain" argument in onCreate and copied into the text field by bindViews,
     * which runs later in onViewCreated.
     */
    private var prefilledDomain: String? = null
    /**
     * When set from the arguments, checkDomain uses it directly and skips the fetch, and
     * resolveSsoType prefers it over the fetched option.
     */
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null

    // ViewModel scoped to the Activity
    private val viewModel: SsoViewModel by lazy {
        // Scoped to the Activity, so the ssoOption and orgId left on it by fetchSsoOption2 are the
        // values that resolveSsoType and the fetch callback read.
        ViewModelProvider(requireActivity()).get(SsoViewModel::class.java)
    }

    /**
     * Parses the field again on every call, so each caller sees whatever the user has typed at
     * that moment.
     */
    override fun getDomain(): String {
        return parseDomainInput()
    }

    override fun getLogTag(): String = "InputPortalUrlFragment"

    // account operation
    override fun onAccountOperationState(
        operationState: AccountOperationState,
        account: AccountEntity
    ) {
        // Goes straight to checkDomain with the account's group and skips
        // loginViewModel.checkDomain and its observer.
        val groupObject = account.group
        checkDomain(groupObject)
    }

    override fun showLoginError2(accountType: Int, errorCode: Int) {
        // Only codes 80000 and 80010 get a dialog that cannot be cancelled; its OK handler does
        // nothing more. Every other code is only logged.
        if (errorCode == 80000 || errorCode == 80010) {
            val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
            builder.setMessage(R.string.error_site_not_found_because_of_credit_card)
                .setPositiveButton(R.string.ok) { dialogInterface, i: Int ->
                    onErrorDialogDismiss(
                        dialogInterface,
                        i
                    )
                }
            builder.show()
            return
        }
        Log.w(
            logTag,
            "showLoginError: accountType=$accountType, errorCode=$errorCode"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            prefilledDomain = args.getString("domain")
            // On API 33 and above the typed getParcelable is used; older versions use the untyped
            // call with a safe cast, which yields null if the stored value is not an SsoOption.
            ssoOption = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable<SsoOption?>(
                    "sso_option",
                    SsoOption::class.java
                )
            } else {
                args.getParcelable<Parcelable?>("sso_option") as? SsoOption
            }
            orgId = args.getString("org_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input_portal_url, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under "site" and restored in onViewCreated, so text typed before a configuration
        // change survives it.
        if (portalUrlEditText.getTextWithSuffix(true) != null) {
            outState.putString("site", portalUrlEditText.getTextWithSuffix(true).toString())
        }
    }

    override fun onDestroyView() {
        // bindViews installs this listener on the Activity's decor view, which outlives this
        // fragment's views. Removing it here stops later inset passes from padding a container
        // that belongs to a destroyed view.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        if (savedInstanceState != null) {
            // Runs after bindViews, so restored text replaces the prefilled domain.
            val site = savedInstanceState.getString("site")
            if (site != null) {
                portalUrlEditText.setText(site)
            }
        }
        val context = requireContext()
        WindowSizeClassHelper.observeWindowSizeClass(
            context,
            view,
            object : WindowSizeClassHelper.WindowSizeClassListener {
                override fun onWindowSizeClassChanged(
                    rootView: View?,
                    windowSizeClass: WindowSizeClass
                ) {
                    if (rootView != null) {
                        // At 840 dp or wider, the button wraps its content and the guidelines move
                        // to 0.25 and 0.75, which keeps the form in the middle half. Narrower
                        // windows get a full-width button and guidelines at 0.0 and 1.0.
                        val isLarge: Boolean = windowSizeClass.isWidthAtLeastBreakpoint(840)
                        if (isLarge) {
                            val layoutParams: ViewGroup.LayoutParams = continueButton.layoutParams
                            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            val view: Any = layoutParams
                            // Gravity is changed only when the button's params are
                            // Toolbar.LayoutParams; otherwise only the width changes.
                            val lp: Toolbar.LayoutParams? =
                                if (view is Toolbar.LayoutParams) (view as Toolbar.LayoutParams) else null
                            if (lp != null) {
                                lp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            }
                            // The params are assigned back so the width change triggers a new
                            // layout pass.
                            continueButton.layoutParams = layoutParams
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.setup_leftGuideline,
                                0.25f
                            )
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.setup_rightGuideline,
                                0.75f
                            )
                        } else {
                            val layoutParams: ViewGroup.LayoutParams = continueButton.layoutParams
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                            val view: Any = layoutParams
                            val lp: Toolbar.LayoutParams? =
                                if (view is Toolbar.LayoutParams) (view as Toolbar.LayoutParams) else null
                            if (lp != null) {
                                lp.gravity = Gravity.CENTER
                            }
                            continueButton.layoutParams = layoutParams
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.setup_leftGuideline,
                                0.0f
                            )
                            WindowSizeClassHelper.animateGuideline(
                                rootView,
                                R.id.setup_rightGuideline,
                                1.0f
                            )
                        }
                    }
                }
            })
    }

    override fun bindObservers() {
        super.bindObservers()
        // Each domain-check result moves the screen through loading, success or failure; the
        // observer is tied to the view lifecycle, so it stops with the view.
        val liveData = loginViewModel.groupObjectResult
        liveData.observe(getViewLifecycleOwner(), Observer { checkDomainEvent: Resource<GroupObject>? ->
            if (checkDomainEvent == null) {
                dismissLoading()
                return@Observer
            }
            when (checkDomainEvent.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showLoadingDialog()
                    return@Observer
                }

                Resource.ResourceStatus.COMPLETED -> {
                    dismissLoading()
                    val group = checkDomainEvent.data
                    // The domain is taken again from the current text, not from the event, for use
                    // in the logo URL.
                    val siteDomain = getDomain()
                    showGroupLogo(siteDomain, group)
                    checkDomain(group)
                    return@Observer
                }

                Resource.ResourceStatus.FAILED -> {
                    dismissLoading()
                    // The inline error stays visible until the next text change hides it.
                    showError(ERROR_DOMAIN)
                    return@Observer
                }

                else -> {
                    dismissLoading()
                    return@Observer
                }
            }
        })
    }

    private fun checkDomain(groupObject: GroupObject) {
        Log.d(logTag, "checkDomainSuccess(), initialSSOOption=" + ssoOption)
        // A linked client with a new account for this domain goes to account login without
        // forwarding any SSO option or org id.
        if (MEPClient.isLinked() && sdkAccountViewModel.isNewAccount(getDomain())) {
            showAccountLogin(null, null)
        } else {
            if (ssoOption != null) {
                launchSso(resolveSsoType(), ssoOption, orgId, groupObject)
            } else {
                // retrieve the sso option
                viewModel.fetchSsoOption2(
                    parseDomainInput(),
                    object : ResultCallback<SsoOption?> {
                        override fun onResult(resultInfo: SsoOption?) {
                            launchSso(resolveSsoType(), resultInfo, viewModel.orgId, groupObject)
                        }

                        override fun onError(errorCode: Int, errorMessage: String) {
                            launchSso(0, null, null, groupObject)
                        }
                    })
            }
        }
    }

    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { s: View? -> onNavigateBack(s) }
        portalUrlEditText = view.findViewById<MXTextInputEditText>(R.id.login_site_name)
        continueButton = view.findViewById<Button>(R.id.login_continue)
        errorTextView = view.findViewById<TextView>(R.id.tv_url_error_msg)
        // Each keystroke re-evaluates the Continue button and hides any earlier domain error.
        portalUrlEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                updateContinueEnabled()
                errorTextView!!.visibility = View.GONE
            }
        })
        continueButton.setOnClickListener { v: View? -> onContinueClicked(v) }
        // Starts disabled. The prefill below runs after the watcher is attached, so a prefilled
        // domain triggers onTextChanged and enables the button.
        continueButton.setEnabled(false)
        val helpButton = view.findViewById<View>(R.id.helpButton)
        helpButton.setOnClickListener { v: View? -> onHelpClicked(v) }
        // The help button is shown only when the feature flag for portal URL help is on.
        helpButton.setVisibility(if (FeatureFlags.getInstance().getBoolean(R.bool.mep_feat_portal_url_help_enabled)) View.VISIBLE else View.GONE)

        prefilledDomain?.let {
            portalUrlEditText.setText(it)
        }

        val mainContainer = view.findViewById<ViewGroup>(R.id.mainContainer)
        ViewCompat.setOnApplyWindowInsetsListener(
            requireActivity().window.decorView
        ) { v: View, insets: WindowInsetsCompat -> onApplyInsets(mainContainer, v, insets) }
    }

    /**
     * Back from the toolbar goes through the activity's back dispatcher, so registered back
     * callbacks still run; nothing happens if there is no host activity.
     */
    private fun onNavigateBack(v: View?) {
        val activity: ComponentActivity? = getHostActivity()
        if (activity != null) {
            activity.onBackPressedDispatcher?.onBackPressed()
        }
    }

    private fun onContinueClicked(v: View?) {
        submitDomain()
    }

    private fun onHelpClicked(v: View?) {
        startActivity(PortalUrlHelpActivity.createIntent(getHostActivity()))
    }

    private fun onApplyInsets(
        mainContainer: ViewGroup,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Top and bottom padding follow the combined system-bar and IME insets, keeping content
        // above the keyboard. Side padding is kept, and the insets are returned unconsumed for
        // other listeners.
        val insetsBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        mainContainer.setPadding(
            mainContainer.getPaddingLeft(),
            insetsBars.top,
            mainContainer.getPaddingRight(),
            insetsBars.bottom
        )
        Log.v(
            logTag,
            "onApplyWindowInsets(), top=" + insetsBars.top + ", bottom=" + insetsBars.bottom
        )
        return insets
    }

    private fun updateContinueEnabled() {
        // Trims by hand and enables Continue only when something other than whitespace remains.
        val displayText = portalUrlEditText.getTextWithSuffix(false).toString()
        // Drop leading blank characters (" ", "\n", "\t", ...)
        var head = 0
        // Drop trailing blank characters (" ", "\n", "\t", ...)
        var tail = displayText.length - 1
        var expectingHeadOrTail = true
        while (head <= tail) {
            val isWhitespaceOrControl =
                displayText[if (expectingHeadOrTail) head else tail] <= ' '
            if (expectingHeadOrTail) {
                if (isWhitespaceOrControl) {
                    // This head char is blank, keep searching from the head.
                    head++
                } else {
                    // We have found the start (head) of non-blank characters.
                    // Switch to tail search.
                    expectingHeadOrTail = false
                }
            } else {
                // We are done when we run out of trailing blanks.
                if (!isWhitespaceOrControl) break
                // Keep scanning back from the end.
                tail--
            }
        }
        // Produce the substring which drops leading and trailing whitespace
        val subStrippedDomain =
            displayText.subSequence(head, tail + 1).toString()
        // Example: "  ab " ends with head 2 and tail 3, giving "ab", so the button is enabled. For
        // "   ", head reaches 3 past tail 2 and the result is empty, so it is disabled. Empty text
        // gives tail -1, skips the loop and yields an empty string.
        val hasUserInput = !TextUtils.isEmpty(subStrippedDomain)
        continueButton.setEnabled(hasUserInput)
    }

    private fun submitDomain() {
        // If the network check fails, submission stops here; the retry callback runs submitDomain
        // again from the start.
        AndroidUtils.hideSoftKeyboard2(context, getView())
        if (!AndroidUtils.checkNetworkWithRetry(context) { retrySubmit() }) {
            return
        }

        val domain = getDomain()
        // A stored account for this domain allows a faster path. Without one, the server domain
        // check runs and its result arrives through the groupObjectResult observer.
        val loggedInUser = AccountManager.getInstance().findAccountByDomain(domain)
        if (loggedInUser != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(
                domain, object :
                    ResultCallback<AccountEntity?> {
                    override fun onResult(entity: AccountEntity?) {
                        // A logged-out stored account reuses its saved group and skips the server
                        // check. A still-valid account, a null entity or a query error all fall
                        // back to loginViewModel.checkDomain.
                        if (entity != null && entity.loginStatus == AccountEntity.LoginState.LOGGED_OUT) {
                            // user logged out
                            val groupObject = entity.group
                            checkDomain(groupObject)
                        } else {
                            // user still valid
                            loginViewModel.checkDomain(domain)
                        }
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        loginViewModel.checkDomain(domain)
                    }
                })
        } else {
            // not logged in before, start check domain
            loginViewModel.checkDomain(domain)
        }
    }

    private fun retrySubmit() {
        submitDomain()
    }

    private fun parseDomainInput(): String {
        val displayText = portalUrlEditText.getDisplayText(true, true).toString()
            .lowercase(Locale.ROOT)
        var strippedDomain = displayText
        if (!TextUtils.isEmpty(strippedDomain)) {
            strippedDomain = strippedDomain.trim()
        }

        // Check the scheme part of the URL.
        if (strippedDomain.startsWith("https://")) {
            strippedDomain = strippedDomain.substring("https://".length)
        } else if (strippedDomain.startsWith("http://")) {
            strippedDomain = strippedDomain.substring("http://".length)
        }
        when {
            // Empty input falls back to the default_site string resource.
            TextUtils.isEmpty(strippedDomain) -> {
                strippedDomain = getString(R.string.default_site)
            }
            !AndroidUtils.isValidUrl(strippedDomain) -> {
                // Expand a bare site name to a full host name.
                strippedDomain = "%s.portal.example".format(strippedDomain)
            }
        }
        return strippedDomain
    }

    private fun showGroupLogo(domain: String, group: GroupObject?) {
        if (group != null) {
            val path = group.logo
            val url = if (path.startsWith("/")) {
                "https://$domain$path"
            } else {
                "https://$domain/$path"
            }
            // Only warms Glide's cache at full size; nothing is displayed on this screen.
            Glide.with(this).load(url).preload(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
        }
    }

    private fun resolveSsoType(): Int {
        // The option from the arguments wins over the one fetched by SsoViewModel;
        // OnBoardingHelper turns it into the type number that launchSso switches on.
        val sso =
            if (ssoOption != null) ssoOption else viewModel.ssoOption
        return OnBoardingHelper.getSiteNameState(
            sso
        )
    }

    private fun launchSso(
        ssoType: Int,
        ssoOption: SsoOption?,
        orgId: String?,
        group: GroupObject
    ) {
        // Types 1, 2 and 4 open SAML login with the given option. Type 3 opens the SSO page at a
        // built URI, using an empty idp id when there is no option. Any other type, including the
        // 0 from a failed fetch, opens the SSO page only if password-free login is on and the
        // group allows Google or Apple sign-in; otherwise it opens account login.
        when (ssoType) {
            1, 2 -> showM0SamlLogin(ssoOption, orgId)
            3 -> {
                val loginUri = buildLoginUri(
                    ssoOption?.internalIdpId ?: "",
                    orgId
                )
                showSamlSsoPage(requireContext(), loginUri)
            }

            4 -> showM0SamlLogin(ssoOption, orgId)
            else -> {
                if (AndroidUtils.isPasswordFreeEnabled() && (group.isGoogleSignInEnabled() || group.isAppleSignInEnabled())) {
                    showSsoPage(ssoOption)
                } else {
                    showAccountLogin(ssoOption, orgId)
                }
            }
        }
    }

    private fun buildLoginUri(idpId: String?, orgId: String?): Uri {
        val domain = getDomain()
        val pendingTask: PendingTask?
        val args = arguments
        // A pending task from the arguments is turned into a URI and passed with domain, org id
        // and idp id to buildSsoLoginUri; a missing task is passed as null.
        pendingTask = if (args != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable<PendingTask?>(
                    "pending_task",
                    PendingTask::class.java
                )
            } else {
                args.getParcelable<Parcelable?>("pending_task") as? PendingTask
            }
        } else {
            null
        }
        val taskUri = MeetingLinkUtils.getUriFromTask(pendingTask)
        return buildSsoLoginUri(domain, orgId, idpId, taskUri)
    }

    private fun showM0SamlLogin(ssoOption: SsoOption?, orgId: String?) {
        Log.d(logTag, "showM0SAMLSSOLoginPage()")
        val activity = getHostActivity()
        // If the host is not a LoginHost, nothing is written and no screen opens.
        if (activity is LoginHost) {
            if (ssoOption != null) {
                // newInstance always sets an arguments bundle, so these writes land in it and
                // travel to the next screen through the host call.
                arguments?.putParcelable("sso_option", ssoOption)
            }
            if (orgId != null) {
                arguments?.putString("org_id", orgId)
            }
            // The domain is always written, overwriting any prefilled "domain" argument with the
            // parsed value.
            arguments?.putString("domain", getDomain())
            activity.showSamlSsoLogin(arguments, pageTag)
        }
    }

    /**
     * Unlike the other routes, this one forwards no org_id, though an org_id already in the
     * arguments stays there.
     */
    private fun showSsoPage(ssoOption: SsoOption?) {
        val activity = getHostActivity()
        if (activity is LoginHost) {
            if (ssoOption != null) {
                arguments?.putParcelable("sso_option", ssoOption)
            }
            arguments?.putString("domain", getDomain())
            activity.showSingleOrgLogin(arguments, pageTag)
        }
    }

    private fun showAccountLogin(ssoOption: SsoOption?, orgId: String?) {
        Log.d(logTag, "showAccountLoginPage()")
        val activity = getHostActivity()
        if (activity is LoginHost) {
            if (ssoOption != null) {
                arguments?.putParcelable("sso_option", ssoOption)
            }
            if (orgId != null) {
                arguments?.putString("org_id", orgId)
            }
            arguments?.putString("domain", getDomain())
            activity.showAccountLogin(arguments, pageTag)
        }
    }

    private fun showError(errorCode: Int) {
        // Only ERROR_DOMAIN has a message; other codes leave the view unchanged.
        if (ERROR_DOMAIN == errorCode) {
            errorTextView!!.setVisibility(View.VISIBLE)
            errorTextView!!.setText(R.string.error_hint_domain)
        }
    }

    private fun onErrorDialogDismiss(dialogInterface: DialogInterface?, which: Int) {
    }

    companion object {
        /**
         * A local code passed from the FAILED branch of the observer to showError.
         */
        private const val ERROR_DOMAIN: Int = 3000

        @JvmStatic
        fun newInstance(args: Bundle?): InputPortalUrlFragment {
            val fragment = InputPortalUrlFragment()
            val fragmentArgs = Bundle()
            if (args != null) {
                fragmentArgs.putAll(args)
            }
            fragment.arguments = fragmentArgs
            return fragment
        }
    }
}
