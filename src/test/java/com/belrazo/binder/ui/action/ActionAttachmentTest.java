/*
 * Builds a workspace through server messages sent as another member, then uses its approval on the
 * device. The setup runs in order: a picture file is stored, an approval with one step assigned to
 * the workspace's other member is created, and the stored file is attached to it. The board id and
 * the file id carry from one message to the next. On the device, the test opens the approval and
 * adds two device files under its comments, then posts a comment. It reopens the approval from the
 * workspace's Actions to see the comment again, then opens the picture in the pager and checks the
 * colour it shows.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import app.files.DevicePicker;
import app.model.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/**
 * She sent Leo an approval with a picture attached (from her desktop); its details list the
 * attachment, which opens in the page viewer. From the + under its comments she adds files of her device; she
 * comments on it there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActionAttachmentTest {

    @Test
    public void opensTheAttachmentOfHerActionFromItsDetails() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t03-attachment"));
        UserBinder workspace = TestAccount.newWorkspaceWith("Harbor Deal", "leo.marsh@example.com");
        String board = workspace.getBoardId();
        // A 40 by 30 all-blue PNG, so that the pixel check at the end has a colour it can only get
        // from this file.
        File picture = File.createTempFile("budget", ".png");
        Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String dana = "dana.reyes@example.com";
        // The path points at the temp file, and the name is what the details list later shows.
        Core.get().sendAs(dana, "{\"type\":\"CREATE_FILE\",\"request_id\":\"t03f\",\"object_id\":\"" + board
                + "\",\"data\":{\"name\":\"Budget Q3.png\",\"path\":\"" + picture.getPath() + "\"}}");
        // The first file id is the picture just stored; the attachment message below refers to it.
        String file = Core.get().arrayValue(board, "", "files")[0];
        String buttons = "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\",\"feed_msg\":\"Approved\","
                + "\"type\":\"ACTION_TYPE_APPROVE\"}]";
        // JSONObject.quote turns the action list into an escaped string, so the step carries its
        // actions as one string value.
        Core.get().sendAs(dana, "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t03t\",\"object_id\":\"" + board
                + "\",\"data\":{\"type\":10,\"title\":\"Sign off budget\",\"sub_title\":\"\",\"status\":10,\"steps\":[{"
                + "\"assignee_user_id\":\"" + Core.get().userId("leo.marsh@example.com") + "\",\"order_number\":100,"
                + "\"type\":0,\"actions\":" + JSONObject.quote(buttons) + "}]}}");
        // Links the stored file to the transaction with sequence 1, the only transaction in this
        // new workspace.
        Core.get().sendAs(dana, "{\"type\":\"CREATE_TRANSACTION_ATTACHMENT_FROM_FILE\",\"request_id\":\"t03a\",\"object_id\":\""
                + board + "\",\"data\":{\"to_board_id\":\"" + board + "\",\"transaction_sequence\":1,"
                + "\"is_support_file\":false,\"files\":[\"" + file + "\"]}}");
        // Lets the queued server messages reach the device before the workspace is opened.
        TestAccount.idle();
        ManageMyActionTest.openFromChat(host, "Harbor Deal", "Sign off budget");
        assertTrue(host.texts().toString(), host.texts().contains("Budget Q3.png"));
        // From the + under its comments she adds two files of her device: each is stored and shown on the page.
        Activity details = host.top();
        for (String name : new String[]{"Pier quote.pdf", "Crane lease.pdf"}) {
            host.tap("iv_addbutton");
            host.tap(details.getString(R.string.Files));
            DevicePicker.pickFromDevice(host, details, name, "%PDF-1.4 budget".getBytes(StandardCharsets.UTF_8));
            host.waitFor(1);
            assertTrue(name + " in " + host.texts(), host.texts().contains(name));
        }
        // Three files: the attached picture plus the two device files, so each file picked was
        // stored in the workspace.
        assertEquals(3, Core.get().arrayValue(board, "", "files").length);
        // She comments under it: the comment is listed on the approval's page, and still is when she opens it again
        // (from the workspace's Actions).
        host.type("et_input", "Crane lease is the cheaper one");
        host.tap("btn_send");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Crane lease is the cheaper one"));
        // Leaves the approval; reopening it from Actions checks that the comment was kept, not
        // only drawn once.
        host.back();
        host.waitFor(1);
        host.tap(details.getString(R.string.Actions));
        host.tap("Sign off budget");
        host.waitFor(1);
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Crane lease is the cheaper one"));

        // The attachment opens in PagerActivity; its page layer's bitmap is read directly.
        host.tap("Budget Q3.png");
        host.waitFor(2);
        assertEquals("PagerActivity", host.top().getClass().getSimpleName());
        BackgroundLayer2 page = ViewFinder.find(host.top().getWindow().getDecorView(), BackgroundLayer2.class);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // (20, 15) is the centre of the 40 by 30 picture, so the pixel is blue only if the picture
        // itself is shown.
        assertEquals(Color.BLUE, shown.getPixel(20, 15));
        assertTrue(page.isShown());
    }
}
