package com.belrazo.mepsdk.dashboard.cif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.chat.ChatSteps;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;
import standin.Host;
import standin.core.Core;

/**
 * The org offers its clients the flow template "Account Opening" (an admin made it, with a
 * workspace variable "Company", and published it as a client-initiated flow). The client taps
 * "Start a flow" on his dashboard, keeps the offered flow, fills in his company and starts: the
 * org's web server makes a workspace from the template for him (TemplatesCopyClient.forwardBoard),
 * and it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartClientFlowTest {

    @Test
    public void startsAFlowWorkspaceFromTheOfferedTemplate() throws Exception {
        JSONObject company = new JSONObject().put("var_name", "company_name").put("var_label", "Company").put("var_type_custom", 200)
                .put("var_custom_data", new JSONObject().put("key", "company").put("type", "text").toString());
        JSONObject flow = new JSONObject().put("name", "Account Opening").put("variables", new JSONArray().put(company))
                .put("steps", new JSONArray().put(new JSONObject().put("type", 40)
                        .put("transaction", new JSONObject().put("title", "Send your ID").put("type", 10))));
        String template = new JSONObject(Core.get().sendAs("morgan.hale@example.com", new JSONObject()
                .put("type", "CREATE_BOARD").put("request_id", "tpl-1").put("data", new JSONObject().put("name", "Account Opening")
                        .put("type", 100).put("is_template", true).put("workflows", new JSONArray().put(flow))).toString()))
                .getJSONObject("data").getString("board_id");
        Core.get().setOrgCapability("enable_client_initiated_flow", true);
        Core.get().addClientInitiatedFlow(template, "Account Opening", "Open an account with us");
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "b12-test"),
                "stubs/host/standin/client-login.steps");

        host.tap("btn_start_flow");
        Activity start = host.top();
        assertEquals("CreateClientFlowWorkspaceActivity", start.getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("Account Opening"));
        host.tap(start.getString(R.string.Continue));
        // Provide Details: the spinner of the flow's load is gone, and the page, laid over the templates, hides
        // them and takes its taps.
        assertFalse(ProgressHudManager.isShowing());
        View page = ((FragmentActivity) start).getSupportFragmentManager().findFragmentByTag("CreateClientFlowVariablesFragment").requireView();
        assertTrue(page.getBackground() != null && page.isClickable());
        host.type("Company", "Acme Ltd");
        host.tap(start.getString(R.string.Start));
        host.waitFor(1);

        Activity chat = host.top();
        assertEquals("ChatActivity", chat.getClass().getSimpleName());
        String board = ChatSteps.boardOf(chat);
        assertFalse(template.equals(board));
        assertEquals("Account Opening", Core.get().stringValue(board, "", "name"));
        assertTrue(Arrays.stream(Core.get().arrayValue(board, "", "users")).anyMatch(m ->
                Core.get().userId("leo.marsh@example.com").equals(Core.get().stringValue(board, m, "user_id"))));
        String[] flows = Core.get().arrayValue(board, "", "workflows");
        String step = Core.get().arrayValue(board, flows[0], "steps")[0];
        assertEquals("Send your ID", Core.get().stringValue(board, Core.get().stringValue(board, step, "base_object"), "title"));
        String variable = Core.get().arrayValue(board, flows[0], "variables")[0];
        assertEquals("Acme Ltd", Core.get().stringValue(board, variable, "var_string_value"));
    }
}
