package app.meetinglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.model.UserBinder;
import app.task.DeviceHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepwl.R;
import standin.Host;
import standin.core.Core;

/** A meeting link tapped in another app opens the app, which joins that meeting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JoinMeetLinkTest {

    /** The link of an invitation, tapped in another app: the system hands it to whoever handles it. */
    private static void tapLink(Host host, String sessionCode) {
        Uri link = Uri.parse(DeviceHelper.buildMeetLinkOnDomain(sessionCode, false));
        host.top().getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, link)
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }

    @Test
    public void meetingLinkJoinsTheMeeting() {
        Host host = MeetingLinks.signedIn("m02-test");
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Budget call");
        String key = meet.getMeetSessionKey();
        tapLink(host, key);
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        // The server started the meeting of its owner, who joined it.
        assertTrue(Core.get().boolValue(meet.getBoardId(), "", "is_meet_started"));
    }

    @Test
    public void linkOfNoMeetingSaysItCannotBeJoined() {
        Host host = MeetingLinks.signedIn("m02-nomeet-test");
        tapLink(host, "123456789");
        assertTrue(host.texts().toString(),
                host.texts().contains(host.top().getString(R.string.Would_Not_Be_Able_To_Join_The_Meeting)));
        assertNull(LiveMeetManager.getInstance().getMeetId());
    }
}
