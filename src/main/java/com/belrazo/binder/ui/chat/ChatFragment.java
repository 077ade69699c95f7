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
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXAIBanner;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.action.AudioPlaybackManager;
import app.core.KeyedCache;
import app.events3.Callback;
import app.chat.ChatFeed;
import contract.IntentResultContract;
import app.chat.ChatController;
import app.core2.ApplicationDelegate;
import app.model.Resource;
import app.feed.model.DecoratedFeed;
import app.mention.MentionListAdapter;
import app.model.BinderPage;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import permission.PermissionHelper;
import app.image.DurationFormatter;
import app.image.DateFormatUtils;
import app.image.UrlPreviewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.content.DialogInterface;
import com.google.gson.Gson;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import app.config.FeatureFlags;
import app.model.Activity2;
import app.model.Board;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.SignatureFile;
import app.model.Transaction;
import app.image.MemberListHelper;
import app.image.SharedPrefsUtil;
import app.image.UserNames;
import app.collab.MepCoreManager;
import app.prinorio.PrinoRioFragment;
import app.folder.select.SelectFolderFragment;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.view.MotionEvent;
import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import dialog.AlertDialogBuilder;
import meet.config.MeetFeatureConfig;
import app.feed.model.MeetAccessType;
import app.image.BinderActionUtil;
import app.image.FilePathUtil;
import app.image.RoutingUtil;
import app.image.ViewModelFactory;
import app.image.ErrorHandler;
import app.common.MeetUtil;
import app.model.BinderEntity;
import app.model.BinderPositionComment;
import app.model.UserEntity;
import app.model.WorkflowStep;
import org.parceler.ParcelWrapper;
import app.task.DeviceHelper;
import java.io.File;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.widget.PopupMenu;
import app.model.Task2;
import app.binder.SessionManager;
import app.image.ActivityTextFormatter;
import app.image.BinderItemChecks;
import app.image.BinderUtil;
import app.image.ContentPermissions;
import app.image.FileListUtils;
import app.image.FileUtils;
import app.image.PageHelper;
import app.image.WorkflowUtil;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.Editable;
import app.binder.MyProfileInteractorImpl;
import app.esign.SignFlowDetailsFragment;
import app.feed.model.PlaybackMode;
import app.model.SigningTask;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.talmelor.service.docusign.DocuSignUtil;
import todo2.TodoDetailsFragment;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import androidx.fragment.app.FragmentManager;
import com.belrazo.binder.ui.common.ConfigPrefs;
import app.addfile.FileImportFragment;
import app.workspace.MagicLinkUtils;
import app.image.FragmentUtil;
import app.files.PageElementsSource;
import app.image.DownloadHelper;
import theme.ThemeColors;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import ai.assistant.AIAssistantJson;
import bus.AppEventBus;
import app.util2.CollectionUtils;
import app.events2.Payload;
import app.image.ToastUtil;
import app.model.TodoEntity;
import todo.ReminderPicker;
import app.prinorio.CopyBinderFragment;
import app.core.ParcelableUser;
import android.view.Gravity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji2.ReactionUserListActivity;
import java.net.MalformedURLException;
import java.net.URL;
import app.binder.ResultCallback2;
import app.binder.TodoProfileInteractor;
import app.binder.BinderTransactionInteractor;
import app.image.ActivityLogUtil;
import app.image.SnackbarUtils;
import app.meet3.SingleChoiceAdapter;
import app.meet.MeetInfo;
import app.binder.BinderService;
import app.branding.BrandingManager;
import app.collab.AclManager;
import app.call5.CallPresenter;
import app.chat.Chat;
import app.image.VCardExporter;
import app.livechat.MEPClientDelegate;
import app.meet.client.MEPClient;
import app.meet4.CallStarter;
import app.model.Bot;
import com.belrazo.binder.ui.page.ContactFileDetailsFragment;
import ezvcard.VCard;
import java.util.Arrays;
import java.util.Collections;
import app.action.AudioItemViewHolder;
import app.events2.EventBus;
import app.image.ImageRecycler;
import app.meet.component.MeetTransactionHandler;
import app.binder.share.SharePresenter;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import app.image.ImePadding;
import app.ui.RichTextCallbacks;
import app.ui.RichTextElement;
import app.image.WorkspaceStates;
import java.util.Iterator;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import app.events2.ActionRequest;
import app.model.User;
import org.parceler.Parcels;
import android.os.Parcelable;

