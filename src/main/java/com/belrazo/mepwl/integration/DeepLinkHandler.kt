/*
 * Resolves a link whose "action" query parameter is "signup" or "connect" into the matching in-app
 * flow. handleGroup is the entry point: it stores the group, checks isAvailable, and then either
 * decodes the signup token first (handleSignupToken) or goes straight to handleLink. handleLink
 * looks up the member named by "rm" and passes control to handleSignup when a decoded invitation
 * member exists, or to handleConnect otherwise. Both branch on whether MEPClient is linked, then
 * navigate to onboarding or invite screens, show a confirm dialog, or join through handleQrToken,
 * reporting results through LinkCallback.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import app.binder.BinderApi
import app.binder.BizGroupInteractorImpl
import app.binder.Callback
import app.binder.MyProfileInteractorImpl
import app.common.InviteLinkHandler
import app.meet.client.MEPClient
import app.model.BizGroupMember
import app.model.GroupObject
import app.task.SchemeHandler
import app.util.StringUtils
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

class DeepLinkHandler(uri: Uri, private val callback: LinkCallback) : SchemeHandler(uri) {
    private val mUri: Uri get() = uri // the link being handled (SchemeHandler.uri)

    /**
     * Set by handleGroup and read only for its loginOptions when navigating; if it is null, null
     * login options are passed on.
     */
    private var groupObject: GroupObject? = null

    /**
     * Adds openChat, which is called only after handleQrToken joins successfully, with the chat id
     * from the join.
     */
    interface LinkCallback : SchemeHandler.SchemeCallback {
        fun openChat(chatId: String)
    }

    companion object {
        private val TAG = DeepLinkHandler::class.java.simpleName

        /**
         * Compares the raw parameter exactly, so "?action=signup" gives true, while
         * "?action=Signup" or a missing action (null) gives false.
         */
        fun isSignupLink(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            return "signup" == action
        }
    }

    /**
     * Must run before the handle* methods, since they read groupObject. Links that fail
     * isAvailable fall back to onOpenDomain.
     */
    override fun handleGroup(groupObject: GroupObject?) {
        this.groupObject = groupObject
        if (isAvailable()) {
            val link = mUri
            if (isSignupLink(link)) {
                handleSignupToken()
            } else {
                handleLink(null as BizGroupMember?)
            }
        } else {
            callback.onOpenDomain()
        }
    }

    /**
     * Requires "rm" on both accepted paths, plus "token" for signup or "email" for connect. For
     * example, "?action=connect&rm=abc" returns false because email is missing, and any other
     * action returns false.
     */
    override fun isAvailable(): Boolean {
        val action = mUri.getQueryParameter("action")
        val rm = mUri.getQueryParameter("rm")
        val isSignup = action == "signup"
        if (isSignup) {
            val token = mUri.getQueryParameter("token")
            if (!StringUtils.isNullOrEmpty(rm) && !StringUtils.isNullOrEmpty(token)) {
                return true
            }
        } else if (action == "connect") {
            val email = mUri.getQueryParameter("email")
            if (!StringUtils.isNullOrEmpty(rm) && !StringUtils.isNullOrEmpty(email)) {
                return true
            }
        }

        return false
    }

    /**
     * The value passed in is the link's "rm" parameter. The listener's join events map onto
     * callback calls: progress on start and finish, onComplete if already a member, openChat on
     * success, and onFailed on failure.
     */
    private fun handleQrToken(qrToken: String) {
        InviteLinkHandler.joinByToken(qrToken, object : InviteLinkHandler.JoinListener {
            override fun onAlreadyMember() {
                callback.onComplete()
            }

            override fun onSuccess(chatId: String) {
                callback.openChat(chatId)
            }

            override fun onStart() {
                callback.showProgress()
            }

            override fun onFinish() {
                callback.hideProgress()
            }

            override fun onFailure(errorCode: Int) {
                callback.onFailed()
            }
        })
    }

    /**
     * When not linked, onboarding is opened with only the link's email (phone null) and the
     * handler completes at once. When linked, the link must target the signed-in user before any
     * join is attempted.
     */
    private fun handleConnect(qrMember: BizGroupMember?) {
        val rm = mUri.getQueryParameter("rm")
        val email = mUri.getQueryParameter("email")
        if (!MEPClient.isLinked()) {
            MoxoSchemeActivity.navigateToOnBoarding(mUri.host!!, groupObject?.loginOptions, email, null, rm)
            callback.onComplete()
        } else {
            val currentUser = MyProfileInteractorImpl.getInstance().currentUser
            // A plain case-sensitive string comparison. A mismatch shows a confirm dialog with the
            // badge of the account for this host (null if there is none), and onComplete runs only
            // from the dialog's listener.
            if (email != currentUser.email) {
                val acct = AccountManager.getInstance().findAccountByDomain(mUri.host)
                val badgeNumber = acct?.activeBadgeNumber
                MoxoSchemeActivity.showConfirmDialog(badgeNumber) { _, _ -> callback.onComplete() }
            } else {
                if (qrMember != null && !qrMember.isMyself) {
                    handleQrToken(rm!!)
                } else {
                    // clicked 'connect' link but for myself
                    callback.onComplete()
                }
            }
        }
    }

    /**
     * myGroupMember is the member decoded from the invitation token, and qrMember is the one
     * fetched by "rm".
     */
    private fun handleSignup(myGroupMember: BizGroupMember, qrMember: BizGroupMember) {
        val rm = mUri.getQueryParameter("rm")
        val token = mUri.getQueryParameter("token")
        if (!MEPClient.isLinked()) {
            // An active invited member goes to the invite screen with the token; otherwise
            // onboarding is prefilled with that member's email and phone.
            if (myGroupMember.isActive) {
                MoxoSchemeActivity.navigateToInvite(mUri.host!!, groupObject?.loginOptions,
                        token!!, myGroupMember, rm, null, false)
            } else {
                MoxoSchemeActivity.navigateToOnBoarding(mUri.host!!, groupObject?.loginOptions,
                        myGroupMember.email, myGroupMember.phoneNumber, rm)
            }

            callback.onComplete()
        } else {
            if (!myGroupMember.isMyself) {
                val acct = AccountManager.getInstance().findAccountByDomain(mUri.host)
                val badgeNumber = acct?.activeBadgeNumber
                MoxoSchemeActivity.showConfirmDialog(badgeNumber) { _, _ -> callback.onComplete() }
            } else {
                if (qrMember.isMyself) {
                    // clicked signup link and current user doesn't change
                    callback.onComplete()
                } else {
                    handleQrToken(rm!!)
                }
            }
        }
    }

    /**
     * Shows progress before decoding and hides it in both outcomes. A null result, a disabled
     * member or an error all end on the inbox page with onComplete, so handleLink runs only for a
     * usable member.
     */
    private fun handleSignupToken() {
        val token = mUri.getQueryParameter("token")
        callback.showProgress()
        // token is non-empty here because isAvailable required it for signup links.
        MyProfileInteractorImpl.decodeInvitationToken(mUri.host, token!!, object : Callback<BizGroupMember> {
            override fun onResult(myGroupMember: BizGroupMember?) {
                callback.hideProgress()
                if (myGroupMember == null || myGroupMember.isDisabled) {
                    MoxoSchemeActivity.showInboxPage()
                    callback.onComplete()
                } else {
                    handleLink(myGroupMember)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                callback.hideProgress()
                MoxoSchemeActivity.showInboxPage()
                callback.onComplete()
            }
        })
    }

    /**
     * A non-null member selects the signup flow, and null selects connect. A missing member, a
     * guest member or a lookup error all end in onOpenDomain.
     */
    private fun handleLink(member: BizGroupMember?) {
        callback.showProgress()
        val rm = mUri.getQueryParameter("rm")
        val interactor: BinderApi = BizGroupInteractorImpl()
        // rm is non-empty here because isAvailable already required it on both paths.
        interactor.fetchItemByKeys(mUri.host, rm!!, object : Callback<BizGroupMember> {
            override fun onResult(qrMember: BizGroupMember?) {
                callback.hideProgress()
                if (qrMember == null) {
                    callback.onOpenDomain()
                } else {
                    if (qrMember.isGuest) {
                        Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!")
                        callback.onOpenDomain()
                    } else {
                        if (member != null) {
                            handleSignup(member, qrMember)
                        } else {
                            handleConnect(qrMember)
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.i(TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", errorCode, message)
                callback.hideProgress()
                callback.onOpenDomain()
            }
        })
    }
}
