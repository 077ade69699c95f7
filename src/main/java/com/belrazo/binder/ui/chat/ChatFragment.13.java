package com.belrazo.binder.ui.chat;

import app.call5.CallPresenter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;

import app.action.AudioPlaybackManager;

import app.model.UserBinder;
import app.model.Transaction;
import app.model.EntityBase;
import app.model.File2;
import app.model.Feed2;
import app.model.Task2;
import app.model.BoardUserGroup;
import app.model.BinderPage;
import java.util.ArrayList;
import java.util.List;
import app.binder.MyProfileInteractorImpl;
import app.image.FileListUtils;
import app.image.BinderUtil;
import app.image.MemberListHelper;
import app.image.ActivityTextFormatter;
import app.image.UserNames;
import app.image.WorkspaceStates;

import app.mention.MentionListAdapter;

import app.core2.ApplicationDelegate;
import app.collab.MepCoreManager;
import app.binder.share.SharePresenter;
import app.files.PageElementsSource;
import app.events2.Payload;
import app.events2.ActionRequest;
import app.mvp.MxPresenterFragment;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.common.CommonDialogFragment;

/**
 * This fragment represents UI to show chat feeds.
 */
public class ChatFragment extends MxPresenterFragment<ChatView> implements ChatView2,
        View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener, AudioPlaybackManager.PlaybackListener,
        ChatStatusBinder.ResendListener, AcdStatusController.AcdActions {

    private Handler uiHandler;
    private ChatFeedAdapter chatAdapter2;

    private int listMode = 2;
    private Feed2 editingFeed = null;

    private float dragStartX = 0;
    private Feed2 editingItem;
    private int binderCode;
    private boolean cancelled;
    private SwipeRefreshLayout refreshLayout;
    private boolean forceRefresh;
    private boolean awaitingScrollToPosition;
    private UserBinder binder;

    private MXBinderArchiveBanner archiveBanner;
    private EmojiconAutoMentionedTextView messageInput;
    private MentionListAdapter attachmentListener;
    private CallPresenter attachmentHandler;

    private AudioPlaybackManager attachmentHelper;
    private ImageView avatarView;
    private View contentView2;
    private View bannerView;
    private FlexibleRichTextView pendingInvitesText;

    private STTViewHelper sttHelper;
    private ListView messageList;
    private int feedSequence = 0;

    @Override
    public void onDataRefreshed() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
    }

    @Override
    public void hideKeyboard() {
        zd.c_2.c().j(new Payload(258));
    }

    @Override
    public void scrollToItem(long timestamp) {
        if (chatAdapter2 != null) {
            chatAdapter2.updateNewMessageLine(timestamp);
        }
    }

    @zd.j_2
    public void processEvents(ActionRequest request) {
        // Requests of the AI-assistant kind are acted on only in team boards. Every other kind,
        // and any request that arrives before a binder is set, goes on to setupBinder.
        if (request.getKind() == ActionRequest.ActionType.TRIGGER_AI_ASSISTANT && binder != null && !binder.isTeamBoard()) {
            return;
        }
        setupBinder(request.getItem());
    }


    @zd.j_2
    public void processEvents2(Payload payload) {
        int eventType = payload.getType();
        // Event 248 carries the text to put in the message box as its data, and event 271 stops
        // speech-to-text. All other types are ignored.
        if (248 == eventType) {
            if (messageInput != null) {
                String msg = (String) payload.getData();
                messageInput.setText(msg);
            }
        } else if (271 == eventType) {
            if (sttHelper != null) {
                sttHelper.performStop();
            }
        }
    }

    @Override
    public void refreshView() {
        if (messageList != null && chatAdapter2 != null) {
            // The scroll goes to the last row, so the newest message comes into view.
            messageList.smoothScrollToPosition(getListItemCount() - 1);
        }
    }

    @Override
    public void setRecordingAllowed(boolean allow) {
        if (archiveBanner == null) {
            return;
        }

        archiveBanner.setVisibility(allow ? View.VISIBLE : View.GONE);
        // The banner is updated only when it exists. Its archive-for-all flag follows whether the
        // binder is pending an upgrade.
        archiveBanner.setArchiveForAllMembers(WorkspaceStates.isPendingUpgrade(binder));
    }

    @Override
    public void showInfoMessage(int which, String msg) {
        if (presenter != null) {
            // A toast is shown only when the presenter does not handle the action. When there is
            // no presenter, nothing is shown.
            if (!presenter.handleAction(which, msg)) {
                UIDeviceHelper.showLongToast(ApplicationDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    @Override
    public void onSyncDone() {
        setEditMode(false);
        refreshState();
    }

    @Override
    public void showItemDetail(Feed2 feed, String fileObjectUrl, String refileObjectId,
                               String fileObjectName) {
        // The share options are shown only when the presenter cannot open the item itself. Earlier
        // share tasks are cancelled first so that a new target does not mix with a share still in
        // progress.
        if (presenter != null && !presenter.canOpen(fileObjectUrl, refileObjectId, fileObjectName)) {
            SharePresenter.getInstance().cancelTasks();
            SharePresenter.getInstance().setSession((PageElementsSource) presenter);
            SharePresenter.getInstance().setActivity(getHostActivity());
            SharePresenter.getInstance().setTarget(feed.getResource());
            SharePresenter.getInstance().showShareOptions(!feed.isMeetFeed(), false, fileObjectUrl, 2);
        }
    }

    @Override
    public void showShare(File2 file, List<BinderPage> pages, String fileObjectUrl,
                          String refileObjectId, String fileObjectName) {
        if (presenter != null && !presenter.canOpen(fileObjectUrl, refileObjectId, fileObjectName)) {
            SharePresenter.getInstance().cancelTasks();
            SharePresenter.getInstance().setSession((PageElementsSource) presenter);
            SharePresenter.getInstance().setActivity(getHostActivity());

            FileListUtils.shareFile((PageElementsSource) presenter, file, fileObjectUrl);
        }
    }


    @Override
    public void showHint(String msg) {
    }

    @Override
    public void setListItems(List<Feed2> feeds) {
        setAiPreviousVisible(false);
        refreshLayout.setRefreshing(false);
        if (chatAdapter2 != null) {
            chatAdapter2.selectEarliestItem();

            UserBinder binder = getUserBinder();
            if (binder != null) {
                // The divider position falls back from the first unread feed to the last access
                // time. When neither is positive, the feed sequence is reset to 0 before the feeds
                // are handed to the adapter.
                long timestamp = binder.getFirstUnreadFeedTimestamp();
                if (timestamp <= 0) {
                    timestamp = binder.getAccessedTime();
                }

                if (timestamp <= 0) {
                    feedSequence = 0;
                }

                chatAdapter2.setFeeds(feeds, timestamp);
            }
            chatAdapter2.notifyDataSetChanged();
        }

        // The settle callback runs one second after the list is filled, whatever branch follows.
        // It is posted on the list view, so it only runs while that view is attached.
        messageList.postDelayed(this::onListItemsSettled, 1000);
        // A session that was waiting because its feed was not yet loaded is retried here without
        // editIfNotFound, so a second miss does not start another load.
        if (editingItem != null) {
            showSession(editingItem, false);
        } else if (cancelled) {
            refreshView();
            cancelled = false;
        }

        openSharedContent();
    }

    @Override
    public void showMore(List<Feed2> feeds) {
        Log.i("ChatFragment", "notifyItemsDeleted {}", feeds);

        if (chatAdapter2 == null) {
            return;
        }

        // The adapter is notified once after all removals instead of once for each feed.
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed2 deleted : feeds) {
                // Playback of a deleted feed is stopped before the feed is removed, so the player
                // is not left attached to a row that no longer exists.
                if (attachmentHelper != null && attachmentHelper.isPlayingFor(deleted)) {
                    dismissPopup();
                }
                chatAdapter2.removeFeed(deleted);
            }

            chatAdapter2.notifyDataSetChanged();
        }
    }

    protected boolean canEditTodo2(Task2 binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());

        // A client user may not edit a task whose editable editor type is 10. Editing also needs
        // the task to be open and the chat to be ready.
        boolean hasPerm = MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser() && binderTodo.getEditableEditorType() == 10;
        return binderTodo.isCompleted() || !isChatReady() || hasPerm ? false : true;
    }

    @Override
    public void showSearchResults(List<BoardUserGroup> members) {
        // The client-user flag passed to the member list is true only while no feed is being
        // edited.
        MemberListHelper.reloadBinderMembers2(attachmentListener, members, MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser() && editingFeed == null);
        updateInputHint();
    }

    @Override
    public void setUnreadCount(int count) {
        if (bannerView != null) {
            bannerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        // The text is changed only when the count is positive. At zero the banner is hidden and
        // keeps its old text.
        if (pendingInvitesText != null && count > 0) {
            if (count == 1) {
                // The binder code is shown in hex with a leading '#'. For example, 255 becomes
                // "#ff".
                String s = String.format(getResources().getString(R.string.you_have_one_pending_invites_to_approve), "#" + Integer.toHexString(binderCode));
                pendingInvitesText.setText(s);
            } else {
                String s = getResources().getString(R.string.you_have_number_pending_invites_to_approve);
                s = String.format(s, "#" + Integer.toHexString(binderCode), count);
                pendingInvitesText.setText(s);
            }
        }
    }

    @Override
    public void showSession(EntityBase item, boolean editIfNotFound) {
        if (item == null) {
            return;
        }

        String boardId = "";
        int position = 0;
        if (item instanceof Feed2) {
            Feed2 feed2 = (Feed2) item;
            boardId = feed2.getObjectId();
            // The position is a reverse index, counted from the newest item, and is -1 when the
            // feed is not in the adapter. Items that are not a Feed2 keep an empty board id and
            // are rejected by the board check below.
            position = chatAdapter2.getReverseIndexById(feed2.getId());
        }

        // Requests for feeds from another binder are dropped, so a shared event can reach every
        // open chat without scrolling the wrong one.
        if (!boardId.equals(getUserBinder().getBoardId())) {
            Log.w("ChatFragment", "scrollToFeed: not this binder, skip!");
            return;
        }

        if (position != -1) {
            if (chatAdapter2 != null) {
                chatAdapter2.setChatUser(item);
            }

            jumpToPosition(position);
            // Clearing editingItem stops setListItems from repeating the jump on the next reload.
            editingItem = null;
            zd.c_2.c().j(new Payload(260));
        } else {
            // When the feed is not loaded, it is kept in editingItem and the presenter loads
            // around its sequence. setListItems then calls showSession again for it.
            if (editIfNotFound) {
                editingItem = (Feed2) item;
                presenter.showDateHeader(null, editingItem.getFeedSequence());
                presenter.showEmptyState();
            }
        }
    }
    protected boolean canEditTodoReminder(Task2 binderTodo) {
        if (binderTodo == null) {
            return false;
        }

        Log.d("ChatFragment", "canEditTodoRemind() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        // Reminders skip the client-user check and only need an open task and a ready chat.
        return binderTodo.isCompleted() || !isChatReady() ? false : true;
    }

    public void setDelegate(CallPresenter delegate) {
        Log.i("ChatFragment", "setDelegate delegate={}", delegate);
        this.attachmentHandler = delegate;
    }

    protected boolean canReopenTodo(Task2 binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());

        boolean hasPerm = MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser() && binderTodo.getEditableEditorType() == 10;
        // Reopening is the mirror of editing: the task must be completed, the chat must be ready,
        // and the same client-user restriction applies.
        return binderTodo.isCompleted() && isChatReady() && !hasPerm ? true : false;
    }

    @Override
    public void onDialogDismissed(CommonDialogFragment dialogFragment) {
        super.onDialogDismissed(dialogFragment);
        String tag = dialogFragment.getTag();

        // Each confirmed dialog rebuilds a minimal Feed2 from the objectId and itemId stored in
        // its arguments. The presenter has to look up the full item from these two ids.
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showInviteOptions(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showMemberDetails(feed);
            }

        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showCallState(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showChatDetails(feed);
            }
        } else if ("delete_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.setFollowState(feed, false);
                // After a delete, any audio still playing for that feed is stopped. The feed is
                // compared only by the ids that were rebuilt above.
                if (attachmentHelper != null && attachmentHelper.isPlayingFor(feed)) {
                    dismissPopup();
                }
            }
        } else if ("delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.setFollowState(feed, false);
                if (attachmentHelper != null && attachmentHelper.isPlayingFor(feed)) {
                    dismissPopup();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showMemberMenu(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showUserDetails(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showSelectedMember(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showBlockDialog(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.showContactInfo(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                BinderFeedVO feedVO = (BinderFeedVO) Ld.f_2.a(dialogFragment.getArguments().getParcelable(
                    "BinderFeedVO"));
                presenter.showUserDetails(feedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle bundle = dialogFragment.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            Feed2 feed = new Feed2();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            if (presenter != null) {
                presenter.openChat(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle bundle = dialogFragment.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            BoardUserGroup member = new BoardUserGroup();
            member.setObjectId(objectId);
            member.setId(itemId);
            // Client users, orgs without meetings, and sessions with the upgrade flag are sent to
            // the member's chat. All others get a meeting request with the member as the only
            // invitee.
            if (MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser()
                || !MepCoreManager.getInstance().getOrgConfig().isMeetEnabled()
                || ApplicationDelegate.getInstance().isUpgradeFlagSet()) {
                if (presenter != null) {
                    presenter.showChatItem(member);
                }
            } else {
                Bundle editBundle = new Bundle();
                ArrayList<EntityVO> invitees = new ArrayList<>();
                EntityVO entityVO = new BinderMemberVO();
                entityVO.setObjectId(member.getObjectId());
                entityVO.setItemId(member.getId());
                invitees.add(entityVO);
                editBundle.putParcelable("invitees", Ld.f_2.c(invitees));
                editBundle.putString("arg_default_meet_topic", BinderUtil.getDefaultMeetTopic(binder));

                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(binder);
                editBundle.putParcelable("UserBinderVO", Ld.f_2.c(userBinderVO));
                zd.c_2.c().j(new Payload(editBundle, 257));
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            Bundle bundle = dialogFragment.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            Feed2 feed = new Feed2();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            Transaction transaction = feed.getTransaction();
            // Only transactions that have not started and are still within retention lead to the
            // presenter call. In every other case, confirming the dialog does nothing.
            if (transaction != null && !transaction.isStarted()) {
                if (ActivityTextFormatter.isWithinRetention(transaction.getCreatedTime())) {
                    presenter.showUnfollowDialog(feed);
                }
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            Bundle bundle = dialogFragment.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            Feed2 feed = new Feed2();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            // External meetings are always forwarded with a scope of 10. Recurring meetings use
            // the scope currently chosen.
            forwardFeed(feed, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            Bundle bundle = dialogFragment.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            Feed2 feed = new Feed2();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            forwardFeed(feed, getRecurrenceScope());
        }
    }

    public void chatWithAIAgent() {
        // A detached fragment has no context for the keyboard, so the method returns early.
        if (isDetached()) {
            return;
        }

        // The current item is mentioned as "@name " with a trailing space, so the user can type
        // the message right after the mention.
        if (presenter.getCurrentItem() != null) {
            String mention = String.format("@%s ", UserNames.getDisplayName(presenter.getCurrentItem(), null));
            messageInput.replaceText(mention);
            UIDeviceHelper.showKeyboard(requireContext(), messageInput);
        } else {
            Log.d("ChatFragment", "chatWithAIAgent: no chat agent!");
        }
    }

    @Override
    public void showPagedItems(List<Feed2> feeds, boolean onTop, boolean isNewStore) {
        // An empty or null page still has to stop the pull-to-refresh spinner, or it would keep
        // spinning with nothing left to load.
        if (feeds == null || feeds.isEmpty()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (chatAdapter2 != null) {
            if (onTop) {

                // The count is taken before prependFeeds so the number of rows added on top can be
                // worked out once the adapter has changed.
                int firstVisiblePosition = messageList.getCount();

                chatAdapter2.prependFeeds(feeds);
                chatAdapter2.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);

                // A pending scroll to the new-message line is cleared only when that line is found
                // in the loaded data. If it is not found, the presenter is asked for more, so this
                // branch runs again on the next page.
                if (awaitingScrollToPosition) {
                    final int position = chatAdapter2.findNewLinePosition();
                    if (position != -1) {
                        awaitingScrollToPosition = false;
                        messageList.post(() -> scrollToPosition(position));
                    } else {
                        presenter.setStatus(true, null, false);
                    }
                } else {
                    // keep the previously visible rows in place after prepending
                    messageList.setSelection(messageList.getCount() - firstVisiblePosition);
                }
            } else {
                // Loading that is not from a new store nudges the list up by one pixel before
                // appending, so the appended rows do not leave the view pinned at its current
                // bottom.
                if (!isNewStore) {
                    messageList.scrollListBy(-1);
                }
                chatAdapter2.appendFeeds(feeds);
                chatAdapter2.notifyDataSetChanged();
            }
        }
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }
}
