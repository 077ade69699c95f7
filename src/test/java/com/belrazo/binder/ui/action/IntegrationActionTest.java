package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.TestAccount;
import app.meet.client.MEPClientInternal;
import standin.Host;
import standin.core.Core;
import standin.core.Integrations;

/**
 * The assignee's side: Leo, a member of her workspace, sends her an action of an integration app (its step's
 * button given by the app); she opens it from the chat and presses the button: the app's server (the org's web server,
 * invocations) does the step, and the action is completed; an app that needs more of her asks it with a form first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntegrationActionTest {

    @Test
    public void completesAnIntegrationActionAssignedToHer() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t10-invoke"));
        String board = integrationActionForHer(host, new JSONObject());

        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals("Button1", Core.get().stringValue(board, step, "click_btn_id"));
        assertEquals(20, Core.get().intValue(board, step, "status"));
        assertEquals(30, Core.get().intValue(board, action, "status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Completed)));
    }

    /**
     * The app needs an input Leo left empty: it answers her button with a form, which opens in the app's form page;
     * she fills it there, the page hands the answers to the app, which does the step, and tells the app it is done.
     */
    @Test
    public void asksHerAFormBeforeItActs() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "t10-form"));
        String board = integrationActionForHer(host, new JSONObject().put("account_name",
                new JSONObject().put("value", "").put("label", "Account name")));
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        String step = Core.get().arrayValue(board, action, "steps")[0];
        assertEquals(10, Core.get().intValue(board, action, "status"));
        assertEquals("IntegrationAppFormActivity", host.top().getClass().getSimpleName());
        WebView page = host.top().<WebView>findViewById(com.belrazo.mepwl.R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://" + MEPClientInternal.getBaseDomain() + "/web/form/?boardId=" + board + "&transactionSeq=1&stepSeq="
                + Core.get().longValue(board, step, "sequence") + "&buttonId=Button1&requestType=FILL_FORM", url);
        // A link to another site opens outside the form's page; the form's own pages open in it.
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, tap("https://www.example.org/terms")));
        assertFalse(client.shouldOverrideUrlLoading(page, tap(url)));
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        String done = Integrations.submitIntegrationForm(url, new JSONObject().put("account_name", "Harbor Ltd"));
        Object bridge = shadowOf(page).getJavascriptInterface("moxo");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, done);
        host.waitFor(2);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        assertEquals(30, Core.get().intValue(board, action, "status"));
        assertTrue(host.texts().toString(), host.texts().contains(host.top().getString(com.belrazo.mepwl.R.string.Completed)));
    }

    /** The user's tap on a link of the page, as the engine hands it to the page's client. */
    private static WebResourceRequest tap(String link) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> "getUrl".equals(method.getName())
                        ? Uri.parse(link) : method.getReturnType() == boolean.class ? !"isRedirect".equals(method.getName()) : null);
    }

    /** Leo sends her an action of the CRM app in a new workspace (its inputs as given); she opens it and presses its button. */
    private static String integrationActionForHer(Host host, JSONObject inputs) throws Exception {
        String me = Core.get().signedInUser();
        String board = TestAccount.newWorkspaceWith("Harbor Deal", "leo.marsh@example.com").getBoardId();
        String leo = Core.get().userId("leo.marsh@example.com");
        String integration = new JSONObject().put("integration", new JSONObject().put("app_id", "crm-app")
                .put("app_name", "CRM").put("creator_user_id", leo).put("creator_user_name", "Leo Marsh").put("inputs", inputs)).toString();
        String button = "[{\"id\":\"Button1\",\"style\":\"branding\",\"text\":\"Create account\","
                + "\"payload\":\"{\\\"record\\\":\\\"account\\\"}\",\"feed_msg\":\"Account created\"}]";
        Core.get().sendAs("leo.marsh@example.com", "{\"type\":\"CREATE_TRANSACTION\",\"request_id\":\"t10\",\"object_id\":\""
                + board + "\",\"data\":{\"type\":78,\"sub_type\":\"Integration\",\"title\":\"Open the account\",\"sub_title\":\"\","
                + "\"status\":10,\"custom_data\":" + JSONObject.quote(integration) + ",\"steps\":[{\"assignee_user_id\":\"" + me
                + "\",\"order_number\":100,\"type\":0,\"actions\":" + JSONObject.quote(button) + "}]}}");
        TestAccount.idle();

        host.waitFor(1);
        host.tap("Harbor Deal");
        host.waitFor(1);
        host.tap("Open the account");
        host.waitFor(1);
        assertEquals("MXStackActivity", host.top().getClass().getSimpleName());
        host.tap("Create account");
        host.waitFor(2);
        return board;
    }
}
