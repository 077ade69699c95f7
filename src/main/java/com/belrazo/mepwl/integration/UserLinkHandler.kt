/*
 * Handles password-change links. isAvailable() requires action=changepass and a non-empty token.
 * handleGroup() sends the token to the terms interactor to decode the member it belongs to, then
 * opens either the set-password screen or the home page.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.binder.ResultCallback2 as ResultCallback
import app.core.InteractorFactory
import app.model.BizGroupMember
import app.model.GroupObject
import app.task.SchemeHandler
import com.belrazo.util.Log

class UserLinkHandler(uri: Uri, private val mCallback: SchemeHandler.SchemeCallback) : SchemeHandler(uri) {
    private val mUri: Uri get() = uri // the link being handled (SchemeHandler.uri)
    companion object {
        private const val TAG = "UserLinkHandler"
    }

    /**
     * Only action "changepass" with exact case is accepted, and the token must be present and
     * non-empty.
     */
    override fun isAvailable(): Boolean {
        val action: String? = mUri.getQueryParameter("action")
        val token: String? = mUri.getQueryParameter("token")
        return "changepass" == action && !TextUtils.isEmpty(token)
    }

    /**
     * The group argument is not used. The token!! below and the mUri.host!! further down rely on
     * processLink having already passed isAvailable() and the non-empty host check.
     */
    override fun handleGroup(groupObject: GroupObject?) {
        val token = mUri.getQueryParameter("token")

        InteractorFactory.getInstance().getTermsInteractor()
            .decodeEmailToken(mUri.host, token!!, object : ResultCallback<BizGroupMember?> {
                override fun onResult(bizGroupMember: BizGroupMember?) {
                    Log.d(TAG, "decodeEmailToken() onCompleted, bizGroupMember={}", bizGroupMember)

                    // The set-password screen opens only when a member was decoded and is not
                    // deactivated. A null member, a deactivated member or a decode error all lead
                    // to the home page instead.
                    if (bizGroupMember != null && !bizGroupMember.isDeactivated()) {
                        MoxoSchemeActivity.navigateToSetPassword(mUri.host!!, token)
                    } else {
                        MoxoSchemeActivity.showHomePage()
                    }
                    // onComplete is called on both the result and the error path, so the caller
                    // always learns that handling ended. With LinkCallbacks, that removes the
                    // hosting fragment.
                    mCallback.onComplete()
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "decodeEmailToken() onError, errorCode={}, message={}", errorCode, message)
                    MoxoSchemeActivity.showHomePage()
                    mCallback.onComplete()
                }
            })
    }
}
