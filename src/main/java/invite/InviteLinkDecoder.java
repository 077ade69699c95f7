/*
 * Classifies scanned links and runs an invitation through InviteLinkHandler, passing each of its
 * callbacks one to one to the scanner's Listener. The static checks decide whether a link is a
 * join link and whether it carries an invitation; start then hands the handler the user's org
 * group. The two static dialogs can only be closed with OK, which runs the caller's click
 * listener.
 */
package invite;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.common.InviteLinkHandler;
import app.model.BizGroupMember;
import app.model.GroupObject;

/**
 * Reads an invitation link that the QR scanner found ("/groupjoin?token=...&qr=1", the inviter's
 * business card) through InviteLinkHandler, and tells the scanner how it turned out; also the
 * scanner's dialogs for a code that is no invitation or no longer valid.
 */
public final class InviteLinkDecoder {

    /**
     * Implemented by the scanner; every callback comes from the handler that start creates.
     */
    public interface Listener {
        void showSpinner();

        void dismissSpinner();

        void onJoinConfirm(String orgId, String groupId, BizGroupMember inviter);

        void onInviteRequired(String orgId, GroupObject userOrgGroup, String defJoiningName);

        void onMessage(String title, String message);

        void onSuccess();

        void onNotRecognized();

        void onInvalidQr();

        void onAccessDenied();
    }

    private final Uri uri;
    private final Listener listener;

    public InviteLinkDecoder(Uri uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /** An organisation's join link ("[/universal]/groupjoin"). */
    public static boolean isGroupJoinLink(Uri uri) {
        // A null uri, or a uri without a path, is not a join link.
        String path = uri == null ? null : uri.getPath();
        // Only the prefix is stripped, and then the path must match exactly: /universal/groupjoin
        // and /groupjoin pass, /groupjoin/ does not.
        if (path != null && path.startsWith("/universal")) {
            path = path.substring("/universal".length());
        }
        return "/groupjoin".equals(path);
    }

    /** A join link that carries an invitation (its token), not one that opens the timeline. */
    public static boolean isInviteLink(Uri uri) {
        // Needs a non-null uri. A link with no token is false, and so is token=abc with
        // action=Timeline, because the action test ignores case.
        return !TextUtils.isEmpty(uri.getQueryParameter("token"))
                && !"timeline".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isQrInvite(Uri uri) {
        return InviteLinkHandler.isQrInvite(uri);
    }

    public static void showNotRecognizedDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Not cancelable, so only the OK button closes it and reaches the listener.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.text_not_recognized)
                .setMessage(R.string.qr_scan_not_an_invitation)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false).show();
    }

    public static void showInvalidQrDialog(Activity activity, DialogInterface.OnClickListener listener) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.invite_was_not_accepted_title)
                .setMessage(R.string.invite_was_not_accepted_message_for_qr_code)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false).show();
    }

    /** Reads the invitation in the org of {@code userOrgGroup}. */
    public void start(GroupObject userOrgGroup) {
        // A new handler is made for each call, built on this decoder's uri.
        new InviteLinkHandler(uri, new InviteLinkHandler.InviteLinkCallback() {
            @Override
            public void onInviteRequired(String domain, GroupObject group, String token) {
                listener.onInviteRequired(domain, group, token);
            }

            @Override
            public void onAccessDenied() {
                listener.onAccessDenied();
            }

            @Override
            public void onJoinConfirm(String domain, String token, BizGroupMember member) {
                // Arguments pass by position: the handler's domain and token arrive as the
                // listener's orgId and groupId.
                listener.onJoinConfirm(domain, token, member);
            }

            // Handler and listener names differ: completion becomes success, failure becomes an
            // invalid QR, and onOpenDomain is reported as not recognized.
            @Override
            public void onComplete() {
                listener.onSuccess();
            }

            @Override
            public void onFailed() {
                listener.onInvalidQr();
            }

            @Override
            public void showProgress() {
                listener.showSpinner();
            }

            @Override
            public void hideProgress() {
                listener.dismissSpinner();
            }

            @Override
            public void showMessage(String title, String message) {
                listener.onMessage(title, message);
            }

            @Override
            public void onOpenDomain() {
                listener.onNotRecognized();
            }
        }).handleGroup(userOrgGroup);
    }
}
