package app.common;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import app.binder.MeetInteractor2;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserRelationInteractorImpl;
import app.meet.client.MEPClient;
import app.model.BizGroupMember;
import app.model.GroupObject;
import app.model.UserRelation;
import app.session.SessionHolder;
import app.task.SchemeHandler;
import app.update.TracerManager;

import com.belrazo.mepwl.integration.HandleDeepLinkFragment;
import com.belrazo.util.Log;

/**
 * Invitation links of an organisation ("/groupjoin?token=..."): builds them (the invite page, the
 * QR code of the quick-connect page) and handles them when the user opens one.
 *
 * <p>Link shape: {@code https://<host>[/universal]/groupjoin?token=<token>[&qr=1][&internal=1]}.
 * The "/universal" prefix is used when the org has a web app, so the link also works in a browser;
 * {@code qr=1} marks a link read from a QR code (the inviter's business card), {@code internal=1}
 * an invitation of an internal user. HandleDeepLinkFragment routes "/groupjoin" links here.
 */
public class InviteLinkHandler extends SchemeHandler {

    private static final String TAG = "InviteLinkHandler";

    static final String PATH = "/groupjoin";
    static final String UNIVERSAL_PREFIX = "/universal";
    static final String PARAM_TOKEN = "token";
    static final String PARAM_QR = "qr";
    static final String PARAM_INTERNAL = "internal";

    /** What the link leads to; the SchemeCallback part reports progress, errors and the end. */
    public interface InviteLinkCallback extends SchemeHandler.SchemeCallback {
        /** The invited person has no account yet: sign up with the invitation token. */
        void onInviteRequired(String domain, GroupObject group, String token);

        /** The invitation is disabled or cannot be read. */
        void onAccessDenied();

        /** The invited person (or the inviter of a QR link) is known: confirm joining. */
        void onJoinConfirm(String domain, String token, BizGroupMember member);
    }

    /** Outcome of {@link #joinByToken}. */
    public interface JoinListener {
        /** The join request is being sent. */
        default void onStart() {
        }

        /** The join request answered (before one of the results below). */
        default void onFinish() {
        }

        /** The user already is connected with the inviter: there is no new conversation. */
        void onAlreadyMember();

        /** The inviter must accept the connection first (servers that ask for approval). */
        default void onRequestSent() {
        }

        /** Joined: the id of the conversation with the inviter. */
        void onSuccess(String chatId);

        void onFailure(int errorCode);
    }

    private final InviteLinkCallback callback;

    public InviteLinkHandler(Uri uri, InviteLinkCallback callback) {
        super(uri);
        this.callback = callback;
    }

    /** The invitation link for an external user (client). */
    public static String buildInviteUrl(String token, Boolean hasWebApp) {
        return buildUrl(token, hasWebApp, false, false);
    }

    /** The invitation link for an internal user of the org. */
    public static String buildRemoveInviteUrl(String token, Boolean hasWebApp) {
        return buildUrl(token, hasWebApp, false, true);
    }

    /** The link the quick-connect QR code carries (the inviter's business card). */
    public static String buildQrInviteUrl(String token, Boolean hasWebApp) {
        return buildUrl(token, hasWebApp, true, false);
    }

    private static String buildUrl(String token, Boolean hasWebApp, boolean qr, boolean internal) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(SessionHolder.getInstance().getHost())
                .encodedPath((Boolean.TRUE.equals(hasWebApp) ? UNIVERSAL_PREFIX : "") + PATH)
                .appendQueryParameter(PARAM_TOKEN, token == null ? "" : token);
        if (qr) {
            builder.appendQueryParameter(PARAM_QR, "1");
        }
        if (internal) {
            builder.appendQueryParameter(PARAM_INTERNAL, "1");
        }
        return builder.build().toString();
    }

    /** True for a link read from a quick-connect QR code. */
    public static boolean isQrInvite(Uri uri) {
        return uri != null && "1".equals(uri.getQueryParameter(PARAM_QR));
    }

    /** Opens a link the user scanned or typed, as if the system had delivered it. */
    public static void openLink(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            Log.w(TAG, "openLink: no activity or link");
            return;
        }
        HandleDeepLinkFragment.show(activity, uri);
    }

    /**
     * Connects the signed-in user with the owner of a QR token and reports the conversation with
     * them. An answer without conversation means the two were already connected.
     */
    public static void joinByToken(String token, JoinListener listener) {
        Log.d(TAG, "joinByToken");
        listener.onStart();
        MeetInteractor2 interactor = new UserRelationInteractorImpl();
        interactor.init(TracerManager.getTracer(), null);
        interactor.retrieveMeetEntry(token, new ResultCallback2<Map.Entry<UserRelation, String>>() {
            @Override
            public void onResult(Map.Entry<UserRelation, String> entry) {
                listener.onFinish();
                String chatId = entry == null ? null : entry.getValue();
                if (TextUtils.isEmpty(chatId)) {
                    listener.onAlreadyMember();
                } else {
                    listener.onSuccess(chatId);
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.w(TAG, "joinByToken failed: code={}, msg={}", errorCode, errorDescription);
                listener.onFinish();
                listener.onFailure(errorCode);
            }
        });
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(uri.getQueryParameter(PARAM_TOKEN));
    }

    /**
     * Reads the invitation: a disabled or unreadable one is refused; a known active member (or
     * any link while signed in) goes to the join confirmation, anyone else to sign-up.
     */
    @Override
    public void handleGroup(GroupObject group) {
        final String domain = uri.getHost();
        final String token = uri.getQueryParameter(PARAM_TOKEN);
        callback.showProgress();
        MyProfileInteractorImpl.decodeInvitationToken(domain, token, new ResultCallback2<BizGroupMember>() {
            @Override
            public void onResult(BizGroupMember member) {
                callback.hideProgress();
                if (member == null || member.isDisabled()) {
                    callback.onAccessDenied();
                } else if (MEPClient.isLinked() || member.isActive()) {
                    callback.onJoinConfirm(domain, token, member);
                } else {
                    callback.onInviteRequired(domain, group, token);
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.w(TAG, "decodeInvitationToken failed: code={}, msg={}", errorCode, errorDescription);
                callback.hideProgress();
                callback.onAccessDenied();
            }
        });
    }
}
