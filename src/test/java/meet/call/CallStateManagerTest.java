/*
 * Checks the CallStateManager singleton against a stub call. Setting a call must make the manager
 * that call's listener. State and peer callbacks must reach EventBus subscribers as CallEvents in
 * the order they happen. The call's end must clear both the manager's call and the call's
 * listener. The test instance subscribes itself to EventBus and records each event in a list, and
 * tearDown unregisters it and resets the singleton's call.
 */
package meet.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.call.CallHost;
import app.call.CallSession;
import app.call3.CallState;
import app.controller.CallController;
import app.events3.Callback;
import app.peer.Peer;

/** The state of a one-to-one call reaches the call screens through CallStateManager. */
@RunWith(RobolectricTestRunner.class)
public class CallStateManagerTest {

    /**
     * Filled in delivery order by onCallEvent; only the first test registers, so in the second it
     * stays empty.
     */
    private final List<CallStateManager.CallEvent> events = new ArrayList<>();

    @Subscribe
    public void onCallEvent(CallStateManager.CallEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The manager is a process-wide singleton, so a call left set by one test would still be
        // there when the next starts.
        CallStateManager.getInstance().setCall(null);
    }

    @Test
    public void callStatesAreBroadcastUntilTheCallEnds() {
        EventBus.getDefault().register(this);
        RingingCall call = new RingingCall();
        CallStateManager.getInstance().setCall(call);
        // The stub learns of its listener only through setListener, so this proves setCall passed
        // the manager itself.
        assertSame(CallStateManager.getInstance(), call.listener);

        call.listener.onCallStateChanged(CallState.CONNECTED);
        call.listener.onPeerUpdated();
        // One event per callback, in order, with CONNECTED carried as the first one's payload.
        assertEquals(2, events.size());
        assertEquals(CallStateManager.CallEventType.CALL_STATE_CHANGED, events.get(0).getType());
        assertEquals(CallState.CONNECTED, events.get(0).getPayload());
        assertEquals(CallStateManager.CallEventType.PEER_UPDATED, events.get(1).getType());

        // The call ends: the manager lets go of it (and stops listening to it).
        call.listener.onCallEnded(call);
        assertNull(CallStateManager.getInstance().getCall());
        // The stub's listener is null here only if the manager called setListener(null) on it as
        // the call ended.
        assertNull(call.listener);
    }

    @Test
    public void aReplacedCallEndingLeavesTheNewCall() {
        RingingCall first = new RingingCall();
        RingingCall second = new RingingCall();
        CallStateManager.getInstance().setCall(first);
        CallStateManager.getInstance().setCall(second);
        // The first call ends later: it tells whoever still listens to it.
        if (first.listener != null) {
            first.listener.onCallEnded(first);
        }
        assertSame(second, CallStateManager.getInstance().getCall());
    }

    /** A call that only remembers who listens to it. */
    private static final class RingingCall implements CallController {
        /**
         * Written only by setListener; null is read by the tests as the manager having let go of
         * this call.
         */
        CallListener listener;

        @Override
        public CallState getState() {
            return CallState.RINGING;
        }

        @Override
        public CallHost getHost() {
            return null;
        }

        @Override
        public CallSession getSession() {
            return null;
        }

        @Override
        public Peer getPeer() {
            return null;
        }

        @Override
        public void setListener(CallListener listener) {
            this.listener = listener;
        }

        @Override
        public void startCall() {
        }

        @Override
        public void dial(Callback<Void> callback) {
        }

        @Override
        public void hold(Callback<Void> callback) {
        }

        @Override
        public void hangup(Callback<String> callback) {
        }

        @Override
        public void sendDtmf(char digit) {
        }
    }
}
