/*
 * Handles an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent. The shared content is turned
 * into a list of Uris stored on ApplicationDelegate, or for plain text passed as a fragment
 * argument, and then a stacked activity hosting BinderSelectFragment is started for a result with
 * the caller's request code. Each private helper returns whether it stored anything, and
 * handleShareIntent starts the activity only on true. When content cannot be taken, an alert is
 * shown whose OK button finishes the calling activity, except on the text/plain and text/html
 * paths, which return silently.
 */
package app.binder.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.image.FileUtils2;
import app.core2.ApplicationDelegate;
import meet.config.MeetFeatureConfig;
import com.belrazo.binder.ui.util.UIDeviceHelper;

public class ShareIntentHandler2 {
    private static final String TAG = "i";

    private static boolean handleSingleStream(Intent intent) {
        // Wraps a single EXTRA_STREAM Uri in a one-element list; returns false and stores nothing
        // when the extra is absent.
        boolean isValid = false;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            isValid = true;
            List<Uri> uris = new ArrayList<>(1);
            uris.add(uri);
            ApplicationDelegate.getInstance().setSharedUris(uris);
        }
        return isValid;
    }

    private static boolean handleStreamList(Intent intent) {
        boolean isValid = false;
        // Tries the list form first; when none is found, it falls back to a single Uri, which is
        // the form ACTION_SEND carries.
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            ApplicationDelegate.getInstance().setSharedUris(uris);
            isValid = true;
        } else {
            isValid = handleSingleStream(intent);
        }

        return isValid;
    }

    private static boolean handleMultipleStreams(Intent intent) {
        boolean isValid = false;
        // Unlike handleStreamList, this has no single-Uri fallback.
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            isValid = true;
            ApplicationDelegate.getInstance().setSharedUris(uris);
        }

        return isValid;
    }

    private static boolean handleSharedText(Context context, Intent intent, String extension) {
        // Three cases: text that is exactly a web address becomes one Uri; other non-empty text is
        // written in UTF-8 to a temp file in the cache directory with the given extension, and
        // that file's Uri is stored; empty text falls back to stream extras, but only when adding
        // files is allowed.
        boolean isValid = false;

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // matches() needs the whole text to be a web address, so a sentence that merely contains
        // one takes the file path.
        if (text != null && Patterns.WEB_URL.matcher(text).matches()) {
            List<Uri> uris = Arrays.asList(Uri.parse(text));
            ApplicationDelegate.getInstance().setSharedUris(uris);
            isValid = true;
        } else {
            if (!TextUtils.isEmpty(text)) {
                List<Uri> uris = new ArrayList<>(1);
                try {
                    File file = FileUtils2.createTempFile(context.getCacheDir(), "share", extension);
                    FileUtilsCompat.write(file, text, "UTF-8");
                    uris.add(Uri.fromFile(file));
                } catch (IOException e) {
                    // A write failure leaves uris empty, so nothing is stored and false is
                    // returned.
                    Log.e(TAG, "Error when save text file.", e);
                }

                if (!uris.isEmpty()) {
                    ApplicationDelegate.getInstance().setSharedUris(uris);
                    isValid = true;
                }
            } else {
                isValid = MeetFeatureConfig.canAddFile() && handleStreamList(intent);
            }
        }

        return isValid;
    }

    private static boolean isShareIntent(Intent intent) {
        return intent != null && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }

    public static void handleShareIntent(final Activity activity, int requestCode, Intent intent) {
        Log.d(TAG, "Share intent: " + intent);
        // A null intent or any other action returns at once, and so does a missing MIME type,
        // because both branches below need type to be set.
        if (!isShareIntent(intent)) {
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // text/plain
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Non-empty text reaches the fragment as the extra_open_in_share_text argument; no
                // shared Uris are set on this path.
                if (!TextUtils.isEmpty(text)) {
                    Bundle arguments = new Bundle();
                    arguments.putString("extra_open_in_share_text", text);
                    UIDeviceHelper.startStackActivityForResultFlag(activity, requestCode, Navigator.getActivityClass(8), BinderSelectFragment.class.getName(), arguments, true);
                } else {
                    // Without text, a stream is accepted only when adding files is allowed; if
                    // that fails, nothing is shown.
                    if (MeetFeatureConfig.canAddFile() && handleStreamList(intent)) {
                        UIDeviceHelper.startStackActivityForResultFlag(activity, requestCode, Navigator.getActivityClass(8), BinderSelectFragment.class.getName(), null, true);
                    }
                }
            } else if ("text/html".equals(type)) {
                if (handleSharedText(activity, intent, ".html")) {
                    UIDeviceHelper.startStackActivityForResultFlag(activity, requestCode, Navigator.getActivityClass(8), BinderSelectFragment.class.getName(), null, true);
                }
            } else {
                // Any other MIME type is treated as a file stream, and that also needs adding
                // files to be allowed.
                if (MeetFeatureConfig.canAddFile() && handleStreamList(intent)) {
                    UIDeviceHelper.startStackActivityForResultFlag(activity, requestCode, Navigator.getActivityClass(8), BinderSelectFragment.class.getName(), null, true);
                } else {
                    showUnsupportedDialog(activity);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (MeetFeatureConfig.canAddFile() && handleMultipleStreams(intent)) {
                UIDeviceHelper.startStackActivityForResultFlag(activity, requestCode, Navigator.getActivityClass(8), BinderSelectFragment.class.getName(), null, true);
            } else {
                showUnsupportedDialog(activity);
            }
        }
    }

    private static void showUnsupportedDialog(final Activity activity) {
        // The alert is built on the application context; OK finishes the activity that received
        // the share.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Unable_to_Share),
                ApplicationDelegate.getString2(R.string.For_security_purposes_this_app_does_not_allow_sharing), R.string.OK, new MXAlertDialog.ButtonListener() {
                    @Override
                    public void onPositive() {
                        activity.finish();
                    }
                });
    }
}
