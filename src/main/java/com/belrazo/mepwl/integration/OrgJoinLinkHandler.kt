/*
 * Handles organization join links that carry action=register with a token or action=login with an
 * access_token, and sends the user to an invite, login, add-account, workspace or feed screen.
 * handleGroup is the entry point. For register, it stores the retrieved group in groupObject, then
 * checkTokenValid decodes the token and may set userId. Whether the app config is universal and
 * whether the member is active then pick one of four handlers. Those handlers may unlink the
 * client, log out an account or leave a meeting before handleMagicLink sets up the domain and
 * opens the chat once the connection reports state 1. For login, it duplicates the access token
 * and starts automatic login, with progress and outcome reported through the HandlerCallback.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import app.binder.LoginInteractorImpl
import app.binder.MyProfile
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.events3.Callback
import app.image.Action
import app.image.ActionQueue
import app.image.AppManager
import app.image.ConnectionStatusHelper
import app.image.UniqueAction
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.BoardUserGroup
import app.model.GroupObject
import app.task.DeviceHelper
import app.task.SchemeHandler
import app.workspace.BaseWorkspaceActivity
import app.workspace.MagicLinkUtils
import app.collab.MepCoreManager
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.activity.ActivityProvider

/**
 * The callback receives showProgress and hideProgress calls and the outcome (onComplete, onFailed,
 * onOpenDomain or automaticLogin); the uri goes to SchemeHandler and is read back through mUri.
 */
