/*
 * Screen contract that the QR login presenter drives: it supplies the activity for dialogs and
 * shows the login prompt, errors, the binder, a chat, the welcome screen or member login.
 */
package app.qrlogin

import android.app.Activity
import app.model.BizGroupMember
import app.model.GroupObject
import app.mvp.MxView

interface QrLoginView : MxView {
    fun getActivity(): Activity?

    fun showLoginPrompt(
        domain: String, email: String?, phoneNumber: String?,
        qrToken: String?, popUpBiometricPrompt: Boolean
    )

    fun showError(errorCode: Int)

    fun openBinder(domain: String, groupObject: GroupObject, token: String?)

    fun openChat(binderId: String)

    fun showWelcome()

    fun showMemberLogin(member: BizGroupMember, token: String)
}
