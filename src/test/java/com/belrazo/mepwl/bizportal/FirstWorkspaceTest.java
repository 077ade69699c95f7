/*
 * Seeds the server through Core with a sign-up template board and a pending_flow tag on the
 * member, naming her org and a tour version. Host then starts the app signed in, and the tests
 * check which activity opens first. The first test picks the offered template and reads the new
 * workspace back from the server. It confirms that the workspace's single workflow step copies the
 * template's action title. The second test only checks that a tour made for an older version is
 * still offered. Each test writes its tag before Host signs in, so the tag is already there when
 * the app starts.
 */
package com.belrazo.mepwl.bizportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.chat.ChatSteps;

import standin.Host;
import standin.core.Core;

/**
 * The portal was made for Dana and its sign-up left her the tour of the
 * org's sign-up templates (her tag pending_flow, set from her web session). Signing in to the app,
 * she is offered the templates, picks one and her first workspace is made from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstWorkspaceTest {

    @Test
    public void buildsTheFirstWorkspaceFromATemplate() throws Exception {
        Core core = Core.get();
        // The template is made by another user. Its name is the text later looked for on the offer
        // page, and its one step of type 40 carries a transaction titled Collect documents, which
        // the last assertion expects to find copied.
        core.sendAs("morgan.hale@example.com", "{\"type\":\"CREATE_BOARD\",\"request_id\":\"tpl-1\",\"data\":{"
                + "\"name\":\"[SignUp] Client Onboarding\",\"type\":100,\"is_template\":true,\"workflows\":[{"
                + "\"name\":\"[SignUp] Client Onboarding\",\"steps\":["
                + "{\"type\":40,\"transaction\":{\"title\":\"Collect documents\",\"type\":10}}]}]}}");
        String dana = core.userId("dana.reyes@example.com");
        String org = core.stringValue(dana, "", "org_id");
        // The tag value is a JSON string, not an object: tour_config.orgs lists one entry with the
        // tour's version and the member's own org id, read from her user record just above.
        JSONObject tour = new JSONObject().put("tour_config", new JSONObject().put("orgs",
                new JSONArray().put(new JSONObject().put("version", "10.8").put("orgID", org))));
        core.sendAs("dana.reyes@example.com", new JSONObject().put("type", "USER_CREATE_TAG").put("request_id", "tag-1")
                .put("object_id", dana).put("data", new JSONObject().put("tags", new JSONArray()
                        .put(new JSONObject().put("key", "pending_flow").put("value", tour.toString())))).toString());

        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a18-first-workspace"));
        // With the tag present, BuildWorkspaceActivity must be the first page the signed-in app
        // shows.
        assertEquals("BuildWorkspaceActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().contains("[SignUp] Client Onboarding"));
        host.tap("btn_continue");

        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        // The new workspace is read back from the server: workflows must hold exactly one id, the
        // first step's base_object names the action, and that action's title must equal the
        // template's.
        String board = ChatSteps.boardOf(host.top());
        String[] flows = core.arrayValue(board, "", "workflows");
        assertEquals(1, flows.length);
        String[] steps = core.arrayValue(board, flows[0], "steps");
        String action = core.stringValue(board, steps[0], "base_object");
        assertEquals("Collect documents", core.stringValue(board, action, "title"));
    }

    /** The app (10.8.1) is past a tour made for 9.5, whose major number has one digit fewer. */
    @Test
    public void offersTheTourMadeForAnEarlierMajorVersion() throws Exception {
        Core core = Core.get();
        String dana = core.userId("dana.reyes@example.com");
        String org = core.stringValue(dana, "", "org_id");
        JSONObject tour = new JSONObject().put("tour_config", new JSONObject().put("orgs",
                new JSONArray().put(new JSONObject().put("version", "9.5").put("orgID", org))));
        core.sendAs("dana.reyes@example.com", new JSONObject().put("type", "USER_CREATE_TAG").put("request_id", "tag-1")
                .put("object_id", dana).put("data", new JSONObject().put("tags", new JSONArray()
                        .put(new JSONObject().put("key", "pending_flow").put("value", tour.toString())))).toString());

        // A separate output directory keeps this run's files apart from the first test's.
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "a18-first-workspace-9"));
        assertEquals("BuildWorkspaceActivity", host.top().getClass().getSimpleName());
    }
}
