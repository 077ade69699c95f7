package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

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

/** E02: a long press on a page drops a comment pin there; the comment typed for it is kept at that point and pinned on the page. */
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
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() / 2f;
        float y = at[1] + page.getHeight() / 2f;
        View root = viewer.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.waitFor(1);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();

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
    }
}
