/*
 * Two tests open a PDF added to a new workspace in the page viewer, tap the middle of its
 * BackgroundLayer2 so the panel shows again, and open the comments screen, where text is typed
 * into et_input and sent. The first test checks the board that Core holds for the workspace:
 * exactly one comment, with the sent text, whose original_file is the board's first file. The
 * second sends twelve comments in a row and checks that the last one is shown.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.files.OpenPdfInTest;
import standin.Host;
import standin.core.Core;

/**
 * The page viewer's comments button opens the file's details (its conversation, over the page); a comment
 * sent there is the file's and shows in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FileCommentsTest {

    @Test
    public void aCommentSentFromTheViewerIsTheFilesAndShowsInItsDetails() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "file-comments-test"));
        // The workspace screen is kept because the board id is read from it later; the viewer's
        // activity is not used for that.
        Activity chat = PageFiles.workspaceWithFile(host, "Pier plan.pdf", OpenPdfInTest.pierPlan());
        host.tap("Pier plan.pdf");
        host.waitFor(2);
        Activity viewer = host.top();
        BackgroundLayer2 page = ViewFinder.find(viewer.getWindow().getDecorView(), BackgroundLayer2.class);
        AnnotatePageTest.tap(viewer, page, page.getWidth() / 2f, page.getHeight() / 2f); // the page's panel comes back
        host.settle();

        host.tap("page_comments");
        host.waitFor(1);
        // The comments button must open the details screen as a new top activity, not a panel
        // inside the viewer.
        assertEquals(HalfFlowDetailActivity.class, host.top().getClass());
        host.type("et_input", "Check the totals");
        host.tap("btn_send");
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains("Check the totals"));
        // The board is read after the one-second wait, so the sent comment has reached Core by
        // then.
        String board = ChatSteps.boardOf(chat);
        String[] comments = Core.get().arrayValue(board, "", "comments");
        assertEquals(Arrays.toString(comments), 1, comments.length);
        assertEquals("Check the totals", Core.get().stringValue(board, comments[0], "text"));
        // Only one file was added, so the board's first file is taken to be the PDF the comment
        // was sent from.
        assertEquals(Core.get().arrayValue(board, "", "files")[0], Core.get().stringValue(board, comments[0], "original_file"));
    }

    @Test
    public void theNewestCommentShowsAfterManyAreSent() throws Exception {
        // Each test uses a directory of its own under build.dir, which defaults to target.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "file-comments-newest-test"));
        PageFiles.workspaceWithFile(host, "Pier plan.pdf", OpenPdfInTest.pierPlan());
        host.tap("Pier plan.pdf");
        host.waitFor(2);
        Activity viewer = host.top();
        BackgroundLayer2 page = ViewFinder.find(viewer.getWindow().getDecorView(), BackgroundLayer2.class);
        AnnotatePageTest.tap(viewer, page, page.getWidth() / 2f, page.getHeight() / 2f);
        host.settle();
        host.tap("page_comments");
        host.waitFor(1);

        // Each send waits a second so it has landed before the next text is typed into the same
        // field.
        for (int i = 1; i <= 12; i++) {
            host.type("et_input", "Total number " + i);
            host.tap("btn_send");
            host.waitFor(1);
        }

        // Only the twelfth text is checked, so the list must show its newest entry without any
        // scrolling by the test.
        assertTrue(host.texts().toString(), host.texts().contains("Total number 12"));
    }
}
