package app.controller;

import app.call.CallHost;
import app.call.CallSession;
import app.call3.CallState;
import app.events3.Callback;
import app.peer.Peer;

/**
 * A one-to-one or phone call run over a meeting (app.call.MeetPeerCall, app.call.MeetCall): dialing
 * the peer, holding it until the peer answers, hanging up, and its state.
 */
public interface CallController {

    /** Told about the call as it goes on. */
    interface CallListener {
        default void onCallStarted(CallController call) {
        }

        void onCallStateChanged(CallState state);

        default void onCallJoined(CallController call) {
        }

        default void onCallLeft(CallController call) {
        }

        void onCallEnded(CallController call);

        void onPeerUpdated();

        default void onReconnecting(CallController call) {
        }

        default void onReconnected(CallController call) {
        }

        default void onReconnectFailed(CallController call) {
        }
    }

    CallState getState();

    CallHost getHost();

    /** The meeting session the call runs in (its participants), or null once released. */
    CallSession getSession();

    Peer getPeer();

    void setListener(CallListener listener);

    /** Starts the call once its meeting is running. */
    void startCall();

    /** Invites (rings) the peer. */
    void dial(Callback<Void> callback);

    /** Keeps the call waiting for the peer; the callback tells when the call can be shown. */
    void hold(Callback<Void> callback);

    /** Leaves (or ends) the call; the callback gets the meet id. */
    void hangup(Callback<String> callback);

    void sendDtmf(char digit);
}
