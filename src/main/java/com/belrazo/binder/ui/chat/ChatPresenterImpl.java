/*
 * Presents the chat of one binder. Its map of feeds is filled by subscribeAllFeeds once
 * loadContent succeeds, and then kept current by the FeedListener callbacks. The view gets either
 * whole sorted lists or the lists of added, updated and deleted feeds. setData must come before
 * attachView, which does nothing without a binder; attachView creates the interactors and starts
 * loading, detachView only drops the view, and destroy releases the services. The active and
 * atBottom flags decide when markBinderAsRead is sent. The presenter also formats rows for the
 * feed adapter through ChatTextFormatter.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.os.Bundle;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import android.content.Intent;

import app.binder.BinderFeedInteractor;
import app.binder.BinderFileFolderInteractorImpl;
import app.binder.BinderFeedsInteractor;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.FileImportInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.TransactionManager;
import app.binder.UserBindersInteractorImpl;
import app.collab.MepCoreManager;
import app.collab.PinRepository;
import app.core2.ApplicationDelegate;
import app.events2.Payload;
import app.image.BinderUtil;
import app.image.ActivityTextFormatter;
import app.image.MentionMeUtil;
import app.image.StyleType;
import app.feed.model.DecoratedFeed;
import app.meet.client.MEPClientInternal;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import flow.Attachment;
import app.model.Resource;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;
import app.update.SyncState;
import app.update.TracerManager;
import app.model.SignatureFile;
import parcel.ParcelUtils;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import chat.session.PrivateChatLauncher;
import app.events3.Callback;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import app.binder.UserRelationInteractorImpl;
import app.model.UserRelation;

/**
 * Presenter of the chat of one binder: it loads and subscribes the binder and its feeds, pages
 * back through older feeds, sends, edits and deletes messages, and marks the chat read while it
 * is shown. Feed changes reach the view as added, updated and deleted lists.
 */
