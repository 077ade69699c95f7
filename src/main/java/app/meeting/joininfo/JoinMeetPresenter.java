/*
 * Drives a join screen: loadMeet looks a meet up by session code and joinMeeting joins it
 * anonymously. Each shows a floating view first and hides it once a result or error reaches the
 * view. A linked client queries through transactionManager directly. An unlinked one goes through
 * AnonymousLoginTask, AnonymousUserCallback and QueryAnonymousCallback, which read this
 * presenter's view and transactionManager fields. attachView sets transactionManager, so it must
 * run before loadMeet or those callbacks use it.
 */
package app.meeting.joininfo;

import android.text.TextUtils;

import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.collab.MepCoreManager;
import app.core.InteractorFactory;
import app.helper.BizConnectionHelper;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.model.Board;
import app.model.GroupObject;
import app.model.UserBinder;
import app.mvp.BasePresenter;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

/**
 * The presenter to query the meeting information and to join the meeting
 */
public class JoinMeetPresenter extends BasePresenter<TeamMemberListViewContract, Board> implements TeamMemberListPresenterContract {
    /**
     * Set only when loadMeet runs unlinked; destroy() cancels it.
     */
    private BizConnectionHelper pendingCall;
    /**
     * Set by attachView and left unchanged by detachView; package-private so AnonymousUserCallback
     * can issue the anonymous query through it.
     */
    TransactionManager transactionManager;
    @Override
    public void attachView(TeamMemberListViewContract view) {
        super.attachView(view);
        transactionManager = InteractorFactory.getInstance().getNotificationInteractor();
    }

    @Override
    public void detachView() {
        super.detachView();
    }


    @Override
    public void setData(Board board) {

    }

    @Override
    public void destroy() {
        super.destroy();
        // loadMeet keeps only the latest helper, so this cancels the one outstanding unlinked
        // lookup; clearing the field stops a second destroy from cancelling it again.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    /**
     * @see TeamMemberListPresenterContract#joinMeeting(String, String, String, String)
     */
    @Override
    public void joinMeeting(String email, String name, String password, String sessionKey) {
        // The floating view shown here stays up through the group load and is hidden by
        // MeetJoinCallback when the join succeeds or fails.
        if (view != null) {
            view.ensureFloatView();
        }
        // join whether or not the group could be loaded
        Runnable joinAction = () -> joinMeet(name, sessionKey, email, password);
        MepCoreManager.getInstance().getGroupInteractor().loadGroup(new ResultCallback2<GroupObject>() {
            @Override
            public void onResult(GroupObject group) {
                joinAction.run();
            }

            @Override
            public void onError(int errorCode, String msg) {
                joinAction.run();
            }
        });
    }

    /**
     * @see TeamMemberListPresenterContract#loadMeet(String, String)
     */
    @Override
    public void loadMeet(String sessionCode, String password) {
        // TextUtils.isEmpty also covers null, so a missing code returns before the floating view
        // appears and the view hears nothing.
        if (TextUtils.isEmpty(sessionCode)) {
            return;
        }
        if (view != null) {
            view.ensureFloatView();
        }
        //if linked, query the meet directly; otherwise wait for a connection and query anonymously
        if (MEPClient.isLinked()) {
            // Linked path: the result goes straight to the view and no pendingCall is created, so
            // destroy has nothing to cancel for this request.
            transactionManager.queryMeet(sessionCode, null, password, true, new ResultCallback2<UserBinder>() {
                @Override
                public void onResult(UserBinder userBinder) {
                    Log.d("InfoInputBeforeJoinMeetingPresenter", "queryMeet() onCompleted");
                    if (view != null) {
                        view.hideFloatingView();
                        view.onMeetLoaded(userBinder);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeet(), errorCode={}, msg={}", errorCode, msg);
                    if (view != null) {
                        view.hideFloatingView();
                        view.onMeetLoadFailed(errorCode);
                    }
                }
            });
        } else {
            // Each unlinked call cancels the previous pendingCall before replacing it, so
            // destroy() only needs to cancel the latest.
            if (pendingCall != null) {
                pendingCall.cancel();
            }
            // The connection callback only logs a failed connection; the view learns of results
            // solely through the AnonymousLoginTask chain queued below.
            pendingCall = new BizConnectionHelper(new BizConnectionHelper.ConnectionCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeetById failed.");
                    }
                }

                @Override
                public void onCancel() {
                }
            }, 10);
            // sessionCode and password become the task's meetId and password fields.
            pendingCall.waitForConnection(new AnonymousLoginTask(this, null, sessionCode, password), null);
        }
    }

    /**
     * The meet flags are set before joinMeetAnonymously starts; the logged sessionCode is this
     * meetId, and MeetJoinCallback maps the outcome onto the view.
     */
    private void joinMeet(String userName, String meetId, String userEmail, String password){
        Log.d("InfoInputBeforeJoinMeetingPresenter", "joinMeet, userName={}, sessionCode={}", userName, meetId);
        LiveMeetManager.getInstance().setMeetFlagsFrom(true, false);
        MEPClientInternal.joinMeetAnonymously(meetId, userName, userEmail, password, false, new MeetJoinCallback(this));
    }
}
