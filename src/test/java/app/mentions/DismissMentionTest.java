package app.mentions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.mepsdk.R;

import app.binder.UserBindersInteractorImpl;
import app.chat.TestAccount;
import app.model.UserBinder;
import flow.Invitees;
import standin.Host;
import standin.core.Core;

/** B05: the client dismisses one mention from his mentions list (long press, Dismiss); the server drops it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DismissMentionTest {

    @Test
    public void oneMentionIsDismissed() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b05-dismiss-test"),
                "stubs/host/standin/client-login.steps");
        String client = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspace("Lease");
        Invitees dana = new Invitees();
        dana.setEmails(Collections.singletonList("dana.reyes@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, dana, 200, null, false, false, TestAccount.collect(invited));
        TestAccount.idle();
        Core.get().sendAs("dana.reyes@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"r1\",\"object_id\":\""
                + workspace.getBoardId() + "\",\"data\":{\"text\":\"@Leo Marsh the keys are at the front desk\","
                + "\"mentioned_user_ids\":[\"" + client + "\"]}}");

        host.tap("btn_entry_mentions");
        assertTrue(host.texts().toString(), host.texts().contains("@Leo Marsh the keys are at the front desk"));
        host.hold("tv_user_name_mentions_list");
        host.tap(host.top().getString(R.string.Dismiss));

        assertFalse(host.texts().toString(), host.texts().contains("@Leo Marsh the keys are at the front desk"));
        assertEquals(0, Core.get().arrayValue(client, "", "mentionmes").length);
    }
}
