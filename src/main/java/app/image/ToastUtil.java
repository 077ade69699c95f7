package app.image;

import app.common.ClipboardUtil;

import android.content.Context;

public class ToastUtil {
    /**
     * Despite the name, this copies the text to the clipboard instead of showing a toast, and does
     * nothing for null text.
     */
    public static void showToast(Context context, CharSequence text) {
        if (text == null) {
            return;
        }
        ClipboardUtil.copyText(context, text);
    }
}
