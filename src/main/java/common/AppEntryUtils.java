package common;

import android.text.TextUtils;

import app.actionitem.AppEntry;
import app.binder.ResultCallback2;
import app.cyneza.ContactListView;
import app.collab.MepCoreManager;
import app.model.Feed;
import app.model.Feed2;
import app.model.UserBinder;

import com.belrazo.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The quick links of the subscription channels (SubscriptionManager) as dashboard entries. A
 * quick-link feed is a comment whose rich text is {"card": {"type": "quicklink", "data": [link,
 * ...]}}; each link is an AppEntry in its JSON form. Each entry is keyed by the feed's board (key)
 * and the feed itself (token), which is how the quick-link list drops them again.
 */
public final class AppEntryUtils {

    private static final String TAG = "AppEntryUtils";

    private AppEntryUtils() {
    }

    /** The links of a quick-link feed; empty for any other feed. */
    public static List<AppEntry> toAppEntries(Feed2 feed) {
        List<AppEntry> result = new ArrayList<>();
        Feed comment = feed == null ? null : feed.getBoardComment();
        String richText = comment == null ? null : comment.getRichText();
        if (TextUtils.isEmpty(richText)) {
            return result;
        }
        try {
            JSONObject card = new JSONObject(richText).optJSONObject("card");
            JSONArray data = card == null || !"quicklink".equals(card.optString("type")) ? null : card.optJSONArray("data");
            if (data == null) {
                return result;
            }
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.optJSONObject(i);
                if (json != null) {
                    AppEntry entry = gson.fromJson(json.toString(), AppEntry.class);
                    entry.setKey(feed.getObjectId());
                    entry.setToken(feed.getId());
                    entry.setSortTime(feed.getCreatedTime());
                    result.add(entry);
                }
            }
        } catch (JSONException | JsonParseException e) {
            Log.w(TAG, "toAppEntries: not a quick-link card: {}", richText, e);
        }
        return result;
    }

    public static void sortAppEntries(List<AppEntry> entries) {
        if (entries != null) {
            Collections.sort(entries, AppEntrySorter.comparator());
        }
    }

    /** The visible links of one channel's quick-link feeds. */
    public static void fetchFeedsFor(UserBinder binder, ResultCallback2<List<AppEntry>> callback) {
        MepCoreManager.getInstance().getCommentRepository().fetchFeeds2(binder, toEntries(callback));
    }

    /** The visible links of every channel's quick-link feeds. */
    public static void fetchAllEntries(ResultCallback2<List<AppEntry>> callback) {
        MepCoreManager.getInstance().getCommentRepository().fetchAllFeeds(toEntries(callback));
    }

    /** Reloads every channel's quick links into a quick-link section (the dashboard's, the profile's). */
    public static void refreshOrgView(ContactListView view) {
        fetchAllEntries(new ResultCallback2<List<AppEntry>>() {
            @Override
            public void onResult(List<AppEntry> entries) {
                if (view != null) {
                    view.showContacts(entries);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "refreshOrgView: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private static ResultCallback2<List<Feed2>> toEntries(ResultCallback2<List<AppEntry>> callback) {
        return new ResultCallback2<List<Feed2>>() {
            @Override
            public void onResult(List<Feed2> feeds) {
                List<AppEntry> entries = new ArrayList<>();
                if (feeds != null) {
                    for (Feed2 feed : feeds) {
                        for (AppEntry entry : toAppEntries(feed)) {
                            if (AppEntrySorter.isVisible(entry)) {
                                entries.add(entry);
                            }
                        }
                    }
                }
                sortAppEntries(entries);
                if (callback != null) {
                    callback.onResult(entries);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }
}
