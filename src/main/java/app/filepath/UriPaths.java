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
        // Runs the query synchronously on the calling thread; the cursor is not closed here.
        Cursor cursor=cursorLoader.loadInBackground();
        if (cursor!=null) {
            column_name=cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            // The move result is ignored, so an empty cursor makes getString read an invalid row.
            cursor.moveToFirst();
            return cursor.getString(column_name);
        }
        return null;
    }


    /**  根据URI查找路径  **/
    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) {
        String file_path="";
        String uri_path=String.valueOf(uri);
        // The check is a plain substring match on the whole URI string, not on its authority.
        if (uri_path.contains("documents")){
            // The document id is split on ':' and the second part used as the media row id; an id
            // without ':' throws ArrayIndexOutOfBoundsException.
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
