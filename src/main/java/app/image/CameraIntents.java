/*
 * Builds and launches camera, video and crop intents for fragments. Crop requests read from a
 * given URI and write to one file named cropped in the app cache directory, and the result comes
 * back to the fragment under Crop.REQUEST_CROP. Photo capture writes either to one file in the
 * application's log directory or to a file the caller chooses. The file is turned into a URI
 * through FilePathUtil, and every matching camera activity is granted read and write access to
 * that URI before launch. Video capture writes to a file in the same directory and caps the
 * recording size when ErrorHandler supplies a positive limit.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

public class CameraIntents {

    public static void startCrop(Context context, Fragment fragment, Uri input) {
        // Every crop targets the same cache file, so each crop overwrites the previous crop's
        // output.
        Uri output = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        // Crops are forced square, at most 400 x 400.
        fragment.startActivityForResult(Crop.of(input, output).asSquare().withMaxSize(400, 400).getIntent(context), Crop.REQUEST_CROP);
    }

    public static void startCropFromPath(Context context, Fragment fragment, String file) {
        // Wraps a plain filesystem path as a file URI; the path is not checked for existence here.
        startCrop(context, fragment, Uri.fromFile(new File(file)));
    }

    /**
     * Uses the same crop setup as startCrop but returns the intent, so the caller chooses how to
     * launch it.
     */
    public static Intent createCropIntent(Context context, Fragment fragment, Uri input) {
        Uri output = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        return Crop.of(input, output).asSquare().withMaxSize(400, 400).getIntent(context);
    }

    public static String last_saved_camera_picture_path;
    public static Intent createCameraIntent() {
        // set the output file
        Context context = ApplicationDelegate.getContext();
        // Every call targets the same file name, so a new photo replaces the last one.
        File mediaFile = new File(ApplicationDelegate.getLogDirectory(), "taken_picture.jpg");
        Uri outputFileUri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Each activity that resolves the capture intent is granted read and write on the output
        // URI so it can write the picture there; the flags added to the intent below carry the
        // same grant on the intent itself.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Returns true when at least one activity resolves a bare intent with this action under
     * MATCH_DEFAULT_ONLY; an empty result list gives false.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Builds the same intent as createCameraIntent and launches it at once, so the result returns
     * to the fragment under the caller's request code.
     */
    public static void startCameraCapture(Fragment f, int request) {
        // set the output file
        Context context = ApplicationDelegate.getContext();
        File mediaFile = new File(ApplicationDelegate.getLogDirectory(), "taken_picture.jpg");
        Uri outputFileUri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        f.startActivityForResult(intent, request);
    }

    /**
     * Works like createCameraIntent but writes to the file the caller passes, so separate captures
     * can keep separate outputs.
     */
    public static Intent createCameraIntentForFile(File mediaFile) {
        Context context = ApplicationDelegate.getContext();
        Uri outputFileUri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void startVideoCapture(Fragment f, int request) {
        // Returns silently, with no callback, when there is no fragment or no activity handles
        // video capture.
        if (f == null) return;
        if (!CameraIntents.isIntentAvailable(ApplicationDelegate.getContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }
        File mediaFile = new File(ApplicationDelegate.getLogDirectory(), "taken_video.mp4");
        Uri outputFileUri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // A limit of zero or less puts no size cap on the recording.
        long limit = ErrorHandler.getSizeLimit();
        if(limit > 0){
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limit);
        }
        f.startActivityForResult(intent, request);
        // User interaction is switched back on only after the capture activity has been launched.
        ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
    }

    /**
     * Builds the same video intent as startVideoCapture for a caller-chosen file, without checking
     * that any activity can handle it.
     */
    public static Intent createVideoIntent(File mediaFile) {
        Uri outputFileUri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        long limit = ErrorHandler.getSizeLimit();
        if(limit > 0){
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limit);
        }
        return intent;
    }
}
