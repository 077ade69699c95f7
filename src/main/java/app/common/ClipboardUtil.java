/*
 * Static helpers that wrap the system ClipboardManager to read, write and clear plain text. Each
 * method catches exceptions thrown while it uses the clipboard and logs them, so callers never see
 * a clipboard failure. A failure shows up only as a no-op, or as null from getClipboardText.
 */
package app.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.belrazo.util.Log;

public class ClipboardUtil {
    private static final String TAG = "y";

    /**
     * Clear the text in the Clipboard
     */
    public static void clearClipboard(final Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // From API 28 the clip is removed outright. Older releases have no clear call, so the
            // clip is replaced with an empty plain-text one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                ClipData clip = ClipData.newPlainText(null, "");
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Uses the fixed label "text" for the clip.
     */
    public static void copyText(final Context context, final CharSequence text) {
        copyTextWithLabel(context, "text", text);
    }
    /**
     * Copy text to clipboard
     */
    public static void copyTextWithLabel(final Context context, final String label, final CharSequence text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(label, text);
        try {
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the text of the first clip item as a String. It returns null when there is no
     * primary clip, when the clip or its first item is null, when that item holds no text (such as
     * a URI-only item), or when any exception is thrown.
     */
    public static String getClipboardText(final Context context) {
        try {
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip()) {
                return null;
            }
            final ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null &&
                    clipData.getItemAt(0) != null &&
                    clipData.getItemAt(0).getText() != null) {
                return clipData.getItemAt(0).getText().toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error accessing clipboard: " + e.getMessage());
        }
        return null;
    }
}
