package app.cyneza;

import static org.junit.Assert.assertEquals;

import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * Chat with a client group's member: Dana manages the client group "Harbor Clients", whose
 * client is Leo. From the group's profile she holds Leo's row and picks Chat: their conversation opens.
 * She goes back and chats with him again: the same conversation opens, and the server holds one
 * conversation of the two of them (a 1:1 conversation is found again, not made anew).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientGroupChatTest {

    @Test
    public void managerChatsWithAClientOfTheGroup() throws Exception {
        Core core = Core.get();
        Host host = groupProfileOpened("p06-client-group-chat");
        for (int time = 0; time < 2; time++) {
            host.hold("Leo Marsh");
            host.waitFor(1);
            host.tap(host.top().getString(R.string.Chat));
            host.waitFor(2);
            assertEquals("ChatActivity", host.top().getClass().getSimpleName());
            for (int i = 0; i < 3 && "ChatActivity".equals(host.top().getClass().getSimpleName()); i++) {
                host.back();
            }
        }
        // The server holds their conversation: a workspace of Leo's whose members are the two of them.
        String leo = core.userId("leo.marsh@example.com");
        Set<String> two = Set.of(core.userId("dana.reyes@example.com"), leo);
        List<Set<String>> his = new ArrayList<>();
        for (String ub : core.arrayValue(leo, null, "boards")) {
            String board = core.stringValue(leo, ub, "board_id");
            Set<String> members = new HashSet<>();
            for (String m : core.arrayValue(board, null, "users")) {
                members.add(core.stringValue(board, m, "user_id"));
            }
            his.add(members);
        }
        assertEquals(his.toString(), 1, his.stream().filter(two::equals).count());
    }

    /** The opening: Dana manages the client group "Harbor Clients" (client Leo) and opens its profile. */
    public static Host groupProfileOpened(String out) {
        Core core = Core.get();
        core.setOrgTag("enable_cb_proxy", true);
        core.setOrgSetting("enable_client_group", true);
        core.addClientGroup("Harbor Clients", new String[]{"dana.reyes@example.com"}, "leo.marsh@example.com");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), out));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap("Harbor Clients");
        return host;
    }
}
