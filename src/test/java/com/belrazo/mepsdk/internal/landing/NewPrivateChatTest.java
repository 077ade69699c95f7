package com.belrazo.mepsdk.internal.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.fenvaria.MeetingRequestTest;
import standin.Host;
import standin.core.Core;

/**
 * The 1:1 path: Leo, a client, is Dana's contact; she starts a new conversation from the home fab menu and
 * picks him from her contacts: their conversation opens, the workspace the quick connect made (no second
 * conversation of the two of them); its + opens the add panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewPrivateChatTest {

    @Test
    public void pickingAContactOpensTheirConversation() throws Exception {
        MeetingRequestTest.leoIsDanasContact();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b10-private-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("Leo Marsh");
        host.waitFor(2);

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        Set<String> two = Set.of(dana, core.userId(MeetingRequestTest.LEO));
        List<Integer> types = new ArrayList<>();
        for (String ub : core.arrayValue(dana, null, "boards")) {
            String board = core.stringValue(dana, ub, "board_id");
            Set<String> members = new HashSet<>();
            for (String m : core.arrayValue(board, null, "users")) {
                members.add(core.stringValue(board, m, "user_id"));
            }
            if (members.equals(two)) {
                types.add(core.intValue(board, null, "board_type"));
            }
        }
        assertEquals(types.toString(), 1, types.size());

        // + in their conversation opens the add panel, as in a group chat.
        host.tap("iv_addbutton");
        android.view.View panel = host.top().findViewById(com.belrazo.mepwl.R.id.add_file_recyclerView);
        assertTrue(host.texts().toString(), panel != null && panel.isShown());
    }
}
