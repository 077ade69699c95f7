/*
 * Runs an incoming app link inside a headless fragment and removes the fragment once the link has
 * been routed. The companion's show() adds the fragment with the link Uri in its arguments.
 * onCreate() checks the network and, for /ua and /wa short links, looks up the long URL first.
 * processLink() then picks a SchemeHandler by path with resolveHandler(), validates the link and
 * its domain, and resolves the GroupObject for the current or target org. handleLink() waits for a
 * connection if needed and calls handler.handleGroup(). The inner callback classes turn handler
 * events into navigation or dialogs, and most outcomes end in dismissSelf().
 */
package com.belrazo.mepwl.integration

import com.belrazo.mepwl.R
import android.app.Activity
import android.content.DialogInterface
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.core2.ApplicationDelegate
import app.binder.LoginInteractorImpl
import app.binder.ResultCallback2
import app.meet.client.MEPClient
import app.collab.MepCoreManager
import app.common.EarlyRequestSender
import app.common.InviteLinkHandler
import app.landing.BillingExpiredDialog
import app.meetinglink.MeetingLinkFragment
import app.model.Activity2 as BinderFlow
import app.model.BizGroupMember
import app.model.GroupObject
import app.signup.SignupData
import app.task.DeviceHelper
import app.task.PendingTask
import app.task.SchemeHandler
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.invitation.BusinessCardActivity
import com.belrazo.mepwl.login.AutomaticLoginFragment
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.activity.ActivityProvider

/**
 * Has no layout. Its lifecycle exists only to hold the link, reach a Context and FragmentManager,
 * and own lifecycleScope while handlers run asynchronously.
 */
class HandleDeepLinkFragment : Fragment() {

    companion object {
        /**
         * 开始处理Link
         * @param activity [AppCompatActivity]
         * @param uri  Link uri
         */
        @JvmStatic
        fun show(activity: Activity, uri: Uri) {

            Log.d(TAG, "show(), activity=$activity uri=$uri")

            // Only a FragmentActivity has a support FragmentManager to host the fragment. For any
            // other Activity the link is dropped without a log beyond the line above.
            if (activity is FragmentActivity) {
                val fragment: Fragment = createFragment(uri)
                val fragmentManager: FragmentManager = activity.getSupportFragmentManager()
                // commitAllowingStateLoss lets the fragment be added even after the activity has
                // saved its state. The trade-off is that the transaction can be lost if that state
                // is restored.
                fragmentManager.beginTransaction()
                    .add(fragment, TAG)
                    .commitAllowingStateLoss()
            }
        }

        /**
         * The Uri travels in the arguments Bundle rather than a field, so it survives fragment
         * recreation and is read back in onCreate under ARG_URI.
         */
        private fun createFragment(uri: Uri): Fragment {
            val fragment = HandleDeepLinkFragment()
            val args = Bundle()
            args.putParcelable(ARG_URI, uri)
            fragment.arguments = args
            return fragment
        }

        private const val ARG_URI = "arg_uri"
        private const val TAG = "HandleDeepLinkFragment"
    }

    /**
     * Set in onCreate before any lookup or handler starts. It is the host of the link passed to
     * show(), or "" when there is none. For a short link it stays the short link's host even after
     * the long URL is processed.
     */
    private lateinit var mDomain: String

