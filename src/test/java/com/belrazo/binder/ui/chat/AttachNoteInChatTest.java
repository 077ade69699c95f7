package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.mepwl.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * From the chat's add panel (Note) the user writes a note in the web note editor and taps Done: the
 * note is stored as a file of the conversation, named by its first line. Robolectric's WebView runs no
 * script, so the test answers the editor's save call as the page's script would: with the page's HTML,
 * through the bridge the editor gave the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachNoteInChatTest {

    @Test
    public void aWrittenNoteIsStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-note-test"));
        Activity chat = ChatSteps.newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        // Each entry of the panel has its label under its own picture.
        View entry = ((ViewGroup) chat.findViewById(R.id.add_file_recyclerView)).getChildAt(0);
        assertTrue(entry.findViewById(R.id.item_text).getTop() >= entry.findViewById(R.id.item_icon).getBottom());
        ChatSteps.tapAddEntry(host, chat.getString(R.string.Note));

        Activity editor = host.top();
        Object page = shadowOf(findWebView(editor.getWindow().getDecorView())).getJavascriptInterface("HtmlEditor");
        host.tap(editor.getString(R.string.Done));
        Method saveHtml = page.getClass().getMethod("saveHtml", String.class);
        saveHtml.setAccessible(true);
        saveHtml.invoke(page, "<html><head></head><body><p>Pier budget 40k</p><p>ask the harbor office</p></body></html>");
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        String name = Core.get().stringValue(board, files[0], "name");
        assertTrue(name, name.startsWith("Pier budget 40k"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
