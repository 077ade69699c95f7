package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * Remove a member: the owner of a group invites Sam, an internal colleague of her org (he
 * scanned her quick-connect code), and Leo, her client contact, then removes Sam from the group
 * through his row's menu (Remove From Workspace, YES; a client in the group leaves it so): the
 * settings no longer list him, and the server no longer holds him as a member.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RemoveMemberTest {

    @Test
    public void ownerRemovesAColleagueFromTheGroup() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p05-remove"));
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        String sam = core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        String leo = core.userId("leo.marsh@example.com");
        AddMemberTest.scansCode(host, "leo.marsh@example.com", leo);
        AddMemberTest.groupSettingsWithContact(host, "sam.ortiz@example.com", sam);
        host.tap("layout_add_members");
        host.tap("Sam Ortiz");
        host.tap(host.top().getString(R.string.Invite));
        assertTrue(host.texts().toString(), host.texts().contains("sam.ortiz@example.com"));
        assertTrue(AddMemberTest.membersOf(core, dana, "Harbor launch plan").contains(sam));
        host.tap("layout_add_members");
        host.tap("Leo Marsh");
        host.tap(host.top().getString(R.string.Invite));
        assertTrue(AddMemberTest.membersOf(core, dana, "Harbor launch plan").contains(leo));

        rowOf(host.top().getWindow().getDecorView(), "sam.ortiz@example.com").findViewById(R.id.iv_more).performClick();
        host.settle();
        host.tap(host.top().getString(R.string.Remove_From_Workspace));
        host.tap(host.top().getString(R.string.YES));

        assertEquals("ChatSettingActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains("sam.ortiz@example.com"));
        assertFalse(AddMemberTest.membersOf(core, dana, "Harbor launch plan").contains(sam));
    }

    /** The row (the nearest parent holding a "more" button) of the member shown with that text. */
    static View rowOf(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View row = v;
            while (row.findViewById(R.id.iv_more) == null) {
                row = (View) row.getParent();
            }
            return row;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View row = rowOf(((android.view.ViewGroup) v).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
