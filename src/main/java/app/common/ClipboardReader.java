/*
 * Reads the clipboard on the handler's thread and turns its text into a meeting-link check. Plain
 * links go straight to MeetLinkHandler.processUri. Links whose path is "/ua" or "/wa" are first
 * resolved by a short-URL lookup, and ShortLinkCallback finishes the work. The clipboard is
 * cleared only after processUri accepts a link.
 */
package app.common;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.LoginInteractorImpl;

/**
 * A runnable to read clipboard on the handler's thread
 */
class ClipboardReader implements Runnable {
    final ClipboardCheckTask task;
    ClipboardReader(final ClipboardCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final String clipText = ClipboardUtil.getClipboardText(task.activity);
        Log.v(MeetLinkHandler.getTag(), "clipboard text length={}", clipText == null ? 0 : clipText.length());

        // Null or empty clipboard text ends the run with nothing done.
        if (!TextUtils.isEmpty(clipText)) {
            final Uri uri = Uri.parse(clipText);
            final Uri decodeUri = Uri.parse(Uri.decode(uri.toString()));
            final String host = uri.getHost();
            final String uriPath = uri.getPath();
            if ("/ua".equals(uriPath) || "/wa".equals(uriPath)) { // UA or WA
                final String shortLinkKey = uri.getQueryParameter("id");
                // Both the host and a non-empty "id" parameter are needed for the lookup;
                // otherwise the clip is ignored and not treated as a plain link.
                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(shortLinkKey)) {
                    new LoginInteractorImpl().lookupShortUrl(host, shortLinkKey, new ShortLinkCallback(this));
                }
            } else {
                Log.d(MeetLinkHandler.getTag(), "Uri from clipboard: {}", decodeUri);
                // A true result means the link was taken as a meeting link, so clearing the clip
                // leaves a later check with nothing to find again.
                if (task.linkHandler.processUri(task.activity, decodeUri, task.showDialog, task.callback)) {
                    ClipboardUtil.clearClipboard(task.activity);
                }
            }
        }
    }
}
