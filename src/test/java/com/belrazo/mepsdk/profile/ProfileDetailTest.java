package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** Chat on a person's profile opens a conversation that the person is a member of: with a client who is a
 * contact, their relation's 1:1 workspace, which the profile's Meet is started from too, and which his Shared
 * workspaces lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileDetailTest {

    @Test
    public void chatFromTheProfileOpensAConversationWithThePerson() throws Exception {
        Properties account = TestAccount.account();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p07-test"));
        // The client connected by the user's quick-connect code: a relation with its 1:1 workspace.
        Core core = Core.get();
        String me = core.userId(account.getProperty("email"));
        String answer = core.sendAs(account.getProperty("email"), "{\"type\":\"CREATE_QR_TOKEN\",\"request_id\":\"q1\","
                + "\"object_id\":\"" + me + "\"}");
        String key = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("qr_token");
        core.sendAs(account.getProperty("client.email"), "{\"type\":\"CREATE_RELATION_VIA_QR_TOKEN\",\"request_id\":\"q2\","
                + "\"object_id\":\"" + core.userId(account.getProperty("client.email")) + "\",\"data\":{\"qr_token\":\"" + key + "\"}}");
        host.settle();
        String workspace = core.stringValue(me, core.arrayValue(me, null, "relations")[0], "board_id");
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap(account.getProperty("client.name"));
        // The page is titled; it reads down as its code fills it: the person's name, her e-mail, then the workspaces shared with her.
        List<String> shown = host.texts();
        int title = shown.indexOf(host.top().getString(R.string.Profile));
        int name = shown.indexOf(account.getProperty("client.name"));
        assertTrue(shown.toString(), title >= 0 && title < name && name < shown.indexOf(account.getProperty("client.email"))
                && shown.indexOf(account.getProperty("client.email")) < shown.indexOf("Shared workspaces"));
        // Shared workspaces lists what he shares with the user: their relation's workspace opens from it.
        host.tap("btn_view_shared_workspaces");
        host.waitFor(1);
        // Its row is the workspace's cover beside its name.
        android.view.View row = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), account.getProperty("client.name"));
        assertTrue(String.valueOf(row), row.findViewById(R.id.tv_chat_title).getLeft() >= row.findViewById(R.id.iv_chat_cover).getRight());
        host.tap(account.getProperty("client.name"));
        assertEquals(workspace, ChatSteps.boardOf(host.top()));
        host.back();
        host.back();
        host.tap(host.top().getString(R.string.Chat));

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String board = ChatSteps.boardOf(host.top());
        List<String> members = new ArrayList<>();
        for (String m : Core.get().arrayValue(board, "", "users")) {
            members.add(Core.get().stringValue(board, m, "email"));
        }
        assertTrue(members.toString(), members.contains(account.getProperty("client.email")));
        assertEquals(workspace, board);

        host.back();
        host.tap(host.top().getString(R.string.Meet));
        assertEquals("LiveMeetActivity", host.top().getClass().getSimpleName());
        assertEquals(workspace, core.stringValue(LiveMeetManager.getInstance().getMeetObject().getBoardId(), "",
                "meet_original_board_id"));
        host.tap(host.top().getString(R.string.Leave));
        host.tap(host.top().getString(R.string.Meet_end_for_all));
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap(host.top().getString(R.string.Home));
        assertEquals(host.texts().toString(), 1, Collections.frequency(host.texts(), account.getProperty("client.name")));
    }
}
