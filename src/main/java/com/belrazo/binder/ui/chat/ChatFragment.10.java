package com.belrazo.binder.ui.chat;

import app.call5.CallPresenter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.action.AudioPlaybackManager;
import app.audio.ChatFeed;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.chat.Chat;
import app.chat.ChatController;
import app.collab.MepCoreManager;
import app.config.FeatureFlags;
import app.core.ParcelableUser;
import app.core2.ApplicationDelegate;
import app.feed.model.DecoratedFeed;
import app.image.BinderActionUtil;
import app.image.MemberListHelper;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.VCardExporter;
import app.livechat.MEPClientDelegate;
import app.meet.MeetInfo;
import app.meet.client.MEPClient;
import app.meet4.CallStarter;
import app.mention.MentionListAdapter;
import app.model.BoardUserGroup;
import app.model.Bot;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.UserEntity;
import app.model.WorkflowStep;
import app.mvp.MxPresenterFragment;
import app.parcel.ParcelUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.FeedDetailDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.ContactFileDetailsFragment;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;
import ezvcard.VCard;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen fragment that renders the feed list and input bar and routes item actions, presenter
 * callbacks and typing status to the right handlers.
 */
public class ChatFragment
        extends MxPresenterFragment<ChatView>
        implements ChatView2, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener, AudioPlaybackManager.PlaybackListener,
        ChatStatusBinder.ResendListener, AcdStatusController.AcdActions {

    private float dragStartX = 0.0F;
    private float dragStartY;

    private Handler delayHandler;
    private Handler uiHandler;
    private TextView errorText;
    private LinearLayout footerLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private ListView messageList;
    private LinearLayout bottomLayout;
    private Button sendButton;
    private Button stopButton;
    private RelativeLayout inputBar;
    private View footerView;
    private View emptyView;
    private FlexibleRichTextView richTextView;
    private View emptyView2;
    private View emptyHeaderView;
    private View bottomView;
    private TextView emptyText;
    private Button attachButton;
    private ContextThemeWrapper themeWrapper;
    private MXActionBanner actionBanner;
    private MXBinderArchiveBanner archiveBanner;
    private int listMode = 2;
    /**
     * Keyed by member, holding a timestamp per member; starts empty.
     */
    private Map<BoardUserGroup, Long> lastReadTimes = new HashMap();
    private long lastTimestamp = 0L;
    private int newMessageCount;
    /**
     * Package-private, unlike the other fields, so code in this package can reach it directly.
     */
    app.feed.model.DecoratedFeed pendingFeed = null;
    /**
     * The message being tracked for the recording refresh; appendItems clears it once that same
     * feed instance arrives.
     */
    private DecoratedFeed currentMessage;
    private String pendingText = null;
    private boolean loadingMore = false;
    private boolean keyboardShown = false;
    private boolean initialized;

    private FeedDetailDialog adapter;

    private ChatController chatController;
    private ChatViewModel chatViewModel;
    private ChatFeedAdapter chatAdapter2;
    private MentionListAdapter attachmentListener;
    private ChatFeed audioHelper;
    private ChatStatusBinder chatInputHelper;
    private CallPresenter attachmentHandler;
    private UserBinder binder;
    private BinderChatViewModel viewModel;

    /**
     * Shows or hides the new-messages footer; when shown, num becomes the count in the plural
     * text, and when hidden the count resets to zero and the presenter input is cleared.
     */
    @Override
    public void setPageIndex(boolean visible, int num) {
        if (footerLayout != null) {
            footerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (errorText != null) {
            if (visible) {
                newMessageCount = num;
                // The count is passed twice: once to pick the plural form and once as the format
                // argument, so 1 gives the singular string and 3 gives "3 ..." in the plural form.
                errorText.setText(getResources().getQuantityString(R.plurals.x_new_messages, newMessageCount, newMessageCount));
            } else {
                newMessageCount = 0;
                if (presenter != null) {
                    presenter.clearInput();
                }
            }
        }

    }

    /**
     * The copy succeeded, so the success toast always shows; only when the avatar did not change
     * does the code then try to navigate.
     */
    @Override
    public void showBinderInfo(UserBinder binder, boolean isChangedAvatar) {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Copied_Successfully);

        if (!isChangedAvatar) {
            // A chat callback set on the controller takes priority; jumping to the binder happens
            // only without one and only when the feature flag allows it.
            if (chatController != null && chatController.getCurrentChatCallback() != null) {
                chatController.getCurrentChatCallback().onInvoke(new Chat(binder));
            } else {
                if (attachmentHandler != null && FeatureFlags.getInstance().getBoolean(R.bool.enable_jump_after_copy_resource)) {
                    attachmentHandler.jumpToBinder(binder);
                }
            }
        }
    }

    @Override
    public void showRefreshing() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onPageSelected2(int errorCode, String errorStr) {
        Log.e("ChatFragment", "onRequestDownloadUrlFailed");
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    public void toggleEditMode() {
        if (attachButton != null) {
            setEditMode(!attachButton.isSelected());
        }
    }

    /**
     * Adds newly arrived feeds. Nothing happens when the adapter is not set up, and null or empty
     * lists are ignored after the AI preview flag has been cleared.
     */
    @Override
    public void appendItems(List<Feed2> items, boolean scrolldown) {
        setAiPreviousVisible(false);
        Log.i("ChatFragment", "notifyItemsAdded {}", items);
        if (chatAdapter2 == null) {
            return;
        }

        if (items != null && !items.isEmpty()) {
            for (Feed2 feed : items) {
                // Identity comparison: only the exact feed instance the tracked message wraps
                // matches, not an equal copy.
                if (currentMessage != null && currentMessage.getOriginalFeed() == feed) {
                    if (delayHandler != null) {
                        // Posted rather than called so the recording refresh runs after the
                        // current list update finishes.
                        delayHandler.post(ChatFragment.this::refreshRecordingIfActive);
                    }
                    currentMessage = null;
                }
            }
            // Without scrolldown the feeds are not added to the adapter here, but their actors are
            // still reported below.
            if (scrolldown) {
                // When the presenter already holds feeds, the new ones are appended; otherwise the
                // adapter is filled from scratch.
                if (presenter != null && !presenter.isEmpty()) {
                    chatAdapter2.appendFeeds(items);
                } else {
                    chatAdapter2.addAllFeeds(items);
                }
                chatAdapter2.notifyDataSetChanged();
            }

            List<BoardUserGroup> bugs = new ArrayList<BoardUserGroup>();
            for (Feed2 feed : items) {
                bugs.add(feed.getActor2());
            }

            // The actor report is skipped while the presenter is in its selected state; a null
            // presenter still reports.
            if (!bugs.isEmpty() && (presenter == null || !presenter.isSelected())) {
                // what=1 with arg1=1 marks a report of new feeds; updateProgress sends arg1=2 for
                // a single member with a timestamp.
                Message msg = uiHandler.obtainMessage(1, 1, 0, bugs);
                msg.setData(new Bundle());
                uiHandler.sendMessage(msg);
            }
        }

    }

    @Override
    public void setLoading(boolean loading) {
        int resid = loading ? R.string.Bookmark_added : R.string.Bookmark_removed;
        SnackbarUtils.showFromResource(rootView, resid, 0);
    }

    /**
     * Returns the themed wrapper when one exists so views inflated from this context pick up its
     * theme.
     */
    @Override
    public Context getContext() {
        if (themeWrapper != null) {
            return themeWrapper;
        }
        return super.getContext();
    }

    /**
     * Dispatches chat item actions. Most branches break so the keyboard is hidden at the end; the
     * branches that return skip that step.
     */
    @Override
    public void onActionTriggered(ChatListViewAdapter.ChatItemAction action, DecoratedFeed item, View view, Object arg) {
        switch (action) {
            case AVATAR: {
                onAvatarClick(item);
                break;
            }
            case VIDEO: {
                onVideoClick(item.getOriginalFeed());
                break;
            }
            case PAGE: {
                openPage(item.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case EDIT_PAGE: {
                openPage(item.getOriginalFeed(), PageType.EDIT_PAGE);
                break;
            }
            case TODO: {
                onTodoClick(arg);
                break;
            }
            case AVATAR_LONG: {
                onAvatarLongClick(item, view);
                break;
            }
            case EMAIL_RESOURCE: {
                onEmailResource(item.getOriginalFeed(), (Integer) arg);
                break;
            }
            case EMAIL_RESOURCE_SHARE: {
                emailResourceShare(item.getOriginalFeed(), (Integer) arg);
                break;
            }
            case AUDIO: {
                bindAttachment(item);
                break;
            }
            case NOTE: {
                onNoteClick(item.getOriginalFeed());
                break;
            }
            case CANCEL_UPLOADING: {
                // A null item is possible here, so no feed is read from it.
                if (item == null) break;
                final Feed2 msg = item.getOriginalFeed();
                cancelUpload(msg);
                break;
            }
            case MXBUTTON: {
                if (item == null) break;
                // The button type, value, title and JSON payload come from view tags set when the
                // button was bound.
                Log.e("ChatFragment", "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
                String type = (String) view.getTag(R.id.tag_key_1);
                String value1 = (String) view.getTag(R.id.tag_key_2);
                String title1 = (String) view.getTag(R.id.tag_key_3);
                String jsonString1 = (String) view.getTag(R.id.tag_key_4);
                if ("bot_account_link".equals(type)) {
                    if (presenter != null)
                        presenter.showProfileCard(item.getOriginalFeed());

                } else if ("bot_postback".equals(type)) {
                    if (presenter != null)
                        presenter.showRenameDialog(item.getOriginalFeed(), title1, value1, jsonString1, ApplicationDelegate.getInstance().getDomain());

                }
                break;
            }
            case JOIN_MEET: {
                if (item == null) {
                    Log.e("ChatFragment", "JOIN_MEET, feed is null");
                    break;
                }

                final Feed2 originalFeed = item.getOriginalFeed();
                if (originalFeed == null) {
                    Log.e("ChatFragment", "JOIN_MEET, originalFeed is null");
                    break;
                }

                final UserBinder meet = originalFeed.getMeet();

                // A user callback on the controller handles the meet instead of the built-in join
                // and call logic, and the return also skips hiding the keyboard.
                if (chatController != null && chatController.getUserCallback() != null) {
                    chatController.getUserCallback().onClick(null, new MeetInfo(meet));
                    return;
                }

                UserEntity userEntity = MyProfileInteractorImpl.getInstance().getPermissions();
                // With meet permission the meet is joined directly; otherwise a call is started or
                // joined.
                if (userEntity.hasMeetPermission()) {
                    joinMeet(meet, userEntity);
                } else {
                    CallStarter callStarter = new CallStarter(getContext(), meet);
                    callStarter.startOrJoinCall();
                }
                break;
            }
            case SIGN: {
                onSignOrFlowClick(item, false);
                break;
            }
            case FLOW: {
                onSignOrFlowClick(item, false);
                break;
            }
            case FLOW_SHOW_KEYBOARD: {
                onSignOrFlowClick(item, true);
                break;
            }
            case BEGINNING_EDIT: {
                onBeginningEdit((String) arg);
                break;
            }
            case SAVE_CONTACT: {
                VCard parcelableVCard = (VCard) view.getTag(R.id.tag_key_2);
                VCardExporter.shareVCard(getHostActivity(), parcelableVCard);
                break;
            }
            case ESIGN_ATTACHMENT: {
                openEsignAttachment(item.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TRANSACTION_ATTACHMENT: {
                handleReplyAction(item.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TODO_ATTACHMENT: {
                handleCommentAction(item.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case FLOW_BASE_OBJECT_PAGE: {
                openFeedItem(item.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case CONTAINER_LONG: {
                check2FAAndShowContextMenu(item, view);
                break;
            }
            case SHOW_CONTACT_DETAILS: {
                File2 binderFile = item.getOriginalFeed().getFile();
                if (binderFile != null) {
                    Bundle arguments = new Bundle();
                    BinderFileVO fileVO = new BinderFileVO();
                    fileVO.copyFrom(binderFile);
                    arguments.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
                    UIDeviceHelper.startStackActivity(getContext(), MXStackActivity.class, ContactFileDetailsFragment.class.getName(), arguments);
                }
                break;
            }
            case INITIATE_AUDIO_CALL: {
                BoardUserGroup chatUser = item.getOriginalFeed().getCreator();
                // Deactivated creators cannot be called; returning also leaves the keyboard as it
                // is.
                if (chatUser.isDeactivated()) {
                    return;
                }

                final BoardUserGroup session = item.getOriginalFeed().getMeet().getSession();
                if (chatController != null && chatController.getAttachmentCallback() != null) {
                    chatController.getAttachmentCallback().onClick(view, new ParcelableUser(session));
                } else {
                    // show call back warning
                    ((MEPClientDelegate) MEPClient.getClientDelegate()).clearPendingCall();
                    ((MEPClientDelegate) MEPClient.getClientDelegate()).resetCallState();
                    if (MepCoreManager.getInstance().getBoardManager().isCallBackEnabled()) {
                        showCallBackDialog(session);
                    }
                }


                break;
            }
            case WORKFLOW_STEP: {
                final Feed2 originalFeed = item.getOriginalFeed();
                final WorkflowStep workflowStep = originalFeed.getWorkflowStep();
                if (workflowStep.isTodo()) {
                    onWorkflowStepReady(originalFeed);
                    break;
                }
                EntityBase baseObject = workflowStep.getBaseObject();

                // Deleted steps do nothing.
                if (workflowStep.isDeleted()) break;

                // a step with status 0 or a mock base object opens the mock object
                if (workflowStep.getStatus() == 0 || baseObject.isMock()) {
                    Log.d("ChatFragment", "open mock object by feed baseObject = {}", baseObject);
                    // Type 60 opens task details, type 50 opens signature details, and custom
                    // action steps open transaction details; any other type does nothing here.
                    if (workflowStep.getType() == 60) {
                        openTodoDetails(workflowStep, (Task2) baseObject);
                    } else if (workflowStep.getType() == 50) {
                        openSignFlowDetails(workflowStep, (SignatureFile) baseObject);
                    } else if (BinderActionUtil.isCustomActionStep(workflowStep)) {
                        openTransactionDetails(workflowStep, (Transaction) baseObject);
                    }
                    break;
                }
                if (workflowStep.getType() == 60) {
                    onTodoClick(baseObject);
                } else {
                    onSignOrFlowClick(item, false);
                }
                break;
            }
            case PLAY_MEET_RECORDING: {
                final Feed2 originalFeed = item.getOriginalFeed();
                final String recordUrl = originalFeed.getSessionRecordingUrl();
                // The floating view is shown before opening the recording, and both the result and
                // the error path hide it again.
                ensureFloatView();
                final UserBinder meetBinder = originalFeed.getMeet();
                UIDeviceHelper.openMeetBoard(requireContext(), meetBinder != null ? meetBinder.getBoardId() : null, recordUrl, new ResultCallback2<Void>() {
                    @Override
                    public void onResult(Void info) {
                        hideFloatingView();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        hideFloatingView();
                    }
                });
                break;
            }
            case BEGINNING_EMAIL_TO_BINDER: {
                if (presenter != null)
                    presenter.scrollToBottom();
                break;
            }
            case BEGINNING_ADD_MEMBERS: {
                if (attachmentHandler != null) {
                    // Reads the binder from the fragment arguments under the "UserBinderVO" key.
                    UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                    attachmentHandler.addMembers(binderVO.toUserBinder().getBoardBinder());
                }
                break;
            }
            default:
                break;
        }

        UIDeviceHelper.hideKeyboardFromView(getHostActivity(), messageInput);
    }

    /**
     * Reports a read or progress update for one member, with the timestamp carried in the message
     * bundle. Null members, myself and the selected presenter state are skipped.
     */
    @Override
    public void updateProgress(final BoardUserGroup bug, long timestamp) {
        if (bug == null || bug.isMyself2() || presenter != null && presenter.isSelected()) {
            return;
        }

        List<BoardUserGroup> bugs = new ArrayList<BoardUserGroup>();
        bugs.add(bug);
        final Message msg = uiHandler.obtainMessage(1, 2, 0, bugs);
        final Bundle b = new Bundle();
        b.putLong("chat_feed_timestamp", timestamp);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }

    /**
     * Applies updates to existing feeds. Local feeds at progress stage 10 only move their progress
     * bar; any other feed forces a full reset and redraw.
     */
    @Override
    public void showItems(List<Feed2> items) {
        boolean needRefresh = false;
        Log.i("ChatFragment", "notifyItemsUpdated {}", items);
        if (chatAdapter2 == null) {
            return;
        }
        for (Feed2 it : items) {
            // A detail dialog that is still showing is dismissed when the server feed it shows,
            // matched by object id and item id, is updated.
            if (adapter != null && adapter.isAdded()) {
                Bundle b = adapter.getArguments();
                final String objectId = b.getString("objectId");
                final String itemId = b.getString("itemId");
                if (it.isServerFeed()) {
                    if (it.getObjectId().equals(objectId) && it.getId().equals(itemId)) {
                        adapter.dismiss();
                        adapter = null;
                    }
                }
            }
            if (!it.isServerFeed() && it.getProgressStage() == 10) {
                updateUploadProgress(it);
            } else {
                needRefresh = true;
            }
        }

        if (needRefresh) {
            chatAdapter2.resetDecoratedFeedType(items);
            if (chatAdapter2.hasOfflineAtLastUpdate) {
                chatAdapter2.removeHiddenFeeds();
            }
            chatAdapter2.notifyDataSetChanged();
        }
    }

    /**
     * Updates the progress bar in place, without a list refresh; rows that are off screen are left
     * alone.
     */
    public void updateUploadProgress(Feed2 it) {
        ProgressBar progressBar = null;
        if (messageList != null && chatAdapter2 != null) {
            int index = chatAdapter2.findPositionById(it.getId());
            int first = messageList.getFirstVisiblePosition();
            int last = messageList.getLastVisiblePosition();
            if (index >= first && index <= last) {
                // Child views are indexed from the first visible row, so position 12 with first
                // visible 10 is child 2.
                View visibleItem = messageList.getChildAt(index - first);
                ChatListViewAdapter.ViewHolder tag = (ChatListViewAdapter.ViewHolder) visibleItem.getTag(R.id.tag_key_2);
                if (tag != null) {
                    progressBar = tag.downloadBar;
                }
            }
        }
        // The bar's tag must wrap this very feed, because a recycled row may now show a different
        // item.
        if (progressBar != null && ((DecoratedFeed) progressBar.getTag()).getOriginalFeed() == it) {
            int progress = (int) it.getProgressPercent();
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        if (viewModel != null)
            viewModel.setObservableFlag(editable);
    }

    /**
     * Ignored while the presenter is loading; otherwise input is marked as sending before the
     * attachment menu opens.
     */
    @Override
    public void onInvite(View view) {
        if (presenter != null && presenter.isLoading()) {
            Log.i("ChatFragment", "onSendInvitation: notify callback");
            return;
        }
        if (chatInputHelper != null) {
            chatInputHelper.markSending();
        }

        if (presenter != null) {
            presenter.showAttachmentMenu(view);
        }
    }

    @Override
    public void showUsers(List<Bot> bots) {
        MemberListHelper.reloadBots2(attachmentListener, bots);
    }

    /**
     * Switches between the stop and send buttons by status. The send button shows only when not in
     * progress and the input has text.
     */
    @Override
    public void updateTypingStatus(String status) {
        boolean inProgress = status.equals("IN_PROGRESS");
        // while the status is IN_PROGRESS the placeholder feed is shown at the end of the list
        if (inProgress) {
            List<Feed2> feeds = chatAdapter2.getFeeds();
            // The placeholder is appended only when more than one feed exists and the last one was
            // not posted by a bot.
            if (feeds != null && feeds.size() > 1 && !feeds.get(feeds.size() - 1).getActor2().isBot()) {
                appendItems(Collections.singletonList(ChatFeedAdapter.IN_PROGRESS_FEED), true);
            }
        } else {
            // On any other status the placeholder feed is passed to showMore.
            showMore(Collections.singletonList(ChatFeedAdapter.IN_PROGRESS_FEED));
        }
        if (stopButton != null) {
            stopButton.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
        if (sendButton != null) {
            sendButton.setVisibility(!inProgress && !TextUtils.isEmpty(messageInput.getText().toString()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the last attached child is the bottom view, or when there is nothing to measure;
     * that means the list is scrolled to the end.
     */
    @Override
    public boolean isInputEnabled() {
        boolean isBottom = true;
        if (messageList != null && chatAdapter2 != null) {
            int childCount = messageList.getChildCount();
            if (childCount > 0) {
                View lastView = messageList.getChildAt(childCount - 1);
                isBottom = lastView == bottomView;
            }
        }
        return isBottom;
    }

    /**
     * Stores the action tags per board and updates the banner count; ACD binders are skipped.
     */
    @Override
    public void showTags(List<String> tags, boolean force) {
        UserBinder binder = this.binder;
        if (binder.isAcd()) return;

        StringBuffer curTags = new StringBuffer();
        for (String tag : tags) {
            // Each tag gets a trailing comma, so "a","b" is saved as "a,b,".
            curTags.append(tag + ",");
        }
        Boolean isHide = (Boolean) SharedPrefsUtil.get(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false);
        // When the bar was hidden, it is shown again only if tags were added, force is set, or
        // tags now exist where none were stored; otherwise the list is emptied so the count
        // becomes 0.
        if (isHide) {
            String oldActionTags = (String) SharedPrefsUtil.get(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            List oldTagList = Arrays.asList(oldActionTags.split(","));
            SharedPrefsUtil.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), curTags);

            if (tags.containsAll(oldTagList) && !tags.equals(oldTagList) || force || (!TextUtils.isEmpty(curTags) && TextUtils.isEmpty(oldActionTags))) {
                SharedPrefsUtil.put(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false);
            } else {
                tags.clear();
            }

        } else {

            SharedPrefsUtil.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), curTags);

        }

        if (actionBanner != null) {
            // Inbox binders always show zero actions.
            int actionsNum = binder.isInbox() ? 0 : tags.size();
            actionBanner.setActionItemsNum(actionsNum);
        }


    }

    @Override
    public void showEmptyMessage() {
        if (chatAdapter2 != null) {
            // presenter is dereferenced without a null check here, unlike in the other methods.
            if (presenter.isSelected()) {
                chatAdapter2.removeHiddenFeeds();
            }
            chatAdapter2.notifyDataSetChanged();
        }
    }
}
