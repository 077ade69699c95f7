/*
 * Drives the incoming-call screen: it binds a meet, listens for that meet's status and transaction
 * changes, and tells a CallView to show, update or dismiss itself. Declining updates the meet's
 * RSVP through a meet interactor. Declining with a message then picks a follow-up: open or invite
 * into the board returned for the other party, open or message a relation's channel, or use a
 * direct chat. A 30-second timer posted in attachView dismisses the view unless detachView cancels
 * it first. Every asynchronous result checks the view field, which destroy clears, and bindMeet
 * must run before either decline method acts on the server.
 */
package app.call2;

import android.os.Handler;
import android.text.TextUtils;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFeedsInteractor;
import app.binder.BinderInteractor;
import app.binder.MeetInteractor;
import app.binder.MeetInteractor2;
import app.binder.MeetStatusInteractorImpl;
import app.binder.MyProfile;
import app.binder.MyProfileInteractorImpl;
import app.binder.PageListener;
import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.binder.UserMeetsInteractor;
import app.binder.UserRelationInteractorImpl;
import app.collab.ConversationManager;
import app.collab.MepCoreManager;
import app.common.MeetUiUtil;
import app.common.MeetUtil;
import app.events3.Callback;
import app.livechat.MEPClientDelegate;
import app.model.BoardUserGroup;
import app.model.Board;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.update.TracerManager;
import app.util2.ThreadUtils;

import com.belrazo.util.Log;

