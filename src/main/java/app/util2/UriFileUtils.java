/*
 * Derives file names and extensions from Android URIs, asking the content resolver for content
 * URIs and reading the path otherwise.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrazo.util.Log;

import java.io.File;

public class UriFileUtils {
    /**
     * Get extension name from uri.
     * @param context - Application context
     * @param uri - Uri
     * @return extension name or null
     */
    public static String getMimeExtension(Context context, Uri uri) {
        // The URI's scheme must be non-null, because equals is called on it.
        if (uri.getScheme().equals("content")) {
            ContentResolver cr = context.getContentResolver();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mime = cr.getType(uri);
            // Returns null when the resolver reports no type or the type has no known extension.
            return mimeTypeMap.getExtensionFromMimeType(mime);
        } else {
            // The path is rewrapped as a file URI string so the URL-based lookup applies; for
            // example, "/sdcard/a/song.mp3" gives "mp3".
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
    }

    /**
     * Get the file name of a uri object.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        if (context != null && uri != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // DISPLAY_NAME is tried first, and the last path segment of the DATA column
                    // second.
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        fileName = cursor.getString(index);
                    }

                    if (TextUtils.isEmpty(fileName)) {
                        index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index >= 0) {
                            fileName = cursor.getString(index);
                            fileName = getFileNameFromPath(fileName);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("FileUriUtil", "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // If failed to find, fallback to the URI path.
                if (fileName == null) {
                    // Runs after the cursor is closed, even after an exception, but only when the
                    // name is null. An empty DISPLAY_NAME with no DATA column therefore returns
                    // "". Example: path "/external/images/media/42" gives "42".
                    fileName = uri.getPath();
                    int cut = fileName.lastIndexOf('/');
                    if (cut != -1) {
                        fileName = fileName.substring(cut + 1);
                    }
                }
            }

        }
        return fileName;
    }

    /**
     * A path with no slash comes back whole and a trailing slash yields "": "a/b/c.txt" gives
     * "c.txt", and "dir/" gives "".
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        final int slashIndex = lastSlashIndex(path);
        final String fileName = path.substring(slashIndex + 1);
        return fileName;
    }

    public static int lastSlashIndex(String path) {
        if (path == null) {
            return -1;
        }
        return path.lastIndexOf("/");
    }

}
