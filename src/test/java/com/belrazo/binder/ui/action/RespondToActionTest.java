package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import app.files.DevicePicker;
import app.model.UserBinder;
import standin.Host;
import standin.core.Core;

/**
 * A member of her workspace asks the user for an approval (or an acknowledgement); she opens its card in the chat,
 * sees her step waiting and approves, declines (where allowed) or acknowledges it: the step is finished and the action completed.
 * A file request's card shows its button's word (Upload Files); once she submits, the chat tells it is ready for review.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RespondToActionTest {

    private static final String DECLINE = "{\"id\":\"Button1\",\"style\":\"normal\",\"text\":\"Decline\","
            + "\"feed_msg\":\"Declined\",\"type\":\"ACTION_TYPE_DECLINE\"}";
    private static final String APPROVE = "{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\","
            + "\"feed_msg\":\"Approved\",\"type\":\"ACTION_TYPE_APPROVE\"}";

    private String board;

    /** Leo, a member of her workspace, sends her an action from his own device; she opens their workspace's chat. */
    private Host actionFromLeo(String name, String data, String buttons) {
        return actionFromLeo(name, data, buttons, "");
    }

    /** As above, with the steps that follow hers (each starting with a comma). */
    private Host actionFromLeo(String name, String data, String buttons, String moreSteps) {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), name));
        String me = Core.get().signedInUser();
        UserBinder workspace = TestAccount.newWorkspaceWith("Harbor Deal", "leo.marsh@example.com");
        board = workspace.getBoardId();
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t02\",\"object_id\":\""
                + board + "\",\"data\":{" + data + ",\"sub_title\":\"\",\"status\":10,"
                + "\"steps\":[{\"assignee_user_id\":\"" + me + "\",\"order_number\":100,\"type\":0,\"actions\":"
                + JSONObject.quote(buttons) + "}" + moreSteps + "]}}");
        TestAccount.idle();

        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        return host;
    }

    /** Leo's action as {@link #actionFromLeo} sends it; she opens its card in the chat. */
    private Host openActionFromLeo(String name, String data, String buttons) {
        Host host = actionFromLeo(name, data, buttons);
        host.tap(host.top().getString(R.string.View));
        host.waitFor(1);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Dana Reyes"));
        return host;
    }

    private void assertStepFinished(String button, int stepStatus) {
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals(button, Core.get().stringValue(board, step, "click_btn_id"));
        assertEquals(stepStatus, Core.get().intValue(board, step, "status"));
        assertEquals(30, Core.get().intValue(board, action, "status"));
    }

    @Test
    public void approvesAnActionAssignedToHer() {
        // The approval as the app's approval form makes one (decline not allowed: no Decline button).
        Host host = openActionFromLeo("t02-test", "\"type\":10,\"title\":\"Sign off budget\"", "[" + DECLINE + "," + APPROVE + "]");
        Activity details = host.top();
        assertFalse(host.texts().contains(details.getString(R.string.Decline)));
        host.tap(details.getString(R.string.Approve));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Approved)));
        assertFalse(host.texts().contains(details.getString(R.string.Approve)));
        assertStepFinished("Button2", 20);
    }

    @Test
    public void declinesAnApprovalThatAllowsIt() {
        Host host = openActionFromLeo("t02-decline", "\"type\":10,\"title\":\"Sign off budget\",\"enable_decline\":true",
                "[" + DECLINE + "," + APPROVE + "]");
        Activity details = host.top();
        host.tap(details.getString(R.string.Decline));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Declined)));
        assertFalse(host.texts().contains(details.getString(R.string.Approve)));
        assertStepFinished("Button1", 30);
    }

    @Test
    public void fileRequestsCardAsksForItsFiles() throws Exception {
        // The card of a file request in the chat shows its button's word; the button opens the request.
        // Leo reviews what she uploads.
        String review = "[{\"id\":\"Button1\",\"style\":\"normal\",\"text\":\"Reopen\",\"type\":\"ACTION_TYPE_REOPEN\"},"
                + "{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Confirm\",\"type\":\"ACTION_TYPE_CONFIRM\"}]";
        Host host = actionFromLeo("t02-file-request", "\"type\":30,\"title\":\"Lease papers\"",
                "[{\"id\":\"Button1\",\"style\":\"branding\",\"text\":\"Upload Files\",\"feed_msg\":\"Uploaded\","
                        + "\"type\":\"ACTION_TYPE_UPLOAD\"}]",
                ",{\"assignee_user_id\":\"" + Core.get().userId("leo.marsh@example.com") + "\",\"order_number\":200,\"type\":0,"
                        + "\"actions\":" + JSONObject.quote(review) + "}");
        Activity chat = host.top();
        host.tap(chat.getString(R.string.Upload_Files));
        host.waitFor(1);
        Activity details = host.top();
        assertEquals("MXStackActivity", details.getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Lease papers"));

        // She uploads a file to it and takes it off again: it leaves the request.
        host.tap(details.getString(R.string.Upload_Files));
        host.waitFor(1);
        host.tap("tv_add_file");
        host.tap(details.getString(R.string.Files));
        DevicePicker.pickFromDevice(host, host.top(), "draft.pdf", "%PDF-1.4 draft".getBytes(StandardCharsets.UTF_8));
        host.waitFor(1);
        host.tap("iv_remove");
        host.waitFor(1);
        assertFalse(host.texts().toString(), host.texts().contains("draft.pdf"));
        // She uploads another and submits it.
        host.tap("tv_add_file");
        host.tap(details.getString(R.string.Files));
        DevicePicker.pickFromDevice(host, host.top(), "lease.pdf", "%PDF-1.4 lease".getBytes(StandardCharsets.UTF_8));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains("lease.pdf"));
        // The uploaded file offers no Retry or Learn More: those are for failed uploads.
        assertFalse(host.texts().toString(), host.texts().contains(details.getString(R.string.Retry))
                || host.texts().contains(details.getString(R.string.Learn_More)));
        // Its row: the file beside its remove control, which shows its picture.
        View row = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), "lease.pdf");
        android.widget.ImageView remove = row.findViewById(R.id.iv_remove);
        assertTrue(row.getHeight() + " px", row.getHeight() <= 72 * host.top().getResources().getDisplayMetrics().density
                && remove.isShown() && remove.getDrawable() != null);
        host.tap(details.getString(R.string.Submit));
        host.waitFor(1);
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals(20, Core.get().intValue(board, step, "status"));
        assertEquals(1, Core.get().arrayValue(board, action, "transaction_references").length);
        // Her part done (Leo reviews it), the request offers no Upload Files button that no longer acts.
        assertFalse(host.texts().toString(), host.texts().contains(details.getString(R.string.Upload_Files)));
        // Her file shows on the request, in a row as high as what it holds, its picture left of its name.
        assertTrue(host.texts().toString(), host.texts().contains("lease.pdf"));
        View file = ((android.view.ViewGroup) host.top().findViewById(R.id.layout_files_list)).getChildAt(0);
        assertTrue(file.getHeight() + " px", file.getHeight() <= 72 * host.top().getResources().getDisplayMetrics().density
                && file.findViewById(R.id.iv_thumbnail).getRight() <= ((View) file.findViewById(R.id.tv_name).getParent()).getLeft());
        // Its Upload Progress section reads its count beside its title.
        View progress = host.top().findViewById(R.id.progress_count);
        assertTrue(progress.getLeft() > host.top().findViewById(R.id.tv_process_info).getRight() - 1);
        // Back in the chat, its newest line tells that it waits on Leo's review; the line opens it again.
        host.back();
        List<String> lines = host.texts().stream().filter(t -> t.contains("Lease papers")).collect(Collectors.toList());
        assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith(chat.getString(R.string.action_ready_for_review_, "Lease papers")));
        host.tap(lines.get(lines.size() - 1));
        host.waitFor(1);
        // She edits it once: the request is open to her uploads again.
        host.tap("tv_submit_edit");
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Reopen_File_Request_q)));
        host.tap(details.getString(R.string.Reopen));
        host.waitFor(1);
        assertEquals(0, Core.get().intValue(board, step, "status"));
        host.tap(details.getString(R.string.Upload_Files));
        host.waitFor(1);
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Submit)));
    }

    @Test
    public void acknowledgesAnAcknowledgement() {
        Host host = openActionFromLeo("t02-ack", "\"type\":20,\"title\":\"Sign off budget\"",
                "[{\"id\":\"Button1\",\"style\":\"branding\",\"text\":\"Acknowledge\",\"feed_msg\":\"Acknowledged\","
                        + "\"type\":\"ACTION_TYPE_ACKNOWLEDGE\"}]");
        Activity details = host.top();
        host.tap(details.getString(R.string.Acknowledge));
        host.waitFor(1);
        // She agrees to the terms before her acknowledgement is sent.
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Terms_agreement)));
        host.tap(details.getString(R.string.Confirm));
        host.waitFor(1);

        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Acknowledged)));
        assertStepFinished("Button1", 20);
    }
}
