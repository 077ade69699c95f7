package app.common;

import com.belrazo.binder.ui.meet.EventBusHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the user is busy in a meeting: a meeting link found meanwhile (MeetLinkHandler) waits, and
 * its listeners are told once the meeting has ended (session event 257) or failed (263).
 */
public final class ActionRegistry {

    /** The meeting is over: a deferred link may be offered now. */
    interface MeetingStateListener {
        void onReady();
    }

    private static final ActionRegistry INSTANCE = new ActionRegistry();

    private final List<MeetingStateListener> listeners = new ArrayList<>();

    private ActionRegistry() {
    }

    static ActionRegistry getInstance() {
        return INSTANCE;
    }

    /** A meeting is in progress. */
    boolean isBusy() {
        return LiveMeetManager.isMeetInProgress();
    }

    /** Told once, when the meeting in progress ends. */
    synchronized void addListener(MeetingStateListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.isEmpty()) {
            EventBusHelper.register(this);
        }
        listeners.add(listener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(EventBusHelper.DualValueEvent event) {
        if (event.getType() != 257 && event.getType() != 263) {
            return;
        }
        List<MeetingStateListener> ready;
        synchronized (this) {
            ready = new ArrayList<>(listeners);
            listeners.clear();
            EventBusHelper.unregister(this);
        }
        for (MeetingStateListener l : ready) {
            l.onReady();
        }
    }
}
