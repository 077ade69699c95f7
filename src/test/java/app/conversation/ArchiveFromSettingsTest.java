package app.conversation;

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

/** C09: from a conversation's settings its owner archives it for herself: the server holds it archived. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArchiveFromSettingsTest {

    @Test
    public void archiveFromTheSettingsIsStored() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-archive-test"));
        UserBinder chat = openSettingsOfNewConversation(host);
        host.tap("conversation_settings_archive");
        // The owner picks the archive's range: for herself (the first choice, taken).
        host.tap(host.top().getString(R.string.Archive));

        assertTrue(Core.get().boolValue(chat.getObjectId(), chat.getId(), "is_archive"));
    }

    /** A new conversation; back on the timeline, its long-press menu's Settings. */
    static UserBinder openSettingsOfNewConversation(Host host) {
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(R.string.Create));
        UserBinder chat = ((UserBinderVO) ParcelUtils.unwrap(host.top().getIntent().getParcelableExtra("UserBinderVO")))
                .toUserBinder();
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.hold("Harbor launch plan");
        host.tap(host.top().getString(R.string.Settings));
        return chat;
    }
}
