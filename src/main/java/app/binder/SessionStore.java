/*
 * Reads settings and key lists per media id, and saves, deletes or clears records, reporting
 * writes through ResultCallback2.
 */
package app.binder;

import java.util.List;

public interface SessionStore {
    long readSetting(int mediaId, String key, long defaultValue);
    void saveRecord(String cachedPage, String boardKey, boolean enabled, ResultCallback2<Void> callback);
    void deleteRecord(String key, ResultCallback2<Void> callback);
    void clearData(ResultCallback2<Void> callback);
    List<String> listKeys(int mediaId, String key);
}
