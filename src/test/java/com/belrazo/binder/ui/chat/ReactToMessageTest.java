package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belrazo.binder.ui.emoji2.MXPickEmojiActivity;
import com.belrazo.mepwl.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A reaction picked for a message from its long-press menu shows under it and the server holds it;
 * a long press on the reaction lists who reacted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReactToMessageTest {

    private static final String THUMBS_UP = "\uD83D\uDC4D";

    @Test
    public void pickedReactionShowsUnderTheMessageWithWhoReacted() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c04-test"));
        ChatSteps.sendInNewConversation(host, "Docks open at nine");
        String board = ChatSteps.boardOf(host.top());

        host.hold("Docks open at nine");
        host.tap(host.top().getString(R.string.Add_Reaction));
        // The picker's grid draws emoji glyphs, which this host's fonts lack: the pick is its result.
        Activity picker = host.top();
        assertEquals(MXPickEmojiActivity.class, picker.getClass());
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra(MXPickEmojiActivity.KEY_EMOJI, THUMBS_UP));
        picker.finish();
        host.settle();

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String feed = Core.get().arrayValue(board, "", "feeds")[1];
        assertTrue(Core.get().stringValue(board, feed, "all_reactions").contains(THUMBS_UP));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains(THUMBS_UP)));
        // The message itself is the only one sent: the reaction is no new message.
        assertEquals(1, Core.get().arrayValue(board, "", "comments").length);

        // Held after a snapshot (as the start command takes one after each step), the chip still lists who reacted.
        host.snapshot();
        host.hold(THUMBS_UP + " 1");
        assertEquals("ReactionUserListActivity", host.top().getClass().getSimpleName());
        String me = Core.get().stringValue(Core.get().signedInUser(), "", "name");
        assertTrue(host.texts().toString(), host.texts().contains(me) && host.texts().contains(host.top().getString(R.string.x_You_x)));
        // Her avatar is a picture beside her name, not a bar across the row.
        View avatar = host.top().findViewById(R.id.user_avatar);
        assertEquals(avatar.getHeight(), avatar.getWidth());
    }
}
