/*
 * Decides whether the current user may enter a meeting found by session code, then forwards the
 * binder or an error. Invited users pass unless the waiting room is on for all audiences; other
 * users pass unless it is on at all. In either waiting case, hosts and binder owners skip it and
 * everyone else goes through MEPClientInternal.handleWaitingRoom. Without a waiting room, the
 * password is checked only for admin users.
 */
package app.meet.client;

import android.content.Context;
import android.text.TextUtils;

import app.binder.BinderService;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.common.MeetUtil;
import app.core.InteractorFactory;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.update.WaitingRoomAudience;

import com.belrazo.util.Log;

class QueryMeetingCallback implements ResultCallback2<UserBinder> {
    final /* synthetic */ ResultCallback2 callback;
    final /* synthetic */ Context context;
    /**
     * The password the user entered; it is checked on the admin path and read again by
     * CreateWaitingRoomUserCallback.
     */
    final /* synthetic */ String password;
    final /* synthetic */ String sessionCode;

    QueryMeetingCallback(ResultCallback2 callback, Context context, String password, String sessionCode) {
        this.callback = callback;
        this.context = context;
        this.password = password;
        this.sessionCode = sessionCode;
    }

    @Override
    public void onResult(UserBinder userBinder) {
        // The binder and its board binder are used without null checks, so the query must deliver
        // both.
        SessionRoster sessionRoster = MeetUtil.findHost(userBinder.getBoardBinder().getRosters());
        // False when findHost returns no roster.
        boolean isHost = sessionRoster != null && sessionRoster.isHost();
        boolean isBinderOwner = userBinder.isOwner();
        boolean invited = MeetUtil.isCurrentUserParticipant(userBinder);
        boolean isWaitingListEnabled = userBinder.isWaitingRoomEnabled();
        int waitingRoomAudience = userBinder.getWaitingRoomAudience();
        boolean isPasswordProtected = MeetUtil.isPasswordRequiredForMeet(userBinder);
        Log.d("MEPClientInternal", "queryMeetingWithSessionCode() onCompleted, isHost={}, isBinderOwner={}, invited={}, isWaitingListEnabled={}, waitingRoomAudience={}, isPasswordProtected={}", Boolean.valueOf(isHost), Boolean.valueOf(isBinderOwner), Boolean.valueOf(invited), Boolean.valueOf(isWaitingListEnabled), Integer.valueOf(waitingRoomAudience), Boolean.valueOf(isPasswordProtected));
        if (invited) {
            // For example, an invited user facing a waiting room whose audience is anything but
            // WAITING_ROOM_AUDIENCE_ALL joins directly.
            if (!isWaitingListEnabled || waitingRoomAudience != WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue()) {
                if (this.callback != null) {
                    this.callback.onResult(userBinder);
                    return;
                }
                return;
            } else if (!isHost && !isBinderOwner) {
                // Forwards the result or error to the caller, checking the callback for null each
                // time.
                MEPClientInternal.handleWaitingRoom(this.context, userBinder, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder result) {
                        if (QueryMeetingCallback.this.callback != null) {
                            QueryMeetingCallback.this.callback.onResult(result);
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        if (QueryMeetingCallback.this.callback != null) {
                            QueryMeetingCallback.this.callback.onError(error, errorMessage);
                        }
                    }
                });
                return;
            } else if (this.callback != null) {
                this.callback.onResult(userBinder);
                return;
            } else {
                return;
            }
        } else if (isWaitingListEnabled) {
            if (!isHost && !isBinderOwner) {
                MEPClientInternal.handleWaitingRoom(this.context, userBinder, new ResultCallback2<UserBinder>() {
                    @Override
                    public void onResult(UserBinder result) {
                        if (QueryMeetingCallback.this.callback != null) {
                            QueryMeetingCallback.this.callback.onResult(result);
                        }
                    }

                    @Override
                    public void onError(int error, String errorMessage) {
                        if (QueryMeetingCallback.this.callback != null) {
                            QueryMeetingCallback.this.callback.onError(error, errorMessage);
                        }
                    }
                });
                return;
            } else if (this.callback != null) {
                this.callback.onResult(userBinder);
                return;
            } else {
                return;
            }
        } else if (isPasswordProtected) {
            // Users who are not admins pass without any password check.
            if (ActionRegistry.isAdminUser()) {
                String userPass = userBinder.getMeetPassword();
                if (TextUtils.isEmpty(userPass)) {
                    // The expected password is the meeting's own, or the current user's personal
                    // meet password when the meeting has none.
                    userPass = MepCoreManager.getInstance().getUserManager().getCurrentUser().getPersonalMeetPassword();
                }
                // For example, 'abc' against 'abc' passes, 'abd' fails, and an empty entry fails
                // before any comparison.
                if (TextUtils.isEmpty(this.password) || !TextUtils.equals(this.password, userPass)) {
                    Log.e("MEPClientInternal", "Admin user password is incorrect");
                    if (this.callback != null) {
                        // Error 60030 is reported with an empty message.
                        this.callback.onError(60030, "");
                        return;
                    }
                    return;
                }
            }
            if (this.callback != null) {
                this.callback.onResult(userBinder);
                return;
            }
            return;
        } else {
            if (this.callback != null) {
                this.callback.onResult(userBinder);
                return;
            }
            return;
        }
    }

    @Override
    public void onError(int error, String errorMsg) {
        Log.e("MEPClientInternal", "queryMeetingWithSessionCode: errorCode={}, errorMsg={}", Integer.valueOf(error), errorMsg);
        // Every other error is passed to the caller unchanged.
        if (error != 60040) {
            if (this.callback != null) {
                this.callback.onError(error, errorMsg);
                return;
            }
            return;
        }
        // On 60040 the user is added to the waiting room with the profile's name and email through
        // the contact interactor, which CreateWaitingRoomUserCallback later disconnects.
        String name = MyProfileInteractorImpl.getInstance().getPermissions().getDisplayName();
        String email = MyProfileInteractorImpl.getInstance().getPermissions().getEmail();
        BinderService binderService = InteractorFactory.getInstance().getContactInteractor();
        binderService.createWaitingRoomUserWithSessionCode(this.sessionCode, name, email, new CreateWaitingRoomUserCallback(this, binderService));
    }
}
