package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.mepwl.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * T01 (up to the assignees): the workspace chat's add panel offers Approval; its form takes a title,
 * and the member picked on the assignees screen comes back into the approval's assignee list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewActionTest {

    @Test
    public void picksTheApprovalsAssigneeFromTheChat() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t01-test"));
        host.tap("fab_home");
        host.tap("fab_new_conversation");
        host.tap("chat_type_new_group");
        host.type("et_topic", "Harbor Deal");
        host.tap("Create");
        host.tap("iv_addbutton");
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Approval));
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().contains(chat.getString(R.string.add_approval_details)));
        host.type("et_action_name", "Sign off budget");
        host.tap(chat.getString(R.string.Next));
        assertTrue(host.texts().contains(chat.getString(R.string.Who_needs_to_approve)));

        host.tap("action_assignees_add");
        assertEquals("ReassignMemberActivity", host.top().getClass().getSimpleName());
        host.tap("Dana Reyes");
        assertEquals("NewActionActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Dana Reyes"));
        assertTrue(texts.toString(), texts.contains(chat.getString(R.string.Assignees)));
    }
}
