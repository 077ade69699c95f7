package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.model.UserBinder;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/**
 * C10: from a conversation's settings the user duplicates it under the offered topic; the copy opens
 * and the server holds it as a workspace of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DuplicateConversationTest {

    @Test
    public void duplicateOpensTheCopyUnderItsNewTopic() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c10-test"));
        String original = ArchiveFromSettingsTest.openSettingsOfNewConversation(host).getBoardId();

        host.tap("conversation_settings_duplicate");
        assertEquals("DuplicateConversationActivity", host.top().getClass().getSimpleName());
        String topic = host.top().getString(R.string.Copy_of, "Harbor launch plan");
        assertTrue(host.texts().toString(), host.texts().contains("[" + topic + "]"));
        host.tap(host.top().getString(R.string.Create));

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        UserBinder copy = ((UserBinderVO) ParcelUtils.unwrap(host.top().getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder();
        assertNotEquals(original, copy.getBoardId());
        assertEquals(topic, Core.get().stringValue(copy.getBoardId(), "", "name"));
    }
}
