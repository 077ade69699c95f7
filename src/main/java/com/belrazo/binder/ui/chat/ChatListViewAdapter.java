package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.action.AudioItemViewHolder;
import action.await.TransactionStepViews;
import app.branding.BrandingManager;
import app.chat.ChatController;
import app.core2.ApplicationDelegate;
import app.core.KeyedCache;
import app.feed.model.DecoratedFeed;
import app.image.ActivityTextFormatter;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.FileUtils;
import app.media.MediaUtils;
import app.model.Activity2;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.Task2;
import app.mvp.BaseFeedAdapter;
import session.ChatFeed;
import settings.ChatSettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adapter that fills the rows of the chat feed list.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    public interface ChatItemListener {
        void onFeedTextAction(Feed2 feed, String text, boolean flag);

        void onFeedSelected(Feed2 feed);

        void onFeedTextItems(Feed2 feed, String text, List<String> items);

        void onItemAction(ItemAction action, DecoratedFeed item, View view, Object extra);
    }

    protected ChatTextFormatter chatHelper;

    protected ChatController chatController;
    private ChatFeed avatarLoader;

    /**
     * Matches the app link scheme followed by any run of non-whitespace characters, so a link ends
     * at the first space.
     */
    public static final Pattern APP_LINK_PATTERN = Pattern
            .compile(String.format("%s://\\S*", "examplechat"));

    enum BadgeKind {QUOTE, FILE, MEET, TODO, TRANSACTION}

    private ChatItemListener listener;

    private int fontSize = BrandingManager.getInstance().getOutgoingBackgroundColor2();
    private int imageMaxHeight = BrandingManager.getInstance().getIncomingBackgroundColor2();

    private int defaultColor = 0;
    private int outgoingBodyColor = 0;
    private int highlightState = 0;
    private int dateColor = 0;
    private int maxLines = 0;
    private int outgoingAccentColor = 0;
    private int incomingTitleColor = 0;
    private int incomingBodyColor = 0;
    private int incomingLinkColor = 0;

    private int actionColor = 0;
    private int dimColor = 0;
    private int actionMode = 0;
    private int lastRowType = 0;
    private int bubbleColor = 0;

    /**
     * Background tasks are kept by string key, so a new task stored under the same key replaces
     * the earlier entry.
     */
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

    private BitmapDrawable audioDrawable, cachedDrawable3, cachedDrawable2, cachedDrawable4;
    private BitmapDrawable cachedDrawable5, cachedDrawable6, cachedDrawable7, cachedDrawable8, cachedDrawable9;
    private BitmapDrawable awaitingDrawable;
    private ColorFilter colorFilter;
    private boolean hideReadStatus = false;

    private int highlightColor = 0;
    private Bitmap fileIcon, meetIcon, todoIcon, quoteIcon;

    private Handler uiHandler = new Handler();

    private Context context;
    private BoardUserGroup attachmentBinder;
    private EntityBase chatPresenter;
    private List<Boolean> continuationFlags;

    /**
     * Looks up the chat controller cached under the helper's label. Icons and the presenter are
     * set up only when that controller exists, and read status is hidden for read-only helpers.
     */
    public ChatListViewAdapter(final Context context, ChatTextFormatter chatHelper) {
        super(context);
        this.context = context;

        this.highlightColor = BrandingManager.getInstance().getActionColor(this.context);
        this.colorFilter = BrandingManager.getInstance().getColorFilter(this.context);

        this.chatHelper = chatHelper;
        this.continuationFlags = new ArrayList<>();
        if (chatHelper != null) {
            this.chatController = (ChatController) KeyedCache.getInstance().get(chatHelper.getLabel(), "ChatController");
            if (this.chatController != null) {
                this.avatarLoader = this.chatController.getPresenter();
                this.initIcons();
            }
            this.hideReadStatus = chatHelper.isReadOnly();
        }
    }

    /**
     * For flow to-dos, the info container is made at least as wide as the actor name plus 40dp, so
     * the status fits beside the name. Other rows reset the minimum width to 0, because recycled
     * views keep earlier values.
     */
    private void bindReplyLayout(ViewHolder holder, DecoratedFeed item) {

        Activity2 flow = item.getFeed().getFlow();
        int realWidth = 0;
        if (flow != null && flow.isFlowTodo()) {
            if (holder.replyLayout != null) {
                realWidth = holder.nameAndTime.getRealWidth();
                realWidth += UIDeviceHelper.dpToPx(context, 40.0F);
                holder.replyLayout.setMinimumWidth(realWidth);
            }
        } else {
            holder.replyLayout.setMinimumWidth(0);
        }

        if (holder.flowStatusView != null) {
            holder.flowStatusView.bindFeed(item);
        }
    }

    /**
     * Binds an e-sign row from the feed's original signature file; the holder is reset first so no
     * state from a recycled row survives, and nothing beyond the reset is shown when the file is
     * null.
     */
    private void bindEsignItem(ViewHolder holder, DecoratedFeed item) {
        final Feed2 feed = item.getFeed();
        final SignatureFile sigFile0 = feed.getFeedOriginalSignatureFile();
        this.resetViewHolder(holder);

        if (sigFile0 != null) {
            holder.pictureView.setImageResource(R.drawable.ic_action_type_esign);
            holder.createdText.setText(context.getString(R.string.E_Sign));

            if (holder.infoText != null) {
                holder.infoText.setText(sigFile0.getName());
            }

            String instructionText = sigFile0.getDescription2();
            if (TextUtils.isEmpty(instructionText)) {
                if (holder.replyContent != null) {
                    holder.replyContent.setVisibility(View.GONE);
                }
            } else {
                if (holder.replyContent != null) {
                    holder.replyContent.setVisibility(View.VISIBLE);
                    holder.replyContent.setText(instructionText);
                }
            }
            holder.bubbleLayout.setVisibility(View.VISIBLE);

            holder.picSrc.setVisibility(View.VISIBLE);
            holder.fileNameText.setVisibility(View.VISIBLE);
            holder.fileNameText.setText(sigFile0.getDisplayName2());

            holder.subtitleText.setVisibility(View.GONE);

            // 30: completed, 40: canceled
            if (sigFile0.getStatus2() == 30) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signIcon.setVisibility(View.VISIBLE);
                holder.signIcon.setImageResource(R.drawable.ic_trans_completed);

                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString(R.string.Completed));
                }

            } else if (sigFile0.getStatus2() == 40) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signIcon.setVisibility(View.VISIBLE);
                holder.signIcon.setImageResource(R.drawable.ic_trans_canceled);

                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString(R.string.CANCELED));
                }

            } else if (MediaUtils.hasContact(sigFile0.getPendingSignee())) {
                if (holder.quoteTitle != null) {
                    holder.quoteTitle.setVisibility(View.VISIBLE);
                    holder.quoteTitle.setTag(item);
                    holder.quoteTitle.setText(context.getString(R.string.Waiting_on_your_input));
                }

            } else {
                boolean orderSign = sigFile0.isSignByOrder();
                List<SigningTask> signingTaskList = sigFile0.getSignees();
                // pendingIdx is the first signee not yet submitted, activeIdx the signee that has
                // a contact; -1 means none was found.
                int pendingIdx = -1;
                int activeIdx = -1;
                int finishedCount = 0;
                int taskIdx = 0;

                if (signingTaskList != null && !signingTaskList.isEmpty()) {
                    for (SigningTask signingTask : signingTaskList) {
                        if (signingTask.isSubmitted()) {
                            ++finishedCount;
                        } else {
                            if (pendingIdx == -1) {
                                pendingIdx = taskIdx;
                            }
                        }
                        // With several matching signees, activeIdx moves forward only while the
                        // one it holds is already submitted. For example, with matches at 0
                        // (submitted) and 3, it ends at 3.
                        if (MediaUtils.hasContact(signingTask)) {
                            if (activeIdx == -1) {
                                activeIdx = taskIdx;
                            } else {
                                if (signingTaskList.get(activeIdx).isSubmitted()) {
                                    activeIdx = taskIdx;
                                }
                            }
                        }
                        ++taskIdx;
                    }

                }

                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString(R.string.In_Progress));
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signIcon.setVisibility(View.GONE);

                holder.highlightView.setVisibility(View.VISIBLE);
                // The ring shows submitted signees out of all signees. For example, 2 of 5
                // submitted draws 2/5 of the circle, starting at the top (-90 degrees).
                holder.transactionProgress.setMaxNum(signingTaskList.size());
                holder.transactionProgress.setProgressNum(finishedCount);
                holder.transactionProgress.setStartAngle(-90.0F);
                holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);
                String infoText = null;
                // Unordered signing: the count text is shown when no signee matched; otherwise the
                // done text.
                if (!orderSign) {
                    if (activeIdx == -1) {
                        infoText = "" + finishedCount + "/" + signingTaskList.size();
                    } else {
                        infoText = ApplicationDelegate.getString(R.string.Youre_done_);
                    }

                } else {
                    if (activeIdx == -1) {
                        infoText = "" + finishedCount + "/" + signingTaskList.size();

                    } else {
                        // Ordered signing: if the matched signee comes after the first pending
                        // one, the text shows how many are ahead. For example, pendingIdx 1 and
                        // activeIdx 3 give 2. If the matched signee is at or before the first
                        // pending one and has already submitted, the done text is shown.
                        if (pendingIdx == -1) {
                            infoText = ApplicationDelegate.getString(R.string.Youre_done_);

                        } else if (activeIdx > pendingIdx) {
                            infoText = ApplicationDelegate.getFormattedString(R.string.before_you, activeIdx - pendingIdx);

                        } else if (activeIdx < pendingIdx) {
                            infoText = ApplicationDelegate.getString(R.string.Youre_done_);

                        } else if ((activeIdx == pendingIdx) && (signingTaskList.get(activeIdx).isSubmitted())) {
                            infoText = ApplicationDelegate.getString(R.string.Youre_done_);
                        }
                    }
                }

                if (holder.progressLabel != null) {
                    holder.progressLabel.setVisibility(View.VISIBLE);
                    holder.progressLabel.setText(infoText);
                }
            }

            long dueDate = sigFile0.getDueDate();
            if (holder.dueText != null) {
                // The due date is shown only while the file is below status 30, meaning neither
                // completed nor canceled, and only when a due date is set (greater than 0).
                holder.dueText.setVisibility((dueDate > 0L && (sigFile0.getStatus2() < 30)) ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0L) {
                if (holder.dueText != null) {
                    holder.dueText.setTextColor(MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, 0));
                    holder.dueText.setText(DateFormatUtils.formatDueDate(context, dueDate, sigFile0.getStatus2() >= 30));
                }
            }
        }
    }


    private void bindSignMessage(final ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindVoiceOrFileName(holder, item, context);
        this.bindTransactionPage(holder, item);
    }

    private void bindCreatorAndReference(ViewHolder holder, DecoratedFeed item) {
        this.bindCreatedBy(holder, item);
        this.bindReferenceItem(holder, item);
    }

    private void bindQuoteItem(ViewHolder holder, DecoratedFeed item, Feed feed) {
        if (feed != null) {
            // A quoted feed with media is shown through the attachment layout and the flow status
            // view in quote mode, not as text.
            if (feed.hasMedia()) {
                if (holder.attachmentLayout != null) {
                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                }
                if (holder.flowStatusView != null) {
                    holder.flowStatusView.setQuoteMode(true);
                    holder.flowStatusView.bindFeed(item);
                }

            } else {
                String displayName = FileUtils.getDisplayName(feed);
                String content = "[QUOTE]" + displayName;
                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                // The badge span covers exactly the "[QUOTE]" prefix, which is characters 0 to 7
                // of content, and replaces it when drawn.
                ssb.setSpan(createBadgeSpan(item, BadgeKind.QUOTE), content.indexOf("[QUOTE]"), content.indexOf("[QUOTE]") + "[QUOTE]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.richContent != null) {
                    holder.richContent.setVisibility(View.VISIBLE);
                    // The rich text view gets marker text instead of the spanned builder. The edit
                    // marker is appended only when the quoted feed was modified.
                    if (feed.isModified()) {
                        content = "~!@#_QUOTE_TAG_~!@#" + displayName + "~!@#_EDIT_TAG_~!@#";
                    } else {
                        content = "~!@#_QUOTE_TAG_~!@#" + displayName;
                    }
                    holder.richContent.setText(content);
                }
            }
        }
    }

    private void bindCreatorAndPage(ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindCreatedBy(holder, item);
        this.bindPageContent(holder, item);
    }

    private void applyTextColors(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        int bodyColor;
        int linkColor;
        // Restricted items use the outgoing color pair and the rest use the incoming pair. A color
        // of 0 means unset, so the color from the layout is kept.
        if (item.isRestricted()) {
            bodyColor = this.outgoingBodyColor;
            linkColor = this.highlightState;

        } else {
            bodyColor = this.incomingBodyColor;
            linkColor = this.incomingLinkColor;
        }

        if (holder.label != null && linkColor != 0) {
            holder.label.setTextColor(linkColor);
        }
        if (holder.keyText != null && bodyColor != 0) {
            holder.keyText.setTextColor(bodyColor);
        }

        if (holder.moreText != null && linkColor != 0) {
            holder.moreText.setTextColor(linkColor);
        }
        if (holder.timeInfoText != null && bodyColor != 0) {
            holder.timeInfoText.setTextColor(bodyColor);
        }

        if (holder.flowStatusView != null) {
            this.applyBubbleStyle(item, holder.flowStatusView);
        }

        this.bindMessageBubble(item, holder.richContent);
    }

    /**
     * The date label is shown only at positions flagged in continuationFlags. Positions past the
     * end of that list leave the view untouched.
     */
    private void bindDateLabel(ViewHolder holder, int position, Feed2 feed) {
        if (holder.senderTime != null && position < continuationFlags.size()) {
            if (lastRowType != 0) {
                holder.senderTime.setTextColor(lastRowType);
            }
            if (continuationFlags.get(position)) {
                // The special header feed is matched by identity and never shows a date.
                if (feed != ChatFeedAdapter.SPECIAL_HEADER_FEED) {
                    long timestamp = feed.getTimestamp();
                    holder.senderTime.setText(DateFormatUtils.formatRelativeDay(timestamp));
                    holder.senderTime.setVisibility(View.VISIBLE);
                } else {
                    holder.senderTime.setVisibility(View.GONE);
                }
            } else {
                holder.senderTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restricted items inflate the "to" layout, others the "from" layout. Both click handlers
     * capture the item and position for this row.
     */
    private void addAttachmentView(ViewGroup parent, Resource attachment, DecoratedFeed item, int position) {
        View attachView = null;
        if (item.isRestricted()) {
            attachView = View.inflate(parent.getContext(), R.layout.row_attachment_to, null);
        } else {
            attachView = View.inflate(parent.getContext(), R.layout.row_attachment_from, null);
        }

        if (attachView != null) {
            TextView nameView = attachView.findViewById(R.id.tv_attachment_name);
            if (nameView != null) {
                nameView.setText(attachment.getTitle());
                nameView.setOnClickListener(v -> onAttachmentClick(item, position, v));
            }

            ImageView shareView = attachView.findViewById(R.id.iv_attachment_share);
            if (shareView != null) {
                shareView.setOnClickListener(v -> onAttachmentShare(item, position, v));
                // Share stays visible only when file sharing is enabled in settings and, if the
                // presenter reports itself enabled, is also allowed there.
                boolean shareEnabled = ChatSettingsStore.getInstance().isFileShareEnabled();
                if (avatarLoader != null && avatarLoader.isEnabled()) {
                    shareEnabled = shareEnabled && avatarLoader.isEnabled();
                }

                if (!shareEnabled) {
                    shareView.setVisibility(View.GONE);
                }
            }

            parent.addView(attachView);
            // Called after the view is added so the list redraws with the new attachment row.
            this.notifyDataSetChanged();
        }
    }

    private void bindViewHolderViews(final ViewHolder holder, View view) {
        holder.replyBaseIcon = view.findViewById(R.id.external_indicator);
        holder.loadingBar = view.findViewById(R.id.pb_chat_sending);
        holder.replyLayout = view.findViewById(R.id.layout_info_container);
        holder.senderAvatar = view.findViewById(R.id.avatar);

        if (holder.senderAvatar != null) {
            holder.senderAvatar.setBorderColor(2, getContext().getResources().getColor(R.color.mxGrey04));
            holder.senderAvatar.setOnClickListener(this);
            holder.senderAvatar.setOnLongClickListener(this);
        }

        holder.senderTime = view.findViewById(R.id.tv_timer_stamp);
        holder.descText = view.findViewById(R.id.tv_ai_workspace_info);
        holder.nameAndTime = view.findViewById(R.id.tv_actor_name);
        holder.statusLabel = view.findViewById(R.id.tv_actor_bot);
        holder.readStatusIcon = view.findViewById(R.id.iv_read_status);
        if (holder.readStatusIcon != null) {
            holder.readStatusIcon.setOnClickListener(this);
        }
        holder.thumbnailView = view.findViewById(R.id.iv_chat_bookmark);
        holder.reactionView = view.findViewById(R.id.flex_reactions);
    }

    private void bindItemName(ViewHolder holder, DecoratedFeed item, Context context) {
        if (holder.infoText != null && item != null) {
            holder.infoText.setText(ActivityTextFormatter.getItemName(item.getFeed()));
        }
    }


    private void bindReferenceItem(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BinderReference bindRef = item.getFeed().getSignatureReference();
        if (bindRef != null) {
            bindReferenceList(holder, bindRef, bindRef.isReferenceReady(), item.isRestricted());
        }
    }


    /**
     * Binds a to-do row. The holder is reset first, and nothing further is shown when the feed has
     * no to-do.
     */
    private void bindToDoItem(ViewHolder holder, DecoratedFeed item) {
        Task2 todo = item.getFeed().getTodo();
        this.resetViewHolder(holder);

        if (todo != null) {
            holder.pictureView.setImageResource(R.drawable.ic_action_type_to_do);
            holder.createdText.setText(context.getString(R.string.To_Do_));
            if (holder.infoText != null) {
                holder.infoText.setText(todo.getTitle());
            }
            String descText = todo.getDescription();
            if (TextUtils.isEmpty(descText)) {
                if (holder.replyContent != null) {
                    holder.replyContent.setVisibility(View.GONE);
                }
            } else {
                if (holder.replyContent != null) {
                    holder.replyContent.setVisibility(View.VISIBLE);
                    holder.replyContent.setText(descText);
                }
            }

            List<BinderReference> references = todo.getTodoReferences();
            // With no references, the whole reference area is hidden; otherwise the participants
            // are bound into the bubble.
            if (references.isEmpty()) {
                holder.picSrc.setVisibility(View.GONE);
                holder.fileNameText.setVisibility(View.GONE);
                holder.subtitleText.setVisibility(View.GONE);
                holder.bubbleLayout.setVisibility(View.GONE);

            } else {
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                bindParticipants(holder, references);

            }

            if (todo.isCompleted()) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signIcon.setVisibility(View.VISIBLE);
                holder.signIcon.setImageResource(R.drawable.ic_trans_completed);

                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString(R.string.Completed));
                }

            } else {
                // An unfinished to-do with an active assignee shows a waiting prompt tagged with
                // the item. Otherwise it shows a fixed single-step ring at 0/1.
                if (todo.getAssignee() != null && TransactionStepViews.hasActiveAssignee(todo.getAssignee())) {

                    if (holder.quoteTitle != null) {
                        holder.quoteTitle.setVisibility(View.VISIBLE);
                        holder.quoteTitle.setTag(item);
                        holder.quoteTitle.setText(context.getString(R.string.Waiting_on_your_input));
                    }

                } else {
                    holder.transactionProgress.setVisibility(View.VISIBLE);
                    holder.signIcon.setVisibility(View.GONE);
                    holder.highlightView.setVisibility(View.VISIBLE);
                    holder.transactionProgress.setMaxNum(1.0F);
                    holder.transactionProgress.setProgressNum(0.0F);
                    holder.transactionProgress.setStartAngle(-90.0F);
                    holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);
                    if (holder.progressLabel != null) {
                        holder.progressLabel.setVisibility(View.VISIBLE);
                        holder.progressLabel.setText("0/1");
                    }
                    if (holder.headerText != null) {
                        holder.headerText.setText(ApplicationDelegate.getString(R.string.In_Progress));
                    }
                }
            }

            // The to-do timestamp serves as its due date and is shown only while the to-do is
            // unfinished and the value is positive.
            long dueDate = todo.getTimestamp();
            if (holder.dueText != null) {
                holder.dueText.setVisibility((dueDate > 0L && !todo.isCompleted()) ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0L) {
                if (holder.dueText != null) {
                    holder.dueText.setTextColor(MaterialColors.getColor(holder.dueText, R.attr.colorOnSurfaceVariant));
                    holder.dueText.setText(DateFormatUtils.formatDueDate(context, dueDate, todo.isCompleted()));
                }
            }

        }
    }

    /**
     * Decodes the resource into a drawable whose bounds add 3dp to the width. Right gravity puts
     * that extra space on the left of the icon. For example, a 24px icon at density 2 gets bounds
     * 30px wide. A zero or negative intrinsic size gives zero bounds.
     */
    private BitmapDrawable createIconDrawable(int resId) {

        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), resId));
        int iconWidth = drawable.getIntrinsicWidth();
        int iconHeight = drawable.getIntrinsicHeight();

        int space = UIDeviceHelper.dpToPx(context, 3.0F);

        drawable.setBounds(0, 0, iconWidth <= 0 ? 0 : (iconWidth + space), iconHeight <= 0 ? 0 : iconHeight);
        drawable.setGravity(Gravity.RIGHT);
        return drawable;
    }

    private void bindSignInfo(ViewHolder holder, DecoratedFeed item, Context context) {
        final Feed2 feed = item.getFeed();

        String byUser = this.getActorName(feed);
        String content = "";
        String signName = "";
        String rootName = "";
        SignatureFile fileSigned = feed.getFeedSignatureFile();
        SignatureFile fileOrigin = feed.getFeedOriginalSignatureFile();

        if (fileOrigin != null) {
            // The file name carries a marker prefix that is passed with the content to the
            // spannable binder.
            rootName = "~!@#@!~" + fileOrigin.getName();
        }

        // The feed code picks the message text. Unknown codes leave content empty, and the text is
        // still bound below.
        int what = item.getFeedCode();

        switch (what) {
            case 1200:
                // Signature status update.
                if (fileOrigin == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                    break;
                }

                int state = fileSigned.getStatus2();

                // Status 30 reads as signed by the actor for a self-sign, otherwise as completed.
                // Status 40 reads as canceled when there are no signees, otherwise as declined by
                // the actor.
                if (state == 30) {
                    if (feed.isSelfSign()) {
                        content = ApplicationDelegate.getFormattedString(R.string.user_signed_action, byUser, rootName);
                    } else {
                        content = ApplicationDelegate.getFormattedString(R.string.action_completed_, rootName);
                    }

                } else if (state == 40) {
                    if (fileSigned.getSignees() == null || fileSigned.getSignees().isEmpty()) {
                        content = ApplicationDelegate.getFormattedString(R.string.action_canceled_, rootName);
                    } else {
                        content = ApplicationDelegate.getFormattedString(R.string.user_declined_action, byUser, rootName);
                    }

                } else if (state == 0) {
                    if (feed.getFeedSignatureSignee().isFinished()) {
                        content = ApplicationDelegate.getFormattedString(R.string.user_signed_action, byUser, rootName);
                    }

                } else if (state == 20) {
                    content = buildAssignedText(context, fileSigned, feed, "", rootName);
                }

                break;

            case 1201:
                // The user has deleted this action.
                signName = "~!@#@!~" + feed.getSignatureName();
                content = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, byUser, signName);
                break;

            case 1205:
                // A signing due date arrives.
                if (fileSigned == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_ARRIVE. Invalid signature file!!");
                    break;
                }
                long dueDate1 = fileSigned.getDueDate();

                // Due today
                if (DateTextFormatter.isToday(dueDate1)) {
                    content = ApplicationDelegate.getFormattedString(R.string.action_due_today_, rootName);

                } else { // Due on {$DATE}
                    content = ApplicationDelegate.getFormattedString(R.string.action_due_on_date_, rootName, DateFormatUtils.formatRelativeDate(dueDate1, false));
                }
                break;

            case 1208:
                if (fileSigned == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_REOPEN. Invalid signature file!!");
                    break;
                }
                content = buildAssignedText(context, fileSigned, feed, "", rootName);
                break;

            case 1209:
                // The user reopened this action.
                content = ApplicationDelegate.getFormattedString(R.string.user_reopen_action, byUser, rootName);
                break;

            case 1213: {
                // The action awaits preparation.
                BoardUserGroup editor = feed.getFeedSignatureFile().getEditor();
                if (editor != null && editor.isMyself2()) {
                    content = ApplicationDelegate.getFormattedString(R.string.action_awaits_your_preparation, rootName);
                } else {
                    content = ApplicationDelegate.getFormattedString(R.string.action_awaits_preparation, rootName);
                }
                break;
            }

            case 1214:
                content = ApplicationDelegate.getFormattedString(R.string.User_completed_the_preparation_for_action, byUser, rootName);
                break;

            case 1215:
                content = ApplicationDelegate.getFormattedString(R.string.user_marked_action_as_completed, byUser, rootName);
                break;

            default:
                break;
        }

        this.bindSpannableText(holder, item, content, rootName, signName);

    }

}
