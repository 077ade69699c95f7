package todo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.chat.TestAccount;
import app.files.DevicePicker;
import app.model.UserBinder;
import standin.Host;
import standin.core.Core;
import standin.core.Speech;

/**
 * A member adds a to-do in the workspace; the user opens its details from the chat card, comments on
 * the to-do there (she dictates it: the microphone's first tap asks for it, she allows it, the listening
 * panel shows its Cancel and Done) and marks it complete; when the member assigns it to the user, the chat tells of it.
 * Its page's creation row then names whom it went to first; from the + under its comments she adds files of her device. From the page's menu she deletes it, and the page closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TodoDetailsTest {

    @Test
    public void commentsAndCompletesAToDo() throws Exception {
        Core.get().setOrgSetting("enable_ai", true);
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t04-complete-test"));
        String board = openToDo(host);
        Activity details = host.top();
        assertEquals("MXStackActivity", details.getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Call the bank"));
        assertTrue(host.texts().contains(details.getString(R.string.To_Do_)));
        assertTrue(host.texts().contains(details.getString(R.string.Complete)));
        Button stt = details.findViewById(R.id.btn_stt); // its word has room in the layout
        int width = stt.getLayoutParams().width;
        assertTrue(width + " " + stt.getTotalPaddingLeft() + " " + stt.getTotalPaddingRight(),
                width - stt.getTotalPaddingLeft() - stt.getTotalPaddingRight() >= stt.getPaint().measureText("Aa"));

        String todo = Core.get().arrayValue(board, "", "todos")[0];
        Speech.say("Called, waiting for the reply");
        host.tap("btn_stt");
        ShadowActivity.PermissionsRequest ask = shadowOf(details).getLastRequestedPermission();
        shadowOf(details.getApplication()).grantPermissions(ask.requestedPermissions);
        int[] allowed = new int[ask.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        details.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, allowed);
        host.waitFor(2);
        host.snapshot();
        assertTrue("listening shows its Cancel and Done; panel " + details.findViewById(R.id.stt_listening_container).getVisibility()
                + ", composer " + details.findViewById(R.id.layout_input_box).getVisibility(), details.findViewById(R.id.btn_stt_close).isShown()
                && details.findViewById(R.id.btn_stt_stop).isShown());
        host.tap("btn_stt_stop");
        host.waitFor(2);
        assertEquals("Called, waiting for the reply", ((TextView) details.findViewById(R.id.et_input)).getText().toString());
        host.tap("btn_send");
        host.waitFor(1);
        String[] comments = Core.get().arrayValue(board, todo, "todo_comments");
        assertEquals(1, comments.length);
        assertEquals("Called, waiting for the reply", Core.get().stringValue(board, comments[0], "text"));
        assertTrue(host.texts().toString(), host.texts().contains("Called, waiting for the reply"));

        host.tap("btn_action_1");
        host.waitFor(1);
        assertTrue(Core.get().boolValue(board, todo, "is_completed"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Completed)));
        // Its green "Completed" reads on its bar.
        TextView done = host.top().findViewById(R.id.tv_approved);
        int barColor = ((GradientDrawable) done.getBackground()).getColor().getDefaultColor();
        assertTrue(ColorUtils.calculateContrast(done.getCurrentTextColor(), barColor) >= 3);
        // Its activity row tells what happened, under the comment's row.
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.user_completed_this_To_Do,
                details.getString(R.string.You))));

        // Leo hands the to-do to the user: the chat tells whom it went to.
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"ASSIGN_TODO\",\"request_id\":\"t04a\",\"object_id\":\""
                + board + "\",\"item_id\":\"" + todo + "\",\"data\":{\"assignee_user_id\":\"" + Core.get().signedInUser() + "\"}}");
        host.back();
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().toString().contains(details.getString(
                R.string.action_assigned_to_user, "Call the bank", details.getString(R.string.you)) + " - "));
        // Her comment shows in the chat as a quote of the to-do: its leading marker is drawn as the quote badge.
        ArrayList<View> quoted = new ArrayList<>();
        host.top().getWindow().getDecorView().findViewsWithText(quoted, "~!@#_QUOTE_TAG_~!@#Called, waiting for the reply",
                View.FIND_VIEWS_WITH_TEXT);
        Spanned shown = (Spanned) ((TextView) quoted.get(0)).getText();
        assertEquals(1, shown.getSpans(0, 19, ImageSpan.class).length);
        // Leo comments on it too: his row in the chat names him and ends with his comment, no blank band under it.
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TODO_COMMENT\",\"request_id\":\"t04c\",\"object_id\":\""
                + board + "\",\"item_id\":\"" + todo + "\",\"data\":{\"text\":\"The bank calls at two\"}}");
        host.waitFor(1);
        quoted.clear();
        host.top().getWindow().getDecorView().findViewsWithText(quoted, "~!@#_QUOTE_TAG_~!@#The bank calls at two",
                View.FIND_VIEWS_WITH_TEXT);
        View comment = quoted.get(0);
        View row = comment;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        ArrayList<View> names = new ArrayList<>();
        row.findViewsWithText(names, "Leo Marsh - ", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, names.size());
        int[] rowAt = new int[2];
        int[] commentAt = new int[2];
        row.getLocationOnScreen(rowAt);
        comment.getLocationOnScreen(commentAt);
        int under = rowAt[1] + row.getHeight() - commentAt[1] - comment.getHeight();
        assertTrue(under + " px under the comment", under <= 16);
        // Opened again, its creation row names its first assignee too (no empty row), beside the assignment's row.
        host.back();
        host.tap("Harbor Deal");
        host.waitFor(1);
        assertEquals(host.texts().toString(), 2, host.texts().stream().filter(t -> t.contains(details.getString(
                R.string.action_assigned_to_user, "Call the bank", details.getString(R.string.you)))).count());
        // Its page's first activity row, the creation's, names whom it went to first (that assignment's own row is left out).
        host.tap("Call the bank");
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Todo_assigned_to_you_)));
        // From the + under its comments she adds two files of her device: each is stored and shown on the page.
        for (String name : new String[]{"Bank letter.pdf", "Loan form.pdf"}) {
            host.tap("iv_addbutton");
            host.tap(host.top().getString(R.string.Files));
            DevicePicker.pickFromDevice(host, host.top(), name, "%PDF-1.4 bank".getBytes(StandardCharsets.UTF_8));
            host.waitFor(1);
            assertTrue(name + " in " + host.texts(), host.texts().contains(name));
        }
        assertEquals(2, Core.get().arrayValue(board, "", "files").length);
    }

    @Test
    public void deletesAToDoFromItsMenu() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t04-delete-test"));
        String board = openToDo(host);
        Activity details = host.top();
        host.tap("More options");
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Move_to)));
        host.tap(details.getString(R.string.Delete));
        host.tap(details.getString(R.string.Delete));
        host.waitFor(1);
        assertEquals(0, Core.get().arrayValue(board, "", "todos").length);
        assertTrue("the deleted to-do's page closes", details.isFinishing());
    }

    private static String openToDo(Host host) {
        UserBinder workspace = TestAccount.newWorkspaceWith("Harbor Deal", "leo.marsh@example.com");
        String board = workspace.getBoardId();
        // Leo, on his own device, adds a to-do to the workspace.
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TODO\",\"request_id\":\"t04\",\"object_id\":\""
                + board + "\",\"data\":{\"name\":\"Call the bank\",\"note\":\"\"}}");
        TestAccount.idle();
        assertEquals(1, Core.get().arrayValue(board, "", "todos").length);

        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        // The card of a to-do assigned to no one shows no button without a word.
        View review = host.top().findViewById(R.id.btn_review);
        assertTrue(review == null || !review.isShown());
        host.tap("Call the bank");
        host.waitFor(1);
        return board;
    }
}
