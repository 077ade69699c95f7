package app.conversation;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.model.UserBinder;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** From a conversation's settings its owner archives it for herself: the server holds it archived. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArchiveFromSettingsTest {

    @Test
    public void archiveFromTheSettingsIsStored() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-archive-test"));
        UserBinder chat = openSettingsOfNewConversation(host);
        // Beside the archive button, a small help control tells what archiving does.
        View help = host.top().findViewById(R.id.btn_question_mark);
        assertTrue(help.getWidth() + " px", help.getWidth() < help.getResources().getDisplayMetrics().widthPixels / 4);
        // It stands right after the archive button's label, a picture with no text of its own.
        View archive = host.top().findViewById(R.id.conversation_settings_archive);
        assertTrue(help.getLeft() - archive.getRight() + " px", help.getLeft() - archive.getRight() < help.getWidth());
        assertTrue(!(help instanceof TextView));
        host.tap(host.top().getString(R.string.learn_more));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.archiving_workspace)));
        host.tap(host.top().getString(R.string.Dismiss));
        host.tap("conversation_settings_archive");
        // The owner picks the archive's range: for herself (the first choice, taken).
        assertTrue(host.texts().toString(), host.texts().contains("As the workspace owner, please select the archive range."));
        host.tap(host.top().getString(R.string.Archive));

        assertTrue(Core.get().boolValue(chat.getObjectId(), chat.getId(), "is_archive"));
    }

    /** A new conversation; back on the timeline, its long-press menu's Settings. */
    static UserBinder openSettingsOfNewConversation(Host host) {
        UserBinder chat = ChatSteps.newConversationOnTimeline(host, "Harbor launch plan");
        host.hold("Harbor launch plan");
        host.tap(host.top().getString(R.string.Settings));
        return chat;
    }
}
