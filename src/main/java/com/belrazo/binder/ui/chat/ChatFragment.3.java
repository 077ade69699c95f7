package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.ChatListAdapter;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingPopup;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;

import actions.BinderActionPresenter;
import app.action.AudioPlaybackManager;
import app.core.KeyedCache;
import app.events3.Callback;
import app.collab.MepCoreManager;
import app.chat.ChatController;
import app.core2.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import meet.config.MeetFeatureConfig;
import app.feed.model.DecoratedFeed;
import feedmodel.MeetType;
import handlers.ActionHandler;
import app.image.BinderActionUtil;
import app.image.FilePathUtil;
import helpers.RoutingHelper;
import app.image.ViewModelFactory;
import meetclient.ErrorHandler;
import meetclient.MeetJoinHelper;
import app.common.MeetUtil;
import app.model.BinderEntity;
import model.BinderObject;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.BinderReference;
import app.model.Board;
import app.model.EntityBase;
import app.model.Feed2;
import model.FeedAction;
import app.model.UserBinder;
import app.model.UserEntity;
import app.model.WorkflowStep;
import app.mvp.MxPresenterFragment;
import parcel.ParcelWrapper;
import settings.ChatFeed;
import speech.Resource;
import urls.MeetUrlBuilder;

import java.io.File;
import java.util.List;

