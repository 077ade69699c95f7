/*
 * Handles a scheme URI that carries a group object. In multi-org mode it looks up an account by
 * the URI host. An unknown host opens the URI or onboarding, the current domain completes at once,
 * and any other domain shows an account dialog whose choices may reopen the URI with the switch
 * flag set. Outside multi-org mode it only opens onboarding when the client is not linked.
 * Outcomes go to mCallback through onComplete or onFailed.
 */
package com.belrazo.mepwl.integration

import app.core2.ApplicationDelegate
import com.belrazo.binder.ui.util.AndroidUtils
import android.content.DialogInterface
import android.net.Uri
import app.common.MeetUiUtil
import app.meet.client.MEPClient
import app.model.GroupObject
import app.task.DeviceHelper
import app.task.SchemeHandler
import com.belrazo.mepsdk.account.AccountManager
import app.activity.ActivityProvider

class SchemeUriHandler(uri: Uri, mCallback: SchemeHandler.SchemeCallback) : SchemeHandler(uri) {
    private val mCallback: SchemeHandler.SchemeCallback = mCallback

    public override fun handleGroup(groupObject: GroupObject?) {
        if (AndroidUtils.isMultiOrgMode(ApplicationDelegate.getContext())) {
            val accountManager = AccountManager.getInstance()
            val account = accountManager.findAccountByDomainOrAlias(uri.host)
            // For an unknown host, a linked client opens the URI with the flag false, while an
            // unlinked client goes to onboarding. Both report onComplete.
            if (account == null) {
                if (MEPClient.isLinked()) {
                    MoxoSchemeActivity.openUriInActivity(uri, groupObject?.loginOptions, false)
                } else {
                    MoxoSchemeActivity.openOnBoardingWithTask(uri, groupObject?.loginOptions)
                }
                mCallback.onComplete()
                return
            }

            val domain = uri.host!!
            // Already on this domain, so nothing needs to open.
            if (DeviceHelper.isCurrentDomain(domain)) {
                mCallback.onComplete()
            } else {
                val actProvider = ActivityProvider.getInstance()
                // With no current activity the dialog can't be shown, and the method reports
                // failure through mCallback.
                val activity = actProvider.currentActivity ?: run {
                    mCallback.onFailed()
                    return
                }
                DeviceHelper.showAccountDialog(activity, account, object : DeviceHelper.AccountDialogCallback {
                    // The account choice reopens the URI only for BUTTON_NEUTRAL, but every button
                    // reports onComplete.
                    override fun onPrimary() {
                        DeviceHelper.showAccountChoice(account, DialogInterface.OnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                MoxoSchemeActivity.openUriInActivity(uri, groupObject?.loginOptions, true)
                            }
                            mCallback.onComplete()
                        })
                    }

                    // The session timeout is checked before the switch confirmation. Only
                    // BUTTON_POSITIVE reopens the URI with the flag true.
                    override fun onSecondary() {
                        MeetUiUtil.checkSessionTimeout()
                        DeviceHelper.showSwitchConfirmation(account, DialogInterface.OnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MoxoSchemeActivity.openUriInActivity(uri, groupObject?.loginOptions, true)
                            }
                            mCallback.onComplete()
                        })
                    }

                    override fun onCancel() {
                        mCallback.onComplete()
                    }

                    // Dismissal clears the pending dismiss and reports nothing to mCallback.
                    override fun onDismiss() {
                        DeviceHelper.setPendingDismiss(null)
                    }

                    // A dialog error ends the flow with onFailed.
                    override fun onError(errorCode: Int, errorMsg: String?) {
                        mCallback.onFailed()
                    }
                })
            }
        } else {
            // In single-org mode, onboarding opens only when unlinked, and the result is always
            // onComplete.
            if (!MEPClient.isLinked()) {
                MoxoSchemeActivity.openOnBoardingWithTask(uri, groupObject?.loginOptions)
            }
            mCallback.onComplete()
        }
    }

    /**
     * Always reports this handler as available.
     */
    override fun isAvailable(): Boolean {
        return true
    }
}
