/*
 * Checks that returning to the app with ordinary text on the clipboard shows no meeting-link
 * prompt and leaves the clipboard as copied.
 */
package app.meetinglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;
import standin.Host;

/**
 * Back in the app, copied text that is no meeting link (MeetLinkHandler.parseLinkType) is not
 * offered, and stays on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClipboardTextTest {

    @Test
    public void copiedTextThatIsNoMeetingLinkIsLeftAlone() {
        Host host = MeetingLinks.signedIn("o02-nolink-test");
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copied before the app leaves the foreground, as in ClipboardMeetLinkTest, so the return
        // trip is what reads it.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "https://www.example.org/agenda?id=7"));
        // The trip out of the app and back is the point at which the clipboard is looked at.
        host.away(2);
        assertFalse(host.texts().toString(),
                host.texts().contains(host.top().getString(R.string.Meeting_Link_Detected)));
        // Compared to the exact copied string: unlike a joined meeting link, this clip must not be
        // cleared or changed.
        assertEquals("https://www.example.org/agenda?id=7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
