/*
 * Declares loading, paging and removing an entity's mention feeds, with a MentionsListener told of
 * added, updated and deleted Feed2 items. retrieveMentions can be asked to answer from cache, and
 * the paged result is keyed by a Long.
 */
package app.binder;

import app.model.EntityBase;
import app.model.Feed2;

import java.util.HashMap;
import java.util.List;

public interface MentionsInteractor {
    public static interface MentionsListener {
        void onMentionsUpdated(List<Feed2> feeds);

        void onMentionsDeleted(List<Feed2> feeds);

        void onMentionsAdded(List<Feed2> feeds);
    }

    void reset();

    <T extends EntityBase> void addListener(T entity, MentionsInteractor.MentionsListener listener);

    void retrieveMentions(final ResultCallback2<List<Feed2>> callback, boolean fromCache);

    void retrievePagedMentionFeeds2(final ResultCallback2<HashMap<Long, List<Feed2>>> callback, long start, long count);

    void removeAllMentions2(long beforeTime, final ResultCallback2<Void> callback);

    void removeMention2(String mentionId, final ResultCallback2<Void> callback);
}
