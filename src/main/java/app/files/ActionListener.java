/*
 * Callbacks for a named action on an item, and for media URLs.
 */
package app.files;

public interface ActionListener {
    <T> void onItemAction(T t, int pos, String action);

    <T> void onMediaAction(T entity, String viewUrl, String pictureUrl, String downloadUrl);

}
