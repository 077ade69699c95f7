/*
 * Declares the operations on collaboration boards and their items. They cover fetching and syncing
 * boards, loading details into a CollaborationCallback, creating and editing boards and comments,
 * and managing members and references. Per-board flags such as lock, read, subscription and
 * notification state are set here too. Apart from loadBoardDetails, registerObserver and
 * setListener, each operation reports through a ResultCallback2, and addAttachments is the only
 * method with a body.
 */
package app.binder;

import app.model.Board;
import app.model.BinderReference;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.MeetEntity;
import app.model.Task2;
import app.model.User;
import app.model.UserBinder;
import app.update.DataListener;
import app.update.DueConfig;
import flow.TextMessagePayload;
import app.copy.CopyManager;
import app.copy.CopyItem;

import java.util.List;

public interface CollaborationInteractor {

    /**
     * Listener type for loadBoardDetails: items, users and members arrive as separate events,
     * along with refresh, reset and disconnect signals.
     */
    interface CollaborationCallback {
        void onItemsLoaded(List<Feed2> results);
        void onUsersLoaded(List<Feed2> items);
        void onItemsUpdated(List<Feed2> items);
        void onMembersAdded(List<BinderReference> members);
        void onMembersRemoved(List<BinderReference> members);
        void onMembersChanged(List<BinderReference> members);
        void onRefreshed();
        void onReset();
        void onDisconnected();
    }

    void release();

    void fetchAllBoards(ResultCallback2<List<Feed2>> callback);

    void loadBoardDetails(Task2 filter, CollaborationCallback listener);

    void fetchMembers(ResultCallback2<List<BinderReference>> listener);

    void createBoard(Board filter, String title, String description,
                     boolean isPublic, ResultCallback2<Task2> callback);

    /**
     * Creates a to-do comment: its text, rich text and mentions, or a voice message from a media
     * file and its duration.
     */
    void createComment(String message, String html, List<String> mentionedUserIds, String mediaFile,
                       long duration, CopyItem copyItem, TextMessagePayload payload,
                       ResultCallback2<Feed> callback);

    void addMembers(List<EntityBase> members, boolean silence, ResultCallback2<Void> callback);

    /** Attaches files or pages to the to-do (TODO_CREATE_REFERENCE through addMembers, with its feed). */
    default void addAttachments(List<? extends EntityBase> items, ResultCallback2<Void> callback) {
        // items is copied into a new ArrayList because a List<? extends EntityBase> cannot be
        // passed where List<EntityBase> is expected. silence is fixed at false.
        addMembers(new java.util.ArrayList<EntityBase>(items), false, callback);
    }

    void addReferences(List<EntityBase> members, ResultCallback2<Void> callback);

    void updateBoardSettings(User subscriber, boolean voiceOnly, boolean fileOnly,
                             boolean phoneNumberFormatted, ResultCallback2<Void> callback);

    void fetchBoard(UserBinder filter, ResultCallback2<Task2> listener);

    void refreshBoards(ResultCallback2<Void> listener);

    void syncBoards(ResultCallback2<Void> listener);

    void registerObserver(final DataListener<TextMessagePayload> listener);

    void setListener(CopyManager copyManager);

    void renameBoard(String boardId, String title, ResultCallback2<Void> callback);
    void removeMember(BinderReference member, ResultCallback2<Void> callback);

    void deleteBoard(Feed binder, ResultCallback2<Void> callback);

    void setBoardLocked(String binderId, boolean locked, boolean msgLocked, ResultCallback2<Void> callback);

    void setSubscribed(boolean subscribed, ResultCallback2<Void> callback);

    void setNotificationEnabled(boolean enabled, boolean resetOverride, ResultCallback2<Void> callback);

    /**
     * leaveBoard, markAsRead and updateBoardState identify the board by a long, while renameBoard
     * and setBoardLocked take a String id.
     */
    void leaveBoard(long binderId, ResultCallback2<Void> callback);

    void markAsRead(long binderId, boolean getServer, ResultCallback2<Void> callback);

    void updateBoardState(long binderId, boolean show, boolean favorite, ResultCallback2<Void> callback);

    void updateComment(Feed comment, String message, String html, List<String> mentionedUserIds, CopyItem copyItem, TextMessagePayload payload, ResultCallback2<Void> callback);

    /**
     * partyOnlyPermission is a boxed Boolean, so callers may pass null there, unlike the three
     * primitive flags.
     */
    void updateBoardPermission(DueConfig postPermission, Boolean partyOnlyPermission, boolean subscribeOnlyPermission, boolean replyOnlyPermission, ResultCallback2<Void> callback);
}
