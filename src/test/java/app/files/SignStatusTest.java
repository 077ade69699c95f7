package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/**
 * The user sent a file for Leo to sign (from her other device); she opens it from the chat and sees Leo as
 * its signer, signing, none of one signed; she sends him a reminder from his row's menu, which the server keeps and
 * the menu then dates; once Leo has signed on his device, his row reads Signed, and the chat tells that he signed
 * and that the file is completed. On the file's page she comments; her comment stays listed there; a file
 * of her device she attaches there is listed too, the chat's row for it names both files, and the timeline tells of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignStatusTest {

    @Test
    public void theSenderSeesHerSignerAndRemindsHim() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "sign-status-test"));
        SignRequestSetup sent = SignRequestSetup.sendToLeo("Dock permit review", "Dock permit.pdf",
                "<image x='40' y='600' width='200' height='50'/>");
        SignRequestSetup.openDetails(host, "Dock permit review", "Dock permit.pdf");
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        assertTrue(host.texts().contains(host.top().getString(R.string.Signing_x)));
        assertTrue(host.texts().contains("0/1"));

        // His row's menu control says what it opens, in a size a finger reaches.
        android.view.View menu = host.top().findViewById(R.id.iv_right);
        float dp = host.top().getResources().getDisplayMetrics().density;
        assertTrue(menu.getContentDescription() + " " + menu.getWidth() + " x " + menu.getHeight(), menu.getHeight() >= 40 * dp
                && host.top().getString(R.string.More_Options).equals(String.valueOf(menu.getContentDescription())));
        host.tap("iv_right");
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Send_Reminder));
        host.waitFor(1);
        long reminded = Core.get().longValue(sent.board, sent.signee, "last_reminder_time");
        assertTrue(reminded > 0);
        host.tap("iv_right");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith(
                host.top().getString(R.string.Last_sent_date, ""))));
        host.back();
        // She comments on the file on its page: the comment is listed there.
        host.type("et_input", "Please sign it before Friday");
        host.tap("btn_send");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Please sign it before Friday"));

        // Leo fills his field and submits on his own device.
        Core.get().sendAs(SignRequestSetup.SENDER, "{\"type\":\"SUBMIT_SIGNATURE_ELEMENT_DRAFT\",\"object_id\":\""
                + sent.board + "\",\"item_id\":\"" + sent.field + "\",\"data\":{\"draft_value\":\"Leo\"}}");
        Core.get().sendAs(SignRequestSetup.SENDER, "{\"type\":\"UPDATE_BOARD_SIGNATURE\",\"object_id\":\"" + sent.board
                + "\",\"item_id\":\"" + sent.sign + "\",\"data\":{\"signees\":[{\"sequence\":"
                + Core.get().longValue(sent.board, sent.signee, "sequence") + ",\"is_submitted\":true}]}}");
        host.waitFor(2);
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Signed)));
        assertTrue(host.texts().contains(host.top().getString(R.string.Completed)));

        // Back in the chat, below the line that sent it to Leo: a line that he signed it, and one that it is completed.
        host.back();
        host.waitFor(1);
        for (String line : new String[]{"Dock permit.pdf assigned to Leo Marsh",
                host.top().getString(R.string.user_signed_action, "Leo Marsh", "Dock permit.pdf"),
                host.top().getString(R.string.action_completed_, "Dock permit.pdf")}) {
            assertTrue(line + " in " + host.texts(), host.texts().stream().anyMatch(t -> t.startsWith(line)));
        }
        // Opened again, the file's page still lists her comment.
        host.tap(host.texts().stream().filter(t -> t.startsWith("Dock permit.pdf assigned to")).findFirst().get());
        host.waitFor(2);
        host.snapshot();
        assertTrue(host.texts().toString(), host.texts().contains("Please sign it before Friday"));
        // From the + under the comments she attaches a file of her device: it is the file's attachment, listed there.
        Activity details = host.top();
        host.tap("iv_addbutton");
        host.tap(details.getString(R.string.Files));
        DevicePicker.pickFromDevice(host, details, "Harbour map.pdf", OpenPdfInTest.pierPlan());
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("Harbour map.pdf"));
        // Right after the pick its name is in sight in the page's list, whole, in a row that names her once.
        View list = details.findViewById(R.id.recyclerView);
        TextView name = ViewFinder.shownWhole(list, "Harbour map.pdf");
        Rect listShown = new Rect();
        Rect nameShown = new Rect();
        list.getGlobalVisibleRect(listShown);
        host.snapshot();
        assertTrue(nameShown + " in " + listShown, name != null && name.getGlobalVisibleRect(nameShown)
                && listShown.contains(nameShown));
        ArrayList<View> named = new ArrayList<>();
        ViewFinder.rowOf(list, "Harbour map.pdf").findViewsWithText(named, "Dana Reyes", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(named.toString(), 1, named.size());
        assertEquals(1, Core.get().arrayValue(sent.board, sent.sign, "signature_references").length);
        // Back in the chat, the row that tells of it names the e-sign file in its title and the attached file
        // under it, both in sight, with no blank above the title nor under the file.
        host.back();
        host.waitFor(1);
        host.snapshot();
        TextView title = host.top().findViewById(R.id.tv_reply_title);
        View row = title;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        TextView attached = ViewFinder.shownWhole(row, "Harbour map.pdf");
        String texts = "'" + title.getText() + "' in " + host.texts();
        assertTrue(texts, ViewFinder.shownWhole(row, "Dock permit.pdf") == title && attached != null);
        assertTrue(top(title) - top(row) + " px above the title, " + (top(row) + row.getHeight() - top(attached)
                - attached.getHeight()) + " px under the file", top(title) - top(row) <= 32 * dp
                && top(row) + row.getHeight() - top(attached) - attached.getHeight() <= 12 * dp);
        // Above it, the attached file's own row shows its first page (the plan's blue box), not a blank square.
        View picture = ViewFinder.rowOf((View) row.getParent(), "Harbour map.pdf").findViewById(R.id.iv_pic_src);
        Bitmap drawn = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(drawn));
        int box = drawn.getPixel(drawn.getWidth() * 3 / 10, drawn.getHeight() / 2);
        assertTrue(Integer.toHexString(box), Color.blue(box) > 200 && Color.red(box) < 60 && Color.green(box) < 60);
        // Back through the chat to the timeline: the workspace's last line tells of the attachment.
        host.back();
        host.waitFor(1);
        String added = details.getString(R.string.x_added_an_attachment_title, details.getString(R.string.You),
                "Harbour map.pdf");
        assertTrue(added + " in " + host.texts(), host.texts().contains(added));
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }
}
