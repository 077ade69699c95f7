/*
 * Process-wide holder of a contact map, keyed by string and kept in insertion order, with a loaded
 * flag.
 */
package contact.cache;

import app.feed.model.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalContactCache {
    private static volatile LocalContactCache instance;
    private Map<String, ContactInfo<LocalContact>> contacts = new LinkedHashMap<>();

    private boolean loaded;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock ensures only one instance is created.
     */
    public static LocalContactCache getInstance() {
        if (null == instance) {
            synchronized (LocalContactCache.class) {
                if (null == instance) {
                    instance = new LocalContactCache();
                }
            }
        }
        return instance;
    }

    public void clear() {
        contacts.clear();
        loaded = false;
    }
}
