/*
 * Handles a join link that carries id and pwd query parameters. The pwd value is Base64-decoded,
 * and the short id is resolved through lookupShortUrl on the link's host; the binder id is then
 * read from the resolved URL. Account-switch settings, any account stored for the host, the
 * current domain and the client's link state decide the next step: join the binder and open its
 * chat, hand the link to MoxoSchemeActivity's invite flow, or ask the user to switch accounts.
 * Outcomes are reported through the SchemeCallback, and showProgress is paired with hideProgress
 * around each asynchronous call.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import app.activity.ActivityProvider
import app.binder.LoginInteractorImpl
import app.binder.ResultCallback2
import app.binder.UserBindersInteractorImpl
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.image.Action
import app.image.ActionQueue
import app.image.ErrorHandler
import app.meet.client.MEPClient
import app.meet.client.MEPClientInternal
import app.model.AccountEntity
import app.model.GroupObject
import app.task.DeviceHelper
import app.task.SchemeHandler
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.R
import com.belrazo.util.Log

class JoinSchemeHandler(uri: Uri, private val callback: SchemeHandler.SchemeCallback) : SchemeHandler(uri) {

    /**
     * The link is usable only when both id and pwd are non-empty; an empty parameter counts the
     * same as a missing one.
     */
    override fun isAvailable(): Boolean {
        val id = uri.getQueryParameter("id")
        val pwd = uri.getQueryParameter("pwd")
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(pwd)
    }

    override fun handleGroup(groupObject: GroupObject?) {
        // Missing parameters fall back to empty strings here, but isAvailable already returns
        // false for such links.
        val id = uri.getQueryParameter("id") ?: ""
        val p = uri.getQueryParameter("pwd") ?: ""
        // decode pwd
        val pwd: String
        // pwd arrives Base64-encoded and is decoded as UTF-8; if decoding throws, the error is
        // logged and the flow falls back to onOpenDomain before any progress or network call.
        try {
            pwd = String(Base64.decode(p, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "malformed param pwd", e)
            callback.onOpenDomain()
            return
        }
        callback.showProgress()
        val loginInteractor = LoginInteractorImpl()
        // The host is force-unwrapped, so a link without a host throws here before the lookup
        // starts.
        val domain = uri.host!!
        // The lookup turns the short id into a full URL; the binder id comes from that URL's own
        // id parameter, while the password is the one decoded from the original link.
        loginInteractor.lookupShortUrl(domain, id, object : ResultCallback2<String> {

            override fun onResult(result: String?) {
                callback.hideProgress()
                // A null or empty result, or a resolved URL without an id, sends the user to the
                // domain instead of joining.
                if (result != null && result.isNotEmpty()) {
                    val uri2 = Uri.parse(result)
                    val id2 = uri2.getQueryParameter("id")
                    if (!id2.isNullOrEmpty()) {
                        // With account switching on, the account is found by the original link's
                        // host, not the resolved URL's. No match opens the invite flow, a match on
                        // the current domain joins directly, and any other match prompts a switch.
                        // With switching off, joining requires a linked client.
                        if (DeviceHelper.isAccountSwitchEnabled()) {
                            val domain2 = uri.host
                            val account = AccountManager.getInstance().findAccountByDomainOrAlias(domain2)
                            if (account == null) {
                                openMoxoScheme(groupObject)
                            } else {
                                if (DeviceHelper.isCurrentDomain(domain2)) {
                                    joinGroup(id2, pwd)
                                } else {
                                    promptSwitchAccount(account, groupObject)
                                }
                            }
                        } else {
                            if (MEPClient.isLinked()) {
                                joinGroup(id2, pwd)
                            } else {
                                openMoxoScheme(groupObject)
                            }
                        }
                    } else {
                        callback.onOpenDomain() // id is illegal
                    }
                } else {
                    callback.onOpenDomain()
                }
            }

            // Any lookup failure shows the invalid-id message; errorCode and errorMessage are not
            // inspected.
            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.hideProgress()
                Log.w(TAG, "invalid id")
                callback.showMessage(null, ApplicationDelegate.getString2(R.string.invalid_id))
            }
        })
    }

    /**
     * Joins the binder with the decoded password and, on success, opens its chat before reporting
     * completion.
     */
    private fun joinGroup(id: String, pwd: String) {
        callback.showProgress()
        val userInteractor = UserBindersInteractorImpl()
        userInteractor.joinBinder(id, pwd, object : ResultCallback2<Void> {

            override fun onResult(result: Void?) {
                callback.hideProgress()
                // join finished.
                MEPClient.openChat(id, 0L, null)
                callback.onComplete()
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.hideProgress()
                // Only 120 and 404 get a message: 120 formats errorMessage into the
                // invalid-password text, 404 shows invalid id, and every other code reports
                // onFailed.
                when (errorCode) {
                    120 -> {
                        callback.showMessage(null, ApplicationDelegate.getFormattedString(
                                R.string.invalid_password, errorMessage))
                    }
                    404 -> {
                        callback.showMessage(null, ApplicationDelegate.getString2(R.string.invalid_id))
                    }
                    else -> {
                        callback.onFailed()
                    }
                }
            }
        })
    }

    /**
     * Passes the original link and the group's login options, if any, to the invite screen, then
     * reports completion at once without waiting for that screen.
     */
    private fun openMoxoScheme(groupObject: GroupObject?) {
        val domain = uri.host!!
        MoxoSchemeActivity.navigateToBinderInvite(domain, groupObject?.loginOptions, uri)
        callback.onComplete()
    }

    /**
     * Asks about switching to the matching account; every dialog outcome ends in onComplete except
     * onError, which reports onFailed.
     */
    private fun promptSwitchAccount(newUser: AccountEntity, groupObject: GroupObject?) {
        // If no activity is in the foreground, no dialog can be shown and the flow is reported
        // as failed.
        val activity = ActivityProvider.getInstance().currentActivity ?: run {
            callback.onFailed()
            return
        }
        val orgConfig = groupObject?.loginOptions
        DeviceHelper.showAccountDialog(activity, newUser, object : DeviceHelper.AccountDialogCallback {
            override fun onPrimary() {
                // The link is reopened in MoxoSchemeActivity only when the neutral button is
                // picked, but onComplete fires for any choice.
                DeviceHelper.showAccountChoice(newUser) { _, which ->
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        MoxoSchemeActivity.openUriInActivity(uri, orgConfig, true)
                    }

                    callback.onComplete()
                }
            }

            override fun onSecondary() {
                // The session timeout is checked before the switch confirmation; only the positive
                // button reopens the link.
                MeetUiUtil.checkSessionTimeout()
                DeviceHelper.showSwitchConfirmation(newUser) { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MoxoSchemeActivity.openUriInActivity(uri, orgConfig, true)
                    }

                    callback.onComplete()
                }
            }

            override fun onCancel() {
                callback.onComplete()
            }

            // The link is queued as an Action so the deep-link handler receives it along with the
            // activity the queue runs it on; if no handler is set, the action does nothing. The
            // pending dismiss is then cleared.
            override fun onDismiss() {
                callback.onComplete()
                ActionQueue.getInstance().enqueue(object : Action() {
                    public override fun run(activity: Activity) {
                        MEPClientInternal.getDeepLinkHandler()?.onDeepLink(activity, uri)
                    }
                })
                DeviceHelper.setPendingDismiss(null)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                callback.onFailed()
            }
        })
    }

    companion object {
        private val TAG = JoinSchemeHandler::class.java.simpleName
    }
}