class OrgJoinLinkHandler(
    uri: Uri,
    private val callback: BinderLinkHandler.HandlerCallback
) :
    SchemeHandler(uri) {
    private val mUri: Uri get() = uri // the link being handled (SchemeHandler.uri)
    companion object {
        private val TAG = "OrgJoinLinkHandler"

        /**
         * Only the query is checked, not host or scheme. For example, ?action=login&access_token=
         * returns false because TextUtils.isEmpty treats an empty value like a missing one, and
         * any other or missing action returns false.
         */
        fun isSupportedLink(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            when {
                "register" == action -> {
                    return !TextUtils.isEmpty(uri.getQueryParameter("token"))
                }
                "login" == action -> {
                    return !TextUtils.isEmpty(uri.getQueryParameter("access_token"))
                }
                else -> return false
            }
        }
    }

    /**
     * Assigned in the init block; used to read the board member by view token and to duplicate the
     * SSO access token.
     */
    private val loginHelper: LoginInteractorImpl
    /**
     * Stays null until retrieveGroup succeeds in handleGroup; every use goes through ?. so
     * loginOptions and groupTags fall back to null.
     */
    private var groupObject: GroupObject? = null
    /**
     * Set in checkTokenValid only when the link has a viewToken; otherwise it stays null and
     * handleMagicLink passes null on to setupDomain2 and openWorkspaceWithViewToken.
     */
    private var userId: String? = null

    /**
     * Opens the magic link flow if it is allowed for the member, otherwise the pending user flow.
     */
    private fun handleM1PendingUser(domain: String?, token: String?, groupMember: BizGroupMember) {
        Log.d(TAG, "handleM1PendingUser: domain=$domain")
        // Sometimes `viewToken` in query parameters can be missing.
        val noViewToken = TextUtils.isEmpty(
            mUri.getQueryParameter("viewToken")
        )
        // && binds before ||, so the invite path is taken when viewToken is missing or both checks
        // fail. For example, a guest with isMagicLinkEnabled set and a viewToken present passes
        // the first check and goes on to the magic link.
        if (noViewToken || !isMagicLinkAllowedForAdmin(groupMember) && !isMagicLinkAllowedForGuest(
                groupMember
            )
        ) {
            Log.d(TAG, "handleM1PendingUser: magic link disabled")
            // domain!! and token!! throw if the link has no host or no token query parameter.
            MoxoSchemeActivity.navigateToInvite(
                domain!!, groupObject?.loginOptions, token!!, groupMember,
                null, mUri, false
            )
            callback.onComplete()
            return
        }
        Log.d(TAG, "handleM1PendingUser: magic link enabled")
        // An unlinked client goes straight to the magic link; a linked one must be unlinked first,
        // after the user confirms.
        if (!MEPClient.isLinked()) {
            handleMagicLink(domain!!, groupMember)
            return
        }
        val account =
            AccountManager.getInstance().findAccountByDomain(domain)
        // Badge number of the active account for this domain, or null when no account matches; it
        // is shown by the confirm dialog.
        val deviceBadgeNumber = account?.getActiveBadgeNumber()
        MoxoSchemeActivity.showConfirmDialog(deviceBadgeNumber) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // If unlinking fails, the magic link is not opened and a failure is reported.
                // `onFinished` was already reported when the dialog closed.
                MEPClient.unlink(object : Callback<Void?> {
                    override fun onSuccess(data: Void?) {
                        // After a successful unlink, the magic link runs as a queued Action when
                        // ActionQueue runs it, not inside the unlink callback.
                        ActionQueue.getInstance().enqueue(object : Action() {
                            override fun run(activity: Activity?) {
                                handleMagicLink(domain!!, groupMember)
                            }
                        })
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        callback.onFailed()
                    }
                })
            }
            // Runs for every dialog button, including after a positive choice while the unlink is
            // still pending.
            callback.onComplete()
        }
    }

    /**
     * Opens the custom feed when the member is the current user, otherwise the signup page
     * (unlinking the current client first).
     */
    private fun handleM1Member(domain: String?, member: BizGroupMember) {
        val linked = MEPClient.isLinked()
        // When not linked, the login page opens prefilled with the member's email and phone;
        // nothing opens if domain is null.
        if (!linked) {
            if (domain != null) {
                MoxoSchemeActivity.navigateToLogin(
                    domain, groupObject?.loginOptions, mUri,
                    member.email, member.phoneNumber
                )
            }
            return
        }
        // The member is the current user, so the custom feed from the link parameters opens
        // without any dialog.
        if (member.isMyself2) {
            openCusFeed()
            callback.onComplete()
            return
        }
        val account =
            AccountManager.getInstance().findAccountByDomain(domain)
        val badgeNumber = account?.getActiveBadgeNumber()
        // Options are captured before the dialog, so the queued login page uses the group's login
        // options as they were here.
        val options = groupObject?.loginOptions
        MoxoSchemeActivity.showConfirmDialog(badgeNumber) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // On confirm, the client is unlinked; success queues the login page for the
                // member, and an unlink error reports a failure.
                MEPClient.unlink(object : Callback<Void?> {
                    override fun onSuccess(data: Void?) {
                        ActionQueue.getInstance().enqueue(object : Action() {
                            override fun run(activity: Activity?) {
                                if (domain != null) {
                                    MoxoSchemeActivity.navigateToLogin(
                                        domain, options, mUri,
                                        member.email, member.phoneNumber
                                    )
                                }
                            }
                        })
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        callback.onFailed()
                    }
                })
            }
            callback.onComplete()
        }
    }

    /**
     * Sets up the MEP client for the domain and, once connected, opens the workspace
     * with the view token of the link.
     */
    private fun handleMagicLink(domain: String, groupMember: BizGroupMember) {
        Log.d(TAG, "handleMagicLink: domain=$domain")
        // A top activity is needed to launch the chat and to finish its task later; without one,
        // the flow completes without opening anything.
        val top = AppManager.getInstance().topActivity
        if (top == null) {
            Log.w(TAG, "handleMagicLink: no top activity!")
            callback.onComplete()
            return
        }
        Log.d(TAG, "handleMagicLink: top={}", top)
        // The onboarding screen gets the callback's progress indicator, and any other screen gets
        // the account switching snackbar; hideProgress is called on every later outcome either
        // way.
        if (top is OnBoardingActivity) {
            callback.showProgress()
        } else {
            AccountManager.getInstance().showSwitchingSnackbar(top)
        }
        val helper = ConnectionStatusHelper()
        // `viewToken` is set to an empty string if the parameter in the link is missing.
        val viewToken = mUri.getQueryParameter("viewToken")
        val aclJson = groupMember.aclJson
        // The domain is set up with the userId from checkTokenValid, and the group's tags are
        // removed from the profile before the connection callback is registered.
        MEPClientInternal.setupDomain2(domain, null, userId)
        val profile: MyProfile = MyProfileInteractorImpl.getInstance()
        profile.deleteTag(groupObject?.groupTags)
        helper.registerConnectionStatusCallback(object : ResultCallback2<Int?> {
            override fun onResult(state: Int?) {
                Log.d(TAG, "handleMagicLink: connection state = $state")
                // Only state 1 proceeds. Any other value, including null, is just logged, and the
                // helper stays registered for the next report.
                if (state != null && state == 1) {
                    MagicLinkUtils.openWorkspaceWithViewToken(domain,
                        viewToken ?: "", userId, aclJson, { binder ->
                        callback.hideProgress()
                        if (binder != null) {
                            // This UniqueAction can start only on a chat or workspace activity. It
                            // then waits 500 ms and opens action details only when both
                            // object_type and object_seq are non-empty; for example, object_type
                            // alone opens nothing.
                            ActionQueue.getInstance().enqueue(object : UniqueAction() {
                                override fun canStart(activity: Activity?): Boolean {
                                    return activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity
                                }

                                override fun run(activity: Activity) {
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        val type = mUri.getQueryParameter("object_type")
                                        val seq = mUri.getQueryParameter("object_seq")
                                        if (!seq.isNullOrEmpty() && !type.isNullOrEmpty()) {
                                            MagicLinkUtils.openActionDetails(
                                                activity,
                                                binder,
                                                type,
                                                seq
                                            )
                                        }
                                    }, 500)
                                }
                            })
                            // The signup uri is stored under the binder's board id and also passed
                            // to the chat activity in extras under the key signup_uri.
                            MagicLinkUtils.storeSignupUri(binder.boardId, mUri)
                            val args = bundleOf("signup_uri" to mUri)
                            val intent = OpenChat.ChatActivity.newIntent(top, binder, null, args)
                            OpenChat.ChatActivity.launch(top, intent)
                            // finishAffinity is posted to the main looper, so it runs after this
                            // callback returns and after the chat launch has been issued.
                            Handler(Looper.getMainLooper()).post {
                                ActivityCompat.finishAffinity(
                                    top
                                )
                            }
                            callback.onComplete()
                        } else {
                            callback.onFailed()
                        }
                    }, { _, _ ->
                        callback.hideProgress()
                        callback.onFailed()
                    })
                    // Cleanup follows the open request only on state 1; on an error it happens in
                    // onError below.
                    helper.cleanup()
                }
            }

            // A connection error cleans up the helper, hides progress and reports a failure.
            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.w(TAG, "openWorkspace: errorCode=$errorCode, message=$errorMessage")
                helper.cleanup()
                callback.hideProgress()
                callback.onFailed()
            }
        })
    }

    private fun openCusFeed() {
        // An id parameter is used only when flow is absent. A present but empty flow stays empty,
        // so nothing is loaded and no callback method is called.
        var flowToken = mUri.getQueryParameter("flow")
        if (flowToken == null) {
            flowToken = mUri.getQueryParameter("id")
        }
        var feedSeq = mUri.getQueryParameter("cus_feed_seq")
        // A missing or non-numeric cus_feed_seq gives 0. For example,
        // cus_feed_seq=12&cus_open_feed=TRUE gives seq 12 and openFeed true, because toBoolean
        // ignores case; cus_feed_seq=abc gives seq 0 and openFeed false.
        val seq = (if (feedSeq != null) feedSeq.toLongOrNull() else null) ?: 0L
        feedSeq = mUri.getQueryParameter("cus_open_feed")
        val openFeed = seq > 0 && feedSeq != null && feedSeq.toBoolean()
        val type = mUri.getQueryParameter("object_type")
        val s = mUri.getQueryParameter("object_seq")
        if (!flowToken.isNullOrEmpty()) {
            // The loader is given the callback, so it reports this flow's outcome; object_seq and
            // object_type are passed as they are, and may be null.
            val loader =
                FlowObjectDetailHandler(
                    flowToken, seq,
                    openFeed, callback
                )
            loader.load(s, type)
        }
    }

    /**
     * Read from the user manager's current group on each access, not from groupObject.
     */
    private val isMagicLinkForAdminEnabled: Boolean
        get() {
            val org = MepCoreManager.getInstance().userManager.group
            return org.isMagicLinkEnabled
        }
    private val isMagicLinkForGuestEnabled: Boolean
        get() {
            val org = MepCoreManager.getInstance().userManager.group
            return org.isMagicLinkForInternalUsersEnabled
        }

    /**
     * True only for guest members when the group's isMagicLinkEnabled flag is set.
     */
    private fun isMagicLinkAllowedForAdmin(groupMember: BizGroupMember): Boolean {
        return isMagicLinkForAdminEnabled && groupMember.isGuest
    }

    /**
     * True only for non-guest members when isMagicLinkForInternalUsersEnabled is set. Together
     * with the check above, each member is tested against exactly one flag, chosen by isGuest.
     */
    private fun isMagicLinkAllowedForGuest(groupMember: BizGroupMember): Boolean {
        return isMagicLinkForGuestEnabled && !groupMember.isGuest
    }

    /**
     * Logs out the account, then opens the login page, or the signup page if no account is left.
     */
    private fun switchAccountAndJoin(
        account: AccountEntity,
        domain: String,
        email: String?,
        phone: String?
    ) {
        val options = groupObject?.loginOptions
        // The logout reason is null here, unlike the LOGOUT_BY_ANONYMOUS reason in
        // handleM0PendingUser.
        AccountManager.getInstance().logoutAccount2(account, null, object :
            AccountManager.AccountSwitchListener {
            // Whether the old account was logged out or another one was deleted, the add-account
            // page opens with false as its flag and the flow completes.
            override fun onLoggedOut(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
                MoxoSchemeActivity.navigateToAddAccount(domain, options, email, phone, false, mUri)
                callback.onComplete()
            }

            override fun onOtherAccountDeleted(deletedAccount: AccountEntity?) {
                MoxoSchemeActivity.navigateToAddAccount(domain, options, email, phone, false, mUri)
                callback.onComplete()
            }

            // With no account left, the login page opens instead of add-account.
            override fun onNoAccountLeft(removedAccount: AccountEntity?) {
                MoxoSchemeActivity.navigateToLogin(domain, options, mUri, email, phone)
                callback.onComplete()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                callback.onFailed()
            }
        })
    }

    private fun showAccountSwitchDialog(account: AccountEntity) {
        // With no top activity, no dialog can be shown and the flow is reported as failed.
        val activity = ActivityProvider.getInstance().topActivity ?: run {
            callback.onFailed()
            return
        }
        val orgConfig = groupObject?.loginOptions
        val callback: DeviceHelper.AccountDialogCallback = object : DeviceHelper.AccountDialogCallback {
            override fun onPrimary() {
                // Primary opens the account choice; only the neutral button goes to add-account
                // with true as its flag, and any button completes the flow.
                DeviceHelper.showAccountChoice(account) { _: DialogInterface, which: Int ->
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        MoxoSchemeActivity.navigateToAddAccount(
                            account.domain, orgConfig, account.email,
                            account.phoneNumber, true, mUri
                        )
                    }
                    this@OrgJoinLinkHandler.callback.onComplete()
                }
            }

            override fun onSecondary() {
                // Secondary asks for switch confirmation; only the positive button goes to
                // add-account, and any button completes the flow.
                DeviceHelper.showSwitchConfirmation(account) { _: DialogInterface, which: Int ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MoxoSchemeActivity.navigateToAddAccount(
                            account.domain, orgConfig, account.email,
                            account.phoneNumber, true, mUri
                        )
                    }
                    this@OrgJoinLinkHandler.callback.onComplete()
                }
            }

            override fun onCancel() {
                this@OrgJoinLinkHandler.callback.onComplete()
            }

            override fun onDismiss() {
                // On dismiss, the pending dismiss is cleared and the custom feed opens; onComplete
                // is not called here.
                DeviceHelper.setPendingDismiss(null)
                openCusFeed()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                this@OrgJoinLinkHandler.callback.onFailed()
            }
        }
        DeviceHelper.showAccountDialog(activity, account, callback)
    }

    /**
     * Decodes the `token` of the link into a [BizGroupMember] and, if a `viewToken` is present,
     * checks that the user is a member of the workspace ([BoardUserGroup]).
     */
    private fun checkTokenValid(uri: Uri, resultCallback: ResultCallback2<BizGroupMember?>) {
        Log.d(TAG, "checkTokenValid: ")
        val host = uri.host
        val token = uri.getQueryParameter("token")
        // host may be null and token!! throws if the token parameter is missing.
        MyProfileInteractorImpl.decodeInvitationToken(
            host,
            token!!,
            object : ResultCallback2<BizGroupMember?> {
                override fun onResult(response: BizGroupMember?) {
                    Log.d(TAG, "decodeInvitationToken: success")
                    val accessToken = uri.getQueryParameter("viewToken")
                    // With no viewToken, the decoded member is passed on unchanged and userId is
                    // left as it was.
                    if (accessToken == null || accessToken.isEmpty()) {
                        resultCallback.onResult(response)
                        return
                    }
                    loginHelper.readBoardMemberByAccessToken(
                        host, accessToken, object :
                            ResultCallback2<BoardUserGroup?> {
                            override fun onResult(binderMember: BoardUserGroup?) {
                                Log.d(TAG, "readBoardMemberByAccessToken: success")
                                // A fallback email from the board member is set only when the
                                // decoded member has no email or an empty one.
                                if (response != null) {
                                    val email = response.getEmail()
                                    // Check if email is set.
                                    if (email == null || email.isEmpty()) {
                                        response.setFallbackEmail(binderMember?.email)
                                    }
                                }
                                // userId is stored before any result is delivered, so the handlers
                                // and handleMagicLink can see it; it becomes null when no board
                                // member came back.
                                userId = binderMember?.userId
                                Log.d(TAG, "readBoardMemberByAccessToken: mUserId=$userId")
                                // A null board member becomes a 403 error, which handleGroup's
                                // onError turns into onOpenDomain because only code 2071 gets
                                // special handling.
                                if (binderMember != null) {
                                    resultCallback.onResult(response)
                                } else {
                                    resultCallback.onError(
                                        403,
                                        "User is not in this workspace."
                                    )
                                }
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG,
                                    "readBoardMemberByAccessToken: errorCode={}, message={}",
                                    errorCode,
                                    message
                                )
                                // The error code is passed through unchanged, so handleGroup's
                                // 2071 check applies to errors from this step too.
                                resultCallback.onError(errorCode, message)
                            }
                        })
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG, "decodeInvitationToken: errorCode={}, message={}",
                        errorCode, message
                    )
                    // Decode errors are also passed through with their original code and message.
                    resultCallback.onError(errorCode, message)
                }
            })
    }

    /**
     * Opens the magic link flow if it is allowed for the member (logging out an account of the
     * same domain or leaving a meeting first), otherwise the pending user flow.
     */
    private fun handleM0PendingUser(domain: String?, token: String?, member: BizGroupMember) {
        Log.d(TAG, "handleM0PendingUser: domain=$domain")
        // Sometimes `viewToken` in query parameters can be missing.
        val noViewToken = TextUtils.isEmpty(
            mUri.getQueryParameter("viewToken")
        )
        // Same gate as in handleM1PendingUser: a missing viewToken, or a member that no magic link
        // check allows, leads to the invite page.
        if (noViewToken || !isMagicLinkAllowedForAdmin(member) && !isMagicLinkAllowedForGuest(
                member
            )
        ) {
            Log.d(TAG, "handleM0PendingUser: magic link disabled")
            MoxoSchemeActivity.navigateToInvite(
                domain!!, groupObject?.loginOptions, token!!, member,
                null, mUri, false
            )
            callback.onComplete()
            return
        }
        Log.d(TAG, "handleM0PendingUser: magic link enabled")
        // The lookup matches the domain or an alias, while the badge below uses a domain-only
        // lookup, so the badge can be null even when an account was found here.
        val account =
            AccountManager.getInstance().findAccountByDomainOrAlias(domain)
        Log.d(TAG, "handleM0PendingUser: account=$account")
        if (account == null) {
            // With no account but a live meeting, the meeting is left first. Both outcomes post
            // handleMagicLink to the main looper, so the link opens even if leaving fails.
            if (LiveMeetManager.isMeetInProgress()) {
                Log.d(TAG, "handleM0PendingUser: force to leave meeting")
                LiveMeetManager.getInstance().leaveMeet2(object : MeetCallback<Void?> {
                    override fun onError(error: MeetError) {
                        Handler(Looper.getMainLooper()).post {
                            handleMagicLink(
                                domain!!,
                                member
                            )
                        }
                    }

                    override fun onSuccess(t: Void?) {
                        Handler(Looper.getMainLooper()).post {
                            handleMagicLink(
                                domain!!,
                                member
                            )
                        }
                    }
                })
                return
            }
            handleMagicLink(domain!!, member)
            return
        }
        val account2 =
            AccountManager.getInstance().findAccountByDomain(domain)
        val badgeNumber = account2?.getActiveBadgeNumber()
        Log.d(TAG, "handleM0PendingUser: exists the account with same domain")
        MoxoSchemeActivity.showConfirmDialog(badgeNumber) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // On confirm, the matching account is logged out with LOGOUT_BY_ANONYMOUS before
                // the magic link opens.
                AccountManager.getInstance().logoutAccount2(
                        account, AccountManager.LogoutReason.LOGOUT_BY_ANONYMOUS,
                        object : AccountManager.AccountSwitchListener {
                            override fun onLoggedOut(
                                oldAccount: AccountEntity?,
                                newAccount: AccountEntity?
                            ) {
                                handleMagicLink(domain!!, member)
                            }

                            override fun onOtherAccountDeleted(
                                deletedAccount: AccountEntity?
                            ) {
                                handleMagicLink(domain!!, member)
                            }

                            override fun onNoAccountLeft(
                                removedAccount: AccountEntity?
                            ) {
                                // When no account is left, the magic link is queued through
                                // ActionQueue instead of being called directly as in the two cases
                                // above.
                                ActionQueue.getInstance().enqueue(object : Action() {
                                    override fun run(activity: Activity?) {
                                        handleMagicLink(domain!!, member)
                                    }
                                })
                            }

                            override fun onError(errorCode: Int, errorMsg: String?) {
                                callback.onFailed()
                            }
                        }
                    )
            } else {
                // Only the non-positive buttons complete here; after a positive choice,
                // handleMagicLink or onError reports the outcome.
                callback.onComplete()
            }
        }
    }

    /**
     * Opens the binder link when the magic link is allowed for the member, otherwise the login or
     * signup page, the custom feed or the account switch flow.
     */
    private fun handleM0RegisteredUser(domain: String?, member: BizGroupMember) {
        Log.d(TAG, "handleM0RegisteredUser: ")
        // Unlike the pending-user handlers, this gate does not look at viewToken.
        if (!isMagicLinkAllowedForAdmin(member) && !isMagicLinkAllowedForGuest(member)) {
            Log.d(TAG, "handleM0RegisteredUser: magic link disabled")
            val account =
                AccountManager.getInstance().findAccountByDomainOrAlias(domain)
            // With no matching account, the login page opens when the client is unlinked, or the
            // add-account page when it is linked. Both are prefilled, and the flow completes even
            // when domain is null.
            if (account == null) {
                if (!MEPClient.isLinked()) {
                    if (domain != null) {
                        MoxoSchemeActivity.navigateToLogin(
                            domain, groupObject?.loginOptions,
                            mUri, member.email, member.phoneNumber
                        )
                    }
                } else {
                    if (domain != null) {
                        MoxoSchemeActivity.navigateToAddAccount(
                            domain, groupObject?.loginOptions,
                            member.email, member.phoneNumber, false, mUri
                        )
                    }
                }
                callback.onComplete()
                return
            }
            // The link's member is the found account's user; domain!! is safe only because
            // findAccountByDomainOrAlias returned an account for it.
            if (member.userId == account.userId) {
                if (DeviceHelper.isCurrentDomain(domain!!)) {
                    // The device is linked for this domain, open the custom feed directly.
                    openCusFeed()
                    callback.onComplete()
                    return
                }
                showAccountSwitchDialog(account)
                return
            }
            val account2 =
                AccountManager.getInstance().findAccountByDomain(domain)
            val badgeNumber = account2?.getActiveBadgeNumber()
            // A different user is on this domain: after confirming, that account is logged out and
            // the join continues; completion is reported for any button.
            MoxoSchemeActivity.showConfirmDialog(badgeNumber) {
                    _: DialogInterface?, which: Int ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    switchAccountAndJoin(account, domain!!, member.email, member.phoneNumber)
                }
                callback.onComplete()
            }
            return
        }
        Log.d(TAG, "handleM0RegisteredUser: magic link enabled")
        // With the magic link allowed but no domain, nothing is opened and no callback method is
        // called.
        if (domain != null) {
            var flowToken = mUri.getQueryParameter("flow")
            if (flowToken == null) {
                flowToken = mUri.getQueryParameter("id")
            }
            if (!flowToken.isNullOrEmpty()) {
                // The binder link is built from the flow token, token, viewToken and the universal
                // flag, and shown through HandleDeepLinkFragment only when a top activity exists;
                // the flow completes either way.
                val link = DeviceHelper.buildBinderLink(
                    domain,
                    flowToken,
                    mUri.getQueryParameter("token"),
                    mUri.getQueryParameter("viewToken"),
                    MepCoreManager.getInstance().userManager.getAppConfig().isUniversal()
                )
                val top =
                    AppManager.getInstance().topActivity
                if (top != null) {
                    HandleDeepLinkFragment.show(top, Uri.parse(link))
                }
                callback.onComplete()
            } else {
                // Without a flow or id parameter, the callback is asked to open the domain
                // instead.
                callback.onOpenDomain()
            }
        }
    }

    /**
     * Handles the join link:
     *
     *  * `action=login`: duplicates the access token into a user token and logs in with it.
     *  * `action=register`: retrieves the group of the domain, decodes the `token` into a
     *    [BizGroupMember], checks the `viewToken` if present, then dispatches to the M0 or M1 handlers.
     */
    override fun handleGroup(groupObject: GroupObject) {
        Log.d(TAG, "handleLink()")
        // Actions other than register and login are ignored with no callback call.
        val action = mUri.getQueryParameter("action")
        if ("register" == action) {
            // Check the domain and get the group information.
            val token = mUri.getQueryParameter("token")
            val domain = mUri.host
            val viewToken = mUri.getQueryParameter("viewToken")
            val userManager = MepCoreManager.getInstance().userManager
            // Progress is shown before the chain of asynchronous calls starts, and each of its
            // outcomes hides it again.
            callback.showProgress()
            // This local callback shadows the constructor's callback for the rest of the register
            // branch.
            val callback: ResultCallback2<BizGroupMember?> =
                object : ResultCallback2<BizGroupMember?> {
                    override fun onResult(groupMember: BizGroupMember?) {
                        this@OrgJoinLinkHandler.callback.hideProgress()
                        // A null or disabled member leads to the inbox page and a completed flow.
                        if (groupMember == null || groupMember.isDisabled) {
                            Log.w(TAG, "Group member is null or disabled")
                            MoxoSchemeActivity.showInboxPage()
                            this@OrgJoinLinkHandler.callback.onComplete()
                            return
                        }
                        // Universal with an active member goes to handleM0PendingUser, universal
                        // with an inactive member to handleM0RegisteredUser; otherwise active goes
                        // to handleM1PendingUser and inactive to handleM1Member.
                        if (MepCoreManager.getInstance().userManager.getAppConfig().isUniversal()) {
                            if (groupMember.isActive) {
                                handleM0PendingUser(domain, token, groupMember)
                            } else {
                                handleM0RegisteredUser(domain, groupMember)
                            }
                        } else if (groupMember.isActive) {
                            handleM1PendingUser(domain, token, groupMember)
                        } else {
                            handleM1Member(domain, groupMember)
                        }
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        Log.d(TAG, "handleLink: errorCode=$errorCode, message=$errorMessage")
                        this@OrgJoinLinkHandler.callback.hideProgress()
                        // Error 2071 opens the chat page with the viewToken, or an empty string if
                        // it is missing; every other code asks the callback to open the domain.
                        if (errorCode == 2071) {
                            MoxoSchemeActivity.showChatPage(domain!!, viewToken ?: "")
                            this@OrgJoinLinkHandler.callback.onComplete()
                        } else {
                            this@OrgJoinLinkHandler.callback.onOpenDomain()
                        }
                    }
                }
            // domain!! throws if the link has no host.
            userManager.retrieveGroup(domain!!, false, object : ResultCallback2<GroupObject> {
                override fun onResult(response: GroupObject) {
                    Log.d(TAG, "retrieveMockGroup() onCompleted")
                    // The group is stored before token validation, so the handlers reached from
                    // its result can read loginOptions and groupTags.
                    this@OrgJoinLinkHandler.groupObject = response
                    checkTokenValid(mUri, callback)
                }

                // If the group cannot be retrieved, the token is never decoded and the flow fails.
                override fun onError(errorCode: Int, errorMessage: String) {
                    Log.e(
                        TAG, "retrieveMockGroup() onError, errorCode={}, message={}",
                        errorCode, errorMessage
                    )
                    this@OrgJoinLinkHandler.callback.hideProgress()
                    this@OrgJoinLinkHandler.callback.onFailed()
                }
            })
        } else if ("login" == action) {
            // Log in with SSO access token url
            val login = mUri.getQueryParameter("access_token")
            // Login data uses the link host as the domain and the duplicated token as the SSO
            // URL. An empty result or an error falls back to the raw access token, so automatic
            // login is always attempted.
            val data = LoginData(300)
            // The link host serves both as the login domain and as the host for token duplication.
            data.domain = mUri.host
            loginHelper.duplicateUserTokenByAccessToken2(
                mUri.host,
                login,
                object :
                    ResultCallback2<String?> {
                    override fun onResult(response: String?) {
                        if (TextUtils.isEmpty(response)) {
                            Log.w(TAG, "duplicateUserToken onError, response is null")
                            data.ssoUrl = login
                        } else {
                            data.ssoUrl = response
                        }
                        callback.automaticLogin(data)
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        Log.w(
                            TAG,
                            "duplicateUserToken onError, errorCode=$errorCode, message=$errorMessage"
                        )
                        data.ssoUrl = login
                        callback.automaticLogin(data)
                    }
                })
        }
    }

    /**
     * The handler reports itself available exactly when isSupportedLink accepts its link.
     */
    override fun isAvailable(): Boolean = isSupportedLink(mUri)

    init {
        // Assigned here because loginHelper is declared without an initializer; this runs during
        // construction, before handleGroup can use it.
        loginHelper = LoginInteractorImpl()
    }
}
