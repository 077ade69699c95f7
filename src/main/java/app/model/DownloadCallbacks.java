/*
 * Static helpers log the outcome of a download through the app's Log, filling its {} placeholders
 * with the file URI and details. Progress reports produce no output.
 */
package app.model;

import com.belrazo.util.Log;

public final class DownloadCallbacks {

    public static void onComplete(EntityBase.OnDownloadListener requestId, String fileUriStr, String mimeType) {
        Log.i("OnDownloadListener", "onComplete: requestId = {}, result = {}", fileUriStr, mimeType);
    }

    public static void onError(EntityBase.OnDownloadListener requestId, String fileUriStr, int ErrorCode, String message) {
        Log.e("OnDownloadListener", "onError: requestId = {}, errorCode = {}, errorMessage = {}", fileUriStr, ErrorCode, message);
    }

    public static void onProgress(EntityBase.OnDownloadListener requestId, String fileUriStr, long progress, long total) {
    }

}
