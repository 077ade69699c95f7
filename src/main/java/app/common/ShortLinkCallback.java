/*
 * Receives the full URL found by the short-link lookup that ClipboardReader starts. It hands that
 * URL to processUri with the original task's activity, dialog flag and callback. Unlike the direct
 * clipboard path, the URL is parsed without percent-decoding first.
 */
package app.common;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;

/**
 * A callback of short link
 */
class ShortLinkCallback implements ResultCallback2<String> {
    final ClipboardReader reader;

    ShortLinkCallback(final ClipboardReader reader) {
        this.reader = reader;
    }

    @Override
    public void onResult(String url) {
        Log.d(MeetLinkHandler.getTag(), "lookupShortLink onComplete, url={}", url);
        // A null or empty result is ignored and the clipboard keeps its short link.
        if (!TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            if (reader.task.linkHandler.processUri(reader.task.activity, uri, reader.task.showDialog, reader.task.callback)) {
                ClipboardUtil.clearClipboard(reader.task.activity);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.w(MeetLinkHandler.getTag(), "lookupShortLink onError, errorCode={} message={}", errorCode, errorMsg);
    }
}
