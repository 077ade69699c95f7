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
 * Sends, updates, deletes and pages chat messages in a folder. The File2 result arrives through
 * ResultCallback2.
 */
public interface ChatMessageInteractor {
    void reset();

    /**
     * Plain mutable holder for an attachment's name and URL.
     */
    public static class FileInfo {
        public String fileName;
        public String fileUrl;
    }

    /**
     * Methods that return Message2.Response also report their outcome through the callback.
     */
    JsonResponse sendMessage(String mimeType, Folder folder, String name, String msgId, long version, long duration, String msg, String content, boolean isImage, CopyItem item, ResultCallback2<File2> callback);

    void fetchMessagesPage(Folder folder, int pageSize, int pageNumber, String msgId, boolean hasMoreData, CopyItem item, ResultCallback2<File2> callback);

    void setAttachmentListener(FileInfo info);

    void setTransferListener(Board folder, CopyManager transferCallback);

    void deleteMessage(File2 file, ResultCallback2<Void> callback);

    void setChatListener(ChatListener listener);

    JsonResponse sendMessageWithMetadata(String topic, Folder folder, String body, String event, long startTime, long duration, String timeZone, Map<String, String> params, boolean isRecurring, CopyItem copyItem, ResultCallback2<File2> callback);

    void sendScheduledMessage(Folder folder, String msgId, String msg, int mode, int uid, String allergies, boolean isFemale, CopyItem item, int repeat, ResultCallback2<File2> callback);

    void updateMessage(Folder folder, String messageContent, String mimeType, long version, long duration, String messageId, String recurringId, long remindMinutes, boolean isRecurring, CopyItem copyItem, ResultCallback2<File2> callback);

    void cancelTransfer(Board chat);

    JsonResponse sendTextMessage(String msgId, Folder folder, String text, String eventId, boolean quote, CopyItem item, boolean ephemeral, ResultCallback2<File2> callback);

    void setFileListener(String type, DeferredFileUploading transfer);

    JsonResponse sendSimpleMessage(String msgId, Folder folder, String content, String recurringId, boolean isKeyEvent, CopyItem item, ResultCallback2<File2> callback);

    JsonResponse sendUriMessage(String mimeType, Folder folder, Uri uri, String type, boolean copy, CopyItem item, ResultCallback2<File2> callback);

}
