package app.meetinglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.model.UserBinder;
import app.task.DeviceHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import standin.Host;

/** Back in the app with a meeting link on the clipboard, the user is offered it and joins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipboardMeetLinkTest {

    @Test
    public void copiedMeetingLinkIsOfferedAndJoined() {
        Host host = MeetingLinks.signedIn("o02-test");
        UserBinder meet = MeetingLinks.scheduleMeet(host, "Design review");
        String key = meet.getMeetSessionKey();
        // The link is copied in another app (an invitation mail) while this one is in the background.
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", DeviceHelper.buildMeetLinkOnDomain(key, false)));
        host.away(2);
        assertTrue(host.texts().toString(),
                host.texts().contains(host.top().getString(R.string.Meeting_Link_Detected)));
        host.tap(host.top().getString(R.string.Join));
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        // The offered link is used once: the clipboard no longer holds it.
        assertFalse(clipboard.hasPrimaryClip());
    }
}