public class ChatFragment extends MxPresenterFragment<ChatView> implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ChatItemListener,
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
    private MaterialButton attachButton;
    private Button bannerButton;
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
    private TextView headerTitleView;
    private View headerView;
    private View footerView;
    private Handler handler;
    private ImageView statusIcon;
    private View statusView;
    private UrlPreviewUtil.LinkPreview lastUrlInfo;
    private ChatStatusBinder statusBinder;
    private View rootView;
    private View replyView;
    private View coverView;
    private FlexibleRichTextView replyTextView;
    private AcdStatusController acdBanner;
    private AlertDialogFragment cancelUploadDialog;
    private UserBinder binder;
    private float touchDownX;
    private float touchDownY;
    private boolean isTouching;
    private LinearLayout recordLayout;
    private AlphaAnimation fadeAnimation;
    private TextView recordHintText;
    private TextView recordTimeText;
    private String binderId;
    private View contentView;
    private ContextThemeWrapper wrapperContext;
    private MaterialButton expandButton;
    private DecoratedFeed recordingFeed;
    private boolean isRecording;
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
    private TextView statusText;
    private View topDivider;
    private View lockView;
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
    private Map<BoardUserGroup, Long> userTimestamps = new HashMap<>();
    private long lastUpdateTime = 0L;
    DecoratedFeed pendingFeed = null;
    File2 selectedFile = null;
    BinderPage selectedPage = null;
    private Feed2 editingFeed = null;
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
                    ((ChatView) presenter).refreshOfficeHourStatus();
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
    private Feed2 selectedFeed = null;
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
                    ((ChatView) presenter).setAwayFromBottom(true);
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
            public void onSuccess(Boolean verified) {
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

    private void handleUploadState(app.chatdata.Resource res) {
        app.chatdata.Resource.ResourceStatus status = res.getStatus();
        if (status == app.chatdata.Resource.ResourceStatus.REQUESTING) {
            ensureFloatView();
        } else if (status == app.chatdata.Resource.ResourceStatus.COMPLETED) {
            hideFloatingView();
        } else if (status == app.chatdata.Resource.ResourceStatus.FAILED) {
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

        if (aiPreviousInteractionsButton != null) {
            aiPreviousInteractionsButton.setVisibility(showPrevious ? View.VISIBLE : View.GONE);
        }
    }

    private void dismissUserPopupIfRemoved(List list) {
        PingUserAlertsManager popup = attachmentPopup;
        if (popup != null) {
            User member = popup.getBackupUser();
            // The popup is closed when its user appears in the given list, which is treated as the
            // list of removed members.
            if (member != null && containsMember(list, member)) {
                attachmentPopup.dismiss();
            }
        }
    }

    private static boolean containsMember(List list, User member) {
        for (Object item : list) {
            if (item instanceof User && TextUtils.equals(((User) item).getUserId(), member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private void onVideoClick(Feed2 feed) {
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
        permissionHelper.requestByCode(activity, 20190, callback);

        if (PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }

        return false;
    }

    private void onExpandContentClick(View view) {
        SttEditingViewModel viewModel = new ViewModelProvider(requireActivity()).get(SttEditingViewModel.class);
        viewModel.setSttRecognizer(mentionListAdapter);
        viewModel.setHint(messageInput.getText().toString());
        viewModel.setOnTextChanged(text -> setInputText(text));
        viewModel.setOnBack(text -> restoreSelection(text));
        viewModel.setOnSend(text -> triggerSend(text));
        // The dialog is opened at the current cursor position of the composer, so text dictated in
        // the editor can be inserted where the cursor was.
        SttEditingDialog.Companion.show(getParentFragmentManager(), null, Selection.getSelectionStart(messageInput.getText()));
    }

    private void cancelUpload(Feed2 feed) {
        if (feed == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        builder.setMessage(ApplicationDelegate.getString2(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        // The dialog carries the object and item ids in its arguments so the confirm handler can
        // find the upload to cancel after the dialog is recreated.
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog2(cancelUploadDialog = builder.build(), TAG_CANCEL_UPLOAD_DIALOG);
    }

    private void refreshExpandButton() {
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

    private void updateFromDocument(BinderReference attachment) {
        List<File2> files = new ArrayList<>();
        List<BinderPage> pages = new ArrayList<>();
        for (EntityBase item : attachment.getEntities()) {
            if (item instanceof File2) {
                files.add((File2) item);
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

    private void showDeleteItemDialog(Feed2 chat) {
        if (chat == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.Delete_Item_);
        String msg = ApplicationDelegate.getString2(R.string.confirm_delete_position_comment);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", chat.getObjectId());
        args.putString("itemId", chat.getId());
        builder.setArguments(args);
        super.showDialog2(builder.build(), TAG_DELETE_ITEM_DIALOG);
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
            ChatFeed config = audioHelper;
            boolean inputEnabled;
            // With no chat config loaded, input defaults to enabled.
            if (config != null) {
                inputEnabled = config.isSendEnabled();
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
            if (config != null
                    && (!config.isUploadAllowed() || !MeetFeatureConfig.canAddFile())
                    || binder.isTeamBoard()) {
                showAttach = false;
            }
            View attach = attachButton;
            if (attach != null) {
                attach.setVisibility(showAttach ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void onShowChatClick(CheckBox box, View view) {
        if (box.isChecked()) {
            showChatMode();
        } else {
            hideChatMode();
        }
    }

    private void openFeed(Feed2 feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openFeedItem(feed, pageType);
    }

    private void showDeleteMessageDialog(Feed2 chat) {
        if (chat == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.Delete_Message);
        String msg = ApplicationDelegate.getString2(R.string.Delete_this_message_and_any_associated_replies);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", chat.getObjectId());
        args.putString("itemId", chat.getId());
        builder.setArguments(args);
        super.showDialog2(builder.build(), TAG_DELETE_ITEM_DIALOG);
    }

    private void requestEnableInput() {
        // Input is re-enabled through the main-thread handler, so callers on other threads can use
        // this.
        delayHandler.sendEmptyMessage(2);
    }

    private void showFeedDraft(DecoratedFeed feed, Feed content) {
        clearReply();
        Feed2 editFeed = editingFeed = feed.getFeed();
        // Mode 0 is switched away from before editing starts so the text composer is active for
        // the edited message.
        if (listMode == 0) {
            switchInputMode();
        }
        STTViewHelper helper = sttHelper;
        if (helper != null) {
            helper.hideListeningContainer();
        }
        setEditBarVisible(true);
        // Edit mode is set even when the feed, input or content is missing; only the text loading
        // and keyboard are skipped then.
        if (editFeed != null && messageInput != null && content != null) {
            editingText = content.getText() != null ? content.getText() : "";
            updateInputVisibility(true);
            messageInput.setText(editingText);
            messageInput.setSelection(editingText.length());
            // The keyboard is shown 200 ms later so the input has applied its visibility and text
            // before requesting focus.
            messageInput.postDelayed(() -> showKeyboard(), 200L);
        }
    }

    private void showDeleteFileDialog(Feed2 chat, String tag) {
        if (chat == null) return;
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.Dlg_title_delete_file);
        String msg = ApplicationDelegate.getString2(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", chat.getObjectId());
        args.putString("itemId", chat.getId());
        builder.setArguments(args);
        // The tag comes from the caller, so the delete-file confirmation can be told apart by tag
        // in the shared dialog handler.
        super.showDialog2(builder.build(), tag);
    }

    private void cancelPendingRefresh() {
        Log.d(TAG, "discardRecording");
        // The recorder is stopped with true, and the in-progress feed is dropped, so nothing from
        // this recording is sent.
        VoiceRecorder.getInstance().stopRecording(true);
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

    private void showDeleteCommentDialog(Feed2 comment) {
        final AlertDialogFragment.AlertDialogBuilder builder =
                new AlertDialogFragment.AlertDialogBuilder(requireContext());
        builder.setTitle(getResources().getString(R.string.Delete_Comment));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        // Only the positive button gets this fragment as a listener, so Cancel just closes the
        // dialog.
        builder.setNegativeButton(R.string.Cancel);
        Bundle args = new Bundle();
        final BinderFeedVO vo = new BinderFeedVO();
        // The comment is copied into a parcelable value object so the delete handler can read the
        // whole feed back from the dialog arguments.
        vo.copyFrom(comment);
        args.putParcelable("BinderFeedVO", ParcelUtils.toParcelable(vo));
        builder.setArguments(args);
        super.showDialog2(builder.build(), TAG_DELETE_COMMENT_DIALOG);
    }
private ImageView avatarImage;
private Button sendButton;
    private MaterialButton recordButton;
private TextView headerView2;
private View bannerView;
private LinearLayout inboxWarnLayout;
private RelativeLayout inputBar;
private Button attachButton2;
private ChatFeedAdapter chatAdapter2;
private boolean awaitingScrollToPosition;
private boolean cancelled;
private boolean pendingRefresh;
private ChatFeed audioHelper;
private SingleChoiceAdapter mediaHelper;
private ChatViewModel chatViewModel;
private ListView messageList;

/**
 * The pending flag is consumed here, so each flagged send triggers exactly one agent request.
 */
private void afterSendText(String text) {
        Log.d("ChatFragment", "doAfterSendText: ");
        if (chatViewModel.getPendingFlag()) {
                chatViewModel.requestToChatAgent(text);
                chatViewModel.setPendingFlag(false);
        }
}
private View acdStatusLayout;
private void onAiStopClick(View view) {
        presenter.showNote("TERMINATED");
}
/**
 * The boxed position is unboxed when passed on, so it must not be null. Only resources with a file
 * are opened.
 */
private void onEmailResource(Feed2 feed, Integer position) {
        Resource resource = getResourceAt(feed, position);
        if (resource == null) {
                Log.e("ChatFragment", "No resource");
                return;
        }
        File2 file = resource.getResourceFile();
        if (file != null) {
                Board binder = feed.getBoard();
                Navigator.navigateToPageView2(getHostContext(), binder, file);
        }
}
/**
 * The objectId and itemId extras let the dialog callback identify which feed to delete. Nothing is
 * shown for a null feed.
 */
private void showDeleteMessageDialog(Feed2 feed, String tag) {
        if (feed == null) {
                return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.Delete_Message);
        String message = ApplicationDelegate.getString2(R.string.Delete_this_message);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Delete), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog2(builder.create(), tag);
}
/**
 * A mention found in the outgoing text marks the send as pending an agent request. The text itself
 * is returned unchanged.
 */
private String beforeSendText(String text) {
        Log.d("ChatFragment", "doBeforeSendText: ");
        if (MemberListHelper.findMentionedUser(text, new ArrayList<>(mentionListAdapter.getItems()), binder) != null) {
                chatViewModel.setPendingFlag(true);
        }
        return text;
}
/**
 * ListView positions count header views, so the adapter index is shifted by the header count
 * before selecting.
 */
private void scrollToPosition(int listIndex, int scrollOffset) {
        messageList.setSelectionFromTop(listIndex + messageList.getHeaderViewsCount(), scrollOffset);
}
private void emailResourceShare(Feed2 feed, int index) {
        if (feed == null) {
                Log.e("ChatFragment", "onEmailResourceShareClick(), feed is null");
                return;
        }

        // The list is checked here because getResourceAt reads its size without a null check.
        List<Resource> resources = feed.getResources();
        if (resources == null) {
                return;
        }

        Resource resource = getResourceAt(feed, index);
        forwardToPresenter(feed, resource);
}

/**
 * No dialog is shown for a null or locked item.
 */
private void showCallBackDialog(BoardUserGroup item) {
        if (item == null) return;
        if (item.isLocked()) return;

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getString2(R.string.You_are_about_to_make_a_call);
        String message = ApplicationDelegate.getFormattedString(R.string.You_are_about_to_call_back,UserNames.getDisplayName(item));

        builder.setTitle(title).setMessage(message);
        Bundle args = new Bundle();
        args.putString("objectId", item.getObjectId());
        args.putString("itemId", item.getId());
        builder.setExtras(args);
        builder.setPositiveButtonRes(R.string.Call, this);
        builder.setNegativeButtonRes(R.string.Cancel, this);
        super.showDialog2(builder.create(), "dial_missed_call_dlg");
}
private void scrollToTop() {
        int top = 50;
        messageList.setSelectionFromTop(0, top);
}
/**
 * A BinderPage contributes its underlying file, so the target picker receives files only.
 */
private void copyResources(Feed2 feed, BinderReference binderRef) {
        List<File2> allFiles = new ArrayList<>();
        ArrayList<BinderPage> pages = new ArrayList<>();
        for (EntityBase obj : binderRef.getEntities()) {
                if (obj instanceof File2) {
                        File2 f = (File2) obj;
                        allFiles.add(f);

                } else if (obj instanceof BinderPage) {
                        BinderPage p = (BinderPage) obj;
                        allFiles.add(p.getFile());
                }
        }

        // Call to open select target binder
        openSelectFolder(feed, allFiles, pages);
}
/** Members were added to the workspace (e.g. an invited backup user): the @mention list is reloaded. */
private void onContactsUpdated(List<BoardUserGroup> members) {
        Log.d(TAG, "onContactsUpdated: {}", members);
        if (presenter != null) {
                presenter.loadMentionMembers();
        }
}

/** The reminder picker's Clear on a to-do: its reminder is removed (time 0). */
private void onTodoRemindClick(Task2 task, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
                onTodoRemindTimeSet(task, 0);
        }
}

/** Sets the current user's reminder of the to-do (0 = none). */
private void onTodoRemindTimeSet(Task2 task, long time) {
        TodoProfileInteractor interactor = new TodoProfileInteractor();
        interactor.loadBoardDetails(task, null);
        interactor.markAsRead(time, false, null);
}

/** The reminder picker's Clear on an action: its reminder is removed (time 0). */
private void onTransactionRemindClick(Transaction transaction, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
                onTransactionRemindTimeSet(transaction, 0);
        }
}

/** Sets the current user's reminder of the action (0 = none). */
private void onTransactionRemindTimeSet(Transaction transaction, long time) {
        BinderTransactionInteractor interactor = new BinderTransactionInteractor();
        interactor.bind(transaction, null);
        interactor.setReminderTime(time, null);
}

/**
 * Transactions of type 75 go straight to the envelope editor, with no confirmation, unless already
 * completed. Completed ones are silently ignored. All other feeds require confirmation first,
 * because editing discards completed progress.
 */
private void editFeedItem(int position, Feed2 feed) {
        Transaction transaction = feed.getTransaction();
        if (transaction != null && transaction.getType() == 75) {
                if (transaction.isCompleted()) {
                        return;
                }

                // Open edit signature request
                Intent intent = NewEnvelopeActivity.createActionIntent(requireContext(), transaction.getObjectId(), transaction);
                startActivity(intent);
                return;
        }

        new AlertDialogBuilder(requireContext())
                .setTitleRes(R.string.Action_in_progress)
                .setMessageRes(R.string.This_action_has_already_started_and_the_assignee_can_review_and_act_on_it_while_you_are_editing_Any_already_completed_progress_will_be_lost)
                .setPositiveButton(R.string.Edit, (dialog, which) -> {
                        onEditConfirmed(position, feed, dialog, which);
                })
                .setNegativeButton(R.string.Cancel, null)
                .showDialog();
}
/**
 * Builds the link-preview JSON to send with a message. It returns an empty string when link
 * preview is off for the org or the text has no URL.
 */
private String buildLinkJson(String newMessage, Feed oldFeed) {
        String newUrl = "";
        if (MepCoreManager.getInstance().getOrgConfig().isLinkPreviewEnabled()) {
                newUrl = UrlPreviewUtil.extractFirstUrl(newMessage);
                if (!TextUtils.isEmpty(newUrl)) {
                        // When editing, the old feed's preview is reused as-is if its URL matches
                        // the normalized new URL, so an unchanged link keeps its existing preview.
                        if (oldFeed != null && !TextUtils.isEmpty(oldFeed.getPreviewJson())) {
                                try {
                                        UrlPreviewUtil.LinkPreview linkPreview = new Gson().fromJson(oldFeed.getPreviewJson(), UrlPreviewUtil.LinkPreview.class);
                                        if (TextUtils.equals(linkPreview.getUrl(), UrlPreviewUtil.toHttps(newUrl))) {
                                                return oldFeed.getPreviewJson();
                                        }
                                } catch (Exception e) {
                                        Log.e("ChatFragment", "to json error");
                                }
                        }

                        // The cached lastUrlInfo is compared by normalized URL. On a miss, only
                        // the raw URL and the current time in milliseconds are sent, e.g. { "url":
                        // "...", "timestamp": 1700000000000}.
                        if (lastUrlInfo == null || !TextUtils.equals(UrlPreviewUtil.toHttps(newUrl), lastUrlInfo.getUrl())) {
                                long time = System.currentTimeMillis();
                                String content = "{ \"url\": \"" + newUrl + "\", \"timestamp\": " + time + "}";
                                return content;
                        }
                        else {
                                // 如果URL一样 说明已经有预览信息了 json的timestamp应该需要一样
                                return new Gson().toJson(lastUrlInfo);
                        }
                }
        }
        return "";
}
/**
 * Scrolls after layout so the first unread item sits below everything shown above the list. The
 * offset starts at 16dp and adds the height of each visible banner, header, warning and status
 * bar. For example, at density 2 with a 100px header, the offset is 32 + 100 = 132px.
 */
private void onUnreadBadgeClick(View v) {
        int topY = UIDeviceHelper.dpToPx(getHostContext(),16);
        if (bannerView.isShown()) {
                topY += bannerView.getHeight();
        }
        if (headerView.isShown()) {
                topY += headerView.getHeight();
        }
        if (actionBanner.isShown()) {
                topY += actionBanner.getHeight();
        }
        if (inboxWarnLayout.isShown()) {
                topY += inboxWarnLayout.getHeight();
        }
        if (acdStatusLayout.isShown()) {
                topY += acdStatusLayout.getHeight();
        }
        if (chatAdapter2 != null) {
                int pos = chatAdapter2.findNewLinePosition();
                if (pos != -1) {
                        final int yOffset = topY;
                        // Posted so the scroll runs after the list has laid out its rows.
                        messageList.post(() -> scrollToPosition(pos, yOffset));
                } else {
                        // With no unread position known, the flag records that a scroll is still
                        // owed once more feeds arrive.
                        awaitingScrollToPosition = true;
                        // If the feed sequence is below the row count, including headers, the
                        // whole history is already present and scrolling to the top is enough.
                        // Otherwise more feeds are requested.
                        if (feedSequence - getListItemCount() < 0) {
                                messageList.post(() -> scrollToTop());
                        } else {
                                if (presenter != null) {
                                        presenter.loadFeeds(true, null,false);
                                }
                        }

                }
        }
        actionLayout.setVisibility(View.GONE);
        // Set on every call, whichever scroll branch ran.
        hasPendingSend = true;
}
/**
 * The copy action type, id and presenter copy list are set only when there are files to copy. The
 * binder picker is shown when the presenter allows choosing a binder. Otherwise the fragment jumps
 * directly to the folder picker.
 */
private void openSelectFolder(Feed2 feed, List<File2> allFiles, List<BinderPage> allPages) {
        if (feed == null) return;
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getControllerKey());
        args.putInt("action_module", 2);
        if (allFiles != null && !allFiles.isEmpty()) {
                args.putString("action_type", "action_copy_feed_resource");
                args.putInt("action_id", 124);
                if (presenter != null) {
                        presenter.setCopyFiles(allFiles);
                }
        }

        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", isChatReady());
        // The fragment's own UserBinderVO is passed through, so the picker works against the same
        // binder. This requires non-null arguments.
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if (presenter != null && presenter.canPrinoRio()) {
                UIDeviceHelper.showFragment(getHostContext(), Navigator.getActivityClass(8), PrinoRioFragment.class.getName(), args, "select_binder_fragment");
        } else {
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                UIDeviceHelper.showFragment(getHostContext(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
}
private void showEditRecurringDialog(Feed2 feed) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getString2(R.string.Edit_recurring_meeting));
        builder.setDialogCallback(this);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Confirm), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setExtras(args);
        super.showDialog2(builder.create(), "edit_recurring_meet_confirm_dlg");
}
/**
 * Returns null when there are no arguments or no UserBinderVO.
 */
private String getControllerKey() {
        if (getArguments() == null) {
                return null;
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        String key = binderVO != null ? binderVO.toUserBinder().getBinderId() : null;
        return key;
}
/**
 * The edit target is cleared before the view finishes, so a cancelled edit is not applied later.
 */
private void onCancelClick(View view) {
        cancelled = true;
        if (presenter != null) {
                presenter.setEditTarget(null,null);
                presenter.finishView();
        }
        setPageIndex(false, 0);
}
private void openMoveFiles(File2 file2) {
        if (file2 == null) return;

        Bundle args = new Bundle();
        args.putString("sourceBoardId", getControllerKey());
        args.putBoolean("only_show_folders", true);
        args.putInt("action_module", 2);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        EntityVO resourceVO = new BinderFileVO();
        resourceVO.setItemId(file2.getId());
        resourceVO.setObjectId(file2.getObjectId());
        args.putParcelable("entity", ParcelUtils.wrap(resourceVO));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UIDeviceHelper.showFragment(getHostContext(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
}
/**
 * Code 3000 gets the no-connection text, and every other code gets the generic one. Retry hands
 * the original fetch arguments back unchanged.
 */
private void showErrorDialog(int code, boolean fetchMore, String callOnFailure) {
        AlertDialogBuilder b = new AlertDialogBuilder(requireContext());
        if (code == 3000) {
                b.setTitleRes(R.string.No_internet_connection);
                b.setMessageRes(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
                b.setTitleRes(R.string.Something_went_wrong);
                b.setMessageRes(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        b.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, (dialog, which) -> onRetryConfirmed(fetchMore, callOnFailure, dialog, which))
                .showDialog();
}
/**
 * Counts header views as well as adapter rows. Returns 0 until both the adapter and the list
 * exist.
 */
private int getListItemCount() {
        if (chatAdapter2 != null && messageList != null) {
                return chatAdapter2.getCount() + messageList.getHeaderViewsCount();
        }
        return 0;
}

private void refreshChatAdapter() {
        if (chatAdapter2 != null) {
                chatAdapter2.notifyDataSetChanged();
        }
}
private void openFileView(File2 file) {
        if (presenter != null) {
                presenter.openFile(file, null);
        }
}
private void showExternalMeetingDialog(Feed2 feedItem) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getString2(R.string.External_calendar_meeting));
        builder.setMessage(ApplicationDelegate.getString2(R.string.External_calendar_meeting_alert));
        builder.setDialogCallback(this);
        builder.setPositiveButton(ApplicationDelegate.getString2(R.string.Continue), this);
        builder.setNegativeButton(ApplicationDelegate.getString2(R.string.Cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feedItem.getObjectId());
        args.putString("itemId", feedItem.getId());
        builder.setExtras(args);
        super.showDialog2(builder.create(), "edit_external_meet_confirm_dlg");
}
/**
 * Never returns null. With no arguments or no VO it returns an empty UserBinder.
 */
private UserBinder getUserBinder() {
        if (getArguments() == null) {
                return new  UserBinder();
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return binderVO != null ? binderVO.toUserBinder() : new UserBinder();
}
/**
 * On layouts wider than 600dp, each side gets 10% of the width as padding. For example, a 1600px
 * width gives 160px left and right.
 */
private void adjustPaddingOnLayout(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int w = right - left;
        int padding = 0;
        if (w > UIDeviceHelper.dpToPx(getHostContext(), 600)) {
                padding = w * 10 / 100;
        }
        // Padding is applied only when it changes, so repeated layout passes do not reset it or
        // trigger a refresh each time. The adapter refresh is posted to run after the new padding
        // takes effect.
        if (horizontalPadding != padding) {
                messageList.setPadding(padding, messageList.getPaddingTop(), padding, messageList.getPaddingBottom());
                messageList.post(() -> refreshChatAdapter());
                horizontalPadding = padding;
        }
}

/**
 * Throws if the reference holds no file or page entities, because the first collected file is
 * opened unconditionally.
 */
private void openFirstResource(BinderReference binderRef) {
        List<File2> allFiles = new ArrayList<>();
        for (EntityBase obj : binderRef.getEntities()) {
                if (obj instanceof File2) {
                        File2 f = (File2) obj;
                        allFiles.add(f);

                } else if (obj instanceof BinderPage) {
                        BinderPage p = (BinderPage) obj;
                        allFiles.add(p.getFile());
                }
        }

        openFileView(allFiles.get(0));
}
private void onPendingInvitesClick() {
        UIDeviceHelper.startFragmentActivity(getContext(), Navigator.getActivityClass(8), MemberRequestsFragment.class, super.getArguments());
}
private ChatFeed.ChatStyle getToolbarStyle() {
        ChatFeed.ChatStyle toolbarStyle = ChatFeed.ChatStyle.STYLE_DEFAULT;
        if (audioHelper != null) {
                toolbarStyle = audioHelper.getStyle();
        }
        return toolbarStyle;
}
/**
 * The hidden state is stored per binder by appending the binder id to the key.
 */
private void hideActionsBar(View w) {
        SharedPrefsUtil.put(getContext(),"key_actions_binder_bar_is_hide" + binder.getBinderId(), Boolean.TRUE);
}
private void showChatMode() {
        if (chatAdapter2 != null) {
                chatAdapter2.applyMode(ChatListViewAdapter.ChatMode.CHAT);
                chatAdapter2.notifyDataSetChanged();
        }
}
/**
 * The title and message depend on whether the binder has no other members.
 */
private void onPendingIconClick() {
        String title = ApplicationDelegate.getString2(binder.hasNoOtherMembers() ? R.string.Messaging_disabled : R.string.Messaging_Inactive);
        String message = ApplicationDelegate.getString2(binder.hasNoOtherMembers() ? R.string.There_are_no_other_members_in_this_conversation : R.string.You_can_only_send_messages_when_all_users_are_in_the_conversation);
        new AlertDialogBuilder(requireContext()).setTitle(title)
                .setMessageText(message)
                .setNegativeButton(R.string.Dismiss, null).showDialog();
}
/**
 * Only feeds of type 200 are searched. Returns the first non-null active page, or null if there is
 * none.
 */
private BinderPage findActiveMessage(Feed2 item) {
        if (item == null) return null;
        if (item.getFeedType() == 200) {
                List<BinderPage> messages = item.getPages();
                if (messages != null) {
                        for (BinderPage message : messages) {
                                if (message == null) continue;
                                if (!message.isActive()) {
                                        continue;
                                }

                                return message;
                        }
                }
        }
        return null;
}
/**
 * The two flags passed to onDialogChoice distinguish the answers: yes is (true, false), no is
 * (false, false), and all is (false, true).
 */
private void onDialogNo(DialogInterface dialog, int which) {
        if (presenter != null) {
                presenter.onDialogChoice(false, false);
        }
}
private void hideChatMode() {
        if (chatAdapter2 != null) {
                chatAdapter2.applyMode(ChatListViewAdapter.ChatMode.NONE);
                chatAdapter2.notifyDataSetChanged();
        }
}
/**
 * Statuses 101 and 102 also clear the background. Any status not listed leaves the button as it
 * is.
 */
private void updateRecordButton(int recordStatus) {
        if (recordButton == null) {
                return;
        }

        switch (recordStatus) {
                case 101:
                case 102:
                        recordButton.setBackgroundResource(0);
                        recordButton.setIconResource(R.drawable.chat_action_record);
                        break;
                case 103:
                        recordButton.setIconResource(R.drawable.chat_action_record);
                        break;
                case 104:
                        recordButton.setIconResource(R.drawable.chat_record_stop);
                        break;
        }
}
/**
 * Returns null for a null feed, a negative index or an index past the end. The feed's resource
 * list itself must not be null.
 */
private Resource getResourceAt(Feed2 feed, int index) {
        Resource resource = null;
        if (feed != null && index >= 0) {
                List<Resource> list = feed.getResources();
                if (index < list.size()) {
                        resource = list.get(index);
                }
        }
        return resource;
}
private void onDialogYes(DialogInterface dialog, int which) {
        if (presenter != null) {
                presenter.onDialogChoice(true, false);
        }
}
private void openFeedItem(Feed2 feed, PageType type) {
        if (feed == null) return;

        Activity2 activity = feed.getFeedActivity();
        if (activity == null) return;

        EntityBase object = activity.getTarget();
        if (object == null) return;

        if (object instanceof BinderPage) {
                final BinderPage page = (BinderPage)object;
                if (page.isDeleted()) {
                        return;
                }
                openPage(feed, type, page);
        }
        else if (object instanceof SignatureFile) {
                SignatureFile signatureFile = (SignatureFile)object;
                if (signatureFile.isDeleted()) {
                        return;
                }
                Board binder = feed.getBoard();
                Navigator.openSignatureFile(getContext(), binder, signatureFile, false);
        }
        else if (object instanceof File2) {
                openPage(feed, type, (File2)object);
        }
}
/**
 * REVERSE combined with INFINITE repeats fades out and back in, one second per cycle, until the
 * animation is cleared.
 */
private void startBlinking() {
        // Fade out over 500 milliseconds
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);

        // Repeat forever, reversing each time
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarImage.startAnimation(fadeAnimation);
}
/**
 * Defaults to 10 when there is no helper or the selected title matches none of the options.
 * Matching uses the localized menu titles, so these strings must equal the menu item titles.
 */
private int getRecurrenceScope(){
        int scope = 10;
        if (mediaHelper != null) {
                String selectedMenuItemTitle = mediaHelper.getSelectedItem();
                if (TextUtils.equals(selectedMenuItemTitle, getString(R.string.This_meeting))) {
                        scope = 10;
                } else if (TextUtils.equals(selectedMenuItemTitle, getString(R.string.This_and_following_meetings))) {
                        scope = 20;
                } else if (TextUtils.equals(selectedMenuItemTitle, getString(R.string.All_meetings))) {
                        scope = 30;
                }
        }
        return scope;
}
private void onDialogAll(DialogInterface dialog, int which) {
        if (presenter != null) {
                presenter.onDialogChoice(false, true);
        }
}

    private BinderChatViewModel viewModel;
    private BinderViewModel binderViewModel;

    private DecoratedFeed message;
    private ImageView avatarView;
    private TextView countText;
    private View emptyView;

    private View attachmentPanel;
    private LinearLayout quickActionBar;
    private Button cancelButton2;
    private View bottomView;

    private boolean isHintSkipped;
    private RelativeLayout headerContainer;

    private long lastClickTime = 0L;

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
    private void joinMeet(UserBinder binder, UserEntity user) {
        if (MeetUtil.getMeetingType(binder) == MeetAccessType.STANDARD) {
            Log.d("ChatFragment", "JOIN_MEET: anonymous joins standard meeting");
            ProgressHudManager.show(requireContext());
            LiveMeetManager.getInstance().joinSessionAsAnonymous(binder.getSessionKey(), user.getFullName(), user.getEmail(), null, new LiveMeetManager.JoinCallback() {
                @Override
                public void onSuccess(String meetId) {
                    ProgressHudManager.dismiss();
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    ProgressHudManager.dismiss();
                    AndroidUtils.showSomethingWentWrongWithOk(ChatFragment.this.requireContext(), null);
                }
            });
            return;
        }
        if (MeetUtil.getMeetingType(binder) == MeetAccessType.PRIVATE) {
            Log.d("ChatFragment", "JOIN_MEET: anonymous joins private meeting");
            AndroidUtils.showSignUpDialog(requireContext(), (dialog, which) -> onSignUpClicked(dialog, which));
            return;
        }
        String joinUrl = DeviceHelper.buildMeetLinkOnDomain(binder.getSessionKey(), !AndroidUtils.isPhoneLayout(getHostActivity()));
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

    private void sendFeedAction(Feed2 feed, Transaction.StepAction action) {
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

    private void onSttResult(app.chatdata.Resource result) {
        if (result != null) {
            switch (result.getStatus()) {
                case COMPLETED:
                    if (this.messageInput != null) {
                        AndroidUtils.clearInputFilters(this.messageInput);
                        messageInput.setText((CharSequence) result.getData());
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
     * Voice needs the presenter to allow voice messages and visible actions. When there is no audioHelper, this
     * method treats voice as allowed.
     */
    private boolean isVoiceEnabled() {
        boolean isEnabled = audioHelper != null ? audioHelper.isAllowed() : true;
        return presenter != null && ((ChatView) presenter).isVoiceMessageAllowed() && isEnabled && actionVisible;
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
    private kotlin.Unit setInputText(CharSequence text) {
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
                        uri = FilePathUtil.getFileUri(ApplicationDelegate.getContext(), file);
                    } else {
                        uri = null;
                    }
                }
                if (!TextUtils.isEmpty(path)) {
                    dismissPopup();
                    int pageType = page.getPageType();
                    if (pageType != 30 && pageType != 70) {
                        if (pageType == 40) {
                            UIDeviceHelper.playMedia(ApplicationDelegate.getContext(), uri);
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
        if (audioPlaybackManager != null && !audioPlaybackManager.isPlaying()) {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
        isRecording = false;
        uploadRecording();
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
    private kotlin.Unit restoreSelection(CharSequence sequence) {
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
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
        }

        this.binder = binder;
        this.presenter = new ChatPresenterImpl();
        ((ChatView) this.presenter).setData(binder);
        presenter.setActive(true);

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
        if (binderViewModel == null) {
            Application app = ApplicationDelegate.getInstance().getApplication();
            binderViewModel = new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(app)).get(BinderViewModel.class);
        }
        binderViewModel.observeBinder(binder.getBoardId());

        ((ChatView) presenter).attachView(this);
        // Status 10 is set for ACD binders that are not local only when the routing channel maps
        // to an entity without a bot.
        if (binder.isAcd() && binder.isLocal() == false) {
            BinderEntity mappedBinderEntity = RoutingUtil.getChannelEntity(binder.getRoutingChannel());
            if (mappedBinderEntity != null && !mappedBinderEntity.hasBot()) {
                setStatus(10L);
            }
        }
        // Team boards that are not local read the title from the arguments. A call without
        // arguments would throw here.
        if (binder.isTeamBoard() && binder.isLocal() == false) {
            String arg = getArguments().getString("extra_arg_ai_assistant_custom_data");
            presenter.setAiCustomData(arg);
            presenter.refreshList();
        }
    }

    private void ensureVoicePlayer() {
        if (audioPlaybackManager == null) {
            audioPlaybackManager = new AudioPlaybackManager(this);
        }
    }

    /**
     * Sends by clicking the send button, so it takes the same path as a user tap. The text
     * argument is not used.
     */
    private kotlin.Unit triggerSend(String text) {
        sendButton.performClick();
        return null;
    }
    private Button primaryButton;
    private Button secondaryButton;
    private EmojiconAutoMentionedTextView messageEditText;
    private ListView mentionListView;
    private TextView statusTextView;
    private ChatStatusBinder chatInputHelper;
    private View editedBar;
    private float touchStartY;
    private PingUserAlertsManager pingUserAlertsManager;
    private LinearLayout bannerContainer;
    private TextView vUserTitle;
    private ImageView vUserAvatar;
    private RelativeLayout vBinderBar;
    private Button leftButton;
    private ImageView iconImageView;
    private Button rightButton;
    private View topView;
    private View overlayView;
    private boolean hasShown;
    private long lastTimestamp = 0L;
    File2 pendingAttachment = null;
    private boolean isFirstLoad;
    private boolean isScrolling;
    private Handler uiHandler;

    /**
     * Builds and shows the long-press popup for one chat item. Which entries appear depends on the
     * feed type, the feed code, the board permissions and the state of the binder. Every entry is
     * added to group 1, and its item id is what onFeedMenuItemClick receives, so the ids must stay
     * in step with that handler. Several actions reuse one label under different ids, such as
     * Delete as 101, 105, 119, 124 and so on, so the id and not the title decides the action. The
     * third argument to menu.add is the order: entries with order 2 (Delete or Recall, and 3 for
     * one Delete) sort after those with 0 and 1.
     */
    private void showItemContextMenu(View anchorView, DecoratedFeed decoratedFeed) {
        // While a send is in progress no menu is built or shown at all.
        if (isSending) return;

        PopupMenu popupMenu = new PopupMenu(requireContext(), anchorView);
        // The listener captures decoratedFeed, so a click acts on the item that was pressed, even
        // if the list changes before the menu closes.
        popupMenu.setOnMenuItemClickListener(item -> onFeedMenuItemClick(decoratedFeed, item));

        Menu menu = popupMenu.getMenu();
        // Any edit in progress is cancelled as soon as a menu is about to be built. This happens
        // even on the paths below that return early without showing anything.
        cancelEdit();

        int type = decoratedFeed.getFeedType();
        Feed2 feed = decoratedFeed.getFeed();
        int feedCode = feed.getFeedCode();
        Activity2 activity = feed.getActivity();
        boolean isChecked = activity != null && activity.isBookmarked();
        boolean isFav = feed.isFavorite();
        // One permission object is built per feed from its board and the adapter settings. Almost
        // every entry below is gated on it.
        ContentPermissions perm = new ContentPermissions(feed.getBoard(), false);

        // Calculate time window conditions
        boolean canEditEarliest = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEarliestEndTime(audioHelper));
        boolean canDeleteEarliest = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEarliestEndTimeIfEnabled(audioHelper));
        boolean canFinishEarliest = ActivityTextFormatter.isWithinTimeWindow(feed, BinderUtil.getEarliestFinishTime(audioHelper));

        // The feature flag only sets the default. When audioHelper is present, its own setting
        // replaces the flag completely. This value only matters for types 1 and 0, where false
        // means no menu is shown.
        boolean isMenuEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
        if (audioHelper != null)
            isMenuEnabled = audioHelper.isMenuEnabled();

        // This is read once here and reused by the signature, transaction and file delete checks.
        // isChatReady() is also called again directly further down.
        boolean isWorkflowResolved = isChatReady();

        // Type 1 covers the full set of text-message actions. Type 0 below is a reduced set with a
        // different delete id.
        if (type == 1) {
            if (!isMenuEnabled)
                return;

            // Reply and the activity bookmark need an activity. Favorite (110) does not, so both
            // bookmark-labelled entries can appear together.
            if (activity != null) {
                if (perm.canReply()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                if (perm.canBookmark()) {
                    if (isChecked) {
                        menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                    } else {
                        menu.add(1, 112, 0, getString(R.string.Bookmark));
                    }
                }
            }

            if (perm.canFavorite())
                menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));

            if (perm.canCopyMessageTo())
                menu.add(1, 103, 0, getString(R.string.Copy_to));

            if (perm.canCopy()) {
                menu.add(1, 100, 0, getString(R.string.Copy));
            }

            if (canEditEarliest && ActivityTextFormatter.canEdit(feed) && perm.canEdit()) {
                menu.add(1, 111, 0, getString(R.string.Edit));
            }

            if (perm.canAddTodo()) {
                menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
            }

            if (perm.canCreateApproval()) {
                menu.add(1, 147, 0, getString(R.string.create_approval));
            }

            if (perm.canCreateAcknowledgement()) {
                menu.add(1, 148, 0, getString(R.string.create_acknowledgement));
            }

            if (perm.canToggleStar()) {
                if (isAiAssistant()) {
                    boolean isStarred = !TextUtils.isEmpty(feed.getBoardComment().getBookmarkId());
                    menu.add(1, 143, 0, getString(isStarred ? R.string.Remove_bookmark : R.string.Bookmark));
                }
            }

            // Forward is only offered for messages from others outside the AI assistant. A missing
            // fragment argument defaults to enabled, and when it is present but false the entry
            // still shows, greyed out.
            if (!isAiAssistant() && !feed.isSentByMe()) {
                menu.add(1, 171, 0, R.string.Forward_to_Chat);
                MenuItem forward = menu.findItem(171);
                forward.setEnabled(getArguments().getBoolean("extra_arg_ai_assistant_can_forward_to_chat", true));
            }

            if (perm.canRemoveLinkPreview(feed.getBoardComment())) {
                menu.add(1, 144, 0, getString(R.string.Remove_Link_Preview));
            }

            // On a managed board, only the sender may delete or recall. A null board counts as
            // unmanaged.
            if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                Board board = feed.getBoard();
                if (board == null || !board.isManagedBoard() || feed.isSentByMe()) {
                    // The enable_recall flag only changes the label. The id stays 101 either way.
                    int item_title = FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ?
                            R.string.Recall :
                            R.string.Delete;
                    menu.add(1, 101, 2, getString(item_title));
                }
            }

            // Mark as Unread is hidden in inbox and archived binders.
            if (!feed.isSentByMe() && !binder.isInbox() && !binder.isArchived()) {
                menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
            }

            // Here only the inbox check applies, not the archive check.
            if (BinderUtil.canAddReaction(feed.getBoard()) && !binder.isInbox()) {
                menu.add(1, 169, 1, getString(R.string.Add_Reaction));
            }

            // Ask AI
            if (BinderUtil.canAskAi(feed.getBoard())) {
                menu.add(1, 170, 1, getString(R.string.Ask_AI));
            }
        } else if (type == 0) {
            if (!isMenuEnabled)
                return;

            if (activity != null) {
                if (perm.canReply()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                if (perm.canBookmark()) {
                    if (isChecked) {
                        menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                    } else {
                        menu.add(1, 112, 0, getString(R.string.Bookmark));
                    }
                }
            }

            if (perm.canFavorite())
                menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));

            if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                int item_title = FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ?
                        R.string.Recall :
                        R.string.Delete;
                menu.add(1, 105, 2, getString(item_title));
            }

            if (!feed.isSentByMe() && !binder.isArchived()) {
                menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
            }

            if (BinderUtil.canAddReaction(feed.getBoard())) {
                menu.add(1, 169, 1, getString(R.string.Add_Reaction));
            }
        } else {
            // page is filled in only by the file and page branch further down. The other branches
            // leave it null.
            BinderPage page = null;
            if (type == 21) {
                // A read-only base feed removes Copy and Edit but not Delete.
                boolean isRestricted = FileUtils.isReadOnly(ActivityTextFormatter.getBaseFeed(feed));
                if (feedCode == 102) {
                    // activity is dereferenced here with no null check, so this path assumes feed
                    // code 102 always has an activity.
                    if (perm.canFavorite() && !"80".equals(activity.getActionType())) {
                        menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isRestricted && perm.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isRestricted && canEditEarliest && ActivityTextFormatter.canEdit(feed) && perm.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }
                    if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                        menu.add(1, 119, 2, getString(R.string.Delete));
                    }
                } else if (feedCode == 260) {
                    // A collapsed item gets none of these entries. It still gets Mark as Unread
                    // and Add Reaction after the feed-code branches.
                    if (!decoratedFeed.isCollapsed()) {
                        if (perm.canFavorite()) {
                            menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));
                        }
                        if (!isRestricted && perm.canCopy()) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isRestricted && canEditEarliest && ActivityTextFormatter.canEdit(feed) && perm.canEdit()) {
                            menu.add(1, 121, 0, getString(R.string.Edit));
                        }
                        if (canDeleteEarliest && ActivityTextFormatter.canDelete(feed) && perm.canDelete()) {
                            menu.add(1, 124, 2, getString(R.string.Delete));
                        }
                    }
                } else if (feedCode == 1206) {
                    BinderReference reference = feed.getFileReference();
                    // For a deleted reference, the method returns before show(), so no menu
                    // appears, not even Mark as Unread or Add Reaction.
                    if (reference.isDeleted()) {
                        return;
                    }
                    if (perm.canCopyTo()) {
                        menu.add(1, 154, 0, getString(R.string.Copy_to));
                    }
                    if (perm.canShare()) {
                        menu.add(1, 155, 0, getString(R.string.Share));
                    }
                    if (BinderItemChecks.allItemsSupported(reference) && perm.canDownload()) {
                        menu.add(1, 156, 0, getString(R.string.Download));
                    }
                    // A resource that is neither a File2 nor a BinderPage is passed to the check
                    // as null. A null or empty resource list leaves allFilesDeletable true.
                    List<EntityBase> resources = reference.getResources();
                    long finishTime = BinderUtil.getEarliestFinishTime(audioHelper);
                    // Delete is offered only when every attached file may be deleted
                    boolean allFilesDeletable = true;
                    if (resources != null) {
                        for (EntityBase resource : resources) {
                            if (!FileListUtils.isFileDeletable(resource instanceof File2 ? (File2) resource
                                    : resource instanceof BinderPage ? ((BinderPage) resource).getFile() : null, finishTime)) {
                                allFilesDeletable = false;
                                break;
                            }
                        }
                    }
                    if (allFilesDeletable && BinderItemChecks.isAllLoaded(reference) && perm.canDelete()) {
                        menu.add(1, 157, 2, getString(R.string.Delete));
                    }
                } else if (feedCode == 1231) {
                    // This uses the same rules as feed code 1206, but for a media reference with
                    // its own ids (158 to 161).
                    BinderReference reference = feed.getMediaReference();
                    if (reference.isDeleted()) {
                        return;
                    }
                    if (perm.canCopyTo()) {
                        menu.add(1, 158, 0, getString(R.string.Copy_to));
                    }
                    if (perm.canShare()) {
                        menu.add(1, 159, 0, getString(R.string.Share));
                    }
                    if (BinderItemChecks.allItemsSupported(reference) && perm.canDownload()) {
                        menu.add(1, 160, 0, getString(R.string.Download));
                    }
                    List<EntityBase> resources = reference.getResources();
                    long finishTime = BinderUtil.getEarliestFinishTime(audioHelper);
                    boolean allFilesDeletable = true;
                    if (resources != null) {
                        for (EntityBase resource : resources) {
                            if (!FileListUtils.isFileDeletable(resource instanceof File2 ? (File2) resource
                                    : resource instanceof BinderPage ? ((BinderPage) resource).getFile() : null, finishTime)) {
                                allFilesDeletable = false;
                                break;
                            }
                        }
                    }
                    if (allFilesDeletable && BinderItemChecks.isAllLoaded(reference) && perm.canDelete()) {
                        menu.add(1, 161, 2, getString(R.string.Delete));
                    }
                }
                if (!feed.isSentByMe() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 10) {
                // Reply needs a task. A collapsed task item gets no entries at all, not even Add
                // Reaction.
                if (!decoratedFeed.isCollapsed()) {
                    Task2 task = feed.getTask();
                    if (task != null) {
                        if (perm.canComment()) {
                            menu.add(1, 138, 0, getString(R.string.Reply));
                        }

                        boolean isOcr = false;
                        if (canReopenTodo(task) && !isOcr) {
                            menu.add(1, 167, 0, R.string.Reopen);
                        }

                        // Edit content and the reminder entry are mutually exclusive. When editing
                        // is allowed, the reminder entry (152) is hidden.
                        boolean hasEdit = false;
                        if (canEditTodo(task) && !isOcr) {
                            menu.add(1, 151, 0, R.string.edit_content);
                            hasEdit = true;
                        }

                        if (canEditTodoReminder(task) && !isOcr && !hasEdit) {
                            // A reminder time above zero means one is set, so the entry reads Edit
                            // Reminder. Zero or less reads Remind Me.
                            if (task.getReminderTime() > 0L) {
                                menu.add(1, 152, 0, R.string.Edit_Reminder);
                            } else {
                                menu.add(1, 152, 0, R.string.Remind_Me);
                            }
                        }

                        if ((feedCode == 600 || feedCode == 601 || feedCode == 604) && perm.canFavorite()) {
                            menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (!task.isCompleted() && perm.canCopyTo()) {
                            menu.add(1, 107, 0, getString(R.string.Copy_to));
                        }

                        if (perm.canToggleStar() && (feedCode == 600 || feedCode == 604)) {
                            int titleId = !TextUtils.isEmpty(task.getBookmarkId()) ? R.string.Remove_bookmark : R.string.Bookmark;
                            menu.add(1, 143, 0, getString(titleId));
                        }

                        // An open task only needs the flag and canDeleteTodo. A completed task
                        // also needs general delete permission.
                        if ((!task.isCompleted() || perm.canDelete())
                                && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)
                                && perm.canDeleteTodo(task)) {
                            menu.add(1, 108, 2, getString(R.string.Delete));
                        }

                        if ((feedCode == 600 || feedCode == 601 || feedCode == 604) && !feed.isSentByMe()
                                && !binder.isArchived()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }

                        if (BinderUtil.canAddReaction(feed.getBoard())) {
                            menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                        }
                    }
                }
            } else if (type == 8) {
                // An expired meet shows no menu at all.
                if (feed.isExpired()) {
                    return;
                }
                if (activity != null && perm.canComment()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }
                // Feed code 804 never gets Share. The same code is the only meet case that offers
                // Mark as Unread.
                if (feed.getFeedCode() == 804) {
                    Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (perm.canShareMeet()) {
                    menu.add(1, 113, 0, getString(R.string.Share));
                }
                UserBinder meetBinder = feed.getMeetBinder();
                boolean isMeetOwner = BinderUtil.isMeetOwner(meetBinder);
                // Edit needs a scheduled meet, board edit permission, meet ownership and the
                // current user's meet-edit right.
                boolean canEditMeet = MyProfileInteractorImpl.getInstance().getPermissions().canEditMeet();
                if (BinderUtil.isScheduledMeet(meetBinder) && perm.canEdit() && isMeetOwner && canEditMeet) {
                    menu.add(1, 118, 0, getString(R.string.Edit));
                }
                if (!feed.isSentByMe() && feedCode == 804) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    // Unlike the other branches, Add Reaction is ordered 0 here.
                    menu.add(1, 169, 0, getString(R.string.Add_Reaction));
                }
            } else if (type == 19) {
                SignatureFile sign = feed.getSignatureFile();
                // With no signature file there is no menu.
                if (sign == null) {
                    return;
                }

                int state = sign.getStatus();
                // State 40 gets only Reply, with no other actions except Mark as Unread and Add
                // Reaction.
                if (state == 40 && activity != null && perm.canReplyToSignature()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                // States 0 and 20 get the full set. State 30 gets it only for the creator. In that
                // case a second Reply with the same id 102 may be added if state 40 also matched.
                // It cannot match here because state is a single value.
                if (state == 0 || state == 20 || (state == 30 && feed.isCreatedByMe())) {
                    if (activity != null) {
                        if (perm.canReplyToSignature()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }

                        if (perm.canBookmark()) {
                            if (isChecked) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }

                    // Favorite is not offered in state 0.
                    if (state != 0 && perm.canFavorite()) {
                        menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));
                    }

                    // Reopen, edit and delete act on the original signature file. originalSign is
                    // used without a null check.
                    SignatureFile originalSign = feed.getOriginalSignatureFile();
                    boolean isWorkflowOpen = binder.getWorkflowInfo().isOpen();
                    if (WorkflowUtil.canReopen(originalSign) && isChatReady()
                            && (MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser() || binder.isOwner())) {
                        menu.add(1, 168, 0, R.string.Reopen);
                    }

                    if (!binder.isTemplate() && isChatReady() && !originalSign.isSigningStarted()
                            && BinderActionUtil.isActionAllowed(isWorkflowOpen, originalSign)
                            && (binder.isOwner() || MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser())) {
                        menu.add(1, 163, 0, R.string.edit_content);
                    }

                    if (perm.canToggleStar() && (feed.isCreatedByMe() || state == 20)) {
                        boolean isShared = !TextUtils.isEmpty(originalSign.getSignatureTitle());
                        menu.add(1, 143, 0, getString(isShared ? R.string.Remove_bookmark : R.string.Bookmark));
                    }

                    // Delete needs either state 20 or a chat that is ready.
                    if (!binder.isTemplate() && FileListUtils.isSignatureDeletable(originalSign)
                            && perm.canDeleteSignature() && (state == 20 || isWorkflowResolved)) {
                        menu.add(1, 135, 2, getString(R.string.Delete));
                    }
                }

                if ((state == 20 || state == 30) && !feed.isSentByMe()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }

                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 13) {
                if (perm.canComment()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                if (perm.canFavorite())
                    menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));

                if (activity != null && !FileUtils.isReadOnly(activity.getFeed().getBoardComment())
                        && ActivityTextFormatter.canEdit(feed) && perm.canEdit() && canEditEarliest) {
                    menu.add(1, 122, 0, getString(R.string.Edit));
                }

                if (ActivityTextFormatter.canDelete(feed) && perm.canDelete() && canDeleteEarliest) {
                    menu.add(1, 134, 2, getString(R.string.Delete));
                }

                if (!feed.isSentByMe() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }

                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 2) {
                if (!decoratedFeed.isCollapsed()) {
                    boolean isRestricted = FileUtils.isReadOnly(ActivityTextFormatter.getBaseFeed(feed));
                    if (perm.canFavorite()) {
                        menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isRestricted && perm.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isRestricted && ActivityTextFormatter.canEdit(feed) && perm.canEdit() && canEditEarliest) {
                        menu.add(1, 123, 0, getString(R.string.Edit));
                    }
                    if (ActivityTextFormatter.canDelete(feed) && perm.canDelete() && canDeleteEarliest) {
                        menu.add(1, 124, 2, getString(R.string.Delete));
                    }
                    if (!feed.isSentByMe() && !binder.isArchived()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 22) {
                if (!decoratedFeed.isCollapsed()) {
                    if (perm.canFavorite()) {
                        menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark
                                : R.string.Bookmark));
                    }
                    if (feed.getFeedCode() == 605) {
                        boolean isRestricted = FileUtils.isReadOnly(ActivityTextFormatter.getBaseFeed(feed));
                        if (!isRestricted && perm.canCopy()) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isRestricted && ActivityTextFormatter.canEdit(feed) && perm.canEdit() && canEditEarliest) {
                            menu.add(1, 125, 0, getString(R.string.Edit));
                        }
                        if (ActivityTextFormatter.canDelete(feed) && perm.canDelete() && canDeleteEarliest) {
                            menu.add(1, 126, 3, getString(R.string.Delete));
                        }
                        if (!feed.isSentByMe() && !binder.isArchived()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }
                    } else {
                        BinderReference reference = feed.getAttachmentReference();
                        if (reference.isDeleted()) {
                            return;
                        }
                        if (perm.canCopyTo()) {
                            menu.add(1, 128, 0, getString(R.string.Copy_to));
                        }
                        if (perm.canShare()) {
                            menu.add(1, 130, 0, getString(R.string.Share));
                        }
                        if (BinderItemChecks.allItemsSupported(reference) && perm.canDownload()) {
                            menu.add(1, 132, 0, getString(R.string.Download));
                        }
                        List<EntityBase> resources = reference.getResources();
                        long finishTime = BinderUtil.getEarliestFinishTime(audioHelper);
                        boolean allFilesDeletable = true;
                        if (resources != null) {
                            for (EntityBase resource : resources) {
                                if (!FileListUtils.isFileDeletable(resource instanceof File2 ? (File2) resource
                                        : resource instanceof BinderPage ? ((BinderPage) resource).getFile() : null,
                                        finishTime)) {
                                    allFilesDeletable = false;
                                    break;
                                }
                            }
                        }
                        if (!feed.getTask().isCompleted() && allFilesDeletable && BinderItemChecks.isAllLoaded(reference)
                                && perm.canDelete()) {
                            menu.add(1, 127, 2, getString(R.string.Delete));
                        }
                        if (!feed.isSentByMe() && !binder.isArchived()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }
                    }
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 25 || type == 27) {
                // posted can be null. perm.canSetReminder is called with it, and in that case the
                // else branch reads feed.getTransaction() again.
                Transaction posted = feed.getTransaction();
                if (perm.canComment()) {
                    menu.add(1, 102, 0, R.string.Reply);
                }

                if (perm.canSetReminder(posted)) {
                    if (posted.getMyReminderTime() > 0L) {
                        menu.add(1, 165, 0, R.string.Edit_Reminder);
                    } else {
                        menu.add(1, 165, 0, R.string.Remind_Me);
                    }
                }

                // A transaction of type 0 gets only Mark as Unread and Star.
                if (posted != null && posted.getType() != 0) {
                    boolean isWorkflowOpen = binder.getWorkflowInfo().isOpen();

                    if (isChatReady() && WorkflowUtil.canReopen(posted)) {
                        menu.add(1, 166, 0, R.string.Reopen);
                    }

                    if (isChatReady() && WorkflowUtil.canEdit(posted)) {
                        menu.add(1, 162, 0, R.string.edit_content);
                    }

                    if (perm.canToggleStar()) {
                        boolean isShared = !TextUtils.isEmpty(feed.getTransaction().getBookmarkId());
                        menu.add(1, 143, 0, isShared ? R.string.Remove_bookmark : R.string.Bookmark);
                    }

                    // Delete needs a transaction with no resolution that is still open. It must
                    // also be either not yet started or in a ready chat, and be allowed by the
                    // workflow state.
                    if ((!posted.isEnded() || isWorkflowResolved)
                            && BinderActionUtil.isActionAllowed(isWorkflowOpen, posted) && posted.isOpen()) {
                        menu.add(1, 146, 2, R.string.Delete);
                    }

                    if (feed.getFeedCode() == 1220 && !feed.isSentByMe() && !binder.isArchived()) {
                        menu.add(1, 141, 0, R.string.Mark_as_Unread);
                    }
                } else {
                    if (feed.getFeedCode() == 1220 && !feed.isSentByMe() && !binder.isArchived()) {
                        menu.add(1, 141, 0, R.string.Mark_as_Unread);
                    }

                    if (perm.canToggleStar()) {
                        boolean isShared = !TextUtils.isEmpty(feed.getTransaction().getBookmarkId());
                        menu.add(1, 143, 0, isShared ? R.string.Remove_bookmark : R.string.Bookmark);
                    }
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 5) {
                if (!feed.isSentByMe() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            } else if (type == 7 || type == 4 || type == 9 || type == 6 || type == 11 || type == 24) {
                // When the file is not available, no menu appears.
                if (!feed.isFileAvailable())
                    return;

                boolean isWebPage = PageHelper.isWebPage(feed.getPage());
                boolean isWhiteboard = PageHelper.isWhiteboard(feed.getPage());
                boolean isInboxBinder = binder.isInbox();

                // Pending items skip Auto Save, Editable by, Reply and the activity bookmark,
                // but still get the entries after this block.
                if (!decoratedFeed.isPending()) {
                    BinderPage currentPage = feed.getPage();

                    if (isWorkflowResolved && isWebPage && PageHelper.supportsAutoSave(currentPage) && !isInboxBinder) {
                        menu.add(1, 164, 0, getString(R.string.Auto_Save));
                    }

                    if (isWorkflowResolved && isWebPage
                            && MepCoreManager.getInstance().getUserManager().getGroupObject().isEditableByEnabled() && !isInboxBinder) {
                        menu.add(1, 142, 0, getString(R.string.Editable_by));
                    }

                    if (activity != null) {
                        // A null page marks a file with no preview. Reply is offered on such a
                        // file only when enable_comment_on_non_preview_file is on.
                        boolean isNonPreviewFile = feed.getPage() == null;
                        Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", type,
                                isNonPreviewFile);

                        boolean enableAddComment = FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile;
                        if (enableAddComment && perm.canComment()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }

                        if (perm.canBookmark()) {
                            if (isChecked) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                }

                if (perm.canFavorite()) {
                    menu.add(1, 110, 0, getString(isFav ? R.string.Remove_bookmark : R.string.Bookmark));
                }

                // Only the first page is checked for a location. A location page gets Copy address
                // and loses Download.
                if (feed.getPages().size() > 0) {
                    page = (BinderPage) feed.getPages().get(0);
                }
                if (PageHelper.isLocation(page) && perm.canCopyAddress()) {
                    menu.add(1, 115, 0, getString(R.string.copy_address));
                }

                if (type == 6 && perm.canCopy()) {
                    menu.add(1, 100, 0, getString(R.string.Copy));
                }

                if (perm.canMove()) {
                    menu.add(1, 140, 0, getString(R.string.Move_to));
                }

                if (perm.canCopyTo()) {
                    menu.add(1, 117, 0, getString(R.string.Copy_to));
                }

                if (perm.canShare()) {
                    menu.add(1, 113, 0, getString(R.string.Share));
                }

                // Web pages and whiteboards cannot become a to-do, an approval or an
                // acknowledgement.
                if (perm.canAddTodo() && !isWebPage && !isWhiteboard) {
                    menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                }

                if (perm.canCreateApproval() && !isWebPage && !isWhiteboard) {
                    menu.add(1, 149, 0, getString(R.string.create_approval));
                }

                if (perm.canCreateAcknowledgement() && !isWebPage && !isWhiteboard) {
                    menu.add(1, 150, 0, getString(R.string.create_acknowledgement));
                }

                if (!PageHelper.isLocation(page) && perm.canDownload()) {
                    menu.add(1, 114, 0, getString(R.string.Download));
                }

                if (perm.canToggleStar())
                    menu.add(1, 143, 0,
                            getString(!TextUtils.isEmpty(feed.getBinderFile().getBookmarkId()) ? R.string.Remove_bookmark
                                    : R.string.Bookmark));

                // This Board is a new object that holds only the binder's board id.
                // board.isOwnedByMe() is evaluated on that object, not on feed.getBoard().
                Board board = new Board();
                board.setObjectId(binder.getBoardId());

                if (FileListUtils.isDeletable(feed.getBinderFile(), canFinishEarliest, board.isOwnedByMe(), false)
                        && perm.canDeleteFile()) {
                    menu.add(1, 136, 2, getString(R.string.Delete));
                }

                if (!feed.isSentByMe() && !binder.isInbox() && !binder.isArchived()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }

                if (BinderUtil.canAddReaction(feed.getBoard())) {
                    menu.add(1, 169, 1, getString(R.string.Add_Reaction));
                }
            }
        }

        // This is reached even when the menu is empty, for example a collapsed item, so an empty
        // popup may be shown.
        popupMenu.show();
    }
    private static final int LIST_MODE_TODO = 0;
    private static final int LIST_MODE_CHAT = 2;
    private static final int LIST_MODE_MESSAGE = 1;
    private static final int CHAT_REFRESH_DELAY_TIME = 200;
    private Map<BoardUserGroup, Long> lastReadTimes = new HashMap<>();
    private STTViewHelper sttHelper;
    private DecoratedFeed currentMessage;
 // Editing feed.

    private View anchorView;

    private View contentView2;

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


    private boolean onFeedMenuItemClick(DecoratedFeed feed, MenuItem item) {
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
                            ESignActivity.newIntentFull(requireContext(),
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
     * Favorite or unfavorite the feed
     *
     * @param feed the feed to toggle
     */
    private void toggleFavorite(final Feed2 feed) {
        // The new favorite state is the inverse of the feed's favorite flag.
        if (presenter != null) {
            presenter.setFavorite(feed, !feed.isFavorite());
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
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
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
            presenter.openMemberProfile(member);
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
        if (audioPlaybackManager != null) {
            audioPlaybackManager.pause();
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
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable2(R.drawable.chat_todo_indicator), null, null, null);
                    messageInput.setCompoundDrawablePadding(UIDeviceHelper.dpToPx(requireContext(), 4f));
                }
                break;
            case LIST_MODE_CHAT:
                if (messageInput != null) {
                    boolean hasChatInfo = presenter != null && presenter.getCurrentItem() != null;
                    boolean isAcd = hasChatInfo
                            && ChatPresenterImpl.isAiAssistantEnabled();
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
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable2(R.drawable.chat_silent_indicator), null, null, null);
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

    private void onSttClick(View v) {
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
        // Transactions of this type are also passed to DocuSignUtil before the feed is
        // deleted.
        if (transaction != null && transaction.getType() == 75) {
            DocuSignUtil.handleTransaction(null, transaction);
        }
        presenter.deleteFeed(feed,
                false
        );
    }

    private void showAttachmentMenu(View view) {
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
            presenter.startVoiceRecording(audioFile);
        }
    }

    /**
     * Set the new unread message line position or hide it.
     */
    private void updateUnreadIndicator() {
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

        presenter.deleteSignatureFile(feed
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

    private void uploadRecording() {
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
                presenter.sendVoiceMessage(currentMessage.getFeed(), audioFile, mmsec,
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

        presenter.deleteTransaction(feed
        );
    }

    private boolean onInputLongClick(View v) {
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
    private FileImportFragment buttonsFragment;
    private Button submitButton;
    private View recordView;
    private View emptyHeaderView;
    private boolean historyLoaded;
    private TextView titleView;
    private ImageView iconView;
    private LinearLayout inputBox;
    private ImageView recordIndicator;
    private RelativeLayout toolsLayout;
    private View editView;
    private View quoteView;
    private ConstraintLayout inputRootLayout;
    /**
     * Input mode after each send. sendInputText resets it to 2. Mode 0 sends plain text without
     * link previews. Modes 1 and 2 add link JSON and run the before/after send hooks. Any other
     * value sends nothing but still clears the input.
     */
    private int inputMode = 2;
    private boolean mentionRequested = false;
    private boolean headerAdded = false;
    private boolean keyboardShown;
    private boolean isVoiceMode;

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

    private void openAttachment(Transaction attachment, long delay) {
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

    private void onReminderTagClick(Task2 task, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                presenter.showTaskDetail(task, 0L);
            }
        }
    }

    private void onVoiceClick(View view) {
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
                if (chatAdapter2 != null) {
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
        chatAdapter2.notifyDataSetChanged();
    }

    private void openTaskDetail(Task2 task, long time) {
        if (presenter != null) {
            presenter.showTaskDetail(task, time);
        }
    }

    private void onEditConfirmed(int feedType, Feed2 feed, DialogInterface dialog, int which) {
        openActionEditor(feedType, feed, false);
    }

    /**
     * The flags argument is ignored; it only runs a runnable that is not null.
     */
    private static void runOnGranted(Runnable runnable, int flags) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * An empty text argument falls back to the current input contents. Text that is only
     * whitespace is dropped before anything is reset or sent.
     */
    private void sendMessage(String text, boolean isEditing) {
        if (messageInput == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            text = messageInput.getText().toString();
        }
        if (TextUtils.isEmpty(text.trim())) {
            return;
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
                            MemberListHelper.collectMentionedIds(text, mentionListAdapter.getAllItems(), binder));
                } else if (feedType == 605) {
                    presenter.editAnnotation(editingFeed, text,
                            MemberListHelper.collectMentionedIds(text, mentionListAdapter.getAllItems(), binder));
                } else {
                    String linkJson = buildLinkJson(text, editingFeed.getBoardComment());
                    String sendText = beforeSendText(text);
                    presenter.editMessage(editingFeed, sendText,
                            MemberListHelper.collectMentionedIds(sendText, mentionListAdapter.getAllItems(), binder), true,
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
                                MemberListHelper.collectMentionedIds(sendText, mentionListAdapter.getAllItems(), binder),
                                linkJson);
                        lastUrlInfo = null;
                        afterSendText(text);
                    }
                } else {
                    presenter.sendPlainMessage(text,
                            MemberListHelper.collectMentionedIds(text, mentionListAdapter.getAllItems(), binder));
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
            presenter.copyFilesToBinder(selected);
        }
    }

    private void retryRemoveLinkPreview(Feed comment, DialogInterface dialog, int which) {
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
            ((Boolean) SharedPrefsUtil.get(ApplicationDelegate.getContext(), "sharing_content_tips", Boolean.TRUE))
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

    private void onAssigneeChosen(List list, User member) {
        if (!ErrorHandler.checkBoardUsersLimitDefault(getContext(), list.size())) {
            binderViewModel.inviteBackupUser(member.getUserId());
        }
    }

    private void onReopenConfirmed(int feedType, Feed2 feed, DialogInterface dialog, int which) {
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

    private void onNetworkRetry(DialogInterface dialog, int which) {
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
            buttonsFragment = (FileImportFragment) FragmentUtil.findFragmentById(fm, containerId);
            if (buttonsFragment != null) {
                FragmentUtil.removeFragmentById(getChildFragmentManager(), containerId);
            }
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            buttonsFragment = FileImportFragment.newInstance(
                    (FileImportFragment.ItemActionListener) getParentFragment(),
                    getControllerKey(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), buttonsFragment, null, containerId);
        } else if (buttonsFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            buttonsFragment = FileImportFragment.newInstance(
                    (FileImportFragment.ItemActionListener) getParentFragment(),
                    getControllerKey(), false, args);
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(), buttonsFragment, null, R.id.layout_chat_buttons);
        } else {
            FileImportFragment fragment = (FileImportFragment) FragmentUtil.findFragmentById(getChildFragmentManager(),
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

    private void onSignUpClicked(DialogInterface dialog, int which) {
        Uri uri = getSignupUri();
        Log.d("ChatFragment", "JOIN_MEET: signupUri={}", uri);
        if (uri != null) {
            MagicLinkUtils.doSignUp(uri);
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
    private void setEditBarVisible(boolean recording) {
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
                if (getToolbarStyle() == ChatFeed.ChatStyle.STYLE_DEFAULT) {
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

    private void resetDragState() {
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
    private static void onSignUpConfirmed(Uri uri, Feed2 feed, DialogInterface dialog, int which) {
        MagicLinkUtils.doSignUp(uri.buildUpon().appendQueryParameter("cus_feed_seq", String.valueOf(feed.getSequence()))
                .appendQueryParameter("cus_open_feed", "true").build());
    }

    private void scrollToLastItem() {
        if (chatAdapter2 != null) {
            messageList.setSelection(chatAdapter2.getCount() - 1);
        }
    }

    private void setupInputViews(View parentView, Bundle bundle) {
        inputContainer = (RelativeLayout) parentView.findViewById(R.id.layout_et_input);
        messageInput = parentView.findViewById(R.id.et_input);
        messageInput.setOnTouchListener((v, event) -> preventParentScroll(v, event));
        if (!presenter.isMentionDisabled()) {
            messageInput.setAdapter(mentionListAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMentionTextChanged(CharSequence text) {
                if (mentionListAdapter != null) {
                    mentionListAdapter.filter(text.toString());
                }
            }

            @Override
            public void onMentionStarted() {
                if (mentionListAdapter != null) {
                    MemberListHelper.fetchMemberDetails(mentionListAdapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Posted so the expand button is measured after the text change has been laid out.
                messageInput.post(() -> refreshExpandButton());
                // Message 5 marks the end of typing once the user pauses for a second
                if (MepCoreManager.getInstance().getUserManager().getGroupObject().isTypingIndicatorEnabled()) {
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
                            || !canRecordVoice() && getToolbarStyle() != ChatFeed.ChatStyle.STYLE_CLASSIC
                            || !canRecordVoice() && getToolbarStyle() == ChatFeed.ChatStyle.STYLE_CLASSIC
                                    && !isVoiceEnabled());
                    sendButton.setVisibility(shouldShowSendButton && isConnected ? View.VISIBLE : View.GONE);
                    sendButton.setEnabled(isConnected && !TextUtils.isEmpty(s));
                    ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) inputBox.getLayoutParams();
                    // When the field is empty and voice is possible, a margin leaves room for the
                    // record button. The side depends on the toolbar style.
                    if (!hasText && editingFeed == null && canRecordVoice()) {
                        if (getToolbarStyle() == ChatFeed.ChatStyle.STYLE_CLASSIC) {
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
    private LinearLayout actionContainer;
    BinderPage pendingPage = null;

    private String currentObjectId = null;
    private ContextThemeWrapper themeWrapper;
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
        updateUnreadIndicator();
    }

    /**
     * Only team boards read the assistant arguments. getArguments() is dereferenced without a null
     * check, so this must run only when arguments were supplied.
     */
    private void restoreAiAssistantArgs() {
        if (binder.isTeamBoard()) {
            String customData = getArguments().getString("extra_arg_ai_assistant_custom_data");
            if (presenter != null) {
                ((ChatView) presenter).setAiCustomData(customData);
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
                    pendingFeed.getFeed(), new FirstLoadCallback(this));

        } else if (pendingAttachment != null) {
            DownloadHelper.downloadItem(getHostActivity(), (PageElementsSource) presenter, pendingAttachment, new SecondLoadCallback(this));
        } else if (pendingPage != null) {
            DownloadHelper.downloadPage(getHostActivity(), (PageElementsSource) presenter, pendingPage, new ThirdLoadCallback(this));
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
                if (buttonsFragment != null) {
                    buttonsFragment.scrollToTop();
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
            ((ChatView) presenter).setPanelOpen(isOpen);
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
        if (audioPlaybackManager == null) {
            ensureVoicePlayer();
        }
        if (audioPlaybackManager != null) {
            audioPlaybackManager.togglePlay(message);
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

        TextView slideToCancelTextView = rootView.findViewById(R.id.tv_slide_to_cancel);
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
        recordIndicator = avatarView = new ImageView(getContext());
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
    private boolean isLoadPending;
    private TextView inboxTitleText;
    private TextView inboxContentText;
    private DecoratedFeed currentFeed;

    private Feed2 editingItem = null;

    private int scrollOffset = 0;

    private boolean isPaused;

    private int lastPosition;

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
                    ToastUtil.copyText(getHostActivity(), itemText);
                } else {
                    String targetPath = FileUtils.getAlternateName(ActivityTextFormatter.getTargetFolder(feed));
                    ToastUtil.copyText(getHostActivity(), targetPath);
                }
                break;
            }
            case 101:
                // When the delete-message flag is on, a delete dialog always wins. Otherwise a
                // feed with items gets the item dialog, and one without items is unfollowed
                // through the presenter, if there is one.
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                } else if (ActivityTextFormatter.getCommentCount(feed) > 0) {
                    showDeleteItemDialog(feed);
                } else if (presenter != null) {
                    presenter.deleteFeed(feed, false);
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
                if (MepCoreManager.getInstance().getOrgConfig().isUrlPreviewEnabled()) {
                    args.putString("url_preview", comment.getUrlPreview());
                }
                if (format == 30) { // rich text format
                    args.putInt("extra_arg_rich_text_format", format);
                }
                args.putInt("action_id", 114);
                args.putString("old_custom_info", comment.getCustomInfo());
                UIDeviceHelper.startStackActivityWithTag(getHostActivity(), Navigator.getActivityClass(8),
                        CopyBinderFragment.class.getName(), args, "forward_binder_fragment");
                break;
            }
            case 104: // fall through
            case 139:
                startActivity(NewActionActivity.createFeedIntent(requireContext(), binder.getBinderId(), 79, feed));
                break;
            case 105:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (feed != null && presenter != null) {
                    presenter.deleteFeed(feed, false);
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
                ToastUtil.copyText(getHostActivity(), todoName);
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
                toggleFavorite(feed);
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
                    if (feedWrapper.getFeed().getFeedType() == 804) {
                        presenter.playMeetRecording(feedWrapper.getFeed(), meet, feed.getSessionRecordingSequence());
                    } else if (meet != null) {
                        boolean internalUser = MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser();
                        String url = DeviceHelper.buildMeetLinkOnDomain(meet.getMeetId(), !AndroidUtils.isPhoneLayout(getHostActivity()));
                        if (!TextUtils.isEmpty(url)) {
                            UIDeviceHelper.openUrl(requireContext(), url, true);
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
                    showDeleteMessageDialog(feed, "delete_chat_reply_dlg");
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
                    showDeleteMessageDialog(feed, "delete_page_reply_dlg");
                } else if (feed != null && presenter != null) {
                    presenter.deletePageReply(feed);
                }
                break;
            case 125:
                showFeedDraft(feedWrapper, feed.getSignComment());
                break;
            case 126:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageDialog(feed, "delete_todo_reply_dlg");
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
                    presenter.resendFeed(feed);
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
                // Type 1 takes its bookmark and id from the board comment; the listed file-like
                // types take them from the file, 10 from the to-do, 25 and 27 from the
                // transaction, and 19 from the signature (the bookmark the menu's Bookmark /
                // Remove bookmark title reads). The matching sub-object is dereferenced
                // without a null check.
                if (feedType == 1) {
                    summaryEmpty = TextUtils.isEmpty(feed.getBoardComment().getBookmarkId());
                    id = feed.getBoardComment().getId();
                    type = "comment";
                } else if (feedType == 7 || feedType == 4 || feedType == 9
                        || feedType == 6 || feedType == 11 || feedType == 24) {
                    summaryEmpty = TextUtils.isEmpty(feed.getFile().getBookmarkId());
                    id = feed.getFile().getId();
                    type = "file";
                } else if (feedType == 10) {
                    summaryEmpty = TextUtils.isEmpty(feed.getTodo().getBookmarkId());
                    id = feed.getTodo().getId();
                    type = "todo";
                } else if (feedType == 25 || feedType == 27) {
                    summaryEmpty = TextUtils.isEmpty(feed.getTransaction().getBookmarkId());
                    id = feed.getTransaction().getId();
                    type = "transaction";
                } else if (feedType == 19) {
                    summaryEmpty = TextUtils.isEmpty(feed.getSignature().getBookmarkId());
                    id = feed.getSignature().getId();
                    type = "signature";
                } else {
                    id = "";
                }

                presenter.updatePinStatus(type, id, summaryEmpty);
                break;
            }
            case 144:
                presenter.removeLinkPreview(feed.getBoardComment());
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
                    startActivity(NewActionActivity.createFeedIntent(requireContext(), binder.getBinderId(), 20, feed));
                } else {
                    startActivity(NewActionActivity.createFeedIntent(requireContext(), binder.getBinderId(), 10, feed));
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
                        startActivity(NoteAutoSaveSettingsActivity.newIntent(getContext(), page));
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
                editingFeed = feed;
                activityLauncher.launch(null);
                break;
            case 170: {
                String text = FileUtils.getAlternateName(ActivityTextFormatter.getTargetFolder(feed));
                AndroidUtils.launchAiAssistant(requireContext(), AIAssistantJson.toBoardJson(binder), text,
                        true);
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
            chatController.getUserActionListener().onItemClick(view, new ParcelableUser(member));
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
     * empty and the user may add files (canShowAddButton: not a viewer), not by the argument.
     */
    public void setActionButtonVisible(boolean visible) {
        actionVisible = visible;
        if (attachButton != null) {
            attachButton.setVisibility(isInputEmpty() && canShowAddButton() ? View.VISIBLE : View.GONE);
        }
    }
    private View emptyView2;
    private View contentView5;

    private PingUserAlertsManager attachmentPopup;

    private String initMessage;

    @Override
    public void setSearchEnabled(boolean canRead) {
        if (this.headerView != null) {
            boolean canShow = presenter.isArchived();
            Log.i("ChatFragment", "onUserRelationPending: canShow={}", canShow);
            this.headerView.setVisibility(canRead && canShow ? View.VISIBLE : View.GONE);
        }

        if (canRead) {
            if (!presenter.isOnline()) {
                if (emptyHeaderView == null) {
                    emptyHeaderView =
                        LayoutInflater.from(requireContext())
                            .inflate(R.layout.layout_chat_header_empty_view, null);
                }
                // autoScroll records whether emptyHeaderView is currently attached to the list, so
                // repeated calls with canRead true add the header only once and the removal branch
                // below can clear the flag.
                if (!autoScroll) {
                    messageList.addHeaderView(emptyHeaderView);
                    autoScroll = true;
                }
            } else if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (!presenter.isOnline()) {
                // Removal only runs if the header was ever inflated; autoScroll is reset so a
                // later canRead=true call attaches it again.
                if (emptyHeaderView != null) {
                    messageList.removeHeaderView(emptyHeaderView);
                    autoScroll = false;
                }
            } else if (footerView != null) {
                // ACD binders keep the pending footer visible even when reading is not allowed.
                if (!binder.isAcd()) footerView.setVisibility(View.GONE);
            }
        }

        if (canRead) {
            if (chatInputHelper != null) {
                chatInputHelper.updateStatusViews();
            }
        } else {
            // Without read access the pending count is forced to 0 so observers of the count stop
            // showing pending items.
            viewModel.getPendingCount().setValue(0);
        }
    }

    @Override
    public void showErrorMessage(int reason, String message) {
        if (presenter != null) {
            // The presenter gets the first chance to handle the error; the generic long toast is
            // shown only when it returns false.
            if (!presenter.handleAction(reason, message)) {
                UIDeviceHelper.showLongToast(
                        ApplicationDelegate.getContext(),
                        R.string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    @Override
    public View getDialogView(CommonDialog dialog) {
        // Only the recurring-meeting edit dialog gets a custom view; every other tag returns null.
        if ("edit_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            View view =
                    LayoutInflater.from(requireContext())
                            .inflate(R.layout.dialog_with_recycler_view, null);
            List<String> options = new ArrayList<>();
            options.add(getString(R.string.This_meeting));
            options.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            mediaHelper = new SingleChoiceAdapter();
            mediaHelper.setItems(options);
            // The first option, "This meeting", is preselected, so a selection without user change
            // applies to the single occurrence.
            mediaHelper.setSelectedPosition(0);
            mediaHelper.setSelectionListener(() -> dismissRecurringDialog(dialog));
            recyclerView.setAdapter(mediaHelper);
            return view;
        }
        return null;
    }

    private static void dismissRecurringDialog(CommonDialog dialog) {
        dialog.dismiss(true);
    }

    public void showEditChoiceDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        PermissionHelper.PermissionCallback callback = resultCode -> submitPendingItem(resultCode);
        // The result arrives later through the callback under request code 20160; this method
        // returns before any item is submitted.
        permissionHelper.requestByCode(
                activity,
                20160,
                callback);
    }

    @Override
    public void showAttachments(List<String> feeds, List<BoardUserGroup> names) {
        // The alerts manager is created lazily once and reused, anchored to anchorView as it was
        // at first use.
        if (attachmentPopup == null) {

            attachmentPopup =
                    new PingUserAlertsManager(getActivity(), anchorView);
        }
        attachmentPopup.checkAndShowAlert(
                binder,
                feeds,
                names,
                assignee -> onAssigneeChosen(names, assignee),
                false);
    }

    @Override
    public void showEmptyView() {
        if (emptyView2 != null) {
            emptyView2.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void showMessageAction(BinderService.ItemState feed) {
        if (chatAdapter2 != null) {

            chatAdapter2.onUserEnterBinder(feed);
        }
    }

    public void openSharedContent() {
        if (isDetached()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Shared text takes priority: when present, the shared-binder argument is not looked at in
        // this call.
        String text = super.getArguments().getString("extra_open_in_share_text", "");
        if (!TextUtils.isEmpty(text)) {
            messageInput.setText(text);
            // Arguments are consumed after use so a later call, for example after recreation, does
            // not paste or open the same content again.
            super.getArguments().remove("extra_open_in_share_text");
        } else {
            UserBinderVO vo =
                ParcelUtils.unwrap(super.getArguments().getParcelable("extra_open_in_binder"));
            UserBinder target;
            if (vo != null) {
                target = vo.toUserBinder();
                super.getArguments().remove("extra_open_in_binder");
            } else {
                target = null;
            }
            if (target != null) {
                Log.d("ChatFragment", "checkOpenIn: request storage permissions");
                // The binder is opened only after the storage permission result arrives through
                // request code 20150.
                permissionHelper.requestByCode(
                    activity,
                    20150,
                    resultCode -> onStoragePermissionResult(target, resultCode));
            }
        }
    }

    @Override
    public void onUserBinderUpdated(UserBinder binder) {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
    }

    public void forwardFeed(Feed2 feed, int sourceType) {
        if (feed == null) {
            return;
        }
        Activity2 flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase targetBinder = flow.getBinder();
        if (targetBinder instanceof UserBinder) {
            // Nothing happens unless both the controller and its mention callback are set, and
            // only when the flow's binder is a UserBinder.
            if (chatController != null && chatController.getMentionCallback() != null) {
                MeetInfo meetInfo = new MeetInfo((UserBinder) targetBinder);
                meetInfo.setSourceType(sourceType);
                chatController.getMentionCallback().onAction(null, meetInfo);
            }
        }
    }

    @Override
    public void insertListItem(Feed2 feed) {

        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        // Recording starts only when DecoratedFeed.create yields a non-null wrapper for the feed.
        currentMessage = DecoratedFeed.create(feed);
        if (currentMessage != null) {
            isRecording = true;
            if (audioPlaybackManager != null) {
                // Any audio playback is paused before recording so the two do not run at once.
                audioPlaybackManager.pause();
            }

            // Orientation is locked for the recording so a rotation does not recreate the fragment
            // mid-recording.
            AndroidUtils.lockOrientation(true, getActivity());
            VoiceRecorder.getInstance().startRecording();

            // lastActionTime restarts at 0 and the handler is kicked with message 0 to begin its
            // timed updates.
            lastActionTime = 0;
            delayHandler.sendEmptyMessage(0);

            if (isDefaultDialogStyle()) {
                startBlinking();
            }
        }
    }

    @Override
    public void showEmptyState() {
        Log.d("ChatFragment", "sendInitMessage: ");
        // The initial message is sent at most once: it is cleared after sending, but kept for a
        // later call if the board manager does not allow it yet.
        if (!TextUtils.isEmpty(initMessage)) {
            if (MepCoreManager.getInstance().getBoardManager().canDelete()) {
                Log.d("ChatFragment", "refreshSendChatUI: send init message");
                sendMessage(initMessage, false);
                initMessage = null;
            }
        }
    }

    @Override
    public void updateListItem(Feed2 feed) {
        editingItem = feed;
    }

    public void onBeginningEdit(String text) {

        FragmentTransaction uiTransaction =
            getParentFragmentManager().beginTransaction();
        Fragment prev =
            getParentFragmentManager()
                .findFragmentByTag("descriptionEditor");
        // Any existing editor with the same tag is removed in the same transaction, so only one
        // description editor is shown at a time.
        if (prev != null) {
            uiTransaction.remove(prev);
        }
        uiTransaction.addToBackStack(null);
        DescriptionEditDialog dialogFragment = DescriptionEditDialog.newInstance(text);
        dialogFragment.setListener(presenter);
        dialogFragment.show(
            uiTransaction, "descriptionEditor");
    }

    @Override
    public void onItemStateChanged(Feed2 item, String key, boolean selected) {
        if (presenter != null) {
            // The reaction list is toggled for key; the last argument is true when the reaction is
            // being removed.
            presenter.setReactions(item, ActivityTextFormatter.toggleReaction(item, key, selected), !selected);
        }
    }

    @Override
    public void showNetworkErrorDialog(int title, String msg, boolean cancelable, boolean reportable) {
        AndroidUtils.showNetworkErrorDialog(
                requireContext(),
                title,
                (dialog, which) -> onErrorDialogClick(cancelable, reportable, dialog, which));
    }


    @Override
    public void showChannel(Board board) {
        // The channel header is added only when online; every call inflates and adds another
        // header view.
        if (presenter.isOnline()) {
            contentView2 =
                    LayoutInflater.from(requireContext()).inflate(R.layout.mx_chat_header_view, null);
            messageList.addHeaderView(contentView2);

            footerView = contentView2.findViewById(R.id.pending_space);
            cardView = contentView2.findViewById(R.id.card_mx_chat_header);
            richTextView = contentView2.findViewById(R.id.tv_chat_header_description);

            // A style color of 0 means unset, so the branding incoming background color is used
            // instead.
            cardView.setCardBackgroundColor(
                    audioHelper.getBackgroundColor() == 0
                            ? BrandingManager.getInstance().getIncomingBackgroundColor2()
                            : audioHelper.getBackgroundColor());
            if (audioHelper.getTextColor() != 0) {
                richTextView.setTextColor(audioHelper.getTextColor());
            }
            richTextView.setText(board.getDescription());
        }
    }

    @Override
    public void hideEmptyView() {
        if (emptyView2 != null) {
            emptyView2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileSelected(String binderId, String title, File2 file) {
        DownloadHelper.downloadUri(getActivity(), Uri.parse(binderId.toString()), title);
        ActivityLogUtil.logFileDownloaded(file);
    }

    @Override
    public void onItemClicked(Feed2 item) {
        Log.d("ChatFragment", "openEmojiPicker: ");
        editingFeed = item;
        // The picked emoji is later applied to editingFeed, which must be set before the launcher
        // starts.
        activityLauncher.launch(null);
    }

    @Override
    public void openUrl(String title) {
        if (!TextUtils.isEmpty(title)) {
            URL url = null;
            try {
                // On a malformed title url stays null and is still passed to openWebUrl.
                url = new URL(title);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDeviceHelper.openWebUrl(getActivity(), url);
        }
    }

    @Override
    public void onPlaybackStopped(DecoratedFeed feed) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        onSenderClick(feed);
    }

    @Override
    public void onMentionsClicked(Feed2 feed, String uid, List<String> entityUIDs) {
        startActivity(
            ReactionUserListActivity.createIntent(
                getActivity(),
                binder.getBoardId(),
                uid,
                entityUIDs));
    }

    @Override
    public void addHeaderView(View view) {
        if (chatController != null && chatController.getUserBinderCallback() != null) {
            UserBinderVO vo =
                ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            // The fragment is stored as the view's tag so the callback receiver can reach it from
            // the view.
            view.setTag(this);
            chatController.getUserBinderCallback().onAction(view, vo.toUserBinder());
        }
    }

    @Override
    public void showRemoveLinkPreviewFailed(Feed feed) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(requireContext());

        dialog.setTitle(R.string.Unable_to_remove_link_preview)
            .setMessage(R.string.We_couldnt_remove_the_link_preview_but_retrying_may_solve_the_issue);

        dialog.setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry, (dialog1, which) -> retryRemoveLinkPreview(feed, dialog1, which))
            .show();
    }

    @Override
    public void setMentionState(UserBinder binder, boolean uploading) {
        if (chatInputHelper != null) {
            // Progress is set to 200 while uploading and 0 otherwise.
            chatInputHelper.setProgress(uploading ? 200 : 0);
            chatInputHelper.updateStatusViews();
        }
    }

    public void showForwardBinderPicker(Task2 feed) {
        if (feed == null) {
            return;
        }
        if (presenter == null) {
            return;
        }
        ((ChatView) presenter).showFileOptions(feed);

        Bundle args = new Bundle();
        // Picker arguments: choice mode 1, action id 115, and the current binder and flow
        // conversations hidden.
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance().getBoolean(R.bool.enable_create_binder));
        args.putBoolean("show_flow_conversation", false);
        args.putBoolean("show_current_binder", false);
        args.putInt("action_id", 115);
        UIDeviceHelper.startStackActivityWithTag(
            getActivity(), Navigator.of(8), CopyBinderFragment.class.getName(), args, "forward_binder_fragment");

    }

    public void resetListMode() {
        // Mode 2 is the default list mode, matching the field's initial value; the input hint is
        // refreshed to match.
        this.listMode = 2;
        updateInputHint();
    }

    @Override
    public void setStatus(long sequence) {
        if (presenter != null) {
            ((ChatView) presenter).showMessageAt(sequence);
        }
    }

    @Override
    public void showNoNetwork() {
        refreshLayout.setRefreshing(false);
        // Voice input is cancelled one second after the refresh stops rather than at once.
        messageList.postDelayed(
                () -> {
                    cancelVoiceInput();
                },
                1000);
        showSession(editingItem, false);
    }

    @Override
    public void showLinkPreviewRemoved() {
        SnackbarUtils.showFromResource(rootView, R.string.Link_preview_removed_successfully, 0);
    }

    @Override
    public void updateChannelState(Board channel, boolean shouldNoFollow) {
        if (channel != null) {
            if (acdStatusLayout != null) {
                acdStatusLayout.setVisibility(channel.isAcd() ? View.VISIBLE : View.GONE);
            }
            // For non-ACD channels only the status layout is hidden; the header, footer and banner
            // updates below are skipped.
            if (!channel.isAcd()) return;

            if (!presenter.isOnline()) {
                // The empty header is added only when the list has no header views yet, to avoid
                // stacking duplicates.
                if (messageList != null && messageList.getHeaderViewsCount() < 1) {
                    if (emptyHeaderView == null) {
                        emptyHeaderView =
                                LayoutInflater.from(requireContext())
                                        .inflate(
                                                R.layout.layout_chat_header_empty_view, null);
                    }
                    messageList.addHeaderView(emptyHeaderView);
                }
            } else if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
                footerView.setVisibility(View.VISIBLE);
            }
        }

        // When channel is null the method falls through to here, so the banner still receives the
        // null channel.
        if (acdBanner != null) {
            acdBanner.updateStatus(channel, shouldNoFollow);
        }
        if (presenter != null) {
            ((ChatView) presenter).refreshOfficeHourStatus();
        }
    }


    @Override
    public void showRequestError(int code) {
        hideFloatingView();
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(requireContext());

        // Code 3000 gets the no-connection dialog with a retry; every other code gets the generic
        // error.
        if (code == 3000) {
            alertDialogBuilder
                .setTitle(R.string.No_internet_connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
            alertDialogBuilder
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, (dialog, which) -> onNetworkRetry(dialog, which))
                .show();
        } else {
            AndroidUtils.showSomethingWentWrongWithOk(requireContext(), null);
        }
    }

    @Override
    public void showError(int errorCode, boolean showInTitle, String errorMsg) {
        Log.d("ChatFragment", "showError: errorCode={}", errorCode);
        showErrorDialog(errorCode, showInTitle, errorMsg);
    }

    @Override
    public void requestChat(ResultCallback2<Void> callback) {
        if (presenter != null) {
            ((ChatView) presenter).showCallbackResult(callback);
        }
    }

    @Override
    public void refreshSendChatUI(
            boolean canWrite, boolean isDeactivated, boolean isPending, boolean showCancel) {
        Log.d(
                "ChatFragment",
                "refreshSendChatUI: canWrite={}, inactive={}, isPending={}",
                canWrite,
                isDeactivated,
                isPending);
        // The input area is rebuilt only for non-inbox binders where member recording is off or an
        // emoji edit is pending; otherwise only the spinner is hidden.
        if (!binder.isInbox()
                && (!BinderUtil.isRecordingEnabledForMember(binder) || editingFeed != null)) {
            // ACD service requests in status 40 or 30 block replies: 40 shows the finalized text,
            // 30 shows the reopen hint.
            if (binder.isUserBoard() && binder.isSr()
                    && (binder.getAcdSrStatus()
                    == 40L || binder.getAcdSrStatus()
                    == 30L)) {
                if (contentView5 != null) {
                    contentView5.setVisibility(View.VISIBLE);
                }
                if (statusText != null) {
                    statusText.setGravity(Gravity.CENTER);
                    long status = binder.getAcdSrStatus();
                    statusText.setText(
                            status == 40L
                                    ? ApplicationDelegate.getString2(R.string.This_request_is_finalized_and_cant_be_reopened)
                                    : ApplicationDelegate.getString2(R.string.Reopen_it_to_enable_replies));
                }
                if (cancelButton != null) {
                    cancelButton.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else if (isDeactivated || isPending) {
                if (contentView5 != null) {
                    contentView5.setVisibility(View.VISIBLE);
                }
                if (isDeactivated) {
                    if (statusText != null) {
                        statusText.setGravity(Gravity.CENTER);
                        statusText.setText(
                                ApplicationDelegate.getString2(R.string.This_conversation_was_deactivated));
                    }
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.GONE);
                    }
                } else {
                    if (statusText != null) {
                        statusText.setGravity(Gravity.CENTER_VERTICAL);
                        statusText.setText(ApplicationDelegate.getString2(R.string.Messaging_temporarily_inactive));
                    }
                    if (cancelButton != null) {
                        // showCancel true hides the cancel button; the flag works inverted to its
                        // name.
                        cancelButton.setVisibility(showCancel ? View.GONE : View.VISIBLE);
                    }
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (contentView5 != null) {
                    contentView5.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    AclManager acl = MepCoreManager.getInstance().getBoardManager();
                    // The input stays hidden without write access, or when the board manager
                    // allows neither edit nor delete.
                    emptyView.setVisibility((!canWrite || !acl.canEditMessage() && !acl.canDelete() ? View.GONE : View.VISIBLE));
                }
            }

            boolean containerVisible = false;
            if (actionContainer != null) {
                // The action container is only ever collapsed here, never shown: it is changed
                // only if it was already visible.
                containerVisible = actionContainer.getVisibility() == View.VISIBLE;
                if (containerVisible) {
                    actionContainer.setVisibility(canWrite ? View.VISIBLE : View.GONE);
                }
            }
            if (attachButton != null) {
                attachButton.setEnabled(true);
                setEditMode(containerVisible);
            }
            // Losing write access cancels any edit in progress before editing is turned off.
            if (!canWrite) {
                cancelEdit();
            }
            setEditing(false);
        } else {
            setSpinnerVisible(false);
        }
    }

    @Override
    public void setPendingRequestCount(int count) {
        commonBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Counts of zero or below only hide the banner; the plural title is set only for one or
        // more.
        if (count < 1) return;
        commonBanner.setTitle(
                getResources().getQuantityString(R.plurals.x_pending_requests, count, count));
    }

    @Override
    public void onFollowResend(View anchor, int errorCode) {
        // Error code 30 asks for a connect reason first, but only when the current user has none;
        // every other case applies the reason at once.
        if (errorCode != 30) {
            applyReason(anchor, null);
        } else {
            if (!MepCoreManager.getInstance().getUserManager().getCurrentUser().hasConnectReason()) {
                // Request code 144 carries the result of the reason screen back to this fragment.
                UIDeviceHelper.startStackActivityFromFragment(
                    requireContext(), this, 144, Navigator.of(8),
                    ReasonToConnectFragment.class.getName(), null);
            } else {
                applyReason(anchor, null);
            }
        }
    }
    private float dragStartY;
    private TextView errorText;
    private LinearLayout footerLayout;
    private LinearLayout bottomLayout;
    private String pendingText = null;
    private boolean loadingMore = false;
    private boolean initialized;
    private CallPresenter attachmentHandler;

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
    public void showCopySucceeded(UserBinder binder, boolean isChangedAvatar) {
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
    public void showCopyFailed() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onPageSelected2(int errorCode, String errorStr) {
        Log.e("ChatFragment", "onRequestDownloadUrlFailed");
    }

    public void toggleEditMode() {
        if (attachButton != null) {
            setEditMode(!attachButton.isSelected());
        }
    }

    /**
     * Back on the chat tab (BinderFragment.handleBackPress): closes the add-file panel under the
     * input bar, else ends the edit of a message. True when the press was used.
     */
    public boolean handleBackPressed() {
        if (attachButton != null && attachButton.isSelected()) {
            setEditMode(false);
            return true;
        }
        if (editingFeed != null) {
            cancelEdit();
            return true;
        }
        return false;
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
                // what=1 with arg1=1 marks a report of new feeds; showTyping sends arg1=2 for
                // a single member with a timestamp.
                Message msg = uiHandler.obtainMessage(1, 1, 0, bugs);
                msg.setData(new Bundle());
                uiHandler.sendMessage(msg);
            }
        }

    }

    @Override
    public void showBookmarkChanged(boolean added) {
        int resid = added ? R.string.Bookmark_added : R.string.Bookmark_removed;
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
                        presenter.sendBotPostback(item.getOriginalFeed(), title1, value1, jsonString1, ApplicationDelegate.getInstance().getDomain());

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
    public void showTyping(final BoardUserGroup bug, long timestamp) {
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
            if (cancelUploadDialog != null && cancelUploadDialog.isAdded()) {
                Bundle b = cancelUploadDialog.getArguments();
                final String objectId = b.getString("objectId");
                final String itemId = b.getString("itemId");
                if (it.isServerFeed()) {
                    if (it.getObjectId().equals(objectId) && it.getId().equals(itemId)) {
                        cancelUploadDialog.dismiss();
                        cancelUploadDialog = null;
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
    public void showMentionBots(List<Bot> bots) {
        MemberListHelper.reloadBots2(mentionListAdapter, bots);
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
            List<Feed2> feeds = chatAdapter2.getFeedsWithoutNewLine();
            // The placeholder is appended only when more than one feed exists and the last one was
            // not posted by a bot.
            if (feeds != null && feeds.size() > 1 && !feeds.get(feeds.size() - 1).getActor2().isBot()) {
                appendItems(Collections.singletonList(ChatFeedAdapter.IN_PROGRESS_FEED), true);
            }
        } else {
            // On any other status the placeholder feed is passed to removeFeeds.
            removeFeeds(Collections.singletonList(ChatFeedAdapter.IN_PROGRESS_FEED));
        }
        if (attachButton2 != null) {
            attachButton2.setVisibility(inProgress ? View.VISIBLE : View.GONE);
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
    public boolean isAtBottom() {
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
    private static final String CHAT_OPTION_TOOLBAR_STATE = "ToolbarState";
    private static final String CHAT_OPTION_MODE = "chat_option";
    private static final String EDIT_FEED = "edit_feed";

    private static final int REQUEST_CODE_CAPTURE_IMAGE = 141;
    private static final int REQUEST_CODE_REASON_TO_CONNECT = 144;
    private ChatController mChatController;
    private DecoratedFeed selectedDecoratedFeed;

    private Map<BoardUserGroup, Long> lastReadTimestamps = new HashMap<BoardUserGroup, Long>();
    private Feed2 mEditingFeed = null;
    private String mCurrentObjectId = null;
    private boolean isLoadMorePending;
    private Feed2 feed2;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment fragment = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (fragment instanceof DescriptionEditDialog) {
            ((DescriptionEditDialog) fragment).setListener(presenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result Intent may be null, so the reason text is read null-safely before any branch
        // uses it.
        final String connectText = data != null ? data.getStringExtra("reason_to_connect") : null;

        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (chatInputHelper != null) {
                        boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                        // A successful capture is reported to the status binder as 200, and
                        // anything else as 0, before the binder is redrawn.
                        chatInputHelper.setStatus(isSuccess ? 200 : 0);
                        chatInputHelper.refresh();
                    }
                }
                break;

            case REQUEST_CODE_REASON_TO_CONNECT:
                if (resultCode == Activity.RESULT_OK) {
                    Button status = chatInputHelper != null ? chatInputHelper.connectButton : null;
                    // An empty or missing reason is passed on as null, so applyReason never
                    // receives an empty string.
                    if (!TextUtils.isEmpty(connectText)) {
                        applyReason(status, connectText);
                    } else {
                        applyReason(status, null);
                    }
                }

                break;

        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.tv_cancel) {
            cancelEdit();
        } else if (id == R.id.tv_save) {

            String editableText = messageInput != null ? messageInput.getText().toString() : "";
            String textTrimmed = editableText.trim();

            // Input that is blank after trimming is ignored, and the edit bar stays open.
            if (TextUtils.isEmpty(textTrimmed)) {
                return;
            }

            // The untrimmed text is compared with mCurrentObjectId. If they match, the edit is
            // treated as unchanged and dropped instead of being sent.
            if (messageInput != null && TextUtils.equals(editableText, mCurrentObjectId)) {
                cancelEdit();
                return;
            }

            // The message is sent while the editing state is still set. The feed and id are
            // cleared only afterwards, then the bar is hidden and the keyboard dismissed.
            sendMessage(null, true);
            mEditingFeed = null;
            mCurrentObjectId = null;
            setEditBarVisible(false);
            setEditingMode(false);
            ((InputMethodManager) getActivity().getSystemService("input_method"))
                    .hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        } else if (id == R.id.btn_close_notification) {
            hideHintView();
        } else if (id == R.id.pending_invites_holder) {
            onPendingInvitesClick();
        } else if (id == R.id.action_banner) {
            onActionBannerClick();
        } else if (id == R.id.et_input) {
            if (attachButton.isSelected()) {
                actionContainer.setVisibility(View.GONE);
            }
            setEditMode(false);
        } else if (id == R.id.iv_pending_icon) {
            onPendingIconClick();
        } else if (id == R.id.iv_inbox_warn_close) {
            if (inboxWarnLayout != null) {
                inboxWarnLayout.setVisibility(View.GONE);
            }
            presenter.setLoadingMore(false);
            setInboxWarningVisible(false);
        } else if (id == R.id.btn_ai_previous_interactions) {
            setAiPreviousVisible(true);
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        PingUserAlertsManager.cacheValue = "";
        presenter = new ChatPresenterImpl();
        binder = getUserBinder();
        Log.d(TAG, "onCreate: mUserBinder={}", binder);
        ((ChatView) presenter).setData(binder);
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        // The view model is scoped to the host activity, so other fragments in the same activity
        // get the same instance. Its factory is built from a Board that carries only this binder's
        // board id.
        viewModel = new ViewModelProvider(requireActivity(),
                new ChatViewModelFactory(BinderChatViewModel.getInstance(board))).get(BinderChatViewModel.class);


        viewModel.getTypeData().setValue(0);
        // handle config change
        if (savedInstanceState != null) {

            // On recreation only the list mode is restored, defaulting to 2. The initial "message"
            // argument is read only on a fresh start, so it is not applied twice.
            listMode = savedInstanceState.getInt(CHAT_OPTION_MODE, 2);

        } else {
            listMode = 2;
            initMessage = super.getArguments().getString("message");
            Log.d(TAG, "onCreate: mInitMessage={}", initMessage);

        }

        mentionListAdapter = new MentionListAdapter<>(getActivity(), new ArrayList<>());
        mentionListAdapter.setViewer(binder);

        // The controller may not be cached yet at this point. onCreateView repeats this lookup
        // when it is still null.
        mChatController = (ChatController) KeyedCache.getInstance().get(getControllerKey(), "ChatController");
        if (mChatController != null) {
            audioHelper = mChatController.getPresenter();
        }
        // A passed BinderFeedVO takes precedence over the sequence_type and entity_sequence pair.
        // The sequence pair is used only when both keys are present. Without either, the unread
        // feed count is used instead.
        if (super.getArguments().containsKey("BinderFeedVO")) {
            BinderFeedVO binderFeedVO = (BinderFeedVO) ParcelUtils.unmarshall(super.getArguments().getParcelable("BinderFeedVO"));
            feed2 = binderFeedVO.toBinderFeed();
            presenter.loadFeedsAround(null, feed2.getFeedSequence());
        } else if (super.getArguments().containsKey("sequence_type") && super.getArguments().containsKey("entity_sequence")) {
            String entityType = super.getArguments().getString("sequence_type");
            long entitySequence = super.getArguments().getLong("entity_sequence");
            presenter.loadFeedsAround(entityType, entitySequence);
        } else {
            feedSequence = getUserBinder().getFeedUnreadCount();
        }

        // This registration is balanced by the unregister call in onDestroy.
        EventBus.register(this);

        // Unlike viewModel, this one is scoped to the fragment itself. It starts observing the
        // binder's board as soon as it is created.
        binderViewModel = new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(BinderViewModel.class);
        binderViewModel.observeBinder(binder.getBoardId());

        Log.d(TAG, "onCreate() done");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (mChatController == null) {

            mChatController = (ChatController) KeyedCache.getInstance().get(getControllerKey(), "ChatController");
            if (mChatController != null) {
                audioHelper = mChatController.getPresenter();
            }
        }

        // Views are inflated through a context wrapped with the branding theme, so themed
        // attributes resolve against it rather than the plain fragment context.
        themeWrapper = new ContextThemeWrapper(super.getContext(), BrandingManager.getInstance().getThemeRes(super.getContext()));
        LayoutInflater inflaterTheme = inflater.cloneInContext(themeWrapper);
        rootView = inflaterTheme.inflate(R.layout.fragment_chat, container, false);

        // The load-more footer is inflated without a parent because it is attached to the list
        // later.
        bottomView = inflaterTheme.inflate(R.layout.mx_chat_load_more, null);
        emptyView2 = bottomView.findViewById(R.id.progress_load_more);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter's image views are recycled and its listener cleared before the reference is
        // dropped.
        if (chatAdapter2 != null) {
            ImageRecycler.recycleViews(chatAdapter2);
            chatAdapter2.clearListener();
            chatAdapter2.releaseResources();
            chatAdapter2 = null;
        }
        feed2 = null;
        SharePresenter.getInstance().cancelTasks();
        if (audioPlaybackManager != null) {
            audioPlaybackManager.release();
            audioPlaybackManager = null;
        }

        // The handler callbacks and the read-timestamp map are cleared under the fragment's lock.
        synchronized (this) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (lastReadTimestamps != null) {
                lastReadTimestamps.clear();
            }
        }
        cancelUploadDialog = null;

        EventBus.unregister(this);

        if (acdBanner != null) {
            acdBanner.register();
        }

        if (sttHelper != null) {
            sttHelper.performCancel();
            sttHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // The presenter is told whether the binder still has an unread feed, meaning its first
        // unread timestamp is greater than 0.
        if (presenter != null && binder != null) {
            ((ChatView) presenter).setHasUnread(binder.getFirstUnreadFeedTimestamp() > 0L);
        }

        ApplicationDelegate.getInstance().getUnreadCounter().removeOnPropertyChangedCallback(officeListener);
        if (acdBanner != null) {
            acdBanner.release();
        }

        super.onDestroyView();

        Handler handler = delayHandler;
        if (handler != null) {
            // Only pending messages with what == 2 are removed here. Other messages on the same
            // handler stay queued.
            handler.removeMessages(2);
        }

        detachListeners();

        MeetTransactionHandler.INSTANCE.clearJoinedMeets();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_input && hasFocus) {
            // Scrolling is posted so it runs after the list has laid out with the keyboard shown.
            messageList.post(this::scrollToBottom3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            ((ChatView) presenter).setActive(false);
        }

        // A popup left open over paused playback is dismissed when the fragment pauses.
        if (audioPlaybackManager != null && audioPlaybackManager.isPaused()) {
            dismissPopup();
        }

        // Pending refreshes and what == 0 messages are cancelled only while recording.
        if (isRecording) {
            cancelPendingRefresh();

            if (delayHandler != null) {
                delayHandler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshState();

        // Sending is enabled on resume and disabled again in onPause.
        if (presenter != null) {
            ((ChatView) presenter).setActive(true);
        }

        Log.d(TAG, "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (attachButton != null) {
            boolean bActionStarted = attachButton.isSelected();
            outState.putBoolean(CHAT_OPTION_TOOLBAR_STATE, bActionStarted);
        }

        outState.putInt(CHAT_OPTION_MODE, listMode);

        // A feed being edited is saved as a marshalled BinderFeedVO under EDIT_FEED so it survives
        // recreation.
        if (mEditingFeed != null) {
            BinderFeedVO binderFeed = new BinderFeedVO();
            binderFeed.copyFrom(mEditingFeed);
            outState.putParcelable(EDIT_FEED, ParcelUtils.marshall(binderFeed));
        }

        // Calls the superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both observers are bound to this fragment's lifecycle, so they stop delivering once it
        // stops.
        binderViewModel.getInviteStatus().observe(this, resource -> handleUploadState(resource));
        binderViewModel.getCreatedMembers().observe(this, resultList -> onContactsUpdated(resultList));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // A new gesture clears the drag flag and records where it started.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isLoadPending = false;
            touchDownX = event.getX();
            touchDownY = event.getY();
        }

        // Once flagged, a gesture stays a drag until ACTION_UP. For example, a move from x=100 to
        // x=125 gives a delta of 25, which is above 20 and sets the flag.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !isLoadPending) {
            float deltaX = Math.abs(event.getX() - touchDownX);
            float deltaY = Math.abs(event.getY() - touchDownY);
            if (deltaX > pageSize || deltaY > pageSize) {
                isLoadPending = true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            isLoadPending = false;
        }

        // The event is always forwarded to the view's own handling, so tracking here never
        // consumes touches.
        return view.onTouchEvent(event);
    }

    @Override
    public void onPlaybackUpdated(DecoratedFeed decoratedFeed) {
        AudioItemViewHolder holder = null;
        if (messageList != null && chatAdapter2 != null && decoratedFeed.getFeed() != null) {
            int position = chatAdapter2.findPositionById(decoratedFeed.getFeed().getId());
            // List positions include header views but adapter positions do not. For example, with
            // a header present, adapter item 3 is list row 4.
            if (messageList.getHeaderViewsCount() > 0) {
                position++;
            }
            // Only rows currently on screen are updated. The child index is relative to the first
            // visible row: for example, row 4 with the first visible row at 2 is child 2.
            if (position >= messageList.getFirstVisiblePosition() && position <= messageList.getLastVisiblePosition()) {
                ChatListViewAdapter.ViewHolder viewHolder = (ChatListViewAdapter.ViewHolder) messageList.getChildAt(position - messageList.getFirstVisiblePosition()).getTag(R.id.tag_key_2);
                if (viewHolder != null) {
                    holder = viewHolder.audioHolder;
                }
            }
        }
        // Binding happens only if the play button is still tagged with this exact feed. This keeps
        // a recycled row that now shows another message from being updated.
        if (holder != null && holder.playButton.getTag() == decoratedFeed && decoratedFeed.getFeed() != null) {
            holder.bind(decoratedFeed);
        }
    }
    private ViewGroup chatLayout;
    private ImageView closeNotificationButton;
    private FlexibleRichTextView pendingInvitesText;
    private CommonDialog commonDialog;
    private boolean isButtonMode;
    private RelativeLayout voiceRecordRoot;
    private TextView dateText;
    private View bottomLayout2;
    private MaterialButton aiPreviousInteractionsButton;
    private View bottomDividerView;
    private ProgressBar binderLoadingProgress;
    BinderPage currentPage = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores a message being edited across recreation. This must run before the input views
        // are set up so the edit state can be shown.
        Bundle bundle = savedInstanceState;
        if (bundle != null) {
            BinderFeedVO parcelFeed = (BinderFeedVO) ParcelUtils.unwrap(bundle.getParcelable("edit_feed"));
            if (parcelFeed != null) {
                editingFeed = parcelFeed.toBinderFeed();
            }
        }
        this.anchorView = view.findViewById(R.id.snackbar_holder);
        this.chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        this.chatViewModel.getResultLiveData().observe(getViewLifecycleOwner(), this::onSttResult);
        this.chatViewModel.getSttStateLiveData().observe(getViewLifecycleOwner(), this::onSttStateChange);
        // Theme primary color, with 0 when the attribute is missing. It is reused for the refresh
        // spinner and for both badges when branding is enabled.
        this.binderCode = ThemeColors.resolveColor(getContext(), R.attr.colorPrimary, 0);
        this.chatLayout = (ViewGroup) view.findViewById(R.id.layout_chat_fragment);
        if (audioHelper != null && audioHelper.getBackgroundColor() != 0) {
            chatLayout.setBackgroundColor(audioHelper.getBackgroundColor());
        }
        ViewStub chatInputStub = view.findViewById(R.id.chat_input_style_view);
        int layoutResource = R.layout.layout_chat_input_default_style;
        // The classic toolbar style inflates a different input layout. Every chatInputView lookup
        // below depends on the ids in whichever layout is chosen here.
        layoutResource = getToolbarStyle() == ChatFeed.ChatStyle.STYLE_CLASSIC ? R.layout.layout_chat_input_style_classic : layoutResource;
        chatInputStub.setLayoutResource(layoutResource);
        View chatInputView = chatInputStub.inflate();
        this.contentView5 = view.findViewById(R.id.layout_relation_inactive);
        this.statusText = (TextView) view.findViewById(R.id.tv_inactive_or_pending);
        this.cancelButton = (Button) view.findViewById(R.id.iv_pending_icon);
        cancelButton.setOnClickListener(this);

        this.voiceRecordRoot = (RelativeLayout) chatInputView.findViewById(R.id.layout_voice_record_root);
        this.inputBox = this.quickActionBar = (LinearLayout) chatInputView.findViewById(R.id.layout_send_text);
        this.bottomLayout2 = chatInputView.findViewById(R.id.layout_chat_control);
        bottomLayout2.setVisibility(View.GONE);
        this.bottomDividerView = view.findViewById(R.id.chat_bottom_divider);
        this.recordView = chatInputView.findViewById(R.id.layout_edit_chat);
        this.recordView.setVisibility(View.GONE);
        chatInputView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        this.submitButton = (Button) chatInputView.findViewById(R.id.tv_save);
        submitButton.setOnClickListener(this);
        this.messageList = (ListView) view.findViewById(R.id.lv_chat_content_list);
        messageList.setOnTouchListener(this);
        messageList.setRecyclerListener(ChatFragment::clearGlideImage);
        // bottomView and emptyView2 are used without a null check here. They must already be
        // assigned when onViewCreated runs, or this throws.
        messageList.addFooterView(bottomView);
        this.emptyView2.setVisibility(View.GONE);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItemIdx = messageList.getFirstVisiblePosition();
                int lastVisibleItemIdx = messageList.getLastVisiblePosition();
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    clearInputFocus();
                    if (attachButton != null && attachButton.isSelected()) {
                        attachButton.performClick();
                    }
                    dateText.setVisibility(View.VISIBLE);
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    // When the list settles, the unread badge is hidden once the "new" divider row
                    // is on screen. hasPendingSend records that the badge was dismissed this way.
                    int pos = chatAdapter2.findNewLinePosition();
                    boolean visible = messageList != null && pos >= firstVisibleItemIdx && pos <= lastVisibleItemIdx;
                    if (actionLayout != null && visible) {
                        actionLayout.setVisibility(View.GONE);
                        hasPendingSend = true;
                    }
                    dateText.setVisibility(View.GONE);
                    // When the last visible position equals the item count, the footer is on
                    // screen, meaning the user has reached the bottom. That disables presenter
                    // input and resets the new-message badge via setPageIndex(false, 0).
                    if (lastVisibleItemIdx == getListItemCount()) {
                        if (presenter != null) {
                            presenter.setAwayFromBottom(false);
                        }
                        setPageIndex(false, 0);
                    } else if (newMessageCount > 0) {
                        int count = messageList.getCount();
                        // This scans only the trailing newMessageCount rows. For example, with 50
                        // rows and 3 new messages it checks indices 47–49, and the first one found
                        // visible clears the badge. Math.max keeps the start at 0 if the count
                        // exceeds the rows.
                        int first = Math.max(0, count - newMessageCount);
                        int last = count - 1;
                        for (int index = first; index <= last; index++) {
                            if (index >= firstVisibleItemIdx && index <= lastVisibleItemIdx) {
                                Log.d("ChatFragment", "onScrollStateChanged: hide new message badge");
                                setPageIndex(false, 0);
                                break;
                            }
                        }
                    }
                }
                // This runs for every scroll state, so the date pill text tracks the topmost
                // visible row even while it is hidden.
                DecoratedFeed feed = (DecoratedFeed) chatAdapter2.getItem(firstVisibleItemIdx);
                if (feed != null) {
                    dateText.setText(DateFormatUtils.formatRelativeDay(feed.getFeed().getCreatedTime()));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        messageList.setDivider(null);
        // The presenter is cast to ChatTextFormatter, so the presenter type must implement it.
        this.chatAdapter2 = new ChatFeedAdapter(getHostActivity(), (ChatTextFormatter) presenter);
        this.chatAdapter2.setListener(this);
        this.messageList.setAdapter(this.chatAdapter2);
        this.actionContainer = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        this.sttHelper = new STTViewHelper(requireContext(), view, chatViewModel, getViewLifecycleOwner());
        this.expandButton = (MaterialButton) view.findViewById(R.id.btn_expand_content);
        expandButton.setOnClickListener(v -> onExpandContentClick(v));
        this.actionButton = chatInputView.findViewById(R.id.btn_stt);
        actionButton.setOnClickListener(this::onSttClick);
        // Speech-to-text is offered only when BinderUtil.canEnterCurrentMeet() is true.
        actionButton.setVisibility(BinderUtil.canEnterCurrentMeet() ? View.VISIBLE : View.GONE);
        restoreState(bundle);
        setupInputViews(chatInputView, bundle);
        this.isButtonMode = false;
        this.currentMessage = null;
        if (AndroidUtils.isPhoneLayout(getHostActivity())) {
            this.binderLoadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }

        CheckBox showChatCheckBox = view.findViewById(R.id.show_chat);
        showChatCheckBox.setVisibility(View.GONE);
        showChatCheckBox.setOnClickListener(v -> onShowChatClick(showChatCheckBox, v));

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this::requestPageRefresh);
        refreshLayout.setColorSchemeColors(binderCode);
        aiEmptyLayout = (ConstraintLayout) view.findViewById(R.id.ai_empty_layout);

        this.sendButton = chatInputView.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this::onSendClick);
        // Without voice recording, the send button stands alone. With no permissions object,
        // posting defaults to allowed. In the classic style, send is shown only when voice is
        // disabled, and the input bar's margins are zeroed.
        if (!canRecordVoice()) {
            boolean canPost;
            if (SessionManager.getInstance().getPermissions() != null) {
                canPost = SessionManager.getInstance().getPermissions().hasBoardPermission();
            } else {
                canPost = true;
            }
            boolean showSend = getToolbarStyle() != ChatFeed.ChatStyle.STYLE_CLASSIC
                    || (getToolbarStyle() == ChatFeed.ChatStyle.STYLE_CLASSIC && !isVoiceEnabled());
            if (showSend) {
                // binder is dereferenced without a null check on this path, so it must be set
                // before the view is created.
                sendButton.setVisibility(canPost && !binder.isSendRestricted() ? View.VISIBLE : View.GONE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) quickActionBar.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
        setupVoiceButton(chatInputView, true);
        this.attachButton2 = (Button) chatInputView.findViewById(R.id.btn_ai_stop);
        attachButton2.setOnClickListener(v -> onAiStopClick(v));
        updateInputHint();
        // Default state is applied only on a fresh start. A restored instance relies on
        // restoreState and setupInputViews above.
        if (savedInstanceState == null) {
            setupDefaultState();
        }

        this.actionLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        // badge color follows the chat bubble branding
        ((GradientDrawable) actionLayout.getBackground()).setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? binderCode : ApplicationDelegate.getColor2(R.color.def_primary_color));
        this.countText = (TextView) view.findViewById(R.id.unread_badge);
        actionLayout.setOnClickListener(v -> onUnreadBadgeClick(v));
        this.footerLayout = (LinearLayout) view.findViewById(R.id.new_message_badge_layout);
        ((GradientDrawable) footerLayout.getBackground()).setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? binderCode : ApplicationDelegate.getColor2(R.color.def_primary_color));
        this.errorText = (TextView) view.findViewById(R.id.new_message_badge);
        footerLayout.setOnClickListener(v -> onNewMessageBadgeClick(v));

        // The bottom padding of 48 is in raw pixels, not dp. adjustPaddingOnLayout may change it
        // again on later layouts.
        messageList.setPadding(0, 0, 0, 48);
        messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> adjustPaddingOnLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        this.bottomLayout = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        this.emptyText = (TextView) view.findViewById(R.id.typing_indicator_text);
        // Main-looper handler that drives the typing indicator. What 1 carries a list of
        // BoardUserGroup in obj, an optional "chat_feed_timestamp" in its data, and arg1 == 2 when
        // a user started typing. What 2 hides the indicator and forgets every tracked typist.
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The unchecked cast assumes every what-1 sender puts an
                        // ArrayList<BoardUserGroup> in obj. A null obj would throw at the iterator
                        // call below.
                        List<BoardUserGroup> feedOwners = (ArrayList<BoardUserGroup>) msg.obj;
                        // This falls back to the current time when the message carries no
                        // timestamp of its own.
                        long ts = System.currentTimeMillis();
                        Bundle data = msg.getData();
                        if (data != null && data.containsKey("chat_feed_timestamp")) {
                            ts = data.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        boolean isExtra = false;
                        // Only arg1 == 2 adds or refreshes a typist. Any other arg1 only removes
                        // the sender and redraws the indicator from whoever is left.
                        if (msg.arg1 == 2) {
                            isExtra = true;
                        }
                        Iterator<BoardUserGroup> fi = feedOwners.iterator();
                        while (fi.hasNext()) {
                            BoardUserGroup group = fi.next();
                            // Null entries and org-type groups are never tracked as typists.
                            if (group == null || group.isOrgType()) {
                                continue;
                            }

                            // a user who changed the typing state cancels the pending hide message
                            synchronized (ChatFragment.this) {
                                if (isExtra) {
                                    removeMessages(2);
                                }

                                // At most one entry is removed per incoming group. The break exits
                                // right after Map.remove, so the keySet iterator is not advanced
                                // after a structural change. Removing without breaking would throw
                                // ConcurrentModificationException.
                                Iterator<BoardUserGroup> itUserGroup = lastReadTimes.keySet().iterator();
                                while (itUserGroup.hasNext()) {
                                    BoardUserGroup tmpGroup = itUserGroup.next();

                                    // drop the same user, or one not typing for more than 7 seconds
                                    if (group.equals(tmpGroup)
                                            || (System.currentTimeMillis() - lastReadTimes.get(tmpGroup)) > 7000) {
                                        lastReadTimes.remove(tmpGroup);
                                        break;
                                    }
                                }

                                if (isExtra) {
                                    // Because of the removal above, re-putting the same group
                                    // replaces its timestamp rather than adding a duplicate key.
                                    lastReadTimes.put(group, ts);
                                }
                            }
                        }

                        BoardUserGroup source = null;
                        String userInitial = "";
                        int number = lastReadTimes.keySet().size();
                        // The snapshot order follows HashMap iteration, so which two users are
                        // named when several are typing is not fixed.
                        Object[] objs = lastReadTimes.keySet().toArray();
                        Board board = new Board();
                        board.setObjectId(binder.getBoardId());
                        // Only the first two typists' initials are shown, joined by ", ". With
                        // three or more typists the "and others" string is used.
                        if (number == 1) {
                            source = (BoardUserGroup) objs[0];
                            String initials = UserNames.getContactInitialsInBinder(source, board);
                            if (!TextUtils.isEmpty(initials)) {
                                userInitial += initials;
                            }
                        } else if (number >= 2) {
                            for (int i = 0; i < 2; i++) {
                                source = (BoardUserGroup) objs[i];
                                if (i != 0) {
                                    userInitial = userInitial + ", ";
                                }
                                String initials = UserNames.getContactInitialsInBinder(source, board);
                                if (!TextUtils.isEmpty(initials)) {
                                    userInitial += initials;
                                }
                            }
                        }
                        // With nobody left, or with no initials resolvable, this posts a fresh
                        // what 2 instead of hiding inline, so the map is cleared on the same path
                        // as a timeout.
                        if (number == 0 || TextUtils.isEmpty(userInitial)) {
                            removeMessages(2);
                            sendEmptyMessage(2);
                            return;
                        }

                        String formattedString;
                        switch (number) {
                            case 1:
                                formattedString = ApplicationDelegate.getFormattedString(R.string.is_typing, userInitial);
                                break;
                            case 2:
                                formattedString = ApplicationDelegate.getFormattedString(R.string.are_typing, userInitial);
                                break;
                            default:
                                formattedString = ApplicationDelegate.getFormattedString(R.string.and_others_are_typing, userInitial);
                                break;
                        }
                        if (emptyText != null) {
                            emptyText.setText(formattedString);
                        }
                        if (bottomLayout != null) {
                            bottomLayout.setVisibility(View.VISIBLE);
                        }

                        // schedule hiding the typing indicator after 7 seconds
                        if (isExtra) {
                            // The hide is re-armed only for a new typist. Earlier pending what-2
                            // messages were already cancelled in the loop above, so the 7000 ms
                            // window restarts from the latest typing event.
                            sendEmptyMessageDelayed(2, 7000);
                        }
                        break;
                    case 2:
                        if (bottomLayout != null) {
                            bottomLayout.setVisibility(View.GONE);
                        }
                        // Clearing here resets the 7000 ms staleness window for everyone. A user
                        // still typing must send another event to reappear.
                        if (lastReadTimes != null) {
                            synchronized (ChatFragment.this) {
                                lastReadTimes.clear();
                            }
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        this.inboxWarnLayout = (LinearLayout) view.findViewById(R.id.layout_inbox_warn);
        this.inboxTitleText = (TextView) view.findViewById(R.id.tv_inbox_title);
        this.inboxContentText = (TextView) view.findViewById(R.id.tv_inbox_content);
        ImageView inboxWarnCloseIcon = view.findViewById(R.id.iv_inbox_warn_close);
        inboxWarnCloseIcon.setOnClickListener(this);
        // The white tint is applied only on API 29 and later in a dark theme. Otherwise any filter
        // is cleared so the icon keeps its drawable color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkTheme(getContext())){
            // tint the icon white in dark mode
            inboxWarnCloseIcon.setColorFilter(Color.WHITE);
        }else{
            inboxWarnCloseIcon.setColorFilter(null);
        }

        bannerView = view.findViewById(R.id.pending_invites_holder);
        bannerView.setOnClickListener(this);

        this.actionBanner = (MXActionBanner) view.findViewById(R.id.action_banner);
        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener(v -> hideActionsBar(v));

        this.archiveBanner = (MXBinderArchiveBanner) view.findViewById(R.id.binder_archive_tips);
        // The archive banner is visible only for a non-null binder that BinderUtil reports as
        // meet-hostable.
        this.archiveBanner.setVisibility(binder != null && BinderUtil.isMeetHostable(binder) ? View.VISIBLE : View.GONE);
        this.archiveBanner.setArchiveForAllMembers(WorkspaceStates.isPendingUpgrade(binder));
        this.archiveBanner.setActionListeners((dialog, which) -> onDialogNo(dialog, which), (d, w) -> onDialogYes(d, w), (d, e) -> onDialogAll(d, e));

        this.commonBanner = (MXCommonBanner) view.findViewById(R.id.mcb_requesting_users);
        this.commonBanner.setIcon(R.drawable.ic_add_user);
        commonBanner.setOnClickListener(v -> onRequestingUsersClick(v));

        this.aiBanner = (MXAIBanner) view.findViewById(R.id.mx_ai_banner);
        if (!isAiAssistantFromTimeline()) {
            aiBanner.setVisibility(View.VISIBLE);
        }
        this.pendingInvitesText = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        pendingInvitesText.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
            @Override
            public void onImageClick(ImageView imageView) {

            }

            @Override
            public void onViewClick(View view) {
                onPendingInvitesClick();
            }

            @Override
            public void onViewAction(View view) {
                RichTextCallbacks.onViewClick(this, view);
            }

            @Override
            public void onElementClick(RichTextElement richTextElement) {
                RichTextCallbacks.onElementClick(this, richTextElement);
            }

            @Override
            public boolean onViewLongClick(View view) {
                return RichTextCallbacks.onViewLongClick(this, view);
            }
        });
        this.closeNotificationButton = (ImageView) view.findViewById(R.id.btn_close_notification);
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_close_invite_approve)) {
            closeNotificationButton.setVisibility(View.VISIBLE);
            closeNotificationButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the close button's space, so the invite text layout
            // does not shift when the flag is off.
            closeNotificationButton.setVisibility(View.INVISIBLE);
        }
        this.headerView2 = (TextView) chatInputView.findViewById(R.id.tv_voice_record_hold_info);
        this.elapsedText = (TextView) chatInputView.findViewById(R.id.tv_record_timer);
        this.inputBar = this.headerContainer = (RelativeLayout) chatInputView.findViewById(R.id.layout_voice_record);
        this.avatarImage = (ImageView) chatInputView.findViewById(R.id.iv_record_indicator);
        this.dateText = (TextView) view.findViewById(R.id.tv_date);
        dateText.setVisibility(View.GONE);
        this.aiPreviousInteractionsButton = (MaterialButton) view.findViewById(R.id.btn_ai_previous_interactions);
        dateText.setVisibility(View.GONE);
        aiPreviousInteractionsButton.setOnClickListener(this);
        this.attachmentPanel = chatInputView.findViewById(R.id.input_text_layout);
        this.cancelButton2 = chatInputView.findViewById(R.id.btn_hold_talk);

        // Initialize recording popup
        recordingPopup = RecordingPopup.create(requireContext());

        // Set touch listener for hold-to-talk button
        if (cancelButton2 != null) {
            cancelButton2.setOnTouchListener((v, event) -> onHoldToTalkTouch(v, event));
        }

        // These repeat the permission check for the final enabled state. Here voice also requires
        // MeetFeatureConfig.isPanelVisible(). Send stays disabled until the input holds text.
        boolean canPost = true;
        boolean canVoice = true;
        if (SessionManager.getInstance().getPermissions() != null) {
            canPost = SessionManager.getInstance().getPermissions().hasBoardPermission();
            canVoice = SessionManager.getInstance().getPermissions().isVoiceAllowed() && MeetFeatureConfig.isPanelVisible();
        }
        sendButton.setEnabled(canPost && !TextUtils.isEmpty(messageInput.getText().toString()));
        // recordButton and messageInput are assigned only inside the setup helpers called earlier,
        // so those calls must stay before this point.
        recordButton.setEnabled(canVoice);

        restoreAiAssistantArgs();
        this.headerView = view.findViewById(R.id.layout_pending_client);
        this.chatInputHelper = new ChatStatusBinder();
        this.acdStatusLayout = view.findViewById(R.id.acd_status_layout);
        // ACD binders alone get the status banner and the unread-counter listener. Any removal of
        // that listener must likewise be limited to ACD binders.
        if (binder != null && binder.isAcdBinder()){
            Log.d("ChatFragment", "onViewCreated: initializing ACD banner...");
            acdBanner = new AcdStatusController();
            acdBanner.setRequestPending(true);
            acdBanner.bind(getHostActivity(), acdStatusLayout, this);
            ApplicationDelegate.getInstance().getUnreadCounter().addOnPropertyChangedCallback(officeListener);
        }
        // The workspace's header (its title and member count, BinderFragment) opens the settings.
        Fragment parent = getParentFragment();
        titleLayout = parent == null || parent.getView() == null ? null : parent.getView().findViewById(R.id.title_layout);
        if (titleLayout != null) {
            titleLayout.setOnClickListener(v -> openChatSettings(v));
        }
        // The status binder is bound before attachView, so presenter callbacks made during attach
        // find the status views ready.
        if (presenter != null) {
            chatInputHelper.bind(getHostActivity(), viewModel, headerView, binder.getSocialType(), this);
            presenter.attachView(this);
        }

        // the host does not fit system windows
        if (attachmentHandler != null && !attachmentHandler.fitsSystemWindows()) {
            Log.d("ChatFragment", "onViewCreated: fitsSystemWindows is false");
            ImePadding.padBottomForIme(this.bottomLayout2);
        }
    }

    @Override
    public void onDataRefreshed() {
        UIDeviceHelper.showShortToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
    }

    @Override
    public void hideKeyboard() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(258));
    }

    @Override
    public void scrollToItem(long timestamp) {
        if (chatAdapter2 != null) {
            chatAdapter2.updateNewMessageLine(timestamp);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void processEvents(ActionRequest request) {
        // Requests of the AI-assistant kind are acted on only in team boards. Every other kind,
        // and any request that arrives before a binder is set, goes on to setupBinder.
        if (request.getKind() == ActionRequest.ActionType.TRIGGER_AI_ASSISTANT && binder != null && !binder.isTeamBoard()) {
            return;
        }
        setupBinder(request.getItem());
    }


    @org.greenrobot.eventbus.Subscribe
    public void processEvents2(Payload payload) {
        int eventType = payload.getType();
        // Event 248 carries the text to put in the message box as its data, event 271 stops
        // speech-to-text, event 114 is the workspace picked for a message's "Copy to", event 256
        // is the feed sequence of a bookmark or search result to show, and event 128 the feed to
        // show that the chat was opened at (BinderFragment.openFeed). All other types are ignored.
        if (114 == eventType) {
            ChatPresenterImpl.handleTextCopyTo(payload, presenter);
        } else if (248 == eventType) {
            if (messageInput != null) {
                String msg = (String) payload.getData();
                messageInput.setText(msg);
            }
        } else if (271 == eventType) {
            if (sttHelper != null) {
                sttHelper.performStop();
            }
        } else if (256 == eventType && chatAdapter2 != null) {
            for (Feed2 feed : chatAdapter2.getFeedsWithoutNewLine()) {
                if (String.valueOf(feed.getFeedSequence()).equals(payload.getData())) {
                    showSession(feed, true);
                }
            }
        } else if (128 == eventType && chatAdapter2 != null) {
            showSession((Feed2) payload.getData(), true);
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
    public void setArchiveBannerVisible(boolean visible) {
        if (archiveBanner == null) {
            return;
        }

        archiveBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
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
    public void showWarning(String warning) {
        if (!TextUtils.isEmpty(warning)) {
            showToast(warning);
        }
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
    public void removeFeeds(List<Feed2> feeds) {
        Log.i("ChatFragment", "notifyItemsDeleted {}", feeds);

        if (chatAdapter2 == null) {
            return;
        }

        // The adapter is notified once after all removals instead of once for each feed.
        if (feeds != null && !feeds.isEmpty()) {
            for (Feed2 deleted : feeds) {
                // Playback of a deleted feed is stopped before the feed is removed, so the player
                // is not left attached to a row that no longer exists.
                if (audioPlaybackManager != null && audioPlaybackManager.isPlayingFor(deleted)) {
                    dismissPopup();
                }
                chatAdapter2.removeFeed(deleted);
            }

            chatAdapter2.notifyDataSetChanged();
        }
    }

    protected boolean canEditTodo(Task2 binderTodo) {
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
    public void showMentionMembers(List<BoardUserGroup> members) {
        // The client-user flag passed to the member list is true only while no feed is being
        // edited.
        MemberListHelper.reloadBinderMembers2(mentionListAdapter, members, MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser() && editingFeed == null);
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
            EventBus.getDefault().post(new Payload(260));
        } else {
            // When the feed is not loaded, it is kept in editingItem and the presenter loads
            // around its sequence. setListItems then calls showSession again for it.
            if (editIfNotFound) {
                editingItem = (Feed2) item;
                presenter.loadFeedsAround(null, editingItem.getFeedSequence());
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
    public void onDialogDismissed(CommonDialog dialogFragment) {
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
                presenter.deletePages(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.deleteSignAttachment(feed);
            }

        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.deleteActionAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.deleteFeed(feed, false);
                // After a delete, any audio still playing for that feed is stopped. The feed is
                // compared only by the ids that were rebuilt above.
                if (audioPlaybackManager != null && audioPlaybackManager.isPlayingFor(feed)) {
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
                presenter.deleteFeed(feed, false);
                if (audioPlaybackManager != null && audioPlaybackManager.isPlayingFor(feed)) {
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
                presenter.deleteTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Feed2 feed = new Feed2();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                presenter.cancelUpload(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                BinderFeedVO feedVO = (BinderFeedVO) Parcels.unwrap(dialogFragment.getArguments().getParcelable(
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
                presenter.deleteSignatureFile(feed);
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
                editBundle.putParcelable("invitees", Parcels.wrap(invitees));
                editBundle.putString("arg_default_meet_topic", BinderUtil.getDefaultMeetTopic(binder));

                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(binder);
                editBundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                EventBus.getDefault().post(new Payload(editBundle, 257));
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            Bundle bundle = dialogFragment.getArguments();
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            Feed2 feed = new Feed2();
            feed.setObjectId(objectId);
            feed.setId(itemId);
            Transaction transaction = feed.getTransaction();
            // Only transactions that have not ended and are still within retention lead to the
            // presenter call. In every other case, confirming the dialog does nothing.
            if (transaction != null && !transaction.isEnded()) {
                if (ActivityTextFormatter.isWithinRetention(transaction.getCreatedTime())) {
                    presenter.deleteTransaction(feed);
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

    private Context getHostContext() {
        return getHostActivity();
    }

    private boolean isAiAssistant() {
        return binder != null && binder.isAiAssistant();
    }

    /** Rows of the chat list, headers and footers not counted. */
    private int getFeedCount() {
        return chatAdapter2 != null ? chatAdapter2.getCount() : 0;
    }

    /** Shows the row at a reverse index (ChatFeedAdapter.getReverseIndexById: the newest is 1). */
    private void jumpToPosition(int position) {
        if (messageList != null && position > 0) {
            messageList.setSelection(chatAdapter2.getCount() - position + messageList.getHeaderViewsCount());
        }
    }

    /** Runs once the freshly filled list has been laid out. */
    private void onListItemsSettled() {
        updateUnreadIndicator();
    }

    /** Pull to refresh: loads the page of older messages. */
    private void requestPageRefresh() {
        if (presenter != null) {
            presenter.loadFeeds(true, null, false);
        } else if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Brings back the unsent draft and, after recreation, the message that was being edited
     * (saved by onSaveInstanceState under EDIT_FEED).
     */
    private void restoreState(Bundle bundle) {
        restoreDraft();
        if (bundle != null) {
            Parcelable saved = bundle.getParcelable(EDIT_FEED);
            if (saved != null) {
                BinderFeedVO vo = ParcelUtils.unwrap(saved);
                if (vo != null) {
                    mEditingFeed = vo.toBinderFeed();
                }
            }
        }
    }

    /** A fresh screen starts with the text composer. */
    private void setupDefaultState() {
        setVoiceMode(false);
    }

    /** The view is going away: the unsent text is kept as a draft and playback stops. */
    private void detachListeners() {
        saveDraft();
        if (audioPlaybackManager != null && audioPlaybackManager.isPlaying()) {
            audioPlaybackManager.pause();
        }
    }

    /** Switches the input bar between the text composer (false) and hold-to-talk (true). */
    private void setVoiceMode(boolean voice) {
        isVoiceMode = voice;
        onTextOrVoiceClicked(voice);
    }

    /** ACD chats hide their status banner while a message is being edited. */
    private void setAcdInputMode(boolean editing) {
        if (acdStatusLayout != null) {
            acdStatusLayout.setVisibility(editing ? View.GONE : View.VISIBLE);
        }
    }

    /** Moves the record button and the input bar back by the distances they were dragged. */
    private void moveRecordViews(float buttonOffset, float barOffset) {
        if (recordButton != null) {
            recordButton.setX(recordButton.getX() - buttonOffset);
        }
        if (inputBar != null) {
            inputBar.setX(inputBar.getX() - barOffset);
        }
    }

    /** The record button goes back to its idle look and the recording is no longer locked. */
    private void resetRecordState() {
        isRecordLocked = false;
        updateRecordButton(101);
    }

    private void resetRecordingState() {
        resetRecordState();
    }

    /** Delete on an empty composer ends the reply. */
    private void onDelKeyPressed() {
        if (messageInput != null && messageInput.getText().length() == 0) {
            clearReply();
        }
    }

    private void clearReply() {
        setReplyMode(false);
    }

    /** Leaving reply mode puts the composer back to the default list mode. */
    private void setReplyMode(boolean replying) {
        if (!replying && listMode != 2) {
            resetListMode();
        }
    }

    private void switchInputMode() {
        resetListMode();
    }

    /** Opens (true) or closes the add-file panel under the input bar. */
    private void setEditMode(boolean panelOpen) {
        setAddButtonSelected(panelOpen);
        if (panelOpen) {
            setupAttachMenu();
        }
        if (actionContainer != null) {
            actionContainer.setVisibility(panelOpen ? View.VISIBLE : View.GONE);
        }
        setCustomPanelOpen(panelOpen);
    }

    private void setEditMode2(boolean editing) {
        setEditBarVisible(editing);
    }

    /** Tells the presenter which message is being edited (none when false). */
    private void setEditing(boolean editing) {
        if (presenter != null) {
            presenter.setEditTarget(editing ? editingFeed : null, editing ? editingText : null);
        }
    }

    private void setEditingMode(boolean editing) {
        setEditing(editing);
    }

    private void setSpinnerVisible(boolean visible) {
        if (binderLoadingProgress != null) {
            binderLoadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setInboxWarningVisible(boolean visible) {
        if (inboxWarnLayout != null) {
            inboxWarnLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Resends the invitation of the pending client, with the reason to connect when one was given. */
    private void applyReason(View anchor, String reason) {
        if (chatInputHelper != null) {
            chatInputHelper.markSending();
        }
        if (presenter != null) {
            presenter.sendInvitation(reason);
        }
    }

    /** The add button in simple mode (a one-to-one conversation) opens the same add panel as other chats. */
    private void showQuickActions(View anchor) {
        showAttachmentMenu(anchor);
    }

    private void showMoreMenu(View anchor) {
        showQuickActions(anchor);
    }

    /** Prepares the add-file panel (the FileImportFragment in layout_chat_buttons). */
    private void setupAttachMenu() {
        setupButtonsFragment(null);
    }

    private boolean canShowAddButton() {
        return binder != null && !binder.isReadOnly() && MeetFeatureConfig.canAddFile()
                && (audioHelper == null || audioHelper.isUploadAllowed());
    }

    /** Opens the file or page picked by updateFromDocument. */
    private void updateSelectedItem() {
        if (selectedFile != null) {
            openFileView(selectedFile);
        } else if (selectedPage != null) {
            openFileView(selectedPage.getFile());
        }
    }

    private void showDeleteFeedDialog(Feed2 feed) {
        showDeleteMessageDialog(feed);
    }

    /** A to-do row or its reply: opens the to-do. */
    private void onTodoClick(Object item) {
        if (item instanceof Task2) {
            openTaskDetail((Task2) item, 0L);
        }
    }

    /** A workflow step that is a to-do: opens the step's to-do. */
    private void onWorkflowStepReady(Feed2 feed) {
        WorkflowStep step = feed.getWorkflowStep();
        EntityBase target = step != null ? step.getBaseObject() : null;
        if (target instanceof Task2) {
            openTodoDetails(step, (Task2) target);
        }
    }

    /** Emails one resource of the feed: its content is fetched, then handed to the mail app. */
    private void forwardToPresenter(Feed2 feed, Resource resource) {
        if (resource == null) {
            return;
        }
        resource.ensureContentPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgress(String fileUriStr, long progress, long total) {
            }

            @Override
            public void onComplete(String fileUriStr, String mimeType) {
                Context context = getContext();
                String path = !TextUtils.isEmpty(resource.getContentPath()) ? resource.getContentPath() : fileUriStr;
                if (context == null || TextUtils.isEmpty(path)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(!TextUtils.isEmpty(mimeType) ? mimeType : "*/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, resource.getName());
                intent.putExtra(Intent.EXTRA_STREAM, FilePathUtil.getFileUri(context, new File(path)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, resource.getName()));
            }

            @Override
            public void onError(String fileUriStr, int errorCode, String message) {
                Log.e(TAG, "forwardToPresenter: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** The new-messages badge: jumps to the newest message and hides the badge. */
    private void onNewMessageBadgeClick(View v) {
        scrollToLastItem();
        setPageIndex(false, 0);
    }

    /** The "users requesting to join" banner opens the requests. */
    private void onRequestingUsersClick(View v) {
        onPendingInvitesClick();
    }

    private void showRecordingPanel(boolean visible) {
        updateHeaderVisibility(visible);
    }

    private void refreshControls() {
        refreshState();
    }

    /** A note row: opens the note's page. */
    private void onNoteClick(Feed2 feed) {
        openPage(feed, PageType.NORMAL_PAGE);
    }

    /** The attachment of an e-sign row. */
    private void openEsignAttachment(Feed2 feed, PageType pageType) {
        openFeed(feed, pageType);
    }

    /** Retry of a failed load (showErrorDialog): loads the same page again. */
    private void onRetryConfirmed(boolean fetchMore, String failedCall, DialogInterface dialog, int which) {
        Log.d(TAG, "onRetryConfirmed: fetchMore={}, call={}", fetchMore, failedCall);
        if (presenter != null) {
            presenter.loadFeeds(fetchMore, null, !fetchMore);
        }
    }

    /**
     * Storage granted for an open-in: the files shared into the app go into the target binder.
     */
    private void onStoragePermissionResult(UserBinder target, int requestCode) {
        List<Uri> uris = ApplicationDelegate.getInstance().getSharedUris();
        ApplicationDelegate.getInstance().setSharedUris(null);
        if (presenter != null && uris != null && !uris.isEmpty()) {
            presenter.uploadSharedUris(target, uris);
        }
    }

    /** The error dialog was closed: an error that cannot be dismissed closes the chat. */
    private void onErrorDialogClick(boolean cancelable, boolean reportable, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!cancelable && getActivity() != null) {
            getActivity().finish();
        }
    }
}