public class ChatPresenterImpl implements ChatView, BinderService.BinderEventListener, BinderFeedInteractor.FeedListener,
        ChatTextFormatter {
    private static final String TAG = "ChatPresenterImpl";
    /**
     * Feeds asked for per request. loadFeeds passes it as the second count of getFeedsByPagination
     * for older pages and as the third for newer ones, and loadAround passes it as both.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Set only by setData. attachView loads nothing while it is null.
     */
    private UserBinder binder;
    private ChatView2 view;
    /**
     * Created together with feedService and bindersInteractor on the first attachView. destroy
     * sets it to null, so a later attach creates all three again.
     */
    private BinderService binderService;
    private BinderFeedInteractor feedService;
    private TransactionManager bindersInteractor;
    /** The feeds held, by id, oldest first once sorted. */
    private final Map<String, Feed2> feeds = new LinkedHashMap<>();
    /**
     * Filled by setCopyFiles and drained by copyFilesToBinder, which empties it before uploading.
     */
    private final List<File2> copyFiles = new ArrayList<>();
    /**
     * Becomes true on the first successful subscribeAllFeeds and false in destroy. It gates
     * loadAround, refreshList, showEmptyState and showCallbackResult.
     */
    private boolean ready;
    /**
     * True from attachView until the subscription returns or any load step fails.
     */
    private boolean loading;
    /**
     * Allows only one loadFeeds page request at a time. Both callbacks of the request reset it.
     */
    private boolean loadingMore;
    /**
     * Set by setActive. markReadIfShown needs it to be true.
     */
    private boolean active;
    /** The list opens at its last row (stackFromBottom). */
    private boolean atBottom = true;
    private boolean panelOpen;
    private boolean typing;
    /**
     * -1 means no jump is waiting. loadFeedsAround stores the sequence here, and the subscription
     * success replays it only when it is greater than 0.
     */
    private long pendingSequence = -1;
    /**
     * Sent as the custom data of outgoing messages, but only in AI conversations.
     */
    private String aiCustomData;
    /**
     * Set together with editText by setEditTarget; clearInput sets both back to null.
     */
    private Feed2 editTarget;
    private String editText;
    /**
     * Set by startVoiceRecording. sendVoiceMessage clears it once the send goes ahead.
     */
    private String recordingFile;

    // Static helpers other screens use.

    /**
     * The result of "Copy to" for a text message: the text goes to the binder that was picked.
     */
    public static void handleTextCopyTo(Payload payload, Object view) {
        // Both the picked binder and the extras Bundle must have these types; otherwise nothing is
        // sent.
        if (!(payload.getData() instanceof UserBinder) || !(payload.getTarget() instanceof Bundle)) {
            return;
        }
        UserBinder target = (UserBinder) payload.getData();
        Bundle extras = (Bundle) payload.getTarget();
        // The "data" extra holds the text. A missing or empty text sends nothing.
        String text = extras.getString("data");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A new interactor is attached to the target binder with no feed listener. Both callbacks
        // call cleanup, so it lives only for this one send.
        BinderFeedInteractor service = new BinderFeedsInteractor();
        service.attach(target.getBoardBinder(), null);
        // The url preview and the old custom info are taken from the extras, so the copy carries
        // them along. The other optional arguments are null.
        service.sendTextMessage(text, null, null, extras.getString("url_preview"), null, null, null,
                extras.getString("old_custom_info"), false, null, new ResultCallback2<Feed2>() {
                    @Override
                    public void onResult(Feed2 feed) {
                        Log.i(TAG, "copyTextTo: sent to {}", target.getBoardId());
                        service.cleanup();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyTextTo: errorCode={}, message={}", errorCode, message);
                        service.cleanup();
                    }
                });
    }

    /**
     * The AI assistant answers in conversations when the org has an AI bot.
     */
    public static boolean isAiAssistantEnabled() {
        // Read from the current user's group object with no null checks on the chain.
        return MepCoreManager.getInstance().getUserManager().getGroupObject().isAiEnabled();
    }

    /**
     * The module a picker result belongs to (0 for the chat itself), from the "action_module" the
     * picker was opened with.
     */
    public static int getActionModule(Payload event) {
        Object target = event.getTarget();
        // A target that is not a Bundle, or a Bundle without the key, gives 0.
        return target instanceof Bundle ? ((Bundle) target).getInt("action_module", 0) : 0;
    }

    /**
     * Moves the file the picker was opened for (its "entity" argument) from the binder into the
     * picked one.
     */
    public static void handleMoveFile(Payload event, Board binder, UserBinder target, Object view) {
        if (binder == null || target == null || !(event.getTarget() instanceof Bundle)) {
            return;
        }
        // The "entity" parcelable is unwrapped into the EntityVO that names the file. A null
        // result ends the move.
        EntityVO entityVO = (EntityVO) ParcelUtils.unwrap(((Bundle) event.getTarget()).getParcelable("entity"));
        if (entityVO == null) {
            return;
        }
        // The file is named by a stub that carries only the source binder's object id and the
        // entity's item id.
        File2 file = new File2();
        file.setObjectId(binder.getObjectId());
        file.setId(entityVO.getItemId());
        BinderFileFolderInteractorImpl service = new BinderFileFolderInteractorImpl();
        service.moveFiles2(Collections.singletonList(file), target, null, null, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "moveFile: moved to {}", target.getBoardId());
                // The view is an Object here, so only a ChatBinderListener hears the result: the
                // updated target on success and a refresh on failure.
                if (view instanceof ChatBinderListener) {
                    ((ChatBinderListener) view).onUserBinderUpdated(target);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "moveFiles: errorCode={}, message={}", errorCode, message);
                if (view instanceof ChatBinderListener) {
                    ((ChatBinderListener) view).onDataRefreshed();
                }
            }
        });
    }

    /**
     * An ACD conversation whose office is closed carries routing status 60.
     */
    public static boolean isOfficeClosed(Board chatSession) {
        // A null session is never reported as closed.
        return chatSession != null && chatSession.getRoutingStatus() == 60;
    }

    // Presenter.

    @Override
    public void setData(UserBinder binder) {
        // Only stores the binder; attachView is what loads it.
        this.binder = binder;
    }

    @Override
    public void attachView(ChatView2 view) {
        // The view is stored even when there is no binder, so later calls that check the view
        // still reach it.
        this.view = view;
        if (binder == null) {
            return;
        }
        // On a repeated attach the existing services are reused, and loadContent runs again.
        if (binderService == null) {
            binderService = new BinderInteractor();
            feedService = new BinderFeedsInteractor();
            bindersInteractor = new UserBindersInteractorImpl();
        }
        loading = true;
        // This presenter is registered for binder events before loading starts, so typing, update
        // and deletion events reach it. detachView removes the registration.
        binderService.setBinderCallbacks(this);
        binderService.loadContent(binder, new ResultCallback2<SyncState>() {
            @Override
            public void onResult(SyncState state) {
                Log.d(TAG, "loadContent: state={}", state);
                // Feeds are subscribed only after the binder content has loaded; a load error
                // stops here.
                subscribeFeeds();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loadContent: errorCode={}, message={}", errorCode, message);
                loading = false;
                // The outer field is read when the callback runs, so a view detached in the
                // meantime is not called.
                if (ChatPresenterImpl.this.view != null) {
                    ChatPresenterImpl.this.view.showErrorMessage(errorCode, message);
                }
            }
        });
    }

    private void subscribeFeeds() {
        // Guards against destroy having run before loadContent answered.
        if (feedService == null) {
            return;
        }
        // Attaching with this presenter as listener is what delivers onFeedsCreated,
        // onFeedsUpdated, onFeedsDeleted and onTooManyFeeds.
        feedService.attach(binder.getBoardBinder(), this);
        feedService.subscribeAllFeeds(new ResultCallback2<Collection<Feed2>>() {
            @Override
            public void onResult(Collection<Feed2> result) {
                loading = false;
                ready = true;
                // The result is merged by id, so a second subscription (after onTooManyFeeds)
                // rebuilds the map without duplicates.
                putFeeds(result);
                if (view != null) {
                    // The whole sorted list replaces what the view shows.
                    view.setListItems(sortedFeeds());
                    view.onSyncDone();
                    // The send bar is set from canEdit and the binder's inactive and invited
                    // flags.
                    view.refreshSendChatUI(canEdit(), binder.isInactive(), binder.isInvited(), false);
                    if (binder.isAcd()) {
                        view.updateChannelState(board(), false);
                    }
                }
                // Replays a jump that loadFeedsAround asked for before the feeds were ready.
                if (pendingSequence > 0) {
                    loadAround(pendingSequence);
                }
                // The first point at which the unread count can be cleared, now that data is
                // shown.
                markReadIfShown();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeAllFeeds: errorCode={}, message={}", errorCode, message);
                loading = false;
                if (view != null) {
                    view.showErrorMessage(errorCode, message);
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Detaching keeps the services and the feed subscription. Feed events still update the map
        // while no view is attached.
        view = null;
        if (binderService != null) {
            binderService.setBinderCallbacks(null);
        }
    }

    @Override
    public void destroy() {
        // destroy cleans up the feed interactor and disconnects the binder service. It then
        // empties the map, so isEmpty is true and ready is false afterwards.
        if (feedService != null) {
            feedService.cleanup();
            feedService = null;
        }
        if (binderService != null) {
            binderService.disconnect();
            binderService = null;
        }
        feeds.clear();
        ready = false;
    }

    private Board board() {
        // Null when no binder is set. Navigation calls pass this value on unchecked.
        return binder == null ? null : binder.getBoardBinder();
    }

    private void putFeeds(Collection<Feed2> list) {
        if (list == null) {
            return;
        }
        for (Feed2 feed : list) {
            // Feeds are keyed by id, so a feed already held is replaced and keeps its first
            // position in the LinkedHashMap.
            feeds.put(feed.getId(), feed);
        }
    }

    private List<Feed2> sortedFeeds() {
        List<Feed2> list = new ArrayList<>(feeds.values());
        // Sorts a copy by feed sequence ascending, so the map's order does not matter. For
        // example, sequences 12, 5, 9 come out as 5, 9, 12.
        Collections.sort(list, Comparator.comparingLong(Feed2::getFeedSequence));
        return list;
    }

    /**
     * Linear scan for the lowest feed sequence. It returns null for an empty map, and on a tie it
     * keeps the first feed met, because the test is a strict <.
     */
    private Feed2 earliestFeed() {
        Feed2 earliest = null;
        for (Feed2 feed : feeds.values()) {
            if (earliest == null || feed.getFeedSequence() < earliest.getFeedSequence()) {
                earliest = feed;
            }
        }
        return earliest;
    }

    /**
     * The chat counts as read while the screen is in front and its list shows the last row.
     */
    private void markReadIfShown() {
        // No request is sent when nothing is unread, when the screen is in the background, when
        // the list is scrolled away from the last row, or before attachView.
        if (!active || !atBottom || bindersInteractor == null || binder == null || binder.getFeedUnreadCount() <= 0) {
            return;
        }
        // Failures are only logged, so the unread count can stay until the next check passes.
        bindersInteractor.markBinderAsRead(binder, logged("markAsRead"));
    }

    /**
     * Log-only callback. It is static and never touches the view.
     */
    private static <T> ResultCallback2<T> logged(String action) {
        return new ResultCallback2<T>() {
            @Override
            public void onResult(T result) {
                Log.d(TAG, "{}: done", action);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "{}: errorCode={}, message={}", action, errorCode, message);
            }
        };
    }

    /**
     * Like logged, but a failure is also shown on the view if one is attached.
     */
    private ResultCallback2<Void> reported(String action) {
        return new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.d(TAG, "{}: done", action);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "{}: errorCode={}, message={}", action, errorCode, message);
                if (view != null) {
                    view.showErrorMessage(errorCode, message);
                }
            }
        };
    }

    // Feed events.

    @Override
    public void onFeedsCreated(List<Feed2> created) {
        // New feeds are merged and appended. A feed that arrives while the user is at the bottom
        // of the shown screen clears the unread count.
        putFeeds(created);
        if (view != null) {
            view.appendItems(created, true);
        }
        markReadIfShown();
    }

    @Override
    public void onFeedsUpdated(List<Feed2> updated) {
        // Updated feeds replace the held ones with the same id before the view redraws them.
        putFeeds(updated);
        if (view != null) {
            view.showItems(updated);
        }
    }

    @Override
    public void onFeedsDeleted(List<Feed2> deleted) {
        // Removal is by id. A deleted feed that was never held leaves the map unchanged.
        for (Feed2 feed : deleted) {
            feeds.remove(feed.getId());
        }
        if (view != null) {
            view.removeFeeds(deleted);
        }
    }

    /**
     * Too many feeds arrived at once to apply one by one: the list is loaded again.
     */
    @Override
    public void onTooManyFeeds() {
        if (feedService == null) {
            return;
        }
        // The map is emptied and filled again by a new subscription, whose success sends the full
        // list to the view. ready stays true meanwhile.
        feeds.clear();
        subscribeFeeds();
    }

    // Binder events.

    @Override
    public void onMemberTyping(BoardUserGroup member, long timestamp) {
        if (view != null) {
            view.showTyping(member, timestamp);
        }
    }

    @Override
    public void onBinderUpdated() {
        // Only ACD binders have a channel state to redraw.
        if (view != null && binder != null && binder.isAcd()) {
            view.updateChannelState(board(), false);
        }
    }

    @Override
    public void onBinderDeleted() {
        if (view != null) {
            view.showEmptyState();
        }
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMessage) {
        // Ends the loading state so isLoading no longer reports true.
        loading = false;
        if (view != null) {
            view.showErrorMessage(errorCode, errorMessage);
        }
    }

    // State.

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isOnline() {
        return TracerManager.getTracer().isOnline();
    }

    @Override
    public boolean isEmpty() {
        return feeds.isEmpty();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isSelected() {
        return binder != null && binder.isSocialChannel();
    }

    @Override
    public boolean isArchived() {
        return binder != null && binder.isArchive();
    }

    @Override
    public boolean isSimpleMode() {
        return binder != null && binder.isConversation();
    }

    @Override
    public boolean isVoiceMessageAllowed() {
        return binder != null && !BinderUtil.isMeetSendBlocked(binder);
    }

    @Override
    public boolean isMentionDisabled() {
        return binder == null || binder.isConversation();
    }

    @Override
    public boolean canEdit() {
        // The same test as isVoiceMessageAllowed. isReadOnly returns its opposite.
        return binder != null && !BinderUtil.isMeetSendBlocked(binder);
    }

    @Override
    public boolean canPrinoRio() {
        return binder != null && !binder.isAcd();
    }

    @Override
    public boolean canOpen(String url, String objectId, String name) {
        // Returns false for every url.
        return false;
    }

    // ChatTextFormatter: ChatFragment hands this presenter to its ChatFeedAdapter to render the rows.

    /** The "in context" label of AI answers shows where the org has the AI assistant. */
    @Override
    public boolean isVisible() {
        return isAiAssistantEnabled();
    }

    /** Read receipts are hidden where nobody may post (a meet whose chat is blocked). */
    @Override
    public boolean isReadOnly() {
        return !canEdit();
    }

    /** The chat's ChatController is kept under the workspace id (KeyedCache). */
    @Override
    public String getLabel() {
        return getBoardId();
    }

    @Override
    public String getBoardId() {
        return binder != null ? binder.getBoardId() : null;
    }

    /** A row's title: the name of the workspace the feed belongs to. */
    @Override
    public String getDisplayName(Feed2 feed) {
        return feed != null ? BinderUtil.getChannelDisplayName(feed.getBinderObject()) : "";
    }

    /** A row's text: the activity text of its feed, with @mentions in bold. */
    @Override
    public SpannableStringBuilder buildSpannable(Context context, DecoratedFeed decoratedFeed) {
        // A missing decorated feed or feed gives an empty builder instead of null.
        Feed2 feed = decoratedFeed != null ? decoratedFeed.getFeed() : null;
        if (feed == null) {
            return new SpannableStringBuilder();
        }
        // The conversation flag changes how the activity text is built. A null text becomes an
        // empty string before the mention spans are applied.
        String text = ActivityTextFormatter.buildActivityText(feed, binder != null && binder.isConversation(), true);
        return MentionMeUtil.applyMentionSpans(new SpannableStringBuilder(text == null ? "" : text), StyleType.BOLD);
    }

    @Override
    public BoardUserGroup getCurrentItem() {
        // A peer exists only for conversations; other binders give null.
        return binder != null && binder.isConversation() ? BinderUtil.getPeerOfMeet(binder) : null;
    }

    // Loading.

    @Override
    public void loadFeeds(boolean older, Feed2 anchor, boolean refresh) {
        // A request made while a page is pending is dropped, not queued.
        if (feedService == null || loadingMore) {
            return;
        }
        // Paging starts from the anchor, or else from the oldest held feed. With neither, the view
        // still gets an empty page and nothing is requested.
        Feed2 start = anchor != null ? anchor : earliestFeed();
        if (start == null) {
            if (view != null) {
                view.showPagedItems(Collections.emptyList(), older, refresh);
            }
            return;
        }
        loadingMore = true;
        // Older pages ask for PAGE_SIZE in the second count and 0 in the third; newer pages swap
        // them. For example, an older page from sequence 500 asks (500, 20, 0).
        feedService.getFeedsByPagination(start.getFeedSequence(), older ? PAGE_SIZE : 0, older ? 0 : PAGE_SIZE,
                new ResultCallback2<Collection<Feed2>>() {
                    @Override
                    public void onResult(Collection<Feed2> result) {
                        loadingMore = false;
                        List<Feed2> page = new ArrayList<>();
                        if (result != null) {
                            for (Feed2 feed : result) {
                                // Feeds already held are left out, so an overlapping page (the
                                // anchor included) shows nothing twice. Only the new feeds are
                                // stored and shown.
                                if (!feeds.containsKey(feed.getId())) {
                                    page.add(feed);
                                }
                            }
                        }
                        putFeeds(page);
                        // The page reaches the view in ascending sequence order, like sortedFeeds.
                        Collections.sort(page, Comparator.comparingLong(Feed2::getFeedSequence));
                        if (view != null) {
                            view.showPagedItems(page, older, refresh);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        loadingMore = false;
                        Log.e(TAG, "loadFeeds: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            // A failed request still reports an empty page, so the view hears an
                            // answer for each request.
                            view.showPagedItems(Collections.emptyList(), older, refresh);
                        }
                    }
                });
    }

    @Override
    public void setStatus(boolean older, Feed2 anchor, boolean refresh) {
        // Delegates unchanged to loadFeeds.
        loadFeeds(older, anchor, refresh);
    }

    @Override
    public void loadFeedsAround(String type, long sequence) {
        // Stored first. Before the feeds are ready, the subscription success replays it.
        pendingSequence = sequence;
        if (ready) {
            loadAround(sequence);
        }
    }

    private void loadAround(long sequence) {
        // A sequence already held needs no request: the pending jump is cleared and the view
        // scrolls to it.
        for (Feed2 feed : feeds.values()) {
            if (feed.getFeedSequence() == sequence) {
                pendingSequence = -1;
                if (view != null) {
                    view.scrollToItem(sequence);
                }
                return;
            }
        }
        if (feedService == null) {
            return;
        }
        // Otherwise PAGE_SIZE feeds are asked on each side of the sequence, merged, and the whole
        // sorted list is redrawn before scrolling.
        feedService.getFeedsByPagination(sequence, PAGE_SIZE, PAGE_SIZE, new ResultCallback2<Collection<Feed2>>() {
            @Override
            public void onResult(Collection<Feed2> result) {
                pendingSequence = -1;
                putFeeds(result);
                if (view != null) {
                    view.setListItems(sortedFeeds());
                    view.scrollToItem(sequence);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The pending jump is cleared on failure too, so it is not replayed later.
                pendingSequence = -1;
                Log.e(TAG, "loadAround: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void showMessageAt(long sequence) {
        // Jumps with no type.
        loadFeedsAround(null, sequence);
    }

    @Override
    public void showEmptyState() {
        // Before the first subscription both this and refreshList do nothing; afterwards both
        // redraw the full sorted list.
        if (view != null && ready) {
            view.setListItems(sortedFeeds());
        }
    }

    @Override
    public void refreshList() {
        if (view != null && ready) {
            view.setListItems(sortedFeeds());
        }
    }

    @Override
    public void scrollToBottom() {
        if (view != null) {
            // Only asks the view to refresh; no scroll position is set here.
            view.refreshView();
        }
    }

    @Override
    public void setLoadingMore(boolean loadingMore) {
        // Only true starts a page of older feeds from the oldest held one; false is ignored.
        if (loadingMore) {
            loadFeeds(true, null, false);
        }
    }

    @Override
    public void setHasUnread(boolean hasUnread) {
        // Losing the unread state is a cue to send the read mark if the screen is shown.
        if (!hasUnread) {
            markReadIfShown();
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
        if (binderService != null) {
            // Paused while the screen is in the background. Coming back to the front may send the
            // read mark.
            binderService.setPaused(!active);
        }
        markReadIfShown();
    }

    @Override
    public void setAwayFromBottom(boolean awayFromBottom) {
        // Stored inverted. Scrolling back to the last row may send the read mark.
        this.atBottom = !awayFromBottom;
        markReadIfShown();
    }

    @Override
    public void setPanelOpen(boolean panelOpen) {
        this.panelOpen = panelOpen;
    }

    @Override
    public void setTyping(boolean typing) {
        this.typing = typing;
        // Only the start of typing is announced; false just stores the flag.
        if (typing) {
            notifyTyping();
        }
    }

    @Override
    public void notifyTyping() {
        // Does nothing before attachView has created the service.
        if (binderService != null) {
            binderService.notifyTyping();
        }
    }

    @Override
    public void clearInput() {
        editTarget = null;
        editText = null;
    }

    @Override
    public void refreshOfficeHourStatus() {
        // Only ACD binders have office hours to read.
        if (binder == null || !binder.isAcd()) {
            return;
        }
        // The banner's office listener hears a changed status (ApplicationDelegate.getOfficeStatus).
        MepCoreManager.getInstance().getUserManager().readOfficeHourStatus(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer status) {
                // The status read is pushed to the app-wide office-hour state.
                ApplicationDelegate.getInstance().getOfficeHourState().update(status);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "readOfficeHourStatus: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void setAiCustomData(String customData) {
        aiCustomData = customData;
    }

    // Sending and editing.

    @Override
    public void sendMessage(String text, Feed2 replyTo, long delay, EntityBase original, List<String> mentionedIds, String linkJson) {
        // An empty text or a missing service sends nothing and shows no error.
        if (feedService == null || TextUtils.isEmpty(text)) {
            return;
        }
        // In an AI conversation the stored aiCustomData is sent and the AI flag is true; other
        // chats send null custom data.
        boolean aiChat = binder != null && binder.isAiConversation();
        feedService.sendTextMessage(text, null, mentionedIds, linkJson, original, null, null, aiChat ? aiCustomData : null,
                aiChat, null, new ResultCallback2<Feed2>() {
                    @Override
                    public void onResult(Feed2 feed) {
                        Log.d(TAG, "sendMessage: sent");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "sendMessage: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.showErrorMessage(errorCode, message);
                        }
                    }
                });
    }

    @Override
    public void sendPlainMessage(String text, List<String> mentionedIds) {
        // Sends with no link JSON and no original entity, keeping the mentions.
        sendMessage(text, null, 0L, null, mentionedIds, null);
    }

    @Override
    public void editMessage(Feed2 feed, String text, List<String> mentionedIds, boolean withPreview, String linkJson) {
        if (feedService == null || feed == null) {
            return;
        }
        // Edit failures reach the view through reported.
        feedService.updateTextMessage(feed, text, null, mentionedIds, withPreview, linkJson, null, null, null, reported("editMessage"));
    }

    @Override
    public void editComment(Feed2 feed, String text, List<String> mentionedIds) {
        // Comments are edited as plain messages with no link preview, as editAnnotation does for
        // annotations.
        editMessage(feed, text, mentionedIds, false, null);
    }

    @Override
    public void editAnnotation(Feed2 feed, String text, List<String> mentionedIds) {
        editMessage(feed, text, mentionedIds, false, null);
    }

    @Override
    public void startVoiceRecording(String audioFile) {
        // The recording counts as typing for the other members.
        recordingFile = audioFile;
        setTyping(true);
        // the recording's offline voice feed (its id is the upload_id); the view starts the recorder
        if (view != null && feedService != null && !TextUtils.isEmpty(audioFile)) {
            view.insertListItem(feedService.getBinderById(audioFile));
        }
    }

    @Override
    public void sendVoiceMessage(Feed2 feed, String audioFile, long durationMs, String fileName) {
        // Typing stops even when the send is skipped.
        setTyping(false);
        if (feedService == null || TextUtils.isEmpty(audioFile)) {
            return;
        }
        // Cleared only when the send goes ahead.
        recordingFile = null;
        feedService.sendVoiceMessage(feed, audioFile, durationMs, fileName, null, null, reported("sendVoiceMessage"));
    }

    @Override
    public void showNotice(Feed2 feed, String text, boolean silent) {
        // Without a feed the text goes out as a new message. With a feed it is set as that feed's
        // reactions, passing the silent flag.
        if (feed == null) {
            sendPlainMessage(text, null);
        } else if (feedService != null) {
            feedService.updateReactions(feed, text, silent, reported("setReactions"));
        }
    }

    @Override
    public void setReactions(Feed2 feed, String reactions, boolean removed) {
        if (feedService != null && feed != null) {
            // Reactions are always sent with false as the silent flag.
            feedService.updateReactions(feed, reactions, false, reported("setReactions"));
        }
    }

    @Override
    public void setFavorite(Feed2 feed, boolean favorite) {
        if (feedService == null || feed == null) {
            return;
        }
        // On success the view is told the new favorite state; on failure it shows the error.
        feedService.setFavorite(feed, favorite, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                if (view != null) {
                    view.showBookmarkChanged(favorite);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showErrorMessage(errorCode, message);
                }
            }
        });
    }

    @Override
    public void deleteFeed(Feed2 feed, boolean keep) {
        // keep true deletes nothing. A feed with a board comment loses that comment; otherwise its
        // file content is deleted through deleteFeedFile.
        if (keep || feedService == null || feed == null) {
            return;
        }
        Feed comment = feed.getBoardComment();
        if (comment != null) {
            feedService.deleteComment(comment, reported("deleteComment"));
        } else {
            feedService.deleteFeedFile(feed, reported("deleteFeed"));
        }
    }

    private void deleteReply(Feed reply, String action) {
        // A null reply is skipped without an error.
        if (feedService != null && reply != null) {
            feedService.deleteComment(reply, reported(action));
        }
    }

    @Override
    public void deleteChatReply(Feed2 feed) {
        deleteReply(feed.getBoardComment(), "deleteChatReply");
    }

    @Override
    public void deletePageReply(Feed2 feed) {
        deleteReply(feed.getPageComment(), "deletePageReply");
    }

    @Override
    public void deleteTodoReply(Feed2 feed) {
        deleteReply(feed.getTodoComment(), "deleteTodoReply");
    }

    @Override
    public void deletePages(Feed2 feed) {
        deleteFeedContent(feed, "deletePages");
    }

    @Override
    public void deleteSignAttachment(Feed2 feed) {
        deleteFeedContent(feed, "deleteSignAttachment");
    }

    @Override
    public void deleteActionAttachment(Feed2 feed) {
        deleteFeedContent(feed, "deleteActionAttachment");
    }

    @Override
    public void deleteTodoAttachment(Feed2 feed) {
        deleteFeedContent(feed, "deleteTodoAttachment");
    }

    @Override
    public void showMemberMenu(Feed2 feed) {
        // Deletes the board comment of the held copy of the row's feed.
        deleteChatReply(resolve(feed));
    }

    @Override
    public void showUserDetails(Feed2 feed) {
        Feed2 held = resolve(feed);
        // Prefers the page comment of the held feed and falls back to its board comment.
        Feed comment = held.getPageComment();
        deleteReply(comment != null ? comment : held.getBoardComment(), "deletePageReply");
    }

    @Override
    public void showSelectedMember(Feed2 feed) {
        // Deletes the to-do comment of the held copy of the row's feed.
        deleteTodoReply(resolve(feed));
    }

    @Override
    public void deleteTodo(Feed2 feed) {
        deleteFeedContent(feed, "deleteTodo");
    }

    @Override
    public void cancelUpload(Feed2 feed) {
        if (feedService != null) {
            // retryFeed with true, where resendFeed passes false for the same held feed.
            feedService.retryFeed(resolve(feed), true, reported("cancelUpload"));
        }
    }

    @Override
    public void deleteSignatureFile(Feed2 feed) {
        // the e-sign card's Delete: the feed's e-sign file itself (the feed has no "file" to delete)
        if (binderService != null && feed != null) {
            binderService.deleteSignatureFile(feed.getFeedOriginalSignatureFile(), reported("deleteSignFile"));
        }
    }

    @Override
    public void deleteTransaction(Feed2 feed) {
        deleteFeedContent(feed, "deleteTransaction");
    }

    /**
     * Rows rebuilt from dialog arguments carry only the ids; the held feed has the content.
     */
    private Feed2 resolve(Feed2 feed) {
        // Looks the feed up by id. An unknown id returns the argument itself, and null stays null.
        Feed2 held = feed == null ? null : feeds.get(feed.getId());
        return held != null ? held : feed;
    }

    private void deleteFeedContent(Feed2 feed, String action) {
        if (feedService != null && feed != null) {
            // Shared by deletePages, the attachment deletes, deleteTodo and deleteTransaction.
            // Each deletes through deleteFeedFile and differs only in the action name logged.
            feedService.deleteFeedFile(resolve(feed), reported(action));
        }
    }

    @Override
    public void resendFeed(Feed2 feed) {
        if (feedService != null && feed != null) {
            // Retries the held copy of the feed with false as the flag.
            feedService.retryFeed(resolve(feed), false, reported("resendFeed"));
        }
    }

    @Override
    public void onDescriptionChanged(String description) {
        if (binder == null || binderService == null) {
            return;
        }
        // Saved by board id; a failure is shown on the view.
        binderService.updateDescription(binder.getBoardId(), description, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                Log.i(TAG, "onDescriptionChanged: saved");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onDescriptionChanged: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showErrorMessage(errorCode, message);
                }
            }
        });
    }

    @Override
    public void sendInvitation(String reason) {
        if (binder == null) {
            return;
        }
        // Without a contact relation for the binder, no invitation is sent and the view is told it
        // failed.
        UserRelation relation = MepCoreManager.getInstance().getContactManager().getRelationForBinder(binder);
        if (relation == null) {
            Log.w(TAG, "sendInvitation: no relation for binder {}", binder.getBoardId());
            if (view != null) {
                view.setMentionState(binder, false);
            }
            return;
        }
        Log.i(TAG, "sendInvitation: reason={}", reason);
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        // A new interactor is set up with the tracer for this one request.
        relations.init(TracerManager.getTracer(), null);
        // Success sets the mention state to true; failure sets it to false and shows the error.
        relations.resendInvitationForChannel(relation, true, false, false, new ResultCallback2<String>() {
            @Override
            public void onResult(String result) {
                if (view != null) {
                    view.setMentionState(binder, true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "sendInvitation: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.setMentionState(binder, false);
                    view.showErrorMessage(errorCode, message);
                }
            }
        });
    }

    @Override
    public void sendFeedAction(Feed2 feed, Transaction.StepAction action) {
        if (action == null) {
            return;
        }
        // The step action's text goes out as a plain message.
        sendPlainMessage(action.text, null);
    }

    @Override
    public void sendBotPostback(Feed2 feed, String title, String value, String json, String domain) {
        // The view is required because BotPostbackTask hides its float view when done.
        if (view == null || feed == null) {
            return;
        }
        // value becomes the payload and json becomes the message token, following
        // BotPostbackTask's argument order.
        new BotPostbackTask(feed, title, value, json, domain, view).execute();
    }

    @Override
    public void showProfileCard(Feed2 feed) {
        // A feed with no actor opens nothing.
        if (feed != null && feed.getActor2() != null) {
            openMemberProfile(feed.getActor2());
        }
    }

    // Navigation.

    @Override
    public void setCopyFiles(List<File2> files) {
        // Replaces the whole list; null leaves it empty.
        copyFiles.clear();
        if (files != null) {
            copyFiles.addAll(files);
        }
    }

    @Override
    public void copyFilesToBinder(UserBinder selected) {
        if (selected == null || copyFiles.isEmpty()) {
            return;
        }
        // The list is copied and then cleared, so each set of files is uploaded once. A failed
        // upload does not restore the list.
        List<File2> files = new ArrayList<>(copyFiles);
        copyFiles.clear();
        // Uploads to the picked binder by its board id. Only a failure is reported to the view.
        new BinderFileFolderInteractorImpl().uploadFiles(files, selected.getBoardId(), null, null, false, false, null,
                new ResultCallback2<List<File2>>() {
                    @Override
                    public void onResult(List<File2> copied) {
                        Log.d(TAG, "copyFiles: {} files", copied == null ? 0 : copied.size());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyFiles: errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.showErrorMessage(errorCode, message);
                        }
                    }
                });
    }

    @Override
    public void uploadSharedUris(UserBinder target, List<Uri> uris) {
        if (target == null || uris == null || uris.isEmpty()) {
            return;
        }
        // One importer serves the target board, and each uri uploads on its own, so each failure
        // shows its own error.
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.setBoard(target.getBoardBinder());
        for (Uri uri : uris) {
            Attachment info = Attachment.fromUri(ApplicationDelegate.getContext(), uri);
            // A uri with no name gets a random UUID string, so every upload has a name.
            String name = TextUtils.isEmpty(info.getName()) ? UUID.randomUUID().toString() : info.getName();
            importer.uploadFileByUri(null, null, uri, name, false, null, new ResultCallback2<File2>() {
                @Override
                public void onResult(File2 file) {
                    Log.d(TAG, "uploadSharedUris: uploaded {}", name);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "uploadSharedUris: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showErrorMessage(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void openComment(Feed comment) {
        // The retry of a failed link-preview removal.
        removeLinkPreview(comment);
    }

    @Override
    public void openFile(File2 file, BinderPage page) {
        if (file != null) {
            // Opens the page when one is given, else the file itself.
            Navigator.openFile(ApplicationDelegate.getContext(), board(), page != null ? page : file);
        }
    }

    @Override
    public void openMemberProfile(BoardUserGroup member) {
        if (member != null) {
            Context context = ApplicationDelegate.getContext();
            Intent intent = ProfileDetailsActivity.createIntent(context, member, true, true);
            // Needed because the application context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void showChatItem(BoardUserGroup member) {
        if (member == null) {
            return;
        }
        // The launcher resolves the private chat id for the member, which is then opened with 0
        // and nulls for the other arguments.
        new PrivateChatLauncher(new Callback<String>() {
            @Override
            public void onSuccess(String chatId) {
                MEPClientInternal.openChat(chatId, 0L, null, null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "openPrivateChat: errorCode={}, message={}", errCode, errMsg);
            }
        }).run(member);
    }

    @Override
    public void removeLinkPreview(Feed comment) {
        // Removes the link preview of the message; a failure offers the retry dialog.
        if (comment == null || feedService == null) {
            return;
        }
        feedService.deleteUrlPreview(comment, new ResultCallback2<Void>() {
            @Override
            public void onResult(Void result) {
                // Success is only logged.
                Log.i(TAG, "removeLinkPreview: link preview removed");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "removeLinkPreview: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    // The comment is handed back so the retry can reach openComment, which calls
                    // this method again.
                    view.showRemoveLinkPreviewFailed(comment);
                }
            }
        });
    }

    @Override
    public void showAttachmentAt(Transaction action, long delay) {
        if (action != null) {
            // Opens the transaction screen in this binder.
            Navigator.navigateToTransaction(ApplicationDelegate.getContext(), board(), action, null);
        }
    }

    @Override
    public void showTaskDetail(Task2 task, long time) {
        // the to-do's details (todo2.TodoDetailsFragment, as the other openers of a to-do start it)
        if (task != null) {
            Bundle args = new Bundle();
            // The to-do is wrapped as a BinderTodoVO argument, with the flag that clears focus
            // from the edit text.
            args.putParcelable("BinderTodoVO", ParcelUtils.wrap(com.belrazo.binder.ui.vo.BinderTodoVO.from(task)));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            UIDeviceHelper.startStackActivityWithTag(ApplicationDelegate.getContext(), Navigator.getActivityClass(8),
                    todo2.TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        }
    }

    @Override
    public void showAttachmentMenu(View anchor) {
        if (view != null) {
            // Only shows the Invite info message.
            view.showInfoMessage(R.string.Invite, null);
        }
    }

    @Override
    public void showFileOptions(Task2 todo) {
        // Opens the to-do's details with a time of 0.
        showTaskDetail(todo, 0L);
    }

    @Override
    public void playMeetRecording(Feed2 feed, UserBinder meet, long recordingSequence) {
        if (meet != null) {
            // A null meet opens nothing.
            UIDeviceHelper.playMeetRecording(ApplicationDelegate.getContext(), meet);
        }
    }

    @Override
    public void updatePinStatus(String type, String id, boolean summaryEmpty) {
        // The chat menu's Bookmark / Remove bookmark (143): pins the item (type "comment", "file",
        // "todo"...) to the binder when it has no bookmark yet, else takes the pin back.
        if (TextUtils.isEmpty(id) || binder == null) {
            return;
        }
        // The pin is made through a PinRepository for this binder's board id, and failures are
        // shown on the view.
        new PinRepository(TracerManager.getTracer(), binder.getBoardId())
                .updatePinStatus2(type, id, summaryEmpty, reported("updatePinStatus"));
    }

    @Override
    public void showNote(String status) {
        Log.i(TAG, "showNote: {}", status);
    }

    @Override
    public void startMeet(boolean startNow, boolean withVideo) {
        if (binder == null) {
            return;
        }
        if (startNow) {
            // startNow true starts an instant meet with or without video; false opens the
            // scheduler with no preset and a time of 0.
            LiveMeetManager.getInstance().startInstantMeet(binder, withVideo);
        } else {
            Navigator.navigateToMeetScheduler(ApplicationDelegate.getContext(), binder, null, 0L);
        }
    }

    @Override
    public void updateTargetState(EntityBase target, boolean flagged) {
        Log.d(TAG, "updateTargetState: {}, flagged={}", target, flagged);
        // The message menu's Bookmark (112) / Remove bookmark (116): pins the message (the comment its
        // flow is about) or takes the pin back, as updatePinStatus does for a file.
        if (target instanceof Feed && binder != null) {
            // Targets that are not a Feed are only logged.
            new PinRepository(TracerManager.getTracer(), binder.getBoardId())
                    .updatePinStatus2("comment", target.getId(), flagged, reported("updatePinStatus"));
        }
    }

    @Override
    public void loadMentionMembers() {
        if (binderService == null) {
            return;
        }
        // Errors are only logged, so the view keeps its previous member list.
        binderService.fetchMembers(new ResultCallback2<List<BoardUserGroup>>() {
            @Override
            public void onResult(List<BoardUserGroup> members) {
                if (view != null) {
                    view.showMentionMembers(members);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loadMentionMembers: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void showCallbackResult(ResultCallback2<Void> callback) {
        if (callback == null) {
            return;
        }
        // Success with null once the feeds are ready; before that, error -1 with a message.
        if (ready) {
            callback.onResult(null);
        } else {
            callback.onError(-1, "chat not ready");
        }
    }

    @Override
    public void handleAction(View anchor, String action) {
        Log.d(TAG, "handleAction: {}", action);
        // A non-empty action string goes out as a plain message.
        if (!TextUtils.isEmpty(action)) {
            sendPlainMessage(action, null);
        }
    }

    @Override
    public boolean handleAction(int errorCode, String message) {
        // 3000: no network; the view explains that itself.
        if (errorCode == 3000 && view != null) {
            view.showNoNetwork();
            return true;
        }
        return false;
    }

    @Override
    public void handleDefaultAction(View anchor) {
        if (view != null) {
            // Only refreshes the view.
            view.refreshView();
        }
    }

    @Override
    public void onDialogChoice(boolean yes, boolean all) {
        // The archive banner's answer: archive for all members (all), only for me (yes), or not now.
        Log.d(TAG, "onDialogChoice: yes={}, all={}", yes, all);
        // Does nothing before attachView has created the interactor.
        if (binder == null || bindersInteractor == null) {
            return;
        }
        if (all) {
            // all takes priority and calls activateBinder with false. yes alone archives just this
            // binder's id. Neither sends nothing.
            bindersInteractor.activateBinder(binder, false, reported("archiveForAll"));
        } else if (yes) {
            bindersInteractor.markBindersAsArchived(Collections.singletonList(binder.getId()), false, false, false,
                    logged("archive"));
        }
    }

    /**
     * Walks the feeds in sequence order and retries each one that is not a server feed. When all
     * is false it stops after the first retry.
     */
    private void resendPending(boolean all) {
        if (feedService == null) {
            return;
        }
        for (Feed2 feed : sortedFeeds()) {
            if (!feed.isServerFeed()) {
                feedService.retryFeed(feed, false, reported("resendFeed"));
                if (!all) {
                    return;
                }
            }
        }
    }

    @Override
    public void onDialogConfirmed() {
        // Retries every pending feed.
        resendPending(true);
    }

    @Override
    public void setEditTarget(Feed2 feed, String text) {
        editTarget = feed;
        editText = text;
    }

    @Override
    public void finishView() {
        if (view != null) {
            // The keyboard is hidden before the view refreshes.
            view.hideKeyboard();
            view.refreshView();
        }
    }

    @Override
    public void showMessages(String url, List<BinderPage> pages, boolean isHttp) {
        if (pages != null && !pages.isEmpty()) {
            // Only the first page is opened.
            Navigator.openPage(ApplicationDelegate.getContext(), board(), pages.get(0));
        }
    }

    @Override
    public void showError(String url, Resource resource) {
        Log.w(TAG, "showError: url={}, resource={}", url, resource);
        if (view != null) {
            // The url is shown as a warning; the resource is only logged.
            view.showWarning(url);
        }
    }
}
