/*
 * Declares operations that create files of several kinds in a Folder, upload by path or Uri, and
 * cancel an upload of a File2. The Board, the CopyManager transfer listener and the ChatListener
 * are each set through a separate method, and reset belongs to the same contract. Each create or
 * upload call takes supressFeed and a CopyItem along with its own content fields.
 */
package app.binder;

import android.net.Uri;

import app.model.Board;
import app.model.File2;
import app.model.Folder;
import app.update.DeferredFileUploading;

import java.util.Map;

import chat.ChatListener;
import app.copy.CopyManager;
import app.copy.CopyItem;
import api.json.JsonResponse;

/**
 * Creates and uploads files (image, whiteboard, web note, clip, location, URL) in a binder
 * folder. The File2 result arrives through ResultCallback2.
 */
public interface ChatMessageInteractor {
    void reset();

    /**
     * Plain mutable holder of a file name and URL, handed to fetchUploadFeedIds.
     */
    public static class FileInfo {
        public String fileName;
        public String fileUrl;
    }

    /**
     * Five methods here take a caller-made requestId and return a JsonResponse as well as calling
     * back: createImageFile, createLocationFile, createUrlFile, uploadFileByPath and
     * uploadFileByUri.
     */
    JsonResponse createImageFile(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, String compressed, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback);

    /**
     * The whiteboard, web note and clip creators take no requestId and return nothing, so their
     * outcome arrives only through the callback.
     */
    void createWhiteboardFile(Folder parent, int whiteboardWidth, int whiteboardHeight, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback);

    void fetchUploadFeedIds(FileInfo info);

    void setTransferListener(Board folder, CopyManager transferCallback);

    void cancelUpload(File2 file, ResultCallback2<Void> callback);

    void setChatListener(ChatListener listener);

    JsonResponse createLocationFile(String requestId, Folder parent, String path, String name, long width, long height, String thumbnailPath, Map<String, String> metadataMap, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback);

    void createWebNote(Folder parent, String path, String name, int width, int height, String background, boolean supressFeed, CopyItem itemToCopy, int editorType, ResultCallback2<File2> callback);

    void createClipFile(Folder folder, String path, String name, long width, long height, String thumbnail, String poster, long duration, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback);

    void setBoard(Board chat);

    JsonResponse createUrlFile(String requestId, Folder parent, String url, String name, boolean supressFeed, CopyItem itemToCopy, boolean isMessage, ResultCallback2<File2> callback);

    void putDeferredRequest(String requestId, DeferredFileUploading deferredFileUploading);

    JsonResponse uploadFileByPath(String requestId, Folder parent, String uploadPath, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback);

    JsonResponse uploadFileByUri(String requestId, Folder parent, Uri uri, String name, boolean supressFeed, CopyItem itemToCopy, ResultCallback2<File2> callback);

}
