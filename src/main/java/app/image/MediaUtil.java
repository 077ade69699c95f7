package app.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.belrazo.util.Log;

public class MediaUtil {

    private final static String TAG = "m0";

    /**
     * Returns null for a null uri or when the resolver gives no cursor or no rows. Otherwise it reads the
     * DATA column of the first row and closes the cursor.
     */
    public static String getFilePath(Context context, Uri contentUri) {
        if(contentUri == null)
            return null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        Log.d(TAG, "file path=" + contentUri.toString());

        if(cursor == null) {
            Log.e(TAG, "Cursor is null at file path " + contentUri);
            return null;
        }
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int column_index = cursor.getColumnIndex(proj[0]);
        String filename = cursor.getString(column_index);
        cursor.close();
        return filename;
    }

    /**
     * Always throws, so callers must not expect an image to be saved.
     */
    public static void saveImageToAlbum(Context context, Bitmap bitmap, String fileName) {
            throw new UnsupportedOperationException("<Save to Album> not supported!");
    }

    /**
     * Always throws, like saveImageToAlbum.
     */
    public static void saveFileToAlbum(Context context, String originFile) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }
}
