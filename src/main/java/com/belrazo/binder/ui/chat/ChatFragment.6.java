package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.CancelableDialog;
import com.belrazo.binder.ui.common.ConfigPrefs;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.addfile.FileImportFragment;
import app.core2.ApplicationDelegate;
import feature.FeatureFlags;
import app.feed.model.DecoratedFeed;
import input.InputPanelController;
import app.workspace.MagicLinkUtils;
import media.AudioPlayer;
import app.mention.MentionListAdapter;
import model.BinderFeed;
import model.BinderMember;
import model.BinderTask;
import model.BoardComment;
import app.model.BoardUserGroup;
import model.FeedAttachment;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import app.collab.MepCoreManager;
import theme.ThemeConfig;
import app.image.BinderUtil;
import app.image.ErrorHandler;
import app.image.FragmentUtil;
import app.image.MemberListHelper;
import app.image.SharedPrefsUtil;
import app.image.UrlPreviewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen fragment. It drives the message list, the text and voice input bar, and the attach
 * buttons, and it hands user actions to ChatPresenter.
 */
public class ChatFragment extends MxPresenterFragment<ChatPresenter> implements ChatView,
        View.OnClickListener, View.OnFocusChangeListener, ChatItemBinder.ChatItemListener,
        View.OnTouchListener, AudioPlayer.PlaybackListener, ChatActionPopup.OnActionListener,
        AcdStatusController.AcdActions {
    private Button attachButton;
    private MentionListAdapter mentionAdapter;
    private MaterialButton recordButton;
    private InputPanelController inputPanelController;
    private EmojiconAutoMentionedTextView messageInput;
    private FileImportFragment buttonsFragment;
    private ListView messageList;
    private ViewGroup inputContainer;
    private Button actionButton;
    private Button submitButton;
    private UrlPreviewUtil.LinkPreview lastUrlInfo;
    private ChatActionPopup actionPopup;
    private ChatViewModel chatViewModel;
    private View recordView;
    private View emptyHeaderView;
    private UserBinder binder;
    private ChatListViewAdapter chatAdapter;
    private DecoratedFeed currentMessage;
    private boolean historyLoaded;
    private TextView titleView;
    private ImageView iconView;
    private RelativeLayout inputBar;
    private LinearLayout inputBox;
    private Button sendButton;
    private ImageView recordIndicator;
    private RelativeLayout toolsLayout;
    private ChatFeedAdapter feedAdapter;
    private TextView elapsedText;
    private View emptyView;
    private View replyView;
    private View editView;
    private View quoteView;
    private View bannerView;
    private ConstraintLayout inputRootLayout;
    /**
     * Input mode after each send. sendInputText resets it to 2. Mode 0 sends plain text without
     * link previews. Modes 1 and 2 add link JSON and run the before/after send hooks. Any other
     * value sends nothing but still clears the input.
     */
    private int inputMode = 2;
    private Map<BoardUserGroup, Long> lastReadTimes = new HashMap<>();
    /**
     * Time of the last typing notification in milliseconds. A value of 0 lets the next keystroke
     * notify at once, and sendInputText sets it back to 0 after a send.
     */
    private long lastTimestamp = 0L;
    DecoratedFeed pendingFeed = null;
    private BinderFeed editingFeed = null;
    private boolean mentionRequested = false;
    private float dragStartX = 0.0F;
    private float containerX = 0.0F;
    private boolean headerAdded = false;
    private final ActivityResultLauncher<Intent> activityLauncher;
    private boolean keyboardShown;
    private boolean isVoiceMode;
    private Handler delayHandler;

    /**
     * Loads a draft stored under "C_<controller key>" into the input and then deletes it, so each
     * draft is restored at most once. The key is removed even when the input is missing or the
     * draft is empty.
     */
    private void restoreDraft() {
        String key = getControllerKey();
        if (!TextUtils.isEmpty(key)) {
            String draftKey = String.format("C_%s", key);
            String draft = ConfigPrefs.getString(draftKey, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                Editable text = messageInput.getText();
                // Replaces the whole Editable in place rather than calling setText, so the field's
                // listeners see an ordinary text change.
                text.replace(0, text.length(), draft);
            }
            ConfigPrefs.remove(draftKey);
        }
    }

    private void openAttachment(FeedAttachment attachment, long delay) {
        if (presenter != null) {
            presenter.showAttachmentAt(attachment, delay);
        }
    }

    private void onControlsChanged() {
        refreshControls();
    }

    /**
     * Stores the current input as a draft under the same "C_<key>" format that restoreDraft reads.
     * Nothing is saved while a message is being edited, so edit text never comes back as a new
     * draft. An empty input leaves any earlier draft as it is.
     */
    private void saveDraft() {
        String key = getControllerKey();
        if (!TextUtils.isEmpty(key)) {
            if (messageInput != null && !TextUtils.isEmpty(messageInput.getText()) && editingFeed == null) {
                ConfigPrefs.putString(String.format("C_%s", key), messageInput.getText().toString());
            }
        }
    }

    private void onReminderTagClick(BinderTask task, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.showTaskDetail(task, 0L);
            }
        }
    }

    private void onVoiceToggleClick(View view) {
        setVoiceMode(!isVoiceMode);
    }

    /**
     * position is counted from the end of the feed, so the list index is getFeedCount() -
     * position. For example, with 50 feeds and position 3 the index is 47. Negative positions are
     * ignored.
     */
    private void scrollToItem(int position) {
        if (position < 0) {
            return;
        }
        int index = getFeedCount() - position;
        // The listener is registered before notifyDataSetChanged so that the selection runs after
        // the list has laid out the new data. It removes itself after the first layout, so it
        // fires only once.
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Centers the item in the list when it fits, otherwise puts it at the top
            private void selectCentered(int target) {
                if (feedAdapter != null) {
                    int offset = 0;
                    if (target > 0) {
                        // Builds and measures the target row off-screen, using the list width as
                        // an AT_MOST bound and an unspecified height. Centering is skipped for
                        // index 0.
                        View itemView = messageList.getAdapter().getView(target, null, messageList);
                        if (itemView != null) {
                            itemView.measure(View.MeasureSpec.makeMeasureSpec(messageList.getWidth(), View.MeasureSpec.AT_MOST),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            // The top offset that centers the row. For example, a 1000px list with
                            // a 200px row gives an offset of 400. A row taller than the list gives
                            // an offset of zero or less, and the code then falls back to
                            // setSelection.
                            offset = (messageList.getHeight() - itemView.getMeasuredHeight()) / 2;
                        }
                    }
                    if (offset > 0) {
                        messageList.setSelectionFromTop(target, offset);
                    } else {
                        messageList.setSelection(target);
                    }
                }
            }

            @Override
            public void onGlobalLayout() {
                // The 600 ms delay lets the list settle after the data change before the position
                // is set.
                messageList.postDelayed(() -> selectCentered(index), 600L);
                messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        feedAdapter.notifyDataSetChanged();
    }

    private void openTaskDetail(BinderTask task, long time) {
        if (presenter != null) {
            presenter.showTaskDetail(task, time);
        }
    }

    private void onOpenActionDeclined(int feedType, BinderFeed feed, DialogInterface dialog, int which) {
        openActionEditor(feedType, feed, false);
    }

    private void onActionItemClick(View view, String action) {
        if (actionPopup != null) {
            actionPopup.dismiss();
        }
        if (presenter != null) {
            presenter.handleAction(view, action);
        }
    }

    /**
     * The flags argument is ignored; it only runs a runnable that is not null.
     */
    private static void runIfNotNull(Runnable runnable, int flags) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private void onActionConfirmed(boolean useDefault, String action, DialogInterface dialog, int which) {
        if (useDefault) {
            presenter.handleDefaultAction(actionPopup.anchorView);
        } else {
            presenter.handleAction(actionPopup.anchorView, action);
        }
    }

    /**
     * An empty text argument falls back to the current input contents. Text that is only
     * whitespace is dropped before anything is reset or sent.
     */
    private void sendInputText(String text, boolean isEditing) {
        if (messageInput == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            text = messageInput.getText().toString();
        }
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (inputPanelController != null) {
            inputPanelController.reset();
        }
        if (presenter != null) {
            if (isEditing) {
                // While editing, editingFeed must be non-null. Feed type 260 is edited as a
                // comment, 605 as an annotation, and anything else as a message with link preview
                // JSON.
                int feedType = editingFeed.getFeedType();
                if (feedType == 260) {
                    // Mention ids are collected from the same text that is sent. In the message
                    // branches that is the output of beforeSendText, so the ids match what the
                    // server receives.
                    presenter.editComment(editingFeed, text,
                            MemberListHelper.collectMentionedIds(text, mentionAdapter.getAllItems(), binder));
                } else if (feedType == 605) {
                    presenter.editAnnotation(editingFeed, text,
                            MemberListHelper.collectMentionedIds(text, mentionAdapter.getAllItems(), binder));
                } else {
                    String linkJson = buildLinkJson(text, editingFeed.getBoardComment());
                    String sendText = beforeSendText(text);
                    presenter.editMessage(editingFeed, sendText,
                            MemberListHelper.collectMentionedIds(sendText, mentionAdapter.getAllItems(), binder), true,
                            linkJson);
                    // Clears the cached link preview once a message has been sent so it is not
                    // attached to the next one.
                    lastUrlInfo = null;
                    afterSendText(text);
                }
            } else {
                int mode = inputMode;
                if (mode != 0) {
                    if (mode == 1 || mode == 2) {
                        String linkJson = buildLinkJson(text, null);
                        String sendText = beforeSendText(text);
                        presenter.sendMessage(sendText, null, 0L, null,
                                MemberListHelper.collectMentionedIds(sendText, mentionAdapter.getAllItems(), binder),
                                linkJson);
                        lastUrlInfo = null;
                        afterSendText(text);
                    }
                } else {
                    presenter.sendPlainMessage(text,
                            MemberListHelper.collectMentionedIds(text, mentionAdapter.getAllItems(), binder));
                }
                // Reply mode ends only after a new message. An edit leaves it as it was.
                setReplyMode(false);
            }
        }
        // Runs even when presenter is null, so the input is always cleared and the mode reset once
        // non-blank text reaches this point.
        if (messageInput != null) {
            messageInput.setText("");
        }
        inputMode = 2;
        updateInputHint();
        lastTimestamp = 0L;
        // Posted to the list so the scroll happens after the list processes the new item.
        messageList.post(() -> scrollToBottom());
    }

    private void onBinderSelected(UserBinder selected, int which) {
        if (presenter != null) {
            presenter.openBinder(selected);
        }
    }

    private void onCommentDialogConfirmed(BoardComment comment, DialogInterface dialog, int which) {
        presenter.openComment(comment);
    }

    /**
     * Starts the button disabled. Its click opens quick actions in simple mode and the attachment
     * menu otherwise; only the second case prepares the attach menu ahead of time.
     */
    private void bindAddButton(View view, boolean selected) {
        attachButton = view.findViewById(R.id.iv_addbutton);
        attachButton.setEnabled(false);
        setAddButtonSelected(selected);
        attachButton.setVisibility(!canShowAddButton() ? View.GONE : View.VISIBLE);
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_tips_view) && isVoiceEnabled()) {
            ((Boolean) SharedPrefsUtil.get(ApplicationDelegate.getAppContext(), "sharing_content_tips", Boolean.TRUE))
                    .booleanValue();
        }
        View.OnClickListener listener;
        if (presenter.isSimpleMode()) {
            listener = v -> showQuickActions(v);
        } else {
            listener = v -> showAttachmentMenu(v);
            setupAttachMenu();
        }
        attachButton.setOnClickListener(listener);
    }

    private void onInviteMemberConfirmed(List list, BinderMember member) {
        if (!ErrorHandler.isMemberLimitReached(getContext(), list.size())) {
            chatAdapter.inviteBackupUser(member.getUserId());
        }
    }

    private void onOpenActionConfirmed(int feedType, BinderFeed feed, DialogInterface dialog, int which) {
        openActionEditor(feedType, feed, true);
    }

    private void setAddButtonSelected(boolean selected) {
        if (attachButton != null) {
            attachButton.setSelected(selected);
            if (selected) {
                attachButton.setContentDescription(getResources().getString(R.string.Close));
            } else {
                attachButton.setContentDescription(getResources().getString(R.string.Add));
            }
        }
    }

    private static void makeCancelable(CancelableDialog dialog) {
        dialog.setDismissible(true);
    }

    private void onConfirmDialogClicked(DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.onDialogConfirmed();
        }
    }

    /**
     * With a saved state bundle, any restored FileImportFragment is removed and a fresh one is
     * added, because a restored instance would not have the parent listener set. Without a bundle,
     * one is created only if none exists; otherwise the one in the container is looked up again
     * and its listener is re-attached. The parent fragment must implement
     * FileImportFragment.ItemActionListener.
     */
    private void setupButtonsFragment(Bundle bundle) {
        if (bundle != null) {
            FragmentManager fm = getChildFragmentManager();
            int containerId = R.id.layout_chat_buttons;
            buttonsFragment = (FileImportFragment) FragmentUtil.findFragment(fm, containerId);
            if (buttonsFragment != null) {
                FragmentUtil.removeFragment(getChildFragmentManager(), containerId);
            }
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            buttonsFragment = FileImportFragment.newInstance(
                    (FileImportFragment.ItemActionListener) getParentFragment(),
                    getControllerKey(), false, args);
            FragmentUtil.addFragment(getChildFragmentManager(), buttonsFragment, null, containerId);
        } else if (buttonsFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            buttonsFragment = FileImportFragment.newInstance(
                    (FileImportFragment.ItemActionListener) getParentFragment(),
                    getControllerKey(), false, args);
            FragmentUtil.addFragment(getChildFragmentManager(), buttonsFragment, null, R.id.layout_chat_buttons);
        } else {
            FileImportFragment fragment = (FileImportFragment) FragmentUtil.findFragment(getChildFragmentManager(),
                    R.id.layout_chat_buttons);
            buttonsFragment = fragment;
            if (fragment != null) {
                fragment.setListener((FileImportFragment.ItemActionListener) getParentFragment());
            }
        }
    }

    /**
     * headerAdded guards against adding the same header view to the ListView twice. The view is
     * inflated once and reused.
     */
    private void setEmptyHeaderVisible(boolean visible) {
        if (visible) {
            if (emptyHeaderView == null) {
                emptyHeaderView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_chat_header_empty_view, null);
            }
            if (!headerAdded) {
                messageList.addHeaderView(emptyHeaderView);
                headerAdded = true;
            }
        } else {
            if (emptyHeaderView != null) {
                messageList.removeHeaderView(emptyHeaderView);
                headerAdded = false;
            }
        }
    }

    private void onJoinMeetSignupClicked(DialogInterface dialog, int which) {
        Uri uri = getSignupUri();
        Log.d("ChatFragment", "JOIN_MEET: signupUri={}", uri);
        if (uri != null) {
            MagicLinkUtils.open(uri);
        }
    }

    private void onStartMeetConfirmed(boolean startNow, boolean withVideo, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.startMeet(startNow, withVideo);
        }
    }

    /**
     * Recording hides the send, attach and tool controls and shows the record view. Leaving
     * recording restores them, except that read-only binders hide them entirely.
     */
    private void setRecordingState(boolean recording) {
        if (BinderUtil.isAcdBinder(binder)) {
            setAcdInputMode(recording);
        }
        if (recording) {
            setVoiceMode(false);
            recordView.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);
            if (toolsLayout != null) {
                toolsLayout.setVisibility(View.INVISIBLE);
            }
            recordButton.setVisibility(View.INVISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
            if (binder.isReadOnly()) {
                attachButton.setVisibility(View.GONE);
                if (toolsLayout != null) {
                    toolsLayout.setVisibility(View.GONE);
                }
                if (recordButton != null) {
                    recordButton.setVisibility(View.GONE);
                }
            } else {
                attachButton.setVisibility(canShowAddButton() ? View.VISIBLE : View.INVISIBLE);
                if (toolsLayout != null) {
                    toolsLayout.setVisibility(View.VISIBLE);
                }
                recordButton.setVisibility(View.VISIBLE);
                // Margin side follows the toolbar style. The default style puts the gap on the
                // right, and other styles put it on the left.
                ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) inputBox.getLayoutParams();
                if (getToolbarStyle() == ThemeConfig.ChatStyle.STYLE_DEFAULT) {
                    params.setMargins(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right), 0);
                } else {
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right),
                            0, 0, 0);
                }
                inputBox.setLayoutParams(params);
            }
        }
    }

    private void animateRecordButtonBack() {
        // Moves the record button and input bar back by the distance they were dragged from their
        // start positions.
        moveRecordViews(recordButton.getX() - dragStartX, inputBar.getX() - containerX);
        // Both scale animators run from 1 to 1, so they only reset the button's scale to normal.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(recordButton, "scaleX", 1.0F, 1.0F);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(recordButton, "scaleY", 1.0F, 1.0F);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(500L);
        set.start();
        resetRecordState();
        recordIndicator.setVisibility(View.GONE);
    }

    /**
     * Adds the feed sequence and an open flag to the link so that the opened page can jump to that
     * feed.
     */
    private static void openFeedLink(Uri uri, BinderFeed feed, DialogInterface dialog, int which) {
        MagicLinkUtils.open(uri.buildUpon().appendQueryParameter("cus_feed_seq", String.valueOf(feed.getSequence()))
                .appendQueryParameter("cus_open_feed", "true").build());
    }

    private void scrollToLastItem() {
        if (feedAdapter != null) {
            messageList.setSelection(feedAdapter.getCount() - 1);
        }
    }

    private void setupInputBar(View parentView, Bundle bundle) {
        inputContainer = (ViewGroup) parentView.findViewById(R.id.layout_et_input);
        messageInput = parentView.findViewById(R.id.et_input);
        messageInput.setOnTouchListener((v, event) -> preventParentScroll(v, event));
        if (!presenter.isMentionDisabled()) {
            messageInput.setAdapter(mentionAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMentionQuery(CharSequence text) {
                if (mentionAdapter != null) {
                    mentionAdapter.setQuery(text.toString());
                }
            }

            @Override
            public void onMentionDismissed() {
                if (mentionAdapter != null) {
                    MemberListHelper.fetchMemberDetails(mentionAdapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Posted so the expand button is measured after the text change has been laid out.
                messageInput.post(() -> refreshExpandButton());
                // Message 5 marks the end of typing once the user pauses for a second
                if (MepCoreManager.getInstance().getUserManager().getSettings().isTypingIndicatorEnabled()) {
                    // Each edit restarts the one-second timer, so message 5 fires only after a
                    // full second with no typing.
                    delayHandler.removeMessages(5);
                    delayHandler.sendEmptyMessageDelayed(5, 1000L);
                } else if (delayHandler.hasMessages(5)) {
                    delayHandler.removeMessages(5);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (chatViewModel != null) {
                    chatViewModel.setPendingText(s.toString());
                }
                boolean hasText = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    boolean isConnected;
                    // With no board manager the input is treated as connected, so sending is not
                    // blocked.
                    if (MepCoreManager.getInstance().getBoardManager() != null) {
                        isConnected = MepCoreManager.getInstance().getBoardManager().isConnected();
                    } else {
                        isConnected = true;
                    }
                    // The send button shows only when not editing, and either there is text or
                    // voice recording is unavailable. In the classic style voice must also be
                    // disabled.
                    boolean shouldShowSendButton = editingFeed == null && (hasText
                            || !canRecordVoice() && getToolbarStyle() != ThemeConfig.ChatStyle.STYLE_CLASSIC
                            || !canRecordVoice() && getToolbarStyle() == ThemeConfig.ChatStyle.STYLE_CLASSIC
                                    && !isVoiceEnabled());
                    sendButton.setVisibility(shouldShowSendButton && isConnected ? View.VISIBLE : View.GONE);
                    sendButton.setEnabled(isConnected && !TextUtils.isEmpty(s));
                    ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) inputBox.getLayoutParams();
                    // When the field is empty and voice is possible, a margin leaves room for the
                    // record button. The side depends on the toolbar style.
                    if (!hasText && editingFeed == null && canRecordVoice()) {
                        if (getToolbarStyle() == ThemeConfig.ChatStyle.STYLE_CLASSIC) {
                            params.setMargins(getResources()
                                    .getDimensionPixelSize(R.dimen.flow_input_box_margin_right), 0, 0, 0);
                        } else {
                            params.setMargins(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.flow_input_box_margin_right), 0);
                        }
                    } else {
                        params.setMargins(0, 0, 0, 0);
                    }
                    inputBox.setLayoutParams(params);
                }
                // Clearing the field re-arms the one-time load of mention members when "@" is
                // typed next.
                if (!hasText) {
                    mentionRequested = false;
                }
                if (recordButton != null && canRecordVoice()) {
                    recordButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
                }
                if (attachButton != null) {
                    attachButton.setVisibility(canShowAddButton() ? View.VISIBLE : View.GONE);
                }
                if (actionButton != null) {
                    actionButton.setVisibility(!hasText && BinderUtil.canEnterCurrentMeet() ? View.VISIBLE : View.GONE);
                }
                // Typing notifications are sent at most every four seconds
                if (System.currentTimeMillis() - 4000L > lastTimestamp) {
                    lastTimestamp = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.notifyTyping();
                    }
                }
                // Mention members load only once per typing session, the first time "@" appears,
                // rather than on every keystroke.
                if (!mentionRequested && s.toString().contains("@") && presenter != null) {
                    mentionRequested = true;
                    presenter.loadMentionMembers();
                }
                if (submitButton != null) {
                    // Submit needs at least one non-whitespace character, while the send button
                    // only needs the text to be non-empty.
                    boolean canSubmit = !TextUtils.isEmpty(s.toString().trim());
                    submitButton.setEnabled(canSubmit);
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(v -> onInputLongClick(v));
        messageInput.setDelKeyEventListener(() -> onDelKeyPressed());
        restoreAiAssistantArgs();
        View rootView = parentView.getRootView();
        boolean anchorViewExists;
        // Without the anchor view in the window, the dropdown keeps its default anchor. When there
        // is no root view, the anchor is assumed to exist.
        if (rootView != null && rootView.findViewById(R.id.input_dropdown_anchor) == null) {
            Log.w("ChatFragment", "setControlBar: id <input_dropdown_anchor> not existing");
            anchorViewExists = false;
        } else {
            anchorViewExists = true;
        }
        Log.d("ChatFragment", "setControlBar: anchorViewExists={}", anchorViewExists);
        if (anchorViewExists) {
            messageInput.setDropDownAnchor(R.id.input_dropdown_anchor);
        }
        // The saved "ToolbarState" restores whether the add button was selected, so the attach
        // panel state survives recreation.
        if (bundle != null) {
            bindAddButton(parentView, bundle.getBoolean("ToolbarState"));
        } else {
            bindAddButton(parentView, false);
        }
    }
}
