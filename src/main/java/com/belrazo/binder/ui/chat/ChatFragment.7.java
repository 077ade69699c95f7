package com.belrazo.binder.ui.chat;

import app.action.AudioPlaybackManager;
import app.addfile.FileImportFragment;
import chatconfig.ChatFeed;
import app.core2.ApplicationDelegate;
import app.feed.model.DecoratedFeed;
import app.files.PageElementsSource;
import app.image.ActivityTextFormatter;
import app.image.DownloadHelper;
import app.model.BinderPage;
import app.model.Feed2;
import app.model.File2;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import theme.ThemeColors;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * Chat screen fragment: hosts the message list, the text input with its attachment panel, and a
 * voice record button that supports hold-to-record, double-tap locked recording and
 * slide-to-cancel. Most work is delegated to the presenter, cast to ChatView.
 */
public class ChatFragment extends MxPresenterFragment<ChatView>
        implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener,
        ResendHelper.ResendListener, AcdHelper.AcdActions {
    private ListView messageList;
    private ImageView avatarView;
    private RelativeLayout headerContainer;

    private Handler delayHandler;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout actionContainer;
    private Button attachButton;
    private MaterialButton recordButton;
    private TextView elapsedText;
    private AudioPlaybackManager attachmentHelper;

    private ChatFeedAdapter chatAdapter2;
    private FileImportFragment emojiController;

    private boolean isCustomPanelOpen = false;
    private boolean isSending;
    private boolean isRecordLocked;
    private boolean isRecording;
    private boolean isHintSkipped;
    private boolean forceRefresh;

    /**
     * At most one of these is expected to be set; submitPendingItem checks them in this order and
     * downloads only the first non-null one.
     */
    DecoratedFeed pendingFeed = null;
    File2 pendingAttachment = null;
    BinderPage pendingPage = null;

    // edit message
    private Feed2 editingFeed = null;

    private String currentObjectId = null;
    private UserBinder binder;
    private DecoratedFeed currentMessage;
    private ContextThemeWrapper themeWrapper;
    private boolean hasPendingLoad = false;

    private float dragStartX = 0;
    private float containerX = 0;
    /**
     * Reused buffer for getLocationInWindow so positioning the floating indicator does not
     * allocate on every call.
     */
    private int[] locationOnScreen = new int[2];

    /**
     * Sends the transcript against the feed being edited, then leaves edit mode even when nothing
     * was sent, so a null transcript still clears editing state.
     */
    private void sendTranscript(String transcript) {
        if (transcript != null && presenter != null) {
            // Captured before editingFeed is cleared below; the order matters because the call
            // uses the original feed.
            Feed2 original = this.editingFeed;
            ((ChatView) presenter).showNotice(original,
                    ActivityTextFormatter.toggleReaction(original, transcript, true), false);
        }

        // Set editing off
        editingFeed = null;
        setEditMode2(false);
        setEditing(false);
    }

    private void cancelVoiceInput() {
        updateUnreadIndicator2();
    }

    /**
     * Only team boards read the assistant arguments. getArguments() is dereferenced without a null
     * check, so this must run only when arguments were supplied.
     */
    private void restoreAiAssistantArgs() {
        if (binder.isTeamBoard()) {
            String customData = getArguments().getString("extra_arg_ai_assistant_custom_data");
            if (presenter != null) {
                ((ChatView) presenter).showTitle(customData);
            }

            customData = getArguments().getString("extra_arg_ai_assistant_request_content");
            if (messageInput != null) {
                // An empty or missing request content clears the input rather than leaving stale
                // text in it.
                if (!TextUtils.isEmpty(customData)) {
                    messageInput.setText(customData);
                } else {
                    messageInput.setText("");
                }
            }
        }
    }

    /**
     * Restarts recording when a hold-to-record (isSending) or locked recording (isRecordLocked)
     * was in progress.
     */
    private void refreshRecordingIfActive() {
        if (isSending || isRecordLocked) {
            // Resume the recording
            startRecording();
        }
    }

    private void onSignOrFlowClick(DecoratedFeed message, boolean clearTop) {
        if (message != null && !message.isPreparing()) {
            Feed2 feed2 = message.getFeed();
            // Feeds of type 102 in an inbox or team board are ignored, with no dialog and no
            // navigation.
            if (feed2.getFeedType() == 102 && (binder.isInbox() || binder.isTeamBoard())) {
                return;
            }

            Bundle arguments = getArguments();
            Uri signupUri = null;
            if (arguments != null) {
                signupUri = (Uri) arguments.getParcelable("signup_uri");
            }

            // The sign-up dialog is shown only when a sign-up URI was passed in and the message
            // type is 8; otherwise the flow opens directly.
            if (signupUri != null && message.getType() == 8) {
                // Lambdas need an effectively final copy of the reassigned local.
                Uri finalSignupUri = signupUri;
                AndroidUtils.showSignUpDialog(
                        requireContext(),
                        (dialog, which) -> onSignUpConfirmed(finalSignupUri, feed2, dialog, which)
                );
            } else {
                Navigator.navigateToFlowFromFeed(getHostActivity(), feed2, clearTop);
            }
        }
    }

    private void submitPendingItem(int contentType) {
        if (pendingFeed != null) {
            DownloadHelper.downloadSelection(getHostActivity(), (PageElementsSource) presenter,
                    pendingFeed.getFeed(), new FeedDownloadCallback(this));

        } else if (pendingAttachment != null) {
            DownloadHelper.downloadItem(getHostActivity(), (PageElementsSource) presenter, pendingAttachment, new FileDownloadCallback(this));
        } else if (pendingPage != null) {
            DownloadHelper.downloadPage(getHostActivity(), (PageElementsSource) presenter, pendingPage, new PageDownloadCallback(this));
        }
    }

    /**
     * The keyboard is always hidden first. The attach button's selected state then decides whether
     * the action panel is shown, with the input focused, or hidden, with the emoji list reset to
     * the top.
     */
    final void refreshState() {
        if (actionContainer != null && attachButton != null) {
            UIDeviceHelper.hideKeyboardFromView(messageInput.getContext(), messageInput);
            if (attachButton.isSelected()) {
                messageInput.requestFocus();
                actionContainer.setVisibility(View.VISIBLE);
            } else {
                actionContainer.setVisibility(View.GONE);
                if (emojiController != null) {
                    emojiController.scrollToTop();
                }
            }
        }
    }

    /**
     * Centres the floating indicator on the record button. Both use window coordinates because the
     * indicator is added to the decor view. For example, a button at x=500 that is 100 wide has
     * its centre at 550; an 88px indicator then gets translationX = 550 - 44 = 506.
     */
    private void positionRecordIndicator() {
        recordButton.getLocationInWindow(locationOnScreen);
        int circleCenterX = locationOnScreen[0] + recordButton.getWidth() / 2;
        int circleCenterY = locationOnScreen[1] + recordButton.getHeight() / 2;

        float newRawX = circleCenterX - avatarView.getWidth() / 2f;
        float newRawY = circleCenterY - avatarView.getHeight() / 2f;

        // Update avatarView's position based on the new raw positions
        avatarView.setTranslationX(newRawX);
        avatarView.setTranslationY(newRawY);
    }

    private boolean isChatReady() {
        // Not ready whenever there is no presenter.
        return null != presenter ? ((ChatView) presenter).isReady() : false;
    }

    private void showKeyboard() {
        messageInput.requestFocus();
        UIDeviceHelper.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void setCustomPanelOpen(boolean isOpen) {
        this.isCustomPanelOpen = isOpen;
        if (null != presenter) {
            ((ChatView) presenter).setProgressVisible(isOpen);
        }
    }

    /**
     * Returns early unless an edit is active, so calling it twice is harmless. It also resets the
     * object id and the input text.
     */
    private void cancelEdit() {
        if (editingFeed == null) {
            return; // nothing to cancel
        }

        // clear ui
        editingFeed = null;
        currentObjectId = null;
        setEditMode2(false);

        setEditing(false);

        if (messageInput != null) {
            messageInput.setText("");
        }

        // Close keyboard
        InputMethodManager imm = (InputMethodManager) getHostActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void scrollToBottom3() {
        if (chatAdapter2 != null) {
            // An empty adapter gives -1, which ListView treats as an invalid position.
            messageList.setSelection(chatAdapter2.getCount() - 1);
        }
    }

    private void bindAttachment(DecoratedFeed message) {
        // The player is created lazily; if creation fails, playback is skipped.
        if (attachmentHelper == null) {
            ensureVoicePlayer();
        }
        if (attachmentHelper != null) {
            attachmentHelper.togglePlay(message);
        }
    }

    private void setupVoiceButton(View rootView, boolean needHide) {
        recordButton = rootView.findViewById(R.id.iv_voice);
        if (!canRecordVoice()) {
            recordButton.setVisibility(View.GONE);
        }

        // Non-default dialog styles get a plain click handler and skip all gesture,
        // slide-to-cancel and indicator setup below.
        if (!isDefaultDialogStyle()) {
            recordButton.setOnClickListener(this::onVoiceClick);
            return;
        }

        TextView slideToCancelTextView = (TextView) rootView.findViewById(R.id.tv_slide_to_cancel);
        onTextOrVoiceClicked(false);

        if (slideToCancelTextView != null) {
            // On Android Q and later, the slide hint's icon is tinted white in dark theme;
            // otherwise the default tint is restored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
                    TextViewCompat.setCompoundDrawableTintList(slideToCancelTextView, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(slideToCancelTextView, null);
                }
            }
            slideToCancelTextView.setOnTouchListener(new View.OnTouchListener() {
                // startX is the drag origin and stays 0 when no drag is active; x is the last raw
                // position, used to compute per-move deltas.
                float startX = 0, x = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        x = event.getRawX();

                        if (startX == 0) {
                            startX = x;
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Sliding applies only to a locked recording in progress.
                        if (isRecording && isRecordLocked) {
                            float deltaX = x - event.getRawX();
                            slideInputBar(deltaX);

                            x = event.getRawX();

                            // The cancel threshold is one third of the screen width. It is
                            // rightward for the classic style and leftward otherwise; on a 1080px
                            // screen the drag must exceed 360px.
                            if ((getToolbarStyle() == ChatFeed.ChatStyle.STYLE_CLASSIC) ? (event.getRawX() - startX) >
                                    UIDeviceHelper.getScreenSize(getHostActivity()).width / 3f
                                    : (event.getRawX() - startX) < -(UIDeviceHelper.getScreenSize(getHostActivity()).width / 3f)) {
                                //cancel record
                                cancelPendingRefresh();
                                // Resetting startX to 0 lets the reset run only once per drag.
                                if (startX != 0) {
                                    startX = 0;

                                    resetDragState();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (startX != 0) {
                            startX = 0;
                            resetDragState();
                        }
                    }
                    // The event is always consumed so the hint receives the whole gesture.
                    return true;
                }
            });
        }

        if (recordButton != null) {
            // The detector distinguishes long press (hold-to-record), single tap and double tap
            // (locked recording). The raw touch listener below handles sliding and release.
            final GestureDetectorCompat detector = new GestureDetectorCompat(getHostActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press during a locked recording is ignored, so a second recording
                    // does not start.
                    if (isRecordLocked) {
                        return;
                    }

                    if (!checkRecordAudioPermission(null)) {
                        return;
                    }

                    // Removes any pending message 3 before the state is changed.
                    delayHandler.removeMessages(3);
                    isSending = true;
                    isRecordLocked = false;
                    forceRefresh = false;

                    if (!isHintSkipped) {
                        onTextOrVoiceClicked(true);
                    }
                    // 103 marks the hold-to-record state, in contrast to 104 for locked recording.
                    updateRecordButton(103);
                    startRecording();

                    positionRecordIndicator();
                    avatarView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // forceRefresh works as a re-entry guard: a second confirmed tap is ignored
                    // until the state is reset.
                    if (forceRefresh) {
                        return false;
                    }

                    forceRefresh = true;
                    if (isRecordLocked) {
                        if (isRecording) {
                            stopRecording();
                        }
                        isSending = false;
                        isRecordLocked = false;
                        forceRefresh = false;

                        onTextOrVoiceClicked(false);
                    } else {
                        onTextOrVoiceClicked(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!checkRecordAudioPermission(null)) {
                        return false;
                    }

                    // A double tap while recording stops it, so double tap toggles locked
                    // recording.
                    if (isRecording) {
                        stopRecording();
                        isSending = false;
                        isRecordLocked = false;
                        forceRefresh = false;

                        onTextOrVoiceClicked(false);

                        return true;
                    }

                    delayHandler.removeMessages(3);
                    isSending = false;
                    isRecordLocked = true;
                    forceRefresh = false;

                    if (!isHintSkipped) {
                        onTextOrVoiceClicked(true);
                    }
                    updateRecordButton(104);

                    startRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            recordButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0, x = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The original positions are captured lazily on the first touch; 0 means "not
                    // yet captured".
                    if (dragStartX == 0) {
                        dragStartX = recordButton.getX();
                    }
                    if (containerX == 0) {
                        containerX = headerContainer.getX();
                    }

                    int action = event.getAction();
                    // A new drag starts only when no recording is in progress.
                    if (action == MotionEvent.ACTION_DOWN && !isRecording) {
                        x = event.getRawX();

                        if (startX == 0) {
                            startX = x;
                        }

                        if (presenter != null) {
                            ((ChatView) presenter).setTyping(true);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Only hold-to-record, not locked recording, slides with the finger on
                        // this button.
                        if (isRecording && isSending) {
                            float deltaX = x - event.getRawX();
                            showVoiceOverlay(deltaX);
                            x = event.getRawX();
                            if ((getToolbarStyle() == ChatFeed.ChatStyle.STYLE_CLASSIC) ? (event.getRawX() - startX) >
                                    UIDeviceHelper.getScreenSize(getHostActivity()).width / 3f
                                    : (event.getRawX() - startX) < -(UIDeviceHelper.getScreenSize(getHostActivity()).width / 3f)) {
                                // Cancel
                                cancelPendingRefresh();
                                // Record button back to default state
                                if (startX != 0) {
                                    startX = 0;

                                    resetDragState();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // Releasing the finger after hold-to-record posts message 4 after 300 ms
                        // instead of acting immediately.
                        if (isSending) {
                            delayHandler.sendEmptyMessageDelayed(4, 300L);

                            if (startX != 0) {
                                startX = 0;
                                resetDragState();
                            }
                        }

                        // The typing flag is kept while a locked recording continues after
                        // release.
                        if (!isRecording && presenter != null) {
                            ((ChatView) presenter).setTyping(false);
                        }
                        avatarView.setVisibility(View.GONE);
                    }

                    // Every event is also fed to the detector so taps and long presses are
                    // recognized; returning true keeps the rest of the gesture coming to this
                    // listener.
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d("ChatFragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The indicator is created at the end, after the listeners, which reference it only once
        // touch events arrive. It is added to the decor view so it can float above the layout.
        avatarView = new ImageView(getContext());
        avatarView.setImageResource(R.drawable.chat_action_record);
        avatarView.setScaleType(ImageView.ScaleType.CENTER);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.blue_circle_bg, null);
        // LightingColorFilter(BLACK, primary) turns the circle into the primary colour regardless
        // of its original colour.
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getColor(getContext(), R.attr.colorPrimary, 0)));
        avatarView.setBackground(drawable);

        avatarView.setColorFilter(ThemeColors.getColor(getContext(), R.attr.colorOnPrimary, 0));

        ((ViewGroup) this.getHostActivity().getWindow().getDecorView()).addView(avatarView,
                UIDeviceHelper.dpToPx(getHostActivity(), 88f), UIDeviceHelper.dpToPx(getHostActivity(), 88f));

        // It stays hidden until a long press positions and shows it.
        avatarView.setVisibility(View.GONE);
    }
}
