/*
 * Declares the calls a chat presenter makes on its screen. These cover feed lists and single rows,
 * channel state, the send area, typing, mentions, tags, sharing and bookmarks, along with many
 * error, warning, hint and empty-state messages. The interface also extends MxView,
 * ChatBinderListener and PageListener, so an implementing view must handle their callbacks as
 * well. It holds no state and no default methods.
 */
package com.belrazo.binder.ui.chat;

import app.binder.BinderService;
import app.files.PageListener;
import app.mvp.MxView;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.BinderPage;
import app.model.Bot;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.UserBinder;

import android.view.View;

import java.util.List;

public interface ChatView2 extends MxView, ChatBinderListener, PageListener {

    void setSearchEnabled(boolean visible);

    void showErrorMessage(int what, String message);

    void showAttachments(List<String> files, List<BoardUserGroup> users);

    void showWarning(String warning);

    void scrollToItem(long id);

    void setArchiveBannerVisible(boolean visible);

    void setPendingRequestCount(int count);

    void showCopySucceeded(UserBinder binder, boolean published);

    void setEditable(boolean editable);

    void showTyping(BoardUserGroup user, long timestamp);

    void showInfoMessage(int messageId, String message);

    void showNetworkErrorDialog(int title, String msg, boolean cancelable, boolean reportable);

    /**
     * setListItems, showItems, showPagedItems and appendItems all hand the view a list of Feed2
     * rows. updateListItem, insertListItem and removeFeeds change single rows or a subset.
     */
    void setListItems(List<Feed2> items);

    void showItemDetail(Feed2 feed2, String visibility, String editText, String commentText);

    void showShare(File2 file, List<BinderPage> pages, String editText, String commentText, String s_c);

    void removeFeeds(List<Feed2> feeds);

    /**
     * Passes the send area's four flags together in one call, so the view can lay it out from a
     * single, consistent set.
     */
    void refreshSendChatUI(boolean canWrite, boolean isDeactivated, boolean isPending, boolean showCancel);

    void showItems(List<Feed2> items);

    void showPagedItems(List<Feed2> items, boolean restore, boolean scrollDown);

    void hideEmptyView();

    void showChannel(Board channel);

    void updateChannelState(Board channel, boolean stateChanged);

    void openUrl(String title);

    void appendItems(List<Feed2> more, boolean clear);

    void updateListItem(Feed2 feed2);

    void insertListItem(Feed2 feed2);

    void showMentionBots(List<Bot> bots);

    void showTags(List<String> tags, boolean multiple);

    void showSession(EntityBase entityBase, boolean user);

    void onSyncDone();

    void refreshView();

    boolean isAtBottom();

    void showEmptyState();

    void hideKeyboard();

    void showEmptyView();

    void showLinkPreviewRemoved();

    void showEmptyMessage();

    void addHeaderView(View header);

    void showError(int errorCode, boolean showInTitle, String errorMsg);

    void showBookmarkChanged(boolean added);

    void showRequestError(int code);

    void setUnreadCount(int count);

    void showNoNetwork();

    void showRemoveLinkPreviewFailed(Feed feed);

    void setPageIndex(boolean visible, int pageIndex);

    void showMentionMembers(List<BoardUserGroup> members);

    void showMessageAction(BinderService.ItemState state);

    void showHint(String hint);

    /**
     * The AI assistant's reply state: "IN_PROGRESS" while it is answering (a placeholder row and the
     * stop button show), any other value when done.
     */
    void updateTypingStatus(String status);

    void setMentionState(UserBinder binder, boolean mention);

    void showCopyFailed();
}
