/*
 * Routes a view deep link to a binder, one of its flow objects or a transaction, choosing the
 * route from the account state. handleGroup is the entry point. It looks up the group for the
 * link's host, optionally reads the binder member behind a viewToken and the domain's SSO options,
 * then hands off to process. process picks an SSO invitation path, an SSO link path, a plain
 * invitation path, or doHandleLink. Every path branches on whether the app is in multi-account
 * mode (DeviceHelper.isMultiAccountMode), whether the client is linked, and whether a stored
 * account matches the domain. The result is a direct open, an account switch or logout followed by
 * a replay of the same link, a login screen, or an anonymous workspace open with a stored SAML
 * login URI. Callback APIs are wrapped as suspend functions run in lifecycleScope, and progress
 * and outcomes go to mCallback.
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
import app.image.Action
import app.image.ActionQueue
import app.image.AppManager
import app.image.ConnectionStatusHelper
import app.image.UniqueAction
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.collab.MepCoreManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.events3.Callback as EventCallback
import app.core.InteractorFactory
import interactor.BinderFlowInteractor
import interactor.BinderFlowInteractorImpl
import app.binder.ResultCallback2
import app.binder.MyProfileInteractorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.model.AccountEntity
import app.model.Activity2
import app.model.Board as BinderObject
import app.model.BizGroupMember
import app.model.BoardUserGroup
import app.model.EntityBase
import app.model.GroupObject
import app.model.OrgConfig
import app.model.SsoOption
import app.model.UserBinder
import app.activity.ActivityProvider
import app.task.DeviceHelper
import app.task.PendingTask
import app.task.SchemeHandler
import app.process.TransactionProcessor
import app.common.MeetUiUtil
import app.workspace.BaseWorkspaceActivity
import app.workspace.MagicLinkUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * uri is handed to SchemeHandler. lifecycleScope hosts every coroutine this handler launches, so
 * cancelling that scope cancels any pending lookups. mCallback receives progress toggles and the
 * final outcome (onComplete, onFailed, onOpenDomain, openBinderFlow or automaticLogin).
 */
