package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import app.action.AudioItemViewHolder;
import app.action.AudioPlaybackManager;
import app.branding.BrandingManager;
import app.core.KeyedCache;
import chatfeed.ChatFeed;
import com.belrazo.binder.ui.common.ItemAdapter;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import app.chat.ChatController;
import app.core2.ApplicationDelegate;
import app.events2.EventBus;
import app.feed.model.DecoratedFeed;
import app.image.ImageRecycler;
import app.image.ViewModelFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import meet.MeetComponent;
import app.mention.MentionListAdapter;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import app.binder.share.SharePresenter;

/**
 * A fragment to render chat messages
 */
public class ChatFragment extends MxPresenterFragment<ChatView> implements ChatView2, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ChatItemListener, View.OnTouchListener,
        AudioPlaybackManager.PlaybackListener, ChatStatusBinder.ResendListener,
        AcdStatusController.AcdActions {
    private static final String TAG = "ChatFragment";
    private static final String CHAT_OPTION_TOOLBAR_STATE = "ToolbarState";
    private static final String CHAT_OPTION_MODE = "chat_option";
    private static final String EDIT_FEED = "edit_feed";

    private static final int REQUEST_CODE_CAPTURE_IMAGE = 141;
    private static final int REQUEST_CODE_REASON_TO_CONNECT = 144;

    // Distance a touch has to move before it counts as a drag
    private static int pageSize = 20;

    private Button attachButton;
    private MentionListAdapter mentionListAdapter;
    private LinearLayout actionContainer;
    private ChatController mChatController;
    private ChatFeed audioHelper;
    private EmojiconAutoMentionedTextView editText;
    private ListView messageList;
    private AudioPlaybackManager audioPlaybackManager;
    private Handler uiHandler;
    private ChatStatusBinder chatStatusBinder;
    private BinderChatViewModel viewModel;
    private STTViewHelper sttViewHelper;
    private AcdStatusController acdStatusController;
    private ItemAdapter adapter;
    private UserBinder binder;
    private float touchDownX;
    private float touchDownY;
    private boolean isLoadPending;
    private LinearLayout inboxWarnLayout;
    private BinderViewModel chatAdapter;
    private String initMessage;
    private View anchorView;
    private ContextThemeWrapper themeWrapper;
    private DecoratedFeed selectedDecoratedFeed;
    private boolean isRecording;
    private ChatFeedAdapter chatAdapter2;
    private View bottomView;
    private View emptyView2;
    private int listMode = 2;

    private Map<BoardUserGroup, Long> lastReadTimestamps = new HashMap<BoardUserGroup, Long>();
    private Feed2 mEditingFeed = null;
    private String mCurrentObjectId = null;
    private int feedSequence = 0;
    private boolean isLoadMorePending;
    private Feed2 feed2;
    private Handler delayHandler;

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
                    if (chatStatusBinder != null) {
                        boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                        // A successful capture is reported to the status binder as 200, and
                        // anything else as 0, before the binder is redrawn.
                        chatStatusBinder.setStatus(isSuccess ? 200 : 0);
                        chatStatusBinder.refresh();
                    }
                }
                break;

            case REQUEST_CODE_REASON_TO_CONNECT:
                if (resultCode == Activity.RESULT_OK) {
                    Button status = chatStatusBinder != null ? chatStatusBinder.connectButton : null;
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

            String editableText = editText != null ? editText.getText().toString() : "";
            String textTrimmed = editableText.trim();

            // Input that is blank after trimming is ignored, and the edit bar stays open.
            if (TextUtils.isEmpty(textTrimmed)) {
                return;
            }

            // The untrimmed text is compared with mCurrentObjectId. If they match, the edit is
            // treated as unchanged and dropped instead of being sent.
            if (editText != null && TextUtils.equals(editableText, mCurrentObjectId)) {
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
            ((InputMethodManager) k2().getSystemService("input_method"))
                    .hideSoftInputFromWindow(k2().findViewById(android.R.id.content).getWindowToken(), 0);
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


        viewModel.initialize();
        viewModel.getTypeData().p(0);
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

        mentionListAdapter = new MentionListAdapter<>(k2(), new ArrayList<>());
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
            presenter.showDateHeader(null, feed2.getFeedSequence());
        } else if (super.getArguments().containsKey("sequence_type") && super.getArguments().containsKey("entity_sequence")) {
            String entityType = super.getArguments().getString("sequence_type");
            long entitySequence = super.getArguments().getLong("entity_sequence");
            presenter.showDateHeader(entityType, entitySequence);
        } else {
            feedSequence = getUserBinder().getFeedUnreadCount();
        }

        // This registration is balanced by the unregister call in onDestroy.
        EventBus.register(this);

        // Unlike viewModel, this one is scoped to the fragment itself. It starts observing the
        // binder's board as soon as it is created.
        chatAdapter = new ViewModelProvider(this, ViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(BinderViewModel.class);
        chatAdapter.observeBinder(binder.getBoardId());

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
        adapter = null;

        EventBus.unregister(this);

        if (acdStatusController != null) {
            acdStatusController.register();
        }

        if (sttViewHelper != null) {
            sttViewHelper.discardRecord();
            sttViewHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // The presenter is told whether the binder still has an unread feed, meaning its first
        // unread timestamp is greater than 0.
        if (presenter != null && binder != null) {
            ((ChatView) presenter).setRefreshing(binder.getFirstUnreadFeedTimestamp() > 0L);
        }

        ApplicationDelegate.getInstance().getUnreadCounter().removeListener(officeListener);
        if (acdStatusController != null) {
            acdStatusController.release();
        }

        super.onDestroyView();

        Handler handler = delayHandler;
        if (handler != null) {
            // Only pending messages with what == 2 are removed here. Other messages on the same
            // handler stay queued.
            handler.removeMessages(2);
        }

        detachListeners();

        MeetComponent.reset();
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
            ((ChatView) presenter).setSendEnabled(false);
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
            ((ChatView) presenter).setSendEnabled(true);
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
        chatAdapter.getInviteStatus().i(this, resource -> handleUploadState(resource));
        chatAdapter.getCreatedMembers().i(this, resultList -> onContactsUpdated(resultList));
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
                    holder = viewHolder.flowStatusView;
                }
            }
        }
        // Binding happens only if the play button is still tagged with this exact feed. This keeps
        // a recycled row that now shows another message from being updated.
        if (holder != null && holder.playButton.getTag() == decoratedFeed && decoratedFeed.getFeed() != null) {
            holder.bind(decoratedFeed);
        }
    }
}
