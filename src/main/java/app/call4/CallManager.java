/*
 * Holds the single current CallController session and the call that is ringing, and turns the
 * session's listener callbacks into CallEvent posts on the app EventBus. setSession registers this
 * manager as the session's listener; when that same session reports its end, the manager detaches
 * itself and clears the session, so getSession returns null afterwards. The ringing activity sets
 * and clears lastRingCall, and CallFragment reads the session in onCreate.
 */
package app.call4;

import android.os.Handler;

import app.call3.Call;
import app.call3.CallState;
import app.controller.CallController;
import com.belrazo.util.Log;

import app.events2.EventBus;

public class CallManager implements CallController.CallListener {

    private static final String TAG = "g";
    private CallController session;
    /**
     * Reset to 0 whenever a session ends.
     */
    private int reconnectAttempts; //default is 0
    /**
     * volatile so a write made by the ringing screen is visible to readers on other threads
     * without locking.
     */
    private volatile Call lastRingCall;
    private static Handler handler = new Handler();

    /**
     * The instance is created once, when SingletonHolder is first loaded by this call.
     */
    public static CallManager getInstance() {
        return CallManager.SingletonHolder.INSTANCE;
    }

    @Override
    public void onCallStateChanged(CallState state) {

    }

    @Override
    public void onCallEnded(CallController session) {
        // The ENDED event is posted for any session, but only the session held here is detached
        // and cleared; an end reported by another session leaves the current one in place.
        CallEvent event = new CallEvent(session, SessionEvent.ENDED);
        EventBus.getDefault().post(event);
        if (this.session != null && this.session == session) {
            this.session.setListener(null);
            this.session = null;
        }
        // Reset for every ended session, including one that is not the held session.
        reconnectAttempts = 0;
    }

    @Override
    public void onReconnecting(CallController session) {
        CallEvent event = new CallEvent(session, SessionEvent.RECONNECTING);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onReconnected(CallController session) {
        CallEvent event = new CallEvent(session, SessionEvent.RECONNECTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onReconnectFailed(CallController session) {
        CallEvent event = new CallEvent(session, SessionEvent.RECONNECT_FAILED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onPeerUpdated() {

    }

    public CallController getSession() {
        return session;
    }

    public Call getLastRingCall() {
        return this.lastRingCall;
    }

    /**
     * A null argument just clears the held session; a non-null one gets this manager as its
     * listener.
     */
    public void setSession(CallController session) {
        this.session = session;
        if (this.session != null) {
            this.session.setListener(this);
        }
    }

    public void setLastRingCall(Call call) {
        Log.i(TAG, "setLastRingCall: call={}", call);
        this.lastRingCall = call;
    }

    public enum SessionEvent {
        MEET_STARTED,
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
    }

    /**
     * Subscribers read the event kind through getState; the session is stored alongside it.
     */
    public static class CallEvent {
        private CallController session;
        SessionEvent state;

        public CallEvent(CallController session, SessionEvent state) {
            this.session = session;
            this.state = state;
        }

        public SessionEvent getState() {
            return state;
        }
    }

    private CallManager() {
    }

    private static class SingletonHolder {

        private static final CallManager INSTANCE = new CallManager();

    }

    /** A call's status changed (a ringing call declined): the screens of that call follow it. */
    public static class CallStatusEvent {
        private final Call call;
        private final CallState state;

        public CallStatusEvent(Call call, CallState state) {
            this.call = call;
            this.state = state;
        }

        public Call getCall() {
            return call;
        }

        public CallState getState() {
            return state;
        }
    }
}
