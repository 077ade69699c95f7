/*
 * Carries out the invitation resend for one member and reports the outcome to an ActionView.
 * setData must run first, since it stores the binder and creates both interactors. attachView then
 * stores the view and starts loading binder content. onMemberChanged chooses between a relation
 * lookup and a role assignment, and each callback reports through showApproval or
 * showLeaveWarning. detachView disconnects and drops the binder interactor, while destroy drops
 * the view.
 */
package app.conversation

import app.binder.BinderInteractor
import app.binder.BinderService
import app.binder.MeetInteractor2
import app.binder.ResultCallback2
import app.binder.UserRelationInteractorImpl
import app.model.BoardUserGroup
import app.model.UserBinder
import app.model.UserRelation
import app.collab.MepCoreManager
import app.update.TracerManager
import app.util.StringUtils
import com.belrazo.util.Log

class ResendInvitationPresenter : MemberView {
    /**
     * Null until attachView and again after destroy; the callbacks call it with ?. so results
     * arriving later are dropped.
     */
    var view: ActionView? = null
        private set
    private var invitationInteractor: BinderService? = null
    private lateinit var mUserRelationInteractor: MeetInteractor2
    private var userBinder: UserBinder? = null

    override fun onMemberChanged(member: BoardUserGroup?) {
        // A null member throws here, before any request is sent.
        member!!
        // Only the assignRole branch uses this: a member with a null or empty email, for example
        // one known only by phone number, gets "sms".
        val type = if (StringUtils.isNullOrEmpty(member.email)) "sms" else "email"
        // The relation lookup runs only when all three hold: the member is a guest, is awaiting
        // approval, and the user's settings allow invitations; every other member goes to
        // assignRole.
        if (member.isGuest && member.isAwaitingApproval
            && MepCoreManager.getInstance().userManager.userSettings.isInvitationAllowed
        ) {
            mUserRelationInteractor.retrieveMeet(
                member.getEmail(), member.getPhoneNumber(),
                object : ResultCallback2<UserRelation> {
                    override fun onResult(userRelation: UserRelation?) {
                        Log.d(TAG, "resendInvitation onCompleted")
                        view?.showApproval()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                            TAG, "resendInvitation onError, errorCode=" +
                                    errorCode + ", message=" + message
                        )
                        view?.showLeaveWarning()
                    }
                })
        } else {
            // setData has to run before this, or the !! throws. After detachView nulls the
            // interactor, this path throws as well.
            invitationInteractor!!.assignRole(member.userId, type, object : ResultCallback2<Void?> {
                override fun onResult(result: Void?) {
                    view?.showApproval()
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "errorCode = $errorCode message = $message")
                    view?.showLeaveWarning()
                }
            })
        }
    }

    override fun detachView() {
        // Disconnects once and clears the field, so a second call does nothing.
        invitationInteractor?.let {
            it.disconnect()
            invitationInteractor = null
        }
    }

    override fun destroy() {
        view = null
    }

    override fun setData(data: UserBinder?) {
        userBinder = data
        // Each call replaces both interactors with new instances.
        invitationInteractor = BinderInteractor()
        mUserRelationInteractor = UserRelationInteractorImpl()
        mUserRelationInteractor.init(TracerManager.getTracer(), null)
    }

    override fun attachView(view: ActionView?) {
        this.view = view
        // This also depends on setData having run. loadContent additionally needs a non-null
        // binder.
        invitationInteractor!!.setBinderCallbacks(object : BinderService.BinderEventListener {})
        invitationInteractor!!.loadContent(userBinder!!, null)
    }

    companion object {
        private const val TAG = "ResendInvitationPresenter"
    }
}