class BinderLinkHandler(
    uri: Uri,
    private val lifecycleScope: CoroutineScope,
    private val mCallback: HandlerCallback
) : SchemeHandler(uri) {
    /**
     * Every branch reads its query parameters (id, object_type, object_seq, transaction_id, token,
     * viewToken, action) from this one URI. The same URI is handed back to the deep-link handler
     * or login screens so the link can be handled again after an account change.
     */
    private val mUri: Uri get() = uri // the link being handled (SchemeHandler.uri)
    companion object {
        private val TAG = "BinderLinkHandler"

        /**
         * Bridges the interactor's callback to a continuation: a result resumes with the group and
         * an error resumes with null, so the suspended caller never waits forever. A continuation
         * from suspendCoroutine may be resumed only once; a second resume throws
         * IllegalStateException.
         */
        private class GroupObjectCallback(
            private val cont: Continuation<GroupObject?>
        ) :
            ResultCallback2<GroupObject> {
            override fun onResult(result: GroupObject?) {
                cont.resume(result)
            }

            override fun onError(errorCode: Int, message: String?) {
                // resume with null rather than throwing
                cont.resume(null)
            }
        }

        /**
         * Suspends until retrieveGroupByDomain answers. A null return covers both a failed lookup
         * and no group, and handleGroup turns it into onOpenDomain.
         */
        suspend fun getGroupObject(domain: String): GroupObject? {
            return suspendCoroutine { cont ->
                val userManager = MepCoreManager.getInstance().userManager
                userManager.retrieveGroupByDomain(domain, GroupObjectCallback(cont))
            }
        }
    }

    /**
     * Asks the user to give up the given account (the dialog is labelled with its
     * activeBadgeNumber). On the positive button, multi-account mode logs that account out and
     * single-account mode unlinks the client. After success, the same mUri is passed back to the
     * deep-link handler so the link is processed again under the new login state. Any other button
     * reports onComplete, and a logout or unlink error reports onFailed.
     */
    private fun confirmSwitchAccount(
        account: AccountEntity, invitationToken: String
    ) {
        MoxoSchemeActivity.showConfirmDialog(
            account.activeBadgeNumber
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // logoutAccount2 reports one of three outcomes (switched to another account,
                // another account deleted, no account left), and each one replays the link.
                if (DeviceHelper.isMultiAccountMode()) {
                    AccountManager.getInstance()
                        .logoutAccount2(account, null, object : AccountManager.AccountSwitchListener {
                            override fun onLoggedOut(
                                oldAccount: AccountEntity, newAccount: AccountEntity
                            ) {
                                Log.d(TAG, "M0 account switched, auto-login to handle...")
                                // The replay is queued as an Action whose run receives a nullable
                                // Activity, and that activity is passed to onDeepLink unchanged.
                                ActionQueue.getInstance().enqueue(object : Action() {
                                    override fun run(activity: Activity?) {
                                        MEPClientInternal.getDeepLinkHandler()
                                            ?.onDeepLink(activity, mUri)
                                    }
                                })
                                // Of the three logout outcomes, only this one clears the pending
                                // dismiss.
                                DeviceHelper.setPendingDismiss(null)
                            }

                            override fun onOtherAccountDeleted(account: AccountEntity) {
                                Log.d(TAG, "M0 account deleted, auto-login to handle...")
                                // Unlike the other two outcomes, this one replays at once on the
                                // current top activity instead of queueing, and skips the replay
                                // when there is no top activity.
                                val topActivity = AppManager.getInstance().topActivity
                                if (topActivity != null) {
                                    MEPClientInternal.getDeepLinkHandler()
                                        ?.onDeepLink(topActivity, mUri)
                                }
                            }

                            override fun onNoAccountLeft(account: AccountEntity) {
                                Log.d(TAG, "M0 account logout, auto-login to handle...")
                                ActionQueue.getInstance().enqueue(object : Action() {
                                    override fun run(activity: Activity?) {
                                        MEPClientInternal.getDeepLinkHandler()
                                            ?.onDeepLink(activity, mUri)
                                    }
                                })
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                Log.d(TAG, "M0 logout account failed, code=$errorCode, msg=$message")
                                mCallback.onFailed()
                            }
                        })
                } else {
                    // In single-account mode the client is unlinked instead, and on success the
                    // link replay is queued the same way.
                    MEPClient.unlink(object : EventCallback<Void?> {
                        override fun onSuccess(result: Void?) {
                            Log.d(TAG, "M1 account unlinked, auto-login to handle...")
                            ActionQueue.getInstance().enqueue(object : Action() {
                                override fun run(activity: Activity?) {
                                    MEPClientInternal.getDeepLinkHandler()
                                        ?.onDeepLink(activity, mUri)
                                }
                            })
                        }

                        override fun onError(errorCode: Int, errorMsg: String) {
                            Log.d(TAG, "M1 unlink account failed, code=$errorCode, msg=$errorMsg")
                            mCallback.onFailed()
                        }
                    })
                }
            } else {
                Log.d(TAG, "user cancelled switching!")
                mCallback.onComplete()
            }
        }
    }

    /**
     * Hands an automatic login to mCallback. The link's host is stored in LoginData's email field
     * and the invitation token in its verification code. The PendingTask carries mUri so the link
     * can be handled after login, and showSwitching is true. This class makes no further mCallback
     * call on this path.
     */
    private fun autoLoginAndHandle(invitationToken: String) {
        Log.d(TAG, "autoLogin2HandleMagicLink")
        val loginData = LoginData(700)
        loginData.email = mUri.host
        loginData.verificationCode = invitationToken
        mCallback.automaticLogin(loginData, PendingTask(100, mUri), true)
    }

    /**
     * Used when the invitation belongs to a stored account that isn't in front; it needs a current
     * activity and reports onFailed without one. Primary leads to an account choice, where only
     * the neutral button triggers auto-login. Secondary checks the session timeout, then asks for
     * switch confirmation, where only the positive button triggers auto-login. Both report
     * onComplete whatever was chosen. onDismiss queues a replay of the link and clears the pending
     * dismiss without reporting completion, and onError reports onFailed.
     */
    private fun showMagicLinkDialog(
        binder: AccountEntity, invitationToken: String
    ) {
        val topActivity = ActivityProvider.getInstance().activity ?: run {
            mCallback.onFailed()
            return
        }
        DeviceHelper.showAccountDialog(
            topActivity, binder, object : DeviceHelper.AccountDialogCallback {
                override fun onPrimary() {
                    DeviceHelper.showAccountChoice(
                        binder
                    ) { _: DialogInterface, which: Int ->
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            autoLoginAndHandle(invitationToken)
                        }
                        mCallback.onComplete()
                    }
                }

                override fun onSecondary() {
                    MeetUiUtil.checkSessionTimeout()
                    DeviceHelper.showSwitchConfirmation(
                        binder
                    ) { _: DialogInterface, which: Int ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            autoLoginAndHandle(invitationToken)
                        }
                        mCallback.onComplete()
                    }
                }

                override fun onCancel() {
                    mCallback.onComplete()
                }

                override fun onDismiss() {
                    ActionQueue.getInstance().enqueue(object : Action() {
                        override fun run(activity: Activity?) {
                            MEPClientInternal.getDeepLinkHandler()?.onDeepLink(activity, mUri)
                        }
                    })
                    DeviceHelper.setPendingDismiss(null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    mCallback.onFailed()
                }
            })
    }

    private fun buildM0SamlLoginUri(domain: String?, orgId: String?, idpId: String?): Uri? {
        Log.d(TAG, "buildM0SAMLSSOLoginUri: ")
        if (TextUtils.isEmpty(domain)) {
            return null
        }
        val url: String
        url = if (domain!!.startsWith("http://")) {
            domain
        } else {
            "https://$domain"
        }
        val samlTargetUri = StringBuilder(MEPClientInternal.getUrlSchemeLink())
            .append(domain)
            .append("?action=login")
        val uri = Uri.parse(url)
        val uriBuilder = uri.buildUpon()
        uriBuilder.appendPath("sp")
            .appendPath("startSSO")
            .appendQueryParameter("type", "android")
            .appendQueryParameter("target", samlTargetUri.toString())
            .appendQueryParameter("idpid", idpId)
            .appendQueryParameter("orgid", orgId)
            .appendQueryParameter("backUri", mUri.toString())
        return uriBuilder.build()
    }

    /**
     * Same URL as the multi-account builder, with two differences: the target is just the scheme
     * link plus "?action=login" without the domain, and there is no empty check. A null domain
     * would throw at domain!!, and the only caller passes a non-null String.
     */
    private fun buildM1SamlLoginUri(domain: String?, orgId: String?, idpId: String?): Uri {
        Log.d(TAG, "buildM1SAMLSSOLoginUri: ")
        val samlTargetUri = StringBuilder(MEPClientInternal.getUrlSchemeLink())
            .append("?action=login")
        val url: String = if (!domain!!.startsWith("http://")) {
            "https://$domain"
        } else {
            domain
        }
        val uri = Uri.parse(url)
        val uriBuilder = uri.buildUpon()
        uriBuilder.appendPath("sp")
            .appendPath("startSSO")
            .appendQueryParameter("type", "android")
            .appendQueryParameter("target", samlTargetUri.toString())
            .appendQueryParameter("idpid", idpId)
            .appendQueryParameter("orgid", orgId)
            .appendQueryParameter("backUri", mUri.toString())
        return uriBuilder.build()
    }

    /**
     * Suspends until the token is decoded into the member it was issued for. Errors are logged and
     * give null, which both invitation handlers turn into the inbox page plus onComplete.
     */
    private suspend fun decodeInvitationToken(domain: String, invitationToken: String): BizGroupMember? =
        suspendCoroutine { cont ->
            MyProfileInteractorImpl.decodeInvitationToken(
                domain, invitationToken,
                object : ResultCallback2<BizGroupMember?> {
                    override fun onResult(result: BizGroupMember?) {
                        cont.resume(result)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.d(TAG, "decodeInvitationToken failed, code=$errorCode, msg=$message")
                        cont.resume(null)
                    }
                })
        }

    /**
     * Opens the link's target once the right account is active, checking three cases in order. A
     * non-empty type hands off to the flow-step handler without showing progress. Otherwise a
     * non-empty txId is checked against the binder: a found step navigates to the transaction and
     * completes, and a missing one reports onOpenDomain. Otherwise a non-empty binderId is fetched
     * and opened as a chat, and a missing binder reports onOpenDomain. Every error hides progress
     * and reports onFailed.
     */
    private fun directHandle(binderId: String, txId: String?, objSequence: String?, type: String?) {
        Log.i(TAG, "directHandle: binderId=$binderId, txId=$txId, objSequence=$objSequence, type=$type")

        if (!TextUtils.isEmpty(type)) {
            // handler openWorkFlowStep
            openWorkFlowStep(binderId, objSequence, type)
        } else {
            mCallback.showProgress()
            if (!TextUtils.isEmpty(txId)) {
                // TextUtils.isEmpty does not smart-cast, so this null check is what lets txId be
                // passed on as a non-null String.
                if (txId != null) {
                    TransactionProcessor.checkTransactionStep(binderId, txId, object : ResultCallback2<Boolean> {
                        override fun onResult(found: Boolean) {
                            mCallback.hideProgress()
                            if (found) {
                                MoxoSchemeActivity.navigateToTransaction(binderId, txId)
                                mCallback.onComplete()
                            } else {
                                mCallback.onOpenDomain()
                            }
                        }

                        override fun onError(errorCode: Int, message: String) {
                            mCallback.hideProgress()
                            mCallback.onFailed()
                        }
                    })
                }
            } else if (!TextUtils.isEmpty(binderId)) {
                mCallback.showProgress()

                // The binder is fetched first so that an unknown id reports onOpenDomain instead
                // of trying to open a chat that does not exist.
                val notificationInteractor = InteractorFactory.getInstance().notificationInteractor
                notificationInteractor.fetchUserBinder(binderId, object : ResultCallback2<UserBinder?> {
                    override fun onResult(result: UserBinder?) {
                        if (result == null) {
                            Log.w(TAG, "queryBinder: invalid binder!")
                            mCallback.hideProgress()
                            mCallback.onOpenDomain()
                        } else {
                            Log.i(TAG, "queryBinder: opening chat...")
                            MEPClient.openChat(binderId, 0, object : EventCallback<Void?> {
                                override fun onSuccess(result: Void?) {
                                    mCallback.hideProgress()
                                    mCallback.onComplete()
                                }

                                override fun onError(errorCode: Int, errorMsg: String?) {
                                    mCallback.hideProgress()
                                    mCallback.onFailed()
                                }
                            })
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        mCallback.hideProgress()
                        mCallback.onFailed()
                    }
                })
            }
        }
    }

    /**
     * Used when the invitation belongs to the current account. It returns at once if the link has
     * no id. Otherwise it suspends until openChat reports back, whether it succeeded or not. With
     * both object_type and object_seq present, it queues loading of the flow object and returns
     * without onComplete, so the result reaches mCallback only through openBinderFlow, and a
     * failed lookup reports nothing. Without them it reports onComplete.
     */
    private suspend fun directHandleMagicLink() {
        Log.d(TAG, "directHandleMagicLink...")

        val id = mUri.getQueryParameter("id") ?: return

        Log.d(TAG, "openChat...")
        openChat(id)

        val objectType = mUri.getQueryParameter("object_type")
        val objectSeq = mUri.getQueryParameter("object_seq")

        if (objectType != null && objectSeq != null) {
            addEvent2Chat {
                // Waits 500 ms after the chat or workspace screen starts before loading the flow,
                // giving the screen time to settle. A non-numeric objectSeq stops here without
                // loading the flow.
                delay(500)
                val sequence = objectSeq.toLongOrNull() ?: return@addEvent2Chat
                // The interactor is built for the binder id from the link. The entity lookup runs
                // first and the flow lookup takes that entity, and a null from either ends the
                // block with nothing reported.
                val interactor = BinderFlowInteractorImpl(BinderObject(id))
                val entity = interactor.loadEntity(objectType, sequence) ?: return@addEvent2Chat
                val binderFlow = interactor.loadBinderFlow(entity) ?: return@addEvent2Chat
                mCallback.openBinderFlow(binderFlow)
            }
            return
        }

        mCallback.onComplete()
    }

    /**
     * Resumes with Unit on success and on error alike, so directHandleMagicLink goes on in both
     * cases and cannot tell them apart.
     */
    private suspend fun openChat(binderId: String) = suspendCoroutine<Unit> { cont ->
        MEPClient.openChat(binderId, 0L, object : EventCallback<Void?> {
            override fun onSuccess(result: Void?) {
                cont.resume(Unit)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                cont.resume(Unit)
            }
        })
    }

    /**
     * Suspending wrapper over queryEntity, limited to this class; an error becomes null, the same
     * as an entity that was not found.
     */
    private suspend fun BinderFlowInteractor.loadEntity(type: String, sequence: Long): EntityBase? =
        suspendCoroutine { cont ->
            queryEntity(type, sequence, object : ResultCallback2<EntityBase?> {
                override fun onResult(result: EntityBase?) {
                    cont.resume(result)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cont.resume(null)
                }
            })
        }

    /**
     * Suspending wrapper over queryBinderFlow, where an error becomes null, the same as a missing
     * flow.
     */
    private suspend fun BinderFlowInteractor.loadBinderFlow(entity: EntityBase): Activity2? =
        suspendCoroutine { cont ->
            queryBinderFlow(entity, object : ResultCallback2<Activity2?> {
                override fun onResult(result: Activity2?) {
                    cont.resume(result)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cont.resume(null)
                }
            })
        }

    /**
     * Handles a link without magic-link or SSO handling. With no view token it checks the mode: in
     * multi-account mode, no stored account means login, the current domain opens directly, and
     * another domain offers an account switch; in single-account mode, a linked client opens
     * directly and an unlinked one goes to login. With a view token, binderMember must exist and
     * be enabled. Its email and phone prefill login, and a different user behind the link triggers
     * a logout confirmation. isAvailable returns false for links without an id, and an absent id
     * would throw at each id!!.
     */
    private fun doHandleLink(
        orgConfig: OrgConfig?, binderMember: BoardUserGroup?, viewToken: String?, uri: Uri
    ) {
        val domain = uri.host
        val id = uri.getQueryParameter("id")
        val objectType = uri.getQueryParameter("object_type")
        val objectSeq = uri.getQueryParameter("object_seq")
        val txId = uri.getQueryParameter("transaction_id")

        // Matches the link's host against stored accounts by domain or alias. The null check on
        // this result picks between login and the open or switch paths.
        val account = AccountManager.getInstance().findAccountByDomainOrAlias(domain)
        if (viewToken.isNullOrEmpty()) {
            if (DeviceHelper.isMultiAccountMode()) {
                if (account == null) {
                    verifyAndLogin(domain, orgConfig, uri, null, null)
                } else {
                    if (DeviceHelper.isCurrentDomain(domain!!)) {
                        directHandle(id!!, txId, objectSeq, objectType)
                    } else {// Switch account
                        switchAccountThenHandle(account, orgConfig)
                    }
                }
            } else {
                if (MEPClient.isLinked()) {
                    directHandle(id!!, txId, objectSeq, objectType)
                } else {
                    verifyAndLogin(domain, orgConfig, uri, null, null)
                }
            }
        } else {
            Log.i(TAG, "doHandleLink: view token is not empty")
            // A disabled or missing member fails the link. A member awaiting approval is logged
            // and the flow ends there.
            if (binderMember == null || binderMember.isDisabled) {
                Log.w(TAG, "Binder member is null or disabled")
                mCallback.onFailed()
            } else if (binderMember.isAwaitingApproval) {
                Log.i(TAG, "Binder member is pending")
                mCallback.onComplete()
            } else if (DeviceHelper.isMultiAccountMode()) {
                if (account == null) {
                    verifyAndLogin(domain, orgConfig, uri, binderMember.email, binderMember.phoneNumber)
                } else {
                    if (binderMember.userId.equals(account.getUserId())) {
                        Log.i(TAG, "doHandleLink: account exists")
                        if (DeviceHelper.isCurrentDomain(domain)) {
                            directHandle(id!!, txId, objectSeq, objectType)
                        } else {
                            switchAccountThenHandle(account, orgConfig)
                        }
                    } else {
                        Log.i(TAG, "doHandleLink: show logout dialog")
                        // The stored account for this domain belongs to someone else. The positive
                        // button logs it out and sends the user to add-account or login for the
                        // member. onComplete is reported as soon as the dialog closes, before the
                        // logout finishes.
                        MoxoSchemeActivity.showConfirmDialog(
                            account.activeBadgeNumber
                        ) { _: DialogInterface?, which: Int ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                switchAccountAndHandle(
                                    account, domain!!,
                                    orgConfig, binderMember.email, binderMember.phoneNumber
                                )
                            }
                            mCallback.onComplete()
                        }
                    }
                }
            } else {
                if (MEPClient.isLinked()) {
                    // In single-account mode there is no stored account to compare, so isMyself
                    // decides between opening directly and offering to unlink.
                    if (binderMember.isMyself) {
                        directHandle(id!!, txId, objectSeq, objectType)
                    } else {
                        Log.i(TAG, "doHandleLink: show logout dialog")
                        val email = binderMember.email
                        val phone = binderMember.phoneNumber
                        // This lookup uses the domain only, not aliases, so the dialog label may
                        // be null when no account matches.
                        val foundAccount = AccountManager.getInstance()
                            .findAccountByDomain(domain)
                        val name = foundAccount?.activeBadgeNumber
                        MoxoSchemeActivity.showConfirmDialog(name) { _: DialogInterface?, which: Int ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // onComplete below is reported when the dialog closes, so
                                // unlinkAndHandle reports nothing on success.
                                unlinkAndHandle(domain, orgConfig, uri, email, phone)
                            }
                            mCallback.onComplete()
                        }
                    }
                } else {
                    verifyAndLogin(domain, orgConfig, uri, binderMember.email, binderMember.phoneNumber)
                }
            }
        }
    }

    /**
     * Logs the given account out, then sends the user to sign in as the link's member with the
     * original link as the return target. If other accounts remain, add-account is opened; if none
     * is left, the plain login screen is opened. Success reports onComplete after navigating, and
     * a logout error reports onFailed.
     */
    private fun switchAccountAndHandle(
        account: AccountEntity,
        domain: String,
        orgConfig: OrgConfig?,
        email: String?,
        phone: String?
    ) {
        AccountManager.getInstance()
            .logoutAccount2(account, null, object : AccountManager.AccountSwitchListener {
                override fun onLoggedOut(oldAccount: AccountEntity, newAccount: AccountEntity) {
                    MoxoSchemeActivity.navigateToAddAccount(domain, orgConfig, email, phone, false, mUri)
                    mCallback.onComplete()
                }

                override fun onOtherAccountDeleted(account: AccountEntity) {
                    MoxoSchemeActivity.navigateToAddAccount(domain, orgConfig, email, phone, false, mUri)
                    mCallback.onComplete()
                }

                override fun onNoAccountLeft(account: AccountEntity) {
                    MoxoSchemeActivity.navigateToLogin(domain, orgConfig, mUri, email, phone)
                    mCallback.onComplete()
                }

                override fun onError(errorCode: Int, msg: String?) {
                    mCallback.onFailed()
                }
            })
    }

    /**
     * Unlinks the single-account client, then opens login for the domain with the member's email
     * and phone and the link to return to. domain!! throws if the link had no host.
     */
    private fun unlinkAndHandle(
        domain: String?,
        orgConfig: OrgConfig?,
        uri: Uri,
        email: String?,
        phone: String?
    ) {
        MEPClient.unlink(object : EventCallback<Void?> {
            override fun onSuccess(result: Void?) {
                MoxoSchemeActivity.navigateToLogin(domain!!, orgConfig, uri, email, phone)
            }

            // Unlink errors are reported as a failure.
            override fun onError(errorCode: Int, errorMsg: String) {
                mCallback.onFailed()
            }
        })
    }

    /**
     * Opens add-account when multi-account mode already has a linked client, so the new sign-in is
     * added next to it; otherwise it opens the plain login screen. onComplete is reported right
     * after navigating, not after the sign-in finishes.
     */
    private fun verifyAndLogin(
        domain: String?, orgConfig: OrgConfig?, uri: Uri,
        email: String?, phone: String?
    ) {
        Log.d(TAG, "login2Handle: ")
        if (DeviceHelper.isMultiAccountMode() && MEPClient.isLinked()) {
            MoxoSchemeActivity.navigateToAddAccount(domain, orgConfig, email, phone, false, uri)
        } else {
            MoxoSchemeActivity.navigateToLogin(domain, orgConfig, uri, email, phone)
        }

        mCallback.onComplete()
    }

    /**
     * Offers to bring forward a stored account that is not current. It follows the same dialog
     * flow as showMagicLinkDialog, but an accepted choice reopens mUri through openUriInActivity
     * with the group's org config instead of auto-login. It needs a current activity and reports
     * onFailed without one.
     */
    private fun switchAccountThenHandle(account: AccountEntity, orgConfig: OrgConfig?) {
        Log.i(TAG, "switchAccount2Handle: ")
        val topActivity = ActivityProvider.getInstance().activity ?: run {
            mCallback.onFailed()
            return
        }
        DeviceHelper.showAccountDialog(
            topActivity, account, object : DeviceHelper.AccountDialogCallback {
                override fun onPrimary() {
                    DeviceHelper.showAccountChoice(
                        account
                    ) { _: DialogInterface, which: Int ->
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            MoxoSchemeActivity.openUriInActivity(mUri, orgConfig, true)
                        }
                        mCallback.onComplete()
                    }
                }

                override fun onSecondary() {
                    MeetUiUtil.checkSessionTimeout()
                    DeviceHelper.showSwitchConfirmation(
                        account
                    ) { _: DialogInterface, which: Int ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MoxoSchemeActivity.openUriInActivity(mUri, orgConfig, true)
                        }
                        mCallback.onComplete()
                    }
                }

                override fun onCancel() {
                    mCallback.onComplete()
                }

                override fun onDismiss() {
                    ActionQueue.getInstance().enqueue(object : Action() {
                        override fun run(activity: Activity?) {
                            MEPClientInternal.getDeepLinkHandler()?.onDeepLink(activity, mUri)
                        }
                    })
                    DeviceHelper.setPendingDismiss(null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    mCallback.onFailed()
                }
            })
    }

    /**
     * Takes the same account decisions as the no-view-token branch of doHandleLink. Wherever that
     * branch would send the user to login, this one goes to directHandleForSso so the workspace
     * opens anonymously with an SSO login URI. When process calls it, invitationToken is empty.
     */
    private fun handleLinkForSso(
        groupObject: GroupObject, binderMember: BoardUserGroup?,
        invitationToken: String?, ssoOption: SsoOption
    ) {
        Log.d(TAG, "handleLinkForSSO: uri={}", mUri)
        val domain = mUri.host
        val id = mUri.getQueryParameter("id")
        val objectType = mUri.getQueryParameter("object_type")
        val objectSeq = mUri.getQueryParameter("object_seq")
        val txId = mUri.getQueryParameter("transaction_id")

        val account = AccountManager.getInstance().findAccountByDomainOrAlias(domain)
        if (DeviceHelper.isMultiAccountMode()) {
            if (account == null) {
                directHandleForSso(invitationToken, domain, binderMember, groupObject, ssoOption)
            } else {
                if (DeviceHelper.isCurrentDomain(domain!!)) {
                    directHandle(id!!, txId, objectSeq, objectType)
                } else {
                    switchAccountThenHandle(account, groupObject.orgConfig)
                }
            }
        } else {
            if (MEPClient.isLinked()) {
                directHandle(id!!, txId, objectSeq, objectType)
            } else {
                directHandleForSso(invitationToken, domain, binderMember, groupObject, ssoOption)
            }
        }
    }

    /**
     * If an invitation token is present it is decoded only to get the member's ACL JSON. A failed
     * decode leaves the ACL null and the anonymous open still goes ahead.
     */
    private fun directHandleForSso(
        invitationToken: String?, domain: String?,
        binderMember: BoardUserGroup?, groupObject: GroupObject, ssoOption: SsoOption
    ) {
        lifecycleScope.launch {
            var magicLinkAcl: String? = null
            if (!TextUtils.isEmpty(invitationToken)) {
                val bizMember = decodeInvitationToken(domain!!, invitationToken!!)
                if (bizMember != null) {
                    magicLinkAcl = bizMember.aclJson
                }
            }
            handleMagicLinkForSaml(domain!!, binderMember, groupObject, magicLinkAcl, ssoOption)
        }
    }

    /**
     * Opens the workspace without signing in and attaches an SSO login URI to the chat. With no
     * top activity it reports onComplete and stops. It shows progress on the onboarding screen and
     * a switching snackbar elsewhere. It then sets up the domain for the member's user id, deletes
     * the group's tags, and waits for a connection state. On state 1 it opens the workspace with
     * the view token, passing an empty string when there is none, and cleanup runs right after
     * that call is issued.
     */
    private fun handleMagicLinkForSaml(
        domain: String, binderMember: BoardUserGroup?, groupObject: GroupObject?,
        aclAsJson: String?, ssoOption: SsoOption
    ) {
        Log.d(TAG, "handleMagicLinkForSAML: domain=$domain")

        val topActivity = AppManager.getInstance().topActivity ?: run {
            Log.w(TAG, "handleMagicLinkForSAML: no top activity!")
            mCallback.onComplete()
            return
        }

        Log.d(TAG, "handleMagicLinkForSAML: top={}", topActivity)
        if (topActivity is OnBoardingActivity) {
            mCallback.showProgress()
        } else {
            AccountManager.getInstance().showSwitchingSnackbar(topActivity)
        }
        // open magic link anonymously
        val connectionHelper = ConnectionStatusHelper()
        val viewToken = mUri.getQueryParameter("viewToken")
        MEPClientInternal.setupDomain2(domain, null, binderMember?.userId)
        MyProfileInteractorImpl.getInstance().deleteTag(groupObject?.groupTags)
        connectionHelper.registerConnectionStatusCallback(object : ResultCallback2<Int?> {
            override fun onResult(state: Int?) {
                Log.d(TAG, "handleMagicLinkForSAML: connection state = $state")
                // Only state 1 goes on. Any other state is logged and nothing else happens,
                // including no cleanup.
                if (state != null && state == 1) {
                    val token = if (viewToken == null) "" else viewToken
                    MagicLinkUtils.openWorkspaceWithViewToken(domain, token,
                        binderMember?.userId, aclAsJson,
                        { userBinder: UserBinder? ->
                            mCallback.hideProgress()

                            Log.d(
                                TAG,
                                "openWorkspaceWithViewToken: success. userBinder={}", userBinder
                            )

                            if (userBinder != null) {
                                // Opening the flow object waits until a chat or workspace screen
                                // can start this action, then 500 ms more, and it is skipped
                                // unless both object_type and object_seq are present.
                                ActionQueue.getInstance().enqueue(object : UniqueAction() {
                                    override fun canStart(activity: Activity): Boolean =
                                        activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity

                                    override fun run(activity: Activity) {
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            val objectType = mUri.getQueryParameter("object_type")
                                            val objectSeq = mUri.getQueryParameter("object_seq")
                                            if (!TextUtils.isEmpty(objectSeq) && !TextUtils.isEmpty(objectType)) {
                                                MagicLinkUtils.openActionDetails(
                                                    activity, userBinder, objectType!!, objectSeq!!
                                                )
                                            }
                                        }, 500L)
                                    }
                                })

                                // The IdP follows the member's sign-up channel, with phone checked
                                // first. A phone sign-up gets internalIdpId, an email sign-up gets
                                // clientIdpId, and otherwise null is used, which is passed on as
                                // "".
                                val idpId = if (binderMember != null && binderMember.isPhoneSignUp) {
                                    ssoOption.internalIdpId
                                } else if (binderMember != null && binderMember.isEmailSignUp) {
                                    ssoOption.clientIdpId
                                } else {
                                    null
                                }
                                // The multi-account builder returns null only for an empty domain;
                                // the single-account builder always returns a URI.
                                val loginUri = if (DeviceHelper.isMultiAccountMode()) {
                                    buildM0SamlLoginUri(domain, groupObject?.orgId, idpId ?: "")
                                } else {
                                    buildM1SamlLoginUri(domain, groupObject?.orgId, idpId ?: "")
                                }
                                // The login URI is stored under the binder id and also sent to the
                                // chat screen in its extras under "login_uri".
                                MagicLinkUtils.storeLoginUri(userBinder.binderId, loginUri)

                                // Show chat as top activity immediately
                                val bundle = bundleOf("login_uri" to loginUri)
                                val intent =
                                    OpenChat.ChatActivity.createIntent(
                                        topActivity, userBinder,
                                        null, bundle
                                    )
                                OpenChat.ChatActivity.startActivity(topActivity, intent)

                                // Reload top activity later
                                Handler(Looper.getMainLooper())
                                    .post { ActivityCompat.recreate(topActivity) }

                                mCallback.onComplete()
                            } else {
                                mCallback.onFailed()
                            }
                        },
                        { errorCode: Int, message: String? ->
                            Log.d(TAG, "openWorkspaceWithViewToken: errorCode=$errorCode, message=$message")
                            mCallback.hideProgress()
                            mCallback.onFailed()
                        })
                    connectionHelper.cleanup()
                }
            }

            // A connection error cleans up the status callback before reporting failure, the same
            // as after state 1.
            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "openWorkspace: errorCode=$errorCode, message=$message")
                connectionHelper.cleanup()
                mCallback.hideProgress()
                mCallback.onFailed()
            }
        })
    }

    /**
     * On this path nothing is reported to mCallback here; FlowObjectDetailHandler is given
     * mCallback along with the binder id, sequence and type.
     */
    private fun openWorkFlowStep(binderId: String, objSequence: String?, type: String?) {
        Log.i(TAG, "handlerOpenWorkFlowStep: ")
        FlowObjectDetailHandler(binderId, mCallback = mCallback).load(objSequence, type)
    }

    /**
     * True when the member's sign-up channel is enabled for the group (&& binds tighter than ||).
     * Example: a phone sign-up member in a group with phone-number sign-up enabled and the magic
     * link disabled gives true; the same member in a group with only the magic link enabled gives
     * false.
     */
    private fun isMagicLinkEnabled(binderMember: BoardUserGroup, groupObject: GroupObject): Boolean {
        return binderMember.isPhoneSignUp && groupObject.isPhoneNumberSignUpEnabled ||
                binderMember.isEmailSignUp && groupObject.isMagicLinkEnabled
    }

    /**
     * Queues work that can start only on a chat or workspace activity. run launches the block in
     * lifecycleScope, so the block can suspend (delay, lookups) without blocking the queue's call.
     */
    private fun addEvent2Chat(callback: suspend (Activity) -> Unit) {
        ActionQueue.getInstance().enqueue(object : UniqueAction() {
            override fun canStart(activity: Activity): Boolean =
                activity is OpenChat.ChatActivity || activity is BaseWorkspaceActivity

            override fun run(activity: Activity) {
                lifecycleScope.launch { callback(activity) }
            }
        })
    }

    /**
     * Entry point. It shows progress, then suspends on the group lookup for the link's host, and a
     * missing group reports onOpenDomain. Without a viewToken it goes straight to doHandleLink
     * with no member. With one, it reads the member behind the token, then fetches the domain's
     * SSO options, and both answers go to process. domain is taken with !!, so a link without a
     * host throws before the coroutine starts.
     */
    override fun handleGroup(groupObject: GroupObject) {
        Log.d(TAG, "handleLink...")
        val domain = mUri.host!!
        val invitationToken = mUri.getQueryParameter("token")
        val viewToken = mUri.getQueryParameter("viewToken")

        lifecycleScope.launch {
            mCallback.showProgress()

            val go = getGroupObject(domain)
            if (go == null) {
                mCallback.hideProgress()
                mCallback.onOpenDomain()
                return@launch
            }

            if (viewToken == null) {
                mCallback.hideProgress()
                val orgConfig = go.orgConfig
                doHandleLink(orgConfig, null, null, mUri)
                return@launch
            }

            InteractorFactory.getInstance().termsInteractor.readBoardMemberByAccessToken(
                domain, viewToken, object : ResultCallback2<BoardUserGroup?> {
                    override fun onResult(binderMember: BoardUserGroup?) {
                        Log.d(TAG, "readBoardMemberByAccessToken() onCompleted")
                        mCallback.hideProgress()

                        // Progress is hidden before the SSO fetch, so that request runs without a
                        // progress indicator.
                        val interactor = InteractorFactory.getInstance().termsInteractor
                        interactor.fetchSsoOption(domain, object : ResultCallback2<SsoOption> {
                            override fun onResult(result: SsoOption?) {
                                // The site-name state decides whether SSO applies. State 1
                                // requires a phone sign-up member, state 2 an email sign-up
                                // member, and states 3 and 4 always apply; anything else disables
                                // SSO. The real options are kept for states 1 to 4 even when
                                // ssoEnabled ends up false. Example: state 2 with a phone sign-up
                                // member gives ssoEnabled false but keeps the fetched options.
                                val state = app.onboarding.OnBoardingHelper.getSiteNameState(result)
                                val ssoEnabled: Boolean = when (state) {
                                    1 -> {
                                        binderMember != null && binderMember.isPhoneSignUp
                                    }
                                    2 -> {
                                        binderMember != null && binderMember.isEmailSignUp
                                    }
                                    3, 4 -> true
                                    else -> false
                                }
                                val ssoOption = when (state) {
                                    1, 2, 3, 4 -> result!!
                                    else -> SsoOption()
                                }
                                process(
                                    binderMember, this@BinderLinkHandler,
                                    go, invitationToken, viewToken, ssoEnabled, ssoOption
                                )
                            }

                            // If the SSO options cannot be fetched, the link is still processed,
                            // with SSO off and empty options.
                            override fun onError(errorCode: Int, message: String?) {
                                process(
                                    binderMember, this@BinderLinkHandler,
                                    go, invitationToken, viewToken, false, SsoOption()
                                )
                            }

                        })
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.i(
                            TAG,
                            "readBoardMemberByAccessToken() onError, errorCode={}, message={}",
                            errorCode, message
                        )
                        mCallback.hideProgress()
                        // Only error code 2071 opens the chat page for the domain and view token,
                        // and it reports onComplete; every other error reports onFailed.
                        if (errorCode == 2071) {
                            MoxoSchemeActivity.showChatPage(domain, viewToken)
                            mCallback.onComplete()
                        } else {
                            mCallback.onFailed()
                        }
                    }
                })
        }
    }

    /**
     * Picks the handling path; handler is always this instance. With SSO and magic link both
     * enabled, a non-empty invitation token goes to the SSO invitation handler and otherwise to
     * the SSO link handler. With only the magic link and a token, the plain invitation handler
     * runs. Everything else goes to doHandleLink. A null member keeps magicLinkEnabled false, so
     * it always reaches doHandleLink, which reports onFailed unless the view token is empty.
     */
    private fun process(
        binderMember: BoardUserGroup?, handler: BinderLinkHandler,
        groupObject: GroupObject, invitationToken: String?, viewToken: String?,
        ssoEnabled: Boolean, result: SsoOption
    ) {
        var magicLinkEnabled = false
        if (binderMember != null) {
            magicLinkEnabled = isMagicLinkEnabled(binderMember, groupObject)
        }
        Log.d(
            TAG,
            "process: ssoEnabled=$ssoEnabled, magicLinkEnabled=$magicLinkEnabled"
        )

        if (ssoEnabled && magicLinkEnabled) {
            if (!TextUtils.isEmpty(invitationToken)) {
                handler.handleInvitationTokenForSso(
                    invitationToken!!, groupObject,
                    binderMember, result
                )
            } else {
                handler.handleLinkForSso(
                    groupObject, binderMember,
                    invitationToken, result
                )
            }
        } else if (invitationToken != null && magicLinkEnabled) {
            handler.handleInvitationToken(invitationToken)
        } else {
            val orgConfig = groupObject.orgConfig
            doHandleLink(orgConfig, binderMember, viewToken, mUri)
        }
    }

    /**
     * Decodes the invitation and routes by whose it is. If it cannot be decoded, the inbox page
     * opens and onComplete is reported. The current user's own invitation opens directly. In
     * multi-account mode, no stored account leads to auto-login, the same user in the background
     * gets the account dialog, and a different user gets a switch confirmation. In single-account
     * mode, a linked client gets a switch confirmation and an unlinked one auto-logs in.
     */
    private fun handleInvitationToken(invitationToken: String): Job =
        lifecycleScope.launch {
            val domain = mUri.host!!

            mCallback.showProgress()

            val bizMember = decodeInvitationToken(domain, invitationToken)
            if (bizMember == null) {
                MoxoSchemeActivity.showInboxPage()
                mCallback.onComplete()
                return@launch
            }

            val account = AccountManager.getInstance().findAccountByDomain(domain)
            mCallback.hideProgress()
            if (bizMember.isMyself) {
                // Already foreground, directly handle...
                Log.d(TAG, "foreground account, directly handle...")
                directHandleMagicLink()
            } else {
                if (DeviceHelper.isMultiAccountMode()) {
                    if (account == null) {
                        Log.d(TAG, "M0 not logged-in, auto-login to handle...")
                        autoLoginAndHandle(invitationToken)
                    } else if (bizMember.userId == account.getUserId()) {
                        Log.d(
                            TAG,
                            "M0 background account, auto-switch to handle..."
                        )
                        showMagicLinkDialog(account, invitationToken)
                    } else {
                        Log.d(
                            TAG,
                            "M0 different account, show switching confirmation..."
                        )
                        confirmSwitchAccount(account, invitationToken)
                    }
                } else {
                    if (MEPClient.isLinked()) {
                        Log.d(TAG, "M1 different account, show switching confirmation...")
                        confirmSwitchAccount(account, invitationToken)
                    } else {
                        Log.d(TAG, "M1 not logged-in, auto-login to handle...")
                        autoLoginAndHandle(invitationToken)
                    }
                }
            }
        }

    /**
     * Follows the same decision tree as handleInvitationToken. The difference is the not-logged-in
     * cases in both modes: they open the workspace anonymously with the decoded member's ACL and
     * an SSO login URI instead of auto-login.
     */
    private fun handleInvitationTokenForSso(
        invitationToken: String, groupObject: GroupObject,
        binderMember: BoardUserGroup?, ssoOption: SsoOption
    ): Job =
        lifecycleScope.launch {
            val domain = mUri.host!!
            mCallback.showProgress()

            val bizMember = decodeInvitationToken(domain, invitationToken)
            if (bizMember == null) {
                MoxoSchemeActivity.showInboxPage()
                mCallback.onComplete()
                return@launch
            }

            val account = AccountManager.getInstance().findAccountByDomain(domain)
            mCallback.hideProgress()

            if (bizMember.isMyself) {
                // Already foreground, directly handle...
                Log.d(TAG, "handleInvitationTokenForSSO: foreground account, directly handle...")
                directHandleMagicLink()
            } else {
                if (DeviceHelper.isMultiAccountMode()) {
                    if (account == null) {
                        Log.d(
                            TAG,
                            "handleInvitationTokenForSSO: M0 not logged-in, open magic link anonymously..."
                        )
                        openMagicLinkAnonymously(
                            domain, binderMember, bizMember,
                            groupObject, ssoOption
                        )
                    } else if (bizMember.userId == account.getUserId()) {
                        Log.d(
                            TAG,
                            "handleInvitationTokenForSSO: M0 background account, auto-switch to handle..."
                        )
                        showMagicLinkDialog(account, invitationToken)
                    } else {
                        Log.d(
                            TAG,
                            "handleInvitationTokenForSSO: M0 different account, " +
                                    "show switching confirmation..."
                        )
                        confirmSwitchAccount(account, invitationToken)
                    }
                } else {
                    if (MEPClient.isLinked()) {
                        Log.d(
                            TAG,
                            "handleInvitationTokenForSSO: M1 different account, show switching confirmation..."
                        )
                        confirmSwitchAccount(account, invitationToken)
                    } else {
                        Log.d(
                            TAG,
                            "handleInvitationTokenForSSO: M1 not logged-in, " +
                                    "open magic link anonymously..."
                        )
                        openMagicLinkAnonymously(
                            domain, binderMember, bizMember,
                            groupObject, ssoOption
                        )
                    }
                }
            }
        }

    /**
     * Runs the SAML path in a new coroutine on lifecycleScope with the decoded member's ACL JSON.
     * The group member and SSO options are passed through unchanged.
     */
    private fun openMagicLinkAnonymously(
        domain: String, binderMember: BoardUserGroup?,
        bizMember: BizGroupMember, groupObject: GroupObject,
        ssoOption: SsoOption
    ) {
        lifecycleScope.launch {
            handleMagicLinkForSaml(
                domain, binderMember, groupObject, bizMember.aclJson,
                ssoOption
            )
        }
    }

    /**
     * Accepts a link only if it has action=view and a non-empty id, and if an object_type also
     * comes with an object_seq. Examples: "?action=view&id=b1" passes,
     * "?action=view&id=b1&object_type=t" fails, and "?action=open&id=b1" fails. An object_seq
     * without an object_type is accepted.
     */
    override fun isAvailable(): Boolean {
        val isView = "view" == mUri.getQueryParameter("action")
        if (!isView) {
            return false
        }

        if (TextUtils.isEmpty(mUri.getQueryParameter("id"))) {
            return false
        }

        if (!TextUtils.isEmpty(mUri.getQueryParameter("object_type")) &&
            TextUtils.isEmpty(mUri.getQueryParameter("object_seq"))
        ) {
            return false
        }

        return true
    }

    /**
     * Adds two outcomes to the scheme callback. openBinderFlow receives the flow loaded after a
     * magic link opens a chat. automaticLogin receives credentials built from the link and a
     * pending task to run afterwards. Its only caller here always passes a PendingTask and
     * showSwitching true.
     */
    interface HandlerCallback : SchemeHandler.SchemeCallback {
        fun openBinderFlow(binderFlow: Activity2)

        fun automaticLogin(loginData: LoginData, pendingTask: PendingTask? = null, showSwitching: Boolean = false)
    }
}
