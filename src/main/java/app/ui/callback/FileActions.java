package app.ui.callback;

import app.binder.ResultCallback2;

import java.util.List;

/**
 * The annotation model callback: creates, updates and deletes page elements (with the resources
 * they carry) and fetches element resources, reporting through a ResultCallback2 rather than a
 * return value.
 *
 * Each operation has two names (the page presenter implements one, the SVG layer and the page
 * renderer use the other); they hand on to each other, so an implementation overrides one name of
 * each pair.
 */
public interface FileActions {
    /**
     * Fetches the local path of a resource of an element (title = resource name).
     */
    default void requestText(String text, String title, ResultCallback2<String> callback) {
        fetchResourcePath(text, title, callback);
    }

    default void requestAction(String fileId, int action, ResultCallback2<Void> callback) {
        deleteElement(fileId, action, callback);
    }

    default void submitBatch(String fileId, String msg, int action, List<String> itemIds, List<String> values, ResultCallback2<Void> callback) {
        createElement(fileId, msg, action, itemIds, values, callback);
    }
    /**
     * Takes the same arguments as submitBatch; itemIds and values are passed as parallel lists.
     */
    default void submitBatchRetry(String fileId, String msg, int action, List<String> itemIds, List<String> values, ResultCallback2<Void> callback) {
        updateElement(fileId, msg, action, itemIds, values, callback);
    }

    default void sendMessage(String fileId, int pageIndex, String itemId, String title, ResultCallback2<Void> callback) {
        updateElementResource(fileId, pageIndex, itemId, title, callback);
    }

    default boolean isValid(String id) {
        return isElementEditable(id);
    }

    /*
     * The same operations under the page presenter's names.
     */

    default void fetchResourcePath(String elementId, String resourceName, ResultCallback2<String> callback) {
        requestText(elementId, resourceName, callback);
    }

    default void deleteElement(String elementId, int type, ResultCallback2<Void> callback) {
        requestAction(elementId, type, callback);
    }

    default void createElement(String elementId, String svgTag, int type, List<String> names, List<String> paths, ResultCallback2<Void> callback) {
        submitBatch(elementId, svgTag, type, names, paths, callback);
    }

    default void updateElement(String elementId, String svgTag, int type, List<String> names, List<String> paths, ResultCallback2<Void> callback) {
        submitBatchRetry(elementId, svgTag, type, names, paths, callback);
    }

    default void updateElementResource(String elementId, int type, String name, String path, ResultCallback2<Void> callback) {
        sendMessage(elementId, type, name, path, callback);
    }

    default boolean isElementEditable(String elementId) {
        return isValid(elementId);
    }
}
