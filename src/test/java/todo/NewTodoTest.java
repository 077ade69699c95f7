package todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepwl.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A to-do made from the workspace chat's add panel, through its form (assigned to me) and preview, shows in
 * the chat and is one of my action items; handed over to another member, its creation row still names me.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewTodoTest {

    @Test
    public void createsAToDoFromTheChat() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t04-test"));
        ChatSteps.newConversation(host, "Harbor Deal");
        host.tap("iv_addbutton");
        Activity chat = host.top();
        // The add panel is a row wider than the screen: the finger swipes it to its end.
        RecyclerView panel = panelOf(chat.getWindow().getDecorView(), chat.getString(R.string.Gallery));
        panel.scrollToPosition(panel.getAdapter().getItemCount() - 1);
        host.settle();
        host.tap(chat.getString(R.string.To_Do_));
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        host.type("et_action_name", "Call the bank");
        host.tap(chat.getString(R.string.Next));
        host.tap("action_assignees_add");
        host.tap("Dana Reyes");
        host.tap(chat.getString(R.string.Next));
        assertTrue(host.texts().contains(chat.getString(R.string.preview_and_send)));
        host.tap(chat.getString(R.string.Send));

        assertEquals(chat, host.top());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Call the bank")));
        String board = ChatSteps.boardOf(chat);
        String[] todos = Core.get().arrayValue(board, "", "todos");
        assertEquals(1, todos.length);
        assertEquals("Call the bank", Core.get().stringValue(board, todos[0], "name"));
        // Assigned to me, it is one of my action items (what the dashboard lists).
        String me = Core.get().signedInUser();
        assertTrue(Arrays.stream(Core.get().arrayValue(me, null, "action_items"))
                .anyMatch(i -> todos[0].equals(Core.get().stringValue(me, i, "item_id"))));
        // Handed over to Leo, its creation row still names whom it went to first, beside the assignments' rows.
        String leo = Core.get().userId("leo.marsh@example.com");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"t04i\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + leo + "\"]}}");
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"ASSIGN_TODO\",\"request_id\":\"t04a\",\"object_id\":\""
                + board + "\",\"item_id\":\"" + todos[0] + "\",\"data\":{\"assignee_user_id\":\"" + leo + "\"}}");
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap("Harbor Deal");
        host.waitFor(1);
        assertEquals(host.texts().toString(), 2, host.texts().stream().filter(t -> t.contains(chat.getString(
                R.string.action_assigned_to_user, "Call the bank", chat.getString(R.string.you)))).count());
        assertEquals(host.texts().toString(), 1, host.texts().stream().filter(t -> t.contains(chat.getString(
                R.string.action_assigned_to_user, "Call the bank", "Leo Marsh"))).count());
        // Its page tells of the handover too (the form's own assignment is its creation's row).
        host.tap(host.texts().stream().filter(t -> t.startsWith("Call the bank assigned to Leo Marsh")).findFirst().get());
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(chat.getString(R.string.Todo_assigned_to_user_, "Leo Marsh")));
    }

    /** The list on screen that shows the given item. */
    private static RecyclerView panelOf(View v, String item) {
        if (v instanceof RecyclerView && v.isShown() && textOf(v).contains(item)) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = panelOf(((ViewGroup) v).getChildAt(i), item);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String textOf(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(textOf(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
