package com.belrazo.binder.ui.flowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.signing.model.DSTransactionStep;
import com.belrazo.binder.ui.chat.ChatSteps;
import standin.Host;
import standin.core.Core;

/**
 * An org admin (on another device) has made the flow template "Client Onboarding" with two
 * approval steps, both for its role "Approver" (by default the user). The user opens the template
 * library from the home fab menu, picks the template, sees its steps, goes through variables and
 * roles (adding a colleague as a viewer), names the workspace on the Add Details page (which covers the roles page,
 * its switches named) and creates it: the new flow
 * workspace opens, made from the template with its steps, the viewer a viewer of it; its Actions
 * list the first step's as her turn, the second's as pending;
 * its settings list her, the steps' assignee, apart from the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UseFlowTemplateTest {

    @Test
    public void createsAFlowWorkspaceFromATemplate() {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b11-use-test"));
        String roles = JSONObject.quote("[{\"name\":\"Approver\",\"label\":\"Approver\",\"default_user_id\":\""
                + Core.get().signedInUser() + "\"}]");
        String approver = ",\"steps\":[{\"assignee_user_id\":\"${Approver}\",\"type\":0}]";
        Core.get().sendAs("morgan.hale@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"tpl-1\",\"data\":{"
                + "\"name\":\"Client Onboarding\",\"type\":100,\"is_template\":true,\"workflows\":[{"
                + "\"name\":\"Client Onboarding\",\"roles\":" + roles + ",\"steps\":["
                + "{\"type\":40,\"transaction\":{\"title\":\"Collect documents\",\"type\":10" + approver + "}},"
                + "{\"type\":40,\"transaction\":{\"title\":\"Approve the plan\",\"type\":10" + approver + "}}]}]}}");
        host.tap("fab_home");
        host.tap("fab_new_flow_conversation");
        host.tap("Client Onboarding");
        assertEquals("UseFlowTemplateActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Collect documents"));
        assertTrue(host.texts().contains("Approve the plan"));
        // Each step's row is as high as what it holds, its type picture left of its title.
        View step = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Collect documents");
        float dp = host.top().getResources().getDisplayMetrics().density;
        int[] icon = new int[2];
        int[] title = new int[2];
        step.findViewById(R.id.iv_type).getLocationOnScreen(icon);
        step.findViewById(R.id.tv_action_title).getLocationOnScreen(title);
        assertTrue(step.getHeight() + " px", step.getHeight() <= 80 * dp && icon[0] < title[0] && icon[1] > title[1] - 40 * dp);

        Activity use = host.top();
        host.tap(use.getString(R.string.Use));
        host.tap(use.getString(R.string.Next));
        // The Approver's row: her name beside its remove control, the row as high as what it holds.
        View role = com.belrazo.binder.ui.pageview.ViewFinder.rowOf(host.top().getWindow().getDecorView(), "Approver");
        View remove = role.findViewById(R.id.iv_remove);
        assertTrue(role.getHeight() + " px", role.getHeight() <= 96 * dp && remove.isShown()
                && remove.getLeft() > role.findViewById(R.id.layout_select).getLeft());
        // She adds Sam, a colleague, as a viewer: the roles page lists him.
        String sam = Core.get().addOrgMember("sam.ortiz@example.com", "Sam Ortiz");
        host.tap("btn_add_viewers");
        host.tap("Sam Ortiz");
        host.tap(use.getString(R.string.Done));
        assertTrue(host.texts().toString(), host.texts().contains("Sam Ortiz"));
        host.tap(use.getString(R.string.Next));
        // The Add Details page covers the roles page with its own background; its switches read what they turn on.
        View details = (View) host.top().findViewById(R.id.ti_conversation_topic).getParent();
        assertTrue(details.getBackground() != null && details.getBackground().getOpacity() == PixelFormat.OPAQUE && details.isClickable());
        List<String> switches = host.texts();
        assertTrue(switches.toString(), switches.contains("[ ] " + use.getString(R.string.Archive_automatically))
                && switches.contains("[x] " + use.getString(R.string.Enable_chat)));
        // Its welcome message field is labelled.
        assertEquals(use.getString(R.string.flow_add_details_welcome_msg),
                String.valueOf(((TextView) host.top().findViewById(R.id.et_welcome_msg)).getHint()));
        host.type("et_conversation_topic", "Acme Onboarding");
        host.tap(use.getString(R.string.Next));
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        // The preview covers Add Details; its cover is as high as what it shows, the summary under it.
        View preview = host.top().findViewById(R.id.flow_preview_container);
        assertTrue(preview.getBackground() != null && host.top().findViewById(R.id.cover).getHeight() < preview.getHeight() / 4);
        host.tap(use.getString(R.string.Create));

        Activity chat = host.top();
        assertEquals("ChatActivity", chat.getClass().getSimpleName());
        String board = ChatSteps.boardOf(chat);
        assertEquals("Acme Onboarding", Core.get().stringValue(board, "", "name"));
        int samAccess = 0;
        for (String m : Core.get().arrayValue(board, "", "users")) {
            samAccess = sam.equals(Core.get().stringValue(board, m, "user_id")) ? Core.get().intValue(board, m, "access_type") : samAccess;
        }
        assertEquals("Sam is a viewer of it", 100, samAccess);
        String[] flows = Core.get().arrayValue(board, "", "workflows");
        assertEquals(1, flows.length);
        String[] steps = Core.get().arrayValue(board, flows[0], "steps");
        assertEquals(2, steps.length);
        String action = Core.get().stringValue(board, steps[0], "base_object");
        assertEquals("Collect documents", Core.get().stringValue(board, action, "title"));
        host.tap(chat.getString(R.string.Actions));
        host.waitFor(1);
        List<String> texts = host.texts();
        int pending = texts.indexOf(chat.getString(R.string.Pending));
        assertTrue(texts.toString(), texts.indexOf(chat.getString(R.string.Your_Turn)) < texts.indexOf("Collect documents")
                && texts.indexOf("Collect documents") < pending && pending < texts.indexOf("Approve the plan"));
        // Its settings list the steps' assignee (she, the Approver) in the first section, Sam the viewer in the second.
        host.tap("title_layout");
        texts = host.texts();
        int first = texts.indexOf(chat.getResources().getQuantityString(R.plurals.x_Members, 1, 1));
        int second = texts.indexOf(chat.getResources().getQuantityString(R.plurals.x_Guests, 1, 1));
        assertTrue(texts.toString(), first >= 0 && first < texts.indexOf("Dana Reyes")
                && texts.indexOf("Dana Reyes") < second && second < texts.indexOf("Sam Ortiz"));
    }

    /** A template step that Gson read, its phone fields unset, is restored from its parcel. */
    @Test
    public void aStepReadFromJsonIsRestoredFromItsParcel() {
        DSTransactionStep step = new Gson().fromJson("{\"sequence\":7,\"actions\":\"[]\"}", DSTransactionStep.class);
        Parcel parcel = Parcel.obtain();
        step.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DSTransactionStep restored = DSTransactionStep.CREATOR.createFromParcel(parcel);
        assertEquals(7, restored.sequenceProperty());
        assertEquals("", restored.dsPhoneNumberProperty());
    }
}
