package app.files;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import app.binder.UserBindersInteractorImpl;
import app.chat.TestAccount;
import app.model.UserBinder;
import com.belrazo.mepsdk.R;
import flow.Invitees;
import standin.Host;
import standin.core.Core;

/**
 * What the e-sign tests start from: in a new workspace of the signed-in user, another member (Leo, on his
 * own device) sends her a one-page document (a white picture) for signing, with one signature field
 * assigned to her.
 */
final class SignRequestSetup {

    static final String SENDER = "leo.marsh@example.com";
    static final String DANA = "dana.reyes@example.com";

    final String board;
    final String sign;
    final String signee;
    final String page;
    final String field;
    private UserBinder workspace;

    private SignRequestSetup(String board, String sign, String signee, String page, String field) {
        this.board = board;
        this.sign = sign;
        this.signee = signee;
        this.page = page;
        this.field = field;
    }

    /** fieldSvg: the signature field's tag, in the page's coordinates (600 x 800). */
    static SignRequestSetup sendForSigning(String workspace, String fileName, String fieldSvg) throws IOException {
        return send(SENDER, null, workspace, fileName, fieldSvg);
    }

    /** The user herself sends the file (from her other device) for Leo to sign. */
    static SignRequestSetup sendToLeo(String workspace, String fileName, String fieldSvg) throws IOException {
        return send(DANA, SENDER, workspace, fileName, fieldSvg);
    }

    /**
     * Leo sends the file to be signed in order: first by himself (his field at leoFieldSvg, the first signee), then
     * by her (her field at fieldSvg).
     */
    static SignRequestSetup sendInOrder(String workspace, String fileName, String leoFieldSvg, String fieldSvg)
            throws IOException {
        return send(SENDER, null, workspace, fileName, fieldSvg, leoFieldSvg);
    }

    /** Leo, on his device, signs his part (sendInOrder) and submits it. */
    void leoSubmits() {
        String leo = Core.get().arrayValue(board, sign, "signee")[0];
        as(SENDER, "UPDATE_BOARD_SIGNATURE", board, sign, "{\"signees\":[{\"sequence\":"
                + Core.get().stringValue(board, leo, "sequence") + ",\"is_submitted\":true}]}");
    }

    /**
     * from sends the file for the signer (signerEmail; null: the signed-in user) to sign; with leoFirst (his
     * field's tag), Leo signs it before her, in order.
     */
    private static SignRequestSetup send(String from, String signerEmail, String workspace, String fileName,
            String fieldSvg, String... leoFirst) throws IOException {
        String me = Core.get().signedInUser();
        UserBinder binder = TestAccount.newWorkspaceWith(workspace, SENDER);
        String board = binder.getBoardId();

        File picture = File.createTempFile("document", ".png");
        Bitmap white = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        as(from, "CREATE_FILE", board, null, "{\"name\":\"" + fileName + "\",\"type\":\"pdf\",\"path\":\"" + picture.getPath() + "\"}");
        String file = Core.get().arrayValue(board, "", "files")[0];
        as(from, "CREATE_BOARD_SIGNATURE", board, null, "{\"file_id\":\"" + file + "\",\"name\":\"" + fileName + "\"}");
        String sign = Core.get().arrayValue(board, "", "signatures")[0];
        if (leoFirst.length > 0) {
            as(from, "CREATE_SIGNATURE_SIGNEE", board, sign, "{\"user_id\":\"" + Core.get().userId(SENDER) + "\"}");
        }
        as(from, "CREATE_SIGNATURE_SIGNEE", board, sign, "{\"user_id\":\""
                + (signerEmail == null ? me : Core.get().userId(signerEmail)) + "\"}");
        String[] signees = Core.get().arrayValue(board, sign, "signee");
        String signee = signees[signees.length - 1];
        String page = Core.get().arrayValue(board, sign, "pages")[0];
        as(from, "CREATE_PAGE_SIGNATURE_ELEMENT", board, page, "{\"svg_tag\":\"" + fieldSvg + "\",\"type\":60}");
        String field = Core.get().arrayValue(board, page, "elements")[0];
        as(from, "ASSIGN_PAGE_SIGNATURE_ELEMENT", board, field, "{\"signee_id\":\"" + signee + "\"}");
        if (leoFirst.length > 0) {
            as(from, "CREATE_PAGE_SIGNATURE_ELEMENT", board, page, "{\"svg_tag\":\"" + leoFirst[0] + "\",\"type\":60}");
            as(from, "ASSIGN_PAGE_SIGNATURE_ELEMENT", board, Core.get().arrayValue(board, page, "elements")[1],
                    "{\"signee_id\":\"" + signees[0] + "\"}");
        }
        as(from, "UPDATE_BOARD_SIGNATURE", board, sign, "{\"status\":20" + (leoFirst.length > 0 ? ",\"sign_by_order\":true" : "") + "}");
        SignRequestSetup sent = new SignRequestSetup(board, sign, signee, page, field);
        sent.workspace = binder;
        return sent;
    }

