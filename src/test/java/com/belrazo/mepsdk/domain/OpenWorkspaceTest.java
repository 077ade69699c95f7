/*
 * Creates a conversation through the signed-in host, backs out to the main window and reopens it
 * from the timeline. It then checks that the chat window shows the conversation's title, member
 * count, Chat tab and Files tab. Next it adds two org members with a BOARD_INVITE sent through
 * Core rather than the screen. Core's changes reach the open window only after host.waitFor, so
 * the test waits before checking that the count has reached three.
 */
package com.belrazo.mepsdk.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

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
 * A conversation made from the home menu stands in the timeline (Back leaves the conversation);
 * tapping it there opens its workspace, headed by its title and member count, with the chat and files tabs;
 * the count follows when two colleagues are invited (from the user's other device).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenWorkspaceTest {

    @Test
    public void opensTheConversationTappedInTheTimeline() {
        // The signed-in session keeps its data under the build.dir property, or "target" when that
        // is unset, in a c01-test folder.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c01-test"));
        ChatSteps.newConversation(host, "Harbor Deal");
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        host.back();
        assertEquals("MainActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Harbor Deal"));

        host.tap("Harbor Deal");
        Activity top = host.top();
        assertEquals("ChatActivity", top.getClass().getSimpleName());
        // The opened workspace is read back from the intent's "UserBinderVO" parcelable extra,
        // unwrapped by ParcelUtils; its board id is the object the invite below targets.
        UserBinderVO vo = (UserBinderVO) ParcelUtils.unwrap(top.getIntent().getParcelableExtra("UserBinderVO"));
        assertEquals("Harbor Deal", vo.toUserBinder().getName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Harbor Deal"));
        // The plural is asked for with count 1 and argument 1: right after creation the
        // conversation has only its creator as member.
        assertTrue(texts.toString(), texts.contains(top.getResources().getQuantityString(R.plurals.x_Members, 1, 1)));
        assertTrue(texts.toString(), texts.contains(top.getString(R.string.Chat)));
        assertTrue(texts.toString(), texts.contains(top.getString(R.string.Files)));

        Core core = Core.get();
        String sam = core.addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        String lee = core.addOrgMember("lee.park@example.com", "Lee Park");
        // The request is built by string concatenation: object_id is the workspace's board id, and
        // the two new member ids go into data.user_ids.
        core.sendAs("dana.reyes@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"c01\",\"object_id\":\""
                + vo.toUserBinder().getBoardId() + "\",\"data\":{\"user_ids\":[\"" + sam + "\",\"" + lee + "\"]}}");
        // The invite reaches the window only through sync, so the test waits before expecting the
        // plural for 3: the creator plus the two invited.
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(top.getResources().getQuantityString(R.plurals.x_Members, 3, 3)));
    }
}
