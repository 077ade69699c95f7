package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import androidx.fragment.app.FragmentManager;

import app.model.UserBinder;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * The conversation's settings offer its email address: the row opens the address the server gave the
 * workspace, and Copy puts it on the clipboard. Its bookmarks row shows its label.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConversationEmailTest {

    @Test
    public void theWorkspaceEmailAddressIsShownAndCopied() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-email-test"));
        UserBinder chat = ArchiveFromSettingsTest.openSettingsOfNewConversation(host);
        String address = Core.get().stringValue(chat.getBoardId(), "", "email_address");
        // the bookmarks row beside it is labelled, as a row to tap
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Bookmarks)));

        host.tap(host.top().getString(R.string.Email_Address));
        // The email page, laid over the settings, hides them and takes its taps.
        View page = FragmentManager.findFragment(host.top().findViewById(R.id.conversation_email_address)).requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        assertTrue(address + " " + host.texts(), host.texts().contains(address));
        host.tap(host.top().getString(R.string.Copy));

        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Successfully_copied)));
    }
}
