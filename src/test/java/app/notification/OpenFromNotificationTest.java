/*
 * Simulates tapping a push for a new message: after another member posts in a shared workspace,
 * the test starts the notification activity itself with the payload's keys as extras and checks
 * that the chat of that workspace opens showing the message. The board id goes in as an extra and
 * comes back in the chat's UserBinderVO extra, which the test unwraps to compare.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.belrazo.mepwl.notification.MEPNotificationActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import app.model.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/**
 * A member writes in a shared workspace; the user taps the push notification of the new message (its payload's
 * keys reach the app's notification screen as extras, as the push SDK's click hands them on) and lands in that chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenFromNotificationTest {

    @Test
    public void theNotificationOpensTheChatOfItsMessage() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "o01-test"));
        UserBinder workspace = TestAccount.newWorkspaceWith("Dock Permits", "leo.marsh@example.com");
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_COMMENT\",\"request_id\":\"r1\",\"object_id\":\""
                + workspace.getBoardId() + "\",\"data\":{\"text\":\"The permit came through\"}}");
        // The user is still on the main screen here, so the chat opening later comes from the
        // notification alone.
        assertEquals("MainActivity", host.top().getClass().getSimpleName());

        Context app = host.top().getApplicationContext();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        app.startActivity(new Intent(app, MEPNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("action_loc_key", "BCA").putExtra("board_id", workspace.getBoardId()));
        // settle runs pending work, so the notification screen can forward to the chat before the
        // top activity is checked.
        host.settle();

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        // The extra is a wrapped parcelable; ParcelUtils.unwrap yields the UserBinderVO, whose
        // board id must match the workspace's.
        UserBinderVO vo = (UserBinderVO) ParcelUtils.unwrap(host.top().getIntent().getParcelableExtra("UserBinderVO"));
        assertEquals(workspace.getBoardId(), vo.toUserBinder().getBoardId());
        assertTrue(host.texts().toString(), host.texts().contains("The permit came through"));
    }
}
