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

    void setRecordingAllowed(boolean enabled);

    void setStatusCode(int code);

    void showBinderInfo(UserBinder binder, boolean published);

    void setEditable(boolean editable);

    void updateProgress(BoardUserGroup user, long offset);

    void showInfoMessage(int messageId, String message);

    void showDialog5(int type, String userID, boolean isTags, boolean packOptional);

    void setListItems(List<Feed2> items);

    void showItemDetail(Feed2 feed2, String visibility, String editText, String commentText);

    void showShare(File2 file, List<BinderPage> pages, String editText, String commentText, String s_c);

    void showMore(List<Feed2> more);

    void setToolbarVisibility(boolean toolbar, boolean tabs, boolean hasVoiceMsg, boolean reset);

    void showItems(List<Feed2> items);

    void showPagedItems(List<Feed2> items, boolean restore, boolean scrollDown);

    void clearChannel();

    void showChannel(Board channel);

    void updateChannelState(Board channel, boolean stateChanged);

    void showTitle(String title);

    void appendItems(List<Feed2> more, boolean clear);

    void updateListItem(Feed2 feed2);

    void insertListItem(Feed2 feed2);

    void showUsers(List<Bot> users);

    void showTags(List<String> tags, boolean multiple);

    void showSession(EntityBase entityBase, boolean user);

    void onSyncDone();

    void refreshView();

    boolean isInputEnabled();

    void showEmptyState();

    void hideKeyboard();

    void hideProgress();

    void dismissDialog();

    void showEmptyMessage();

    void addHeaderView(View header);

    void showNotice(int index, boolean first, String message);

    void setLoading(boolean refresh);

    void showUnread(int index);

    void setUnreadCount(int i);

    void showNoNetwork();

    void showMemberInfo(Feed member);

    void setPageIndex(boolean visible, int pageIndex);

    void showSearchResults(List<BoardUserGroup> users);

    void showMessageAction(BinderService.ItemState state);

    void showHint(String hint);

    /**
     * The AI assistant's reply state: "IN_PROGRESS" while it is answering (a placeholder row and the
     * stop button show), any other value when done.
     */
    void updateTypingStatus(String status);

    void setMentionState(UserBinder binder, boolean mention);

    void showRefreshing();
}
