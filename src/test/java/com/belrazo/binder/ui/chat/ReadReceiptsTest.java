package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.binder.UserBindersInteractorImpl;
import app.chat.TestAccount;
import app.model.UserBinder;
import flow.Invitees;
import parcel.ParcelUtils;
import standin.Host;
import standin.core.Core;

/**
 * In a conversation with two other members (their joining tells of no move), one of them reads the user's
 * message on his own device; the message's read-status icon opens its read receipts: read by him, unread by the other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadReceiptsTest {

    @Test
    public void theReceiptsShowWhoReadTheMessage() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c05-test"));
        // The org's admin has turned read receipts on.
        Core.get().setOrgProperty("has_read_receipt", true);
        ChatSteps.newConversation(host, "Harbor Deal");
        UserBinder workspace = ((UserBinderVO) ParcelUtils.unwrap(host.top().getIntent()
                .getParcelableExtra("UserBinderVO"))).toUserBinder();
        Invitees invitees = new Invitees();
        invitees.setEmails(Arrays.asList("kai.ito@example.com", "sam.lee@example.com"));
        List<Void> invited = new ArrayList<>();
        new UserBindersInteractorImpl().inviteMembers(workspace, invitees, 200, null, false, false, TestAccount.collect(invited));
        host.settle();
        assertFalse(ShadowToast.showedToast(host.top().getString(R.string.Move_successfully)));
        host.type("et_input", "Docks open at nine");
        host.tap("btn_send");

        // Kai reads the conversation on his own device.
        String board = workspace.getBoardId();
        for (String member : Core.get().arrayValue(board, "", "users")) {
            String user = Core.get().stringValue(board, member, "user_id");
            if ("kai.ito@example.com".equals(Core.get().stringValue(user, "", "email"))) {
                for (String ub : Core.get().arrayValue(user, "", "boards")) {
                    if (board.equals(Core.get().stringValue(user, ub, "board_id"))) {
                        Core.get().sendAs("kai.ito@example.com", "{\"type\":\"USER_CLEAR_USERBOARD_UNREAD_BADGE\","
                                + "\"request_id\":\"r1\",\"object_id\":\"" + user + "\",\"data\":{\"userboard_id\":\"" + ub + "\"}}");
                    }
                }
            }
        }
        host.settle();

        host.tap("iv_read_status");
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.top().getString(R.string.Read_by)));
        int kai = texts.indexOf("kai.ito@example.com");
        int unread = texts.indexOf(host.top().getString(R.string.Unread));
        assertTrue(texts.toString(), 0 <= kai && kai < unread && unread < texts.indexOf("sam.lee@example.com"));
        // Each row is as high as what it holds: the picture beside the name and the time read.
        float dp = host.top().getResources().getDisplayMetrics().density;
        android.view.View row = ViewFinder.rowOf(host.top().getWindow().getDecorView(), "kai.ito@example.com");
        assertTrue(String.valueOf(row), row != null && row.getHeight() <= 80 * dp);
    }
}
