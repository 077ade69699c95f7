/*
 * Singleton that drives meeting-link detection. postCheckClipboard queues one delayed
 * ClipboardCheckTask, which posts a ClipboardReader. That reader calls processUri either directly
 * or through a short-link lookup. processUri sorts the Uri with parseLinkType and stores the
 * pending Uri, host and session code. It then shows a join dialog, waiting for ActionRegistry when
 * it is busy, or calls the callback at once. pendingJoin is cleared by a join, a dialog dismissal
 * or a direct callback. isProcessing is set by processUri and reset only when the Foreground
 * listener reports the app going to the background.
 */
package app.common;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * Detects meeting links (from the clipboard or a given Uri) and lets the user join them.
 */
public class MeetLinkHandler {
    private static final String TAG = "u";

    /**
     * Set by every processUri call with a non-null Uri, even one that is not a meeting link; only
     * the background callback in the constructor resets it.
     */
    private boolean isProcessing = false;
    /**
     * True from the moment a link is accepted until Join is pressed, the dialog closes, or the
     * direct callback runs.
     */
    private boolean pendingJoin = false;
    private Uri pendingUri;
    private String pendingHost;
    private String pendingSessionCode;
    public static boolean enabled = false;
    public enum LinkType {
        NONE,
        JOIN_MEET,
        VIEW_MEET
    }
    public interface LinkCallback {
        void onLinkAction(final Activity activity, final Uri uri, final String host, final String sessionCode);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance; that
     * thread must have one, and every clipboard check and read runs on it.
     */
    Handler handler = new Handler();

    /**
     * The holder class is initialised on the first getInstance call, so the singleton and its
     * Foreground listener are created lazily, once.
     */
    private static class InstanceHolder {
        public static final MeetLinkHandler INSTANCE = new MeetLinkHandler();
    }

    static String getTag() {
        return TAG;
    }

    public static MeetLinkHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public static LinkType parseLinkType(Uri uri) {
        if (isValidUri(uri)) {
            final String scheme = uri.getScheme();
            final String action = uri.getQueryParameter("action");
            if ("https".equals(scheme)) {
                if ("join".equalsIgnoreCase(action)) {
                    final String sessionCode = uri.getQueryParameter("sessioncode");
                    if (!TextUtils.isEmpty(sessionCode)) {
                        return LinkType.JOIN_MEET;
                    }
                } else if ("view".equalsIgnoreCase(action)) {
                    final String sessionCode = uri.getQueryParameter("sessioncode");
                    if (!TextUtils.isEmpty(sessionCode)) {
                        return LinkType.VIEW_MEET;
                    }
                }
            }

        }
        return LinkType.NONE;
    }

    /**
     * Opaque Uris such as "mailto:a@b" fail this check, as does null; getQueryParameter can be
     * used only on hierarchical Uris.
     */
    public static boolean isValidUri(final Uri uri) {
        if (uri != null && uri.isHierarchical()) {
            return true;
        }
        return false;
    }

    /**
     * Join runs the callback and then clears pendingJoin. Dismiss has no listener of its own, but
     * the dismiss listener clears pendingJoin on every way the dialog closes, including after
     * Join.
     */
    private void showJoinDialog(final Activity activity, final Uri uri, final String host, final String sessionCode, final LinkCallback callback) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onLinkAction(activity, uri, host, sessionCode);
                        }
                        pendingJoin = false;
                    }
                })
                .setNegativeButton(R.string.Dismiss, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pendingJoin = false;
                    }
                });
        builder.show();
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public boolean isPendingJoin() {
        return pendingJoin;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    /*
     * Check clipboard in 100ms later.
     */
    public void checkClipboard(final Activity activity, final LinkCallback callback) {
        postCheckClipboard(activity, true, callback);
    }

    /**
     * Only one check is queued at a time. A second call during the 100 ms wait returns early, so
     * its activity, flag and callback are dropped in favour of the first call's.
     */
    public void postCheckClipboard(final Activity activity, final boolean showDialog, final LinkCallback callback) {
        Log.d(TAG, "postCheckUriFromClipboard()");

        if (handler.hasMessages(256)) {
            Log.i(TAG, "CheckClipboard has been posted.");
            return;
        }

        // Message.obtain with a Runnable makes the handler run the ClipboardCheckTask on dispatch;
        // the what code 256 is what hasMessages looks for above.
        Message message = Message.obtain(handler, new ClipboardCheckTask(this, activity, showDialog, callback));
        message.what = 256;
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * Returns true only for a JOIN_MEET or VIEW_MEET link with a session code. A null Uri returns
     * false and changes no state.
     */
    public boolean processUri(final Activity activity, final Uri uri, final boolean showDialog, final LinkCallback callback) {
        boolean ret = false;
        if (uri == null) {
            Log.w(TAG, "process(), uri is empty");
            return ret;
        }
        // Set before the link type is known, so a non-meeting Uri also marks the handler as
        // processing.
        isProcessing = true;

        final LinkType type = parseLinkType(uri);
        switch (type) {
            case VIEW_MEET:
            case JOIN_MEET:
                final String sessionCode = uri.getQueryParameter("sessioncode");
                final String host = uri.getHost();
                if (TextUtils.isEmpty(sessionCode)) {
                    break;
                }
                ret = true;
                pendingUri = uri;
                pendingHost = host;
                pendingSessionCode = sessionCode;
                pendingJoin = true;

                // While ActionRegistry reports busy, the dialog waits for that listener's onReady
                // call instead of showing now.
                if (showDialog) {
                    if (ActionRegistry.getInstance().isBusy()) {
                        ActionRegistry.getInstance().addListener(new ActionRegistry.MeetingStateListener() {

                            @Override
                            public void onReady() {
                                showJoinDialog(activity, uri, host, sessionCode, callback);
                            }
                        });
                    } else {
                        showJoinDialog(activity, uri, host, sessionCode, callback);
                    }
                } else {
                    // The direct path clears pendingJoin only after running a callback; with a
                    // null callback nothing runs and pendingJoin stays true.
                    if (callback != null) {
                        callback.onLinkAction(activity, uri, host, sessionCode);
                        pendingJoin = false;
                    }
                }
                break;
        }
        return ret;
    }

    /**
     * Passing null removes every message and callback on this handler: a queued ClipboardCheckTask
     * and any ClipboardReader posted but not yet run.
     */
    public void cancelChecks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A meeting link is being handled (its join dialog or join is under way).
     */
    public boolean isActive() {
        // Returns the same flag as isProcessing, so it stays true after the dialog closes, until
        // the app goes to the background.
        return isProcessing();
    }

    /**
     * Drops the clipboard checks still queued (when the screen goes away).
     */
    public void clear() {
        cancelChecks();
    }

    /**
     * Only the background event changes state, resetting isProcessing; pendingJoin and the pending
     * Uri, host and code are left as they are.
     */
    private MeetLinkHandler() {
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onBecameBackground() {
                Log.d(getTag(), "onBecameBackground: ");
                isProcessing = false;
            }

            @Override
            public void onBecameForeground() {
                Log.d(getTag(), "onBecameForeground: ");
            }
        });
    }
}
