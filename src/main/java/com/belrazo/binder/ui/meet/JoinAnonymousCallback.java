/*
 * Handles the result of an anonymous join started by FetchOwnerCapCallback, whose fields supply
 * the session id, the caller's join callback and the LiveMeetManager. On success it stores the
 * returned session provider in the manager and wires the manager's listeners into it. It then uses
 * the board and the participant list to decide whether the caller is told it is in the meeting or
 * has to wait. On failure it lets ErrorHandler claim meet-limit errors and otherwise passes the
 * code and message on to the join callback.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetRecordingEvents;
import com.belrazo.util.Log;

import app.image.ErrorHandler;
import app.model.Board;
import app.model.SessionRoster;
import meet.session.MeetSessionProvider;

import java.util.List;

/**
 * Callback to join anonymous meet.
 */
class JoinAnonymousCallback implements MeetCallback<MeetSessionProvider> {
    final FetchOwnerCapCallback fetchCallback;

    JoinAnonymousCallback(FetchOwnerCapCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onError(MeetError error) {
        Log.e("LiveMeetManager", "joinSessionAsAnonymousForApp failed and error code is "
                + error.getErrorCode() + ", error message is " + error.getMessage());
        LiveMeetManager.logSessionFormatted("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", error);

        // When ErrorHandler reports the error as handled, only the progress HUD is dismissed and
        // the join callback is not called.
        if (ErrorHandler.handleMeetLimitError(fetchCallback.sessionId, error.getErrorCode())) {
            ProgressHudManager.dismiss2();
        } else {
            if (fetchCallback.joinCallback != null) {
                fetchCallback.joinCallback.onFailure(error.getErrorCode(), error.getMessage());
            }
        }
    }

    @Override
    public void onSuccess(MeetSessionProvider result) {
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        LiveMeetManager.logSessionInfo("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");

        // The provider is stored before its listeners are set and before the board and
        // participants are read, because every later step reaches it through
        // meetManager.sessionProvider.
        fetchCallback.meetManager.foreground.addListener(fetchCallback.meetManager);
        fetchCallback.meetManager.sessionProvider = result;
        fetchCallback.meetManager.sessionProvider.setPresenterListener(fetchCallback.meetManager.presenterListener);

        // register the meet session event listener
        fetchCallback.meetManager.sessionProvider.setSessionEventListener(fetchCallback.meetManager.sessionLifecycleListener);

        Board board = fetchCallback.meetManager.sessionProvider.getBoard();
        List<MeetParticipant> participants = fetchCallback.meetManager.sessionProvider.getParticipants();
        boolean isHost = false;
        // isHost becomes true as soon as any non-null listed participant, cast to SessionRoster,
        // reports isHost. For example, the list [guest, host, guest] stops at the second entry. A
        // null list leaves isHost false.
        if (participants != null) {
            for (MeetParticipant p : participants) {
                if (p != null && ((SessionRoster) p).isHost()) {
                    isHost = true;
                    break;
                }
            }
        }

        // if it is personal room, make the joining as waiting
        if (board != null && board.isPersonalRoom() && !isHost) {
            // A personal room with no host present leaves the caller waiting, so chat is not
            // joined and no event is posted. A null board goes to the joined branch instead.
            Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
            if (fetchCallback.joinCallback != null) {
                fetchCallback.joinCallback.onWaiting(LiveMeetManager.WaitingStatus.WAITING);
            }
        } else {
            fetchCallback.meetManager.joinChat2();

            // tell callback that it is now in meet
            if (fetchCallback.joinCallback != null) {
                // The caller receives the provider's session id, while the event posted below
                // carries the id the join was requested with.
                fetchCallback.joinCallback.onSuccess(fetchCallback.meetManager.sessionProvider.getSessionId());
            }

            EventBusHelper.DualValueEvent event = new EventBusHelper.DualValueEvent(259);
            event.first = fetchCallback.sessionId;
            EventBusHelper.post(event);
        }
    }
}
