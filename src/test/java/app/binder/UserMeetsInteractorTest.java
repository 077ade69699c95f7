package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.MeetRepository;
import app.chat.TestAccount;
import app.model.BizGroupMember;
import app.model.User;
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
 * Calendar and scheduling through the meet interactor the calendar and the scheduler
 * use, on the stand-in backend: a scheduled meet shows in the calendar window it falls in, and it
 * can be edited, accepted and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMeetsInteractorTest {

    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    /** Far from the other tests' meets (the stand-in core lives for the whole test JVM). */
    private static final long DAY0 = 2_208_988_800_000L; // 2040-01-01

    private final UserMeetsInteractor meets = new UserMeetsInteractor();

    @After
    public void tearDown() {
        TestAccount.signOut();
    }

    private UserBinder schedule(String topic, long start) {
        List<UserBinder> made = new ArrayList<>();
        meets.scheduleMeet2(topic, start, start + HOUR, "Europe/Berlin", null, "Agenda of " + topic,
                false, null, 15, false, false, false, 0, null, true, null, null, TestAccount.collect(made));
        TestAccount.idle();
        assertEquals(1, made.size());
        return made.get(0);
    }

    private List<String> idsBetween(long from, long to) {
        List<Collection<UserBinder>> got = new ArrayList<>();
        meets.fetchMeetsInRange(from, to, TestAccount.collect(got));
        TestAccount.idle();
        List<String> ids = new ArrayList<>();
        for (UserBinder m : got.get(0)) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** The calendar loads the meets of the days it shows, and not those of other days. */
    @Test
    public void calendarWindowListsOnlyItsMeets() throws Exception {
        TestAccount.signIn();
        UserBinder monday = schedule("Monday sync", DAY0 + 24 * 10 * HOUR);
        UserBinder later = schedule("Later sync", DAY0 + 24 * 20 * HOUR);

        List<String> ids = idsBetween(DAY0 + 24 * 10 * HOUR - HOUR, DAY0 + 24 * 11 * HOUR);
        assertTrue(ids.contains(monday.getId()));
        assertFalse(ids.contains(later.getId()));
    }

    /** Edit the topic, answer tentative, then accept the invitation, then delete the meet: it leaves the calendar. */
    @Test
    public void editsAcceptsAndDeletesAMeet() throws Exception {
        TestAccount.signIn();
        long start = DAY0 + 24 * 30 * HOUR;
        UserBinder meet = schedule("Draft", start);

        List<UserBinder> done = new ArrayList<>();
        meets.updateMeet2(meet, null, "Final", start, start + 2 * HOUR, "Europe/Berlin", null, null, null, null,
                false, true, null, null, null, null, null, null, null, null, null, 0, 0, false,
                TestAccount.collect(done));
        TestAccount.idle();
        UserBinder reread = new UserBinder(meet.getObjectId(), meet.getId());
        assertEquals("Final", reread.getMeetTopic());
        assertEquals(start + 2 * HOUR, reread.getScheduledEndTime());

        List<Void> accepted = new ArrayList<>();
        meets.setRsvpTentative(reread, TestAccount.collect(accepted));
        TestAccount.idle();
        assertEquals(30, new UserBinder(meet.getObjectId(), meet.getId()).getRsvpStatus());
        meets.setRsvpAccepted(reread, TestAccount.collect(accepted));
        TestAccount.idle();
        assertEquals(2, accepted.size());
        assertEquals(10, new UserBinder(meet.getObjectId(), meet.getId()).getRsvpStatus());

        meets.deleteMeet2(reread, TestAccount.collect(done));
        TestAccount.idle();
        assertFalse(idsBetween(start - HOUR, start + 3 * HOUR).contains(meet.getId()));
    }

    /** The meet repository finds the signed-in user and searches the org's members through its sources. */
    @Test
    public void meetRepositoryReachesItsSources() throws Exception {
        TestAccount.signIn();
        String me = TracerManager.getTracer().getUserId();
        User found = MeetRepository.getInstance().findBinder(me);
        assertTrue(found != null && me.equals(found.getUserId()));

        List<List<BizGroupMember>> members = new ArrayList<>();
        MeetRepository.getInstance().loadMeets("", TestAccount.collect(members));
        TestAccount.idle();
        assertEquals(1, members.size());
    }

    /** A calendar window that ends before it starts is a caller's fault, refused before any request. */
    @Test(expected = IllegalArgumentException.class)
    public void refusesAnInvertedWindow() {
        meets.subscribeMeets2(200, 100, null);
    }
}
