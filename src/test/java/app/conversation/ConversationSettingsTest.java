package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.UserBinder;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.pageview.ViewFinder;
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
 * The conversation's header opens its settings, where the user mutes it; the switch stays on and
 * the server holds the muted notification level. The group has no
 * client, so its settings list the user among its members and mark it internal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConversationSettingsTest {

    @Test
    public void mutingAConversationFromItsSettingsIsStored() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c09-test"));
        UserBinder chat = ((UserBinderVO) ParcelUtils.unwrap(ChatSteps.newConversation(host, "Harbor launch plan")
                .getIntent().getParcelableExtra("UserBinderVO"))).toUserBinder();
        host.tap("title_layout");
        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());
        // Its bar reads Settings.
        assertTrue(host.texts().toString(), ViewFinder.shownWhole(host.top().getWindow().getDecorView(), host.top().getString(R.string.Settings)) != null);
        assertTrue(host.texts().toString(), host.texts().contains("Harbor launch plan"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(R.string.Mute_Workspace)));
        String oneMember = host.top().getResources().getQuantityString(R.plurals.x_Members, 1, 1);
        assertTrue(host.texts().toString(), host.texts().contains(oneMember)
                && host.texts().contains(host.top().getString(R.string.internal)));
        // The header leaves room for the members: her own row shows on the first screen.
        assertTrue(host.texts().toString(), ViewFinder.shownWhole(host.top().getWindow().getDecorView(), "Dana Reyes") != null);
        host.tap("ms_mute");

        assertTrue(host.texts().toString(), host.texts().contains("[x] "));
        assertEquals(20, Core.get().intValue(chat.getObjectId(), chat.getId(), "push_notification_level"));
    }
}
