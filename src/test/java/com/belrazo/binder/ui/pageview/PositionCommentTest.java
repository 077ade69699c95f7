package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import app.span.NumberBadgeView;
import standin.Host;
import standin.core.Core;

/**
 * A long press on a page drops a comment pin there; the comment typed for it is kept at that point and pinned on the
 * page. A tap on the pin opens the comment's page, where a reply is kept and listed, also when opened again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PositionCommentTest {

    @Test
    public void aCommentIsPinnedWhereThePageWasHeld() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "position-comment-test"));
        Activity chat = PageFiles.workspaceWithPicture(host, "Dock photo.png");
        host.tap("Dock photo.png");
        Activity viewer = host.top();
        assertTrue(String.valueOf(viewer), viewer instanceof PagerActivity);

        // a finger held on the middle of the picture (shown at 160 x 120 in the page's middle)
        AnnotationView page = ViewFinder.find(viewer.getWindow().getDecorView(), AnnotationView.class);
        // held, then Cancel; held and Back; held and Send with no text: no blank pin is left where she held
        press(host, page, true);
        assertNotNull(ViewFinder.find(page, NumberBadgeView.class));
        host.tap(viewer.getString(R.string.Cancel));
        host.snapshot();
        assertNull("a pin is left after Cancel", ViewFinder.find(page, NumberBadgeView.class));
        press(host, page, true);
        assertTrue(host.texts().toString(), host.texts().contains(viewer.getString(R.string.new_comment)));
        host.back();
        assertNull("a pin is left after Back", ViewFinder.find(page, NumberBadgeView.class));
        press(host, page, true);
        host.tap(viewer.getString(R.string.Send));
        assertNull("a pin is left after an empty Send", ViewFinder.find(page, NumberBadgeView.class));

        press(host, page, true);

        assertTrue(host.texts().toString(), host.texts().contains(viewer.getString(R.string.new_comment)));
        host.type("edit_dialog", "Check the crane here");
        host.tap(viewer.getString(R.string.Send));
        host.waitFor(1);

        String board = ChatSteps.boardOf(chat);
        String file = Core.get().arrayValue(board, "", "files")[0];
        String pageId = Core.get().arrayValue(board, file, "pages")[0];
        String[] comments = Core.get().arrayValue(board, pageId, "page_position_comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Check the crane here", Core.get().stringValue(board, comments[0], "text"));
        // the middle of the 40 x 30 picture
        assertEquals(20, Core.get().intValue(board, comments[0], "x"), 2);
        assertEquals(15, Core.get().intValue(board, comments[0], "y"), 2);

        NumberBadgeView pin = ViewFinder.find(page, NumberBadgeView.class);
        assertNotNull(pin);
        assertTrue(pin.isShown());

        // a finger taps the pin where it is drawn: the comment's page opens over the viewer, with its text and author
        tapPin(host, viewer);
        Activity details = host.top();
        assertTrue("the pin opened nothing: " + details + " shows " + host.texts(), details != viewer);
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Check the crane here"));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Dana Reyes")));
        View text = details.findViewById(R.id.tv_comment); // in sight under the page's picture, whole
        Rect shown = new Rect();
        assertTrue(shown.toString(), text.getGlobalVisibleRect(shown) && shown.height() == text.getHeight());

        // a reply typed and sent there is stored and listed on the page
        host.type("et_input", "Crane moved on Monday");
        host.tap("btn_send");
        host.waitFor(1);
        String[] replies = Core.get().arrayValue(board, pageId, "page_comments");
        assertEquals(Arrays.toString(replies), 1, replies.length);
        assertEquals("Crane moved on Monday", Core.get().stringValue(board, replies[0], "text"));
        swipeUp(host);
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Crane moved on Monday"));

        // and on the page opened again from the pin
        host.back();
        assertTrue(String.valueOf(host.top()), host.top() == viewer);
        tapPin(host, viewer);
        assertTrue(String.valueOf(host.top()), host.top() != viewer);
        swipeUp(host);
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Check the crane here"));
        assertTrue(host.texts().toString(), host.texts().contains("Crane moved on Monday"));
    }

    /** A finger drags the comment page's list up by its height, to its end (three drags at most). */
    private static void swipeUp(Host host) {
        View root = host.top().getWindow().getDecorView();
        RecyclerView list = ViewFinder.find(root, RecyclerView.class);
        for (int n = 0; n < 3 && list.canScrollVertically(1); n++) {
            int[] at = new int[2];
            list.getLocationInWindow(at);
            float x = at[0] + list.getWidth() / 2f;
            float from = at[1] + list.getHeight() - 10;
            float to = at[1] + 10;
            long down = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int i = 1; i <= 10; i++) {
                root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x, to, 0));
            host.settle();
        }
    }

    /** A finger taps the middle of the page's pin. */
    private static void tapPin(Host host, Activity viewer) {
        press(host, ViewFinder.find(viewer.getWindow().getDecorView(), NumberBadgeView.class), false);
    }

    /** Presses the screen at the middle of the view, down and up (held a second when {@code hold}), as a finger does. */
    private static void press(Host host, View v, boolean hold) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            host.waitFor(1);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, hold ? SystemClock.uptimeMillis() : down + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }
}
