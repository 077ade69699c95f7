package com.belrazo.binder.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.action.NewActionActivity;
import app.mvp.ListAdapterBase;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import ai.assistant.AIAssistantJson;
import browser.BrowserLauncher;
import bus.AppEventBus;
import app.util2.CollectionUtils;
import config.FeatureFlags;
import app.chat.ChatController;
import app.collab.MepCoreManager;
import app.events2.Payload;
import feed.ChatFeed;
import app.feed.model.DecoratedFeed;
import app.image.ActivityTextFormatter;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.FileUtils;
import app.image.PageHelper;
import app.image.ToastUtil;
import meet.MeetLinkBuilder;
import app.mention.MentionListAdapter;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.TodoEntity;
import app.model.Transaction;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import todo.ReminderPicker;
import app.prinorio.CopyBinderFragment;
import app.core.ParcelableUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment showing the chat feeds of a binder.
 */
public class ChatFragment extends MxPresenterFragment<ChatView>
        implements ChatView2,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener,
        ChatFeed.Callback,
        ChatStatusBinder.ResendListener,
        AcdStatusController.AcdActions {

    private Button attachButton;
    private TextView emptyText;
    private MaterialButton recordButton;
    private Button attachButton2;
    private LinearLayout actionContainer;
    private ChatController chatController;
    private Button cancelButton2;
    private EmojiconAutoMentionedTextView messageInput;
    private MentionListAdapter mentionAdapter;
    private View attachmentPanel;
    private ListView messageList;
    private ChatFeed audioHelper;
    private TextView countText;
    private Handler uiHandler;
    private ChatStatusBinder chatInputHelper;
    private ChatInputController inputController;
    private View bannerView;
    private View footerView;
    private AcdStatusController acdBanner;
    private ListAdapterBase adapter;
    private UserBinder binder;
    private boolean isLoadPending;
    private LinearLayout inboxWarnLayout;
    private TextView inboxTitleText;
    private TextView inboxContentText;
    private View emptyHeaderView;
    private ContextThemeWrapper themeWrapper;
    private DecoratedFeed currentFeed;
    private boolean isRecording;
    private TextView statusText;
    private LinearLayout actionLayout;
    private TextView elapsedText;
    private LinearLayout quickActionBar;
    private RelativeLayout inputBar;
    private Button cancelButton;
    private View emptyView;
    private View contentView;
    private boolean isSending;
    private View dividerView;
    private MXBinderArchiveBanner archiveBanner;
    private MXCommonBanner commonBanner;
    private ConstraintLayout aiEmptyLayout;

    private Map<BoardUserGroup, Long> lastReadTimes = new HashMap<>();

    DecoratedFeed pendingFeed = null;

    File2 pendingAttachment = null;

    BinderPage pendingPage = null;

    private Feed2 editingItem = null;

    private int[] locationOnScreen = new int[2];

    private int scrollOffset = 0;

    private boolean actionVisible = true;

    private boolean hasPendingSend = false;

    private final g.c_2<Intent> activityLauncher;

    private boolean cancelled;

    private Feed2 selectedFeed;

    private boolean isPaused;

    private int lastPosition;

    private Handler delayHandler;

    /**
     * Dispatches a chat item's context-menu choice by menu item id. Each case acts on the wrapped
     * feed and its attached object (comment, to-do, transaction, signature, meet, pages or files).
     * A null wrapper is logged and ignored. Several cases call methods on the unwrapped feed
     * without a null check, so those ids assume the wrapper carries a feed.
     */
    private void handleChatMenuItem(MenuItem item, DecoratedFeed feedWrapper) {
        if (feedWrapper == null) {
            Log.w("ChatFragment", "chatMenuHandler: invalid feed!");
            return;
        }

        Feed2 feed = feedWrapper.getFeed();
        int itemId = item.getItemId();

        // Ids with no case here (for example 109, 120, 129, 131, 133, 137, 145, 153) fall to the
        // default branch and do nothing.
        switch (itemId) {
            case 100: {
                // Type 6 toasts the text from getItemId. Every other type toasts the alternate
                // name built from the target folder.
                if (feedWrapper.getType() == 6) {
                    String itemText = ActivityTextFormatter.getItemId(feed);
                    ToastUtil.showToast(getHostActivity(), itemText);
                } else {
                    String targetPath = FileUtils.getAlternateName(ActivityTextFormatter.getTargetFolder(feed));
                    ToastUtil.showToast(getHostActivity(), targetPath);
                }
                break;
            }
            case 101:
                // When the delete-message flag is on, a delete dialog always wins. Otherwise a
                // feed with items gets the item dialog, and one without items is unfollowed
                // through the presenter, if there is one.
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                } else if (ActivityTextFormatter.getItemCount(feed) > 0) {
                    showDeleteItemDialog(feed);
                } else if (presenter != null) {
                    presenter.setFollowState(feed, false);
                }
                break;
            case 102:
                onSignOrFlowClick(feedWrapper, true);
                break;
            case 103: {
                Feed comment = feed.getBoardComment();
                if (comment == null) {
                    break;
                }
                // Rich text is forwarded when present, otherwise the plain text. The format extra
                // is added only for format 30, so the receiver can tell rich text apart.
                String text = !TextUtils.isEmpty(comment.getRichText()) ? comment.getRichText() : comment.getText();
                int format = comment.getFormat();
                Bundle args = new Bundle();
                args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                args.putBoolean("show_current_binder", false);
                args.putString("data", text);
                // The URL preview is forwarded only when the current account's org config enables
                // previews.
                if (MepCoreManager.getInstance().getCurrentAccount().getOrgConfig().isUrlPreviewEnabled()) {
                    args.putString("url_preview", comment.getUrlPreview());
                }
                if (format == 30) { // rich text format
                    args.putInt("extra_arg_rich_text_format", format);
                }
                args.putInt("action_id", 114);
                args.putString("old_custom_info", comment.getCustomInfo());
                UIDeviceHelper.startFragment(getHostActivity(), Navigator.getActivityClass(8),
                        CopyBinderFragment.class.getName(), args, "forward_binder_fragment");
                break;
            }
            case 104: // fall through
            case 139:
                startActivity(NewActionActivity.createIntent(requireContext(), binder.getBinderId(), 79, feed));
                break;
            case 105:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.setFollowState(feed, false);
                }
                // Once the feed is unfollowed, an open popup is dismissed only if audioHelper
                // reports it belongs to this same feed wrapper.
                if (audioHelper != null && audioHelper.isCurrent(feedWrapper)) {
                    dismissPopup();
                }
                break;
            case 106: {
                if (feed == null) {
                    break;
                }
                TodoEntity todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                String todoName = todo.getName();
                ToastUtil.showToast(getHostActivity(), todoName);
                break;
            }
            case 107: {
                if (feed == null) {
                    break;
                }
                Task2 task = feed.getTodo();
                if (task == null) {
                    break;
                }
                showForwardBinderPicker(task);
                break;
            }
            case 108: {
                Task2 task = feed.getTodo();
                if (task != null && !task.isDeleted()) {
                    BinderActionUtil.showDeleteConfirmDialog(requireContext(), task.getName(),
                            (dialog, which) -> onDeleteTodoConfirmed(feed, dialog, which));
                } else {
                    Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                }
                break;
            }
            case 110:
                if (feed == null) {
                    break;
                }
                openFeedDetails(feed);
                break;
            case 111:
                showFeedDraft(feedWrapper, feed.getBoardComment());
                break;
            case 112:
                if (presenter != null) {
                    presenter.updateTargetState(feed.getTarget(), true);
                }
                break;
            case 113:
                // Type 8 is a meet. Action type 804 opens the item editor with the session
                // recording sequence. Any other meet opens a meeting link in the browser, and only
                // when the built URL is non-empty. Non-meet feeds open either the resource or the
                // file.
                if (feedWrapper.getType() == 8) {
                    UserBinder meet = feed.getMeet();
                    if (feedWrapper.getFeed().getActionType() == 804) {
                        presenter.showItemEditor(feedWrapper.getFeed(), meet, feed.getSessionRecordingSequence());
                    } else if (meet != null) {
                        boolean internalUser = MepCoreManager.getInstance().getCurrentAccount().getUser().isInternalUser();
                        String url = MeetLinkBuilder.build(meet.getMeetId(), internalUser);
                        if (!TextUtils.isEmpty(url)) {
                            BrowserLauncher.open(url);
                        }
                    }
                } else if (feedWrapper.isResource()) {
                    forwardToPresenter(feed, feed.getResource());
                } else {
                    openFileView(feed.getFile());
                }
                break;
            case 114:
                // The feed is kept as the pending edit target, and any pending attachment or page
                // from an earlier choice is cleared so the dialog acts only on this feed.
                pendingFeed = feedWrapper;
                pendingAttachment = null;
                pendingPage = null;
                showEditChoiceDialog();
                break;
            case 115:
                PageHelper.copyLocation(feed.getFirstPage());
                break;
            case 116:
                if (presenter != null) {
                    presenter.updateTargetState(feed.getTarget(), false);
                }
                break;
            case 117: {
                List<File2> filesToMove = new ArrayList<>();
                List<BinderPage> pages = feed.getPages();

                // With no pages, the move list holds either the resource's file or every file of
                // the feed. With pages, only the first page's file is moved, while the full page
                // list is still passed on.
                if (CollectionUtils.isEmpty(pages)) {
                    Resource resource = feed.getResource();
                    if (resource != null) {
                        filesToMove.add(resource.getFile());
                    } else {
                        filesToMove.addAll(feed.getFiles());
                    }
                } else {
                    filesToMove.add(pages.get(0).getFile());
                }

                openSelectFolder(feed, filesToMove, pages);
                break;
            }
            case 118: {
                UserBinder meet = feed.getMeet();
                // External meets get their own dialog. A meet counts as single only when it is not
                // recurring and has no recurrence rule; only then is it forwarded directly with
                // 10, and everything else asks how to edit the series. The meet is assumed
                // non-null.
                if (meet.isExternalMeet()) {
                    showExternalMeetingDialog(feed);
                } else if (!meet.isRecurring() && TextUtils.isEmpty(meet.getRecurrenceRule())) {
                    forwardFeed(feed, 10);
                } else {
                    showEditRecurringDialog(feed);
                }
                break;
            }
            case 119:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteCommentDialog(feed, "delete_chat_reply_dlg");
                } else if (feed != null && presenter != null) {
                    presenter.deleteChatReply(feed);
                }
                break;
            case 121:
                showFeedDraft(feedWrapper, ActivityTextFormatter.getTargetFolder(feed));
                break;
            case 122:
                showFeedDraft(feedWrapper, feed.getTodoComment());
                break;
            case 123:
                showFeedDraft(feedWrapper, feed.getPageComment());
                break;
            case 124:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteCommentDialog(feed, "delete_page_reply_dlg");
                } else if (feed != null && presenter != null) {
                    presenter.deletePageReply(feed);
                }
                break;
            case 125:
                showFeedDraft(feedWrapper, feed.getSignComment());
                break;
            case 126:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteCommentDialog(feed, "delete_todo_reply_dlg");
                } else if (feed != null && presenter != null) {
                    presenter.deleteTodoReply(feed);
                }
                break;
            case 127:
                showDeleteFileDialog(feed, "delete_todo_attachment_dlg");
                break;
            case 128:
                copyResources(feed, feed.getTodoAttachments());
                break;
            case 130:
                updateFromDocument(feed.getTodoAttachments());
                break;
            case 132:
                openFirstResource(feed.getTodoAttachments());
                break;
            case 134:
                showDeleteFeedDialog(feed);
                break;
            case 135: {
                SignatureFile signature = feed.getSignature();
                if (signature != null && !signature.isDeleted()) {
                    if (!signature.canDelete()) {
                        BinderActionUtil.showNotAllowedDialog(requireContext(), ActivityTextFormatter.getDisplayTitle(feed));
                    } else {
                        BinderActionUtil.showDeleteConfirmDialog(requireContext(), signature.getTitle(),
                                (dialog, which) -> onDeleteSignatureConfirmed(feed, signature, dialog, which));
                    }
                } else {
                    Log.d("ChatFragment", "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                }
                break;
            }
            case 136:
                showDeleteFileDialog(feed, "delete_pages_dlg");
                break;
            case 138:
                onTodoClick(feed.getTodo());
                break;
            case 140: {
                List<BinderPage> pages = feed.getPages();
                File2 file;

                // With no pages, the file comes from the resource if there is one, otherwise from
                // the first entry of getFiles(). If that list is also empty, get(0) throws.
                if (CollectionUtils.isEmpty(pages)) {
                    Resource resource = feed.getResource();
                    file = (resource != null) ? resource.getFile() : (File2) feed.getFiles().get(0);
                } else {
                    file = pages.get(0).getFile();
                }

                openMoveFiles(file);
                break;
            }
            case 141: {
                if (feed == null) {
                    break;
                }
                // The action layout is hidden and a pending send is recorded before the resend
                // starts. hasPendingSend is set only when the layout exists.
                if (this.actionLayout != null) {
                    this.actionLayout.setVisibility(View.GONE);
                    this.hasPendingSend = true;
                }
                if (presenter != null) {
                    presenter.resendInvitation(feed);
                }
                break;
            }
            case 142: {
                if (feed != null) {
                    BinderPage page = feed.getFirstPage();
                    if (page != null) {
                        Log.d("ChatFragment", "MENU_ID_EDITABLE_BY: open editable by page");
                        startActivity(EditableByActivity.createIntent(getContext(), page));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_EDITABLE_BY: invalid page!");
                    }
                }
                break;
            }
            case 143: {
                // Feeds of any type not listed below reach the presenter with an empty type, an
                // empty id and summaryEmpty left true.
                String type = "";
                boolean summaryEmpty = true;
                String id;
                int feedType = feedWrapper.getType();
                // Type 1 takes its summary and id from the board comment; the listed file-like
                // types take them from the file, 10 from the to-do, 25 and 27 from the
                // transaction, and 19 from the signature. The matching sub-object is dereferenced
                // without a null check.
                if (feedType == 1) {
                    summaryEmpty = TextUtils.isEmpty(feed.getBoardComment().getSummary());
                    id = feed.getBoardComment().getId();
                    type = "comment";
                } else if (feedType == 7 || feedType == 4 || feedType == 9
                        || feedType == 6 || feedType == 11 || feedType == 24) {
                    summaryEmpty = TextUtils.isEmpty(feed.getFile().getSummary());
                    id = feed.getFile().getId();
                    type = "file";
                } else if (feedType == 10) {
                    summaryEmpty = TextUtils.isEmpty(feed.getTodo().getSummary());
                    id = feed.getTodo().getId();
                    type = "todo";
                } else if (feedType == 25 || feedType == 27) {
                    summaryEmpty = TextUtils.isEmpty(feed.getTransaction().getSummary());
                    id = feed.getTransaction().getId();
                    type = "transaction";
                } else if (feedType == 19) {
                    summaryEmpty = TextUtils.isEmpty(feed.getSignature().getSummary());
                    id = feed.getSignature().getId();
                    type = "signature";
                } else {
                    id = "";
                }

                presenter.showMessage(type, id, summaryEmpty);
                break;
            }
            case 144:
                presenter.showAttachment(feed.getBoardComment());
                break;
            case 146: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isDeleted()) {
                    if (!transaction.canDelete()) {
                        BinderActionUtil.showNotAllowedDialog(requireContext(), ActivityTextFormatter.getDisplayTitle(feed));
                    } else {
                        BinderActionUtil.showDeleteConfirmDialog(requireContext(), transaction.getTitle(),
                                (dialog, which) -> onDeleteTransactionConfirmed(feed, transaction, dialog, which));
                    }
                } else {
                    Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TRANSACTION_DELETE, invalid transaction object!");
                }
                break;
            }
            case 147: // fall through
            case 148: // fall through
            case 149: // fall through
            case 150:
                // Ids 147 and 149 open the new-action screen with action type 10, and ids 148 and
                // 150 open it with type 20. Both use the current binder's id, so binder must be
                // set.
                if (itemId != 147 && itemId != 149) {
                    startActivity(NewActionActivity.createIntent(requireContext(), binder.getBinderId(), 20, feed));
                } else {
                    startActivity(NewActionActivity.createIntent(requireContext(), binder.getBinderId(), 10, feed));
                }
                break;
            case 151:
                if (feed != null && feed.getTodo() != null) {
                    editFeedItem(151, feed);
                }
                break;
            case 152: {
                if (feed == null) {
                    break;
                }
                Task2 task = feed.getTodo();
                // No reminder picker is shown for a missing or already completed to-do.
                if (task == null || task.isCompleted()) {
                    break;
                }
                ReminderPicker.show(getContext(), this, task.getReminderTime(), "REMIND_DATE_PICKER",
                        (tag, view) -> onTodoRemindClick(task, tag, view),
                        time -> onTodoRemindTimeSet(task, time));
                break;
            }
            case 154:
                copyResources(feed, feed.getSignAttachments());
                break;
            case 155:
                updateFromDocument(feed.getSignAttachments());
                break;
            case 156:
                openFirstResource(feed.getSignAttachments());
                break;
            case 157:
                showDeleteFileDialog(feed, "delete_esign_attachment_dlg");
                break;
            case 158:
                copyResources(feed, feed.getActionAttachments());
                break;
            case 159:
                updateFromDocument(feed.getActionAttachments());
                break;
            case 160:
                openFirstResource(feed.getActionAttachments());
                break;
            case 161:
                showDeleteFileDialog(feed, "delete_action_attachment_dlg");
                break;
            case 162: {
                Transaction transaction = feed.getTransaction();
                // Editing is offered only when the transaction exists and is not edit-locked. The
                // signature case below applies the same rule.
                if (transaction != null && !transaction.isEditLocked()) {
                    editFeedItem(162, feed);
                }
                break;
            }
            case 163: {
                SignatureFile signature = feed.getSignature();
                if (signature != null && !signature.isEditLocked()) {
                    editFeedItem(163, feed);
                }
                break;
            }
            case 164: {
                if (feed != null) {
                    BinderPage page = feed.getFirstPage();
                    if (page != null) {
                        startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), page));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                    }
                }
                break;
            }
            case 165: {
                if (feed == null) {
                    break;
                }
                Transaction transaction = feed.getTransaction();
                // No reminder picker is shown for a missing transaction or one whose status is 30.
                if (transaction == null || transaction.getStatus() == 30) {
                    break;
                }
                ReminderPicker.show(getContext(), this, transaction.getReminderTime(), "REMIND_DATE_PICKER",
                        (tag, view) -> onTransactionRemindClick(transaction, tag, view),
                        time -> onTransactionRemindTimeSet(transaction, time));
                break;
            }
            case 166: {
                Transaction transaction = feed.getTransaction();
                // Reopening is offered only when the object reports it can be reopened. For
                // to-dos, the rule is that the to-do is completed.
                if (transaction != null && transaction.canReopen()) {
                    showReopenDialog(166, feed);
                }
                break;
            }
            case 167: {
                if (feed == null) {
                    break;
                }
                TodoEntity todo = feed.getTodo();
                if (todo != null && todo.isCompleted()) {
                    showReopenDialog(167, feed);
                }
                break;
            }
            case 168: {
                SignatureFile signature = feed.getSignature();
                if (signature != null && signature.canReopen()) {
                    showReopenDialog(168, feed);
                }
                break;
            }
            case 169:
                // The feed is stored before the launch, so the activity result can be matched back
                // to the item being edited.
                editingItem = feed;
                activityLauncher.a(null);
                break;
            case 170: {
                String text = FileUtils.getAlternateName(ActivityTextFormatter.getTargetFolder(feed));
                AndroidUtils.openAssistant(requireContext(), AIAssistantJson.build(binder), text,
                        BinderUtil.getDisplayName(binder));
                break;
            }
            case 171: {
                if (binder != null && binder.isAssistant()) {
                    String text = FileUtils.getAlternateName(ActivityTextFormatter.getTargetFolder(feed));
                    // Trailing whitespace is stripped before the query is posted with event 248.
                    // The activity then finishes. This happens only inside an assistant binder;
                    // otherwise the choice does nothing.
                    String query = !TextUtils.isEmpty(text) ? text.replaceAll("\\s+$", "") : text;
                    AppEventBus.getInstance().post(new Payload(query, 248));
                    requireActivity().finish();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the row 50 pixels below the top of the list instead of flush against it.
     */
    private void scrollToPosition(int position) {
        messageList.setSelectionFromTop(position, 50);
    }

    /**
     * A long press on an avatar is ignored while recording, for restricted binders, and for a null
     * wrapper. When the controller supplies a user action listener, the creator is handed to it.
     * Otherwise the creator is mentioned (never yourself), and the quick actions are shown.
     */
    private void onAvatarLongClick(DecoratedFeed feedWrapper, View view) {
        if (feedWrapper == null || isRecording || BinderUtil.isRestricted(binder)) {
            return;
        }
        if (chatController != null && chatController.getUserActionListener() != null) {
            BoardUserGroup member = feedWrapper.getFeed().getCreator();
            chatController.getUserActionListener().onUserClick(view, new ParcelableUser(member));
        } else {
            if (!feedWrapper.isMyFeed()) {
                insertMention(feedWrapper.getFeed());
            }
            quickActionBar.setVisibility(View.VISIBLE);
            // The record panel is shown only outside the default dialog style and when voice
            // recording is allowed. The second cancel button stays INVISIBLE rather than GONE, so
            // the layout keeps its space.
            if (!isDefaultDialogStyle() && canRecordVoice()) {
                attachmentPanel.setVisibility(View.VISIBLE);
                cancelButton2.setVisibility(View.INVISIBLE);
                recordButton.setIconResource(R.drawable.chat_action_record);
            }
        }
    }

    /**
     * Posts event 215 on the app bus; whatever subscribes to it handles the banner action.
     */
    private void onActionBannerClick() {
        Payload payload = new Payload(215);
        AppEventBus.getInstance().post(payload);
    }

    /**
     * Returns true only when the action panel was open with the attach button selected. It closes
     * the panel by simulating a click, so the button's own toggle logic runs.
     */
    public boolean collapseActionPanel() {
        if (actionContainer != null && actionContainer.getVisibility() == View.VISIBLE && attachButton != null && attachButton.isSelected()) {
            attachButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * The flag is stored for later use. Attach visibility is still decided by whether the input is
     * empty, not by the argument.
     */
    public void setActionButtonVisible(boolean visible) {
        actionVisible = visible;
        if (attachButton != null) {
            attachButton.setVisibility(isInputEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
