package app.ui.callback;

import app.binder.ResultCallback2;

import java.util.List;

/**
 * File operations that report their outcome through a ResultCallback2 rather than a return value.
 */
public interface FileActions {
    void requestText(String text, String title, ResultCallback2<String> callback);
    void requestAction(String fileId, int action, ResultCallback2<Void> callback);
    void submitBatch(String fileId, String msg, int action, List<String> itemIds, List<String> values, ResultCallback2<Void> callback);
    /**
     * Takes the same arguments as submitBatch; itemIds and values are passed as parallel lists.
     */
    void submitBatchRetry(String fileId, String msg, int action, List<String> itemIds, List<String> values, ResultCallback2<Void> callback);
    void sendMessage(String fileId, int pageIndex, String itemId, String title, ResultCallback2<Void> callback);
    boolean isValid(String id);
}
