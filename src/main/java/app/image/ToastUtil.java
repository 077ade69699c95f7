package app.image;

import app.common.ClipboardUtil;

import android.content.Context;

public class ToastUtil {
    /**
     * Copies the text to the clipboard, and does nothing for null text.
     */
    public static void copyText(Context context, CharSequence text) {
        if (text == null) {
            return;
        }
        ClipboardUtil.copyText(context, text);
    }
}
