package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.belrazo.mepwl.R;
import com.belrazo.binder.ui.pageview.ViewFinder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.core.Core;

/**
 * A file posted in the chat is bookmarked (pinned) from its long-press menu; the server holds the pin and the
 * conversation's bookmarks list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinInChatTest {

    @Test
    public void aPinnedChatItemIsInTheBookmarksList() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c08-test"));
        Activity chat = ChatSteps.attachFileInNewConversation(host, "Pier budget.pdf");
        String board = ChatSteps.boardOf(chat);
        String file = Core.get().arrayValue(board, "", "files")[0];

        host.hold("iv_pic_src");
        // The menu's last Bookmark entry pins the item (the one above it marks the feed a favourite);
        // the user scrolls the long menu down to it.
        scrollMenuToEnd(host);
        host.tap(chat.getString(R.string.Bookmark));

        String[] pins = Core.get().arrayValue(board, "", "pins");
        assertEquals(Arrays.toString(pins), 1, pins.length);
        assertEquals(file, Core.get().stringValue(board, pins[0], "base_object"));
        assertEquals("file", Core.get().stringValue(board, pins[0], "base_object_type"));
        host.hold("iv_pic_src");
        scrollMenuToEnd(host);
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.Remove_bookmark)));
        host.back();
        // A message is bookmarked from its menu's first Bookmark (the second marks it a favourite).
        host.type("et_input", "Fuel dock opens at six");
        host.tap("btn_send");
        host.hold("Fuel dock opens at six");
        tapFirstBookmark(host, chat);
        pins = Core.get().arrayValue(board, "", "pins");
        assertEquals(Arrays.toString(pins), 2, pins.length);
        assertEquals(Core.get().arrayValue(board, "", "comments")[0], Core.get().stringValue(board, pins[1], "base_object"));
        host.hold("Fuel dock opens at six"); // and unbookmarked, and bookmarked again
        host.tap(chat.getString(R.string.Remove_bookmark));
        assertEquals(1, Core.get().arrayValue(board, "", "pins").length);
        host.hold("Fuel dock opens at six");
        tapFirstBookmark(host, chat);

        // The conversation's settings open its bookmarks list, which shows the pinned file.
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.hold("Harbor Deal");
        host.tap(host.top().getString(R.string.Settings));
        host.tap("conversation_settings_bookmark_group");
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Pier budget.pdf")));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Fuel dock opens at six")));
        // Tapped, the message's bookmark takes her back to the chat, at the message.
        Activity bookmarks = host.top();
        host.tap("Fuel dock opens at six");
        host.waitFor(1);
        assertTrue(bookmarks.isFinishing());
        assertEquals(chat.getClass(), host.top().getClass());
        assertTrue(host.texts().toString(), host.texts().contains("Fuel dock opens at six"));
        // From the chat's own settings, the bookmark of a message well before the newest rows shows it.
        for (int i = 1; i <= 15; i++) {
            host.type("et_input", "Later note " + i);
            host.tap("btn_send");
        }
        assertFalse(host.texts().toString(), host.texts().contains("Fuel dock opens at six"));
        host.tap("title_layout");
        host.tap("conversation_settings_bookmark_group");
        host.tap("Fuel dock opens at six");
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Fuel dock opens at six"));
        // From Home (the workspace's Settings -> Bookmarks) too, with 20 messages after it.
        for (int i = 16; i <= 20; i++) {
            host.type("et_input", "Later note " + i);
            host.tap("btn_send");
        }
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.hold("Harbor Deal");
        host.tap(host.top().getString(R.string.Settings));
        host.tap("conversation_settings_bookmark_group");
        host.tap("Fuel dock opens at six");
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Fuel dock opens at six"));
    }

    private static void scrollMenuToEnd(Host host) {
        ListView menu = menu();
        menu.setSelection(menu.getCount() - 1);
        host.settle();
    }

    /** Taps the message menu's first Bookmark (the second, below it, marks the message a favourite). */
    private static void tapFirstBookmark(Host host, Activity chat) {
        ListView menu = menu();
        int i = 0;
        while (!chat.getString(R.string.Bookmark).equals(String.valueOf(menu.getItemAtPosition(i)))) {
            i++;
        }
        menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, menu.getItemIdAtPosition(i));
        host.settle();
    }

    private static ListView menu() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        return ViewFinder.find(roots.get(roots.size() - 1), ListView.class);
    }
}
