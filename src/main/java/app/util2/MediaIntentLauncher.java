/*
 * Starts audio or video playback for a URI. The public play methods fix the MIME type and UI
 * options, then call launchMedia. launchMedia first targets the app's own player action inside its
 * own package; when no activity there accepts it, it builds a plain VIEW intent and hands it to
 * startChooser. The chooser lists only outside apps that can handle the URI, and each method
 * returns whether an activity was started.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.FileProvider;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaIntentLauncher {

    /**
     * MATCH_DEFAULT_ONLY is used because the player intent carries CATEGORY_DEFAULT, so only
     * activities that accept implicit starts count.
     */
    private static boolean canResolveActivity(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Launch audio or video.
     *
     * @param fileUri   - Data.
     * @param extension - File extension.
     * @param playSound - The mime type.
     * @return - Start media play activity success
     */
    private static boolean launchMedia(Context context, Uri fileUri, final String extension, String playSound, boolean autoClosePageView, boolean useMiniUIWhenPlayAudio) {
        if (fileUri == null) {
            return false;
        }

        // First try to use the player activity.
        Intent intent = new Intent("com.belrazo.binder.player.action.VIEW");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extension", (String) null);
        intent.putExtra("auto_close", autoClosePageView);
        intent.putExtra("show_mini_button", useMiniUIWhenPlayAudio);

        if (fileUri.getScheme() != null && fileUri.getScheme().startsWith("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", new File(fileUri.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(fileUri, playSound);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Returns true once the app's own player is started; the chooser path below runs only when
        // no activity in this package matches.
        if (canResolveActivity(context, intent)) {
            context.startActivity(intent);
            return true;
        }

        // If no app implements binder player activity, try other choice.
        intent = new Intent(Intent.ACTION_VIEW);
        // A video whose path or given extension ends in ".mov" is typed "video/quicktime", so apps
        // registered for that type can match. The path check ignores case but the extension check
        // does not; for example, "/m/clip.MOV" matches.
        if ("video/*".equals(playSound) &&
                (fileUri.getPath().toLowerCase().endsWith(".mov") || (!TextUtils.isEmpty(extension) && extension.endsWith(".mov"))))
            intent.setDataAndType(fileUri, "video/quicktime");
        else
            intent.setDataAndType(fileUri, playSound);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return startChooser(context, intent);
    }

    /**
     * Builds a chooser over every matching activity except packages whose name contains
     * "com.belrazo"; returns false when none remain.
     */
    private static boolean startChooser(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        List<Intent> mediaTargetedIntents = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> mediaTargetedInfos = pm.queryIntentActivities(intent, 0);
        if (mediaTargetedInfos == null || mediaTargetedInfos.isEmpty()) {
            return false;
        }

        for (ResolveInfo info : mediaTargetedInfos) {
            Intent mediaTarget = (Intent) intent.clone();
            // Each target gets its own clone bound to one package. Entries with an empty package
            // name, or one containing the excluded package string, are dropped.
            if (!TextUtils.isEmpty(info.activityInfo.packageName) && !info.activityInfo.packageName.contains("com.belrazo")) {
                mediaTarget.setPackage(info.activityInfo.packageName);
                mediaTargetedIntents.add(mediaTarget);
            }
        }
        if (mediaTargetedIntents.isEmpty()) {
            return false;
        }

        // The first target becomes the chooser's main intent and is removed from the list so it is
        // not offered twice. With three targets, the chooser gets one main intent and two initial
        // intents.
        Intent chooserIntent = Intent.createChooser(mediaTargetedIntents.remove(0), null);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Add the rest of the intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, mediaTargetedIntents.toArray(new Parcelable[0]));

        context.startActivity(chooserIntent);
        return true;
    }

    /**
     * Play an audio resources with binder player activity.
     *
     * @param fileUri            - audio file Data.
     * @param showMiniControlPad
     */
    public static boolean playAudio(Context context, Uri fileUri, boolean showMiniControlPad) {
        return launchMedia(context, fileUri, null, "audio/*", false, showMiniControlPad);
    }

    public static boolean playVideo(Context context, Uri fileUri, String extension, boolean autoClosePageView, boolean showMiniViewWhenPlayAudio) {
        if (fileUri == null) {
            return false;
        }
        return launchMedia(context, fileUri, extension, "video/*", autoClosePageView, showMiniViewWhenPlayAudio);
    }

    public static boolean playVideoFromPath(Context context, String fileUri, boolean showMiniControlPad) {
        if (TextUtils.isEmpty(fileUri)) {
            return false;
        }
        // The string is parsed as a URI. A bare path such as "/sdcard/a.mp4" has no scheme, so
        // launchMedia leaves it as is instead of rewriting it through the file provider.
        return launchMedia(context, Uri.parse(fileUri), null, "video/*", false, showMiniControlPad);
    }
}