public class ChatFragment extends MxPresenterFragment<ChatView> implements
        ChatView2,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener,
        ChatStatusBinder.ResendListener,
        BaseSectionPresenter.SectionListener {

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private ChatListAdapter adapter;
    private BinderChatViewModel viewModel;
    private BinderViewModel chatAdapter;

    private DecoratedFeed message;
    private ChatFeed audioHelper;
    private ChatController chatController;
    private BinderActionPresenter actionPresenter;

    private UserBinder binder;
    private TextView headerView2;
    private ImageView avatarView;
    private TextView countText;
    private ListView messageList;
    private View footerView;
    private View emptyView;
    private View inputBar;

    private View attachmentPanel;
    private Button sendButton;
    private EmojiconAutoMentionedTextView messageInput;
    private MaterialButton recordButton;
    private Button attachButton2;
    private LinearLayout quickActionBar;
    private Button cancelButton2;
    private LinearLayout actionLayout;
    private View bottomView;
    private MXActionBanner actionBanner;
    private RecordingPopup recordingPopup;
    private View bannerView;
    private ChatMenuHelper menuHelper;

    private AlphaAnimation fadeAnimation;

    private boolean isHintSkipped;
    private boolean isRecording;
    private boolean isSending;
    private boolean forceRefresh;
    private boolean actionVisible = true;

    private AudioPlaybackManager attachmentHelper;
    private RelativeLayout headerContainer;

    private long lastClickTime = 0L;
    private long lastActionTime;
    private Handler delayHandler;

    private void updateHeaderVisibility(boolean isRecording) {
        if (headerView2 != null) {
            headerView2.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        }
        if (headerContainer != null) {
            headerContainer.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Assumes arguments exist. A fragment created without them throws a NullPointerException.
     */
    private Uri getSignupUri() {
        final Bundle bundle = getArguments();
        return (Uri) bundle.getParcelable("signup_uri");
    }

    private void openChatSettings(View v) {
        Activity activity = requireActivity();
        new OpenChatSetting(activity, null, false).execute(binder);
    }

    /**
     * Resolves the page to open in a fixed order: the page of a page comment, then the page of a
     * position comment that is the flow source, then the file when there is no first page, and
     * last a scan of the pages. The first branch that finds a non-null page wins.
     */
    private void openPage(Feed2 feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        if (feed.getPageComment() != null) {
            BinderPage binderPage = feed.getPageComment().getPage();
            if (binderPage != null) {
                openPage(feed, pageType, binderPage);
                return;
            }
        }

        if (feed.getFlow() != null
                && feed.getFlow().getSource() != null
                && feed.getFlow().getSource() instanceof BinderPositionComment) {
            BinderPage binderPage = ((BinderPositionComment) feed.getFlow().getSource()).getPage();
            if (binderPage != null) {
                openPage(feed, pageType, binderPage);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openPage(feed, pageType, feed.getFile());
            return;
        }

        // Falls back to the last page when every page is deleted
        BinderPage targetPage = null;
        List<BinderPage> pages = feed.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                targetPage = pages.get(i);
                if (targetPage != null && !targetPage.isDeleted()) {
                    break;
                }
            }
        }
        openPage(feed, pageType, targetPage);
    }

    private void showReopenDialog(int workAction, Feed2 message) {
        new AlertDialogBuilder(requireActivity())
                .setTitle(R.string.Reopen_Action)
                .setMessage(R.string.Reopen_Action_msg)
                .setPositiveButton(R.string.Continue, (dialog, which) -> onReopenConfirmed(workAction, message, dialog, which)).setNegativeButton(R.string.Cancel, null).show();
    }

    /**
     * Standard meetings are joined through MeetJoinHelper while a progress HUD is shown. Private
     * meetings show only a sign-up dialog. Any other type builds a join URL and passes it to the
     * host's join handler.
     */
    private void joinMeetAnonymously(UserBinder binder, UserEntity user) {
        if (MeetUtil.getMeetType(binder) == MeetType.STANDARD) {
            Log.d("ChatFragment", "JOIN_MEET: anonymous joins standard meeting");
            ProgressHudManager.show(requireContext());
            MeetJoinHelper.joinMeet(binder.getSessionKey(), user.getFullName(), user.getEmail(), null, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    ProgressHudManager.dismiss();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    ProgressHudManager.dismiss();
                    ErrorHandler.showError(ChatFragment.this.requireContext(), errorCode);
                }
            });
            return;
        }
        if (MeetUtil.getMeetType(binder) == MeetType.PRIVATE) {
            Log.d("ChatFragment", "JOIN_MEET: anonymous joins private meeting");
            AndroidUtils.showSignUpDialog(requireContext(), (dialog, which) -> onSignUpClicked(dialog, which));
            return;
        }
        boolean isInternal = MepCoreManager.getInstance().getUserManager().getCurrentUser().isInternal();
        String joinUrl = MeetUrlBuilder.buildJoinUrl(binder.getSessionKey(), isInternal);
        ApplicationDelegate.MeetJoinHandler joinHandler = ApplicationDelegate.getInstance().getMeetJoinHandler();
        // Nothing happens, apart from a warning log, when there is no URL or no handler
        // registered. Email and full name are URI-encoded and appended as extra query parameters
        // only when they are non-empty.
        if (!TextUtils.isEmpty(joinUrl) && joinHandler != null) {
            StringBuffer buffer = new StringBuffer(joinUrl);
            String email = user.getEmail();
            if (!TextUtils.isEmpty(email)) {
                buffer.append("&email=");
                buffer.append(Uri.encode(email));
            }
            String fullName = user.getFullName();
            if (!TextUtils.isEmpty(fullName)) {
                buffer.append("&full_name=");
                buffer.append(Uri.encode(fullName));
            }
            joinHandler.joinMeet(requireActivity(), Uri.parse(buffer.toString()));
        } else {
            Log.w("ChatFragment", "JOIN_MEET: no join meeting url!");
        }
    }

    /**
     * Starts recording on ACTION_DOWN only when not already recording and the record-audio
     * permission check passes. Without the permission the popup and button highlight are not
     * shown.
     */
    private boolean onHoldToTalkTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && !isRecording) {
            if (checkRecordAudioPermission((Runnable) null)) {
                recordingPopup.show();
                cancelButton2.setText(R.string.Slide_up_to_cancel);
                cancelButton2.setBackgroundResource(R.drawable.chat_action_holdtotalk_highlighted);
                cancelButton2.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_press_text_color));
                isSending = true;
                startRecording();
            }
        } else if (action == 1 || action == 3) {
            recordingPopup.dismiss();
            cancelButton2.setText(R.string.Hold_to_Talk);
            cancelButton2.setBackgroundResource(R.drawable.chat_action_holdtotalk);
            cancelButton2.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
            if (isRecording) {
                isSending = false;
                // A release above the button's top edge, where y is negative, is the
                // slide-up-to-cancel gesture. The recording then goes to cancelPendingRefresh
                // instead of being stopped and sent.
                if (event.getY() < 0.0F) {
                    cancelPendingRefresh();
                } else {
                    stopRecording();
                }
            }
        }

        // Returns false so the touch is not consumed and the view's own handling still runs.
        return false;
    }

    private void sendFeedAction(Feed2 feed, FeedAction action) {
        if (presenter != null) {
            ((ChatView) presenter).sendFeedAction(feed, action);
        }
    }

    private void onSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        this.setEditing(false);
        AndroidUtils.clearInputFilters(this.messageInput);
    }

    private void focusInputAndShowKeyboard() {
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        UIDeviceHelper.showKeyboard(requireContext(), messageInput);
    }

    /**
     * false shows the quick actions or attachment panel. true switches to voice input. Which of
     * the two layouts is used depends on isDefaultDialogStyle.
     */
    private void onTextOrVoiceClicked(boolean isPreferChatInput) {
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isPreferChatInput);
        if (recordButton != null) {
            if (!(isPreferChatInput)) {
                isHintSkipped = false;
                if (this.isDefaultDialogStyle()) {

                    quickActionBar.setVisibility(View.VISIBLE);
                    delayHandler.removeMessages(3);
                    updateRecordButton(101);
                } else {
                    attachmentPanel.setVisibility(View.VISIBLE);
                    cancelButton2.setVisibility(View.INVISIBLE);
                    recordButton.setIconResource(R.drawable.chat_action_record);
                }
            } else {
                // Voice input is refused while a live meeting is sharing audio, because both would
                // need the audio device. forceRefresh is cleared before the early return.
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isAudioSharing()) {
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString2(R.string.Concurrent_Audio_Device), null);
                    forceRefresh = false;
                    return;
                }

                isHintSkipped = true;
                if (this.isDefaultDialogStyle()) {
                    quickActionBar.setVisibility(View.INVISIBLE);
                    updateRecordButton(102);
                    // With forceRefresh set, message 3 is posted after 3 s, which is 3 * 1000 ms.
                    // The text-input branch removes any pending message 3 so the delayed action
                    // does not fire after switching back.
                    if (forceRefresh)
                        delayHandler.sendEmptyMessageDelayed(3, 3 * 1000);
                } else {
                    attachmentPanel.setVisibility(View.INVISIBLE);
                    cancelButton2.setVisibility(View.VISIBLE);
                    recordButton.setIconResource(R.drawable.keyboard_emoji);
                }

                if (headerView2 != null)
                    headerView2.setVisibility(forceRefresh ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showActionSkippedDialog(Feed2 feed) {
        WorkflowStep step = feed.getSkippedStep();
        if (step != null) {
            String name = BinderActionUtil.getDisplayName(step, true);
            new AlertDialogBuilder(requireContext())
                    .setTitle(R.string.title_action_skipped)
                    .setMessage(getString(R.string.msg_action_skipped, name))
                    .setPositiveButton(R.string.Dismiss, null).show();
        }
    }

    private void onSttListening() {
        Log.d("ChatFragment", "handleSttListening: ");

        if (this.attachmentPanel != null) {
            this.attachmentPanel.setVisibility(View.GONE);
        }
        // Input is blocked while listening. onSttIdle and a COMPLETED result clear the filters
        // again so typing works.
        AndroidUtils.blockAllInput(this.messageInput);
    }

    private void onSttResult(Resource result) {
        if (result != null) {
            switch (result.getStatus()) {
                case COMPLETED:
                    if (this.messageInput != null) {
                        AndroidUtils.clearInputFilters(this.messageInput);
                        messageInput.setText((CharSequence) result.getText());
                        // The 100 ms delay gives the new text time to be laid out before the
                        // cursor is moved to its end and the keyboard is shown.
                        delayHandler.postDelayed(this::focusInputAndShowKeyboard, 100L);
                        break;
                    }
                    break;
                default:
                    Log.w("ChatFragment", "onViewCreated: state ignored!");
            }

        }
    }

    private void handleCommentAction(Feed2 feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openPageAction(feed, feed.getTodoReference(), pageType);
    }

    private void showVoiceOverlay(final float offset) {
        animateButtonsBack(offset, offset);
        positionRecordIndicator();
        avatarView.setVisibility(View.VISIBLE);
    }

    private void onSttRecognizing() {
        Log.d("ChatFragment", "handleSttRecognizing: ");
    }

    private void onSttStateChange(SttState state) {
        switch (state) {
            case STT_IDLE:
                this.onSttIdle();
                break;
            case STT_LISTENING:
                this.onSttListening();
                break;
            case STT_RECOGNIZING:
                this.onSttRecognizing();
                break;
            default:
                Log.d("ChatFragment", "onViewCreated: {} ignored!", state);
        }

    }

    private void handleActionObject(Object object) {
        ActionHandler handler = actionPresenter;
        if (handler != null) {
            handler.openAction((BinderObject) object, true);
        }
    }

    /**
     * Moves the record button left by offsetX, clamped to between 0 and the screen width minus the
     * button width. The header moves by offsetY without clamping. A zero duration makes both moves
     * take effect immediately.
     */
    private void animateButtonsBack(float offsetX, float offsetY) {
        float recordX = recordButton.getX() - offsetX;
        if (recordX < 0.0F) {
            recordX = 0.0F;
        } else if (recordX > (float) UIDeviceHelper.getScreenSize(getHostActivity()).width - recordButton.getWidth()) {
            recordX = (float) UIDeviceHelper.getScreenSize(getHostActivity()).width - recordButton.getWidth();
        }

        float headerTargetX = headerContainer.getX() - offsetY;
        ObjectAnimator headerAnim = ObjectAnimator.ofFloat(headerContainer, "x", headerContainer.getX(), headerTargetX);
        ObjectAnimator recordAnim = ObjectAnimator.ofFloat(recordButton, "x", recordButton.getX(), recordX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(recordAnim, headerAnim);
        animatorSet.setDuration(0L);
        animatorSet.start();
    }

    /**
     * Voice needs a visible presenter and visible actions. When there is no audioHelper, this
     * method treats voice as allowed.
     */
    private boolean isVoiceEnabled() {
        boolean isEnabled = audioHelper != null ? audioHelper.isAllowed() : true;
        return presenter != null && ((ChatView) presenter).isVisible2() && isEnabled && actionVisible;
    }

    /**
     * Clears any Glide request on the recycled row's edit icon so an old image load cannot land in
     * the reused view.
     */
    private static void clearGlideImage(View convertView) {
        ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) convertView.getTag();
        if (holder != null && holder.editIcon != null) {
            Glide.with(ApplicationDelegate.getContext()).clear(holder.editIcon);
        }
    }

    private void handleReplyAction(Feed2 feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openPageAction(feed, feed.getTransactionReference(), pageType);
    }

    /**
     * Shifts only the header container, with no bounds check. The zero duration applies the shift
     * immediately.
     */
    private void slideInputBar(float offsetX) {
        float headerTargetX = headerContainer.getX() - offsetX;
        ObjectAnimator headerAnim = ObjectAnimator.ofFloat(headerContainer, "x", headerContainer.getX(), headerTargetX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(headerAnim);
        animatorSet.setDuration(0L);
        animatorSet.start();
    }

    /**
     * Recording needs the board manager enabled, or no board manager at all, plus a visible meet
     * panel. It also needs the recording permission from audioHelper when there is one, and it is
     * never allowed in team boards.
     */
    private boolean canRecordVoice() {
        boolean bFlag;
        if (MepCoreManager.getInstance().getBoardManager() != null)
            bFlag = MepCoreManager.getInstance().getBoardManager().isEnabled();
        else
            bFlag = true;
        return (audioHelper == null || audioHelper.isRecordingAllowed()) && bFlag
                && MeetFeatureConfig.isPanelVisible() && !binder.isTeamBoard();
    }

    /**
     * Returns null to satisfy the callback's return type. The same applies to restoreSelection and
     * triggerSend.
     */
    private fc.u_2 setInputText(CharSequence text) {
        messageInput.setText(text);
        return null;
    }

    /**
     * Plays only type-200 feeds that have a pending action. A missing local file leaves the URI
     * null while path stays set. Page types 30 and 70 play as video and 40 as audio; other types
     * are ignored.
     */
    private void playMedia(Feed2 feed) {
        if (feed != null && hasPendingAction(feed) && feed.getFeedType() == 200) {
            BinderPage page = findActiveMessage(feed);
            if (page != null) {
                String path = page.getLocalPath();
                Uri uri;
                if (TextUtils.isEmpty(path)) {
                    path = page.getUrl();
                    uri = Uri.parse(path);
                } else {
                    File file = new File(path);
                    if (file.exists()) {
                        uri = FilePathUtil.getUriForFile(ApplicationDelegate.getContext(), file);
                    } else {
                        uri = null;
                    }
                }
                if (!TextUtils.isEmpty(path)) {
                    dismissPopup();
                    int pageType = page.getPageType();
                    if (pageType != 30 && pageType != 70) {
                        if (pageType == 40) {
                            UIDeviceHelper.playAudio(ApplicationDelegate.getContext(), uri);
                        }
                    } else {
                        UIDeviceHelper.playVideo(ApplicationDelegate.getContext(), uri);
                    }
                }
            }
        }
    }

    /**
     * The order matters here. The recorder is stopped before the upload so the upload sees the
     * finished recording. Orientation is unlocked only if no playback is running. The final reset
     * is posted to the list so it runs after the current frame.
     */
    private void stopRecording() {
        Log.d("ChatFragment", "stopRecording");
        VoiceRecorder.getInstance().stopRecording(false);
        if (attachmentHelper != null && !attachmentHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
        isRecording = false;
        uploadRecording2();
        updateHeaderVisibility(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
        messageList.post(new Runnable() {
            public void run() {
                resetRecordingState();
            }
        });
    }

    private void hideHintView() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the cursor position from the given sequence and applies it to the input's current
     * text.
     */
    private fc.u_2 restoreSelection(CharSequence sequence) {
        int cursorPosition = Selection.getSelectionStart(sequence);
        Selection.setSelection(messageInput.getText(), cursorPosition);
        return null;
    }

    private void openPageAction(Feed2 feed, BinderReference reference, PageType pageType) {
        if (feed == null) {
            return;
        }
        if (reference != null && !reference.isDeleted()) {
            List<EntityBase> entities = reference.getEntities();
            if (entities != null && !entities.isEmpty()) {
                Board board = new Board();
                board.setId(binder.getBoardId());
                if (feed.getFeedType() == 606) {
                    if (!feed.getTodoReference().isDeleted()) {
                        List<EntityBase> related = feed.getEntities();
                        if (related != null && !related.isEmpty()) {
                            EntityBase target = related.get(0);
                            if (target != null) {
                                Navigator.navigateToTodo(getContext(), board, feed.getTodo(), target);
                            }
                        }
                    }
                } else if (feed.getFeedType() == 1206) {
                    if (!feed.getSignatureReference().isDeleted()) {
                        List<EntityBase> related = feed.getEntities();
                        if (related != null && !related.isEmpty()) {
                            EntityBase target = related.get(0);
                            if (target != null) {
                                Navigator.navigateToSignature(getContext(), board, feed.getSignature(), target);
                            }
                        }
                    }
                } else if (feed.getFeedType() == 1231 && !feed.getTransactionReference().isDeleted()) {
                    List<EntityBase> related = feed.getEntities();
                    if (related != null && !related.isEmpty()) {
                        EntityBase target = related.get(0);
                        if (target != null) {
                            Navigator.navigateToTransaction(getContext(), board, feed.getTransaction(), target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Destroys and detaches any earlier presenter before creating a new one, so a single presenter
     * stays attached to this view. The binder is stored in the arguments as a parcel so it is kept
     * with the fragment state.
     */
    private void setupBinder(UserBinder binder) {
        if (presenter != null) {
            ((ChatView) presenter).destroy();
            presenter.detachView();
            presenter = null;
        }

        Bundle args = getArguments();
        if (args != null) {
            UserBinderVO binderVO = UserBinderVO.fromUserBinder(binder);
            args.putParcelable("UserBinderVO", ParcelWrapper.wrap(binderVO));
        }

        this.binder = binder;
        this.presenter = new ChatPresenterImpl();
        ((ChatView) this.presenter).setData(binder);
        presenter.setSendEnabled(true);

        ChatController controller =
                (ChatController) KeyedCache.getInstance().get(binder.getBoardId(), "ChatController");
        chatController = controller;
        if (controller != null) {
            audioHelper = controller.getPresenter();
        }

        ChatViewModelFactory factory = new ChatViewModelFactory(BinderChatViewModel.getInstance(binder.getBoardBinder()));
        // The view model is scoped to the activity and its reference count is raised here. A
        // matching decrement is needed, or the shared model is never released.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(BinderChatViewModel.class);
        viewModel.incrementRef();

        // The BinderViewModel is created only once per fragment. Later calls only point it at the
        // new board id.
        if (chatAdapter == null) {
            Application app = ApplicationDelegate.getInstance().getApplication();
            chatAdapter = new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(app)).get(BinderViewModel.class);
        }
        chatAdapter.observeBinder(binder.getBoardId());

        ((ChatView) presenter).attachView(this);
        // Status 10 is set for ACD binders that are not local only when the routing channel maps
        // to an entity without a bot.
        if (binder.isAcd() && binder.isLocal() == false) {
            BinderEntity mappedBinderEntity = RoutingHelper.findBinderEntity(binder.getRoutingChannel());
            if (mappedBinderEntity != null && !mappedBinderEntity.hasBot()) {
                setStatus(10L);
            }
        }
        // Team boards that are not local read the title from the arguments. A call without
        // arguments would throw here.
        if (binder.isTeamBoard() && binder.isLocal() == false) {
            String arg = getArguments().getString("extra_arg_ai_assistant_custom_data");
            presenter.showTitle(arg);
            presenter.refreshList();
        }
    }

    private void ensureVoicePlayer() {
        if (attachmentHelper == null) {
            attachmentHelper = new AudioPlaybackManager(this);
        }
    }

    /**
     * Sends by clicking the send button, so it takes the same path as a user tap. The text
     * argument is not used.
     */
    private fc.u_2 triggerSend(String text) {
        sendButton.performClick();
        return null;
    }
}