    /**
     * 解析link
     * @param uri [Uri] link uri
     * @return [SchemeHandler] 对应的link处理类
     */
    private fun resolveHandler(uri: Uri): SchemeHandler? {
        // A null or empty path yields no handler, and processLink then shows the pending page.
        var path = uri.path
        if (TextUtils.isEmpty(path)) {
            Log.d(TAG, "process link failed, malformed link[$uri]!")
            return null
        }
        var handler: SchemeHandler? = null
        // The non-null assertion cannot fail here, because TextUtils.isEmpty above already
        // returned for a null path.
        if (path!!.startsWith("/universal")) {
            // "/universal" is 10 characters, so the prefix is stripped. For example,
            // "/universal/meet" becomes "/meet" and is matched like a plain link.
            path = path.substring(10)
        }
        // Paths must match exactly; query parameters are not part of uri.path. Any path not listed
        // leaves handler null.
        if ("/meet" == path) {
            // The anonymous object reuses the default LinkCallbacks behaviour and only adds
            // onMeetUri. That callback hands the link to MeetingLinkFragment before removing this
            // fragment.
            handler = MeetLinkHandler(uri, object : LinkCallbacks(), MeetLinkHandler.MeetLinkCallback {
                override fun onMeetUri(uri: Uri) {
                    MeetingLinkFragment.show(requireActivity(), uri)
                    dismissSelf()
                }
            })
        } else if ("/groupjoin" == path) {
            // Only action=timeline, in any letter case, goes to SchemeUriHandler. A missing action
            // or any other value goes to the invitation flow.
            var mode = uri.getQueryParameter("action")
            handler = if ("timeline".equals(mode, ignoreCase = true)) {
                SchemeUriHandler(uri, LinkCallbacks())
            } else {
                // The isQrInvite result is kept by QrInvitationCallbacks. It selects the dialog
                // texts in onAccessDenied and is passed on to the business-card screens.
                val key = InviteLinkHandler.isQrInvite(uri)
                InviteLinkHandler(uri, QrInvitationCallbacks(key))
            }
        } else if ("/orgjoin" == path) {
            handler = OrgJoinLinkHandler(uri, BinderFlowCallbacks())
        } else if ("/applink/group" == path) {
            handler = DeepLinkHandler(uri, ChatLinkCallbacks())
        } else if ("/applink/user" == path) {
            handler = UserLinkHandler(uri, LinkCallbacks())
        } else if ("/applink/binder" == path) {
            // BinderLinkHandler gets the fragment's lifecycleScope. Any coroutine it starts there
            // is cancelled when this fragment is destroyed, which includes the removal done by
            // dismissSelf.
            handler = BinderLinkHandler(uri, lifecycleScope, BinderFlowCallbacks())
        } else if ("/applink/home" == path) {
            handler = HomeLinkHandler(uri, HomeLinkCallbacks())
        } else if ("/ws" == path) {
            handler = JoinSchemeHandler(uri, LinkCallbacks())
        }
        return handler
    }

