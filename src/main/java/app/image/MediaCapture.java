package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import app.core2.ApplicationDelegate;
import app.media3.ImageProcessor;
import app.model.Folder;
import app.model.UserBinder;

import com.belrazo.util.Log;

/**
 * Turns the camera's answers into media the pages upload: the photo or video the camera wrote
 * (CameraIntents.startCameraCapture / startVideoCapture, request codes 3 and 6) is processed by
 * ImageProcessor off the main thread and handed to the page as a Message (what 1012; arg1 1 =
 * photo taken with its ImageInfo, 5 = video taken with its VideoInfo). So are the pages' pickers,
 * under the codes they all use: photos picked (12, arg1 2 with a list of ImageInfo), a video picked
 * (5, arg1 4) and a place picked on the map (10, MapSearchFragment's "place", arg1 8). Other request
 * codes are the pages' own and are ignored here. Also names the files captured media go to.
 */
public final class MediaCapture {

    private static final String TAG = "MediaCapture";

    /** Request codes of CameraIntents captures. */
    public static final int REQUEST_TAKE_PHOTO = 3;
    public static final int REQUEST_TAKE_VIDEO = 6;
    /** Request codes of the pickers (AddFileFragment, FileImportHelper). */
    public static final int REQUEST_PICK_VIDEO = 5;
    public static final int REQUEST_LOCATION = 10;
    public static final int REQUEST_PICK_PHOTOS = 12;

    /** ImageProcessor actions (Message.arg1). */
    private static final int ACTION_PROCESS_IMAGE = 1;
    private static final int ACTION_TAKE_VIDEO = 5;
    private static final int ACTION_PICK_PHOTOS = 2;
    private static final int ACTION_PICK_VIDEO = 4;
    private static final int ACTION_GEO_LOCATION = 8;

    /** Gets the processed media. */
    public interface ResultCallback {
        void onResult(Message msg);
    }

    private MediaCapture() {
    }

    /** A new file for a captured image in the app's pictures folder: prefix_time.jpg. */
    public static File createImageFile(String prefix) {
        return newFile(prefix, ".jpg");
    }

    /** A new file for a recorded video in the app's pictures folder: prefix_time.mp4. */
    public static File createVideoFile(String prefix) {
        return newFile(prefix, ".mp4");
    }

    private static File newFile(String prefix, String extension) {
        File dir = new File(ApplicationDelegate.getPicturesDir());
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create {}", dir);
        }
        return new File(dir, prefix + "_" + System.currentTimeMillis() + extension);
    }

    public static void handleActivityResult(Context context, ResultCallback callback, int requestCode,
                                            int resultCode, Intent data) {
        handle(context, callback, requestCode, resultCode, data, true);
    }

    /**
     * Like {@link #handleActivityResult}; {@code originalSize} false lets a taken photo be scaled
     * down. The binder and folder the media goes to are the page's business.
     */
    public static void handleActivityResultWithOptions(Activity activity, ResultCallback callback,
                                                       int requestCode, int resultCode, Intent data,
                                                       boolean originalSize, UserBinder binder,
                                                       Folder folder) {
        handle(activity, callback, requestCode, resultCode, data, originalSize);
    }

    private static void handle(Context context, ResultCallback callback, int requestCode, int resultCode,
                               Intent data, boolean originalSize) {
        if (resultCode != Activity.RESULT_OK || context == null || callback == null) {
            return;
        }
        Message request = Message.obtain();
        if (requestCode == REQUEST_TAKE_PHOTO) {
            ImageProcessor.ImageInfo info = new ImageProcessor.ImageInfo();
            info.path = new File(ApplicationDelegate.getLogDirectory(), "taken_picture.jpg").getAbsolutePath();
            info.originalSize = originalSize;
            request.arg1 = ACTION_PROCESS_IMAGE;
            request.obj = info;
        } else if (requestCode == REQUEST_TAKE_VIDEO) {
            Intent result = data;
            if (result == null || result.getData() == null) {
                // The camera wrote where CameraIntents asked it to.
                File video = new File(ApplicationDelegate.getLogDirectory(), "taken_video.mp4");
                result = new Intent().setData(Uri.fromFile(video));
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", result);
            request.arg1 = ACTION_TAKE_VIDEO;
            request.setData(bundle);
        } else if (requestCode == REQUEST_PICK_PHOTOS && data != null) {
            ArrayList<Intent> picked = new ArrayList<>();
            for (Uri uri : FileUtils2.getIntentUris(data)) {
                picked.add(new Intent().setData(uri));
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", picked);
            bundle.putBoolean("original_size", originalSize);
            request.arg1 = ACTION_PICK_PHOTOS;
            request.setData(bundle);
        } else if ((requestCode == REQUEST_PICK_VIDEO || requestCode == REQUEST_LOCATION) && data != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", data);
            request.arg1 = requestCode == REQUEST_LOCATION ? ACTION_GEO_LOCATION : ACTION_PICK_VIDEO;
            request.obj = requestCode == REQUEST_LOCATION ? new ImageProcessor.ImageInfo() : null;
            request.setData(bundle);
        } else {
            return;
        }
        new ImageProcessor(context.getApplicationContext()) {
            @Override
            protected void onPostExecute(Message message) {
                if (message != null) {
                    callback.onResult(message);
                }
            }
        }.execute(request);
    }
}
