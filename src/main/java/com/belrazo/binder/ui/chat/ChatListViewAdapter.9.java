package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import app.branding.BrandingManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView.RichTextClickListener;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import app.action.AudioItemViewHolder;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed2;
import app.model.Task2;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import app.image.BinderUtil;
import app.image.ImageRecycler;

import app.feed.model.DecoratedFeed;

import chat.ChatFeed;

import com.belrazo.binder.ui.chat.ChatTextFormatter;

import theme.ThemeColors;

/**
 * Adapter that builds one chat row view per DecoratedFeed, picking the layout from the feed's
 * numeric type. Clicks and long clicks on the row's parts come back to this adapter as the
 * View.OnClickListener and View.OnLongClickListener.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Callbacks to the hosting screen. All calls are skipped while no listener is set.
     */
    public interface ChatItemListener {
        void onItemStateChanged(Feed2 feed, String id, boolean saved);

        void onItemClicked(Feed2 feed);

        void onMentionsClicked(Feed2 feed, String url, List<String> userIds);

        void onActionTriggered(ChatItemAction action, DecoratedFeed item, View view, Object tag);
    }

    /**
     * The kinds of object a chat row can refer to.
     */
    enum ReferenceType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private ChatFeed avatarLoader;
    protected ChatTextFormatter chatHelper;
    private BoardUserGroup attachmentBinder;
    private EntityBase chatPresenter;
    private List<Boolean> continuationFlags;
    private ChatItemListener listener;
    private int defaultColor = 0;
    private int outgoingBodyColor = 0;
    private int incomingBodyColor = 0;
    private int actionColor = 0;
    private int highlightColor = 0;
    private int highlightState = 0;
    private int dateColor = 0;
    private int actionMode = 0;
    private int bubbleColor = 0;
    private int lastRowType = 0;
    /**
     * Font size and image height are read from BrandingManager once, when the adapter is created.
     * Later branding changes do not reach an existing adapter.
     */
    private int fontSize = BrandingManager.getInstance().getFontSize();
    private int imageMaxHeight = BrandingManager.getInstance().getImageMaxHeight();
    private ColorFilter colorFilter;
    private BitmapDrawable cachedDrawable2;
    private BitmapDrawable cachedDrawable3;
    private BitmapDrawable cachedDrawable8;
    private BitmapDrawable cachedDrawable9;
    private BitmapDrawable cachedDrawable5;
    private BitmapDrawable cachedDrawable6;
    private BitmapDrawable cachedDrawable7;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable awaitingDrawable;
    private Context context;
    private boolean hideReadStatus = false;
    protected ChatController chatController;
    private Handler uiHandler = new Handler();
    private Bitmap todoIcon;
    private Bitmap meetIcon;
    private Bitmap fileIcon;
    private Bitmap quoteIcon;
    public static final Pattern SCHEME_LINK_PATTERN =
            Pattern.compile(String.format("%s://\\S*", "belrazo"));

    /**
     * Background tasks keyed by string, so a second task stored under the same key replaces the
     * first entry in the map.
     */
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

    /**
     * Inflates the row layout for the item at position, fills a fresh ViewHolder with that
     * layout's child views, and attaches click handlers. The returned view carries the holder
     * under tag_key_2 and the reply layout's background under tag_key_1. That background is null
     * for rows without a reply layout and for types that never read it, such as 10, 19, 27, 25, 28
     * and 26. Any type not listed in the switch gets an empty View with an empty holder.
     */
    @Override
    protected View createView(Context ctx, int position, ViewGroup parent, int type) {
        DecoratedFeed item = getItem(position);
        ViewHolder holder = new ViewHolder();
        View ret = null;
        GradientDrawable layerDrawable = null;
        // For most types, item.isRestricted() picks between the "_to" and "_from" variant of the
        // same layout. Only the "_from" chat variant is searched for the upload indicator and the
        // thinking icon, so those holder fields stay null on "_to" rows.
        switch (item.getType()) {
            case 0: // Audio
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_audio_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_audio_from, null);
                }
                // The play button is wired to this adapter's onClick. The audio holder wraps the
                // whole row, and applyBubbleStyle colors it before the shared row setup.
                View playBtn = ret.findViewById(R.id.iv_play_btn);
                playBtn.setOnClickListener(this);
                holder.flowStatusView = new AudioItemViewHolder(ret);
                applyBubbleStyle(item, holder.flowStatusView);

                // initRowLayout fills the shared row fields, including replyLayout, which can stay
                // null for layouts without one. That is why every use of it below is guarded.
                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            case 1: // Chat
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
                    holder.uploadIndicator = ret.findViewById(R.id.tv_talk_content_progress);
                    holder.playButton = ret.findViewById(R.id.ic_talk_ai_chat_thinking);
                }
                holder.talkContent = ret.findViewById(R.id.tv_talk_content_flex);
                holder.talkContent.setMaxWidth(context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.talkContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                // Each rich text listener reads the item from the text view's tag when the event
                // fires, not from the item captured here. The callback therefore reports whatever
                // item the view carries at that moment. A missing tag means no callback is made.
                RichTextClickListener listener = new RichTextClickListener() {
                    @Override
                    public void onMxButtonClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    // Returns true even when no listener is set or the tag is not a DecoratedFeed,
                    // so the long click is always consumed here.
                    @Override
                    public boolean onContainerLongClick(View view) {
                        Object item = holder.talkContent.getTag();
                        if (ChatListViewAdapter.this.listener != null
                                && (item instanceof DecoratedFeed)) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.CONTAINER_LONG,
                                    (DecoratedFeed) item,
                                    holder.talkContent,
                                    null);
                        }
                        return true;
                    }

                    // Three early returns apply in order: no bound item, a social-channel feed,
                    // and a feed that needs no action. Only after all three does the keyboard
                    // action fire.
                    @Override
                    public void onContainerClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (item == null) {
                            return;
                        }
                        String originChannel = item.getFeed().getChannel();
                        if (BinderUtil.isSocialChannel(originChannel)) {
                            return;
                        }
                        boolean needAction = item.needsAction();
                        if (!needAction) {
                            return;
                        }
                        ChatItemAction action = ChatItemAction.FLOW_SHOW_KEYBOARD;
                        if (ChatListViewAdapter.this.listener != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    action, item, view, null);
                        }
                    }
                };
                holder.talkContent.setNeedHighLightMentionMe(false);
                holder.talkContent.setLinkClickable(true);
                holder.talkContent.setOnViewClickListener(listener);
                holder.talkContent.setOnLongClickListener(this);
                holder.talkContent.setImgClickable(true);
                bindMessageBubble(item, holder.talkContent);

                holder.infoContainer = ret.findViewById(R.id.row_talk_url_layout);
                holder.flowContainer = ret.findViewById(R.id.url_load_status_layout);
                holder.meetContainer = ret.findViewById(R.id.url_normal_status_layout);
                holder.annotationTitle = ret.findViewById(R.id.url_load_status_text);
                holder.todoTitle = ret.findViewById(R.id.url_normal_status_title);
                holder.missedCallText = ret.findViewById(R.id.url_normal_status_subtitle);
                holder.positionBaseIcon = ret.findViewById(R.id.url_normal_status_image);
                holder.positionReplyIcon = ret.findViewById(R.id.url_normal_status_no_image);
                holder.urlInvalidIcon = ret.findViewById(R.id.url_load_invalid_icon);
                holder.uploadProgressBar = ret.findViewById(R.id.url_load_status_progress);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            // Types 2, 21 and 22 share the flow-reply layout. It combines rich text, an audio
            // attachment, a file attachment and a position preview, and bindFlowAttachment fills
            // all of them.
            case 2:
            case 21:
            case 22:
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_flow_reply_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_flow_reply_from, null);
                }
                holder.editIcon = ret.findViewById(R.id.iv_reply_base_object_pic_src);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.keyText = ret.findViewById(R.id.tv_reply_title);
                holder.keyText.setOnClickListener(this);
                holder.keyText.setOnLongClickListener(this);
                holder.label = ret.findViewById(R.id.tv_re);

                holder.richContent = ret.findViewById(R.id.tv_comment);
                // Reply text is narrower than a plain chat bubble by 25dp. For example, a 300px
                // chat_message_max_width at density 2.0 gives 300 - 50 = 250px.
                holder.richContent.setMaxWidth(
                        context.getResources()
                                        .getDimensionPixelSize(R.dimen.chat_message_max_width)
                                - UIDeviceHelper.dpToPx(context, 25.0f));
                holder.richContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                RichTextClickListener cListener = new RichTextClickListener() {
                    @Override
                    public void onMxButtonClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onContainerLongClick(View view) {
                        Object item = holder.richContent.getTag();
                        if (ChatListViewAdapter.this.listener != null
                                && (item instanceof DecoratedFeed)) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.CONTAINER_LONG,
                                    (DecoratedFeed) item,
                                    holder.richContent,
                                    null);
                        }
                        return true;
                    }

                    @Override
                    public void onContainerClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (item == null) {
                            return;
                        }
                        String originChannel = item.getFeed().getChannel();
                        if (BinderUtil.isSocialChannel(originChannel)) {
                            return;
                        }
                        boolean needAction = item.needsAction();
                        if (!needAction) {
                            return;
                        }
                        if (item.getFeed().isTodoFeed()) {
                            Task2 todoFeed = item.getFeed().getTodo();
                            if (ChatListViewAdapter.this.listener != null && todoFeed != null) {
                                ChatListViewAdapter.this.listener.onActionTriggered(
                                        ChatItemAction.TODO, item, view, todoFeed);
                            }
                        } else {
                            ChatItemAction action = ChatItemAction.FLOW_SHOW_KEYBOARD;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onActionTriggered(
                                        action, item, view, null);
                            }
                        }
                    }
                };
                holder.richContent.setNeedHighLightMentionMe(false);
                holder.richContent.setLinkClickable(true);
                holder.richContent.setOnViewClickListener(cListener);
                holder.richContent.setOnLongClickListener(this);
                holder.richContent.setImgClickable(true);

                holder.moreText = ret.findViewById(R.id.tv_base_object_owner);
                holder.attachmentLayout = ret.findViewById(R.id.layout_audio);
                View playButton = ret.findViewById(R.id.iv_play_btn);
                playButton.setOnClickListener(this);
                holder.contentLayout = ret.findViewById(R.id.layout_flow_attachment);
                holder.contentLayout.setOnClickListener(this);
                holder.contentLayout.setOnLongClickListener(this);
                holder.fileNameText = ret.findViewById(R.id.tv_attachment_name);
                holder.timeInfoText = ret.findViewById(R.id.tv_delete_info);
                holder.signIcon = ret.findViewById(R.id.iv_attachment_indicator);
                holder.flowStatusView = new AudioItemViewHolder(ret);
                holder.tagLayout = ret.findViewById(R.id.pic_container);
                holder.positionPreview = ret.findViewById(R.id.iv_position_reply);
                holder.positionPreview.setOnClickListener(this);
                holder.positionPreview.setOnLongClickListener(this);
                bindFlowAttachment(item, holder);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            // All of these types render as a centered info line with a timestamp, and they use no
            // "_to" or "_from" variant.
            case 3:
            case 17:
            case 18:
            case 20:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                ret = View.inflate(parent.getContext(), R.layout.row_chat_info, null);
                holder.nameLabel = ret.findViewById(R.id.tv_text_info);
                holder.senderTime = ret.findViewById(R.id.tv_timer_stamp);
                holder.nameLabel.setOnClickListener(this);
                applyTextColor(item, holder);
                break;
            // Types 4, 7 and 11 share the picture layout. The video play button and the cancel
            // button are part of it.
            case 4:
            case 7:
            case 11:
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
                }
                holder.downloadBar = ret.findViewById(R.id.pb_uploading);
                holder.editIcon = ret.findViewById(R.id.iv_pic_src);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.videoSrc = ret.findViewById(R.id.iv_video_play_btn);
                holder.videoSrc.setOnClickListener(this);
                holder.playIcon = ret.findViewById(R.id.iv_cancel);
                // The cancel button is looked up by id and may be absent from the inflated layout,
                // so it is wired only when found.
                if (holder.playIcon != null) {
                    holder.playIcon.setOnClickListener(this);
                }
                holder.infoText = ret.findViewById(R.id.tv_title);
                holder.pageCountText = ret.findViewById(R.id.tv_page_count);
                // The page count is drawn at 60% opacity so it reads as secondary to the title.
                holder.pageCountText.setAlpha(0.6f);
                holder.tagLayout = ret.findViewById(R.id.l_pic_container);

                applyBubbleColors(item, holder);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            case 6: // Bookmark
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_from, null);
                }
                holder.editIcon = ret.findViewById(R.id.iv_pic_src);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.tagLayout = ret.findViewById(R.id.l_pic_container);
                holder.infoText = ret.findViewById(R.id.tv_weblink_title);
                holder.urlText = ret.findViewById(R.id.tv_weblink_abstract);
                holder.urlTitle = ret.findViewById(R.id.tv_weblink_url);
                bindWeblink(item, holder);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            case 5: // Annotation
                if (item.isRestricted()) {
                    ret =
                            View.inflate(
                                    parent.getContext(), R.layout.row_chat_annotation_to, null);
                } else {
                    ret =
                            View.inflate(
                                    parent.getContext(), R.layout.row_chat_annotation_from, null);
                }
                holder.editIcon = ret.findViewById(R.id.iv_pic_src);
                holder.infoText = ret.findViewById(R.id.tv_annotation_title);
                holder.infoText.setOnClickListener(this);

                holder.tagLayout = ret.findViewById(R.id.pic_container);

                bindMessageBubble(item, holder.infoText);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }

                break;
            case 8: // Meet
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_meet_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_meet_from, null);
                }
                holder.nameLabel = ret.findViewById(R.id.tv_text_info);
                holder.infoText = ret.findViewById(R.id.tv_meet_topic);
                holder.urlText = ret.findViewById(R.id.tv_operation_info);
                holder.actionButton = ret.findViewById(R.id.btn_action);
                holder.actionButton.setOnClickListener(this);
                holder.amountText = ret.findViewById(R.id.tv_repeat);
                holder.attachmentText = ret.findViewById(R.id.tv_scheduled_time);
                holder.positionLayout = ret.findViewById(R.id.layout_meet_info);
                holder.videoLayout = ret.findViewById(R.id.layout_join_meet);
                holder.shareIcon = ret.findViewById(R.id.miv_indicator);
                holder.annotationLayout = ret.findViewById(R.id.btn_play_layout);
                holder.annotationLayout.setOnClickListener(this);
                holder.bottomLayout = ret.findViewById(R.id.layout_meet_sub_info);
                holder.flowIcon = ret.findViewById(R.id.iv_meet_recording);
                holder.countText = ret.findViewById(R.id.tv_record_title);
                holder.quoteText = ret.findViewById(R.id.tv_meet_cancel_info);
                holder.spacer = ret.findViewById(R.id.space);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                // The recording title and icon take the highlight color and color filter set on
                // this adapter. This happens after initRowLayout, so it overrides any color that
                // setup applied.
                holder.countText.setTextColor(highlightColor);
                holder.flowIcon.setColorFilter(colorFilter);
                break;
            case 9: // Email
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_email_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_email_from, null);
                }
                holder.nameLabel = ret.findViewById(R.id.tv_email);
                holder.editIcon = ret.findViewById(R.id.iv_pic_src);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.fileIndicator = ret.findViewById(R.id.email_indicator);

                // The email row keeps its divider in a one-element array, so code that walks
                // holder.divider2 handles one entry here.
                holder.divider2 = new View[1];
                holder.divider2[0] = ret.findViewById(R.id.attachment_divider);

                holder.contentLayout = ret.findViewById(R.id.layout_attachment_container);
                holder.tagLayout = ret.findViewById(R.id.l_pic_container);
                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            // Types 10, 19 and 27 share the transaction approval card. The review button is filled
            // with the highlight color at creation.
            case 10:
            case 19:
            case 27:
                if (item.isRestricted()) {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_transaction_approval_to, null);
                } else {
                    ret = View.inflate(
                            parent.getContext(),
                            R.layout.row_chat_transaction_approval_from, null);
                }
                holder.infoText = ret.findViewById(R.id.tv_title);
                holder.createdText = ret.findViewById(R.id.tv_type);
                holder.pictureView = ret.findViewById(R.id.iv_type);
                holder.replyContent = ret.findViewById(R.id.tv_subtitle);
                holder.dueText = ret.findViewById(R.id.tv_expiry_date);
                holder.quoteTitle = ret.findViewById(R.id.btn_review);
                holder.quoteTitle.setOnClickListener(this);
                holder.quoteTitle.setBackgroundColor(highlightColor);
                holder.highlightView = ret.findViewById(R.id.layout_process);
                holder.spacerView = ret.findViewById(R.id.layout_bottom_info);
                holder.transactionProgress = ret.findViewById(R.id.transaction_progress);
                holder.headerText = ret.findViewById(R.id.tv_info_1);
                holder.senderName = ret.findViewById(R.id.tv_info_2);
                holder.extraIcon = ret.findViewById(R.id.iv_progress);
                holder.fileNameText = ret.findViewById(R.id.tv_attachment);
                holder.subtitleText = ret.findViewById(R.id.tv_attachment_count);
                holder.picSrc = ret.findViewById(R.id.iv_attachment);
                holder.attachmentSpace = ret.findViewById(R.id.attachment_space);
                // On Android Q and later with a dark theme, the type icon's background is removed.
                // On older versions, or with a light theme, the background from the layout is
                // kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && AndroidUtils.isDarkTheme(context)) {
                    holder.pictureView.setBackground(null);
                }

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                }
                // Width is the transaction feed maximum less 25dp, so the subtitle fits beside the
                // card's inner padding. At most three lines are shown, and longer text ends in an
                // ellipsis.
                holder.replyContent.setMaxWidth(
                        context.getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.chat_transaction_feed_max_width)
                                - UIDeviceHelper.dpToPx(context, 25.0f));
                holder.replyContent.setMaxLines(3);
                holder.replyContent.setEllipsize(TextUtils.TruncateAt.END);
                holder.replyContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                RichTextClickListener aListener = new RichTextClickListener() {
                    @Override
                    public void onMxButtonClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.replyContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onContainerLongClick(View view) {
                        Object item = holder.replyContent.getTag();
                        if (ChatListViewAdapter.this.listener != null
                                && (item instanceof DecoratedFeed)) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.CONTAINER_LONG,
                                    (DecoratedFeed) item,
                                    holder.replyContent,
                                    null);
                        }
                        return true;
                    }

                    @Override
                    public void onContainerClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.replyContent.getTag();
                        if (item == null) {
                            return;
                        }
                        String originChannel = item.getFeed().getChannel();
                        if (BinderUtil.isSocialChannel(originChannel)) {
                            return;
                        }
                        boolean needAction = item.needsAction();
                        if (!needAction) {
                            return;
                        }
                        if (item.getFeed().isTodoFeed()) {
                            Task2 todoFeed = item.getFeed().getTodo();
                            if (ChatListViewAdapter.this.listener != null && todoFeed != null) {
                                ChatListViewAdapter.this.listener.onActionTriggered(
                                        ChatItemAction.TODO, item, view, todoFeed);
                            }
                        } else {
                            ChatItemAction action = ChatItemAction.FLOW_SHOW_KEYBOARD;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onActionTriggered(
                                        action, item, view, null);
                            }
                        }
                    }
                };
                holder.replyContent.setNeedHighLightMentionMe(false);
                holder.replyContent.setLinkClickable(true);
                holder.replyContent.setOnViewClickListener(aListener);
                holder.replyContent.setOnLongClickListener(this);
                holder.replyContent.setImgClickable(true);
                break;
            case 26:
                // Type 26 chooses between a missed-call and a missed-meeting layout at creation
                // time. A view made for one kind is not rebuilt if the item changes kind later.
                if (isMissedCall(item)) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_missed_call, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_missed_meet, null);
                }
                holder.selectionView = ret.findViewById(R.id.layout_missed_call);
                holder.tagText = ret.findViewById(R.id.tv_missed_call);
                initRowLayout(holder, ret);
                break;
            case 13:
                if (item.isRestricted()) {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_position_comment_to, null);
                } else {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_position_comment_from, null);
                }
                holder.richContent = ret.findViewById(R.id.tv_comment);
                holder.richContent.setMaxWidth(
                        context.getResources()
                                        .getDimensionPixelSize(R.dimen.chat_message_max_width)
                                - UIDeviceHelper.dpToPx(context, 25.0f));
                holder.richContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                RichTextClickListener pListener = new RichTextClickListener() {
                    @Override
                    public void onMxButtonClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onContainerLongClick(View view) {
                        Object item = holder.richContent.getTag();
                        if (ChatListViewAdapter.this.listener != null
                                && (item instanceof DecoratedFeed)) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.CONTAINER_LONG,
                                    (DecoratedFeed) item,
                                    holder.richContent,
                                    null);
                        }
                        return true;
                    }

                    @Override
                    public void onContainerClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (item == null) {
                            return;
                        }
                        String originChannel = item.getFeed().getChannel();
                        if (BinderUtil.isSocialChannel(originChannel)) {
                            return;
                        }
                        boolean needAction = item.needsAction();
                        if (!needAction) {
                            return;
                        }
                        ChatItemAction action = ChatItemAction.FLOW_SHOW_KEYBOARD;
                        if (ChatListViewAdapter.this.listener != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    action, item, view, null);
                        }
                    }
                };
                holder.richContent.setNeedHighLightMentionMe(false);
                holder.richContent.setLinkClickable(true);
                holder.richContent.setOnViewClickListener(pListener);
                holder.richContent.setOnLongClickListener(this);
                holder.richContent.setImgClickable(true);
                holder.positionPreview = ret.findViewById(R.id.iv_position_base);
                holder.positionPreview.setOnClickListener(this);
                holder.positionPreview.setOnLongClickListener(this);
                bindPositionComment(item, holder);
                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            case 28:
                if (item.isRestricted()) {
                    ret = View.inflate(
                            parent.getContext(),
                            R.layout.row_chat_transaction_activity_to, null);
                } else {
                    ret = View.inflate(
                            parent.getContext(),
                            R.layout.row_chat_transaction_activity_from, null);
                }
                holder.replyTitleText = ret.findViewById(R.id.tv_transaction_title);
                holder.statusIcon = ret.findViewById(R.id.iv_icon);
                holder.replyCommentText = ret.findViewById(R.id.tv_transaction_info);
                holder.replyDateText = ret.findViewById(R.id.tv_time);
                // This row assigns replyLayout itself from layout_info_container before calling
                // initRowLayout.
                holder.replyLayout = ret.findViewById(R.id.layout_info_container);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                }
                initRowLayout(holder, ret);
                break;
            // The transaction row combines a rich text bubble with a card that has a review
            // button, a progress area and a status view.
            case 25:
                if (item.isRestricted()) {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_transaction_to, null);
                } else {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_transaction_from, null);
                }
                holder.talkContent = ret.findViewById(R.id.tv_talk_content_flex);
                holder.talkContent.setMaxWidth(context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.talkContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                RichTextClickListener kListener = new RichTextClickListener() {
                    @Override
                    public void onMxButtonClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onContainerLongClick(View view) {
                        // This long-click handler passes the item captured when the row was
                        // created, not the item read from the view tag. It has no instanceof
                        // check.
                        if (ChatListViewAdapter.this.listener != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.CONTAINER_LONG,
                                    item,
                                    holder.talkContent,
                                    null);
                        }
                        return true;
                    }

                    // A null tag does not return early, but the listener guard below also requires
                    // a non-null item, so nothing is sent. Unlike the other text rows, a tap here
                    // fires FLOW rather than FLOW_SHOW_KEYBOARD, and there is no social-channel
                    // check.
                    @Override
                    public void onContainerClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (item != null) {
                            boolean needAction = item.needsAction();
                            if (!needAction) {
                                return;
                            }
                        }
                        ChatItemAction action = ChatItemAction.FLOW;
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    action, item, view, null);
                        }
                    }
                };
                holder.talkContent.setNeedHighLightMentionMe(false);
                holder.talkContent.setLinkClickable(true);
                holder.talkContent.setOnViewClickListener(kListener);
                holder.talkContent.setOnLongClickListener(this);
                holder.talkContent.setImgClickable(true);
                bindMessageBubble(item, holder.talkContent);
                holder.infoText = ret.findViewById(R.id.tv_title);
                holder.urlText = ret.findViewById(R.id.tv_subtitle);
                holder.dueText = ret.findViewById(R.id.tv_expiry_date);
                holder.quoteTitle = ret.findViewById(R.id.btn_review);
                holder.quoteTitle.setOnClickListener(this);
                holder.quoteTitle.setBackgroundColor(highlightColor);
                holder.highlightView = ret.findViewById(R.id.layout_process);
                holder.spacerView = ret.findViewById(R.id.layout_bottom_info);
                holder.transactionProgress = ret.findViewById(R.id.transaction_progress);
                holder.headerText = ret.findViewById(R.id.tv_info_1);
                holder.senderName = ret.findViewById(R.id.tv_info_2);
                holder.infoLayout = ret.findViewById(R.id.layout_card);
                holder.extraIcon = ret.findViewById(R.id.iv_progress);

                holder.infoLayout = ret.findViewById(R.id.layout_card);
                holder.transactionStatus = ret.findViewById(R.id.tran_status);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                }
                break;
            // The contact-card row: its save action uses the highlight color and is wired to this
            // adapter.
            case 24:
                if (item.isRestricted()) {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_vcf_to, null);
                } else {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_vcf_from, null);
                }
                holder.avatarView = ret.findViewById(R.id.vcf_avatar);
                holder.vcfNameText = ret.findViewById(R.id.vcf_name);
                holder.replyNameText = ret.findViewById(R.id.tv_save);
                holder.replyNameText.setTextColor(highlightColor);
                if (holder.replyNameText != null) {
                    holder.replyNameText.setOnClickListener(this);
                }
                holder.tagLayout = ret.findViewById(R.id.l_pic_container);
                holder.downloadIndicator = ret.findViewById(R.id.progress);
                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            // Call rows read the reply layout's background without a null check, so their layouts
            // must provide the view that initRowLayout assigns to replyLayout.
            case 16:
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_uc_call_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_uc_call_from, null);
                }
                holder.nameLabel = ret.findViewById(R.id.tv_text_info);
                initRowLayout(holder, ret);
                layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                break;
            // The conversation-beginning header. Only the add-members text is clickable.
            case 12:
                ret = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);
                holder.commentText = ret.findViewById(R.id.tv_binder_topic);
                holder.titleText = ret.findViewById(R.id.tv_description);
                holder.dateText = ret.findViewById(R.id.tv_add_members);
                holder.statusText = ret.findViewById(R.id.tv_member_count);
                holder.dateText.setOnClickListener(this);

                holder.divider = ret.findViewById(R.id.separator);
                holder.footerLayout = ret.findViewById(R.id.rootView);

                break;
            // The unread divider has no interactive parts. Its holder stays empty but is still
            // stored on the view.
            case 14:
                ret = View.inflate(parent.getContext(), R.layout.row_chat_unread_message_line, null);
                break;
            case 15:
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_info_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_info_from, null);
                }
                holder.nameLabel = ret.findViewById(R.id.tv_text_info);
                bindMessageBubble(item, holder.nameLabel);
                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            default:
                ret = new View(context);
                break;
        }
        // Binding code reads the holder back from tag_key_2 and the reply background from
        // tag_key_1. Both tags are set for every type, including the default one.
        ret.setTag(R.id.tag_key_1, layerDrawable);
        ret.setTag(R.id.tag_key_2, holder);
        // Every row's touches go through ignoreTouch, whose return value decides whether the touch
        // stops there.
        ret.setOnTouchListener((v, event) -> ignoreTouch(v, event));
        // Registers the row with ImageRecycler under this adapter, so its images can be released
        // together with the adapter's other rows.
        ImageRecycler.addRecyclableView(this, ret);
        return ret;
    }

}
