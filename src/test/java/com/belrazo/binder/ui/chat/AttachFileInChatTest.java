/*
 * Robolectric UI tests of attaching files in a chat. The first attaches a named file to a new
 * conversation through a shared helper, then checks the single stored file and the chat's text.
 * The second has another organization member create two boards and invite the signed-in user with
 * different access types. It then checks the add button in each board: in the first it stays shown
 * while typing and after sending and lets a file be posted, and in the second it is hidden.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.files.DevicePicker;

import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/** A file from the device, attached from the chat's add panel, is posted in the chat and stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachFileInChatTest {

    @Test
    public void aFileAttachedInTheChatShowsThereAndIsStored() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-test"));
        // The helper returns the chat activity, and the chat's board is looked up from it below.
        Activity chat = ChatSteps.attachFileInNewConversation(host, "Pier budget.pdf");

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Pier budget.pdf", Core.get().stringValue(board, files[0], "name"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Pier budget.pdf")));
    }

    /**
     * In a workspace Sam made, Dana, invited as an editor (access type 200), keeps + after typing and sending,
     * and attaches a file; invited as a viewer (100) she has no +.
     */
    @Test
    public void anInvitedEditorKeepsTheAddButtonAndAViewerHasNone() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-invited-test"));
        // The member is added before any requests are sent as that user.
        Core.get().addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        invitedBySam("Pier works", 200);
        invitedBySam("Pier survey", 100);
        // The list is settled before both invited boards are tapped by name.
        host.settle();
        host.tap("Pier works");
        Activity chat = host.top();
        host.type("et_input", "Crane at six");
        // The button is checked while typing and again after sending, since it must stay shown in
        // both states.
        assertTrue("+ while typing", chat.findViewById(R.id.iv_addbutton).isShown());
        host.tap("btn_send");
        assertTrue("+ after sending", chat.findViewById(R.id.iv_addbutton).isShown());
        host.tap("iv_addbutton");
        host.tap(chat.getString(R.string.Files));
        DevicePicker.pickFromDevice(host, chat, "Crane plan.pdf", "%PDF-1.4 crane plan".getBytes(StandardCharsets.UTF_8));
        ChatSteps.assertOneFilePosted(host, chat);

        // Backs out at most three screens and stops as soon as the main activity is on top, so the
        // loop ends even if it never gets there.
        for (int i = 0; i < 3 && !"MainActivity".equals(host.top().getClass().getSimpleName()); i++) {
            host.back();
        }
        host.tap("Pier survey");
        // Only visibility is checked for the viewer, and no tap is tried.
        assertFalse("+ of a viewer", host.top().findViewById(R.id.iv_addbutton).isShown());
    }

    /** Sam makes a workspace of that name and invites Dana to it with that access type. */
    private static void invitedBySam(String name, int accessType) throws Exception {
        Core core = Core.get();
        String answer = core.sendAs("sam.ortiz@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"c07i\","
                + "\"data\":{\"name\":\"" + name + "\"}}");
        // The reply is parsed from its first brace on, which skips anything that comes before the
        // JSON object.
        String board = new JSONObject(answer.substring(answer.indexOf('{'))).getJSONObject("data").getString("board_id");
        // The invite names one user id, looked up by email on each call, with the access type
        // passed in.
        core.sendAs("sam.ortiz@example.com", "{\"type\":\"BOARD_INVITE\",\"request_id\":\"c07ii\",\"object_id\":\""
                + board + "\",\"data\":{\"user_ids\":[\"" + core.userId("dana.reyes@example.com") + "\"],\"access_type\":"
                + accessType + "}}");
    }
}
