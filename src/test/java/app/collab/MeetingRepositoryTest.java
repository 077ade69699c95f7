/*
 * Checks that a MeetingRepository reports a newly scheduled meet both through its listener and in
 * its item list. The test signs in, registers a ChangeListener that records only created ids, and
 * lets the account go idle. It then schedules a one-hour meet through UserMeetsInteractor and goes
 * idle again so the callbacks can run. Finally it compares the recorded ids and the repository's
 * items with the id the scheduler returned.
 */
package app.collab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.binder.UserMeetsInteractor;
import app.chat.TestAccount;
import app.model.UserBinder;
import app.update.TracerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's upcoming meets: the meeting repository the dashboard listens to hears a
 * newly scheduled meet and lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRepositoryTest {

    private static final long START = 2_240_611_200_000L; // 2041-01-01, apart from the other tests' meets

    @After
    public void tearDown() {
        // Runs after every test, even one that failed, so the next test starts signed out.
        TestAccount.signOut();
    }

    @Test
    public void listsAndAnnouncesANewMeet() throws Exception {
        TestAccount.signIn();
        MeetingRepository repository = new MeetingRepository(TracerManager.getTracer());
        List<String> created = new ArrayList<>();
        ChangeListener<UserBinder> listener = new ChangeListener<UserBinder>() {
            @Override
            public void onItemsUpdated(Collection<UserBinder> items) {
            }

            @Override
            public void onItemsCreated(Collection<UserBinder> items) {
                for (UserBinder meet : items) {
                    created.add(meet.getId());
                }
            }

            @Override
            public void onItemsDeleted(Collection<UserBinder> items) {
            }
        };
        repository.addListener(listener);
        // Lets work queued by signing in and registering finish before the meet is scheduled, so
        // that later events come only from the schedule.
        TestAccount.idle();

        List<UserBinder> made = new ArrayList<>();
        // The end is START plus 3,600,000 ms, one hour later; TestAccount.collect(made) receives
        // the scheduled meet into made.
        new UserMeetsInteractor().scheduleMeet2("Quarterly review", START, START + TimeUnit.HOURS.toMillis(1),
                "Europe/Berlin", null, null, false, null, 15, false, false, false, 0, null, true, null, null,
                TestAccount.collect(made));
        TestAccount.idle();
        // made.get(0) throws if scheduling delivered nothing, so the test fails here rather than
        // at the assertions.
        String meetId = made.get(0).getId();

        // Exact equality: the listener must have reported this meet once and no other.
        assertEquals(List.of(meetId), created);
        List<String> listed = new ArrayList<>();
        for (UserBinder meet : repository.getItems()) {
            listed.add(meet.getId());
        }
        // This uses contains rather than equals because the repository may also hold meets from
        // other tests.
        assertTrue(listed.contains(meetId));
        // Detaches the listener so it records nothing after the test.
        repository.removeListener(listener);
    }
}
