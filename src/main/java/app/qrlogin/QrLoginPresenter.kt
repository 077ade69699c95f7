/*
 * Contract for the QR login presenter, which takes no data and exposes readiness, membership and
 * login.
 */
package app.qrlogin

import app.mvp.Presenter
import app.model.GroupObject

interface QrLoginPresenter : Presenter<QrLoginView, Void?> {
    val groupObject: GroupObject

    fun isLoginReady(): Boolean

    fun isCurrentMember(): Boolean

    fun login()
}
