package app.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.actionitem.AppEntry;
import app.binder.ResultCallback2;
import com.belrazo.util.Log;

/**
 * The org's quick links (the visible AppEntry list that common.AppEntryUtils builds from the
 * quick-link feeds), kept from the last fetch. Each read starts a new fetch, so the next read sees
 * the links as the server holds them then.
 */
public final class QuickLinks {
    private static final String TAG = "QuickLinks";

    private static volatile List<AppEntry> entries = Collections.emptyList();

    private QuickLinks() {
    }

    /**
     * The known quick links shown where displayOption says: an entry's display options are a bit
     * set (all eight bits on by default); e.g. 2 = shown in a chat.
     */
    public static List<AppEntry> getAppEntries(int displayOption) {
        refresh();
        List<AppEntry> result = new ArrayList<>();
        for (AppEntry entry : entries) {
            if ((entry.getDisplayOptions() & displayOption) != 0) {
                result.add(entry);
            }
        }
        return result;
    }

    /** Keeps this list as the org's quick links. */
    public static void update(List<AppEntry> list) {
        entries = list == null ? Collections.<AppEntry>emptyList() : new ArrayList<>(list);
    }

    private static void refresh() {
        common.AppEntryUtils.fetchAllEntries(new ResultCallback2<List<AppEntry>>() {
            @Override
            public void onResult(List<AppEntry> list) {
                update(list);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "refresh: errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
