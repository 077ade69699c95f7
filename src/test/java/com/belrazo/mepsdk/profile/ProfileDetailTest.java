package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.mepsdk.R;

import standin.Host;
import standin.core.Core;

/** P07: Chat on a person's profile opens a conversation that the person is a member of. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileDetailTest {

    @Test
    public void chatFromTheProfileOpensAConversationWithThePerson() throws IOException {
        Properties account = TestAccount.account();
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "p07-test"));
        host.tap(host.top().getString(R.string.Account));
        host.tap("profile_contacts_group");
        host.tap(account.getProperty("client.name"));
        host.tap(host.top().getString(R.string.Chat));

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        String board = ChatSteps.boardOf(host.top());
        List<String> members = new ArrayList<>();
        for (String m : Core.get().arrayValue(board, "", "users")) {
            members.add(Core.get().stringValue(board, m, "email"));
        }
        assertTrue(members.toString(), members.contains(account.getProperty("client.email")));
    }
}
