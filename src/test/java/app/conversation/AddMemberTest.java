package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * P05 (add members, the part that runs): the owner of a group made from New Group opens its
 * settings; the Add button shows (the owner's member is the board's owner) and opens the member
 * picker. Picking a contact there and the server's BOARD_INVITE are not reached yet (REPORT.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddMemberTest {

    @Test
    public void ownerOfAGroupCanOpenAddMembers() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p05-add"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor launch plan");
        host.tap(host.top().getString(R.string.Create));
        host.waitFor(2);
        host.back();
        host.back();
        host.tap(host.top().getString(R.string.Home));
        host.hold("Harbor launch plan");
        host.tap(host.top().getString(R.string.Settings));
        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());

        View add = host.top().findViewById(R.id.layout_add_members);
        assertTrue(add.isShown());
        assertEquals(host.top().getString(R.string.Add_Guest), ((TextView) add).getText().toString());
        host.tap("layout_add_members");
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.layout_fragment) instanceof AddMembersFragment);
    }
}
