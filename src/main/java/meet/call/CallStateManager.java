/*
 * Keeps one current call controller per process, registers itself as that call's listener, and
 * turns the listener callbacks into CallEvent objects posted on the EventDispatcher. A call only
 * reports here after setCall attaches it. onCallEnded detaches and forgets the call and resets
 * status to 0. State changes carry the new CallState as payload, while peer updates carry none.
 */
package meet.call;

import app.controller.CallController;

import app.call3.CallState;

import bus.EventDispatcher;

public class CallStateManager implements CallController.CallListener {

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
        PEER_UPDATED
    }

    public static class CallEvent {
        private CallController call;
        private CallEventType type;
        /**
         * Stays null unless setPayload is called; CALL_STATE_CHANGED events set it to the
         * CallState, PEER_UPDATED events leave it null.
         */
        private Object payload;

        public CallEvent(CallController call, CallEventType type) {
            this.call = call;
            this.type = type;
        }

        public Object getPayload() {
            return payload;
        }

        public CallEventType getType() {
            return type;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }
    }

    private CallController currentCall;
    private int status;

    /**
     * Removes the listener before dropping the reference so the ended call cannot keep calling
     * back into this manager.
     */
    private void clearCall() {
        if (currentCall != null) {
            currentCall.setListener(null);
            currentCall = null;
        }
        status = 0;
    }

    private CallStateManager() {
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization runs once even across threads.
     */
    private static class SingletonHolder {
        private static final CallStateManager INSTANCE = new CallStateManager();
    }

    public static CallStateManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void onCallStarted(CallController call) {

    }

    @Override
    public void onCallStateChanged(CallState state) {
        // The event carries whatever call is current when the callback arrives.
        CallEvent event = new CallEvent(currentCall, CallEventType.CALL_STATE_CHANGED);
        event.setPayload(state);
        EventDispatcher.getInstance().post(event);
    }

    @Override
    public void onCallJoined(CallController call) {

    }

    @Override
    public void onCallLeft(CallController call) {

    }

    @Override
    public void onCallEnded(CallController call) {
        clearCall();
    }

    @Override
    public void onPeerUpdated() {
        CallEvent event = new CallEvent(currentCall, CallEventType.PEER_UPDATED);
        EventDispatcher.getInstance().post(event);
    }

    public CallController getCall() {
        return currentCall;
    }

    public void setCall(CallController call) {
        // A call that is replaced this way is detached, so it stops reporting to this
        // manager.
        if (currentCall != null && currentCall != call) {
            currentCall.setListener(null);
        }
        // Passing null detaches the old call but, unlike clearCall, leaves status unchanged;
        // passing the same call again just re-registers the listener.
        this.currentCall = call;
        if (call != null) {
            call.setListener(this);
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
