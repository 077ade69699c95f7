package com.belrazo.binder.ui.chat;

import android.net.Uri;

import android.view.View;

import java.util.List;

import app.binder.ResultCallback2;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;
import app.mvp.Presenter;

/**
 * What the chat screen asks of its presenter (ChatPresenterImpl): the feeds of one binder, sending
 * and editing messages, and the actions of the rows. The presenter answers through ChatView2.
 */
public interface ChatView extends Presenter<ChatView2, UserBinder>, DescriptionEditDialog.OnDescriptionChangedListener {

    // State of the chat.

    /** True once the binder is loaded and its feeds are known. */
    boolean isReady();

    boolean isOnline();

    /** True while no feed is held yet. */
    boolean isEmpty();

    /** True while the binder is still loading. */
    boolean isLoading();

    /**
     * True for a social channel (a client reached through an outside messaging app): its membership lines, its
     * header's member count and invite button, and its typing are not shown.
     */
    boolean isSelected();

    /** True when the screen is read-only (no composer actions such as the join banner). */
    boolean isArchived();

    /** True for conversations that offer the quick actions instead of the full add menu. */
    boolean isSimpleMode();

    /** True when the user may send voice messages here. */
    boolean isVoiceMessageAllowed();

    boolean isMentionDisabled();

    boolean canEdit();

    /** True when the user may forward or copy content to other binders. */
    boolean canPrinoRio();

    /** True when the file is opened by the host app instead of the share options. */
    boolean canOpen(String url, String objectId, String name);

    /** The other member of a one-to-one conversation, or null. */
    BoardUserGroup getCurrentItem();

    // Loading the feeds.

    void loadFeeds(boolean older, Feed2 anchor, boolean refresh);

    void setStatus(boolean older, Feed2 anchor, boolean refresh);

    /** Loads the feeds around the one with this sequence and scrolls to it. */
    void loadFeedsAround(String type, long sequence);

    void showMessageAt(long sequence);

    void showEmptyState();

    void refreshList();

    void scrollToBottom();

    void setLoadingMore(boolean loadingMore);

    void setHasUnread(boolean hasUnread);

    /** The screen is in front (true) or paused (false). */
    void setActive(boolean active);

    /** The list shows its last row (false, ChatFragment's "reached the bottom"): the chat is read up to now. */
    void setAwayFromBottom(boolean awayFromBottom);

    void setPanelOpen(boolean panelOpen);

    void setTyping(boolean typing);

    void notifyTyping();

    void clearInput();

    /** The ACD office status or network state changed. */
    void refreshOfficeHourStatus();

    /** Custom data the AI assistant chat was opened with. */
    void setAiCustomData(String customData);

    // Sending and editing.

    void sendMessage(String text, Feed2 replyTo, long delay, EntityBase original, List<String> mentionedIds, String linkJson);

    void sendPlainMessage(String text, List<String> mentionedIds);

    void editMessage(Feed2 feed, String text, List<String> mentionedIds, boolean withPreview, String linkJson);

    void editComment(Feed2 feed, String text, List<String> mentionedIds);

    void editAnnotation(Feed2 feed, String text, List<String> mentionedIds);

    /** Starts recording a voice message into the given file. */
    void startVoiceRecording(String audioFile);

    /** Sends the recorded voice message. */
    void sendVoiceMessage(Feed2 feed, String audioFile, long durationMs, String fileName);

    /** Sends a dictated text as a reply to the feed being edited. */
    void showNotice(Feed2 feed, String text, boolean silent);

    /** Sets the reactions of the feed. */
    void setReactions(Feed2 feed, String reactions, boolean removed);

    /** Bookmarks or un-bookmarks the feed. */
    void setFavorite(Feed2 feed, boolean favorite);

    /** Deletes the feed (a message, a to-do or a file feed). */
    void deleteFeed(Feed2 feed, boolean keep);

    void deleteChatReply(Feed2 feed);

    void deletePageReply(Feed2 feed);

    void deleteTodoReply(Feed2 feed);

    /** Deletes the pages the feed announced. */
    void deletePages(Feed2 feed);

    /** Deletes the e-sign attachment of the feed. */
    void deleteSignAttachment(Feed2 feed);

    /** Deletes the action attachment of the feed. */
    void deleteActionAttachment(Feed2 feed);

    /** Deletes the to-do attachment of the feed. */
    void deleteTodoAttachment(Feed2 feed);

    /** Deletes a reply to a chat message. */
    void showMemberMenu(Feed2 feed);

    /** Deletes a reply on a page or a position comment. */
    void showUserDetails(Feed2 feed);

    /** Deletes a reply to a to-do. */
    void showSelectedMember(Feed2 feed);

    /** Deletes a to-do. */
    void deleteTodo(Feed2 feed);

    /** Cancels the upload the feed shows. */
    void cancelUpload(Feed2 feed);

    /** Deletes the signature file of the feed. */
    void deleteSignatureFile(Feed2 feed);

    /** Deletes the transaction of the feed. */
    void deleteTransaction(Feed2 feed);

    /** Sends a failed feed again. */
    void resendFeed(Feed2 feed);

    /**
     * Resends the invitation of the chat's pending client (reason = the reason to connect, or null);
     * the view hears the outcome through setMentionState(binder, sent).
     */
    void sendInvitation(String reason);

    /** Runs a bot button of the feed. */
    void sendFeedAction(Feed2 feed, Transaction.StepAction action);

    /** Posts a bot postback. */
    void sendBotPostback(Feed2 feed, String title, String value, String json, String domain);

    /** Opens a bot's account link. */
    void showProfileCard(Feed2 feed);

    // Navigation from the rows.

    void setCopyFiles(List<File2> files);

    /** Copies the chosen files into the selected binder. */
    void copyFilesToBinder(UserBinder selected);

    /** The files shared into the app (open in) are uploaded into the target binder. */
    void uploadSharedUris(UserBinder target, List<Uri> uris);

    /** Retries removing the link preview of the message. */
    void openComment(Feed comment);

    void openFile(File2 file, BinderPage page);

    /** Opens the profile of the member. */
    void openMemberProfile(BoardUserGroup member);

    /** Opens the one-to-one chat with the member. */
    void showChatItem(BoardUserGroup member);

    /** Removes the link preview of the message (menu 144); on failure the view shows showRemoveLinkPreviewFailed(comment). */
    void removeLinkPreview(Feed comment);

    void showAttachmentAt(Transaction action, long delay);

    void showTaskDetail(Task2 task, long time);

    void showAttachmentMenu(View anchor);

    void showFileOptions(Task2 todo);

    void playMeetRecording(Feed2 feed, UserBinder meet, long recordingSequence);

    void updatePinStatus(String type, String id, boolean summaryEmpty);

    void showNote(String status);

    void startMeet(boolean startNow, boolean withVideo);

    void updateTargetState(EntityBase target, boolean flagged);

    void loadMentionMembers();

    void showCallbackResult(ResultCallback2<Void> callback);

    void handleAction(View anchor, String action);

    /** Returns true when the presenter explains the error itself. */
    boolean handleAction(int errorCode, String message);

    void handleDefaultAction(View anchor);

    void onDialogChoice(boolean yes, boolean all);

    void onDialogConfirmed();

    void setEditTarget(Feed2 feed, String text);

    void finishView();

    void showMessages(String url, List<BinderPage> pages, boolean isHttp);

    void showError(String url, Resource resource);
}
