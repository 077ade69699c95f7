package meet.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.binder.MeetStatusInteractorImpl;
import app.binder.PageListener;
import app.chat.TestAccount;
import app.update.TracerManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Meetings and their rings through the meeting session layer (SessionManager, MeetSessionProvider and the live
 * session interactor) on the stand-in backend; joining while signed out is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    /**
     * Receives the provider from a successful join; startMeeting expects exactly one entry.
     */
    private final List<MeetSessionProvider> joined = new ArrayList<>();
    /**
     * Shared error sink for every callback made by collect; typed Object because it holds
     * MeetError values.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        TestAccount.signOut();
    }

    /**
     * Sends a success result to the caller's list and an error to results, so counting the
     * caller's list tells whether the call succeeded.
     */
    private <T> MeetCallback<T> collect(List<? super T> into) {
        return new MeetCallback<T>() {
            @Override
            public void onSuccess(T result) {
                into.add(result);
            }

            @Override
            public void onError(MeetError error) {
                results.add(error);
            }
        };
    }

    private MeetSessionProvider startMeeting(String topic) throws Exception {
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        SessionManager sessions = SessionManager.getInstance();
        sessions.initialize(app);
        SessionApi.SessionConfig config = new SessionApi.SessionConfig();
        config.topic = topic;
        // No session id is passed here, only the topic; the provider arrives through the callback
        // into joined.
        sessions.joinSession(app, null, TracerManager.getTracer(), config, null, collect(joined));
        // The size check follows idle so the join's callback has had its chance to run first.
        TestAccount.idle();
        assertEquals(results.toString(), 1, joined.size());
        return joined.get(0);
    }

    private void endForAll(MeetSessionProvider meet) {
        List<Void> ended = new ArrayList<>();
        meet.forceEndSession(collect(ended));
        TestAccount.idle();
        assertEquals(results.toString(), 1, ended.size());
        // After a force-end for all, SessionManager must no longer hold a current session.
        assertNull(SessionManager.getInstance().getMeetSession());
    }

    /** In the meeting the host locks it and mutes everyone, then ends it for all. */
    @Test
    public void hostLocksMutesAllAndEndsTheMeeting() throws Exception {
        MeetSessionProvider meet = startMeeting("Review");
        List<Void> done = new ArrayList<>();
        meet.getSessionBinder().lockMeet(TestAccount.collect(done));
        TestAccount.idle();
        assertEquals(1, done.size());
        // The lock is checked both through its callback and through the binder's own state.
        assertTrue(meet.getSessionBinder().isLocked());

        List<Void> muted = new ArrayList<>();
        meet.muteAllPeers(collect(muted));
        TestAccount.idle();
        assertEquals(results.toString(), 1, muted.size());
        endForAll(meet);
    }

    /** A ring watches the meeting's join status: the host is in, then the meeting ends for all. */
    @Test
    public void ringHearsJoinedThenEnded() throws Exception {
        MeetSessionProvider meet = startMeeting("Call");
        List<String> heard = new ArrayList<>();
        MeetStatusInteractorImpl status = new MeetStatusInteractorImpl();
        status.onPageEvent(meet.getSessionId(), new PageListener.PageEventCallback() {
            @Override
            public void onUserNotJoin(int rsvpStatus, long updatedTime) {
                heard.add("not joined");
            }

            @Override
            public void onRsvpStatusChanged(int rsvpStatus) {
                heard.add("rsvp");
            }

            @Override
            public void onMeetEnded() {
                heard.add("ended");
            }

            @Override
            public void onUserJoined() {
                heard.add("joined");
            }

            @Override
            public void onUserDeclined() {
                heard.add("declined");
            }
        });
        // Only the last report is checked, since earlier ones depend on how the status settles; it
        // must be joined before the end and ended after it.
        status.onEnd();
        TestAccount.idle();
        assertEquals("joined", heard.get(heard.size() - 1));
        endForAll(meet);
        assertEquals("ended", heard.get(heard.size() - 1));
        status.onRefresh();
    }

    @Test
    public void refusesToJoinWhileSignedOut() {
        Application app = RuntimeEnvironment.getApplication();
        SessionApi.SessionConfig config = new SessionApi.SessionConfig();
        // Nothing signed in before this join, so it must fail through onError: joined stays empty,
        // results gets one entry, and no session is held.
        config.sessionId = "123456789";
        SessionManager.getInstance().joinSession(app, config.sessionId, TracerManager.getTracer(), config, null,
                collect(joined));
        TestAccount.idle();
        assertTrue(joined.isEmpty());
        assertEquals(1, results.size());
        assertNull(SessionManager.getInstance().getMeetSession());
    }
}
