/*
 * Sets up a conversation whose one to-do is assigned to Leo, duplicates it from its settings, and
 * checks the copy. The copy must be a distinct board named with the Copy_of topic. Its single
 * to-do must sit under Your Turn on the Actions tab, and its assignee must resolve to Dana's user
 * id. The server-side setup (invite, create, assign) must run in that order, because the
 * assignment needs both Leo's membership and the to-do's id.
 */
package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.model.UserBinder;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/**
 * From a conversation's settings the user duplicates it under the offered topic; the copy opens
 * and the server holds it as a workspace of its own, with the original's to-do, assigned to her (its
 * owner) in place of Leo: its Actions tab shows it as her turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DuplicateConversationTest {

    @Test
    public void duplicateOpensTheCopyUnderItsNewTopic() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c10-test"));
        String original = ArchiveFromSettingsTest.openSettingsOfNewConversation(host).getBoardId();
        Core core = Core.get();
        String leo = core.userId("leo.marsh@example.com");
        // Leo must be a member before the to-do can be assigned to him.
        core.sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"c10i\",\"object_id\":\""
                + original + "\",\"data\":{\"user_ids\":[\"" + leo + "\"]}}");
        core.sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_TODO\",\"request_id\":\"c10t\",\"object_id\":\""
                + original + "\",\"data\":{\"name\":\"Call the bank\"}}");
        // Index 0 is the conversation's only to-do, the one just created.
        core.sendAs("dana.reyes@example.com", "{\"type\":\"ASSIGN_TODO\",\"request_id\":\"c10a\",\"object_id\":\""
                + original + "\",\"item_id\":\"" + core.arrayValue(original, "", "todos")[0]
                + "\",\"data\":{\"assignee_user_id\":\"" + leo + "\"}}");

        host.tap("conversation_settings_duplicate");
        assertEquals("DuplicateConversationActivity", host.top().getClass().getSimpleName());
        String topic = host.top().getString(R.string.Copy_of, "Harbor launch plan");
        // The offered topic is looked for in square brackets, as host.texts() reports the
        // prefilled field.
        assertTrue(host.texts().toString(), host.texts().contains("[" + topic + "]"));
        host.tap(host.top().getString(R.string.Create));

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        // The copy's UserBinder is read from the intent extra of the ChatActivity that opened.
        UserBinder copy = ((UserBinderVO) ParcelUtils.unwrap(host.top().getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder();
        assertNotEquals(original, copy.getBoardId());
        assertEquals(topic, Core.get().stringValue(copy.getBoardId(), "", "name"));
        host.tap(host.top().getString(R.string.Actions));
        host.waitFor(1);
        // The copy's to-do is hers: under Your Turn, before Pending.
        List<String> texts = host.texts();
        int turn = texts.indexOf(host.top().getString(R.string.Your_Turn));
        int todo = texts.indexOf("Call the bank");
        assertTrue(texts.toString(), turn >= 0 && turn < todo && todo < texts.indexOf(host.top().getString(R.string.Pending)));
        String[] todos = core.arrayValue(copy.getBoardId(), "", "todos");
        assertEquals(1, todos.length);
        // The assignee is an item id within the copy's board; its user_id field gives the actual
        // user.
        String assignee = core.stringValue(copy.getBoardId(), todos[0], "assignee");
        assertEquals(core.userId("dana.reyes@example.com"), core.stringValue(copy.getBoardId(), assignee, "user_id"));
    }
}