    /** Leo adds another field of the given kind (70 initials, 90 text...) to the page, for the same signer. */
    String addField(int type, String svg) {
        as(SENDER, "CREATE_PAGE_SIGNATURE_ELEMENT", board, page, "{\"svg_tag\":\"" + svg + "\",\"type\":" + type + "}");
        String[] fields = Core.get().arrayValue(board, page, "elements");
        String added = fields[fields.length - 1];
        as(SENDER, "ASSIGN_PAGE_SIGNATURE_ELEMENT", board, added, "{\"signee_id\":\"" + signee + "\"}");
        return added;
    }

    /** Another member joins the workspace. */
    void invite(String email) {
        Invitees member = new Invitees();
        member.setEmails(Collections.singletonList(email));
        new UserBindersInteractorImpl().inviteMembers(workspace, member, 200, null, false, false,
                TestAccount.collect(new ArrayList<Void>()));
        TestAccount.idle();
    }

    /** The user opens the workspace and, from its chat, the details of the file she sent ("... assigned to ..."). */
    static void openDetails(Host host, String workspace, String fileName) {
        host.waitFor(1);
        host.tap(workspace);
        host.waitFor(2);
        host.tap(host.texts().stream().filter(t -> t.startsWith(fileName + " assigned to")).findFirst().get());
        host.waitFor(2);
    }

    /** Leo sent her "Dock permit.pdf" in "Dock permit review"; she opens the workspace and holds the file's chat card. */
    static SignRequestSetup holdChatCard(Host host) throws IOException {
        SignRequestSetup sent = sendForSigning("Dock permit review", "Dock permit.pdf",
                "<image x='40' y='600' width='200' height='50'/>");
        host.waitFor(1);
        host.tap("Dock permit review");
        host.waitFor(2);
        host.hold("Dock permit.pdf");
        return sent;
    }

    /** The user opens the workspace's Files tab and its signature files. */
    static void openSignatureFiles(Host host, String workspace) {
        host.waitFor(1);
        host.tap(workspace);
        host.waitFor(2);
        host.tap(host.top().getString(R.string.Files));
        host.waitFor(1);
        host.tap(host.top().getString(R.string.Signature_Files));
        host.waitFor(1);
    }

    /**
     * Leo sent her the file with a stamp field too (120); she opens it from the Files tab, adopts her signature and taps
     * the stamp field: the stamp list (StampActivity) shows.
     */
    static SignRequestSetup openStampList(Host host, String workspace, String fileName) throws IOException {
        SignRequestSetup sent = sendForSigning(workspace, fileName, "<image x='40' y='600' width='200' height='50'/>");
        sent.addField(120, "<image x='300' y='400' width='120' height='120'/>");
        openSignatureFiles(host, workspace);
        adoptSignature(host);
        SignRequestTest.tapPage(host, 360, 460);
        host.waitFor(1);
        return sent;
    }

    /** She taps her signature field (at 40, 600), which takes her signature, and Finish: submitted, the file completed. */
    void signAndFinish(Host host) {
        SignRequestTest.tapPage(host, 140, 625);
        host.waitFor(1);
        host.tap("btn_sign_finish");
        host.waitFor(1);
        assertEquals("true", Core.get().stringValue(board, signee, "is_submitted"));
        assertEquals("30", Core.get().stringValue(board, sign, "status"));
    }

    /** Sign: she draws her signature, saves and accepts it, which leads on to the file's pages. */
    static void adoptSignature(Host host) {
        host.tap("btn_sign");
        drawSignature(host);
    }

    /** On the signing screen: she draws her signature, saves and accepts it. */
    static void drawSignature(Host host) {
        host.tap("signature_layout");
        SignRequestTest.draw(host.top().findViewById(R.id.signature_pad));
        host.tap("btn_save");
        host.waitFor(1);
        host.tap("accept_signature");
        host.waitFor(2);
    }

    private static void as(String from, String type, String board, String item, String data) {
        Core.get().sendAs(from, "{\"type\":\"" + type + "\",\"request_id\":\"" + type + "\",\"object_id\":\""
                + board + "\"" + (item == null ? "" : ",\"item_id\":\"" + item + "\"") + ",\"data\":" + data + "}");
        TestAccount.idle();
    }
}