import flow.Invitees;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CallPresenter implements RingingPresenter, PageListener.PageEventCallback, TransactionManager.ListCallback {
    private static final String TAG = "i";

    /**
     * Set by attachView and cleared by destroy; every callback null-checks it because results can
     * arrive after the screen is gone.
     */
    private CallView view;

    /**
     * The call stored by bindMeet; decline and declineWithMessage send nothing to the server while
     * it is null.
     */
    private UserBinder meet;
    /**
     * Created in bindMeet with this presenter as its page-event callback, and released and nulled
     * in detachView.
     */
    private PageListener callStatus;
    private BinderInteractor callSession;
    /**
     * Created in bindMeet with this presenter as its list listener, and released and nulled in
     * detachView.
     */
    private TransactionManager meetSession;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter, so
     * the timeout runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Timeout task posted by attachView, kept so detachView can remove exactly this runnable.
     */
    private Runnable dismissTimer = null;

    /**
     * Page-event callback registered in bindMeet; each new status goes to dismissIfRsvpEnded.
     */
    @Override
    public void onRsvpStatusChanged(int status) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", status);
        dismissIfRsvpEnded(status);
    }

    /**
     * Sets the RSVP to 20 for a meet with the call flag set and 30 otherwise, and only after that
     * succeeds resolves the follow-up for text; open chooses showing a screen over sending or
     * inviting. If the RSVP update fails the view is dismissed and no follow-up runs.
     */
    @Override
    public void declineWithMessage(final String text, final boolean open) {
        MeetInteractor meetInteractor = new UserMeetsInteractor();
        if (meet != null) {
            meetInteractor.updateAosmRsvp(meet.getBoardId(), meet.isCallFlagSet() ? 20 : 30, new ResultCallback2<Void>() {
                // Picks the follow-up in priority order: a board found for the other user, then a
                // relation, then forwardText. The relation is looked up only when that user's team
                // differs from the current user's group. Example: a user from another team with no
                // board and open false goes to createChannelAndForward.
                private void handleResolved(AtomicReference<BoardUserGroup> target,
                                            AtomicReference<UserBinder> meetBinder,
                                            boolean open, String text) {
                    BoardUserGroup session = target.get();
                    UserRelation relation = null;
                    if(MyProfileInteractorImpl.getInstance()
                            .getPermissions().getGroupId() != session.getTeamId()) {
                        relation = MepCoreManager.getInstance().getSessionInfo()
                                .getRelationByUserId(session.getUserId());
                    }
                    UserBinder meet = meetBinder.get();
                    if (meet != null) {
                        if (open) {
                            if (view != null) {
                                view.showMeet(meet);
                            }
                        } else {
                            addUserToBinder(meet, text);
                        }
                        return;
                    }
                    if (relation != null) {
                        if (open) {
                            if (view != null) {
                                view.showChannelCall(relation);
                            }
                        } else {
                            createChannelAndForward(relation, text);
                        }
                        return;
                    }
                    forwardText(text, open, session);
                }

                @Override
                public void onResult(Void v) {
                    // The target is the first session that is not the current user and has
                    // inherited access; with none, the RSVP change stands and nothing else
                    // happens.
                    List<BoardUserGroup> sessions = meet.getSessions();
                    // AtomicReference holders let the lambda and inner classes capture values that
                    // are filled in later.
                    AtomicReference<BoardUserGroup> target = new AtomicReference<>();
                    for (BoardUserGroup session : sessions) {
                        if (!session.isMyself2() && session.isInheritedAccess()) {
                            target.set(session);
                            break;
                        }
                    }
                    if (target.get() == null) {
                        return;
                    }

                    AtomicReference<UserBinder> meetBinder = new AtomicReference<>();
                    Runnable runnable = () -> handleResolved(target, meetBinder, open, text);
                    // Success and failure both run the same follow-up; on failure meetBinder stays
                    // null, so handleResolved falls through to the relation or direct-chat path.
                    MepCoreManager.getInstance().getActivityManager().getBoardForUser(
                            target.get().getUserId(), ConversationManager.getPermissionMask(target.get()),
                            new ResultCallback2<UserBinder>() {
                                @Override
                                public void onResult(UserBinder binder) {
                                    meetBinder.set(binder);
                                    runnable.run();
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    runnable.run();
                                }
                            });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    /**
     * With open set, creates a direct chat with target and shows it as a binder carrying only the
     * channel id. Otherwise loads a board for target plus the current user and posts text there as
     * a comment; the view is dismissed once that comment is sent or fails, or when loading the
     * board fails.
     */
    private void forwardText(String text, boolean open, User target) {
        if (open) {
            ThreadUtils.createDirectChat(target, false, true, new ResultCallback2<String>() {
                @Override
                public void onResult(String channelId) {
                    if (view != null) {
                        UserBinder binder = new UserBinder();
                        binder.setBoardId(channelId);
                        view.showMeet(binder);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        } else {
            Invitees invitees = new Invitees();
            String name = target.getEmail();
            String userId = target.getUserId();
            // A user id wins over an email, so a target that has both is invited by id only.
            if(!TextUtils.isEmpty(userId)){
                invitees.setUserIds(new ArrayList<>());
                invitees.getUserIds().add(userId);
            } else if (!TextUtils.isEmpty(name)) {
                invitees.setEmails(new ArrayList<>());
                invitees.getEmails().add(name);
            }
            MyProfile profile = MyProfileInteractorImpl.getInstance();
            String myName = profile.getPermissions().getEmail();
            String myId = profile.getPermissions().getUserId();
            // The current user joins whichever list holds the target, skipped if already there;
            // example: userIds [u1] becomes [u1, myId].
            List<String> emails = invitees.getEmails();
            boolean added = false;
            if(emails != null && !emails.isEmpty()) {
                for (String email : emails) {
                    if (email.equals(myName)) {
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    emails.add(myName);
                }
            } else {
                List<String> ids = invitees.getUserIds();
                for (String id : ids) {
                    if (id.equals(myId)) {
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    ids.add(myId);
                }
            }
            new UserBindersInteractorImpl().loadBoard(invitees, false, new ResultCallback2<UserBinder>() {
                @Override
                public void onResult(UserBinder meetBinder) {
                    // The comment is sent only when text is non-empty.
                    if (text != null && !TextUtils.isEmpty(text)) {
                        BinderFeedInteractor impl = new BinderFeedsInteractor();
                        Board board = new Board();
                        board.setObjectId(meetBinder.getBoardId());
                        // The feed interactor is attached to a Board holding only the loaded id
                        // before a listener is registered and the comment sent.
                        impl.attach(board, null);
                        impl.registerCallback(MEPClientDelegate.getGeotagCustomListener());
                        impl.sendInstantComment(text, null, null,
                                null, null, new ResultCallback2<Void>() {
                                    @Override
                                    public void onResult(Void aVoid) {
                                        Log.i(TAG, "forwardTextMessage: success");
                                        if (view != null) {
                                            view.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                        if (view != null) {
                                            view.dismiss();
                                        }
                                    }
                                });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Only statuses 10, 20 and 30 close the view; any other value is ignored.
     */
    private void dismissIfRsvpEnded(int status) {
        if (status == 10 || status == 20
                || status == 30) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Runs from the 30000 ms handler post in attachView.
     */
    private void dismissOnTimeout() {
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Sends text as an invitation for the binder's board; success shows the invite-sent state and
     * failure dismisses.
     */
    private void addUserToBinder(UserBinder binder, String text) {
        MeetUtil.sendMeetInvitationToWorkspace(binder.getBoardId(), text, null, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showInviteSent();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    /**
     * Obtains a chat id for the relation and posts text into it. An empty id sends nothing; a
     * failed lookup, and either outcome of the send, dismiss the view.
     */
    private void createChannelAndForward(UserRelation relation, String text) {
        MeetInteractor2 impl = new UserRelationInteractorImpl();
        impl.init(TracerManager.getTracer(), null);
        impl.retrieveInviteUrl(relation, false, new ResultCallback2<String>() {
            @Override
            public void onResult(String chatId) {
                Log.i(TAG, "createAcmeChannel: chatID={}", chatId);
                //forward content
                if (!TextUtils.isEmpty(chatId)) {
                    Board board = new Board();
                    board.setObjectId(chatId);
                    BinderFeedInteractor impl = new BinderFeedsInteractor();
                    impl.attach(board, null);
                    impl.registerCallback(MEPClientDelegate.getGeotagCustomListener());
                    impl.sendInstantComment(text, null, null,
                            null, null, new ResultCallback2<Void>() {
                                @Override
                                public void onResult(Void aVoid) {
                                    Log.i(TAG, "forwardTextMessage: success");
                                    if (view != null) {
                                        view.dismiss();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                    if (view != null) {
                                        view.dismiss();
                                    }
                                }
                            });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createAcmeChannel: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }

    /**
     * The host, current-user and joined checks all delegate to MeetUiUtil.
     */
    @Override
    public boolean isHostUser(User user) {
        return MeetUiUtil.isHostUser(user);
    }

    @Override
    public boolean isCurrentUser(User user) {
        return MeetUiUtil.isCurrentUser(user);
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    /**
     * Any decline reported by the other side closes the view.
     */
    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Only a client value of 20 dismisses the view.
     */
    @Override
    public void onUserNotJoin(int client, long flags) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}", client);
        if (client == 20) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    @Override
    public boolean isJoined() {
        return MeetUiUtil.isJoined();
    }

    /**
     * Sends RSVP 20 for a call-flag meet and 30 otherwise without waiting; outcomes are only
     * logged. The view is dismissed at once only when closeImmediately is true, whatever the RSVP
     * result; with no bound meet only a warning is logged.
     */
    @Override
    public void decline(final boolean closeImmediately) {
        Log.d(TAG, "dismiss: closeImmediately={}", closeImmediately);
        MeetInteractor meetInteractor = new UserMeetsInteractor();
        //in case of 1 on 1 call
        if (meet != null && meet.isCallFlagSet()) {
            Log.d(TAG, "dismiss: 1 on 1 call");
            meetInteractor.updateAosmRsvp(meet.getBoardId(), 20,
                                          new ResultCallback2<Void>() {
                                              @Override
                                              public void onResult(Void aVoid) {
                                                  Log.i(TAG, "dismiss: completed");
                                              }

                                              @Override
                                              public void onError(int errorCode, String message) {
                                                  Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                                              }
                                          });
        } else if (meet != null) {
            Log.d(TAG, "dismiss: normal meet");
            meetInteractor.updateAosmRsvp(meet.getBoardId(), 30,
                                          new ResultCallback2<Void>() {
                                              @Override
                                              public void onResult(Void aVoid) {
                                                  Log.i(TAG, "dismiss: completed");
                                              }

                                              @Override
                                              public void onError(int errorCode, String message) {
                                                  Log.e(TAG, "dismiss: errorCode={}, message={}", errorCode, message);
                                              }
                                          });
        } else {
            Log.w(TAG, "dismiss: invalid meet!");
        }
        if (view != null) {
            if (closeImmediately) {
                view.dismiss();
            }
        }
    }

    @Override
    public void onTransactionsLoaded(List<UserBinder> binders) {

    }

    /**
     * Dismisses when any updated binder equals the bound meet, stopping at the first match; with
     * no view the loop only logs.
     */
    @Override
    public void onTransactionsUpdated(List<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, meet);
                if (view != null) {
                    if (binder != null && binder.equals(meet)) {
                        view.dismiss();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> binders) {

    }

    /**
     * Stores the binder and registers this presenter for page events keyed by the binder's meet
     * session key, then calls onEnd on that interactor. It then starts a transaction listing with
     * this as listener so onTransactionsUpdated sees changes to the meet.
     */
    @Override
    public void bindMeet(UserBinder binder) {
        meet = binder;
        callStatus = new MeetStatusInteractorImpl();
        callStatus.onPageEvent(binder.getMeetSessionKey(), this);
        callStatus.onEnd();
        meetSession = new UserBindersInteractorImpl();
        meetSession.addListener(this);
        meetSession.listTransactions(false, null);
    }

    /**
     * Passes the signed-in user's id to the view and posts the dismiss timer for 30000 ms, 30
     * seconds; detachView cancels it.
     */
    @Override
    public void attachView(CallView callView) {
        this.view = callView;
        this.view.setCurrentUserId(MepCoreManager.getInstance().getUserManager().getCurrentUser().getUserId());
        dismissTimer = () -> dismissOnTimeout();
        handler.postDelayed(dismissTimer, 30000);
    }

    /**
     * Releases both interactors, cancels the pending timeout, drops the handler and disconnects
     * callSession when present.
     */
    @Override
    public void detachView() {
        if (callStatus != null) {
            callStatus.onRefresh();
            callStatus = null;
        }
        if (meetSession != null) {
            meetSession.release();
            meetSession = null;
        }
        if (handler != null) {
            handler.removeCallbacks(dismissTimer);
            // handler is set to null here, so destroy after detachView skips its handler call.
            handler = null;
            dismissTimer = null;
        }
        if (callSession != null) {
            callSession.disconnect();
            callSession = null;
        }
    }

    /**
     * Clearing view turns later asynchronous results into no-ops; the handler call runs only if
     * detachView has not already nulled the handler.
     */
    @Override
    public void destroy() {
        this.view = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
