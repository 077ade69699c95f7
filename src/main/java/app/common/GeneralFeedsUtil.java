package app.common;

import android.text.TextUtils;

import app.actionitem.ActionItem;
import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.model.Board;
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
import java.util.Comparator;
import java.util.List;

/**
 * The general feeds of the subscription channels (GeneralSubscriptionManager) as dashboard
 * cards. A general feed is a comment whose rich text is {"card": {"type": "general", "title":
 * ..., "data": [item, ...]}}; each item is an ActionItem in its JSON form (name, description,
 * image, subtitle, items, meta-data). Each card item is tagged with the feed's board and the feed
 * itself (its group) and the feed's time.
 */
public final class GeneralFeedsUtil {

    private static final String TAG = "GeneralFeedsUtil";

    private GeneralFeedsUtil() {
    }

    /** The card items of a general feed; empty for any other feed. */
    public static List<ActionItem> toFeedData(Feed2 feed) {
        List<ActionItem> result = new ArrayList<>();
        Feed comment = feed == null ? null : feed.getBoardComment();
        String richText = comment == null ? null : comment.getRichText();
        if (TextUtils.isEmpty(richText)) {
            return result;
        }
        try {
            JSONObject card = new JSONObject(richText).optJSONObject("card");
            if (card == null || !"general".equals(card.optString("type"))) {
                return result;
            }
            JSONArray data = card.optJSONArray("data");
            if (data == null) {
                return result;
            }
            Board board = feed.getBoard();
            String boardTitle = board == null ? null : board.getName();
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                ActionItem item = gson.fromJson(json.toString(), ActionItem.class);
                item.setBoardId(feed.getBoardId());
                item.setGroupId(feed.getId());
                item.setBoardTitle(boardTitle);
                item.setGroupTitle(card.optString("title", null));
                item.setTimestamp(feed.getCreatedTime());
                result.add(item);
            }
        } catch (JSONException | JsonParseException e) {
            Log.w(TAG, "toFeedData: not a general card: {}", richText, e);
        }
        return result;
    }

    /** The card items of one channel's general feeds. */
    public static void fetchFeedsFor(UserBinder binder, ResultCallback2<List<ActionItem>> callback) {
        MepCoreManager.getInstance().getNotificationManager().loadBoardFeeds(binder, toItems(callback));
    }

    /** The card items of every channel's general feeds. */
    public static void fetchAllFeeds(ResultCallback2<List<ActionItem>> callback) {
        MepCoreManager.getInstance().getNotificationManager().loadAllFeeds(toItems(callback));
    }

    /** Newest card first. */
    public static Comparator<ActionItem> getNewestFirst() {
        return (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp());
    }

    private static ResultCallback2<List<Feed2>> toItems(ResultCallback2<List<ActionItem>> callback) {
        return new ResultCallback2<List<Feed2>>() {
            @Override
            public void onResult(List<Feed2> feeds) {
                List<ActionItem> items = new ArrayList<>();
                if (feeds != null) {
                    for (Feed2 feed : feeds) {
                        items.addAll(toFeedData(feed));
                    }
                }
                if (callback != null) {
                    callback.onResult(items);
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
