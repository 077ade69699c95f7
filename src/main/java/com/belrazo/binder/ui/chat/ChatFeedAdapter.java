/*
 * Keeps a chat's raw feed list and mirrors a filtered, decorated copy of it into the parent
 * adapter's rows. Each feed passes the type and feature-flag rules of shouldHideFeed and a
 * staleness cutoff from ErrorHandler before toDecoratedFeed wraps it. The first stale feed
 * triggers a single report of the time left to enable. The shared NEW_MESSAGE_LINE marker is
 * placed into the raw list at newMessageTime, which setFeeds and updateNewMessageLine set;
 * prependFeeds and appendFeeds add pages and may place the marker then. updateShowingObject sorts
 * the rows by timestamp while offline feeds are present.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config.FeatureFlags;

import app.image.ErrorHandler;

import app.model.Feed2;

import app.feed.model.DecoratedFeed;

import app.chat.ChatController;

import meet.config.MeetConfigState;

import app.chat.ChatFeed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatFeedAdapter extends ChatListViewAdapter {
    private static final String TAG = "p";

    // special item that marks the new message line
    public static final Feed2 NEW_MESSAGE_LINE = new Feed2();
    /**
     * Marker compared by identity; never hidden or stale, wrapped with type 1, and removed by
     * addAllFeeds while the chat helper is visible.
     */
    public static final Feed2 SPECIAL_HEADER_FEED = new Feed2();

    /**
     * Placeholder row shown at the end of the list while the AI assistant is composing its answer
     * (ChatFragment.updateTypingStatus).
     */
    public static final Feed2 IN_PROGRESS_FEED = new Feed2();

    private List<Feed2> rawFeeds; // all feeds, before filtering
    /**
     * Set when a type 100 feed becomes a row; cleared only by setFeeds.
     */
    private boolean hasSpecialFeed;
    /**
     * True for setFeeds and prependFeeds and false for appendFeeds; selects the placement rules in
     * insertNewMessageLine.
     */
    private boolean isFreshLoad;
    /**
     * Set when a fresh-load list had no feed older than the reference time, so the marker waits
     * for an older page prepended later.
     */
    private boolean pendingNewLine;
    /**
     * Limits the marker to one insertion; only updateNewMessageLine clears it, setFeeds does not.
     */
    private boolean newLineInserted;

    /**
     * Lets updateShowingObject sort once more on the first update after offline feeds are gone.
     */
    boolean hasOfflineAtLastUpdate;
    /**
     * Makes the stale-feed report happen at most once per adapter; never reset.
     */
    private boolean hasReportedTime;

    /**
     * Reference time for the new message line; 0 means no line is placed.
     */
    private long newMessageTime = 0;

    /**
     * Used only when offline feeds are present. Marker feeds have no timestamp of their own, so
     * the new line sorts at newMessageTime, the header at this comparator's creation time and the
     * in-progress row last.
     */
    private final Comparator<DecoratedFeed> offlineFeedComparator = new Comparator<DecoratedFeed>() {

        long startTime = System.currentTimeMillis();

        @Override
        public int compare(DecoratedFeed lhs, DecoratedFeed rhs) {
            // Markers have no usable timestamp of their own, so each side is first mapped to its
            // sort time.
            long lhsTs = lhs.getFeed().getTimestamp();
            if (lhs.getFeed() == NEW_MESSAGE_LINE) {
                lhsTs = newMessageTime;
            } else if (lhs.getFeed() == SPECIAL_HEADER_FEED) {
                lhsTs = startTime;
            } else if (lhs.getFeed() == IN_PROGRESS_FEED) {
                lhsTs = Long.MAX_VALUE;
            }

            long rhsTs = rhs.getFeed().getTimestamp();
            if (rhs.getFeed() == NEW_MESSAGE_LINE) {
                rhsTs = newMessageTime;
            } else if (rhs.getFeed() == SPECIAL_HEADER_FEED) {
                rhsTs = startTime;
            } else if (rhs.getFeed() == IN_PROGRESS_FEED) {
                rhsTs = Long.MAX_VALUE;
            }

            // Compares rather than subtracts, because subtracting from Long.MAX_VALUE could
            // overflow. For example, MAX_VALUE against 1000 gives 1, so the in-progress row goes
            // last.
            if (lhsTs < rhsTs) {
                return -1;
            } else if (lhsTs > rhsTs) {
                return 1;
            }
            return 0;
        }
    };

    public ChatFeedAdapter(Context context, ChatTextFormatter formatter) {
        super(context, formatter);

        this.hasSpecialFeed = false;
        this.isFreshLoad = false;
        this.pendingNewLine = false;
        this.newLineInserted = false;
        this.hasOfflineAtLastUpdate = false;
        this.hasReportedTime = false;
        this.newMessageTime = 0;
        this.rawFeeds = new ArrayList<>();
    }

    /**
     * Clears the rows and re-adds, in raw order, every raw feed that passes the filters. The
     * cutoff is read once, so all feeds are judged against the same time.
     */
    private void rebuildDecoratedFeeds() {
        super.clearItems();
        super.updateHeaderFlags();
        long now = ErrorHandler.getCutoffTime();
        for (Feed2 feed : this.rawFeeds) {
            if (shouldHideFeed(feed)) {
                // skip this feed
                continue;
            }
            if (isStaleFeed(feed, now)) {
                long secondsToEnable = ErrorHandler.getSecondsToEnable();
                if (!hasReportedTime) {
                    if (this.chatController != null && this.chatController.getTimestampCallback() != null) {
                        // Integer division gives whole days: 172800 seconds gives 2 and 100000
                        // gives 1.
                        this.chatController.getTimestampCallback().onDaysToEnable(secondsToEnable / 24 / 60 / 60);
                    }
                    if (MeetConfigState.getListener() != null) {
                        MeetConfigState.getListener().onSecondsToEnable(secondsToEnable);
                    }

                    hasReportedTime = true;
                }
                continue;
            }
            // Only feeds that become rows set the flag; hidden or stale type 100 feeds do not.
            if (feed.getFeedType() == 100) {
                this.hasSpecialFeed = true;
            }
            super.addItem(toDecoratedFeed(feed));
        }
        super.updateHeaderFlags();
    }

    private boolean isBeforeTime(Feed2 feed, long time) {
        // Markers and feeds with a timestamp of 0 or less never count as earlier; a timestamp
        // equal to the time does not either.
        if (feed != null && feed != NEW_MESSAGE_LINE && feed != SPECIAL_HEADER_FEED && feed.getTimestamp() > 0 && feed.getTimestamp() < time) {
            return true;
        }
        return false;
    }

    /**
     * Null feeds are hidden and the two markers never are. With the chat helper visible, types 100
     * and 502 are hidden; with it selected, types 1100, 1110 and 500 to 506 are.
     */
    private boolean shouldHideFeed(Feed2 feed) {
        if (feed == null) {
            return true;
        }
        if (feed == NEW_MESSAGE_LINE || feed == SPECIAL_HEADER_FEED) {
            return false;
        }
        int feedType = feed.getFeedType();
        if (this.chatHelper.isVisible()) {
            if (feedType == 100 || feedType == 502) {
                return true;
            }
        }

        if (this.chatHelper.isSelected()) {
            if (feedType == 1100 || feedType == 1110) {
                return true;
            }

            switch (feedType) {
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                    return true;
                default:
                    break;
            }
        }

        if (feedType == 100
                || feedType == 804
                || (feedType >= 800 && feedType <= 806)) {
            // Defaults to showing mute feeds when there is no controller or chat feed to ask.
            boolean allowToSeeMute = true;
            ChatController chatController = this.chatController;
            ChatFeed mentionCallback;
            if (chatController != null){
                mentionCallback = chatController.getChatFeed();
                if(mentionCallback != null) {
                    allowToSeeMute = mentionCallback.isAllowToSeeMute();
                }
            }
            // Only type 100 depends on this permission; the meet types below depend on the feature
            // flags.
            if (!allowToSeeMute && feedType == 100) {
                return true;
            }

            if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_meet_recording_feed) && (feedType == 804)) {
                return true;
            }

            if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_other_meet_feeds)) {
                // With other meet feeds disabled, types 800 to 806 stay only when their attachment
                // is complete.
                if ((feedType >= 800
                        && feedType <= 806) && !DecoratedFeed.hasCompletedAttachment(feed)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isStaleFeed(Feed2 feed, long now) {
        return isBeforeTime(feed, now);
    }

    private DecoratedFeed toDecoratedFeed(Feed2 feed) {
        // Markers get fixed row types 14 and 1; DecoratedFeed.create decides the type of other
        // feeds.
        if (feed == SPECIAL_HEADER_FEED) {
            return DecoratedFeed.createWithType(feed, 1);
        } else if (feed == NEW_MESSAGE_LINE) {
            return DecoratedFeed.createWithType(feed, 14);
        }
        return DecoratedFeed.create(feed);
    }

    /**
     * Changes the given list in place by placing the marker after the last feed, scanning from the
     * end, that is older than the reference time or null. The reference time is the later of
     * newMessageTime and the cutoff.
     */
    private void insertNewMessageLine(List<Feed2> feeds) {
        if (newLineInserted) {
            return;
        }

        long refTime = newMessageTime;
        if (refTime == 0) {
            return;
        }
        long now = ErrorHandler.getCutoffTime();
        // For example, newMessageTime 500, cutoff 800 and feeds [300, 600, 900] give refTime 800.
        // The scan stops at 600 (index 1), and the marker goes to index 2: [300, 600, line, 900].
        if (now > refTime) {
            refTime = now;
        }

        // find referencing feed
        int refIndex = -1;
        Feed2 feed;
        for (int i = feeds.size() - 1; i >= 0; i--) {
            feed = feeds.get(i);
            if (feed == null || feed.getTimestamp() < refTime) {
                refIndex = i;
                break;
            }
        }

        // On a fresh load, if no feed is older, the marker is deferred. If only the last feed is
        // older, the marker goes at the end, but only when it was deferred by an earlier page. If
        // an older feed has newer ones after it, the marker goes after that feed.
        if (isFreshLoad) {
            if (refIndex == -1) {
                pendingNewLine = true;
            } else if (refIndex == feeds.size() - 1 && pendingNewLine) {
                if (!newLineInserted) {
                    feeds.add(refIndex + 1, NEW_MESSAGE_LINE);
                    pendingNewLine = false;
                    newLineInserted = true;
                }
            } else if (refIndex >= 0 && refIndex < feeds.size() - 1) {
                if (!newLineInserted) {
                    feeds.add(refIndex + 1, NEW_MESSAGE_LINE);
                    pendingNewLine = false;
                    newLineInserted = true;
                }
            }
        } else {
            // When appending, refIndex -1 means every feed is newer, so the marker goes first. If
            // the last feed is older, nothing new follows and no marker is shown.
            if (refIndex >= -1 && refIndex < feeds.size() - 1) {
                if (!newLineInserted) {
                    feeds.add(refIndex + 1, NEW_MESSAGE_LINE);
                    newLineInserted = true;
                }
            }  // else : no need to show new line
        }
    }

    /**
     * Puts a page in front of the existing feeds, keeping the page's order. The marker is placed
     * into the caller's list first, so it is prepended with the page.
     */
    public void prependFeeds(List<Feed2> feeds) {
        long now = ErrorHandler.getCutoffTime();
        isFreshLoad = true;

        if (newMessageTime > 0) {
            insertNewMessageLine(feeds);
        }

        // feedIndex counts every raw feed, while index counts only the rows actually shown, so
        // rows stay aligned ahead of the earlier rows.
        int feedIndex = 0, index = 0;
        for (Feed2 feed : feeds) {
            this.rawFeeds.add(feedIndex++, feed);
            if (shouldHideFeed(feed)) {
                // skip this feed
                continue;
            }
            if (isStaleFeed(feed, now)) {
                long secondsToEnable = ErrorHandler.getSecondsToEnable();
                if (!hasReportedTime) {
                    if (this.chatController != null && this.chatController.getTimestampCallback() != null) {
                        this.chatController.getTimestampCallback().onDaysToEnable(secondsToEnable / 24 / 60 / 60);
                    }
                    if (MeetConfigState.getListener() != null) {
                        MeetConfigState.getListener().onSecondsToEnable(secondsToEnable);
                    }

                    hasReportedTime = true;
                }
                continue;
            }
            if (feed.getFeedType() == 100) {
                this.hasSpecialFeed = true;
            }
            super.insertItem(toDecoratedFeed(feed), index++);
        }
        super.updateHeaderFlags();
    }

    public void updateNewMessageLine(long refTime) {
        Log.d(TAG, "updateNewMessageLine time = {}", refTime);
        // The copy is required because setFeeds calls clearFeeds, which would empty rawFeeds
        // itself before it is reused.
        List<Feed2> feeds = new ArrayList<>(this.rawFeeds);
        feeds.remove(NEW_MESSAGE_LINE);
        newLineInserted = false;
        setFeeds(feeds, refTime);
    }

    /**
     * The raw list grows only for a non-null row; updateHeaderFlags runs after each single add.
     */
    public void addDecoratedFeed(DecoratedFeed decoratedFeed) {
        if (decoratedFeed != null) {
            this.rawFeeds.add(decoratedFeed.getFeed());
        }
        super.addItem(decoratedFeed);
        super.updateHeaderFlags();
    }

    /**
     * Appends after the existing rows, skipping hidden feeds and any feed already in rawFeeds by
     * equals. That check also stops a second marker.
     */
    public void addAllFeeds(List<Feed2> feeds) {
        Log.i(TAG, "addAll BinderFeed : {}", feeds);
        if (feeds == null) {
            return;
        }
        if (this.chatHelper.isVisible()) {
            removeFeed(SPECIAL_HEADER_FEED);
        }
        for (Feed2 feed : feeds) {
            if (shouldHideFeed(feed) || containsFeed(feed)) {
                // skip this feed
                continue;
            }
            addDecoratedFeed(toDecoratedFeed(feed));
        }
    }

    public void appendFeeds(List<Feed2> feeds) {
        if (feeds == null) {
            return;
        }
        // Selects the append placement rules before the marker is placed into the incoming list.
        isFreshLoad = false;
        if (newMessageTime > 0) {
            insertNewMessageLine(feeds);
        }
        addAllFeeds(feeds);
    }

    @Override
    public void updateShowingObject() {

        Log.i(TAG, "updateShowingObject start");

        boolean hasOffline = false;
        // Markers are skipped, and the first row whose feed is not a server feed ends the scan.
        if (this.items != null) {
            for (DecoratedFeed feed : this.items) {
                if (feed.getFeed() == SPECIAL_HEADER_FEED || feed.getFeed() == NEW_MESSAGE_LINE) {
                    continue;
                }
                if (!feed.getFeed().isServerFeed()) {
                    Log.i(TAG, "Offline feeds: {}", feed.getFeed());
                    hasOffline = true;
                    break;
                }
            }
        }
        Log.i(TAG, "updateShowingObject hasOffline = {} mHasOfflineAtLastUpdate = {}",
                hasOffline, this.hasOfflineAtLastUpdate);
        // Sorting also when the last update had offline feeds gives one final reorder after those
        // feeds have been replaced.
        if (hasOffline || this.hasOfflineAtLastUpdate) {
            Log.i(TAG, "Chat feeds has offline feed, sort them.");
            Collections.sort(this.items, offlineFeedComparator);
        }
        this.hasOfflineAtLastUpdate = hasOffline;
        super.updateShowingObject();

    }

    public boolean containsFeed(Feed2 feed) {
        if (this.rawFeeds != null) {
            // Uses List.contains, so the match is by Feed2.equals and includes feeds that are
            // hidden as rows.
            return this.rawFeeds.contains(feed);
        }
        return false;
    }

    public int findPositionById(String feedId) {
        // Returns a row position, counting only shown rows; -1 when no row's feed has that id.
        for (int index  = 0; index < getCount(); index++) {
            Feed2 orgFeed = getItem(index).getFeed();
            if (orgFeed != null && TextUtils.equals(orgFeed.getId(), feedId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The row of this adapter that wraps the same feed as the given one, or null.
     */
    public DecoratedFeed findMatchingFeed(DecoratedFeed feed) {
        if (feed == null) {
            return null;
        }
        for (int index = 0; index < getCount(); index++) {
            DecoratedFeed item = getItem(index);
            // Matches by feed identity, not equals, so a different Feed2 object with equal content
            // is not found.
            if (item != null && item.getFeed() == feed.getFeed()) {
                return item;
            }
        }
        return null;
    }

    public List<Feed2> getFeedsWithoutNewLine() {
        // Returns a copy, so removing the marker leaves rawFeeds untouched.
        List<Feed2> feeds = new ArrayList<>(this.rawFeeds);
        feeds.remove(NEW_MESSAGE_LINE);
        return feeds;
    }

    public int findNewLinePosition() {
        for (int index = 0; index < getCount(); index++) {
            Feed2 feed = getItem(index).getFeed();
            if (feed == NEW_MESSAGE_LINE) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Counts from the end of the raw list, hidden feeds and marker included: size 5 with the match
     * at index 1 gives 4. Reaching a null entry before a match returns -1.
     */
    public int getReverseIndexById(String id) {
        if (this.rawFeeds != null) {
            Feed2 feed;
            for (int index = 0; index < this.rawFeeds.size(); index++) {
                feed = this.rawFeeds.get(index);
                if (feed == null) {
                    return -1;
                }
                if (TextUtils.equals(feed.getId(), id)) {
                    return this.rawFeeds.size() - index;
                }
            }
        }
        return -1;
    }

    public void setFeeds(List<Feed2> feeds, long refTime) {
        if (feeds == null) return;

        this.hasSpecialFeed = false;
        // The old raw list is cleared before the given list is stored as is, not copied. Later
        // changes to rawFeeds therefore also change the caller's list.
        clearFeeds();
        this.rawFeeds = feeds;
        this.newMessageTime = refTime;
        isFreshLoad = true;
        if (refTime > 0) {
            insertNewMessageLine(feeds);
        }
        rebuildDecoratedFeeds();
    }

    void removeHiddenFeeds() {
        // Re-applies the filters to the rows only; rawFeeds keeps the feeds, so a later rebuild
        // judges them again.
        this.items.removeIf(decoratedFeed -> shouldHideFeed(decoratedFeed.getFeed()));
        updateShowingObject();
    }

    public void removeFeed(Feed2 feed) {
        if (feed == null) {
            return;
        }
        // Removes only the first equal raw feed and the first row whose feed equals it.
        this.rawFeeds.remove(feed);
        DecoratedFeed decoratedFeed;
        for (int index = 0; index < getCount(); index++) {
            decoratedFeed = getItem(index);
            if (decoratedFeed != null && decoratedFeed.getFeed().equals(feed)) {
                super.removeItem(decoratedFeed);
                break;
            }
        }
        super.updateHeaderFlags();
    }

    public void clearFeeds() {
        if (this.rawFeeds != null) {
            // rawFeeds is cleared in place, which also empties a list handed in through setFeeds.
            this.rawFeeds.clear();
        }
        super.clearItems();
        super.updateHeaderFlags();
    }

    public void resetDecoratedFeedType(List<Feed2> sources) {
        DecoratedFeed decoratedFeed;
        for (int index = 0; index < getCount(); index++) {
            decoratedFeed = getItem(index);
            if (decoratedFeed == null) {
                continue;
            }
            // Match by equals; matching rows recompute their row type from their feed.
            if (sources.contains(decoratedFeed.getFeed())) {
                Log.d(TAG, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): "
                        + decoratedFeed.getFeed());
                decoratedFeed.resolveType();
            }
        }
    }

}
