package com.belrazo.binder.ui.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.chat.TestAccount;
import app.meet.client.MEPClientInternal;
import standin.Host;
import standin.core.Core;

/**
 * Leo sends her a form (made in the web's form builder) in their workspace; she opens it from the chat and
 * presses Fill Out Form: the form page of the org's server opens for her. The page (Robolectric's WebView runs no
 * script, so the test plays it) saves her answers as a draft, which leaves the form hers to fill, then submits them
 * and closes itself through the app's page bridge; the action is completed and its response opens the response page,
 * whose file input she denies storage access.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FillFormTest {

    @Test
    public void fillsSavesAndSubmitsAFormSentToHer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t05-form"));
        String me = Core.get().signedInUser();
        String myEmail = "dana.reyes@example.com";
        String board = TestAccount.newWorkspaceWith("Intake", "leo.marsh@example.com").getBoardId();
        String fill = "[{\"id\":\"Button1\",\"style\":\"branding\",\"text\":\"Fill Out Form\",\"payload\":\"\","
                + "\"feed_msg\":\"Fill Out Form\",\"type\":\"ACTION_TYPE_FILL_FORM\"}]";
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t05\",\"object_id\":\""
                + board + "\",\"data\":{\"type\":50,\"title\":\"Client intake\",\"sub_title\":\"\",\"status\":10,"
                + "\"steps\":[{\"assignee_user_id\":\"" + me + "\",\"order_number\":100,\"actions\":" + JSONObject.quote(fill) + "}]}}");
        TestAccount.idle();
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];

        host.waitFor(1);
        host.tap("Intake");
        host.waitFor(1);
        host.tap("Client intake");
        host.waitFor(1);
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Fill_Out_Form));
        host.waitFor(1);
        assertEquals("FormActivity", host.top().getClass().getSimpleName());
        WebView page = host.top().<WebView>findViewById(com.belrazo.mepwl.R.id.webView);
        String base = "https://" + MEPClientInternal.getBaseDomain() + "/web/form/?boardId=" + board + "&transactionSeq=1";
        assertEquals(base + "&requestType=FILL_FORM", shadowOf(page).getLastLoadedUrl());

        // The page saves her answers as a draft (step data, no button) and closes; the form is still hers to fill.
        String answers = "{\"company\":\"Harbor Ltd\",\"employees\":\"12\"}";
        Core.get().sendAs(myEmail, "{\"type\":\"SUBMIT_TRANSCATION_STEP\",\"request_id\":\"draft\",\"object_id\":\"" + board
                + "\",\"item_id\":\"" + action + "\",\"data\":{\"step_id\":\"" + step + "\",\"custom_data\":"
                + JSONObject.quote(answers) + "},\"options\":{\"supress_feed\":true}}");
        postMessage(page, "closeWindow");
        host.waitFor(1);
        assertEquals(10, Core.get().intValue(board, action, "status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Fill_Out_Form)));

        // She opens it again; the page submits the answers with the step's button and closes.
        host.tap(host.top().getString(com.belrazo.mepwl.R.string.Fill_Out_Form));
        host.waitFor(1);
        page = host.top().<WebView>findViewById(com.belrazo.mepwl.R.id.webView);
        Core.get().sendAs(myEmail, "{\"type\":\"SUBMIT_TRANSCATION_STEP\",\"request_id\":\"submit\",\"object_id\":\"" + board
                + "\",\"item_id\":\"" + action + "\",\"data\":{\"step_id\":\"" + step + "\",\"btn_id\":\"Button1\",\"custom_data\":"
                + JSONObject.quote(answers) + "}}");
        postMessage(page, "closeWindow");
        host.waitFor(2);
        assertEquals(30, Core.get().intValue(board, action, "status"));
        String submitted = host.top().getString(com.belrazo.mepwl.R.string.view_form);
        assertTrue(host.texts().toString(), host.texts().contains(submitted));

        host.tap(submitted);
        host.waitFor(1);
        assertEquals("FormActivity", host.top().getClass().getSimpleName());
        page = host.top().<WebView>findViewById(com.belrazo.mepwl.R.id.webView);
        assertEquals(base + "&requestType=VIEW_FORM", shadowOf(page).getLastLoadedUrl());

        // A file input on the page asks for storage access; she denies it, and the page's request is answered empty.
        Uri[][] chosen = {new Uri[0]};
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> chosen[0] = value, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        host.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        host.waitFor(1);
        assertNull(chosen[0]);
    }

    /** The page calls the bridge the app added (window.moxo.postMessage). */
    private static void postMessage(WebView page, String data) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("moxo");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, data);
    }
}
