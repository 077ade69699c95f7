/*
 * Downloads a user's avatar and reports the local file path through a Callback, turning download
 * failures into app-level error codes and messages. fetchAvatar2 builds a User from its two
 * strings and hands it to AvatarUtils.downloadAvatar with a listener. The listener forwards the
 * path on completion, or maps the server code with ErrorMapper before calling onError.
 */
package app.core;

import com.belrazo.util.Log;

import app.events3.Callback;
import app.image.AvatarUtils;
import app.model.EntityBase;
import app.model.User;

public class AvatarFetcher {
    private static final String TAG = "e";

    public static void fetchAvatar2(String avatarUrl, String uniqueId, Callback<String> call) {
        Log.i(TAG, "fetchAvatar() called");
        User user = new User(avatarUrl, uniqueId);
        AvatarUtils.downloadAvatar(user, new EntityBase.OnDownloadListener() {
            // Progress updates are dropped, so the caller hears only about completion or failure.
            @Override
            public void onProgress(String requestId, long transferred, long total) {

            }

            @Override
            public void onComplete2(String requestId, String path) {
                Log.i("OnDownloadListener", "fetchAvatar() onComplete(): path = {}", path);
                call.onSuccess(path);
            }

            @Override
            public void onError10(String requestId, int errorCode, String message) {
                Log.e("OnDownloadListener", "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, message);
                // The code is mapped before its message is looked up. For example, 408 becomes 5,
                // which reads "Request timeout", and any unlisted code becomes 0, which reads
                // "Unknown error".
                int code = ErrorMapper.mapServerCode(errorCode);
                String msg = ErrorMapper.getErrorMessage(code);
                call.onError(code, msg);
            }
        });
    }
}
