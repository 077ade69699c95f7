package app.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.ViewFinder;
import com.belrazo.mepsdk.R;

import app.chat.TestAccount;
import standin.Host;
import standin.core.Core;

/**
 * In the flow workspace "Harbor permit" an admin added an e-sign step after the user's approval: the file of
 * its template, for Leo to sign, prepared by her. From the step's line in the chat she opens it, Prepare: its page
 * (the template's field, Leo's), Done, the details, Next, the preview, Complete: the file is ready. Once she approves
 * the first step the flow moves on and the file goes to Leo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrepareSignStepTest {

    private static final String ADMIN = "morgan.hale@example.com";
    private static final String LEO = "leo.marsh@example.com";

    static JSONObject send(String from, String type, String board, String item, String data) throws Exception {
        String answer = Core.get().sendAs(from, "{\"type\":\"" + type + "\",\"request_id\":\"" + type + "\""
                + (board == null ? "" : ",\"object_id\":\"" + board + "\"")
                + (item == null ? "" : ",\"item_id\":\"" + item + "\"") + ",\"data\":" + data + "}");
        TestAccount.idle();
        return new JSONObject(answer);
    }

    @Test
    public void shePreparesTheSignStepAndItGoesToLeo() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "prepare-sign-step-test"));
        String me = Core.get().signedInUser();
        // The flow's first step: an approval of hers.
        String buttons = "[{\"id\":\"Button2\",\"style\":\"branding\",\"text\":\"Approve\",\"feed_msg\":\"Approved\","
                + "\"type\":\"ACTION_TYPE_APPROVE\"}]";
        String board = send(ADMIN, "CREATE_BOARD", null, null, "{\"name\":\"Harbor permit\",\"type\":100,\"workflows\":[{"
                + "\"name\":\"Harbor permit\",\"steps\":[{\"type\":40,\"transaction\":{\"title\":\"Collect documents\",\"type\":10,"
                + "\"sub_title\":\"\",\"steps\":[{\"assignee_user_id\":\"" + me + "\",\"order_number\":100,\"type\":0,"
                + "\"actions\":" + JSONObject.quote(buttons) + "}]}}]}]}").getJSONObject("data").getString("board_id");
        String sign = addSignStep(board, me);

        Activity details = prepare(host);
        assertEquals(details, host.top());
        assertEquals("true", Core.get().stringValue(board, sign, "is_prepare_ready"));
        assertEquals(0, Core.get().intValue(board, sign, "status"));

        // She approves the first step (on her other device): the flow moves on, and the file goes to Leo.
        String action = Core.get().arrayValue(board, "", "transactions")[0];
        send("dana.reyes@example.com", "SUBMIT_TRANSCATION_STEP", board, action, "{\"step_id\":\""
                + Core.get().arrayValue(board, action, "steps")[0] + "\",\"btn_id\":\"Button2\"}");
        host.waitFor(2);
        assertEquals(20, Core.get().intValue(board, sign, "status"));
        String signee = Core.get().arrayValue(board, sign, "signee")[0];
        assertEquals(Core.get().userId(LEO), Core.get().stringValue(board, Core.get().stringValue(board, signee, "actor"), "user_id"));
        assertEquals(details.getString(R.string.Signing_x), host.texts().get(host.texts().indexOf("Leo Marsh") + 1));
        // In the workspace's Actions the file, updated once more (its admin renames it), is listed once.
        host.back();
        host.tap(details.getString(R.string.Actions));
        send(ADMIN, "UPDATE_BOARD_SIGNATURE", board, sign, "{\"name\":\"Berth permit 2.pdf\"}");
        host.settle();
        assertEquals(host.texts().toString(), 1, host.texts().stream().filter(t -> t.contains("Berth permit 2.pdf")).count());

        // Leo signs it: its step, the flow's last, is done, and so is the flow.
        send(LEO, "UPDATE_BOARD_SIGNATURE", board, sign, "{\"signees\":[{\"sequence\":"
                + Core.get().stringValue(board, signee, "sequence") + ",\"is_submitted\":true}]}");
        assertEquals(20, Core.get().intValue(board, Core.get().arrayValue(board, "", "workflows")[0], "status"));
    }

    /**
     * The admin adds an e-sign step to the flow of the board: the file of her template (its signer's signature field),
     * for Leo to sign, prepared by the user (me); answers the file the step runs.
     */
    static String addSignStep(String board, String me) throws Exception {
        String flow = Core.get().arrayValue(board, "", "workflows")[0];
        // The e-sign step's template: a board of the admin's with the file, whose signer has a signature field.
        String tpl = send(ADMIN, "CREATE_BOARD", null, null, "{\"name\":\"Permit template\"}").getJSONObject("data").getString("board_id");
        File picture = File.createTempFile("permit", ".png");
        Bitmap white = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send(ADMIN, "CREATE_FILE", tpl, null, "{\"name\":\"Berth permit.pdf\",\"type\":\"pdf\",\"path\":\"" + picture.getPath() + "\"}");
        send(ADMIN, "CREATE_BOARD_SIGNATURE", tpl, null, "{\"file_id\":\"" + Core.get().arrayValue(tpl, "", "files")[0]
                + "\",\"name\":\"Berth permit.pdf\"}");
        String tplSign = Core.get().arrayValue(tpl, "", "signatures")[0];
        send(ADMIN, "CREATE_SIGNATURE_SIGNEE", tpl, tplSign, "{\"user_id\":\"" + Core.get().userId(ADMIN) + "\"}");
        String tplPage = Core.get().arrayValue(tpl, tplSign, "pages")[0];
        send(ADMIN, "CREATE_PAGE_SIGNATURE_ELEMENT", tpl, tplPage, "{\"svg_tag\":\"<image x='40' y='600' width='200' height='50'/>\",\"type\":60}");
        String tplSignee = Core.get().arrayValue(tpl, tplSign, "signee")[0];
        send(ADMIN, "ASSIGN_PAGE_SIGNATURE_ELEMENT", tpl, Core.get().arrayValue(tpl, tplPage, "elements")[0],
                "{\"signee_id\":\"" + tplSignee + "\"}");
        // The step's signer takes the place of the template's signer of the same sequence (and so her field).
        String esign = "{\"name\":\"Berth permit.pdf\",\"signees\":[{\"sequence\":" + Core.get().longValue(tpl, tplSignee, "sequence")
                + ",\"assignee_user_id\":\"" + Core.get().userId(LEO) + "\"}]}";
        send(ADMIN, "ADD_WORKFLOW_STEP", board, flow, "{\"type\":50,\"name\":\"Berth permit.pdf\",\"tmp_board_id\":\"" + tpl
                + "\",\"esign\":" + JSONObject.quote(esign) + ",\"enable_preparation\":true,\"editor_user_id\":\"" + me + "\"}");
        return Core.get().arrayValue(board, "", "signatures")[0];
    }

    /**
     * From the step's line in the workspace's chat she opens it, Prepare: its page (Leo's field), Done, the details, Next,
     * the preview, Complete. Answers the step's details, which she is back on.
     */
    static Activity prepare(Host host) {
        host.waitFor(1);
        host.tap("Harbor permit");
        host.waitFor(2);
        host.tap(host.texts().stream().filter(t -> t.contains("Berth permit.pdf")).findFirst().get());
        host.waitFor(2);
        Activity details = host.top();
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.Will_be_prepared_by)));
        assertTrue(host.texts().contains("Leo Marsh"));
        host.tap(details.getString(R.string.Prepare));
        host.waitFor(2);
        assertEquals("ESignActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        assertTrue(host.texts().toString(), host.texts().contains("Leo Marsh"));
        // The file's page shows (white), with Leo's field on it (at 40, 600 of the 600 x 800 page).
        View page = ViewFinder.find(host.top().getWindow().getDecorView(), ImagePageContainer.class);
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        float[] at = {60, 640, 300, 300};
        ViewFinder.find(page, AnnotationView.class).mapPointsByMatrix(at, true);
        assertEquals(Color.WHITE, shown.getPixel((int) at[2], (int) at[3]));
        assertNotEquals(Color.WHITE, shown.getPixel((int) at[0], (int) at[1]));
        host.tap(details.getString(R.string.Done));
        host.waitFor(2);
        assertEquals("CreateSignActivity", host.top().getClass().getSimpleName());
        assertFalse(host.texts().toString(), host.texts().contains(host.top().getString(R.string.app_name)));
        assertTrue(host.texts().toString(), host.texts().contains(details.getString(R.string.review_details)));
        host.tap(details.getString(R.string.Next));
        host.waitFor(2);
        // The preview shows what Complete stores: the file's title and its signer.
        assertTrue(host.texts().toString(), host.texts().contains("Berth permit.pdf") && host.texts().contains("Leo Marsh"));
        host.tap(details.getString(R.string.Complete));
        host.waitFor(2);
        return details;
    }
}
