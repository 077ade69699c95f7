/*
 * Implements MeetService by turning join and start requests into CallController objects through
 * LiveMeetManager callbacks. fetchBinders joins an existing meet and wraps it in a MeetPeerCall.
 * joinMeet builds a SessionConfig and picks an original binder, from options.meet or a lookup of
 * an existing private chat; startMeet then starts the meet, queryMeet loads its binder, and the
 * new call is held before the caller hears of success. At each asynchronous step a callback marked
 * in canceledCallbacks stops the chain and removes its mark. On errors the caller gets the code,
 * and the meet is left unless a start fails with 258.
 */
package meet.call;

import app.call.CallHost;

import app.controller.CallController;

import app.api.MeetService;
import app.binder.ResultCallback2;
import app.binder.SessionManager;
import app.core.InteractorFactory;
import app.core2.ApplicationDelegate;
import app.events3.Callback;
import app.image.InputValidator;
import app.image.UserNames;
import app.meet.MeetInfo;
import app.meet.MeetSession;
import app.model.UserBinder;
import app.call.MeetCall;
import app.call.MeetPeerCall;

import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import meet.session.SessionApi;

import app.peer.Peer;

public class MeetCallLauncher implements MeetService {
    private static final String TAG = "b";

    /**
     * Keyed by the callback's hashCode; a true value marks that request as canceled, so callbacks
     * with equal hash codes share one entry.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * Joins the meet of the given call host and reports a call controller for it.
     */
    @Override
    public void fetchBinders(final CallHost info, final Callback<CallController> callback) {
        LiveMeetManager.JoinCallback joinCallback = new LiveMeetManager.JoinCallback() {
            @Override
            public void onFailure(int errorCode, String reason) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", new Object[]{errorCode, reason});
                if (callback != null)
                    callback.onError(errorCode, reason);

                // Each join failure leaves the meet after the error is reported.
                LiveMeetManager.getInstance().leaveMeet2(null);
            }

            @Override
            public void onSuccess(String meetId) {
                Log.d(TAG, "joinCall() success.");
                // A request canceled while the join was pending leaves the meet instead of
                // reporting success.
                if (cancelIfCanceled(callback)) {
                    return;
                }

                // Requires info to be a MeetInfo; any other CallHost type throws
                // ClassCastException here.
                MeetSession session = new MeetSession(((MeetInfo) info).getSession());
                // This call has no peer, unlike those built in queryMeet.
                CallController meetCall = new MeetPeerCall(null, info, session);
                if (callback != null)
                    callback.onSuccess(meetCall);
            }

            @Override
            public void onWaiting(LiveMeetManager.WaitingStatus waitingStatus) {
                // Do nothing
            }
        };

