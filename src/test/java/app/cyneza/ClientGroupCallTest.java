package app.cyneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.mepsdk.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import app.fenvaria.MeetingRequestTest;
import standin.Host;
import standin.core.Core;

/**
 * A call with a client group's member: from the profile of the client group "Harbor Clients"
 * Dana holds her client Leo's row and picks Call: the call screen rings him, and the server holds the
 * call's meeting, started, of the two of them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientGroupCallTest {

    @Test
    public void managerCallsAClientOfTheGroup() throws Exception {
        // Leo is her client: he connected with her (a call across the client line goes through their relation)
        MeetingRequestTest.leoIsDanasContact();
        Host host = ClientGroupChatTest.groupProfileOpened("p06-client-group-call");
        host.hold("Leo Marsh");
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Call));
        host.waitFor(2);

        assertEquals(host.texts().toString(), "LiveMeetActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Calling_)));
        Core core = Core.get();
        String board = LiveMeetManager.getInstance().getMeetObject().getBoardId();
        assertTrue(core.boolValue(board, "", "is_meet_started"));
        Set<String> members = new HashSet<>();
        for (String m : core.arrayValue(board, "", "users")) {
            members.add(core.stringValue(board, m, "user_id"));
        }
        assertEquals(Set.of(core.userId("dana.reyes@example.com"), core.userId("leo.marsh@example.com")), members);
    }
}
