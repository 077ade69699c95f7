package app.filepath;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves content URIs to a file system path through the MediaStore DATA column.
 */
public class UriPaths {

    @SuppressLint("NewApi")
    public static String getDataColumn(Context context, Uri uri) {
        int column_name;
        String[] columns=new String[]{MediaStore.Images.ImageColumns.DATA};
        CursorLoader cursorLoader=new CursorLoader(context,uri,columns,null,null,null);
        // Runs the query synchronously on the calling thread; the cursor is closed before returning.
        Cursor cursor=cursorLoader.loadInBackground();
        if (cursor!=null) {
            try {
                column_name=cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                // An empty cursor yields null.
                if (!cursor.moveToFirst()) return null;
                return cursor.getString(column_name);
            } finally {
                cursor.close();
            }
        }
        return null;
    }


    /**  根据URI查找路径  **/
    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) {
        String file_path="";
        String uri_path=String.valueOf(uri);
        // The URI must contain "documents", be a document URI, and have a document id with ':'.
        if (uri_path.contains("documents") && DocumentsContract.isDocumentUri(context, uri)
                && DocumentsContract.getDocumentId(uri).contains(":")){
            // The document id is split on ':' and the second part used as the media row id.
            String documents_id=DocumentsContract.getDocumentId(uri).split(":")[1];
            String selection=MediaStore.Images.Media._ID+"=?";
            String[] selectionArgs=new String[]{documents_id};
            String columns[]=new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor=context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns,selection,selectionArgs,null);
            int columnIndex=cursor.getColumnIndex(columns[0]);
            // With no matching row the method returns the initial empty string rather than null.
            if (cursor.moveToFirst()) file_path=cursor.getString(columnIndex);
            cursor.close();
        }else file_path = getDataColumn(context, uri);
        return file_path;
    }

}
