/*
 * Copies a link to the clipboard with a toast, or offers plain text to other apps through the
 * system chooser.
 */
package app.binder.share;

import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import app.image.ToastUtil;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import app.core2.ApplicationDelegate;

/**
 * Share link helper
 */
public class ShareLinkHelper {

    /**
     * copy link to clipboard
     */
    public static void copyLink(String url) {
        // An empty or null URL does nothing, not even a toast.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ToastUtil.copyText(ApplicationDelegate.getContext(), url);
        UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }

    /**
     * share plain text
     */
    public static void shareText(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // When no app handles text/plain, nothing starts and nothing is reported.
        if (sendIntent.resolveActivity(ApplicationDelegate.getContext().getPackageManager()) != null) {
            Intent chooserIntent = Intent.createChooser(sendIntent, ApplicationDelegate.getContext().getString(R.string.Share));
            // Needed because the chooser is started from the application context rather than from
            // an activity.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationDelegate.getContext().startActivity(chooserIntent);
        }
    }

}
