/*
 * Shows a page with client and employee SSO buttons for a single organization domain. The
 * arguments supply the domain, an optional initial SsoOption and an org id. When the SsoOption is
 * absent, the option and org id come from the activity-scoped SsoViewModel instead. Depending on
 * the site-name state, each button either builds an SSO login URI with the matching
 * identity-provider id and opens it through showSamlSsoPage, or falls back to the host's login
 * page. The title comes from the group object the login view model loads for the domain.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepwl.R
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.common.SsoViewModel
import app.model.GroupObject
import app.model.SsoOption
import app.meetinglink.MeetingLinkUtils
import app.onboarding.OnBoardingHelper
import app.chatdata.Resource
import app.task.PendingTask
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SamlSsoLoginFragment : BaseLoginFragment(), View.OnClickListener {

    /**
     * Activity-scoped, so it is shared with other fragments of the same activity; being lazy, it
     * must first be used after the fragment is attached.
     */
    private val mM0SSOViewModel by lazy { ViewModelProvider(this.requireActivity()).get(SsoViewModel::class.java) }
    private lateinit var mClientSSOBtnOnSSOPage: Button
    private lateinit var mEmployeeSSOBtnOnSSOPage: Button
    private lateinit var mTitleTv: TextView

    /**
     * These three fields are filled only from arguments in onCreate, and stay null without
     * arguments.
     */
    private var domain: String? = null
    private var mInitialSSOOption: SsoOption? = null
    private var orgId: String? = null

    /**
     * The org id follows the same choice as the SsoOption: with an argument option the argument
     * org id is used, otherwise the view model's. Any pending task from the arguments is turned
     * into a URI and embedded in the login URI.
     */
    private fun buildLoginUri(idpId: String): Uri {
        val orgId = if (mInitialSSOOption != null) this.orgId else mM0SSOViewModel.orgId
        val pendingTask: PendingTask? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        return buildSsoLoginUri(domain, orgId, idpId, MeetingLinkUtils.getUriFromTask(pendingTask))
    }

    private fun bindViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onToolbarNavigationClick(it) }
        mClientSSOBtnOnSSOPage = view.findViewById(R.id.btn_client_sso_login)
        mEmployeeSSOBtnOnSSOPage = view.findViewById(R.id.btn_employee_sso_login)
        mTitleTv = view.findViewById(R.id.tv_m0_sso_title)
        mClientSSOBtnOnSSOPage.setOnClickListener(this)
        mEmployeeSSOBtnOnSSOPage.setOnClickListener(this)
    }

    private fun onToolbarNavigationClick(view: View) {
        getHostActivity()?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {}

    /**
     * Acts only when the host implements LoginHost. It opens the single-org login when unified
     * login is enabled and the current group allows email or phone login, otherwise the account
     * login, forwarding the arguments and pageTag.
     */
    private fun openLoginPage() {
        val activity = getHostActivity()
        if (activity is LoginHost) {
            if(AndroidUtils.isUnifiedLoginEnabled()
                && (getLoginViewModel().getCurrentGroupObject().isEmailLoginEnabled() || getLoginViewModel().getCurrentGroupObject().isPhoneLoginEnabled()))
            {
                activity.showSingleOrgLogin(arguments, pageTag)
            }
            else {
                activity.showAccountLogin(arguments, pageTag)
            }
        }
    }

    /**
     * A null group, as on the FAILED path, leaves the title as the layout set it.
     */
    private fun showGroupTitle(groupObject: GroupObject?) {
        groupObject?.let {
            mTitleTv.text = getString(R.string.sso_title, it.displayName)
        }
    }

    /**
     * The option from the arguments takes priority over the view model's.
     */
    private fun getSsoOptionType(): Int {
        val sso = this.mInitialSSOOption ?: mM0SSOViewModel.ssoOption
        return OnBoardingHelper.getSiteNameState(sso)
    }

    protected override fun getDomain(): String? {
        return domain
    }

    override fun getLogTag(): String {
        return "M0SAMLSSOLoginFragment"
    }

    /**
     * Only 80000 and 80010 show a dialog, whose OK just dismisses it; every other code is only
     * logged, so the user sees nothing from this method.
     */
    override fun showLoginError2(accountType: Int, errorCode: Int) {
        when(errorCode) {
            80000,
            80010 -> {
                val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
                builder.setMessage(R.string.email_verification_is_required).setPositiveButton(R.string.ok, this::ignoreDialogClick)
                builder.show()
            }
            else -> {
                // other errors.
                Log.w("M0SAMLSSOLoginFragment", "showLoginError: accountType=" + accountType + ", errorCode=" + errorCode)
            }
        }
    }

    /**
     * Example: state 4 makes both buttons start SSO, 2 makes client start SSO and employee open
     * the login page, and 1 does the reverse; any other value makes both buttons do nothing.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.btn_client_sso_login -> {
                if (getSsoOptionType() == 4 || getSsoOptionType() == 2) {
                    if (mInitialSSOOption != null) {
                        val uri = buildLoginUri(mInitialSSOOption!!.clientIdpId)
                        showSamlSsoPage(requireContext(), uri)
                    } else {
                        val uri = buildLoginUri(mM0SSOViewModel.ssoOption.clientIdpId)
                        showSamlSsoPage(requireContext(), uri)
                    }
                } else if (getSsoOptionType() == 1) {
                    openLoginPage()
                }
            }
            R.id.btn_employee_sso_login -> {
                if (getSsoOptionType() == 4 || getSsoOptionType() == 1) {
                    if (mInitialSSOOption != null) {
                        val uri = buildLoginUri(mInitialSSOOption!!.internalIdpId)
                        showSamlSsoPage(requireContext(), uri)
                    } else {
                        val uri = buildLoginUri(mM0SSOViewModel.ssoOption.internalIdpId)
                        showSamlSsoPage(requireContext(), uri)
                    }
                } else if (getSsoOptionType() == 2) {
                    openLoginPage()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            domain = it.getString("domain")
            mInitialSSOOption = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("sso_option", SsoOption::class.java)
            } else {
                it.getParcelable<Parcelable>("sso_option") as? SsoOption
            }
            orgId = it.getString("org_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_sso, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // The group load result arrives through the observer in bindObservers and sets the title.
        getLoginViewModel().fetchGroupObject(getDomain())
    }

    /**
     * Observes with viewLifecycleOwner, so updates stop when the view is destroyed; this throws if
     * called before the view exists.
     */
    override fun bindObservers() {
        super.bindObservers()

        val tvGroup = getLoginViewModel().groupObjectData
        tvGroup.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.COMPLETED -> {
                    showGroupTitle(it.data)
                }
                Resource.ResourceStatus.FAILED -> {
                    showGroupTitle(null)
                }
                else -> {}
            }
        }
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(args: Bundle?): Fragment {
            val frg = SamlSsoLoginFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            frg.arguments = bundle
            return frg
        }
    }
}
