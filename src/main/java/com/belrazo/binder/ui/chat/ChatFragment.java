package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Selection;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingPopup;
import com.belrazo.mepsdk.R$string;
import com.belrazo.mepsdk.widget.MXAIBanner;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import attach.AttachmentHelper;
import app.action.AudioPlaybackManager;
import app.core.KeyedCache;
import app.events3.Callback;
import chatfeed.ChatFeed;
import config.ChatConfig;
import config.ChatConfigManager;
import contract.IntentResultContract;
import app.chat.ChatController;
import app.core2.ApplicationDelegate;
import app.chatdata.Resource;
import feature.FeatureConfig;
import app.feed.model.DecoratedFeed;
import input.ComposerHelper;
import app.mention.MentionListAdapter;
import model.BinderFeed;
import model.BinderFile;
import model.BinderItem;
import model.BinderMember;
import app.model.BinderPage;
import model.BinderUser;
import model.FeedAttachment;
import model.MessageContent;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import permission.PermissionHelper;
import stt.SttRecognizer;
import time.DurationFormatter;
import app.image.DateFormatUtils;
import utils.MemberUtils;
import utils.MessageTextUtil;
import app.image.UrlPreviewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends MxPresenterFragment<ChatView> implements ChatFragmentView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ChatItemListener,
        View.OnTouchListener, AudioPlaybackManager.PlaybackListener, ChatStatusBinder.ResendListener, AcdStatusController.AcdActions {
    private static final String TAG = "ChatFragment";
    private static final String TAG_CANCEL_UPLOAD_DIALOG = "cancel_uploading_dlg";
    private static final String TAG_DELETE_ITEM_DIALOG = "delete_chat_message_dlg";
    private static final String TAG_DELETE_COMMENT_DIALOG = "tag_delete_position_comment";

    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private static int pageSize = 20;
    private Button actionButton;
    private TextView bannerTitleView;
    private SttRecognizer sttRecognizer;
    private MaterialButton attachButton;
    private Button bannerButton;
    private ComposerHelper composerHelper;
    private LinearLayout inputLayout;
    private ChatController chatController;
    private Button voiceButton;
    private EmojiconAutoMentionedTextView messageInput;
    private ChatFeed chatFeed;
    private View inputExtrasView;
    private MentionListAdapter mentionListAdapter;
    private ViewGroup bottomContainer;
    private RecordingPopup recordingPopup;
    private ListView listView;
    private ViewGroup inputActionsContainer;
    private Button startButton;
    private AudioPlaybackManager audioPlaybackManager;
    private LinearLayout headerLayout;
    private Button stopButton;
    private TextView headerTitleView;
    private View headerView;
    private View footerView;
    private Handler handler;
    private ImageView statusIcon;
    private View statusView;
    private UrlPreviewUtil.LinkPreview lastUrlInfo;
    private ChatStatusBinder statusBinder;
    private ChatOptionsHelper optionsHelper;
    private ChatScrollHelper scrollHelper;
    private STTViewHelper sttViewHelper;
    private View rootView;
    private View replyView;
    private View coverView;
    private FlexibleRichTextView replyTextView;
    private AcdStatusController acdBanner;
    private AlertDialogFragment cancelUploadDialog;
    private UserBinder binder;
    private float touchDownX;
    private float touchDownY;
    private PingUserAlertsManager userPopup;
    private boolean isTouching;
    private LinearLayout recordLayout;
    private AlphaAnimation fadeAnimation;
    private TextView recordHintText;
    private TextView recordTimeText;
    private ChatInputHelper inputHelper;
    private String binderId;
    private View contentView;
    private ContextThemeWrapper wrapperContext;
    private MaterialButton expandButton;
    private DecoratedFeed recordingFeed;
    private boolean isRecording;
    private AttachmentHelper attachmentHelper;
    private TextView titleText;
    private TextView subtitleText;
    private LinearLayout titleLayout;
    private TextView elapsedText;
    private TextView emptyText;
    private ImageView iconImage;
    private LinearLayout emptyLayout;
    private RelativeLayout recordContainer;
    private LinearLayout actionLayout;
    private Button cancelButton;
    private ImageView micImage;
    private RelativeLayout inputContainer;
    private Button doneButton;
    private ChatPanelController panelController;
    private TextView statusText;
    private View topDivider;
    private View lockView;
    private MaterialButton buttonPrevious;
    private View bottomDivider;
    private boolean isSending;
    private View arrowView;
    private View inboxView;
    private MXActionBanner actionBanner;
    private MaterialCardView cardView;
    private MXBinderArchiveBanner archiveBanner;
    private ProgressBar progressBar;
    private FlexibleRichTextView richTextView;
    private MXCommonBanner commonBanner;
    private SwipeRefreshLayout refreshLayout;
    private View dividerView;
    private MXAIBanner aiBanner;
    private ConstraintLayout aiEmptyLayout;
    private int listMode = 2;
    private boolean isLoaded = false;
    private Map<BinderUser, Long> userTimestamps = new HashMap<>();
    private long lastUpdateTime = 0L;
    DecoratedFeed pendingFeed = null;
    BinderFile selectedFile = null;
    BinderPage selectedPage = null;
    private BinderFeed editingFeed = null;
    private String editingText = null;
    private boolean isSwiping = false;
    private float dragStartX = 0.0F;
    private float containerX = 0.0F;
    private int[] location = new int[2];
    private int horizontalPadding = 0;
    private int feedSequence = 0;
    private boolean autoScroll = false;
    private boolean actionVisible = true;
    private boolean hasPendingLoad = false;
    private Observable.OnPropertyChangedCallback officeListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Only changes of the office status object refresh the ACD banner and the network
            // state; other observables sharing this callback are ignored.
            if (sender == ApplicationDelegate.getInstance().getOfficeStatus()) {
                if (acdBanner != null) {
                    acdBanner.refreshStatus();
                }
                Log.d(TAG, "Office status changed");
                if (presenter != null) {
                    ((ChatView) presenter).showNoNetwork();
                }
            }
        }
    };

    private final ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(new IntentResultContract(), (text) -> {
                sendTranscript(text);
            });
    private boolean isRecordLocked = false;
    private boolean forceRefresh = false;
    private boolean isCustomPanelOpen = false;
    private BinderFeed selectedFeed = null;
    private long lastActionTime = 0L;
    private boolean hasPendingSend = false;
    private int newMessageCount = 0;
    private boolean hasNewMessage = false;
    private int binderCode = 0;

    private Handler delayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            long now;
            switch (msg.what) {
                case 0:
                    // recording timer tick
                    now = System.currentTimeMillis();
                    // The first tick after lastActionTime was cleared takes the current time as
                    // the start, so elapsed time counts from that tick; code that starts recording
                    // must reset lastActionTime to 0 or the timer keeps counting from the previous
                    // recording.
                    if (lastActionTime == 0) {
                        lastActionTime = now;
                    }

                    long delta = now - lastActionTime;
                    // stop the recording just before it reaches ten minutes
                    if (delta >= 599800L) {
                        // In the dialog style there is no popup to dismiss; the popup exists only
                        // for the non-default style, so dismissing it unconditionally would touch
                        // a popup that was never shown.
                        if (!isDefaultDialogStyle()) {
                            recordingPopup.dismiss();
                        }
                        stopRecording();
                    } else {
                        if (isRecording) {
                            if (isDefaultDialogStyle()) {
                                if (elapsedText != null) {
                                    // The elapsed text is formatted as minutes and seconds, for
                                    // example 65000 ms shows as 1:05.
                                    String time = DurationFormatter.format(delta, "m:ss");
                                    elapsedText.setText(time);
                                }
                            }

                            // The timer re-arms itself only while isRecording is true, so clearing
                            // that flag ends the tick chain without removing pending messages;
                            // each tick adds 200 ms, giving five display updates per second.
                            sendMessageDelayed(obtainMessage(0), 200L);
                        }
                    }
                    break;
                case 4:
                    // force-dismiss the record dialog
                    delayHandler.removeMessages(4);
                    // A locked recording must survive the force-dismiss message, so this returns
                    // before any state is cleared; the pending copies of message 4 are already
                    // removed above either way.
                    if (isRecordLocked) return;
                    if (isRecording) {
                        stopRecording();
                    }
                    isSending = false;
                    isRecordLocked = false;
                    forceRefresh = false;
                    onTextOrVoiceClicked(false);
                    break;
                case 3:
                    // touch timeout
                    delayHandler.removeMessages(3);
                    // The flags are cleared before the check below, so the check always passes and
                    // the touch timeout always switches the input back to text mode.
                    isSending = false;
                    isRecordLocked = false;
                    forceRefresh = false;
                    if (!isSending && !isRecordLocked) {
                        onTextOrVoiceClicked(false);
                    }
                    break;
                case 2:
                    ((ChatView) presenter).setInputEnabled(true);
                    break;
                case 5:
                    // look for a link in the typed text and load its preview
                    String pattern = UrlPreviewUtil.extractFirstUrl(messageInput.getText().toString());
                    if (!TextUtils.isEmpty(pattern)) {
                        UrlPreviewUtil.fetchPreview(pattern, new UrlPreviewUtil.UrlPreviewCallback() {
                            @Override
                            public void onPreviewLoaded(UrlPreviewUtil.LinkPreview preview) {
                                // Only the last successful preview is kept; a failed lookup leaves
                                // the previous lastUrlInfo in place.
                                lastUrlInfo = preview;
                            }

                            @Override
                            public void onPreviewFailed() {
                                Log.e(TAG, "onParseError");
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void check2FAAndShowContextMenu(DecoratedFeed feed, View view) {
        Log.i(TAG, "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);

        if (feed == null) {
            Log.w(TAG, "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }
        String boardId = feed.getFeed().getBoardId();
        ChatController controller = (ChatController) KeyedCache.getInstance().get(boardId, "ChatController");
        // The context menu opens straight away when no controller is cached for the board, the
        // controller has no verification callback, or the feed is not in an accepted status; the
        // 2FA prompt is only shown for accepted feeds on a board that registered a callback.
        if (controller == null || controller.getBooleanCallback() == null || !isAcceptedStatus(feed)) {
            Log.i(TAG, "check2FABeforeShowContextMenu: No 2FA required");
            showItemContextMenu(view, feed);
            return;
        }
        controller.getBooleanCallback().verify(view, new Callback<Boolean>() {

            @Override
            public void onCompleted(Boolean verified) {
                Log.i(TAG, "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", verified);
                // When verification fails or errors, the menu stays closed and nothing else
                // happens.
                if (verified) {
                    showItemContextMenu(view, feed);
                }
                //do nothing if 2FA is failed.
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.e(TAG, "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", error, errorMsg);
            }
        });
    }

    private void handleUploadState(Resource res) {
        Resource.ResourceStatus status = res.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            ensureFloatView();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideFloatingView();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideFloatingView();
            AndroidUtils.showSomethingWentWrongWithOk(getHostActivity(), null);
        }
    }

    private void setAiPreviousVisible(boolean hasPrevious) {
        // Outside team boards this returns without touching any view, so visibility set by other
        // code is left as is.
        boolean visible = binder != null && binder.isTeamBoard();
        if (!visible) {
            return;
        }

        long dayBoundary = DateFormatUtils.yesterdayMillis();
        // Empty state and the previous button both require no earlier history and a last feed
        // older than the start of yesterday's boundary; a local binder also shows the empty state
        // even with a recent feed, but never the previous button.
        boolean showEmpty = visible && !hasPrevious && (binder.getLastFeedTimestamp() < dayBoundary || binder.isLocal());
        boolean showPrevious = visible && !hasPrevious && binder.getLastFeedTimestamp() < dayBoundary;
        if (refreshLayout != null) {
            refreshLayout.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        }

        if (aiEmptyLayout != null) {
            aiEmptyLayout.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        }

        if (buttonPrevious != null) {
            buttonPrevious.setVisibility(showPrevious ? View.VISIBLE : View.GONE);
        }
    }

    private void dismissUserPopupIfRemoved(List list) {
        PingUserAlertsManager popup = userPopup;
        if (popup != null) {
            BinderMember member = popup.getUser();
            // The popup is closed when its user appears in the given list, which is treated as the
            // list of removed members.
            if (member != null && MemberUtils.containsMember(list, member)) {
                userPopup.dismiss();
            }
        }
    }

    private void showRecordingPage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openFeed(feed, PageType.RECORDING_PAGE);
    }

    private void setDividersVisible(boolean visible) {
        View topDivider = this.topDivider;
        if (topDivider != null) {
            topDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        View bottomDivider = this.bottomDivider;
        if (bottomDivider != null) {
            bottomDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean checkRecordAudioPermission(final Runnable action) {
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return false;
        }

        PermissionHelper.PermissionCallback callback = requestCode -> runOnGranted(action, requestCode);
        // The grant callback is registered with request code 20190 before the check, so it is in
        // place whether or not the permission is already held. A true result means the caller can
        // act now; with false, the action runs later through runOnGranted only if a grant arrives
        // for that code.
        FragmentResultHelper.register(activity, 20190, callback);

        if (PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }

        return false;
    }

    private void openSttEditor(View view) {
        SttEditingViewModel viewModel = new ViewModelProvider(requireActivity()).get(SttEditingViewModel.class);
        viewModel.setSttRecognizer(sttRecognizer);
        viewModel.setHint(messageInput.getText().toString());
        viewModel.setOnTextChanged(text -> setInputText(text));
        viewModel.setOnBack(text -> restoreSelection(text));
        viewModel.setOnSend(text -> triggerSend(text));
        // The dialog is opened at the current cursor position of the composer, so text dictated in
        // the editor can be inserted where the cursor was.
        SttEditingDialog.Companion.show(getParentFragmentManager(), null, Selection.getSelectionStart(messageInput.getText()));
    }

    private void showCancelUploadDialog(BinderFeed feed) {
        if (feed == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        builder.setMessage(ApplicationDelegate.getString(R$string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(R$string.Confirm, this);
        builder.setNegativeButton(R$string.Cancel, this);
        Bundle args = new Bundle();
        // The dialog carries the object and item ids in its arguments so the confirm handler can
        // find the upload to cancel after the dialog is recreated.
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialogFragment(cancelUploadDialog = builder.build(), TAG_CANCEL_UPLOAD_DIALOG);
    }

    private void updateExpandButton() {
        // The expand button appears once the composer reaches four lines and hides again below
        // that.
        if (messageInput.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    private void onMoreClick(View view) {
        showMoreMenu(view);
    }

    private void selectFirstItem(FeedAttachment attachment) {
        List<BinderFile> files = new ArrayList<>();
        List<BinderPage> pages = new ArrayList<>();
        for (BinderItem item : attachment.getItems()) {
            if (item instanceof BinderFile) {
                files.add((BinderFile) item);
                continue;
            }
            if (item instanceof BinderPage) {
                pages.add((BinderPage) item);
            }
        }
        // Files take precedence over pages: a page is only selected when the attachment has no
        // file, and only the first item of the chosen kind is used. An attachment with neither
        // leaves both selections unchanged.
        if (!files.isEmpty()) {
            selectedFile = files.get(0);
        } else if (!pages.isEmpty()) {
            selectedPage = pages.get(0);
        }
        pendingFeed = null;
        updateSelectedItem();
    }

    private void showDeleteItemDialog(BinderFeed chat) {
        if (chat == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        String title = ApplicationDelegate.getString(R$string.Delete_Item_);
        String msg = ApplicationDelegate.getString(R$string.confirm_delete_position_comment);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R$string.Delete, this);
        builder.setNegativeButton(R$string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", chat.getObjectId());
        args.putString("itemId", chat.getId());
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), TAG_DELETE_ITEM_DIALOG);
    }

    private void updateInputVisibility(boolean forceVisible) {
        // Forcing visibility shows the text field and action row but leaves the extras view and
        // attach button untouched; edit mode relies on this to show input even when config
        // disables it.
        if (forceVisible) {
            View view = messageInput;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            View actions = inputActionsContainer;
            if (actions != null) {
                actions.setVisibility(View.VISIBLE);
            }
        } else if (presenter != null) {
            ChatConfig config = ChatConfigManager.getInstance().getConfig();
            boolean inputEnabled;
            // With no chat config loaded, input defaults to enabled.
            if (config != null) {
                inputEnabled = ChatConfigManager.getInstance().getConfig().isInputEnabled();
            } else {
                inputEnabled = true;
            }
            View view = messageInput;
            if (view != null) {
                view.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            }
            View extras = inputExtrasView;
            if (extras != null) {
                extras.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            }
            View actions = inputActionsContainer;
            if (actions != null) {
                actions.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
            }
            boolean showAttach = true;
            // Attach is hidden on team boards regardless of config, and otherwise hidden when a
            // config exists and either disables attachments or the feature flag disallows them;
            // with no config and a non-team board it stays visible.
            if (ChatConfigManager.getInstance().getConfig() != null
                    && (!ChatConfigManager.getInstance().getConfig().isAttachEnabled() || !FeatureConfig.isAttachAllowed())
                    || binder.isTeamBoard()) {
                showAttach = false;
            }
            View attach = attachButton;
            if (attach != null) {
                attach.setVisibility(showAttach ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void onSelectAllClick(CheckBox box, View view) {
        if (box.isChecked()) {
            selectAll();
        } else {
            deselectAll();
        }
    }

    private void openFeedAttachment(BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openFeedItem(feed, feed.getAttachment(), pageType);
    }

    private void showDeleteMessageDialog(BinderFeed chat) {
        if (chat == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        String title = ApplicationDelegate.getString(R$string.Delete_Message);
        String msg = ApplicationDelegate.getString(R$string.Delete_this_message_and_any_associated_replies);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ApplicationDelegate.getString(R$string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R$string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", chat.getObjectId());
        args.putString("itemId", chat.getId());
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), TAG_DELETE_ITEM_DIALOG);
    }

    private void requestEnableInput() {
        // Input is re-enabled through the main-thread handler, so callers on other threads can use
        // this.
        delayHandler.sendEmptyMessage(2);
    }

    private void startEditMessage(DecoratedFeed feed, MessageContent content) {
        clearReply();
        BinderFeed editFeed = editingFeed = feed.getFeed();
        // Mode 0 is switched away from before editing starts so the text composer is active for
        // the edited message.
        if (listMode == 0) {
            switchInputMode();
        }
        STTViewHelper helper = sttViewHelper;
        if (helper != null) {
            helper.hide();
        }
        setEditMode(true);
        // Edit mode is set even when the feed, input or content is missing; only the text loading
        // and keyboard are skipped then.
        if (editFeed != null && messageInput != null && content != null) {
            editingText = MessageTextUtil.toEditableText(content);
            updateInputVisibility(true);
            messageInput.setText(editingText);
            messageInput.setSelection(editingText.length());
            // The keyboard is shown 200 ms later so the input has applied its visibility and text
            // before requesting focus.
            messageInput.postDelayed(() -> showKeyboard(), 200L);
        }
    }

    private void showDeleteFileDialog(BinderFeed chat, String tag) {
        if (chat == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        String title = ApplicationDelegate.getString(R$string.Dlg_title_delete_file);
        String msg = ApplicationDelegate.getString(R$string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ApplicationDelegate.getString(R$string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString(R$string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", chat.getObjectId());
        args.putString("itemId", chat.getId());
        builder.setArguments(args);
        // The tag comes from the caller, so the delete-file confirmation can be told apart by tag
        // in the shared dialog handler.
        super.showDialogFragment(builder.build(), tag);
    }

    private void discardRecording() {
        Log.d(TAG, "discardRecording");
        // The recorder is stopped with true, and the in-progress feed is dropped, so nothing from
        // this recording is sent.
        AudioRecorder.getInstance().stop(true);
        AudioPlaybackManager playbackManager = audioPlaybackManager;
        // Screen-keep-on stays set while audio playback is running, since playback also needs it.
        if (playbackManager != null && !playbackManager.isPlaying()) {
            AndroidUtils.setKeepScreenOn(false, getHostActivity());
        }
        isRecording = false;
        recordingFeed = null;
        isSending = false;
        isRecordLocked = false;
        forceRefresh = false;
        onTextOrVoiceClicked(false);
        showRecordingPanel(false);
        Animation animation = fadeAnimation;
        if (animation != null) {
            animation.cancel();
        }
    }

    private void onSendClick(View view) {
        sendMessage(null, false);
    }

    private void showDeleteCommentDialog(BinderFeed comment) {
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        builder.setTitle(getResources().getString(R$string.Delete_Comment));
        builder.setMessage(getResources().getString(R$string.confirm_delete_position_comment));
        builder.setPositiveButton(R$string.Delete, this);
        // Only the positive button gets this fragment as a listener, so Cancel just closes the
        // dialog.
        builder.setNegativeButton(R$string.Cancel);
        Bundle args = new Bundle();
        final BinderFeedVO vo = new BinderFeedVO();
        // The comment is copied into a parcelable value object so the delete handler can read the
        // whole feed back from the dialog arguments.
        vo.copyFrom(comment);
        args.putParcelable("BinderFeedVO", ParcelUtils.toParcelable(vo));
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), TAG_DELETE_COMMENT_DIALOG);
    }

}
