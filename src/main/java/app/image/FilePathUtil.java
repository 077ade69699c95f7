/*
 * Maps content and file Uris to local paths and builds shareable Uris for files. getFilePath picks
 * a strategy from the Uri. Document Uris from the downloads and media providers are decoded from
 * their document id, other content Uris are queried for their _data column, and file Uris give
 * their path directly; anything else yields null. queryDataColumn is the shared query step and
 * returns only the first row. getFileUri and getUriForFile go through the app's FileProvider, and
 * getCacheFilePath builds a path inside the cache directory.
 */
package app.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import app.util2.UriFileUtils;

import flow.Attachment;

public class FilePathUtil {
    /**
     * The authority is the package name plus ".mxfileprovider" and must match a FileProvider the
     * app declares. FileProvider throws IllegalArgumentException for a file outside its configured
     * paths.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", file);
    }

    /**
     * Get the value of the _data column of the first row matching the query.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     Optional selection.
     * @param selectionArgs Optional selection arguments.
     * @return The value, or null if none was found.
     */
    private static String queryDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        String data;
        try {
            // Only the _data column is projected and no sort order is given, so the value comes
            // from whichever matching row the provider returns first.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                data = cursor.getString(column_index);
            } else {
                data = null;
            }
        } catch (IllegalArgumentException | SecurityException ex) {
            ex.printStackTrace();
            data = null;
        } finally {
            // Closing in finally releases the cursor on every path, including the caught
            // exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    public static String getFilePath(final Context context, final Uri uri) {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId;
            if (isDownloadsDocument(uri)) {

                documentId = DocumentsContract.getDocumentId(uri);
                if (TextUtils.isEmpty(documentId))
                    return null;
                // A raw: id already holds the path, so "raw:/storage/emulated/0/Download/a.pdf"
                // returns "/storage/emulated/0/Download/a.pdf". Ids starting with msf are not
                // looked up here and give null.
                if (documentId.startsWith("raw:"))
                    return documentId.replace("raw:", "");
                else if (documentId.startsWith("msf"))
                    return null;

                String[] contentUriPrefixesToTry = new String[]{
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                };
                // A numeric id is tried against each downloads table in turn, and the first
                // non-null _data value wins. A non-numeric id fails parseLong on every try, is
                // caught each time, and the method falls through to null.
                for (String contentUriPrefix : contentUriPrefixesToTry) {
                    try {
                        Uri contentUriToQuery = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(documentId));
                        String fileName = queryDataColumn(context, contentUriToQuery, null, null);
                        if (fileName != null) {
                            return fileName;
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (isMediaDocument(uri)) {
                documentId = DocumentsContract.getDocumentId(uri);
                // Media ids have the form type:id. For example, "image:42" queries the external
                // images table for _id 42. Types other than image, video and audio give null.
                final String[] split = documentId.split(":");
                final String type = split[0];

                Uri contentUri;

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};

                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For Google Photos, the last path segment is returned as it is, without a query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Reached by document Uris from other providers, by downloads ids that no table resolved,
        // and by other schemes.
        return null;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static Attachment resolveFile(Context context, Uri uri) {
        return Attachment.fromUri(context, uri);
    }

    public static String getCacheFilePath(Context context, Uri uri) {
        // File.getName drops any directory part, so a provider name such as "a/../b.jpg" becomes
        // "b.jpg" and the result stays in the cache directory. The names "." and ".." are rejected
        // with null.
        String fileName = UriFileUtils.getFileName(context, uri);
        if (fileName != null) {
            fileName = new File(fileName).getName();
            if (".".equals(fileName) || "..".equals(fileName)) {
                return null;
            }
        }
        return context.getCacheDir() + "/" + fileName;
    }

    /** The content Uri of the file through the app's file provider (as getFileUri). */
    public static Uri getUriForFile(Context context, File file) {
        return getFileUri(context, file);
    }
}
