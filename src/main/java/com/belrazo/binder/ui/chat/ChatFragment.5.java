package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import app.core2.ApplicationDelegate;
import app.mvp.MxPresenterFragment;
import app.action.AudioPlaybackManager;
import app.binder.MyProfileInteractorImpl;
import app.chat.ChatController;
import app.collab.MepCoreManager;
import app.esign.SignFlowDetailsFragment;
import app.feature.FeatureFlags;
import app.feed.ChatFeed;
import app.feed.model.DecoratedFeed;
import app.feed.model.PlaybackMode;
import app.image.ActivityTextFormatter;
import app.image.BinderActionUtil;
import app.image.BinderUtil;
import app.image.WorkflowUtil;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;
import app.model.WorkflowStep;
import app.parcel.ParcelUtils;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.talmelor.service.docusign.DocuSignUtil;
import todo2.TodoDetailsFragment;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Fragment for the chat UI. It displays a feed list (see {@link ChatListViewAdapter})
 * and a message input.
 */
public class ChatFragment extends MxPresenterFragment<ChatView> implements
        ChatUi,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener,
        ChatStatusBinder.ResendListener,
        AcdStatusController.AcdActions {
    private static final String TAG = "ChatFragment";

    // Input mode: to-do item, silent message or chat message
    private int listMode = LIST_MODE_CHAT;
    private static final int LIST_MODE_TODO = 0;
    private static final int LIST_MODE_CHAT = 2;
    private static final int LIST_MODE_MESSAGE = 1;
    private static final int CHAT_REFRESH_DELAY_TIME = 200; // 200 MS

    // Views
    private LinearLayout actionLayout;
    private TextView countText;
    private Button attachButton;
    private EmojiconAutoMentionedTextView messageInput;

    private ChatViewModel chatViewModel;
    private ListView messageList; // UI element containing a list of feeds
    private View footerView;

    private UserBinder binder; // Binder

    // Adapter
    private ChatFeedAdapter chatAdapter2;
    private Map<BoardUserGroup, Long> lastReadTimes = new HashMap<>();

    private AudioPlaybackManager attachmentHelper;
    private STTViewHelper sttHelper;
    private DecoratedFeed currentMessage;
    private boolean isRecording;
    private Feed2 editingFeed = null; // Editing feed.

    private View anchorView;

    private View contentView2;

    private int feedSequence = 0;

    private boolean hasPendingSend = false;
    private ChatController chatController;

    private boolean forceRefresh = false;

    /* Edit Page types*/
    private static enum PageType {
        NORMAL_PAGE, // Go to the page view
        COMMENT_PAGE, // Go to the page view and show all the comments
        ANNOTATE_PAGE, // Go to the page view and open the Annotate view
        RECORDING_PAGE, // Go to the page view and open the Record view
        EDIT_PAGE // Go to the page view and open the Edit view
    }

    /**
     * Check whether the feed code is one of the accepted codes (200, 201, 606).
     *
     * @param feed the feed
     * @return true if the feed code is accepted
     */
    private boolean isAcceptedStatus(DecoratedFeed feed) {
        int feedCode = feed.getFeedCode();
        return (feedCode == 200
                || feedCode == 201
                || feedCode == 606);
    }


    private boolean onMenuItemClick(DecoratedFeed feed, MenuItem item) {
        handleChatMenuItem(item, feed);
        return true;
    }

    /**
     * Unlisted action codes fall through the switch and do nothing.
     */
    private void openActionEditor(int action, Feed2 feed, boolean reOpen) {
        switch (action) {
            case 163:
            case 168:
                SignatureFile signatureFile = feed.getFeedOriginalSignatureFile();
                // A first open requires an unfinished file. A reopen requires one that is still in
                // progress. Any other state opens nothing.
                if (signatureFile != null && ((!reOpen && !signatureFile.isFinished()) || (
                        reOpen && signatureFile.isInProgress()))) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("esign_action_reopen", reOpen);
                    startActivity(
                            ESignActivity.createFullIntent(requireContext(),
                                    signatureFile.getObjectId(), signatureFile, null, null,
                                    4, true, extras));
                }
                break;
            case 162:
            case 166:
                Transaction transaction = feed.getTransaction();
                // A first open requires a transaction that is not completed. A reopen requires one
                // that reports it can be reopened.
                if (transaction != null
                        && ((!reOpen && !transaction.isCompleted()) || (
                        reOpen && transaction.isReopenable()))) {
                    startActivity(
                            NewActionActivity.createEditActionIntent(requireContext(),
                                    transaction.getObjectId(), transaction, reOpen,
                                    false, null));
                }
                break;
            case 151:
            case 167:
                Task2 task = feed.getTodo();
                // For to-dos, reopening is allowed only when the task is completed. A first open
                // is allowed only when it is not.
                if (task != null
                        && ((!reOpen && !task.isCompleted()) || (
                        reOpen && task.isCompleted()))) {
                    startActivity(
                            NewActionActivity.createEditTodoIntent(requireContext(),
                                    task.getObjectId(), task, reOpen));
                }
                break;
        }
    }


    /**
     * Set mute or unmute
     *
     * @param feed which need mute
     */
    private void toggleFlagged(final Feed2 feed) {
        // The new muted state is the inverse of the feed's favorite flag.
        if (presenter != null) {
            presenter.setMuted(feed, !feed.isFavorite());
        }
    }

    private boolean isAiAssistantFromTimeline() {
        // When the argument is absent, this defaults to true.
        return getArguments().getBoolean("extra_arg_ai_assistant_from_timeline",
                true);
    }

    private void resetSttView() {
        sttHelper.show();
    }

    /**
     * Open the profile of the feed's actor when the user taps the sender's avatar
     * of a feed item in the list view.
     */
    private void onAvatarClick(DecoratedFeed feed) {
        if (feed == null) { // Invalid parameter;
            return;
        }

        // When profile access is restricted, the tap does nothing, and no member checks run.
        if (MyProfileInteractorImpl.getInstance().getPermissions().isProfileAccessRestricted()) {
            return;
        }

        BoardUserGroup member = feed.getFeed().getActor2();
        // Deleted users, bots and teams never open a profile. Clients in a social meet and
        // internal users in an ACD binder are also excluded.
        if (member == null
                || member.isDeleted()
                || member.isBot()
                || member.isTeam()
                || (member.isClient() && BinderUtil.isSocialMeet(binder))
                || (member.isInternal() && binder.isAcd())) {
            Log.w(TAG, "openMemberProfile: invalid member!");
            return;
        }

        // The profile page feature flag is checked last, after the member has been validated.
        if (!FeatureFlags.getInstance().getBoolean(R.bool.enable_user_profile_page)) {
            return;
        }

        if (presenter != null) {
            presenter.canHandleItem(member);
        }
    }

    /**
     * Bind the matching item when it has the same actor as the given feed,
     * otherwise unlock the orientation unless recording.
     */
    private void onSenderClick(DecoratedFeed feed) {
        DecoratedFeed matching = chatAdapter2.findMatchingFeed(feed);
        // When no matching feed is found, or the actors differ, the orientation is unlocked. This
        // is skipped while recording, so the lock held during recording stays in place.
        if (matching == null || feed == null) {
            if (!isRecording) {
                AndroidUtils.lockOrientation(false, getActivity());
            }
        } else {
            Feed2 feed1 = matching.getFeed();
            Feed2 feed2 = feed.getFeed();
            // Matching actors are compared by id with TextUtils.equals, so two null ids count as
            // equal.
            if (TextUtils.equals(feed1.getActorId(), feed2.getActorId())) {
                bindAttachment(matching);
            } else {
                if (!isRecording) {
                    AndroidUtils.lockOrientation(false, getActivity());
                }
            }
        }
    }

    /**
     * Check whether voice input is enabled, no feed is being edited and the input is empty.
     *
     * @return true if so, false otherwise.
     */
    private boolean isInputEmpty() {
        // With voice input disabled, this always returns false, even when the input is empty.
        if (!isVoiceEnabled()) {
            return false;
        }
        if (editingFeed != null) {
            return false;
        }
        // A missing input view counts as empty.
        return messageInput == null || TextUtils.isEmpty(messageInput.getText());
    }

    /**
     * Invoke the {@link com.belrazo.binder.ui.action.ActionDetailsFragment} with the given action.
     *
     * @param step        : the given workflow step
     * @param transaction : the given action
     */
    private void openTransactionDetails(WorkflowStep step, Transaction transaction) {
        if (transaction == null) {
            return;
        }

        Bundle bundle = new Bundle();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(transaction);
        bundle.putParcelable("BinderTransactionVO", ParcelUtils.wrap(transactionVO));
        bundle.putString("binderId", transaction.getFolderName());
        bundle.putBoolean("show_toolbar", true);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        // The step position falls back to 0 when the board's workflow is empty.
        bundle.putInt("workflow_step_position",
                board.getWorkflow().isEmpty() ? 0 : WorkflowUtil.getStepIndex(board, transaction));

        UIDeviceHelper.startStackActivityWithTag(getActivity(), MXStackActivity.class,
                ActionDetailsFragment.class.getName(), bundle, "ActionDetailsFragment");
    }

    /**
     * Pause the audio playback and unlock the orientation
     */
    private void dismissPopup() {
        // The orientation is unlocked even when there is no playback helper.
        if (attachmentHelper != null) {
            attachmentHelper.pause();
        }
        AndroidUtils.lockOrientation(false, getActivity());

    }

    /**
     * Check if the dialog style is STYLE_DEFAULT.
     *
     * @return true if style is STYLE_DEFAULT.
     */
    private boolean isDefaultDialogStyle() {
        return ChatFeed.ChatStyle.STYLE_DEFAULT == getToolbarStyle();
    }

    private void focusInputAndShowKeyboard2() {
        messageInput.requestFocus();
        UIDeviceHelper.showKeyboard(messageInput.getContext(), messageInput);
    }

    /**
     * Invoke the pages view with the given sign file and step.
     *
     * @param step : the given workflow step.
     * @param file : the signatureFile.
     */
    private void openSignFlowDetails(WorkflowStep step, SignatureFile file) {
        Bundle bundle = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
        bundle.putString("binderId", binder.getBoardId());
        bundle.putString("workflow_binder_id", binder.getBoardId());
        bundle.putString("workflow_not_started_step_item_id", file.getId());
        bundle.putString("workflow_step_id", step.getId());
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        // The step position falls back to 0 when the board's workflow is empty.
        bundle.putInt("workflow_step_position",
                board.getWorkflow().isEmpty() ? 0 : WorkflowUtil.getStepIndex(board, file));
        List<BinderSigneeVO> signees = new ArrayList<>();
        // Every signee is copied into a value object so that the list can be parcelled into the
        // bundle.
        for (SigningTask task : file.getSignees()) {
            BinderSigneeVO vo = new BinderSigneeVO();
            vo.copyFrom(task);
            signees.add(vo);
        }
        bundle.putParcelable("workflow_esign_real_signees", ParcelUtils.wrap(signees));

        UIDeviceHelper.startStackActivityWithTag(getActivity(), MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), bundle, "SignFlowDetailsFragment");
    }

    private void updateMessageState(DecoratedFeed msg, PlaybackMode mode) {
        if (msg != null && msg.getAudioState() != null) {
            msg.getAudioState().setPlaybackMode(mode);
            if (chatAdapter2 != null) {
                chatAdapter2.notifyDataSetChanged();
            }
        }
    }

    private boolean hasPendingAction(Feed2 feed) {
        if (feed == null) {
            return false;
        }
        // For this feed type, the feed is pending if any of its non-null pages is pending. A null
        // page list counts as not pending.
        if (feed.getFeedType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages == null) {
                return false;
            }
            for (BinderPage page : pages) {
                if (page != null && page.isPending()) {
                    return true;
                }
            }
        } else if (feed.getFeedType() == 260) {
            // For this feed type, a valid comment with a positive sequence counts as pending.
            Feed comment = feed.getCommentFeed();
            if (comment.isValid() && comment.getSequence() > 0) {
                return true;
            }
        }

        return false;
    }

    private void scrollToBottom() {
        if (chatAdapter2 != null) {
            // On an empty adapter this selects position -1.
            messageList.setSelection(chatAdapter2.getCount() - 1);
        }
    }

    /**
     * Invoke the {@link todo2.TodoDetailsFragment} with the given to-do object.
     *
     * @param step : the given workflow step.
     * @param todo : the given to-do object
     */
    private void openTodoDetails(WorkflowStep step, Task2 todo) {
        Bundle bundle = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todo);
        bundle.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        // The step position falls back to 0 when the board's workflow is empty.
        bundle.putInt("workflow_step_position",
                board.getWorkflow().isEmpty() ? 0 : WorkflowUtil.getStepIndex(board, todo));

        UIDeviceHelper.startStackActivityWithTag(getActivity(), MXStackActivity.class,
                TodoDetailsFragment.class.getName(), bundle, "TodoDetailsFragment");
    }

    private void updateInputHint() {
        switch (listMode) {
            case LIST_MODE_TODO:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Add_a_To_Do_item_);
                    // draw todo icon ahead of the hint
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                    messageInput.setCompoundDrawablePadding(UIDeviceHelper.dpToPx(requireContext(), 4f));
                }
                break;
            case LIST_MODE_CHAT:
                if (messageInput != null) {
                    boolean hasChatInfo = presenter != null && presenter.getCurrentItem() != null;
                    boolean isAcd = hasChatInfo
                            && MyProfileInteractorImpl.getInstance().getPermissions().isAiAssistantEnabled();
                    // Team boards always get the AI assistant hint. Otherwise the "ask AI" hint
                    // needs both a current item and AI assistant permission.
                    messageInput.setHint(binder.isTeamBoard() ? R.string.Message_AI_assistant
                            : isAcd ? R.string.Send_message_or_ask_ai : R.string.Send_message);
                    // Chat mode clears any indicator icon and padding left over from to-do or
                    // silent mode.
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
            case LIST_MODE_MESSAGE:
                if (messageInput != null) {
                    // Silent mode sets the icon but not the padding, so the padding that is
                    // already in place is kept.
                    messageInput.setHint(R.string.Send_a_silent_message_);
                    // draw silence icon ahead of silent hint
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Invoke the following activities based on the different page types given .
     *
     * @param feed     the feed holding the board
     * @param pageType the page type to open
     * @param page     the page or file
     */
    private void openPage(Feed2 feed, PageType pageType, EntityBase page) {
        if (feed == null || pageType == null || page == null) {
            return;
        }
        // Only pages and files can be opened. Any other entity, or a feed without a board, returns
        // before the popup is dismissed.
        if (!(page instanceof BinderPage) && !(page instanceof File2)) {
            return;
        }
        Board board = feed.getBoard();
        if (board == null) {
            return;
        }
        // Playback is paused and the orientation is unlocked before leaving for the page view.
        dismissPopup();
        switch (pageType) {
            case NORMAL_PAGE:
                Navigator.navigateToPageView2(getActivity(), board, page);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToCommentAtPageViewNoBundle(getActivity(), board, null, page);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageViewWithFlag(getActivity(), board, page, false);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView2(getActivity(), board, page, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView2(getActivity(), board, page);
                break;
            default:
                break;
        }
    }

    private void dispatchToolbarClick(View v) {
        if (chatController != null && chatController.getClearCallback() != null) {
            chatController.getClearCallback().invoke(v, null);
        }
    }

    private void onSttIconClick(View v) {
        Log.d(TAG, "performSttIconClick: ");
        // Only the idle state starts speech-to-text, and only after the record-audio permission
        // check has passed. Every other state is logged and ignored.
        switch (chatViewModel.getSttState()) {
            case STT_IDLE:
                checkRecordAudioPermission(this::resetSttView);
                break;
            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
                break;
        }
    }

    /**
     * Invoke the corresponding dialog when click the positive button to delete the given to-do object.
     *
     * @param feed: the given feed
     * @param dialog: dialog
     * @param which: which button is clicked
     */
    private void onDeleteTodoConfirmed(Feed2 feed, final DialogInterface dialog, int which) {
        Task2 todo = feed.getTodo();
        // A missing or already deleted to-do is logged, and nothing happens.
        if (todo == null || todo.isDeleted()) {
            Log.w(TAG, "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
            return;
        }
        Transaction transaction = feed.getTransaction();
        // Transactions of this type are also passed to DocuSignUtil before the follow state is
        // changed.
        if (transaction != null && transaction.getType() == 75) {
            DocuSignUtil.handleTransaction(null, transaction);
        }
        presenter.setFollowState(feed,
                false
        );
    }

    private void onAddFileClick(View view) {
        // With no controller, no boolean callback, or the attach button already selected, edit
        // mode is toggled directly. Otherwise the controller's callback runs first, with a
        // TwoFactorCallback.
        if (chatController == null
                || chatController.getBooleanCallback() == null
                || attachButton.isSelected()) {
            Log.i(TAG, "ChatFragment add file 2FA: no 2FA required");
            toggleEditMode();
            refreshState();
        } else {
            chatController.getBooleanCallback().invoke(attachButton, new TwoFactorCallback(this));
        }
    }

    private void startRecording() {
        Log.d(TAG, "preStartRecording");
        VoiceRecorder.getInstance().createOutputFile();
        String audioFile = VoiceRecorder.getInstance().getFilePath();
        // A null path is only logged. The header update and the presenter call still go ahead with
        // the null path.
        if (audioFile == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }

        updateHeaderVisibility(true);
        if (presenter != null) {
            presenter.showErrorMessage(audioFile);
        }
    }

    /**
     * Set the new unread message line position or hide it.
     */
    private void updateUnreadIndicator2() {
        // The indicator is only updated while the presenter reports that editing is allowed. With
        // no presenter, the method carries on.
        if (presenter != null && !presenter.canEdit()) {
            return;
        }

        if (messageList == null || actionLayout == null || chatAdapter2 == null) {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
            return;
        }

        int linePos = chatAdapter2.findNewLinePosition();

        // The indicator is hidden when the new-messages line is already on screen, or when the
        // list is scrolled to its first row.
        if ((linePos >= messageList.getFirstVisiblePosition()
                && linePos <= messageList.getLastVisiblePosition())
                || messageList.getFirstVisiblePosition() == 0) {
            actionLayout.setVisibility(View.GONE);// close the unread indicator
            return;
        }

        // Even when the line is off screen, the indicator stays hidden if there is no positive
        // count or a send is pending.
        if (feedSequence <= 0 || hasPendingSend) {
            actionLayout.setVisibility(View.GONE);
            return;
        }

        actionLayout.setVisibility(View.VISIBLE);
        // The count serves both as the plural selector and as the formatted number. For 3 this
        // yields the plural form for 3 with "3" filled in.
        countText.setText(getResources().getQuantityString
                (R.plurals.x_new_messages, feedSequence, feedSequence));
        // The count is kept on the view's tag so that a later click handler can read it back.
        countText.setTag(feedSequence);
    }

    /**
     * Invoke the corresponding dialog when click the positive button to delete the given E-Sign file.
     *
     * @param feed: the given feed
     * @param signatureFile: the given E-Sign file
     * @param dialog: dialog
     * @param which: which button is clicked
     */
    private void onDeleteSignatureConfirmed(Feed2 feed, SignatureFile signatureFile, final DialogInterface dialog, int which) {
        SignatureFile file = feed.getFeedOriginalSignatureFile();
        // A missing or already deleted signature file is logged, and nothing happens.
        if (file == null || file.isDeleted()) {
            Log.d(TAG, "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
            return;
        }

        // A file that can no longer be deleted shows an alert with the feed's current action
        // status instead.
        if (!signatureFile.isDeletable()) {
            BinderActionUtil.showActionAlreadyFinishedAlert(requireContext(), ActivityTextFormatter.getActionStatus(feed));
            return;
        }

        presenter.openChat(feed
        );
    }

    private static boolean preventParentScroll(View v, MotionEvent event) {
        // The parent is asked not to intercept this touch stream, so the touched view gets to
        // scroll it. Returning false leaves the event for the view's own handling.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Insert a default mention at current cursor position.
     */
    private void insertMention(Feed2 feed) {
        if (messageInput == null || feed == null) {
            return;
        }

        // A feed whose sender name is empty produces no mention.
        if (TextUtils.isEmpty(ActivityTextFormatter.getSenderName(feed))) {
            return; // Invalid input
        }

        // Any edit in progress is cancelled before the mention is inserted. That keeps the mention
        // out of the text of the message being edited.
        cancelEdit(); // Cancel the editing

        // When the actor is inherited and shared inside an inbox binder, the mention uses the
        // current user's display name instead of the sender's name.
        boolean shared = feed.getActor2() != null && binder.isInbox() && feed.getActor2().isInheritedAndShared();
        String atName = String.format("@%s", shared ?
                MepCoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName() :
                ActivityTextFormatter.getSenderName(feed).trim());

        int index = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added only when the cursor is not at the very start. That way a
        // mention at position 0 does not begin with a blank.
        String mention = index > 0 ? String.format(" %s ", atName) : String.format("%s ", atName);
        editable.insert(index, mention);

        // Move the cursor to the end of the text
        if (!TextUtils.isEmpty(editable)) {
            // The cursor goes to the end of the whole text, not to the end of the inserted
            // mention.
            Selection.setSelection(editable, editable.length());
        }

        // Focus and the keyboard are requested after a 200 ms delay instead of immediately.
        messageInput.postDelayed(this::focusInputAndShowKeyboard2, CHAT_REFRESH_DELAY_TIME);
    }

    private void uploadRecording2() {
        String audioFile = VoiceRecorder.getInstance().getFilePath();
        if (TextUtils.isEmpty(audioFile)) {
            return;
        }

        if (currentMessage == null || getActivity() == null) {
            return;
        }

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        long mmsec = 0;
        // The descriptor is read while the stream is open. try-with-resources closes the stream
        // after the metadata has been extracted, whether or not extraction succeeds.
        try (FileInputStream inp = new FileInputStream(audioFile)) {
            FileDescriptor fd = inp.getFD();
            retr.setDataSource(fd);
            String durationStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(durationStr)) {
                mmsec = Long.parseLong(durationStr);
            }
        } catch (Throwable e) {
            Log.e(TAG, "uploadRecording()", e);
            return;
        } finally {
            // The retriever is released on every path, including the early return from the catch
            // block.
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    retr.release();
                } else {
                    retr.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Milliseconds are turned into seconds before the threshold check, so 800 ms gives 0.8,
        // which is too short to send, while 801 ms gives 0.801, which is sent. A recording whose
        // duration metadata is missing stays at 0 and also counts as too short.
        double feedDuration = mmsec / 1000.0d;
        // Only a recording longer than 0.8 s reaches the presenter and returns the message to
        // normal playback mode. Shorter ones go to cancelPendingRefresh instead.
        if (feedDuration > 0.8) {
            if (presenter != null) {
                presenter.showReminder(currentMessage.getFeed(), audioFile, mmsec,
                        getActivity().getString(com.belrazo.mepsdk.R.string.Audio));
            }
            updateMessageState(currentMessage, PlaybackMode.NORMAL);
        } else {
            cancelPendingRefresh();
        }
    }

    /**
     * Invoke the corresponding dialog when click the positive button to delete the given transaction.
     *
     * @param feed        the given feed
     * @param transaction the given transaction
     * @param dialog      dialog
     * @param which       which button is clicked
     */
    private void onDeleteTransactionConfirmed(Feed2 feed, Transaction transaction, final DialogInterface dialog, int which) {
        Transaction action = feed.getTransaction();
        // A missing or already deleted transaction is logged, and nothing happens.
        if (action == null || action.isDeleted()) {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
            return;
        }

        // A transaction that can no longer be deleted shows an alert with the feed's current
        // action status instead.
        if (!transaction.isDeletable()) {
            BinderActionUtil.showActionAlreadyFinishedAlert(requireContext(), ActivityTextFormatter.getActionStatus(feed));
            return;
        }

        presenter.showUnfollowDialog(feed
        );
    }

    private boolean showKeyboardOnLongClick(View v) {
        UIDeviceHelper.showKeyboard(messageInput.getContext(), messageInput);
        // Returning false lets the normal long-click handling continue after the keyboard is
        // shown.
        return false;
    }

    private void clearInputFocus() {
        messageInput.clearFocus();
        UIDeviceHelper.hideKeyboardFromView(getActivity(), messageInput);
    }

    private void onActionTagClick(Transaction action, String tag, View widget) {
        // Only the reminder date picker tag is handled, and it uses a zero time value. Other tags
        // are ignored.
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.showAttachmentAt(action, 0L);
            }
        }
    }

    private void resetTodoIfEmpty() {
        if (listMode == LIST_MODE_TODO) {
            // The mode is reset only while in to-do mode and the input is empty.
            String todoText = messageInput.getText().toString();
            if (TextUtils.isEmpty(todoText)) {
                resetListMode();
            }
        }
    }
}