    /**
     * Removes this fragment from its host. When the fragment is already detached (activity is
     * null), nothing is done.
     */
    private fun dismissSelf() {
        Log.d(TAG, "finish()")
        val activity: FragmentActivity? = activity
        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /**
     * 显示错误对话框
     */
    private fun showErrorDialog() {
        // Like the two dialogs below, this one is not cancelable, so only OK closes it and removes
        // the fragment. When the fragment has no context, no dialog appears and the fragment stays
        // attached.
        val context: Context? = context
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.error)
                .setMessage(R.string.error_not_available_please_try_again)
                .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> dismissSelf() }
                .setCancelable(false).show()
        }
    }

    /**
     * 显示无权限对话框
     */
    private fun showNoPermissionDialog() {
        val context: Context? = context
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.info)
                .setMessage(R.string.msg_no_permissions)
                .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> dismissSelf() }
                .setCancelable(false).show()
        }
    }

    /**
     * 显示网络不可用对话框
     */
    private fun showNetworkUnavailableDialog() {
        val context: Context? = context
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(R.string.network_unavailable)
                .setMessage(R.string.network_unavailable_message)
                .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> dismissSelf() }
                .setCancelable(false).show()
        }
    }

    /**
     * 处理link
     * @uri [Uri] link uri
     */
    private fun processLink(uri: Uri) {
        // A missing host becomes "", so the domain check below treats it as malformed. The checks
        // run in a fixed order: handler resolution, handler.isAvailable(), then domain. All three
        // failures show the pending page for the domain and remove the fragment.
        val domain: String = uri.host ?: ""
        val handler = resolveHandler(uri)
        if (handler == null) {
            Log.d(TAG, "process link failed, unsupported link[{}]!", uri)
            MoxoSchemeActivity.showPendingPage(domain)
            dismissSelf()
            return
        }
        if (!handler.isAvailable()) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri)
            MoxoSchemeActivity.showPendingPage(domain)
            dismissSelf()
            return
        }
        if (TextUtils.isEmpty(domain)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri)
            MoxoSchemeActivity.showPendingPage(domain)
            dismissSelf()
            return
        }
        // In multi-account mode a link for the current domain uses the current org group. A domain
        // that is not an app domain is refused. Any other domain first has its org group fetched.
        if (DeviceHelper.isMultiAccountMode()) {
            if (DeviceHelper.isCurrentDomain(uri.host)) {
                handleLink(handler, MepCoreManager.getInstance().groupManager.groupObject)
            } else if (!DeviceHelper.isAppDomainUri(
                    ApplicationDelegate.getContext(),
                    uri
                )
            ) {
                showNoPermissionDialog()
            } else {
                ProgressHudManager.showSpinner(context)
                // The spinner shown before the fetch is dismissed on both result and error, before
                // the next step runs.
                SchemeHandler.fetchOrgGroup(uri, object : ResultCallback2<GroupObject> {
                    override fun onResult(groupObject: GroupObject) {
                        ProgressHudManager.dismissSpinner()
                        handleLink(handler, groupObject)
                    }

                    override fun onError(errCode: Int, message: String) {
                        Log.e(
                            TAG, "validateGroup onError, errorCode={} message={}",
                            errCode, message
                        )
                        ProgressHudManager.dismissSpinner()
                        // This error code (org expired) shows the expired-org dialog rather than
                        // the no-permission dialog.
                        if (errCode == 110002) {
                            openHome()
                        } else {
                            showNoPermissionDialog()
                        }
                    }
                })
            }
        } else {
            // Without multi-account mode, only links for the current domain are handled; any other
            // host gets the no-permission dialog.
            if (DeviceHelper.isCurrentDomain(uri.host)) {
                handleLink(handler, MepCoreManager.getInstance().groupManager.groupObject)
            } else {
                showNoPermissionDialog()
            }
        }
    }

    /**
     * When MepCoreManager reports a connection, the handler runs at once with the resolved group.
     * Otherwise a spinner stays up while an EarlyRequestSender waits.
     */
    private fun handleLink(handler: SchemeHandler, group: GroupObject) {
        Log.d(TAG, "handleLink()")
        val coreManager = MepCoreManager.getInstance()
        if (coreManager.isConnected()) {
            Log.v(TAG, "Network is connected")
            handler.handleGroup(group)
            return
        }

        Log.w(TAG, "Network is disconnected")
        ProgressHudManager.showSpinner(context)

        // The sender decides whether sendRequest or onTimeout is called. sendRequest runs the
        // handler with the same group. onTimeout only removes the fragment, without any message to
        // the user.
        val sender: EarlyRequestSender = object : EarlyRequestSender() {
            override fun onTimeout() {
                super.onTimeout()
                ProgressHudManager.dismissSpinner()
                dismissSelf()
            }

            override fun sendRequest() {
                ProgressHudManager.dismissSpinner()
                handler.handleGroup(group)
            }
        }
        sender.send()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        val uri = args?.let {
            // On API 33 (TIRAMISU) and above the type-checked getParcelable is used. Older
            // releases use the untyped call with a safe cast, so a value of another type becomes
            // null. A null Uri leaves the fragment attached without processing anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(ARG_URI, Uri::class.java)
            } else {
                it.getParcelable<Parcelable>(ARG_URI) as? Uri
            }
        }
        mDomain = uri?.host ?: ""

        if (uri != null) {
            //检测网络可用性
            if (!AndroidUtils.isNetworkConnected(context)) {
                Log.d(TAG, "process link failed, network unavailable")
                showNetworkUnavailableDialog()
                return
            }
            val path = uri.path
            // /ua and /wa are short links whose "id" parameter is a token. The server maps that
            // token under mDomain to a long URL, and the long URL is then processed as if it had
            // been opened directly.
            if (path == "/ua" || path == "/wa") {
                val token = uri.getQueryParameter("id")
                if (TextUtils.isEmpty(mDomain) || TextUtils.isEmpty(token)) {
                    MoxoSchemeActivity.showPendingPage(mDomain)
                    dismissSelf()
                } else {
                    ProgressHudManager.showSpinner(context)
                    val interactor = LoginInteractorImpl()
                    // The token!! cannot fail, because the branch above already handled a null or
                    // empty token.
                    interactor.lookupShortUrl(mDomain, token!!, object : ResultCallback2<String> {
                        override fun onResult(longUrl: String?) {
                            Log.d(TAG, "lookupShortLink onComplete, url=$longUrl")
                            ProgressHudManager.dismissSpinner()
                            if (TextUtils.isEmpty(longUrl)) {
                                MoxoSchemeActivity.showPendingPage(mDomain)
                                dismissSelf()
                            } else {
                                // The long URL gets its own handler, domain and permission checks
                                // in processLink. For example, a long URL whose path is
                                // /applink/group goes to DeepLinkHandler.
                                val originalUri = Uri.parse(longUrl)
                                processLink(originalUri)
                            }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.e(
                                TAG,
                                "lookupShortLink onError, errorCode=$errorCode message=$message"
                            )

                            ProgressHudManager.dismissSpinner()
                            // A failed lookup shows the generic error dialog, and its OK button
                            // removes the fragment.
                            showErrorDialog()
                        }
                    })
                }
            } else {
                processLink(uri)
            }
        }
    }

    /**
     * Default mapping from handler events to this fragment's UI: success removes the fragment, and
     * failure shows the error dialog. Subclasses add handler-specific events on top of this.
     */
    private open inner class LinkCallbacks : SchemeHandler.SchemeCallback {
        override fun onComplete() {
            dismissSelf()
        }

        override fun onFailed() {
            showErrorDialog()
        }

        override fun showProgress() {
            ProgressHudManager.showSpinner(context)
        }

        override fun hideProgress() {
            ProgressHudManager.dismissSpinner()
        }

        /**
         * The title and message come from the handler and are shown unchanged. Closing the dialog
         * removes the fragment.
         */
        override fun showMessage(title: String?, message: String?) {
            showMessageDialog(title, message)
        }

        /**
         * Sends the user to the pending page for the host of the link originally given to this
         * fragment, not for a looked-up long URL.
         */
        override fun onOpenDomain() {
            MoxoSchemeActivity.showPendingPage(mDomain)
            dismissSelf()
        }
    }

    /**
     * Serves both OrgJoinLinkHandler and BinderLinkHandler through the same
     * BinderLinkHandler.HandlerCallback interface.
     */
    private inner class BinderFlowCallbacks : LinkCallbacks(), BinderLinkHandler.HandlerCallback {
        override fun openBinderFlow(binderFlow: BinderFlow) {
            // When the fragment is detached, the flow is not opened and the fragment is not
            // removed.
            if (context != null) {
                Navigator.openBinderFlow(context!!, binderFlow, false)
                dismissSelf()
            }
        }

        override fun automaticLogin(
            loginData: LoginData,
            pendingTask: PendingTask?,
            showSwitching: Boolean
        ) {
            // AutomaticLoginFragment is shown on whichever activity is on top, not on this
            // fragment's host. When there is no top activity, nothing happens and this fragment
            // stays attached.
            ActivityProvider.getInstance().getTopActivity()?.let {
                AutomaticLoginFragment.show(it, loginData, pendingTask, showSwitching)
                dismissSelf()
            }
        }
    }

    private inner class QrInvitationCallbacks(private val mIsQRInvitation: Boolean) :
        LinkCallbacks(), InviteLinkHandler.InviteLinkCallback {
        /**
         * Starts onboarding sign-up for the invited org. It passes the group's login options and
         * the invite token, and marks the terms as already accepted.
         */
        override fun onInviteRequired(domain: String, group: GroupObject, token: String) {
            val data = SignupData()
            data.domain = domain
            data.token = token
            data.termsAccepted = true
            val intent = OnBoardingActivity.createSignupIntent(
                context, group.getLoginOptions(),
                data, null, null
            )
            startActivity(intent)
            dismissSelf()
        }

        /**
         * The QR flag from construction selects between the QR-code and the regular "invite not
         * accepted" title and message.
         */
        override fun onAccessDenied() {
            val context: Context? = context
            context?.let {
                MaterialAlertDialogBuilder(it)
                    .setTitle(
                        if (mIsQRInvitation) R.string.invite_was_not_accepted_title else R.string.invite_was_not_accepted
                    )
                    .setMessage(
                        if (mIsQRInvitation) R.string.invite_was_not_accepted_message_for_qr_code
                        else R.string.invite_was_not_accepted_message
                    )
                    .setPositiveButton(R.string.close) { _: DialogInterface?, _: Int -> dismissSelf() }
                    .setCancelable(false).show()
            }
        }

        /**
         * The target screen is chosen in this order. A linked MEPClient always gets
         * BusinessCardActivity. Multi-account mode gets it only when useBusinessCard() is true.
         * Every other case gets the onboarding business-card intent. With no context, nothing
         * happens.
         */
        override fun onJoinConfirm(domain: String, token: String?, member: BizGroupMember) {

            val context: Context = context ?: return
            val intent = if (MEPClient.isLinked()) {
                BusinessCardActivity.createIntent(context, domain, token, member, mIsQRInvitation)
            } else if (DeviceHelper.isMultiAccountMode()) {
                if (DeviceHelper.useBusinessCard()) {
                    BusinessCardActivity.createIntent(context, domain, token, member, mIsQRInvitation)
                } else {
                    OnBoardingActivity.createBusinessCardIntent(context, domain, token, member, mIsQRInvitation)
                }
            } else {
                OnBoardingActivity.createBusinessCardIntent(context, domain, token, member, mIsQRInvitation)

            }
            startActivity(intent)
            dismissSelf()
        }
    }

    /**
     * 显示消息对话框
     */
    private fun showMessageDialog(title: String?, message: String?) {
        // Shows handler-supplied text in a dialog that cannot be cancelled, so the Close button is
        // the only way out and it removes the fragment.
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.close) { _: DialogInterface?, _: Int -> dismissSelf() }
                .setCancelable(false).show()
        }
    }

    /**
     * Opens the chat by the id reported by DeepLinkHandler, then removes this fragment.
     */
    private inner class ChatLinkCallbacks : LinkCallbacks(), DeepLinkHandler.LinkCallback {
        override fun openChat(chatId: String) {
            MEPClient.openChat(chatId, 0L, null)
            dismissSelf()
        }
    }

    /**
     * The expired-org dialog is shown only while attached; the fragment is dismissed in either case.
     */
    private fun openHome() {
        if (activity != null) {
            BillingExpiredDialog.newInstance(3).show(requireActivity().supportFragmentManager)
        }
        dismissSelf()
    }

    /**
     * On success HomeLinkHandler does its own navigation; this callback only logs and removes the
     * fragment.
     */
    private inner class HomeLinkCallbacks : LinkCallbacks(), HomeLinkHandler.LinkListener {
        override fun onSuccess() {
            Log.d(TAG, "onSuccess: ")
            dismissSelf()
        }
    }
}