        // Results arrive only through joinCallback; onWaiting updates are ignored.
        LiveMeetManager.getInstance().joinMeetWithOptions(info.getMeetId(), true, joinCallback, null);

    }

    @Override
    public void joinMeet(UserBinder binder, Peer peer, String userText, JoinOptions options, Callback<CallController> callback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", peer, callback);

        SessionApi.SessionConfig config = new SessionApi.SessionConfig();

        // A blank userText yields a topic formatted from R.string._Meet with the nickname taken
        // from SessionManager's permissions.
        config.topic = InputValidator.isBlank(userText)
                ? ApplicationDelegate.getFormattedString(R.string._Meet, UserNames.getNickname(SessionManager.getInstance().getPermissions()))
                : userText;
        config.isAudioCall = true;
        // options is dereferenced here without a null check, so joinMeet needs non-null options
        // even though startMeet checks for null.
        config.allVideoOn = options.autoJoin;

        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", peer);
        UserBinder meet = options.meet;
        // A given options.meet supplies the original binder directly and skips the private chat
        // lookup.
        if (null != meet) {
            config.originalBinderId = meet.getBoardId();
            startMeet(options, config, peer, binder, callback);
        } else {
            MeetCall.checkPrivateChatExisting2(peer, options.recording, new ResultCallback2<UserBinder>() {
                @Override
                public void onResult(UserBinder existingBinder) {
                    Log.d(TAG, "checkPrivateChatExisting: completed");
                    // Nothing has been started yet at this point, so a canceled request only drops
                    // its mark and does not leave a meet.
                    if (isCanceled(callback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(callback);
                        return;
                    }

                    if (null != existingBinder) {
                        // With no existing private chat, originalBinderId stays unset and the meet
                        // starts without one.
                        config.originalBinderId = existingBinder.getBoardId();
                    }
                    startMeet(options, config, peer, binder, callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errorCode, message);
                    if (null != callback) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    private void startMeet(final JoinOptions options, final SessionApi.SessionConfig config, final Peer peer, UserBinder binder, final Callback<CallController> callback) {
        LiveMeetManager.StartCallback startCallback = new LiveMeetManager.StartCallback() {
            @Override
            public void onStarted(String ignored) {
                Log.d(TAG, "onMeetStarted: completed");
                if (cancelIfCanceled(callback)) {
                    return;
                }
                if (null != options) {
                    // Meet flags are applied only after the start succeeds and the request is
                    // still live.
                    LiveMeetManager.getInstance().setMeetFlagsFrom(options.audioOnly, options.autoJoin);
                }
                // The meet id is read back from LiveMeetManager; the id passed to onStarted is
                // ignored.
                queryMeet(peer, LiveMeetManager.getInstance().getMeetId(), callback);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);

                if (callback != null)
                    callback.onError(errCode, errMsg);

                // Error 258 is reported to the caller but the meet is not left; every other code
                // leaves it.
                if (errCode != 258) {
                    LiveMeetManager.getInstance().leaveMeet2(null);
                }
            }
        };

        if (config != null && options != null) {
            // Set before either start call below, so the started meet sees options.videoOn as its
            // auto-record flag.
            config.autoRecordEnabled = options.videoOn;
        }

        // Without a binder the meet is started directly; with one it goes through
        // startScheduledMeet4.
        if (binder == null) {
            LiveMeetManager.getInstance().startMeetInternal(config, null, true, startCallback);
        } else {
            LiveMeetManager.getInstance().startScheduledMeet4(binder, config, startCallback);
        }
    }


    private void queryMeet(
            final Peer peer,
            String meetId,
            final Callback<CallController> callback) {
        InteractorFactory.getInstance().getNotificationInteractor().queryMeetById(meetId, new ResultCallback2<UserBinder>() {
            @Override
            public void onResult(UserBinder userBinder) {
                Log.d(TAG, "queryMeet: success.");
                if (cancelIfCanceled(callback)) {
                    return;
                }
                final MeetInfo meetInfo = new MeetInfo(userBinder);
                final MeetSession session = new MeetSession(userBinder);
                final CallController meetCall = new MeetPeerCall(peer, meetInfo, session);
                // The caller gets the call only after hold succeeds; a hold error is reported and
                // the meet is left.
                meetCall.hold(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        if (callback != null)
                            callback.onSuccess(meetCall);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null)
                            callback.onError(errCode, errMsg);

                        LiveMeetManager.getInstance().leaveMeet2(null);
                    }
                });


            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, message);
                if (callback != null)
                    callback.onError(errorCode, message);

                // A failed lookup leaves the meet, since it was already started in startMeet.
                LiveMeetManager.getInstance().leaveMeet2(null);
            }
        });
    }

    private boolean isCanceled(Callback<CallController> apiCallback) {
        // A null callback never counts as canceled.
        return null != apiCallback && canceledCallbacks.get(apiCallback.hashCode());
    }
    /**
     * Returns true after leaving the meet and clearing the mark, so the caller must stop its chain
     * at once.
     */
    private boolean cancelIfCanceled(Callback<CallController> apiCallback) {
        if (isCanceled(apiCallback)) {
            LiveMeetManager.getInstance().leaveMeet2(null);
            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", apiCallback);
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    private void removeCanceledCallback(Callback<CallController> apiCallback) {
        if (null != apiCallback) {
            Log.d(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }
}
