/*
 * Declares the binder operations a screen can request, each answering through a ResultCallback2,
 * plus addListener for list events through ListCallback. The abstract methods carry the work. Each
 * default method only forwards its arguments unchanged to one abstract method, so an
 * implementation supplies the abstract methods and the defaults follow. Changing an abstract
 * method's parameters means changing every default that forwards to it.
 */
package app.binder;

import app.model.Board;
import app.model.UserBinder;
import flow.Invitees;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TransactionManager {

    /**
     * Also reached through findTransaction with the same subject and description.
     */
    void createBlankWorkflow(String subject, String description, ResultCallback2<UserBinder> callback);

    void queryBoardByBinderId(String subject, String objectId, ResultCallback2<UserBinder> callback);

    /**
     * Also reached through archiveTransaction.
     */
    void deleteBinder(UserBinder userBinder, ResultCallback2<Void> callback);

    void deleteUserBinder(String objId, ResultCallback2<Void> callback);

    void release();

    /**
     * Takes variables in two forms, a string map and a List of Variables; no default forwards to
     * it.
     */
    void createRequest(String subject, String description, long approvers, boolean returnResult, boolean emailRequired, String attachmentId, String text, Map<String, String> variables, List<Variables> variables2, ResultCallback2<UserBinder> callback);

    void markBinderAsRead(UserBinder binder, ResultCallback2<Void> callback);

    void setNotificationLevel(UserBinder binder, int notificationLevel, ResultCallback2<Void> callback);

    void setReminder(UserBinder binder, long enabledTime, ResultCallback2<Void> callback);

    /**
     * Also reached through addStep with the same seven arguments.
     */
    void inviteMembers(UserBinder binder, Invitees inviteesVO, int accessType, String inviteMessage, boolean inviteSilently, boolean suppressFeed, ResultCallback2<Void> callback);

    void applyDefaultNotificationSettings(UserBinder userBinder, ResultCallback2<Void> callback);

    void acceptBinder(UserBinder binder, ResultCallback2<Void> callback);

    /**
     * The one-argument form, reached through loadTransactionList. The default
     * fetchUserBinder(String, callback) is an overload that goes to fetchTransaction instead.
     */
    void fetchUserBinder(ResultCallback2<UserBinder> callback);

    void markBinderAsFavorite(UserBinder binder, boolean isTemplate, ResultCallback2<Void> callback);

    void retrieveConversations(Invitees inviteesVO, ResultCallback2<List<UserBinder>> callback);

    /**
     * One of two overloads: this one takes meet key, board id and fetchLatest, while the shorter
     * one, used by createTransactionInBoard, takes only meet id, user id and password.
     */
    void queryMeetAnonymous(String meetKey, String boardId, String userId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback);

    void retrieveContentLibraryBinders(String teamId, String query, boolean isAdminOfTeam, boolean isAcd, boolean isSr, ResultCallback2<List<Board>> callback);

    void queryMeetById(String id, ResultCallback2<UserBinder> callback);

    void queryMeetAnonymous(String meetId, String userId, String password, ResultCallback2<UserBinder> callback);

    void duplicateBinder(UserBinder transaction, String name, ResultCallback2<UserBinder> callback);

    /**
     * Target of fetchMeet, queryUserBinder, fetchBinderForNotification and updateTransaction, all
     * passing the same five arguments.
     */
    void queryMeetBinder(String meetKey, String boardId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback);

    void markBindersAsArchived(List<String> ids, boolean deactivate, boolean deletePrivateFeed, boolean deleteSharedFeed, ResultCallback2<List<String>> callback);

    /**
     * Target of queryBinder, fetchBinderById, fetchChat, retrieveBinder and
     * fetchUserBinder(String).
     */
    void fetchTransaction(String boardId, ResultCallback2<UserBinder> callback);

    void addListener(ListCallback listCallback);

    /**
     * Also reached through listTransactions.
     */
    void subscribe(boolean excludeMeet, ResultCallback2<Collection<UserBinder>> callback);

    void startConversation(Invitees inviteesVO, boolean isMeet, ResultCallback2<UserBinder> callback);

    void activateBinder(UserBinder binder, boolean active, ResultCallback2<Void> callback);

    void deleteTempBoard(ResultCallback2<Void> callback);

    void createTempBinder(ResultCallback2<UserBinder> callback);

    /**
     * Also reached through loadDetails.
     */
    void createBinder(String name, ResultCallback2<UserBinder> callback);

    // The names other screens call the same requests by.

    /** The user's binder of a board id (QUERY_USERBOARDS). */
    default void queryBinder(String boardId, ResultCallback2<UserBinder> callback) {
        fetchTransaction(boardId, callback);
    }

    default void fetchBinderById(String boardId, ResultCallback2<UserBinder> callback) {
        fetchTransaction(boardId, callback);
    }

    default void fetchChat(String boardId, ResultCallback2<UserBinder> callback) {
        fetchTransaction(boardId, callback);
    }

    default void retrieveBinder(String boardId, ResultCallback2<UserBinder> callback) {
        fetchTransaction(boardId, callback);
    }

    default void fetchUserBinder(String boardId, ResultCallback2<UserBinder> callback) {
        fetchTransaction(boardId, callback);
    }

    /** The user's binder of a meet (USER_QUERY_USERBOARD_BY_MEET_KEY). */
    default void fetchMeet(String meetKey, String boardId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback) {
        queryMeetBinder(meetKey, boardId, password, fetchLatest, callback);
    }

    default void queryUserBinder(String meetKey, String boardId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback) {
        queryMeetBinder(meetKey, boardId, password, fetchLatest, callback);
    }

    default void fetchBinderForNotification(String meetKey, String boardId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback) {
        queryMeetBinder(meetKey, boardId, password, fetchLatest, callback);
    }

    /**
     * Passes its meetKey argument to queryMeetById as the id.
     */
    default void loadTransactionById(String meetKey, ResultCallback2<UserBinder> callback) {
        queryMeetById(meetKey, callback);
    }

    /** Joins a chat the user was invited to (accepts it with its default notification settings). */
    default void autoJoinChat(UserBinder binder, ResultCallback2<Void> callback) {
        acceptBinder(binder, callback);
    }

    // Older names of the same requests, still called by some screens.

    default void listTransactions(boolean excludeMeet, ResultCallback2<Collection<UserBinder>> callback) {
        subscribe(excludeMeet, callback);
    }

    /**
     * Creates a binder with the given name; nothing is loaded first.
     */
    default void loadDetails(String name, ResultCallback2<UserBinder> callback) {
        createBinder(name, callback);
    }

    default void addStep(UserBinder binder, Invitees invitees, int accessType, String inviteMessage, boolean inviteSilently, boolean suppressFeed, ResultCallback2<Void> callback) {
        inviteMembers(binder, invitees, accessType, inviteMessage, inviteSilently, suppressFeed, callback);
    }

    /**
     * Goes to deleteBinder, not to markBindersAsArchived.
     */
    default void archiveTransaction(UserBinder binder, ResultCallback2<Void> callback) {
        deleteBinder(binder, callback);
    }

    default void loadBoard(Invitees invitees, boolean isMeet, ResultCallback2<UserBinder> callback) {
        startConversation(invitees, isMeet, callback);
    }

    /**
     * Creates a blank workflow from subject and description; no lookup is made.
     */
    default void findTransaction(String subject, String description, ResultCallback2<UserBinder> callback) {
        createBlankWorkflow(subject, description, callback);
    }

    default void createTransactionInBoard(String meetId, String userId, String password, ResultCallback2<UserBinder> callback) {
        queryMeetAnonymous(meetId, userId, password, callback);
    }

    default void updateTransaction(String meetKey, String boardId, String password, boolean fetchLatest, ResultCallback2<UserBinder> callback) {
        queryMeetBinder(meetKey, boardId, password, fetchLatest, callback);
    }

    default void loadTransactionList(ResultCallback2<UserBinder> callback) {
        fetchUserBinder(callback);
    }

    default void loadTransactionsFor(Invitees invitees, ResultCallback2<List<UserBinder>> callback) {
        retrieveConversations(invitees, callback);
    }

    /**
     * Only applies the default notification settings to the binder.
     */
    default void completeTransaction(UserBinder binder, ResultCallback2<Void> callback) {
        applyDefaultNotificationSettings(binder, callback);
    }

    /**
     * Returns content-library boards, using the same five filter arguments.
     */
    default void searchBoardMembers(String teamId, String query, boolean isAdminOfTeam, boolean isAcd, boolean isSr, ResultCallback2<List<Board>> callback) {
        retrieveContentLibraryBinders(teamId, query, isAdminOfTeam, isAcd, isSr, callback);
    }

    /**
     * Registered through addListener; each event carries the affected UserBinder list.
     */
    interface ListCallback {
        void onTransactionsLoaded(List<UserBinder> userBinderList);

        void onTransactionsUpdated(List<UserBinder> userBinderList);

        void onTransactionsRemoved(List<UserBinder> userBinderList);
    }
}
