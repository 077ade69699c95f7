package com.belrazo.binder.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.CommonDialog;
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

import config.FeatureFlags;
import app.core2.ApplicationDelegate;
import app.feed.model.DecoratedFeed;
import host.ChatHost;
import insets.InsetsHelper;
import meet.config.MeetFeatureConfig;
import model.BinderFeed;
import app.model.BinderPage;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;
import picker.ContentPicker;
import app.ui.RichTextCallbacks;
import app.ui.RichTextElement;
import session.SessionManager;
import style.ChatFeed;
import theme.ThemeColors;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.UserNames;
import app.image.WorkspaceStates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Chat screen fragment: builds the message list, the input bar (text, voice, speech-to-text, AI
 * stop), the banners and the typing indicator, then attaches itself to the presenter. Input wiring
 * assumes onViewCreated runs to completion before any listener fires.
 */
public class ChatFragment extends MxPresenterFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatItemBinder.ItemListener, View.OnTouchListener, ContentPicker.Listener,
        ChatStatusBinder.Callback, AcdStatusController.Callback {
    private Button attachButton;
    private TextView statusText;
    private MaterialButton recordButton;
    private Button cancelButton;
    private ChatHost attachmentHandler;
    private LinearLayout actionContainer;
    private Button cancelButton2;
    private EmojiconAutoMentionedTextView messageInput;
    private ChatFeed audioHelper;
    private View attachmentPanel;
    private ViewGroup chatLayout;
    private RecordingPopup recordingPopup;
    private ListView messageList;
    private Button actionButton;
    private LinearLayout bottomLayout;
    private Button submitButton;
    private TextView emptyText;
    private View headerView;
    private View acdStatusLayout;
    private Handler uiHandler;
    private ImageView closeNotificationButton;
    private View contentView5;
    private ChatStatusBinder chatInputHelper;
    private ChatStateModel viewModel;
    private ChatViewModel chatViewModel;
    private STTViewHelper sttHelper;
    private View recordView;
    private View bannerView;
    private FlexibleRichTextView pendingInvitesText;
    private AcdStatusController acdBanner;
    private CommonDialog commonDialog;
    private UserBinder binder;
    private LinearLayout inboxWarnLayout;
    private TextView inboxTitleText;
    private TextView inboxContentText;
    private View anchorView;
    private MaterialButton expandButton;
    private DecoratedFeed currentMessage;
    private boolean isButtonMode;
    private TextView countText;
    private TextView headerView2;
    private LinearLayout actionLayout;
    private TextView elapsedText;
    private TextView errorText;
    private ImageView avatarImage;
    private LinearLayout footerLayout;
    private RelativeLayout headerContainer;
    private LinearLayout quickActionBar;
    private Button sendButton;
    private RelativeLayout voiceRecordRoot;
    private Button attachButton2;
    private ChatFeedAdapter chatAdapter2;
    private TextView dateText;
    private View bottomLayout2;
    private View bottomView;
    private MaterialButton aiPreviousInteractionsButton;
    private View bottomDividerView;
    private View emptyView;
    private MXActionBanner actionBanner;
    private MaterialCardView cardView;
    private MXBinderArchiveBanner archiveBanner;
    private ProgressBar binderLoadingProgress;
    private MXCommonBanner commonBanner;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView2;
    private MXAIBanner aiBanner;
    private ConstraintLayout aiEmptyLayout;
    private Map<BoardUserGroup, Long> lastReadTimes = new HashMap<>();
    private long lastTimestamp = 0L;
    BinderPage currentPage = null;
    private BinderFeed editingFeed = null;
    private boolean hasPendingLoad = false;
    private float containerX = 0.0F;
    private boolean hasPendingSend = false;
    private int newMessageCount;
    private int binderCode;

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
        this.quickActionBar = (LinearLayout) chatInputView.findViewById(R.id.layout_send_text);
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
                            presenter.setInputEnabled(false);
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

        CheckBox showChatCheckBox = (CheckBox) view.findViewById(R.id.show_chat);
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
        ((GradientDrawable) actionLayout.getBackground()).setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? binderCode : ApplicationDelegate.getColor(R.color.def_primary_color));
        this.countText = (TextView) view.findViewById(R.id.unread_badge);
        actionLayout.setOnClickListener(v -> onUnreadBadgeClick(v));
        this.footerLayout = (LinearLayout) view.findViewById(R.id.new_message_badge_layout);
        ((GradientDrawable) footerLayout.getBackground()).setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? binderCode : ApplicationDelegate.getColor(R.color.def_primary_color));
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
        ImageView inboxWarnCloseIcon = (ImageView)view.findViewById(R.id.iv_inbox_warn_close);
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
        pendingInvitesText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onImageClick(ImageView imageView) {

            }

            @Override
            public void onTextClick(View view) {
                onPendingInvitesClick();
            }

            @Override
            public void onViewClick(View view) {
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
        this.headerContainer = (RelativeLayout) chatInputView.findViewById(R.id.layout_voice_record);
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
            ApplicationDelegate.getInstance().getUnreadCounter().addListener(officeListener);
        }
        // The status binder is bound before attachView, so presenter callbacks made during attach
        // find the status views ready.
        if (presenter != null) {
            chatInputHelper.bind(getHostActivity(), viewModel, headerView, presenter.getUnreadCount(), this);
            presenter.attachView(this);
        }

        // the host does not fit system windows
        if (attachmentHandler != null && !attachmentHandler.fitsSystemWindows()) {
            Log.d("ChatFragment", "onViewCreated: fitsSystemWindows is false");
            InsetsHelper.apply(this, this.bottomLayout2,
                    this.getView(), null, 0, false,null);
        }
    }

}
