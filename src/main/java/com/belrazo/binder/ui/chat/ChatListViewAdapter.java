/*
 * Turns decorated chat feeds into Android list rows. createView inflates a layout per item type,
 * using the "_to" layout when isRestricted() holds and "_from" otherwise, and stores a ViewHolder
 * plus the bubble GradientDrawable as view tags. bindView reads both back, binds the parts every
 * row shares, dispatches on the feed type to one bind method, then rounds the bubble corners by
 * comparing the row with its neighbours. Colors load once from the chat presenter in initIcons.
 * updateHeaderFlags must rerun after the list changes, because date headers and sender grouping
 * read its flags by position.
 */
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
import app.chat.ChatFeed;
import app.config.ChatSettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import android.graphics.LightingColorFilter;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageView;
import app.config.FeatureFlags;
import app.model.BinderPage;
import app.model.File2;
import app.model.TodoEntity;
import app.model.User;
import app.binder.SessionManager;
import app.image.BitmapUtil;
import app.image.ImageLoader;
import app.image.UserNames;
import app.core2.CodecHolder;
import app.feed.filerequest.FeedItemFactory;
import app.feed.filerequest.IconType;
import app.image.BinderActionUtil;
import app.image.BinderItemChecks;
import app.image.BinderUtil;
import app.image.DurationFormatter;
import app.model.Transaction;
import app.model.UserBinder;
import app.signing.model.DocumentListResponse;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import theme.ThemeColors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import app.feed.filerequest.TransactionTypeProvider;
import app.feed.model.PlaybackMode;
import app.meet.component.MeetTransactionHandler;
import app.model.BinderPositionComment;
import ai.assistant.AIAssistantJson;
import board.cards.CardViewFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import app.collab.MepCoreManager;
import app.binder.MyProfileInteractorImpl;
import app.media3.VCardLoadTask;
import app.image.PageHelper;
import app.image.UrlPreviewUtil;
import app.model.WorkflowStep;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import com.belrazo.binder.ui.action.TransactionStepsKt;
import kotlin.Unit;
import java.util.Objects;
import java.net.MalformedURLException;
import java.net.URL;
import app.image.TextEllipsizer;
import action.await.StepUtilsKtKt;
import android.util.Size;
import app.model.Board;
import app.util2.CoreFileUtils;
import app.image.AvatarUtils;
import meet.config.MeetFeatureConfig;
import java.util.Iterator;
import android.widget.Adapter;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.ui.widget.RoundImageView;
import java.util.Map;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView.RichTextClickListener;
import app.image.ImageRecycler;
import com.belrazo.binder.ui.chat.ChatTextFormatter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Space;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import app.binder.BinderService;
import parcel.ParcelUtils;

/**
 * Adapter that fills the rows of the chat feed list.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Callbacks the adapter raises toward its host. The click paths test the listener for null
     * before calling, so clearListener may run while rows are still on screen. The reaction
     * callbacks read the Feed2 from the reaction view's tag, not from the adapter's items.
     */
    public interface ChatItemListener {
        /**
         * Raised by dispatchItemAction when a reaction is clicked. The first argument is the
         * reaction view's tagged feed; the string and the flag are the two values the reaction
         * view reported.
         */
        void onItemStateChanged(Feed2 vo, String action, boolean isManualDelete);

        /**
         * Raised by openItem when the reaction view reports a new reaction; the reported string
         * itself is not passed on.
         */
        void onItemClicked(Feed2 vo);

        /**
         * Raised by dispatchMentions on a reaction long click, with the reaction string and the
         * list of names the reaction view supplied.
         */
        void onMentionsClicked(Feed2 vo, String email, List<String> emailList);

        void onActionTriggered(ChatItemAction action, DecoratedFeed feed, View v, Object tagData);
    }

    /**
     * Supplied by the constructor. It gives the key for the ChatController lookup, builds row text
     * (buildSpannable, getDisplayName), and answers isReadOnly, isVisible, isSelected and
     * getBoardId for the bind methods.
     */
    protected ChatTextFormatter chatHelper;

    /**
     * Looked up in KeyedCache under the chat helper's label and the key "ChatController". It stays
     * null when nothing is cached there, and then neither the presenter nor its colors are loaded.
     */
    protected ChatController chatController;
    /**
     * The controller's presenter. initIcons copies the bubble and text colors from it,
     * addAttachmentView reads its isEnabled switch, and shouldShowReadStatus falls back to its
     * read-status setting.
     */
    private ChatFeed avatarLoader;

    /**
     * Matches the scheme text passed to String.format, then "://", then the longest run of
     * non-whitespace characters after it. A link therefore ends at the first space, tab or line
     * break.
     */
    public static final Pattern APP_LINK_PATTERN = Pattern
            .compile(String.format("%s://\\S*", "examplechat"));

    /**
     * Picks the icon createBadgeSpan draws. Each kind keeps one cached drawable for restricted
     * rows and one for the other rows.
     */
    enum BadgeKind {QUOTE, FILE, MEET, TODO, TRANSACTION}

    /**
     * The host's callbacks; null until setListener runs and again after clearListener.
     */
    private ChatItemListener listener;

    /**
     * The fill color bindView gives outgoing bubbles. It starts as the branding outgoing
     * background color, and notifyDataSetChanged replaces it with maxLines whenever maxLines is
     * non-zero.
     */
    private int fontSize = BrandingManager.getInstance().getOutgoingBackgroundColor2();
    /**
     * The fill color bindView gives bubbles that are not outgoing, applied only when non-zero. It
     * starts as the branding incoming background color, and notifyDataSetChanged replaces it with
     * actionMode whenever actionMode is non-zero.
     */
    private int imageMaxHeight = BrandingManager.getInstance().getIncomingBackgroundColor2();

    /**
     * Text color of restricted rows in the title, bubble-text, favorite-marker and timer setters.
     * Each of those setters skips 0, so 0 leaves the layout's own color in place.
     */
    private int defaultColor = 0;
    /**
     * Body color of restricted rows. initIcons fills it from the presenter's outgoing text color,
     * or from a color resource when the outgoing-color feature flag is on.
     */
    private int outgoingBodyColor = 0;
    /**
     * Link and icon tint of restricted rows: label, owner text, quote badge and email attachment
     * icons. 0 leaves the views untinted.
     */
    private int highlightState = 0;
    /**
     * Title color bindSenderName gives a reference when both replyAll and tagVisible are true.
     */
    private int dateColor = 0;
    /**
     * Read in two places: as the reference title color in bindSenderName (replyAll without the
     * tag), and in notifyDataSetChanged as the replacement for fontSize when it is non-zero.
     */
    private int maxLines = 0;
    /**
     * Filled from the presenter's outgoing accent color in initIcons.
     */
    private int outgoingAccentColor = 0;
    /**
     * Title color of rows that are not restricted. initIcons fills it from the presenter's
     * incoming text color, like the other incoming fields.
     */
    private int incomingTitleColor = 0;
    /**
     * Body color of rows that are not restricted; 0 leaves the layout color.
     */
    private int incomingBodyColor = 0;
    /**
     * Link and icon tint of rows that are not restricted; 0 leaves the views untinted.
     */
    private int incomingLinkColor = 0;

    /**
     * Reference title color in bindSenderName when replyAll is false and tagVisible is true.
     */
    private int actionColor = 0;
    /**
     * Reference title color in bindSenderName when replyAll and tagVisible are both false.
     */
    private int dimColor = 0;
    /**
     * Filled from the presenter's getActionMode in initIcons. notifyDataSetChanged copies it into
     * imageMaxHeight when it is non-zero.
     */
    private int actionMode = 0;
    /**
     * Filled from the presenter's getLastRowType and used as a color. It colors timestamps, info
     * rows, the sender time text, and the badges of item types 3, 17, 18 and 20.
     */
    private int lastRowType = 0;
    /**
     * Sender name color in bindSenderInfo, applied only when non-zero.
     */
    private int bubbleColor = 0;

    /**
     * vCard parse tasks still running, keyed by the downloaded content path. A task removes its
     * own entry when it delivers. releaseResources cancels every task and sets the map to null,
     * which is why each use checks for null.
     */
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();

    /**
     * Badge drawables that createBadgeSpan builds on first use. audioDrawable is the quote badge
     * of rows that are not restricted, and cachedDrawable2 the restricted quote badge.
     * cachedDrawable3 and cachedDrawable4 are the file badges for other and restricted rows.
     */
    private BitmapDrawable audioDrawable, cachedDrawable3, cachedDrawable2, cachedDrawable4;
    /**
     * cachedDrawable5 and cachedDrawable6 are the meet badges, and cachedDrawable7 and
     * cachedDrawable8 the to-do badges, each pair listed as other row then restricted row.
     * cachedDrawable9 is the transaction badge of rows that are not restricted.
     */
    private BitmapDrawable cachedDrawable5, cachedDrawable6, cachedDrawable7, cachedDrawable8, cachedDrawable9;
    /**
     * The transaction badge of restricted rows; releaseResources clears it with the other badges.
     */
    private BitmapDrawable awaitingDrawable;
    /**
     * Branding color filter. It tints the meet icon, the recording icon, the read-status icon and
     * the special file badge.
     */
    private ColorFilter colorFilter;
    /**
     * Copied from the chat helper's isReadOnly. When true, shouldShowReadStatus always answers
     * false.
     */
    private boolean hideReadStatus = false;

    /**
     * Branding action color. It colors highlighted names in event lines, the card buttons, the
     * save-contact label, the recording title and the info background of type 25 rows.
     */
    private int highlightColor = 0;
    /**
     * Bitmaps that releaseResources recycles and clears when they are set.
     */
    private Bitmap fileIcon, meetIcon, todoIcon, quoteIcon;

    /**
     * Created on the thread that builds the adapter, so its posts run on that thread's looper. It
     * carries the 10-second link-preview re-check, and notifyDataSetChanged removes every pending
     * message.
     */
    private Handler uiHandler = new Handler();

    /**
     * The context given to the constructor. bindTransactionStatus casts it to Activity to test
     * isFinishing.
     */
    private Context context;
    /**
     * Board member whose read timestamp bindReadStatus compares with each message time.
     * onUserEnterBinder compares entering members' ids with its id.
     */
    private BoardUserGroup attachmentBinder;
    /**
     * Set by setChatUser.
     */
    private EntityBase chatPresenter;
    /**
     * One flag per row position, rebuilt by updateHeaderFlags. True means the row opens a new day
     * and shows the date header. True also breaks sender grouping in isFirstInGroup and
     * isLastInGroup.
     */
    private List<Boolean> continuationFlags;

    /**
     * Branding colors are read first, so highlightColor and colorFilter are set even when
     * chatHelper is null and no presenter colors exist.
     */
    public ChatListViewAdapter(final Context context, ChatTextFormatter chatHelper) {
        super(context);
        this.context = context;

        this.highlightColor = BrandingManager.getInstance().getActionColor(this.context);
        this.colorFilter = BrandingManager.getInstance().getColorFilter(this.context);

        this.chatHelper = chatHelper;
        // Created before the controller lookup, so updateHeaderFlags and bindItemHeader can use it
        // in every case.
        this.continuationFlags = new ArrayList<>();
        if (chatHelper != null) {
            // The cache returns an untyped value; the cast assumes the entry under this key is a
            // ChatController.
            this.chatController = (ChatController) KeyedCache.getInstance().get(chatHelper.getLabel(), "ChatController");
            if (this.chatController != null) {
                this.avatarLoader = this.chatController.getPresenter();
                // Runs only when a controller was found, right after avatarLoader is set, because
                // initIcons reads its colors from it. Otherwise every presenter color field stays
                // 0 and the setters skip them.
                this.initIcons();
            }
            // A read-only chat hides read markers regardless of any other setting.
            this.hideReadStatus = chatHelper.isReadOnly();
        }
    }

    /**
     * Binds feed type 0 rows. A flow to-do needs a bubble at least as wide as the name-and-time
     * text plus 40dp. Other rows reset the minimum to 0, because a recycled holder may still carry
     * the wider value.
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

        // Only the audio and reply layouts create an audio holder; the item is handed to it to
        // fill the player views.
        if (holder.audioHolder != null) {
            holder.audioHolder.bind(item);
        }
    }

    /**
     * Binds feed type 19 rows as an e-sign card built from the feed's original signature file:
     * type label and icon, file name, optional instructions, one attachment name, a status block
     * and a due date. When the feed has no such file, only the reset runs.
     */
    private void bindOfflineItem(ViewHolder holder, DecoratedFeed item) {
        final Feed2 feed = item.getFeed();
        final SignatureFile sigFile0 = feed.getFeedOriginalSignatureFile();
        // Clears the step, assignee, due, progress and reminder views first, because this holder
        // may have shown another card type.
        this.resetViewHolder(holder);

        if (sigFile0 != null) {
            holder.pictureView.setImageResource(R.drawable.ic_action_type_esign);
            holder.createdText.setText(context.getString(R.string.E_Sign));

            if (holder.infoText != null) {
                holder.infoText.setText(sigFile0.getName());
            }

            // Instructions go into the subtitle when present. An empty or null description hides
            // the subtitle rather than showing an empty line.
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
            // The attachment row always shows the signature file's own display name.
            holder.bubbleLayout.setVisibility(View.VISIBLE);

            holder.picSrc.setVisibility(View.VISIBLE);
            holder.fileNameText.setVisibility(View.VISIBLE);
            holder.fileNameText.setText(sigFile0.getDisplayName2());

            // The "+n" count is hidden because the card names only this one file.
            holder.subtitleText.setVisibility(View.GONE);

            // 30: completed, 40: canceled
            if (sigFile0.getStatus2() == 30) {
                // Status 30 replaces the progress ring with the final icon and shows the
                // highlighted block with the Completed label.
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signIcon.setVisibility(View.VISIBLE);
                holder.signIcon.setImageResource(R.drawable.ic_trans_completed);

                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString2(R.string.Completed));
                }

            } else if (sigFile0.getStatus2() == 40) {
                // Status 40 does the same with the canceled icon and label.
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signIcon.setVisibility(View.VISIBLE);
                holder.signIcon.setImageResource(R.drawable.ic_trans_canceled);

                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString2(R.string.CANCELED));
                }

            } else if (MediaUtils.hasContact(sigFile0.getPendingSignee())) {
                // When MediaUtils.hasContact accepts the pending signee, the card shows the button
                // with the waiting-on-your-input label. The button is tagged with the item so its
                // tap resolves the feed in onClick; the progress block stays as reset.
                if (holder.quoteTitle != null) {
                    holder.quoteTitle.setVisibility(View.VISIBLE);
                    holder.quoteTitle.setTag(item);
                    holder.quoteTitle.setText(context.getString(R.string.Waiting_on_your_input));
                }

            } else {
                // Otherwise the card shows progress. The loop counts submitted signees
                // (finishedCount), records the first unsubmitted index (pendingIdx) and the first
                // index that passes hasContact (activeIdx). activeIdx moves to a later passing
                // signee only while the one it holds is submitted. Example: [A submitted and
                // passing, B open, C open and passing] gives finishedCount 1, pendingIdx 1 and
                // activeIdx 2.
                boolean orderSign = sigFile0.isSignByOrder();
                // A null signee list is treated as empty, so the ring maximum and the counts
                // become 0.
                List<SigningTask> signingTaskList = sigFile0.getSignees() != null ? sigFile0.getSignees() : new ArrayList<>();
                int pendingIdx = -1;
                int activeIdx = -1;
                int finishedCount = 0;
                int taskIdx = 0;

                // An empty list skips the walk, leaving pendingIdx and activeIdx at -1 and
                // finishedCount at 0.
                if (signingTaskList != null && !signingTaskList.isEmpty()) {
                    for (SigningTask signingTask : signingTaskList) {
                        if (signingTask.isSubmitted()) {
                            ++finishedCount;
                        } else {
                            if (pendingIdx == -1) {
                                pendingIdx = taskIdx;
                            }
                        }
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
                    holder.headerText.setText(ApplicationDelegate.getString2(R.string.In_Progress));
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signIcon.setVisibility(View.GONE);

                holder.highlightView.setVisibility(View.VISIBLE);
                // The ring's maximum is the signee count and its progress the submitted count;
                // three signees with one submitted draw 1 of 3.
                holder.transactionProgress.setMaxNum(signingTaskList.size());
                holder.transactionProgress.setProgressNum(finishedCount);
                holder.transactionProgress.setStartAngle(-90.0F);
                holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);
                String infoText = null;
                // Without signing order, the label is the count (e.g. "1/3") when no signee passes
                // hasContact, and "You're done" otherwise.
                if (!orderSign) {
                    if (activeIdx == -1) {
                        infoText = "" + finishedCount + "/" + signingTaskList.size();
                    } else {
                        infoText = ApplicationDelegate.getString2(R.string.Youre_done_);
                    }

                } else {
                    // With signing order, activeIdx after pendingIdx gives "n before you" with
                    // their difference (2 − 1 = 1 in the example above). activeIdx before
                    // pendingIdx, no pending signee, or the same index already submitted give
                    // "You're done". Equal and unsubmitted matches no branch, so the label stays
                    // null and shows empty.
                    if (activeIdx == -1) {
                        infoText = "" + finishedCount + "/" + signingTaskList.size();

                    } else {
                        if (pendingIdx == -1) {
                            infoText = ApplicationDelegate.getString2(R.string.Youre_done_);

                        } else if (activeIdx > pendingIdx) {
                            infoText = ApplicationDelegate.getFormattedString(R.string.before_you, activeIdx - pendingIdx);

                        } else if (activeIdx < pendingIdx) {
                            infoText = ApplicationDelegate.getString2(R.string.Youre_done_);

                        } else if ((activeIdx == pendingIdx) && (signingTaskList.get(activeIdx).isSubmitted())) {
                            infoText = ApplicationDelegate.getString2(R.string.Youre_done_);
                        }
                    }
                }

                if (holder.progressLabel != null) {
                    holder.progressLabel.setVisibility(View.VISIBLE);
                    holder.progressLabel.setText(infoText);
                }
            }

            // The due line shows only for a positive due date while the status is below 30.
            // formatDueDate is told the task is finished once the status reaches 30.
            long dueDate = sigFile0.getDueDate();
            if (holder.dueText != null) {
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


    /**
     * Binds reply rows whose flow base object type is 60: the title from the voice message or file
     * name, then the flow or page comment as a link preview.
     */
    private void bindActivitySignature(final ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindVoiceOrFileName(holder, item, context);
        this.bindTransactionPage(holder, item);
    }

    /**
     * Binds the e-sign header (name, creator, icon) and the quoted signature reference, for feed
     * type 0 rows and feed type 1206 replies.
     */
    private void bindCardHeader(ViewHolder holder, DecoratedFeed item) {
        this.bindCreatedBy(holder, item);
        this.bindReferenceItem(holder, item);
    }

    /**
     * Shows the quoted comment below a reply. A comment with media shows the audio player at a
     * fixed width. Otherwise the comment's display name goes into the rich text view, prefixed
     * with the quote marker and, when the comment was modified, followed by the edit marker.
     */
    private void bindFeedDetails(ViewHolder holder, DecoratedFeed item, Feed feed) {
        if (feed != null) {
            if (feed.hasMedia()) {
                if (holder.attachmentLayout != null) {
                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                }
                if (holder.audioHolder != null) {
                    holder.audioHolder.setFixedWidth(true);
                    holder.audioHolder.bind(item);
                }

            } else {
                String displayName = FileUtils.getDisplayName(feed);
                String content = "[QUOTE]" + displayName;
                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                ssb.setSpan(createBadgeSpan(item, BadgeKind.QUOTE), content.indexOf("[QUOTE]"), content.indexOf("[QUOTE]") + "[QUOTE]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The rich text view receives the markers as part of its text; layouts without
                // that view skip this.
                if (holder.richContent != null) {
                    holder.richContent.setVisibility(View.VISIBLE);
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

    /**
     * Binds reply rows whose flow base object type is 10. bindCreatedBy fills the header only when
     * the base object is a SignatureFile; the page comment is then shown as a link preview.
     */
    private void bindActivityTodo(ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindCreatedBy(holder, item);
        this.bindPageContent(holder, item);
    }

    /**
     * Colors a reply row's label, title, owner and delete-info texts by side. Restricted rows use
     * outgoingBodyColor and highlightState, the others the incoming body and link colors, and zero
     * colors are skipped. The audio timer and the rich text then get the title color.
     */
    private void applyTextColors(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        int bodyColor;
        int linkColor;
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

        if (holder.audioHolder != null) {
            this.applyBubbleStyle(item, holder.audioHolder);
        }

        this.bindMessageBubble(item, holder.richContent);
    }

    /**
     * Shows the date header above a row when its continuation flag is set. The size check keeps a
     * stale flag list from failing when updateHeaderFlags has not rerun since a data change; such
     * rows keep their earlier header state.
     */
    private void bindItemHeader(ViewHolder holder, int position, Feed2 feed) {
        if (holder.senderTime != null && position < continuationFlags.size()) {
            if (lastRowType != 0) {
                // Timestamps take lastRowType when it is non-zero.
                holder.senderTime.setTextColor(lastRowType);
            }
            if (continuationFlags.get(position)) {
                // The AI header row never shows a date, even when its flag is set.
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
     * Adds one email attachment row to parent. The attachment's list index travels with both click
     * handlers, so onAttachmentClick and onAttachmentShare report which attachment was tapped.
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
                // The share icon hides when the chat settings store turns file sharing off. The
                // presenter's isEnabled test only combines with that value by AND, so it never
                // turns sharing back on.
                boolean shareEnabled = ChatSettingsStore.getInstance().isFileShareEnabled();
                if (avatarLoader != null && avatarLoader.isEnabled()) {
                    shareEnabled = shareEnabled && avatarLoader.isEnabled();
                }

                if (!shareEnabled) {
                    shareView.setVisibility(View.GONE);
                }
            }

            // The freshly inflated row starts visible, so only the share icon's hidden state needs
            // setting.
            parent.addView(attachView);
            // Called after the view is added so the container lays out the new attachment row.
            parent.requestLayout();
        }
    }

    /**
     * Looks up the views most row layouts share and wires their listeners. Any lookup may return
     * null because layouts differ, so every later use checks. readStatusIcon and unreadIcon name
     * one view, as do nameAndTime and nameAndTimeView.
     */
    private void initRowLayout(final ViewHolder holder, View view) {
        holder.replyBaseIcon = view.findViewById(R.id.external_indicator);
        holder.loadingBar = view.findViewById(R.id.pb_chat_sending);
        holder.replyLayout = view.findViewById(R.id.layout_info_container);
        holder.senderAvatar = view.findViewById(R.id.avatar);

        if (holder.senderAvatar != null) {
            // The avatar gets a border of width 2 in the grey resource color. Its clicks reach
            // onClick as AVATAR and its long clicks reach onLongClick as AVATAR_LONG.
            holder.senderAvatar.setBorderColor(2, getContext().getResources().getColor(R.color.mxGrey04));
            holder.senderAvatar.setOnClickListener(this);
            holder.senderAvatar.setOnLongClickListener(this);
        }

        holder.senderTime = view.findViewById(R.id.tv_timer_stamp);
        holder.descText = view.findViewById(R.id.tv_ai_workspace_info);
        holder.nameAndTime = view.findViewById(R.id.tv_actor_name);
        holder.nameAndTimeView = holder.nameAndTime;
        holder.statusLabel = view.findViewById(R.id.tv_actor_bot);
        holder.readStatusIcon = holder.unreadIcon = view.findViewById(R.id.iv_read_status);
        if (holder.readStatusIcon != null) {
            // A tap on the read-status icon opens the read receipts screen from onClick.
            holder.readStatusIcon.setOnClickListener(this);
        }
        holder.thumbnailView = view.findViewById(R.id.iv_chat_bookmark);
        holder.reactionView = view.findViewById(R.id.flex_reactions);
    }

    /**
     * Sets the file or item name under a file row.
     */
    private void bindItemName(ViewHolder holder, DecoratedFeed item, Context context) {
        if (holder.infoText != null && item != null) {
            holder.infoText.setText(ActivityTextFormatter.getItemName(item.getFeed()));
        }
    }


    /**
     * Shows the quoted signature reference of a reply. bindQuoteContent hides it when the
     * reference is deleted or the row is restricted.
     */
    private void bindReferenceItem(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BinderReference bindRef = item.getFeed().getSignatureReference();
        if (bindRef != null) {
            bindQuoteContent(holder, bindRef, bindRef.isDeleted(), item.isRestricted());
        }
    }


    /**
     * Binds feed type 10 rows as a to-do card, in the same way as bindOfflineItem. It shows the
     * to-do label and icon, title, description, the first referenced file with a "+n" count, a
     * status block and the due date.
     */
    private void bindLockedItem(ViewHolder holder, DecoratedFeed item) {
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

            // No references hides the whole attachment row. Otherwise bindParticipants names the
            // first referenced file and counts the rest.
            List<BinderReference> references = todo.getTodoReferences();
            if (references.isEmpty()) {
                holder.picSrc.setVisibility(View.GONE);
                holder.fileNameText.setVisibility(View.GONE);
                holder.subtitleText.setVisibility(View.GONE);
                holder.bubbleLayout.setVisibility(View.GONE);

            } else {
                holder.bubbleLayout.setVisibility(View.VISIBLE);
                bindParticipants(holder, references);

            }

            // A completed to-do shows the final icon and the Completed label.
            if (todo.isCompleted()) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signIcon.setVisibility(View.VISIBLE);
                holder.signIcon.setImageResource(R.drawable.ic_trans_completed);

                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.headerText != null) {
                    holder.headerText.setText(ApplicationDelegate.getString2(R.string.Completed));
                }

            } else {
                // An open to-do whose assignee passes hasActiveAssignee shows the
                // waiting-on-your-input button tagged with the item. Any other open to-do shows a
                // 0/1 ring, because the card counts a to-do as one step.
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
                    holder.transactionProgress.setMaxNum(1);
                    holder.transactionProgress.setProgressNum(0);
                    holder.transactionProgress.setStartAngle(-90.0F);
                    holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);
                    if (holder.progressLabel != null) {
                        holder.progressLabel.setVisibility(View.VISIBLE);
                        holder.progressLabel.setText("0/1");
                    }
                    if (holder.headerText != null) {
                        holder.headerText.setText(ApplicationDelegate.getString2(R.string.In_Progress));
                    }
                }
            }

            // The due date is the to-do's timestamp. It shows while positive and while the to-do
            // is open.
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
     * Builds a badge drawable from a resource. The bounds are 3dp wider than the bitmap and the
     * gravity is right, so the bitmap sits at the right edge with 3dp of space before it. Example:
     * a 24px icon at density 2 gets bounds 30px wide, with the bitmap drawn at 6..30. A bitmap
     * with no size gives empty bounds.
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

    /**
     * Binds feed type 29 rows: one line describing an e-sign event. Names to emphasise are
     * prefixed with the marker string, which bindSpannableText removes and uses to locate them.
     */
    private void bindGroupItem(ViewHolder holder, DecoratedFeed item, Context context) {
        final Feed2 feed = item.getFeed();

        String byUser = this.getActorName(feed);
        String content = "";
        String signName = "";
        String rootName = "";
        SignatureFile fileSigned = feed.getFeedSignatureFile();
        SignatureFile fileOrigin = feed.getFeedOriginalSignatureFile();

        if (fileOrigin != null) {
            // rootName, the marker plus the file name, becomes the highlighted name. signName, set
            // only for code 1201, becomes the dimmed one.
            rootName = "~!@#@!~" + fileOrigin.getName();
        }

        int what = item.getFeedCode();

        // Code 1200 maps the signed file's status to signed, completed, declined, canceled or
        // assigned text. 1201 is a deletion, 1205 a due date, 1208 an assignment, 1209 a
        // reopening, 1213 awaiting preparation, 1214 preparation completed and 1215 marked
        // completed. Other codes leave the text empty, and bindSpannableText then binds nothing.
        switch (what) {
            case 1200:
                // Signature status update.
                if (fileOrigin == null || fileSigned == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                    break;
                }

                int state = fileSigned.getStatus2();

                // Status 30: a self-signed file names the actor as signer; otherwise the action is
                // reported completed. Status 40: declined by the actor when signees exist,
                // canceled when none do. Status 0: "signed" only once the feed's signee has
                // finished, else no text. Status 20: the assignment text.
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
                // A due date falling today gets the due-today text; any other day gets the due-on
                // text with formatRelativeDate's output.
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
                // The 1213 text depends on whether the signature file's editor is the current
                // user.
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

        // Empty text binds nothing in bindSpannableText, so codes without text leave the view as
        // it was.
        this.bindSpannableText(holder, item, content, rootName, signName);

    }

    /**
     * Returns "You" for the current user's own events, otherwise the name ActivityTextFormatter
     * derives for the feed.
     */
    private String getActorName(Feed2 feed) {
        return feed.getActor2().isMyself2() ? context.getString(R.string.You)
                : ActivityTextFormatter.getFileName(feed);
    }

    /**
     * Shows the external marker on the first row of a sender group, only when all of these hold:
     * the flag resource enables it, the session is verified, and the actor's user group id differs
     * from the session's getAvatarUrl value. Restricted rows and item type 9 never show it.
     */
    private void updateExternalIndicator(ViewHolder holder, DecoratedFeed item) {
        if (holder.replyBaseIcon == null) {
            return;
        }

        if (item.isRestricted() || item.getType() == 9) {
            holder.replyBaseIcon.setVisibility(View.GONE);
            return;
        }

        final BoardUserGroup from = item.getFeed().getActor2();
        if (isFirstInGroup(getItemPosition(item))
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_external_indicator)
                && SessionManager.getInstance().isVerified()
                && !Objects.equals(from.getUserGroupId(), SessionManager.getInstance().getAvatarUrl())) {
            holder.replyBaseIcon.setVisibility(View.VISIBLE);
        } else {
            holder.replyBaseIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a reply's header from its to-do. It sets the name as title (empty when there is none),
     * the to-do icon, and "Created by" with the creator's team or user name. The header background
     * is cleared.
     */
    private void bindToDoCreator(DecoratedFeed item, ViewHolder holder) {

        final TodoEntity binderTodo = item.getFeed().getTodo();
        final String name = binderTodo.getName();

        if (holder.keyText != null) {
            if (!TextUtils.isEmpty(name)) {
                holder.keyText.setText(name);
            } else {
                holder.keyText.setText("");
            }
        }

        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.VISIBLE);
            holder.tagLayout.setBackground(null);
        }

        if (holder.editIcon != null) {
            holder.editIcon.setImageResource(R.drawable.ic_action_type_to_do);
            holder.editIcon.setVisibility(View.VISIBLE);
        }

        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.VISIBLE);
            final String createName  = UserNames.getTeamOrUserName(binderTodo.getCreator());
            holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Created_by_, createName));
        }
    }

    /**
     * Returns the chat's display name for the feed, from chatHelper; bindFeedPin uses it when the
     * board has no description.
     */
    private String getChatTitle(DecoratedFeed item) {
        if (item == null) {
            return null;
        }

        return chatHelper.getDisplayName(item.getFeed());
    }

    /**
     * Colors an email row. LightingColorFilter(0xFF000000, color) multiplies red, green and blue
     * by 0 and adds the color's channels, keeping alpha, so every visible icon pixel takes that
     * color. Example: a pixel (10, 200, 30) tinted with (0, 120, 255) becomes (0, 120, 255).
     */
    private void applyColors(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }

        int titleColor = 0;
        int iconColor = 0;

        if (item.isRestricted()) {
            titleColor = defaultColor;
            iconColor = highlightState;
        } else {
            titleColor = incomingTitleColor;
            iconColor = incomingLinkColor;
        }

        if (holder.nameLabel != null && titleColor != 0) {
            holder.nameLabel.setTextColor(titleColor);
        }
        if (holder.fileIcon != null && iconColor != 0) {
            holder.fileIcon.setColorFilter(new LightingColorFilter(0xFF000000, iconColor));
        }
        if (holder.contentLayout != null && iconColor != 0) {
            // Each child of contentLayout is an attachment row added by addAttachmentView; its
            // file icon gets the same tint.
            int count = holder.contentLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                ViewGroup fileLayout = (ViewGroup) holder.contentLayout.getChildAt(i);
                AppCompatImageView iv_icon = fileLayout.findViewById(R.id.iv_file_icon);
                if (iv_icon != null) {
                    iv_icon.setColorFilter(new LightingColorFilter(0xFF000000, iconColor));
                }
            }
        }
    }

    /**
     * Shows the quoted to-do reference of a reply, through bindQuoteContent.
     */
    private void bindQuote(ViewHolder holder, DecoratedFeed item) {
        if (null == item) {
            return;
        }

        BinderReference ref = item.getFeed().getTodoReference();
        if (ref != null) {
            bindQuoteContent(holder, ref, ref.isDeleted(), item.isRestricted());
        }
    }

    /**
     * Shows a quoted comment the way bindFeedDetails does.
     */
    private void bindFile(ViewHolder holder, DecoratedFeed item, Feed fileFeed) {
        bindFeed(holder, item, fileFeed);
    }

    /**
     * Binds item types 21 and 22. Feed type 1206 shows the e-sign header and the signature
     * reference's first title, then stops. Other feeds show the to-do header, then the quoted
     * comment for 605 or the quoted to-do reference for 606.
     */
    private void resetAndBindItem(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed fileFeed = item.getFeed().getTodoComment();
        if (item.getFeed().getFeedType() == 1206) {
            bindCardHeader(holder, item); // an e-sign file's attachment: the file's header, no to-do
            holder.richContent.setText(BinderItemChecks.getFirstTitle(item.getFeed().getSignatureReference()));
            return;
        }
        bindToDoCreator(item, holder);

        if (item.getFeed().getFeedType() == 605) {
            bindFile(holder, item, fileFeed);
        } else if (item.getFeed().getFeedType() == 606) {
            bindQuote(holder, item);
        }
    }

    /**
     * Shows the favorite marker when the feed is a favorite and tints it with the side's title
     * color; the cast assumes thumbnailView is an ImageView.
     */
    private void bindFlagIcon(ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }

        int textColor = 0;
        if (item.isRestricted()) {
            textColor = defaultColor;
        } else {
            textColor = incomingTitleColor;
        }

        View favorLayout = holder.thumbnailView;
        // Decide to show "favorite" marker
        if (favorLayout != null) {
            favorLayout.setVisibility((item.getFeed().isFavorite()) ? View.VISIBLE : View.GONE);
            if (textColor != 0) {
                ((ImageView) favorLayout).setColorFilter(textColor);
            }
        }
    }

    /**
     * Builds the "assigned to" text for a signature file. With signing order, only the first
     * signee is named: "you" for the current user, or a placeholder's name when one is found.
     * Without order all signees count: one gives "assigned to X", two "X and one other", three or
     * more "X and n others" with n = count − 1 (4 signees give 3). A null file returns the text
     * passed in.
     */
    private static String buildAssignedText(Context context, SignatureFile signatureFile, Feed2 feed, String actionAssignedBy, String prefix) {
        if (signatureFile != null) {
            if (signatureFile.isSignByOrder()) {
                User signUser = signatureFile.getSignees().get(0).getActor();
                String firstUserName = signUser.isMyself2() ? ApplicationDelegate.getString2(R.string.you) : UserNames.getFallbackUserName(signUser);
                if (signUser.isPlaceholder()) {
                    final String username = ActivityTextFormatter.getPlaceholderName(feed, signUser.getUserId(), 203);
                    if (!TextUtils.isEmpty(username)) {
                        firstUserName = username;
                    }
                }
                actionAssignedBy = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, firstUserName);
            } else {
                List<SigningTask> signees = signatureFile.getSignees();
                List<User> members = new ArrayList<>();
                // In the unordered case the name becomes "you" whenever any signee is the current
                // user, not only the first.
                boolean isSelf = false;
                for (SigningTask signee : signees) {
                    User signUser = signee.getActor();
                    members.add(signUser);
                    if (signUser.isMyself2()) {
                        isSelf = true;
                    }
                }
                // With no signees the name falls back to the Member string and the single-user
                // text is used.
                String firstUserName = context.getString(R.string.Member);
                if (!members.isEmpty()) {
                    User member = members.get(0);
                    firstUserName = isSelf ? context.getString(R.string.you) : UserNames.getFallbackUserName(member);
                    if (member.isPlaceholder()) {
                        final String username = ActivityTextFormatter.getPlaceholderName(feed, member.getUserId(), 203);
                        if (!TextUtils.isEmpty(username)) {
                            firstUserName = username;
                        }
                    }
                }

                if (members.size() <= 1) {
                    actionAssignedBy = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, firstUserName);
                } else if (members.size() == 2) {
                    actionAssignedBy = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user_and_one_other, prefix, firstUserName);
                } else {
                    actionAssignedBy = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user_and_number_others, prefix, firstUserName, members.size() - 1);
                }
            }
        }

        return actionAssignedBy;
    }

    /**
     * Binds feed type 5 rows: uploader, page thumbnail and the item's name. The label is tagged
     * with the item so onClick can resolve it.
     */
    private void bindMessageText(ViewHolder holder, DecoratedFeed item, Context context) {
        bindHeaderState(holder, item, true);

        TextView infoLabel = holder.infoText;
        if (infoLabel != null) {
            infoLabel.setTag(item);
            String text = ActivityTextFormatter.getItemName(item.getFeed());
            if (!TextUtils.isEmpty(text)) {
                holder.infoText.setText(text);
            } else {
                holder.infoText.setText("");
            }
        }
    }

    /**
     * Binds feed type 28 rows: the feed's local date and time and the to-do's name. Code 602 adds
     * the "updated this to-do" line; other codes clear that line.
     */
    private void bindToDoUpdate(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();

        TextView infoLabel = holder.replyDateText;
        if (infoLabel != null) {
            final long time = feed.getTimestamp();
            String dateText = DateTextFormatter.formatDateTimeLocal(time);
            holder.replyDateText.setText(dateText);
        }

        TodoEntity todo = feed.getTodo();
        TextView nameLabel = holder.replyTitleText;
        if (nameLabel != null && todo != null) {
            nameLabel.setText(todo.getName());
            nameLabel.setEnabled(true);
        }

        View statusIcon = holder.statusIcon;
        if (statusIcon != null) {
            statusIcon.setEnabled(true);
        }

        String actorName = feed.getActor2().isMyself2() ? context.getString(R.string.You)
                : ActivityTextFormatter.getFileName(feed);

        final int feedCode = item.getFeedCode();
        String text = "";
        if (feedCode == 602) {
            text = ApplicationDelegate.getFormattedString(R.string.x_updated_this_to_do, actorName);
        }
        TextView updateText = holder.replyCommentText;
        if (updateText != null) {
            updateText.setText(text);
        }
    }

    /**
     * Binds feed type 6 rows, a web link page (page type 60). noContent records whether a
     * thumbnail, a title or a description was shown. When none was, the URL is the only content
     * and shows on several lines with every link kind autolinked; otherwise it is one ellipsized
     * line without links.
     */
    private void bindFeedBookmark(ViewHolder holder, DecoratedFeed item) {
        if (item == null || holder == null) {
            return;
        }

        BinderPage page = item.getFeed().getFirstPage();
        if (page == null) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }
        if (page.getPageType() != 60) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!", page.getPageType());
            return;
        }

        boolean noContent = true;

        String title = null;
        File2 file = page.getFile();
        if (file != null) {
            title = file.getName();
        } else {
            title = page.getName();
        }
        String description = page.getDescription();
        String url = page.getUrl();

        Log.d("ChatListViewAdapter", "setFeedBookMark, hasCover={}, title={}, description={}, url={}", page.hasThumbnail(), title, description, url);

        ImageView tagImage = holder.editIcon;
        // A thumbnail frame is sized by the chat page scale of the page's width and height (an
        // 800×600 page at scale 0.3 gets a 240×180 frame), then loaded at that size.
        if (!page.hasThumbnail()) {
            holder.tagLayout.setVisibility(View.GONE);
        } else {
            noContent = false;
            holder.tagLayout.setVisibility(View.VISIBLE);
            holder.editIcon.setVisibility(View.VISIBLE);
            // Recalc the page thumbnail size based on template restrictions and original size
            float scale = BitmapUtil.computeChatPageScale((int) page.getWidth(), (int) page.getHeight());
            int thumbWidth = (int) (page.getWidth() * scale);
            int thumbHeight = (int) (page.getHeight() * scale);
            if (tagImage != null) {
                // Update thumb frame and force UI to reload
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tagImage.getLayoutParams();
                lp.width = thumbWidth;
                lp.height = thumbHeight;
                holder.editIcon.setLayoutParams(lp);
            }
            // Finally issue image load
            ImageLoader.loadPageThumbnailSized(page, holder.editIcon, thumbWidth, thumbHeight);
        }

        // The title comes from the page's file name when it has a file, else from the page name.
        // Empty titles and descriptions hide their views.
        if (TextUtils.isEmpty(title)) {
            holder.infoText.setVisibility(View.GONE);
        } else {
            noContent = false;
            holder.infoText.setVisibility(View.VISIBLE);
            holder.infoText.setText(title);
        }

        if (TextUtils.isEmpty(description)) {
            holder.urlText.setVisibility(View.GONE);
        } else {
            noContent = false;
            holder.urlText.setVisibility(View.VISIBLE);
            holder.urlText.setText(description);
        }

        if (TextUtils.isEmpty(url)) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
            holder.nameText.setVisibility(View.GONE);
        } else {
            holder.nameText.setVisibility(View.VISIBLE);
            if (noContent) {
                holder.nameText.setSingleLine(false);
                holder.nameText.setEllipsize(null);
                holder.nameText.setAutoLinkMask(Linkify.ALL);
            } else {
                holder.nameText.setSingleLine();
                holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
                holder.nameText.setAutoLinkMask(0);
            }
            holder.nameText.setText(url);
        }
    }

    /**
     * Binds feed type 30 rows: one line for a to-do event. prefix holds the marker and the to-do
     * name, so the name is highlighted; deletedName, set only for code 603, is dimmed.
     */
    private void bindActionText(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();
        String actorName = getActorName(feed);

        String prefix = "";
        TodoEntity todo = feed.getTodo();
        if (null != todo) {
            prefix = "~!@#@!~" + todo.getName();
        }

        String actionText;
        String deletedName = "";

        final int feedCode = item.getFeedCode();
        // Codes: 600 assignment from the activity's assignee, 612 marked completed, 603 deletion,
        // 604 assignment change, 608 completed, 609 reopened, 610 due date. Other codes give no
        // text.
        switch (feedCode) {
            case 600: {
                BoardUserGroup group = feed.getActivityTodo().getAssignee();
                // For 600, no assignee gives no text. A placeholder assignee is named only when
                // getPlaceholderName finds a name; otherwise the text stays empty.
                if (group == null) {
                    actionText = "";
                    break;
                }
                if (group.isPlaceholder()) {
                    final String username = ActivityTextFormatter.getPlaceholderName(feed, group.getUserId(), 203);
                    actionText = !TextUtils.isEmpty(username)
                            ? ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, username) : "";
                } else {
                    String userName;
                    if (group.isMyself2()) {
                        userName = ApplicationDelegate.getString2(R.string.you);
                    } else {
                        userName = UserNames.getTeamOrUserName(group);
                    }
                    actionText = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, userName);
                }
                break;
            }
            case 612:
                actionText = ApplicationDelegate.getFormattedString(R.string.user_marked_action_as_completed, actorName, prefix);
                break;
            case 603:
                deletedName = "~!@#@!~" + feed.getActivityTodo().getName();
                actionText = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, actorName, deletedName);
                break;
            case 604: {
                if (todo == null) {
                    actionText = "";
                    break;
                }
                // For 604, an affected user with a group name means an assignment, to "you" or to
                // that user with placeholders resolved. No such user means the assignee was
                // removed.
                BoardUserGroup actorGroup = feed.getFirstEffectedUser();
                boolean isAssignee = actorGroup != null && !TextUtils.isEmpty(actorGroup.getGroupName());
                if (isAssignee) {
                    if (actorGroup.isMyself2()) {
                        actionText = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, this.context.getString(R.string.you));
                    } else {
                        String userName = UserNames.getTeamOrUserName(actorGroup);
                        if (actorGroup.isPlaceholder()) {
                            final String username = ActivityTextFormatter.getPlaceholderName(feed, actorGroup.getUserId(), 203);
                            if (!TextUtils.isEmpty(username)) {
                                userName = username;
                            }
                        }
                        actionText = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, userName);
                    }
                } else {
                    actionText = ApplicationDelegate.getString2(R.string.Removed_the_assignee);
                }
                break;
            }
            case 608:
                actionText = ApplicationDelegate.getFormattedString(R.string.user_completed_action, actorName, prefix);
                break;
            case 609:
                actionText = ApplicationDelegate.getFormattedString(R.string.user_reopen_action, actorName, prefix);
                break;
            case 610: {
                // For 610, a due date falling today gets the due-today text; any other day gets
                // the due-on text.
                long dueDateMills = feed.getTodoDueDate();
                if (DateTextFormatter.isToday(dueDateMills)) {
                    actionText = ApplicationDelegate.getFormattedString(R.string.action_due_today_, prefix);
                } else {
                    String dateText = DateFormatUtils.formatRelativeDate(dueDateMills, false);
                    actionText = ApplicationDelegate.getFormattedString(R.string.action_due_on_date_, prefix, dateText);
                }
                break;
            }
            default:
                actionText = "";
                break;
        }

        bindSpannableText(holder, item, actionText, prefix, deletedName);
    }

    /**
     * Builds the icon span placed over a text placeholder. Item types 3, 17, 18 and 20 tint with
     * lastRowType. Types 2, 21 and 22 use the link color for quotes and the body color otherwise.
     * All other types use their side's body color.
     */
    private ImageSpan createBadgeSpan(DecoratedFeed item, BadgeKind kind) {
        BitmapDrawable drawable = null;
        int alignment = 0;

        int actualColor;
        switch (item.getType()) {
            case 3:
            case 17:
            case 18:
            case 20:
                actualColor = lastRowType;
                break;
            case 2:
            case 21:
            case 22:
                if (kind == BadgeKind.QUOTE) {
                    if (item.isRestricted()) {
                        actualColor = highlightState;
                    } else {
                        actualColor = incomingLinkColor;
                    }
                } else {
                    if (item.isRestricted()) {
                        actualColor = outgoingBodyColor;
                    } else {
                        actualColor = incomingBodyColor;
                    }
                }
                break;
            default:
                if (item.isRestricted()) {
                    actualColor = outgoingBodyColor;
                } else {
                    actualColor = incomingBodyColor;
                }
                break;
        }

        // Each drawable is built once per kind and side and then reused, so every span of that
        // kind and side draws with the tint set last. A 0 color leaves the earlier tint in place.
        switch (kind) {
            case MEET:
                if (item.isRestricted()) {
                    if (cachedDrawable6 == null) {
                        cachedDrawable6 = createIconDrawable(R.drawable.ic_chat_meet);
                    }
                    if (actualColor != 0) {
                        cachedDrawable6.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = cachedDrawable6;
                } else {
                    if (cachedDrawable5 == null) {
                        cachedDrawable5 = createIconDrawable(R.drawable.ic_chat_meet);
                    }
                    if (actualColor != 0) {
                        cachedDrawable5.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = cachedDrawable5;
                }
                // Meet, file, to-do and transaction badges align with the text baseline; quote
                // badges align with the line bottom.
                alignment = DynamicDrawableSpan.ALIGN_BASELINE;
                break;
            case QUOTE:
                if (item.isRestricted()) {
                    if (cachedDrawable2 == null) {
                        cachedDrawable2 = createIconDrawable(R.drawable.ic_quote_badge);
                    }
                    if (actualColor != 0) {
                        cachedDrawable2.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = cachedDrawable2;
                } else {
                    if (audioDrawable == null) {
                        audioDrawable = createIconDrawable(R.drawable.ic_quote_badge);
                    }
                    if (actualColor != 0) {
                        audioDrawable.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = audioDrawable;
                }
                alignment = DynamicDrawableSpan.ALIGN_BOTTOM;
                break;
            case FILE:
                alignment = DynamicDrawableSpan.ALIGN_BASELINE;
                Feed2 feed = item.getFeed();
                SignatureFile signatureFile = feed.getFeedSignatureFile();

                // A status-30 update of a signature file that the current user did not sign
                // themselves gets a new, uncached file icon with the branding filter, so the
                // cached file badges keep their own tint.
                if (feed.getFeedType() == 1200 && signatureFile != null &&
                        signatureFile.getStatus2() == 30 &&
                        !feed.isSelfSign()) {
                    drawable = createIconDrawable(R.drawable.ic_chat_file);
                    drawable.setColorFilter(colorFilter);
                } else {
                    if (item.isRestricted()) {
                        if (cachedDrawable4 == null) {
                            cachedDrawable4 = createIconDrawable(R.drawable.ic_chat_file);
                        }
                        if (actualColor != 0) {
                            cachedDrawable4.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                        }
                        drawable = cachedDrawable4;
                    } else {
                        if (cachedDrawable3 == null) {
                            cachedDrawable3 = createIconDrawable(R.drawable.ic_chat_file);
                        }
                        if (actualColor != 0) {
                            cachedDrawable3.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                        }
                        drawable = cachedDrawable3;
                    }
                }
                break;
            case TRANSACTION:
                if (item.isRestricted()) {
                    if (awaitingDrawable == null) {
                        awaitingDrawable = createIconDrawable(R.drawable.ic_chat_file);
                    }
                    if (actualColor != 0) {
                        awaitingDrawable.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = awaitingDrawable;
                } else {
                    if (cachedDrawable9 == null) {
                        cachedDrawable9 = createIconDrawable(R.drawable.ic_chat_file);
                    }
                    if (actualColor != 0) {
                        cachedDrawable9.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = cachedDrawable9;
                }

                alignment = DynamicDrawableSpan.ALIGN_BASELINE;

                break;
            case TODO:
                if (item.isRestricted()) {
                    if (cachedDrawable8 == null) {
                        cachedDrawable8 = createIconDrawable(R.drawable.ic_chat_to_do);
                    }
                    if (actualColor != 0) {
                        cachedDrawable8.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = cachedDrawable8;
                } else {
                    if (cachedDrawable7 == null) {
                        cachedDrawable7 = createIconDrawable(R.drawable.ic_chat_to_do);
                    }
                    if (actualColor != 0) {
                        cachedDrawable7.setColorFilter(new LightingColorFilter(0xFF000000, actualColor));
                    }
                    drawable = cachedDrawable7;
                }

                alignment = DynamicDrawableSpan.ALIGN_BASELINE;

                break;
            default:
                break;
        }
        // Returns null only when no kind matched; ImageSpan draws the drawable within the bounds
        // set in createIconDrawable.
        return (drawable == null) ? null : new ImageSpan(drawable, alignment);
    }

    /**
     * Binds feed type 9 rows, emails: subject, transaction header, quoted transaction, attachments
     * and colors.
     */
    private void bindMessage(ViewHolder holder, DecoratedFeed item, Context context) {
        if (null == item || null == holder) {
            return;
        }
        // title
        TextView title = holder.nameLabel;
        if (title != null) {
            title.setText(item.getFeed().getEmailSubject());
        }

        bindPageDetails(holder, item);

        bindDescription(holder, item);

        // attachments
        if (holder.contentLayout != null) {
            // Attachment rows are removed first, because a recycled holder still holds the
            // previous email's rows.
            holder.contentLayout.removeAllViews();
        }
        List<Resource> files = item.getFeed().getEmailAttachmentFiles();
        if (files != null && !files.isEmpty()) {
            bindAttachments(item, holder);
        } else {
            hideAttachments(holder);
        }

        applyColors(item, holder);
    }
    private Bitmap cachedBitmap, cachedBitmap2;
    /**
     * These outgoing and incoming colors are filled by initIcons. The feature flag can replace all
     * outgoing ones with one resource color.
     */
    private int outgoingTitleColor = 0;
    private int outgoingTextColor = 0;
    private int outgoingSubtitleColor = 0;
    private int outgoingDetailColor = 0;
    private int incomingTextColor = 0;
    private int incomingSubtitleColor = 0;
    private int incomingDetailColor = 0;

    /**
     * Binds feed type 27 rows, action cards: title, subtitle, header, icon, type name and a
     * button. Type 75 lists the first document named in the transaction's document data; other
     * types list attachments from references. The expiry line follows.
     */
    private void bindActionCard(ViewHolder holder, DecoratedFeed item, Context context) {
        bindTitleAndSubtitle(holder, item, context);
        Transaction transaction = item.getFeed().getTransaction();
        if (transaction == null) return;
        bindTransactionHeader(holder, item);
        // Integration transactions load their icon through FeedItemFactory. Others load a local
        // icon resource through Glide, which also uses that resource as placeholder and error
        // image.
        if (FeedItemFactory.isIntegration(transaction)) {
            FeedItemFactory.loadIcon(this.context, transaction, holder.actionIcon, IconType.ACTION_ICON);
        } else {
            int iconRes = BinderActionUtil.getTransactionIconRes(transaction);
            RequestBuilder req = (RequestBuilder) Glide.with(context).load(iconRes).placeholder(iconRes);
            ((RequestBuilder) req.error(iconRes)).into(holder.actionIcon);
        }
        holder.createdText.setText(BinderActionUtil.getTransactionTypeName(transaction, true));
        int type = transaction.getType();
        // The card's button (btn_review) opens the action: a file request's asks for its files.
        holder.quoteTitle.setText(type == 30 ? R.string.Upload_Files : R.string.View);
        holder.quoteTitle.setVisibility(View.VISIBLE);
        holder.quoteTitle.setTag(item);
        if (type == 75) {
            JSONObject docuSignData = transaction.getDocuSignData();
            if (docuSignData != null) {
                try {
                    // The documents array is wrapped as {"data": [...]} so Gson maps it onto
                    // DocumentListResponse. One document shows its name only. Two to ten add "+n"
                    // with n = count − 1, so 4 documents show "+3". More than ten show "9+".
                    // Parsing failures hide the block just as an empty list does.
                    JSONArray documentsArray = docuSignData.optJSONArray("documents");
                    JSONObject json = new JSONObject();
                    json.putOpt("data", documentsArray);
                    DocumentListResponse response = new Gson().fromJson(json.toString(), DocumentListResponse.class);
                    if (response != null && response.getDocuments() != null && response.getDocuments().size() > 0) {
                        holder.documentContainer.setVisibility(View.VISIBLE);
                        holder.documentName.setVisibility(View.VISIBLE);
                        holder.documentName.setText(response.getDocuments().get(0).getName());
                        if (response.getDocuments().size() > 1) {
                            holder.documentCount.setVisibility(View.VISIBLE);
                            if (response.getDocuments().size() > 10) {
                                holder.documentCount.setText("9+");
                            } else {
                                holder.documentCount.setText(String.format("+%d", response.getDocuments().size() - 1));
                            }
                        } else {
                            holder.documentCount.setVisibility(View.GONE);
                        }
                    } else {
                        holder.documentContainer.setVisibility(View.GONE);
                        holder.documentName.setVisibility(View.GONE);
                        holder.documentCount.setVisibility(View.GONE);
                        holder.attachmentRow.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    holder.documentContainer.setVisibility(View.GONE);
                    holder.documentName.setVisibility(View.GONE);
                    holder.documentCount.setVisibility(View.GONE);
                    holder.attachmentRow.setVisibility(View.GONE);
                }
            } else {
                holder.documentContainer.setVisibility(View.GONE);
                holder.documentName.setVisibility(View.GONE);
                holder.documentCount.setVisibility(View.GONE);
                holder.attachmentRow.setVisibility(View.GONE);
            }
        } else {
            List<BinderReference> participants;
            if (type == 30) {
                // Type 30 lists only references of type 5 (isStatusFive), type 50 lists none, and
                // other types list all. bindParticipants then names the first and counts the rest.
                participants = transaction.getTransactions(reference -> isStatusFive(reference));
            } else if (type != 50) {
                participants = transaction.getTransactions(null);
            } else {
                participants = null;
            }
            if ((participants != null) && !participants.isEmpty()) {
                holder.attachmentRow.setVisibility(View.VISIBLE);
                bindParticipants(holder, participants);
            } else {
                holder.documentContainer.setVisibility(View.GONE);
                holder.documentName.setVisibility(View.GONE);
                holder.documentCount.setVisibility(View.GONE);
                holder.attachmentRow.setVisibility(View.GONE);
            }
        }
        // The expiry line shows for a positive expiration date while the status is below 30.
        int status = transaction.getStatus();
        long expirationDate = transaction.getExpirationDate();
        if (holder.dueDateText != null) {
            holder.dueDateText.setVisibility((expirationDate > 0 && status < 30) ? View.VISIBLE : View.GONE);
        }
        if (expirationDate > 0 && holder.dueDateText != null) {
            holder.dueDateText.setTextColor(ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0));
            holder.dueDateText.setText(DateFormatUtils.formatDueDate(this.context, expirationDate, status >= 30));
        }
    }

    /**
     * Binds item types 3, 17, 18 and 20: the chat helper's spannable, then " - " and the feed's
     * local time. LinkMovementMethod makes clickable spans react to taps.
     */
    private void bindTitleLine(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();
        String txtDate = " - " + DateTextFormatter.formatDateTimeLocal(item.getFeed().getTimestamp());
        SpannableStringBuilder builder = chatHelper.buildSpannable(context, item).append(txtDate);
        final int status = feed.getStatus();
        if (status == 10 || status == 20 || status == 30) {
            if (holder.messageText != null) {
                holder.messageText.setText(builder);
                holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            holder.messageText.setText(builder);
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Shows the quoted transaction reference of a reply.
     */
    private void bindQuoteSection(ViewHolder holder, DecoratedFeed item) {
        if (item == null) return;
        BinderReference quote = item.getFeed().getTransactionReference();
        if (quote != null) {
            bindQuoteContent(holder, quote, quote.isDeleted(), item.isRestricted());
        }
    }

    /**
     * Returns the status area to its default: steps, assignee, due date, progress and reminder
     * hidden, statusView shown. The to-do and e-sign cards call it before filling the area.
     */
    private static void resetViewHolder(ViewHolder holder) {
        if (holder.stepsView != null) holder.stepsView.setVisibility(View.GONE);
        if (holder.assigneeView != null) holder.assigneeView.setVisibility(View.GONE);
        if (holder.dueDateText != null) holder.dueDateText.setVisibility(View.GONE);
        if (holder.progressView != null) holder.progressView.setVisibility(View.GONE);
        if (holder.statusView != null) holder.statusView.setVisibility(View.VISIBLE);
        if (holder.reminderView != null) holder.reminderView.setVisibility(View.GONE);
    }

    /**
     * Binds feed type 8 rows, meeting cards. Views are reset first because the card shows
     * different parts for each event. A deleted meeting shows only its topic, in the disabled
     * color, with the deleted badge.
     */
    private void bindMeetingCard(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) return;
        if (holder.repeatText != null) {
            holder.repeatText.setVisibility(View.GONE);
        }
        if (holder.messageText != null) {
            holder.messageText.setVisibility(View.GONE);
            holder.messageText.setMaxLines(1);
            holder.messageText.setTypeface(holder.messageText.getTypeface(), Typeface.ITALIC);
        }
        if (holder.titleText != null) {
            holder.titleText.setVisibility(View.GONE);
            holder.titleText.setTextColor(ThemeColors.getViewColor(holder.titleText, R.attr.colorOnSurface));
        }
        if (holder.recordingButton != null) {
            holder.recordingButton.setVisibility(View.GONE);
        }
        if (holder.infoContainer != null) holder.infoContainer.setVisibility(View.VISIBLE);
        if (holder.joinContainer != null) holder.joinContainer.setVisibility(View.GONE);
        if (holder.scheduleContainer != null) {
            holder.scheduleContainer.setVisibility(View.VISIBLE);
        }
        if (holder.deletedBadge != null) {
            holder.deletedBadge.setVisibility(View.GONE);
        }
        if (holder.dateTimeText != null) holder.dateTimeText.setVisibility(View.GONE);
        if (holder.meetActionContainer != null) holder.meetActionContainer.setVisibility(View.VISIBLE);
        if (holder.meetIcon != null) holder.meetIcon.clearColorFilter();

        Feed2 feed = item.getFeed();
        UserBinder meet = feed.getMeet();
        // The name falls back to the meet topic when the meet object is missing or has no display
        // name.
        String meetName = (meet != null) ? meet.getDisplayName() : null;
        if (TextUtils.isEmpty(meetName)) {
            meetName = feed.getMeetTopic();
        }
        if (feed.isMeetDeleted()) {
            String desc = feed.getMeetTopic();
            if (holder.deletedBadge != null) {
                holder.deletedBadge.setVisibility(View.VISIBLE);
            }
            if (holder.titleText != null) {
                holder.titleText.setText(desc);
                holder.titleText.setTextColor(ThemeColors.getViewColor(holder.titleText, R.attr.colorOnDisabled));
                holder.titleText.setVisibility(View.VISIBLE);
            }
            holder.meetIcon.setImageResource(R.drawable.ic_meet_cancel_badge);
            holder.meetIcon.setVisibility(View.GONE);
            if (holder.meetActionContainer != null) {
                holder.meetActionContainer.setVisibility(View.GONE);
            }
            return;
        }
        // A meeting that is not deleted never shows the deleted badge.
        holder.deletedBadge.setVisibility(View.GONE);

        // Title, icon tint and name colors come from the outgoing fields for restricted rows and
        // from the incoming ones otherwise.
        int incomingTitle, incomingDesc, iconTint;
        if (item.isRestricted()) {
            incomingTitle = outgoingTitleColor;
            iconTint = outgoingTextColor;
            incomingDesc = outgoingBodyColor;
        } else {
            incomingTitle = incomingTitleColor;
            iconTint = incomingTextColor;
            incomingDesc = incomingBodyColor;
        }

        int msgId;
        boolean showInfo;
        boolean showDateTime;
        boolean showStartDate;
        int feedType = feed.getFeedType();
        // Each feed type sets four choices: msgId (the sentence around the name), showInfo
        // (sentence rather than plain title), showStartDate (calendar icon rather than meet icon)
        // and showDateTime. For 802, while the last status is 20 and the meeting started no
        // earlier than scheduled, the join block shows; it reads Rejoin when this session is the
        // current live meet. Otherwise the card reports "Started".
        if (feedType == 802) {
            if ((feed.getMeetLastStatus() != 20) || (feed.getMeetStartedTime() < meet.getMeetStartTime())) {
                if (holder.infoContainer != null) {
                    holder.infoContainer.setVisibility(View.VISIBLE);
                }
                if (holder.joinContainer != null) {
                    holder.joinContainer.setVisibility(View.GONE);
                }
                msgId = R.string.Stared_x;
                showInfo = true;
                showStartDate = true;
            } else {
                if (holder.infoContainer != null) holder.infoContainer.setVisibility(View.GONE);
                if (holder.joinContainer != null) holder.joinContainer.setVisibility(View.VISIBLE);
                if (holder.joinButton != null) {
                    holder.joinButton.setTag(item);
                    if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                        holder.joinButton.setText(R.string.Rejoin);
                    } else {
                        holder.joinButton.setText(R.string.Join);
                    }
                }
                if (holder.startedText != null) {
                    holder.startedText.setText(ApplicationDelegate.getFormattedString(R.string.x_has_started, meetName));
                }
                msgId = 0;
                showInfo = false;
                showStartDate = false;
            }
            showDateTime = true;
        } else if (feedType == 803) {
            // 803, 805, 806 and 801 each show their sentence, the calendar icon and the date line.
            msgId = R.string.Ended_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else if (feedType == 800) {
            msgId = 0;
            showInfo = false;
            showStartDate = false;
            showDateTime = true;
        } else if (feedType == 804) {
            // 804 shows the recording button in place of the schedule line and allows two lines of
            // text.
            msgId = R.string.flow_available_recording_for;
            if (holder.scheduleContainer != null) {
                holder.scheduleContainer.setVisibility(View.GONE);
            }
            if (holder.recordingButton != null) {
                holder.recordingButton.setVisibility(View.VISIBLE);
                holder.recordingButton.setTag(item);
            }
            if (holder.recordingLabel != null) {
                holder.recordingLabel.setText(R.string.meeting_recording);
            }
            if (holder.messageText != null) {
                holder.messageText.setMaxLines(2);
            }
            showInfo = true;
            showStartDate = true;
            showDateTime = false;
        } else if (feedType == 805) {
            msgId = R.string.Removed_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else if (feedType == 806) {
            msgId = R.string.Renamed_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else if (feedType == 801) {
            msgId = R.string.Rescheduled_x;
            showInfo = true;
            showStartDate = true;
            showDateTime = true;
        } else {
            msgId = 0;
            showInfo = false;
            showStartDate = true;
            showDateTime = true;
        }

        if (holder.titleText != null && incomingTitle != 0) {
            holder.titleText.setTextColor(incomingTitle);
        }
        if (holder.messageText != null && iconTint != 0) {
            holder.messageText.setTextColor(iconTint);
        }
        // The sentence is built around " [ICONTAG] name". The 9 characters of "[ICONTAG]" get the
        // meet badge span, and the text after them gets the name color, or for 804 and 801 the
        // theme's variant color when the side has none. Example: for the text "Ended [ICONTAG]
        // Sync" the badge covers 6..15 and the color 15..20.
        if (showInfo && holder.messageText != null) {
            boolean notFound = TextUtils.isEmpty(meetName);
            String txt = ApplicationDelegate.getFormattedString(msgId, " [ICONTAG] " + meetName);
            SpannableString str = new SpannableString(txt);
            ImageSpan prefix = createBadgeSpan(item, BadgeKind.MEET);
            str.setSpan(prefix, txt.indexOf("[ICONTAG]"), txt.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // color the meeting name only when there is one
            if (!notFound) {
                if (incomingDesc != 0) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(incomingDesc);
                    str.setSpan(colorSpan, txt.indexOf("[ICONTAG]") + 9, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ((feedType == 804) || (feedType == 801)) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0));
                    str.setSpan(colorSpan, txt.indexOf("[ICONTAG]") + 9, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.messageText.setText(str);
            holder.messageText.setVisibility(View.VISIBLE);
        } else if (holder.titleText != null) {
            holder.titleText.setText(meetName);
            holder.titleText.setVisibility(View.VISIBLE);
        }
        // The date line shows the actual start time for 802 and the end time for 803. Other types
        // show the scheduled start followed by the scheduled length; a meeting from 10:00 to 11:30
        // shows its start and the formatted 90 minutes.
        if (showDateTime){
            if (holder.dateTimeText!=null) {
                holder.dateTimeText.setVisibility(View.VISIBLE);

                if ((feedType == 802) || (feedType == 803)) {
                    if (feedType == 802) {
                        final String readableStartTime = DateUtils.formatDateTime(getAdapterContext(), feed.getMeetStartedTime(),
                                (0x00000015 | AndroidUtils.getTimeFormatFlags(getAdapterContext())));
                        holder.dateTimeText.setText(readableStartTime);
                    } else {
                        final String readableStartTime = DateUtils.formatDateTime(getAdapterContext(), feed.getMeetEndedTime(),
                                (0x00000015 | AndroidUtils.getTimeFormatFlags(getAdapterContext())));
                        holder.dateTimeText.setText(readableStartTime);
                    }

                } else {
                    final String readableStartTime = DateUtils.formatDateTime(getAdapterContext(), feed.getMeetScheduleStartTime(),
                            (0x00000015 | AndroidUtils.getTimeFormatFlags(getAdapterContext())));
                    final String readableDuration = DurationFormatter.formatDuration(getAdapterContext(),
                            feed.getMeetScheduleEndTime() - feed.getMeetScheduleStartTime());

                    final String txtDateTime = String.format("%s - %s", readableStartTime, readableDuration);
                    holder.dateTimeText.setText(txtDateTime);
                }
            }
        } else {
            if (holder.dateTimeText != null) holder.dateTimeText.setVisibility(View.GONE);
        }
        if (showDateTime) {
            if (holder.repeatText != null) {
                holder.repeatText.setVisibility(View.GONE);
                // Repeat details apply only to events other than starts and ends. The meet's
                // recurrence rule is decoded; a non-zero frequency adds the repeat text and shows
                // the line. The end part reads Never for end type 4 and shows the end date
                // otherwise.
                if ((feedType != 802) && (feedType != 803)) {
                    final CodecHolder codecHolder = ApplicationDelegate.getInstance().getCodecHolder();
                    if (codecHolder != null && meet != null) {
                        RepeatEntity repeat = codecHolder.getCodec().decode(meet.getRrule());
                        if (repeat != null) {
                            String repeatText = ApplicationDelegate.getString2(R.string.Repeat) + " ";
                            if (repeat.getFreqType() != 0) {
                                repeatText += BinderUtil.getRepeatText(repeat);
                                holder.repeatText.setVisibility(View.VISIBLE);
                            }
                            String endDate;
                            if (repeat.getEndType() != 4) {
                                endDate = DateUtils.formatDateTime(this.context, repeat.getEndDate().getTime(),
                                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
                            } else {
                                endDate = this.context.getString(R.string.Never);
                            }
                            final String fullEndDateDes = repeatText + " \n" + this.context.getString(R.string.End_Repeat) + ": " + endDate;
                            holder.repeatText.setText(fullEndDateDes);
                        }
                    }
                }
            }
        } else if (holder.repeatText != null) {
            holder.repeatText.setVisibility(View.GONE);
        }

        // The calendar icon sits at the top with the theme tint; the meet icon is centered with
        // the branding filter. A non-zero iconTint then replaces either tint. The date and repeat
        // lines take the side's color, or the themed fallback when that color is 0.
        if (holder.meetIcon != null) {
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int color;
            if (showStartDate) {
                holder.meetIcon.setImageResource(R.drawable.ic_flow_due_date);
                holder.meetIcon.setColorFilter(ThemeColors.getViewColor(holder.meetIcon, R.attr.colorOnSurfaceVariant));
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                color = incomingTitle == 0 ? ThemeColors.getColor(this.context, R.attr.colorOnSurface, 0) : incomingTitle;
                if (incomingTitle == 0) {
                    incomingTitle = ThemeColors.getColor(this.context, R.attr.colorOnSurface, 0);
                }
            } else {
                holder.meetIcon.setImageResource(R.drawable.ic_meet);
                holder.meetIcon.setColorFilter(colorFilter);
                imageParams.addRule(RelativeLayout.CENTER_VERTICAL);

                color = incomingDesc == 0 ? ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0) : incomingDesc;
                incomingTitle = incomingDesc == 0 ? ThemeColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0) : incomingDesc;
            }
            holder.meetIcon.setLayoutParams(imageParams);
            holder.meetIcon.setVisibility(View.VISIBLE);

            if (iconTint != 0) {
                holder.meetIcon.setColorFilter(new LightingColorFilter(0xFF000000, iconTint));
            }
            if (holder.dateTimeText != null) {
                holder.dateTimeText.setTextColor(color);
            }
            if (holder.repeatText != null) {
                holder.repeatText.setTextColor(incomingTitle);
            }
        }
    }

    /**
     * Shows a transaction's title and subtitle and hides the status parts, including statusView,
     * which resetViewHolder shows.
     */
    private void bindTitleAndSubtitle(ViewHolder holder, DecoratedFeed item, Context context) {
        Transaction trans = item.getFeed().getTransaction();
        if (holder.stepsView != null) holder.stepsView.setVisibility(View.GONE);
        if (holder.assigneeView != null) holder.assigneeView.setVisibility(View.GONE);
        if (holder.dueDateText != null) holder.dueDateText.setVisibility(View.GONE);
        if (holder.progressView != null) holder.progressView.setVisibility(View.GONE);
        if (holder.statusView != null) holder.statusView.setVisibility(View.GONE);
        if (trans != null) {
            if (holder.titleText != null) {
                holder.titleText.setText(trans.getTitle());
            }
            String subtitle = trans.getSubTitle();
            if (TextUtils.isEmpty(subtitle)) {
                if (holder.subtitleText != null) holder.subtitleText.setVisibility(View.GONE);
            } else {
                if (holder.subtitleText != null) {
                    holder.subtitleText.setVisibility(View.VISIBLE);
                    holder.subtitleText.setText(subtitle);
                }
            }
        }
    }

    /**
     * Copies colors from the presenter into the color fields. Every incoming field receives the
     * same getIncomingTextColor value, and every outgoing field the same getOutgoingTextColor
     * value.
     */
    private void initIcons() {
        ChatFeed loader = this.avatarLoader;
        if (loader != null) {
            bubbleColor = loader.getBubbleColor();
            lastRowType = loader.getLastRowType();
            incomingTitleColor = loader.getIncomingTextColor();
            incomingBodyColor = loader.getIncomingTextColor();
            incomingTextColor = loader.getIncomingTextColor();
            incomingSubtitleColor = loader.getIncomingTextColor();
            incomingDetailColor = loader.getIncomingTextColor();
            actionMode = loader.getActionMode();
            outgoingTitleColor = loader.getOutgoingTextColor();
            outgoingBodyColor = loader.getOutgoingTextColor();
            outgoingTextColor = loader.getOutgoingTextColor();
            outgoingSubtitleColor = loader.getOutgoingTextColor();
            outgoingDetailColor = loader.getOutgoingTextColor();
            outgoingAccentColor = loader.getOutgoingAccentColor();
        }

        // With the flag on, the outgoing text colors come from one color resource instead of the
        // presenter, even when there is no presenter.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_feed_outgoing_text_color_config)) {
            int colorRes = R.color.mx_chat_feed_outgoing_text_color;
            outgoingTitleColor = ApplicationDelegate.getColor2(colorRes);
            outgoingBodyColor = ApplicationDelegate.getColor2(colorRes);
            outgoingTextColor = ApplicationDelegate.getColor2(colorRes);
            outgoingSubtitleColor = ApplicationDelegate.getColor2(colorRes);
            outgoingDetailColor = ApplicationDelegate.getColor2(colorRes);
        }
    }

    /**
     * Binds item type 15 rows: the full spannable text with no line limit and clickable spans.
     */
    private void bindPlainText(ViewHolder holder, DecoratedFeed item, Context context) {
        item.getFeed();
        SpannableStringBuilder builder = chatHelper.buildSpannable(context, item);
        if (holder.messageText != null) {
            holder.messageText.setMaxLines(Integer.MAX_VALUE);
            holder.messageText.setText(builder);
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The header and the quoted transaction for item type 12 rows.
     */
    private void bindHeader(ViewHolder holder, DecoratedFeed item) {
        bindPageHeader(holder, item);
        bindQuoteSection(holder, item);
    }

    /**
     * Answers whether a row starts a sender group. A row continues the group only when three
     * things hold: the previous row is an ordinary message (not type 3, 17, 18, 26, 29, 30, 31 or
     * 33), it is by the same user, and this row opens no new day. Positions 0 and 1, and positions
     * outside the list, always count as first.
     */
    private boolean isFirstInGroup(int position) {
        if (position > 1 && position < getCount()) {
            int prevPosition = position - 1;
            Feed2 prevFeed = getItem(prevPosition).getFeed();
            Feed2 currentFeed = getItem(position).getFeed();
            int prevType = getItem(prevPosition).getType();
            // a row continues the group when the previous row is an ordinary post by the same actor
            if (prevType != 17 && prevType != 18 && prevType != 3 && prevType != 26 && prevType != 29
                    && prevType != 30 && prevType != 31 && prevType != 33
                    && TextUtils.equals(prevFeed.getActor2().getUserId(), currentFeed.getActor2().getUserId())
                    && !continuationFlags.get(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds feed types 7 and 11. A feed that isFileAttachment accepts and that is not highlighted
     * is switched by resetItemState to feed type 24 through a post on the progress bar, which runs
     * after the current binding pass. Without a progress bar the row binds as a file.
     */
    private void bindFileMessage(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();
        if (ActivityTextFormatter.isFileAttachment(feed) && !item.isHighlighted()) {
            if (holder.progressBar != null) {
                holder.progressBar.post(() -> resetItemState(item));
                return;
            }
        }

        // An item that needs action hides actionView. Downloadable items show the download icon
        // and the progress bar at the feed's percentage; the int cast truncates 42.7 to 42.
        boolean needsAction = item.needsAction();
        if (holder.actionView != null) {
            holder.actionView.setVisibility(needsAction ? View.GONE : View.VISIBLE);
        }
        if (holder.downloadIcon != null) {
            holder.downloadIcon.setVisibility(item.isDownloadable() ? View.VISIBLE : View.GONE);
        }
        if (holder.progressBar != null) {
            holder.progressBar.setVisibility(item.isDownloadable() ? View.VISIBLE : View.GONE);
            holder.progressBar.setProgress((int) feed.getProgressPercent());
        }
        // the first page's thumbnail (an image, a document's first page)
        if (feed.getFirstPage() != null) {
            bindContentState(holder, item, true);
        }
        // Then the jump highlight, name, reactions, in-context label, pin and share icon are
        // bound.
        applyHighlight(holder, item, true);
        bindItemName(holder, item, context);
        bindContentExtras(holder, item, context);
        updateActionVisibility(holder, feed);
    }

    /**
     * Reply rows whose base object type is 50: transaction header and page comment preview.
     */
    private void bindActivityPage(ViewHolder holder, DecoratedFeed item, Context context) {
        bindPageHeader(holder, item);
        bindPageContent(holder, item);
    }

    /**
     * Binds feed type 1 rows. The sending bar shows until the feed is on the server. Attachment,
     * content, rich text, header and owner views are hidden first. A thumbnail is drawn for every
     * page except a web link page without one, then the name and any quoted comment follow.
     */
    private void bindPicture(ViewHolder holder, DecoratedFeed feed) {
        if (holder.loadingBar != null) {
            if (feed.getFeed().isServerFeed()) {
                holder.loadingBar.setVisibility(View.GONE);
            } else {
                holder.loadingBar.setVisibility(View.VISIBLE);
            }
        }

        if (holder.attachmentLayout != null)
            holder.attachmentLayout.setVisibility(View.GONE);
        if (holder.contentLayout != null) {
            holder.contentLayout.setVisibility(View.GONE);
        }
        if (holder.richContent != null) {
            holder.richContent.setVisibility(View.GONE);
            holder.richContent.setTag(feed);
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.GONE);
        }
        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.GONE);
        }
        if (holder.keyText != null) {
            holder.keyText.setEllipsize(TextUtils.TruncateAt.END);
        }

        Feed fileDetail = feed.getFeed().getPageComment();
        BinderPage firstPage = feed.getFeed().getFirstPage();
        if (firstPage != null && (firstPage.getPageType() != 60 || firstPage.hasThumbnail())) {
            bindContentState(holder, feed, true);
        }

        String fileName = ActivityTextFormatter.getItemName(feed.getFeed());
        bindTitleText(holder, fileName);
        bindFeedDetails(holder, feed, fileDetail);
    }

    /**
     * Reply rows whose base object type is 80. A transaction with a cached card string shows the
     * view CardViewFactory builds from it in infoLayout, in place of the text. Otherwise the
     * progress block and the transaction's text show. An expiry line follows while the status is
     * below 30.
     */
    private void bindActivityMeet(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindTitleAndSubtitle(holder, feed, context);

        Transaction trans = feed.getFeed().getTransaction();
        if (trans != null) {
            String card = trans.getCardCached();
            if (!TextUtils.isEmpty(card)) {
                bindTransactionHeader(holder, feed);
                holder.talkContent.setVisibility(View.GONE);
                CardViewFactory.setCurrentIndex(highlightColor);
                View view = CardViewFactory.createFeedView(context, card, true, null);
                // infoLayout is emptied first, because the holder may still hold a card from an
                // earlier row.
                holder.infoLayout.removeAllViews();
                holder.infoLayout.addView(view);
                holder.infoLayout.setVisibility(View.VISIBLE);
            } else {
                bindTransactionProgress(holder, feed);
                if (holder.talkContent != null) {
                    holder.talkContent.setVisibility(View.VISIBLE);
                    holder.talkContent.setText(trans.getContent());
                }
                holder.infoLayout.setVisibility(View.GONE);
            }

            int status = trans.getStatus();
            long expiryTime = trans.getExpirationDate();
            // The expiry line reads "Expiry date" with formatSmartDateOptional's text and shows
            // only for a positive date while the status is below 30.
            if (holder.senderTitle != null) {
                holder.senderTitle.setVisibility(expiryTime > 0 &&
                        status < 30 ?
                        View.VISIBLE : View.GONE);
            }

            if ((expiryTime > 0) && (holder.senderTitle != null)) {
                String date = DateTextFormatter.formatSmartDateOptional(expiryTime,
                        false);
                holder.senderTitle.setText(ApplicationDelegate.getFormattedString(R.string.Expiry_Date_,
                        date));
            }
        }
    }

    /**
     * Answers whether a row ends a sender group, the mirror of isFirstInGroup. A row continues
     * only when the next row is an ordinary message by the same actor and opens no new day. The
     * last row always ends its group. Example: three messages by one user on one day are first,
     * middle and last.
     */
    private boolean isLastInGroup(int position) {
        if (position < getCount() - 1) {
            Feed2 nextFeed = getItem(position + 1).getFeed();
            Feed2 currentFeed = getItem(position).getFeed();
            final int type = getItem(position + 1).getType();
            if (type != 17 &&
                    type != 18 &&
                    type != 3 &&
                    type != 26 &&
                    type != 29 &&
                    type != 30 &&
                    type != 31 &&
                    type != 33 &&
                    TextUtils.equals(nextFeed.getActor().getUserId(), currentFeed.getActor().getUserId()) &&
                    !continuationFlags.get(position + 1).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a comment pinned to a position on a page: the sending bar until the feed is on the
     * server, the page preview with its marker, and the text, with the edit marker when the
     * comment was edited.
     */
    private void bindPositionComment(ViewHolder holder, DecoratedFeed decoratedFeed) {
        BinderPositionComment comment = decoratedFeed.getFeed().getPagePositionComment();
        if (comment == null) {
            Log.w("ChatListViewAdapter", "setFeedPositionComment: no position comment!");
            return;
        }

        BinderPage page = comment.getPage();
        if (holder.loadingBar != null) {
            if (decoratedFeed.getFeed().isServerFeed()) {
                holder.loadingBar.setVisibility(View.GONE);
            } else {
                holder.loadingBar.setVisibility(View.VISIBLE);
            }
        }
        holder.positionPreview.setVisibility(View.VISIBLE);
        holder.positionPreview.setTag(decoratedFeed);
        showPagePreview(holder, page, comment);
        String comntStr = FileUtils.getDisplayName(comment);
        if (holder.richContent != null) {
            holder.richContent.setTag(decoratedFeed);
            holder.richContent.setVisibility(View.VISIBLE);
            if (comment.isEdited()) {
                holder.richContent.setText(comntStr + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.richContent.setText(comntStr);
            }
        }
    }

    /**
     * Reactions show only when BinderUtil.isLocalAllowed. The view is tagged with the Feed2 that
     * the three callbacks read back.
     */
    private void bindReactions(final ViewHolder holder, final DecoratedFeed feedItem) {
        if (holder.reactionView != null) {
            if (BinderUtil.isLocalAllowed()) {
                holder.reactionView.setVisibility(View.VISIBLE);
                holder.reactionView.setTag(feedItem.getFeed());
                holder.reactionView.initWithReactions(feedItem.getFeed().getAllReactions());
                holder.reactionView.setOnNewReaction((r) -> openItem(holder, r));
                holder.reactionView.setOnReactionClick((v, fromClick) -> dispatchItemAction(holder, v, fromClick));
                holder.reactionView.setOnReactionLongClick((v, names) -> dispatchMentions(holder, v, names));
            } else {
                holder.reactionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tags spacerView with the transaction's sequence and asks MeetTransactionHandler about the
     * meet request. Each answer calls updateTransactionProgress, which uses that tag to ignore
     * answers for a transaction the holder no longer shows.
     */
    private void bindTransactionHeader(ViewHolder holder, DecoratedFeed feed) {
        Transaction trans = feed.getFeed().getTransaction();
        if (holder.spacerView != null) {
            holder.spacerView.setTag(trans.getSequence());
        }
        MeetTransactionHandler.INSTANCE.handleTransaction(context, trans, (v, progress) ->
                updateTransactionProgress(holder, trans, feed, v, progress));
    }

    /**
     * The meet request check of the card's transaction answered (it may answer twice: at once, then
     * when the vendor account answers). A holder recycled for another transaction ignores it;
     * an interrupted request (the meeting's vendor account must be connected first) cannot be acted
     * on from the card.
     */
    private Unit updateTransactionProgress(ViewHolder holder, Transaction trans, DecoratedFeed feed, boolean interrupt,
                                           Transaction transaction) {
        // Example: the holder was bound for sequence 12, then recycled for 15. An answer for 12
        // finds the tag 15 and changes nothing.
        if (holder.spacerView != null && !Objects.equals(holder.spacerView.getTag(), transaction.getSequence())) {
            return Unit.INSTANCE;
        }
        if (holder.actionButton != null) {
            holder.actionButton.setEnabled(!interrupt);
        }
        return Unit.INSTANCE;
    }

    /**
     * A missed-call row is callable only when all of these hold: item type 26, a meet whose
     * session exists and is unlocked, a board with exactly 2 members, and no scheduled start.
     */
    private static boolean isCallable(DecoratedFeed item) {
        if (item.getType() != 26) {
            return false;
        }
        Feed2 feed = item.getFeed();

        if (feed == null || feed.getMeet() == null) {
            return false;
        }

        UserBinder binder = feed.getMeet();
        BoardUserGroup session = binder.getSession();
        return session != null && !session.isLocked() && binder.getBoardBinder().getMembers().size() == 2 && binder.getScheduledStartTime() == 0L;
    }

    /**
     * Sets the text color of the view depending on whether the feed is restricted
     */
    private void bindMessageBubble(DecoratedFeed decoratedFeed, View view) {
        if (decoratedFeed == null || view == null) {
            return;
        }

        // FlexibleRichTextView is tested first so a rich text view gets its own setTextColor; zero
        // colors are skipped.
        int color = decoratedFeed.isRestricted() ? defaultColor : incomingTitleColor;
        if (view instanceof FlexibleRichTextView) {
            if (color != 0)
                ((FlexibleRichTextView) view).setTextColor(color);
        } else if (view instanceof TextView) {
            if (color != 0)
                ((TextView) view).setTextColor(color);
        }
    }

    /**
     * Fills the progress block of a transaction. Status 30 and above shows the display status and
     * a final icon, completed for 30 and canceled for the rest, with canceled styling for 40 and
     * suspended styling for 50. Below 30 the steps decide the ring and the two labels.
     */
    private void bindTransactionProgress(ViewHolder holder, DecoratedFeed decoratedFeed) {
        Transaction trans = decoratedFeed.getFeed().getTransaction();
        int status = trans.getStatus();

        String text1 = null;
        String text2 = null;
        if (status >= 30) {
            Transaction.DisplayStatus displayStatus = trans.getDisplayStatus();
            if (displayStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setStatus(displayStatus);
            }

            // Final states hide the ring; only the icon and labels remain.
            holder.transactionProgress.setVisibility(View.GONE);
            holder.extraIcon.setVisibility(View.VISIBLE);
            int extraIconResId = R.drawable.ic_trans_canceled;
            if (status == 30) {
                text1 = ApplicationDelegate.getString2(R.string.Process_completed);
                text2 = ApplicationDelegate.getString2(R.string.No_action_required);
                extraIconResId = R.drawable.ic_trans_completed;
            } else if (status == 40) {
                text1 = ApplicationDelegate.getString2(R.string.Process_canceled);
                text2 = ApplicationDelegate.getString2(R.string.No_action_allowed);
                holder.transactionStatus.applyCanceledStyle();
            } else if (status == 50) {
                text1 = ApplicationDelegate.getString2(R.string.Process_canceled);
                text2 = ApplicationDelegate.getString2(R.string.No_action_allowed);
                holder.transactionStatus.applySuspendedStyle();
            }

            holder.extraIcon.setImageResource(extraIconResId);
        } else {
            holder.transactionStatus.setVisibility(View.GONE);
            holder.transactionProgress.setVisibility(View.VISIBLE);
            holder.extraIcon.setVisibility(View.GONE);
            List<Transaction.Step> steps = trans.getVisibleSteps();

            TransactionProgressView.Status pStatus;

            // Integer.MIN_VALUE means "not found". sequence becomes the order number of the first
            // step without an action log. my_sequence is the order of the first step assigned to
            // the current user, and my_order its 1-based position in the list. signedCount counts
            // steps with a log.
            int sequence = Integer.MIN_VALUE; // The first assignee without an action
            int my_sequence = Integer.MIN_VALUE; // The sequence number of the assignee being myself
            int signedCount = 0;

            int i = 0;
            int my_order = 0;
            for (Transaction.Step step : steps) {
                i++;
                Transaction.ActionLog action = null;
                List<Transaction.ActionLog> actions = step.getActionLogs();
                if (actions != null && !actions.isEmpty()) {
                    // find the latest action
                    action = actions.get(actions.size() - 1);
                }
                if (action != null) {
                    signedCount++;
                } else {
                    // Once set, sequence only matches later open steps with the same order number,
                    // which leave it unchanged, so it keeps the first open order.
                    if (sequence == Integer.MIN_VALUE || sequence == step.getOrderNumber()) {
                        sequence = step.getOrderNumber();
                    }
                }

                BoardUserGroup ug = step.getAssignee();
                if (ug != null && ug.isMyself2() && my_sequence == Integer.MIN_VALUE) {
                    my_sequence = step.getOrderNumber();
                    my_order = i;
                }
            }

            // No open step means done. An open step while none is mine draws CANCEL. Otherwise the
            // ring shows PROGRESS.
            if (sequence == Integer.MIN_VALUE) {
                pStatus = TransactionProgressView.Status.DONE;
            } else if (my_sequence == Integer.MIN_VALUE) {
                pStatus = TransactionProgressView.Status.CANCEL;
            } else {
                pStatus = TransactionProgressView.Status.PROGRESS;
            }

            // preCount counts open steps ordered before mine. Example: orders 1, 2, 3 with step 1
            // logged and my step 3 give signedCount 1, sequence 2, my_sequence 3 and preCount 1.
            // That reads "Awaiting input" and "1 before you", with the ring at 1 of 3.
            int preCount = 0;
            for (Transaction.Step step : steps) {
                Transaction.ActionLog action = null;
                List<Transaction.ActionLog> actions = step.getActionLogs();
                if (actions != null && !actions.isEmpty()) {
                    // find the latest action
                    action = actions.get(actions.size() - 1);
                }
                if (action != null) {
                    continue;
                }

                if (my_sequence != Integer.MIN_VALUE && my_sequence > step.getOrderNumber()) {
                    preCount++;
                }
            }

            if (sequence == Integer.MIN_VALUE) {
                text1 = ApplicationDelegate.getString2(R.string.Process_completed);
                text2 = ApplicationDelegate.getString2(R.string.No_action_required);
            } else if (my_sequence == Integer.MIN_VALUE) {
                text1 = ApplicationDelegate.getString2(R.string.In_progress_);
                text2 = ApplicationDelegate.getFormattedString(R.string.remaining, steps.size() - signedCount);
            } else if (my_sequence == sequence) {
                // On my turn, step status 20 reads as done and 30 as canceled. Anything else reads
                // as my turn, with the button shown only while the transaction status is 10.
                if (steps.get(my_order - 1).getStatus() == 20) {
                    text1 = ApplicationDelegate.getString2(R.string.Youre_done);
                    text2 = ApplicationDelegate.getFormattedString(R.string.remaining, steps.size() - signedCount);
                } else if (steps.get(my_order - 1).getStatus() == 30) {
                    text1 = ApplicationDelegate.getString2(R.string.Canceled);
                    text2 = ApplicationDelegate.getString2(R.string.Process_canceled);
                } else {
                    text1 = ApplicationDelegate.getString2(R.string.Its_your_turn);
                    text2 = ApplicationDelegate.getString2(R.string.Waiting_on_your_input);
                    if (holder.quoteTitle != null) {
                        holder.quoteTitle.setVisibility(
                                (status == 10) ?
                                        View.VISIBLE : View.GONE);
                        holder.quoteTitle.setTag(decoratedFeed);
                    }
                }
            } else if (my_sequence > sequence) {
                text1 = ApplicationDelegate.getString2(R.string.Awaiting_Input);
                text2 = ApplicationDelegate.getFormattedString(R.string.before_you, preCount);
            } else if (my_sequence < sequence) {
                text1 = ApplicationDelegate.getString2(R.string.Youre_done);
                text2 = ApplicationDelegate.getFormattedString(R.string.remaining, steps.size() - signedCount);
            }

            // A finished transaction fills the ring completely; otherwise the ring shows the
            // logged count.
            holder.transactionProgress.setMaxNum(steps.size());
            holder.transactionProgress.setProgressNum(sequence == Integer.MIN_VALUE ? steps.size() : signedCount);
            holder.transactionProgress.setStartAngle(-90);
            holder.transactionProgress.setStatus(pStatus);
        }

        if (!TextUtils.isEmpty(text1) && holder.headerText != null) {
            holder.headerText.setText(text1);
        }
        if (!TextUtils.isEmpty(text2) && holder.senderName != null) {
            holder.senderName.setVisibility(View.VISIBLE);
            holder.senderName.setText(text2);
        }
    }

    /**
     * Decides whether a file row offers sharing. Feed type 200 allows it unless the permission
     * level is 5 or 6, the listed types never allow it, and every other type does.
     */
    private boolean hasPageAttachment(Feed2 feed) {
        if (feed == null) {
            return false;
        }
        switch (feed.getFeedType()) {
            case 200: {
                int permission = ActivityTextFormatter.getPermissionLevel(feed);
                return 5 != permission && 6 != permission;
            }
            case 250:
            case 100:
            case 101:
            case 102:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            default:
                return true;
        }
    }

    /**
     * Binds a playback feed, showing the play or stop button
     */
    private void bindImageMessage(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindPageDetails(holder, decoratedFeed);
        bindSender(holder, decoratedFeed, context);
        if (holder.infoIcon != null) {
            holder.infoIcon.setVisibility(decoratedFeed.isDownloadable() ?
                    View.GONE : View.VISIBLE);
            holder.infoIcon.setTag(decoratedFeed);
        }

        // The extra holds the playback state; PLAYING shows the stop image and anything else the
        // play image.
        Object extra = decoratedFeed.getExtra();
        if (extra instanceof PlaybackMode) {
            PlaybackMode mode = (PlaybackMode) extra;
            if (holder.infoIcon != null) {
                if (mode == PlaybackMode.PLAYING) {
                    holder.infoIcon.setImageResource(R.drawable.stop_button);
                } else {
                    holder.infoIcon.setImageResource(R.drawable.play_button);
                }
            }
        }

        // The loading bar shows until the first page is on the server, and the info icon is
        // disabled until then.
        if (holder.loadingBar != null) {
            BinderPage page = decoratedFeed.getFeed().getFirstPage();
            boolean isShow = page == null || !page.isServerPage();
            holder.loadingBar.setVisibility(isShow ?
                    View.VISIBLE : View.GONE);
            if (holder.infoIcon != null) {
                holder.infoIcon.setEnabled(!isShow);
            }
        }

        // Downloadable items show the play icon and the download bar at the feed's percentage.
        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(decoratedFeed.isDownloadable() ?
                    View.VISIBLE : View.GONE);
        }
        if (holder.downloadBar != null) {
            final boolean isShow = decoratedFeed.isDownloadable();
            holder.downloadBar.setVisibility(isShow ?
                    View.VISIBLE : View.GONE);
            holder.downloadBar.setProgress((int) decoratedFeed.getFeed().getProgressPercent());
        }
    }
    /**
     * Compiles the same expression as SCHEME_LINK_PATTERN.
     */
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));
    private User currentUser;

    /**
     * Set as every row's touch listener in createView. Returning true consumes each touch that
     * reaches the row view itself, so the row's own onTouchEvent never runs. Child views that
     * handle a touch still get it first, because a ViewGroup offers events to its children before
     * its own listener.
     */
    private static boolean ignoreTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Shows the link preview card under a message according to UrlPreviewUtil's status. 4 hides
     * the card, 1 shows a loading line and checks again later, 2 shows the host with the other
     * icon, and any other status shows the full card. A null parse result leaves the card as it
     * was.
     */
    private void bindUrlPreview(final ViewHolder holder, Feed feed, DecoratedFeed item) {
        int status = UrlPreviewUtil.getPreviewStatus(feed);
        if (status == 4) {
            holder.infoContainer.setVisibility(View.GONE);
            // For the sender's own messages, with no preview the bubble returns to wrap content.
            // With a preview it is fixed at the maximum message width.
            if (!feed.getActor().isMyself())
                return;
            View addMarginView = holder.talkContent;
            if (addMarginView != null) {
                LinearLayout.LayoutParams bubbleParam = (LinearLayout.LayoutParams) addMarginView.getLayoutParams();
                bubbleParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                bubbleParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.talkContent.setLayoutParams(bubbleParam);
            }
            return;
        }
        UrlPreviewUtil.LinkPreview linkPreview = UrlPreviewUtil.parsePreview(feed);
        if (linkPreview == null) {
            return;
        }

        if (feed.getActor().isMyself()) {
            View addMarginView = holder.talkContent;
            if (addMarginView != null) {
                int min15 = ApplicationDelegate.getDimensionPixelSize2(R.dimen.chat_message_max_width);
                LinearLayout.LayoutParams bubbleParam = (LinearLayout.LayoutParams) addMarginView.getLayoutParams();
                bubbleParam.width = min15;
                bubbleParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.talkContent.setLayoutParams(bubbleParam);
            }
        }
        holder.infoContainer.setVisibility(View.VISIBLE);
        holder.infoContainer.setOnClickListener((v) -> openLinkUrl(linkPreview, v));
        holder.infoContainer.setTag(item);
        holder.infoContainer.setOnLongClickListener(this);
        // A tap on the card opens the URL through openLinkUrl. A long press goes to onLongClick,
        // which finds the item in the card's tag.
        if (status == 1) {
            // Preview still loading, check again in 10 seconds
            holder.flowContainer.setVisibility(View.VISIBLE);
            holder.meetContainer.setVisibility(View.GONE);
            holder.uploadProgressBar.setVisibility(View.VISIBLE);
            holder.videoSrc.setVisibility(View.GONE);
            holder.annotationTitle.setTextColor(ThemeColors.getThemeColor(context,R.attr.colorOnSurfaceVariant, 0));
            holder.annotationTitle.setText(UrlPreviewUtil.getHost2(linkPreview.getUrl()));
            // The re-check runs after 10 × 1000 = 10,000 ms. It rebinds only while talkContent is
            // missing or still tagged with this item, so a recycled row is left alone.
            // notifyDataSetChanged also drops it.
            uiHandler.postDelayed(() -> {
                // Skipped when the row now shows another message.
                if (holder.talkContent == null || holder.talkContent.getTag() == item) {
                    bindFileCard(holder, feed, item);
                }
            }, 10 * 1000);
        } else if (status == 2) {
            holder.flowContainer.setVisibility(View.VISIBLE);
            holder.meetContainer.setVisibility(View.GONE);
            holder.uploadProgressBar.setVisibility(View.GONE);
            holder.videoSrc.setVisibility(View.VISIBLE);
            holder.annotationTitle.setText(UrlPreviewUtil.getHost2(linkPreview.getUrl()));
            holder.annotationTitle.setTextColor(ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
        } else {
            holder.flowContainer.setVisibility(View.GONE);
            holder.meetContainer.setVisibility(View.VISIBLE);

            if (holder.todoTitle != null) {
                holder.todoTitle.setText(linkPreview.getTitle());
            }
            if (holder.missedCallText != null) {
                holder.missedCallText.setText(linkPreview.getSubtitle());
            }
            // Without an image the card shows the no-image icon. With one, the image loads with
            // the rounding from dimen_2.
            if (TextUtils.isEmpty(linkPreview.getImage())) {
                holder.positionBaseIcon.setVisibility(View.GONE);
                holder.positionReplyIcon.setVisibility(View.VISIBLE);
            } else {
                holder.positionBaseIcon.setVisibility(View.VISIBLE);
                holder.positionReplyIcon.setVisibility(View.GONE);
                if (holder.positionBaseIcon != null) {
                    int round = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2);
                    ImageLoader.loadImageWithError(linkPreview.getImage(), holder.positionBaseIcon, round);
                }

            }
        }
        // In a dark theme on Android 10 (API 29) and above, the card background, texts and icons
        // are recolored. The cast assumes the background is a GradientDrawable.
        if (AndroidUtils.isDarkTheme(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable gradientDrawable = (GradientDrawable)holder.infoContainer.getBackground();
            gradientDrawable.setColor(ApplicationDelegate.getColor2(R.color.url_preview_dark_bg));
            holder.infoContainer.setBackground(gradientDrawable);
            holder.infoContainer.setBackground(gradientDrawable);
            holder.todoTitle.setTextColor(Color.WHITE);
            holder.missedCallText.setTextColor(Color.WHITE);
            holder.annotationTitle.setTextColor(Color.WHITE);
            holder.positionReplyIcon.setColorFilter(ApplicationDelegate.getColor2(R.color.url_preview_icon_invalid));
            holder.videoSrc.setColorFilter(ApplicationDelegate.getColor2(R.color.url_preview_icon_invalid));
        }
    }

    /**
     * Read status shows only when the chat is not read-only and two settings allow it. The user's
     * permission setting decides when it exists, otherwise the presenter's setting, otherwise the
     * feature flag. The workspace board manager must also allow it, and an absent manager counts
     * as allowing.
     */
    private boolean shouldShowReadStatus() {
        boolean çonfigShow = FeatureFlags.getInstance().isEnabled(R.bool.enable_read_unread_status);
        boolean hideConfig = avatarLoader != null? avatarLoader.isShowReadStatus(): çonfigShow;
        boolean userConfigVisible = MyProfileInteractorImpl.getInstance().getPermissions() != null ? MyProfileInteractorImpl.getInstance().getPermissions().isReadStatusEnabled() : hideConfig;
        boolean workspaceShowReadStatus = MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager.getInstance().getBoardManager().isReadStatusVisible() : true;
        return userConfigVisible && workspaceShowReadStatus && !hideReadStatus;
    }
    /**
     * Reply rows whose base object type is 70: file name, uploader and page preview, then the page
     * comment preview.
     */
    private void bindActivityFile(final ViewHolder holder, DecoratedFeed item, Context context) {
        bindFlowBaseFile(holder, item, context);

        bindPageContent(holder, item);
    }

    /**
     * Binds item type 24 rows, contact cards. A card already parsed binds at once. Otherwise the
     * vCard file is downloaded and parsed on AsyncTask's thread pool, with the large-file flag set
     * above 64 × 1000 = 64,000 bytes. The task is kept by content path until it delivers, so
     * releaseResources can cancel it.
     */
    private void bindContactCard(final ViewHolder holder, DecoratedFeed item, Context context) {
        if (holder.urlTitle != null) {
            holder.urlTitle.setText("");
            holder.urlTitle.setVisibility(View.GONE);
        }
        if (holder.avatarView != null) {
            holder.avatarView.setVisibility(View.GONE);
        }
        if (holder.replyNameText != null) {
            holder.replyNameText.setTag(item);
        }
        VCard vCard = item.getVCard();
        if (vCard != null) {
            bindContactInfo(holder, item, vCard);
            if (holder.replyNameText != null) {
                holder.replyNameText.setTag(R.id.tag_key_2, item.getVCard());
            }
        } else {
            final Resource resource = item.getFeed().getResource();
            resource.ensureContentPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgress(String id, long downloaded, long total) {
                }

                @Override
                public void onError10(String id, int errorCode, String errorMessage) {
                    Log.e("OnDownloadListener", "download errorCode={},errorMessage={}", errorCode, errorMessage);
                }

                @Override
                public void onComplete2(String id, final String contentPath) {
                    // On delivery the item is marked pending and the card binds into this holder.
                    // A null card makes bindContactInfo turn the row into a plain file row.
                    AsyncTask<String, Void, VCard> task = new VCardLoadTask(resource.getContentLength() > (64 * 1000), card -> {
                        item.setPending(true);
                        bindContactInfo(holder, item, card);
                        if (asyncTasks != null) {
                            asyncTasks.remove(contentPath);
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentPath);
                    if (asyncTasks != null) {
                        asyncTasks.put(contentPath, task);
                    }
                }
            });
        }
    }

    /**
     * Reports a tapped email attachment with its index; the view argument is not used.
     */
    private void onAttachmentClick(DecoratedFeed decoratedfeed, int attachmentIndex, View fileNameView4) {
        dispatchEmailResource(decoratedfeed, attachmentIndex);
    }

    /**
     * Binds item type 35 rows: 240 updated, 270 renamed, 250 deleted. For 250, more than one file
     * gives "deleted n files" with no name; one file names it and dims the name.
     */
    private void bindFileEvent(final ViewHolder holder, DecoratedFeed item) {
        Feed2 feedItem = item.getFeed();

        String feedPrefix = getActorName(feedItem);
        String code = "";
        String title = "";
        String deletedName = "";
        int feedType = item.getFeedCode();
        switch (feedType) {
            case 240:
                title = "~!@#@!~" + ActivityTextFormatter.getItemName(item.getFeed());
                code = ApplicationDelegate.getFormattedString(R.string.user_updated_file, feedPrefix, title);
                break;
            case 270:
                title = "~!@#@!~" + feedItem.getFileName();
                code = ApplicationDelegate.getFormattedString(R.string.renamed_a_file_, feedPrefix, title);
                break;
            case 250: {
                int fileCount = feedItem.getFilesCount();
                if (fileCount > 1) {
                    code = ApplicationDelegate.getFormattedString(R.string.deleted_n_files, feedPrefix, fileCount);
                } else {
                    deletedName = "~!@#@!~" + feedItem.getFileDisplayName();
                    code = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, feedPrefix, deletedName);
                }
                break;
            }
        }

        bindSpannableText(holder, item, code, title, deletedName);
    }

    /**
     * Fills the contact card from a parsed vCard: the formatted name as title, initials from the
     * given and family names, and the first photo's bytes as avatar when there is a photo. A null
     * card or any exception turns the row into a plain file row after the current pass.
     */
    private void bindContactInfo(ViewHolder holder, DecoratedFeed item, VCard vCard) {
        if (vCard == null) {
            if (holder.urlTitle != null) {
                holder.urlTitle.post(() -> fallbackVcfAsNormalFile(item));
            }
            return;
        }
        try {
            String title = "";
            String firstname = "";
            String lastname = "";
            View fileNameView = holder.replyNameText;
            if (fileNameView != null) {
                // The card is stored under tag_key_2 on the save label and on the item, so a later
                // bind takes the item's card directly.
                fileNameView.setTag(R.id.tag_key_2, vCard);
            }
            item.setVCard(vCard);
            if (vCard.getFormattedName() != null) {
                title = vCard.getFormattedName().getValue();
            }
            StructuredName structuredName = vCard.getStructuredName();
            if (structuredName != null) {
                firstname = structuredName.getGiven();
                lastname = structuredName.getFamily();
            }
            List<Photo> photoList = vCard.getPhotos();
            if (photoList != null && !photoList.isEmpty()) {
                Photo photo = photoList.get(0);
                byte[] photoData = photo.getData();
                if (null != holder.avatarView) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    String initials = UserNames.buildInitials(firstname, lastname);
                    holder.avatarView.setAvatarBytes(photoData, initials);
                }
            } else {
                if (null != holder.avatarView) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    String initials = UserNames.buildInitials(firstname, lastname);
                    holder.avatarView.showAvatar(null, initials);
                }
            }
            if (holder.urlTitle != null) {
                holder.urlTitle.setText(title);
                holder.urlTitle.setVisibility(View.VISIBLE);
            }
            if (holder.downloadIndicator != null) {
                holder.downloadIndicator.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            if (holder.urlTitle != null) {
                holder.urlTitle.post(() -> fallbackVcfToFile(item));
            }
        }
    }

    /**
     * Reports the share icon of an email attachment with its index.
     */
    private void onAttachmentShare(DecoratedFeed decoratedfeed, int attachmentIndex, View fileNameView4) {
        dispatchEmailResourceShare(decoratedfeed, attachmentIndex);
    }

    /**
     * Titles a reply whose base object is a comment: "Voice Message" for media, otherwise the
     * comment's alternate name.
     */
    private void bindVoiceOrFileName(final ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }
        Activity2 activity = item.getFeed().getFlow();
        if (activity == null) {
            return;
        }
        EntityBase baseObject = activity.getBaseObject();
        if (baseObject instanceof Feed) {
            Feed feed = (Feed) baseObject;
            bindTitleText(holder, feed.hasMedia() ? ApplicationDelegate.getString2(R.string.Voice_Message) : FileUtils.getAlternateName(feed));
        }
    }

    /**
     * Binds item type 33 rows. The step is highlighted by its name when its base object is missing
     * or a mock, and by its title otherwise. 107 reports the workspace due date removed (new date
     * 0 or less), changed (an old date existed) or added. 108 gives due today or on a date, and
     * 1310, 1320 and 1321 give the flow started, completed and canceled.
     */
    private void bindWorkspaceDueDate(final ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feedItem = item.getFeed();

        String code = "";
        String endWords = "";
        String title = "";
        String prefix = getActorName(feedItem);
        WorkflowStep step = feedItem.getWorkflowStep();
        if (step != null) {
            EntityBase userItem = step.getBaseObject();
            title = "~!@#@!~" + ((userItem == null || userItem.isMock()) ? step.getName() : step.getTitle());
        }

        switch (item.getFeedCode()) {
            case 107: {
                long oldDueDate = feedItem.getPreviousBoardDueDate();
                long dueDate = feedItem.getBoardDueDate();
                if (dueDate <= 0) {
                    code = ApplicationDelegate.getFormattedString(R.string.user_removed_workspace_due_date_, prefix);
                } else if (oldDueDate > 0) {
                    code = ApplicationDelegate.getFormattedString(R.string.user_changed_workspace_due_date_to_date_, prefix
                            , DateFormatUtils.formatRelativeDate(dueDate, false));
                } else {
                    code = ApplicationDelegate.getFormattedString(R.string.user_added_workspace_due_date_to_date_, prefix
                            , DateFormatUtils.formatRelativeDate(dueDate, false));
                }
                break;
            }
            case 108: {
                long dueDate = feedItem.getBoardDueDate();
                if (DateTextFormatter.isToday(dueDate)) {
                    code = ApplicationDelegate.getString2(R.string.Workspace_due_today_);
                } else {
                    code = ApplicationDelegate.getFormattedString(R.string.Workspace_due_on_date_
                            , DateFormatUtils.formatRelativeDate(dueDate, false));
                }
                break;
            }
            case 1320: {
                code = ApplicationDelegate.getString2(R.string.Flow_completed_);
                break;
            }
            case 1321: {
                code = ApplicationDelegate.getString2(R.string.Flow_canceled_);
                break;
            }
            case 1310: {
                code = ApplicationDelegate.getString2(R.string.Flow_initiated_);
                break;
            }
        }
        bindSpannableText(holder, item, code, title, endWords);
    }

    /**
     * Fills a reply header from its flow's file or page. It shows the file name as title and
     * "Uploaded by" with the page creator, or the file resource's creator when the page has none,
     * then the page preview.
     */
    private void bindFlowBaseFile(final ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }
        Activity2 activity = item.getFeed().getFlow();
        if (activity == null) {
            return;
        }
        EntityBase baseObject = activity.getBaseObject();
        User uploader = null;
        File2 file;
        BinderPage page;
        String fileName;
        if (baseObject instanceof File2) {
            file = (File2) baseObject;
            page = file.getFirstPage();
            fileName = file.getName();
        } else if (baseObject instanceof BinderPage) {
            page = (BinderPage) baseObject;
            file = page.getFile();
            fileName = file.getName();
        } else {
            fileName = "";
            file = null;
            page = null;
        }
        if (page != null) {
            uploader = page.getCreator();
        }
        // Fall back to the file's resource when the page has no creator
        if (uploader == null && file != null) {
            Resource resource = file.getResource();
            if (resource != null) {
                uploader = resource.getCreator();
            }
        } else if (file == null) {
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }
        bindTitleText(holder, fileName);
        if (holder.moreText != null) {
            String uploaderName = UserNames.getFallbackUserName(uploader);
            holder.moreText.setVisibility(TextUtils.isEmpty(uploaderName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(uploaderName)) {
                holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Uploaded_by_, uploaderName));
            }
        }
        bindFlowFileDetails(holder, file, page, true);
    }

    /**
     * Binds item type 34 rows, workflow step changes under code 1331. DELETE_STEP with more than
     * one step and a step type other than 75 reports the count with no name; otherwise the deleted
     * step's title is dimmed. ADD_STEP highlights the added step's title.
     */
    private void bindStepEvent(final ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feedItem = item.getFeed();

        String prefix = getActorName(feedItem);
        WorkflowStep step = feedItem.getWorkflowStep();
        String title = "";
        if (step != null) {
            EntityBase userItem = step.getBaseObject();
            title = "~!@#@!~" + ((userItem == null || userItem.isMock()) ? step.getName() : step.getTitle());
        }
        String code = "";
        String name = title;
        String deletedName = "";
        if (item.getFeedCode() == 1331) {
            if (TextUtils.equals(feedItem.getStepAction(), "DELETE_STEP")) {
                int stepCount = feedItem.getStepCount();
                if (stepCount > 1 && step.getType() != 75) {
                    code = ApplicationDelegate.getFormattedString(R.string.milestone_removed_by_user, prefix, stepCount);
                    title = "";
                } else {
                    code = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, prefix, title);
                }
                name = "";
                deletedName = title;
            } else if (TextUtils.equals(feedItem.getStepAction(), "ADD_STEP")) {
                code = ApplicationDelegate.getFormattedString(R.string.user_added_action, prefix, title);
            }
        }
        bindSpannableText(holder, item, code, name, deletedName);
    }

    /**
     * Turns the row into a contact card (feed type 24) and refreshes, so getItemViewType and the
     * next bind treat it as a contact card.
     */
    private void resetItemState(DecoratedFeed item) {
        item.feedType = 24;
        notifyDataSetChanged();
    }

    // Shows the animated thinking indicator while an AI user's reply is still "..."
    private void bindAiThinking(final ViewHolder holder, User user, String text) {
        if (user.isAiBot()) {
            // Exactly "..." hides the bubble and plays the thinking GIF through Glide; any other
            // text hides the GIF and restores the bubble.
            if (text.equals("...")) {
                holder.talkContent.setVisibility(View.GONE);
                if (holder.thinkingView != null) {
                    holder.thinkingView.setVisibility(View.VISIBLE);
                    Glide.with(context).asGif().load(R.drawable.ic_ai_chat_thinking).into(holder.thinkingView);
                }
            } else {
                if (holder.thinkingView != null) {
                    holder.thinkingView.setVisibility(View.GONE);
                }
                holder.talkContent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The reported string is not used; the listener gets the feed from the reaction view's tag. It
     * returns null for the Kotlin Unit the callback expects.
     */
    private Unit openItem(ViewHolder holder, String url) {
        if (listener != null) {
            Feed2 feed = (Feed2) holder.reactionView.getTag();
            listener.onItemClicked(feed);
        }
        return null;
    }

    /**
     * Puts the meet badge and the meet's display name, with line breaks removed, into the title of
     * a row whose flow base object is a UserBinder.
     */
    private void bindMeetingTag(final ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        Activity2 activity = item.getFeed().getFlow();
        if (activity == null) {
            return;
        }
        EntityBase baseObject = activity.getBaseObject();
        UserBinder ubinder = null;
        if (baseObject instanceof UserBinder) {
            ubinder = (UserBinder) baseObject;
        }
        if (ubinder == null) {
            return;
        }

        String name = ubinder.getDisplayName();

        if (!TextUtils.isEmpty(name)) {
            // "[ICONTAG]" is 9 characters, and the badge span covers exactly them; in "[ICONTAG]
            // Weekly" the badge sits at 0..9.
            String meetTag = "[ICONTAG] " + name.replace("\n", "");
            SpannableString action_title = new SpannableString(meetTag);
            ImageSpan spanTag = createBadgeSpan(item, BadgeKind.MEET);
            action_title.setSpan(spanTag, meetTag.indexOf("[ICONTAG]"), meetTag.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (holder.keyText != null) {
                if (!TextUtils.isEmpty(action_title)) {
                    holder.keyText.setText(action_title);
                } else {
                    holder.keyText.setText("");
                }
            }
        }
    }

    /**
     * Names the first referenced item and counts the rest; the list must not be empty. A file
     * gives its name and a page its name. An unnamed web link page (type 60) gives its URL host,
     * and another unnamed page its type label. Three references show "+2"; eleven or more show
     * "9+".
     */
    private static void bindParticipants(final ViewHolder holder, List<BinderReference> binderReferences) {
        BinderReference binderReference = binderReferences.get(0);
        List<EntityBase> referenceFiles = binderReference.getReferenceFiles();
        EntityBase entityBase = (referenceFiles == null || referenceFiles.isEmpty()) ? null : referenceFiles.get(0);
        if (entityBase != null) {
            String fileName = "";
            BinderPage page = null;
            if (entityBase instanceof File2) {
                File2 file = (File2) entityBase;
                page = file.getFirstPage();
                fileName = file.getName();
            } else if (entityBase instanceof BinderPage) {
                page = (BinderPage) entityBase;
                fileName = page.getName();
            }
            if (TextUtils.isEmpty(fileName)) {
                if (page != null && page.getPageType() == 60) {
                    fileName = Uri.parse(page.getUrl()).getHost();
                } else {
                    fileName = PageHelper.getTypeLabel(page);
                }
            }
            holder.picSrc.setVisibility(View.VISIBLE);
            holder.fileNameText.setVisibility(View.VISIBLE);
            holder.fileNameText.setText(fileName);
        }

        if (binderReferences.size() > 1) {
            holder.subtitleText.setVisibility(View.VISIBLE);
            if (binderReferences.size() > 10) {
                holder.subtitleText.setText("9+");
            } else {
                holder.subtitleText.setText(String.format("+%d", binderReferences.size() - 1));
            }
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards a reaction click with the reaction view's tagged feed, returning null where the
     * Kotlin callback expects Unit.
     */
    private Unit dispatchItemAction(ViewHolder holder, String state, Boolean pinned) {
        if (listener != null) {
            Feed2 feed = (Feed2) holder.reactionView.getTag();
            listener.onItemStateChanged(feed, state, pinned);
        }
        return null;
    }

    /**
     * Fills a reply header from an e-sign flow, only when the base object is a SignatureFile. It
     * sets the file name, "Created by" with the creator, and the e-sign icon.
     */
    private void bindCreatedBy(final ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        Activity2 activity = item.getFeed().getFlow();
        if (activity == null) {
            return;
        }
        EntityBase baseObject = activity.getBaseObject();
        SignatureFile signatureFile = null;
        if (baseObject instanceof SignatureFile) {
            signatureFile = (SignatureFile) baseObject;
        }

        if (signatureFile == null) {
            return;
        }

        String name = signatureFile.getName();

        if (!TextUtils.isEmpty(name)) {
            bindTitleText(holder, name);
        }
        File2 file = (File2) baseObject;
        User creator = signatureFile.getCreator();
        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.VISIBLE);
            String text = UserNames.getFallbackUserName(creator);
            holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Created_by_, text));
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.VISIBLE);
            holder.tagLayout.setBackground(null);
        }
        if (holder.editIcon != null) {
            holder.editIcon.setImageResource(R.drawable.ic_action_type_esign);
            holder.editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards a reaction long click with the reaction view's tagged feed and the names list.
     */
    private Unit dispatchMentions(ViewHolder holder, String content, List<String> mentions) {
        if (listener != null) {
            listener.onMentionsClicked((Feed2) holder.reactionView.getTag(), content, mentions);
        }
        return null;
    }

    /**
     * Adds one row per email attachment to contentLayout, after clearHolderViews empties the
     * attachment container. It marks the item pending and shows the first reaction view when the
     * holder has one.
     */
    private void bindAttachments(DecoratedFeed item, final ViewHolder holder) {
        if (item == null) return;

        final List<Resource> attachments = item.getFeed().getEmailAttachmentFiles();
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        clearHolderViews(holder);

        item.setPending(true);

        for (int i=0; i<attachments.size(); i++) {
            addAttachmentView(holder.contentLayout, attachments.get(i), item, i);
        }

        if (holder != null && holder.reactionViews != null && holder.reactionViews.length > 0) {
            holder.reactionViews[0].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a reply header from a flow whose base object is a Transaction: the title (empty when
     * there is none), the integration or local action icon, and "Created by".
     */
    private void bindPageHeader(ViewHolder holder, DecoratedFeed item) {
        if (item == null)
            return;

        Feed2 feed = item.getFeed();
        Activity2 wf = feed.getFlow();
        if (wf == null)
            return;


        EntityBase creator = wf.getBaseObject();

        if (creator instanceof Transaction) {
        } else {
            creator = null;
        }

        if (creator == null)
            return;

        Transaction t = (Transaction) creator;
        String headerText = t.getTitle();

        if (holder.keyText != null) {
            if (!TextUtils.isEmpty(headerText)) {
                holder.keyText.setText(headerText);
            } else {
                holder.keyText.setText("");
            }
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.VISIBLE);
            holder.tagLayout.setBackground(null);
        }

        if (holder.editIcon != null) {
            if (FeedItemFactory.isIntegration(t)) {
                FeedItemFactory.loadIcon(context, t,
                        holder.editIcon, IconType.ACTION_ICON);
            } else {
                holder.editIcon.setImageResource(BinderActionUtil.getTransactionIconRes(t));
            }
            holder.editIcon.setVisibility(android.view.View.VISIBLE);
        }
        if (holder.moreText != null) {
            holder.moreText.setVisibility(android.view.View.VISIBLE);
            String creatorName = UserNames.getTeamOrUserName(t.getCreator());
            holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Created_by_, creatorName));
        }
    }

    /**
     * Loads a page image into editIcon. With tagVisible set and a page that hasOriginalImage, the
     * image may wait: off Wi-Fi, not stored yet and larger than 2 × 1024 × 1024 = 2,097,152 bytes,
     * only the info icon shows, tagged with the page and target view. Otherwise it loads behind a
     * width × height placeholder. A 3 MB image on mobile data waits; on Wi-Fi it loads. Without
     * tagVisible or such an image, the sized thumbnail loads.
     */
    private static void bindPageThumbnail(final ViewHolder holder, boolean isThumbnail, final BinderPage page, final int width, final int height) {
        if (isThumbnail && page.hasOriginalImage()) {
            if (!AndroidUtils.isWifiConnected() && !page.isOriginalImageExist() && page.getOriginalResource() != null &&
                    page.getOriginalResource().getContentLength() > (2 * 1024 * 1024)) {
                if (holder.infoIcon != null) {
                    holder.infoIcon.setVisibility(View.VISIBLE);
                    holder.infoIcon.setTag(R.id.tag_key_1, page);

                    //pass displaying view as tag so that don't need query again
                    holder.infoIcon.setTag(R.id.tag_key_2, holder.editIcon);
                }
            } else {
                if (holder.infoIcon != null) {
                    holder.infoIcon.setVisibility(View.GONE);
                }
                final Drawable placeHolder = PageHelper.createPlaceholder(width, height);
                PageHelper.loadImageInto(page, holder.editIcon, placeHolder);
            }
        } else {
            ImageLoader.loadPageThumbnailSized(page, holder.editIcon, width, height);
        }
    }

    /**
     * Filter for type-30 transactions in bindActionCard; true only for references of type 5.
     */
    private static Boolean isStatusFive(BinderReference binderReference ){
        if(binderReference.getType() == 5){
           return true;
        }
        return false;
    }

    /**
     * Shows the flow comment of a reply as a link preview, or the page comment when there is no
     * flow comment.
     */
    private void bindTransactionPage(ViewHolder holder, DecoratedFeed item) {
        if (item == null)
            return;

        Feed2 feed = item.getFeed();

        Feed fd = feed.getFlowComment();
        bindFeedItem(holder, item, fd == null ? feed.getPageComment() : fd);
    }

    /**
     * Handles the result of a transaction check. The result is ignored once the activity is
     * finishing, and when its sequence differs from the one on transactionLayout's tag. A type-75
     * result with status 40 counts as an error when its custom data holds an error object; for
     * other results the failed flag decides. An error shows the canceled icon and "Error" and
     * hides the progress and the button.
     */
    private Unit bindTransactionStatus(ViewHolder holder, Transaction transaction, DecoratedFeed item, Boolean failed, Transaction result) {
        Context ctx = context;
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // Skip results that belong to a transaction this row no longer shows
            if (holder.transactionLayout != null && ((Long) holder.transactionLayout.getTag()).longValue() != result.getSequence()) {
                return null;
            }
            Boolean hasError;
            if (result.getType() == 75 && result.getStatus() == 40) {
                // parseJson never returns null, so missing or invalid custom data yields an empty
                // object here.
                JSONObject error = parseJson(result.getCustomData()).optJSONObject("error");
                String code = error.optString("code");
                String detailCode = error.optString("detail_code");
                hasError = code != null && detailCode != null;
            } else {
                hasError = failed;
            }
            boolean showError = hasError;
            int goneVisibility = View.GONE;
            if (showError) {
                if (holder.transactionLayout != null) {
                    holder.transactionLayout.setVisibility(View.VISIBLE);
                }
                if (holder.statusLayout != null) {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                }
                if (holder.transactionProgress != null) {
                    holder.transactionProgress.setVisibility(View.GONE);
                }
                if (holder.statusIcon != null) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.ic_trans_canceled);
                }
                if (holder.statusText != null) {
                    holder.statusText.setText(ApplicationDelegate.getString2(R.string.Error));
                }
                if (holder.progressText != null) {
                    holder.progressText.setVisibility(View.GONE);
                }
                if (holder.actionButton != null) {
                    holder.actionButton.setVisibility(View.GONE);
                }
            } else {
                int status = transaction.getStatus();
                Transaction.DisplayStatus statusDetail = transaction.getDisplayStatus();
                String progressText;
                String statusText;
                // Without an error the display status wins when set. Status 50 shows the pending
                // status, and 30 and 40 show the final icon with Completed or Canceled. Other
                // statuses show the step progress.
                if (statusDetail != null) {
                    if (holder.transactionStatus != null) {
                        holder.transactionStatus.setVisibility(View.VISIBLE);
                        holder.transactionStatus.setStatus(statusDetail);
                    }
                    progressText = null;
                    statusText = null;
                } else if (status != 50) {
                    if (status != 30 && status != 40) {
                        if (holder.transactionLayout != null) {
                            holder.transactionLayout.setVisibility(View.VISIBLE);
                        }
                        if (holder.transactionStatus != null) {
                            holder.transactionStatus.setVisibility(View.GONE);
                        }
                        holder.transactionProgress.setVisibility(View.VISIBLE);
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.VISIBLE);
                        statusText = ApplicationDelegate.getString2(R.string.In_Progress);
                        // A preparing type-40 transaction in status 5 counts one extra step for
                        // the preparation. When the current user is the preparer, a placeholder
                        // step with order -1 becomes the current step. Its order -1 becomes the
                        // current order, and completed steps count as 0.
                        Transaction.Step placeholderStep = new Transaction.Step("1", "2");
                        placeholderStep.setOrderNumber(-1);
                        int extraStep;
                        if (transaction.getType() == 40 && transaction.getStatus() == 5 && transaction.isPreparing()) {
                            extraStep = 1;
                        } else {
                            extraStep = 0;
                        }
                        BoardUserGroup preparer = transaction.getPreparer();
                        Transaction.Step currentStep;
                        if (extraStep != 0 && preparer != null && preparer.isMyself()) {
                            currentStep = placeholderStep;
                        } else {
                            currentStep = StepUtilsKtKt.getCurrentStep(transaction);
                        }
                        // The total includes the preparation step: 3 steps plus 1 give 4.
                        int totalSteps = StepUtilsKtKt.getTotalStepCount(transaction) + extraStep;
                        int currentOrder;
                        if (extraStep != 0) {
                            currentOrder = placeholderStep.getOrderNumber();
                        } else {
                            currentOrder = StepUtilsKtKt.getCurrentOrderNum(transaction);
                        }
                        int completedSteps;
                        if (extraStep != 0) {
                            completedSteps = 0;
                        } else {
                            completedSteps = StepUtilsKtKt.countCompletedSteps(transaction);
                        }
                        int stepsAhead = StepUtilsKtKt.countPendingBeforeCurrent(transaction) + extraStep;
                        TransactionProgressView.Status progressStatus = TransactionProgressView.Status.PROGRESS;
                        // No current step gives "completed/total", or "total/total" when no
                        // current order exists, in CANCEL style. A terminal current step reads
                        // "You're done", and one ordered after the current order shows "n before
                        // you". The current step itself hides the labels and shows the button. On
                        // type-30 transactions the button gets the confirm label unless the step
                        // is the uploader's.
                        if (currentStep == null) {
                            progressText = new StringBuilder().append(currentOrder == Integer.MIN_VALUE ? totalSteps : completedSteps).append("/").append(totalSteps)
                                    .toString();
                            progressStatus = TransactionProgressView.Status.CANCEL;
                        } else if (currentStep.isTerminal()) {
                            progressText = ApplicationDelegate.getString2(R.string.Youre_done_);
                        } else if (currentStep.getOrderNumber() > currentOrder) {
                            progressText = ApplicationDelegate.getFormattedString(R.string.before_you, stepsAhead);
                        } else if (currentStep.getOrderNumber() == currentOrder && !currentStep.isTerminal()) {
                            holder.statusLayout.setVisibility(View.GONE);
                            if (holder.actionButton != null) {
                                // The button shows for the preparation step or while the
                                // transaction status is 10. It is tagged with the item for
                                // onClick.
                                holder.actionButton.setVisibility(extraStep != 0 || status == 10 ? View.VISIBLE : goneVisibility);
                                holder.actionButton.setTag(item);
                                if (transaction.getType() == 30 && !TransactionStepsKt.isUploaderStep(currentStep)) {
                                    holder.actionButton.setText(context.getString(R.string.Review_Confirm));
                                } else {
                                    holder.actionButton.setText(context.getString(R.string.Waiting_on_your_input));
                                }
                            }
                            progressText = null;
                        } else {
                            progressText = ApplicationDelegate.getString2(R.string.Youre_done_);
                        }
                        TransactionProgressView progressView = holder.transactionProgress;
                        int maxNum = totalSteps;
                        progressView.setMaxNum(maxNum);
                        // When no current order exists the ring fills completely; 4 steps with 1
                        // done and a current order draw 1 of 4.
                        holder.transactionProgress.setProgressNum(currentOrder != Integer.MIN_VALUE ? completedSteps : maxNum);
                        holder.transactionProgress.setStartAngle(-90.0F);
                        holder.transactionProgress.setStatus(progressStatus);
                    } else {
                        if (holder.transactionLayout != null) {
                            holder.transactionLayout.setVisibility(View.VISIBLE);
                        }
                        holder.transactionProgress.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        int iconRes = R.drawable.ic_trans_canceled;
                        progressText = "";
                        if (status == 30) {
                            statusText = ApplicationDelegate.getString2(R.string.Completed);
                            iconRes = R.drawable.ic_trans_completed;
                        } else if (status == 40) {
                            statusText = ApplicationDelegate.getString2(R.string.Canceled);
                        } else {
                            progressText = null;
                            statusText = null;
                        }
                        holder.statusIcon.setImageResource(iconRes);
                        if (holder.statusLayout != null) {
                            holder.statusLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (holder.transactionStatus != null) {
                        holder.transactionStatus.setVisibility(View.VISIBLE);
                        holder.transactionStatus.showPendingStatus();
                    }
                    progressText = null;
                    statusText = null;
                }
                if (statusText != null) {
                    if (holder.statusText != null) {
                        holder.statusText.setText(statusText);
                    }
                }
                if (progressText != null) {
                    if (holder.progressText != null) {
                        holder.progressText.setVisibility(View.VISIBLE);
                        holder.progressText.setText(progressText);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Binds a reply row by event type. All optional parts are hidden first, since the holder may
     * come from any reply. Event 102 dispatches on the flow base object type: 10 to
     * bindActivityTodo, 70 bindActivityFile, 20 bindTransactionItem, 60 bindActivitySignature, 50
     * bindActivityPage, 80 bindActivityMeet. 260 shows the reference when there is a target, 1206
     * and 1231 the title and subtitle, and 605 and 606 the quoted to-do.
     */
    private void bindReplyFeed(ViewHolder holder, DecoratedFeed item, Context context) {
        holder.headerLayout.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.GONE);
        holder.replyButton.setVisibility(View.GONE);
        holder.replyButton.setTag(item);
        if (holder.avatarView != null) {
            if (item.getFeed().isSystemFeed()) {
                holder.avatarView.setVisibility(View.GONE);
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
            }
        }
        if (holder.editIcon != null) {
            holder.editIcon.setVisibility(View.GONE);
        }
        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.GONE);
        }
        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.GONE);
            holder.tagLayout.setBackground(ApplicationDelegate.getDrawable2(R.drawable.reply_feed_page_container_bg));
        }
        if (holder.keyText != null) {
            holder.keyText.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (holder.extraLayout != null) {
            holder.extraLayout.setVisibility(View.GONE);
        }
        if (holder.positionPreview != null) {
            holder.positionPreview.setVisibility(View.GONE);
        }
        Feed2 feed = item.getFeed();
        int eventType = feed.getEventType();
        if (eventType == 102) {
            Activity2 activity = feed.getFlow();
            if (activity == null) {
                return;
            }
            int actionType = activity.getBaseObjectType();
            if (actionType == 10) {
                bindActivityTodo(holder, item, context);
            } else if (actionType == 70) {
                bindActivityFile(holder, item, context);
            } else if (actionType == 20) {
                bindTransactionItem(holder, item, context);
            } else if (actionType == 60) {
                bindActivitySignature(holder, item, context);
            } else if (actionType == 50) {
                bindActivityPage(holder, item, context);
            } else if (actionType == 80) {
                bindActivityMeet(holder, item, context);
            }
        } else if (eventType == 260) {
            if (feed.hasReferenceTarget()) {
                bindReferenceFeed(holder, item, context);
            }
        } else if (eventType == 1206) {
            bindEventFeed(holder, item);
        } else if (eventType == 1231) {
            bindWorkflowFeed(holder, item);
        } else if (eventType == 605 || eventType == 606) {
            bindCallFeed(holder, item);
        }
    }

    /**
     * Shows the page comment of a reply as a link preview.
     */
    private void bindPageContent(ViewHolder holder, DecoratedFeed item) {
        if (item == null)
            return;

        Feed2 feed = item.getFeed();

        Feed fd = feed.getPageComment();
        bindFeedItem(holder, item, fd);
    }

    /**
     * Binds a link preview; the delayed re-check in bindUrlPreview calls it again.
     */
    private void bindFileCard(ViewHolder holder, Feed fd, DecoratedFeed item) {
        bindUrlPreview(holder, fd, item);
    }

    /**
     * Info rows take lastRowType as text color when it is non-zero.
     */
    private void applyTextColor(DecoratedFeed item, ViewHolder holder) {

        if (item == null || holder == null) {
            return;
        }

        if (holder.nameText != null && lastRowType != 0) {
            holder.nameText.setTextColor(lastRowType);
        }
    }

    /**
     * The vCard could not be parsed, so the row becomes a file row (feed type 7) and the list
     * refreshes.
     */
    private void fallbackVcfToFile(DecoratedFeed item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.feedType = 7;

        notifyDataSetChanged();

    }

    /**
     * Does the same as fallbackVcfToFile; bindContactInfo calls it for a null card.
     */
    private void fallbackVcfAsNormalFile(DecoratedFeed item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.feedType = 7;

        notifyDataSetChanged();

    }

    /**
     * Binds item type 26 rows: "missed call at" with the local creation time. Callable rows start
     * a call on tap through INITIATE_AUDIO_CALL in onClick.
     */
    private void bindMissedCall(ViewHolder holder, DecoratedFeed item) {
        if (holder.tagText != null) {
            String time = DateTextFormatter.formatDateTimeLocal(item.getFeed().getCreatedTime());
            String title = ApplicationDelegate.getFormattedString(R.string.Miss_Call_AT_TIME, time);
            holder.tagText.setText(title);
        }
        if (holder.selectionView != null && isCallable(item)) {
            holder.selectionView.setOnClickListener(this);
        }
    }

    /**
     * Sets an event line with emphasised names. content holds the marker before the name to
     * emphasise. Its index is saved, then the marker is removed from content, from userList
     * (highlighted) and from boardName (dimmed). A time suffix is added and the text is ellipsized
     * to 3 lines within the screen width minus 62dp.
     */
    private void bindSpannableText(ViewHolder contentHolder, DecoratedFeed item, String content, String userList, String boardName) {

        TextView tv = contentHolder.nameText;
        if (tv == null) return;

        // An empty text binds nothing.
        if (content.isEmpty()) return;

        //joiner to display
        String joinSuffix = " - " + DateTextFormatter.formatDateTimeLocal(item.getFeed().getUpdatedTime());
        int availWidth = (int) (UIDeviceHelper.getScreenSize(context).width - UIDeviceHelper.dpToPx(context, 62.0F));
        int startIndex = content.indexOf("~!@#@!~");
        content = content.replace("~!@#@!~", "");
        userList = userList.replace("~!@#@!~", "");
        boardName = boardName.replace("~!@#@!~", "");
        String displayText = content + joinSuffix;
        // When the sentence starts with one of the names, TextEllipsizer gets the highlighted name
        // and the rest, meaning the remaining sentence plus time, separately. Otherwise it gets
        // the sentence and the time.
        if (!TextUtils.isEmpty(userList) && content.indexOf(userList) == 0 || (!TextUtils.isEmpty(boardName) && content.indexOf(boardName) == 0)) {
            joinSuffix = displayText.replaceFirst(Pattern.quote(userList), "");
            content = TextEllipsizer.ellipsize(tv, userList, joinSuffix, availWidth, 3);
        } else {
            content = TextEllipsizer.ellipsize(contentHolder.nameText, content, joinSuffix, availWidth, 3);
        }
        SpannableString spSss = new SpannableString(content);
        if (!TextUtils.isEmpty(userList)) {
            // highlight the user names
            ForegroundColorSpan ffc = new ForegroundColorSpan(highlightColor);

            // The span starts at the first occurrence at or after the saved marker index. If
            // ellipsizing shortened the name so it is no longer found, the start comes from the
            // full text and the span ends where the suffix starts. Example: "You deleted
            // <marker>Plan" saves 12, becomes "You deleted Plan" and dims 12..16.
            int start = content.indexOf(userList, startIndex);
            int end = start + userList.length();
            if (start < 0) {
                start = displayText.indexOf(userList, startIndex);
                end = content.indexOf(joinSuffix);
            }
            spSss.setSpan(ffc, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        if (!TextUtils.isEmpty(boardName)) {
            int start = content.indexOf(boardName, startIndex);
            int end = start + boardName.length();
            if (start < 0) {
                start = displayText.indexOf(boardName, startIndex);
                end = content.indexOf(joinSuffix);
            }
            ForegroundColorSpan fcc = new ForegroundColorSpan(MaterialColors.getColor(contentHolder.nameText, R.attr.colorOnDisabled));
            spSss.setSpan(fcc, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentHolder.nameText.setText(spSss);
        contentHolder.nameText.setMovementMethod(LinkMovementMethod.getInstance());
        // The tag lets onClick on tv_text_info resolve the row's item.
        contentHolder.nameText.setTag(item);
    }

    /**
     * Binds item type 32 rows. For code 805 the actor canceled the meeting and its topic is
     * dimmed; other codes bind nothing.
     */
    private void bindUserCanceledMessage(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();

        String userNames = getActorName(feed);
        String taskTitle = "";

        String eventText = "";

        int feedCode = item.getFeedCode();
        if (feedCode == 805) {
            taskTitle = "~!@#@!~" + feed.getMeetTopic();
            eventText = ApplicationDelegate.getFormattedString(R.string.user_canceled_action, userNames, taskTitle);
        }

        bindSpannableText(holder, item, eventText, "", taskTitle);
    }

    /**
     * Reports an email attachment tap with its index, when a listener and an item exist.
     */
    private void dispatchEmailResource(DecoratedFeed df, Integer id) {
        if (this.listener != null && df != null) {
            this.listener.onActionTriggered(ChatItemAction.EMAIL_RESOURCE, df, null, id);
        }
    }

    /**
     * Reports an email attachment share with its index, when a listener and an item exist.
     */
    private void dispatchEmailResourceShare(DecoratedFeed df, Integer id) {
        if (this.listener != null && df != null) {
            this.listener.onActionTriggered(ChatItemAction.EMAIL_RESOURCE_SHARE, df, null, id);
        }
    }

    /**
     * Opens the preview URL through UIDeviceHelper.openWebUrl. A malformed URL prints its stack
     * trace and nothing opens.
     */
    private static void openLinkUrl(UrlPreviewUtil.LinkPreview preview, View v) {
        try {
            UIDeviceHelper.openWebUrl(ApplicationDelegate.getContext(), new URL(preview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Item type 25 rows and reply rows with base object type 20: the file header, then the flow or
     * page comment preview.
     */
    private void bindTransactionItem(ViewHolder holder, DecoratedFeed item, Context context) {
        bindFlowBaseFile(holder, item, context);
        bindTransactionPage(holder, item);
    }

    /**
     * bindHeaderState with the thumbnail tag off.
     */
    private void bindDefaultHeaderState(ViewHolder holder, DecoratedFeed item) {
        bindHeaderState(holder, item, false);
    }

    /**
     * The share icon shows only when hasPageAttachment allows it and the first page has type 20.
     */
    private void updateActionVisibility(ViewHolder holder, Feed2 feed2) {
        if (holder.shareIcon != null && feed2 != null) {
            if (hasPageAttachment(feed2)) {
                BinderPage page = feed2.getFirstPage();
                if (page == null) {
                    holder.shareIcon.setVisibility(View.GONE);
                } else {
                    if (page.getPageType() == 20) {
                        holder.shareIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.shareIcon.setVisibility(View.GONE);
                    }

                }
            } else {
                holder.shareIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Item types whose view type does not depend on direction; getItemViewType gives them feedType
     * × 2.
     */
    private boolean isSpecialItemType(int type) {
        return type == 14 || type == 20 || type == 17 || type == 18 || type == 3 || type == 29 || type == 30 || type == 31 || type == 32
                || type == 33 || type == 12;
    }

    /**
     * Posts the preview work to the preview view's queue, so it runs after the current bind. A
     * page with no thumbnail path is drawn from its page drawable; otherwise the thumbnail path is
     * loaded. Both pass the comment's index, the page size, the x and y position and the rotation.
     */
    private void showPagePreview(ViewHolder holder, BinderPage binderPage, BinderPositionComment binderPositionComment) {
        if (binderPage == null || binderPage.isDeleted()) {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
            return;
        }

        String thumbS = binderPage.getThumbnailPath();

        if (TextUtils.isEmpty(thumbS)) {
            holder.positionPreview.post(() -> loadPreviewImage(binderPage, holder, binderPositionComment));
        } else {
            holder.positionPreview.post(() -> loadPreviewUrl(holder, thumbS, binderPositionComment, binderPage));
        }
    }

    private static void loadPreviewImage(BinderPage binderPage, ViewHolder holder, BinderPositionComment binderPositionComment) {
        Drawable pageDrawable = PageHelper.createPageDrawable(binderPage);
        holder.positionPreview.setPreviewBitmap(AndroidUtils.drawableToBitmap(pageDrawable), binderPositionComment.getPositionCommentIndex(),
                (int) binderPage.getWidth(), (int) binderPage.getHeight(), binderPositionComment.getX(), binderPositionComment.getY(), binderPage.getRotate());
    }

    private static void loadPreviewUrl(ViewHolder holder, String thumbS, BinderPositionComment binderPositionComment, BinderPage binderPage) {
        holder.positionPreview.setPreviewUrl(thumbS, binderPositionComment.getPositionCommentIndex(),
                (int) binderPage.getWidth(), (int) binderPage.getHeight(), binderPositionComment.getX(), binderPositionComment.getY(), binderPage.getRotate());
    }

    /**
     * Colors file and picture rows at creation: the due line white on the side's color, and the
     * info text in that color. A 0 color changes nothing.
     */
    private void applyBubbleColors(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        int color = 0;
        if (item.isRestricted()) {
            color = defaultColor;
        } else {
            color = incomingTitleColor;
        }
        if (color == 0) return;


        if (holder.dueText != null) {
            holder.dueText.setTextColor(context.getResources().getColor(R.color.white));
            holder.dueText.setBackgroundColor(color);
        }

        if (holder.infoText != null) {
            holder.infoText.setTextColor(color);
        }
    }
    private BitmapDrawable cachedDrawable;
    private BitmapDrawable fallbackDrawable;
    private BitmapDrawable overlayDrawable;

    /**
     * Sizes and fills the thumbnail of a picture or file row. The frame is at least page_min_width
     * wide, or, when the name sits in the bubble, the larger of that and the name width plus 40dp.
     */
    private void bindContentState(ViewHolder holder, DecoratedFeed feed, boolean tagVisible) {
        Feed2 t = feed.getFeed();
        Activity2 activity = t.getActivity();
        int minWidth = (int) context.getResources().getDimension(R.dimen.page_min_width);
        if (activity != null && activity.isNameInBubble()) {
            if (holder.pageContainer != null) {
                int rc = holder.nameAndTimeView.getRealWidth()
                        + UIDeviceHelper.dpToPx(context, 40.0F);
                if (rc <= minWidth) {
                    rc = minWidth;
                }
                holder.pageContainer.setMinimumWidth(rc);
            }
        } else {
            holder.pageContainer.setMinimumWidth(minWidth);
        }
        TextView layout = holder.pageCountView;
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        BinderPage currentPage = t.getPage();
        ImageView iv = holder.pageIconView;
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }

        File2 file = null;
        if (feed.getType() == 19) {
            file = t.getVoiceFile();
        } else {
            file = t.getFile();
        }
        // Without a page, the frame is 1.2 × the minimum width wide (a 100px minimum gives 120px)
        // and the minimum high. It holds the file-type icon from the voice file for item type 19,
        // else the file, else the resource's file.
        if (currentPage == null) {
            holder.pageContainer.setMinimumWidth((int) (minWidth * 1.2));
            holder.pageContainer.setMinimumHeight(minWidth);
            holder.pageThumbnail.setVisibility(View.VISIBLE);
            holder.pageThumbnail.setTag(R.id.glide_image_view_tag, "");
            View img = holder.pageThumbnail;
            if (img != null) {
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) img.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.pageThumbnail.setLayoutParams(lp);
            }

            Resource resource = t.getResource();
            if (file == null && resource != null) {
                file = resource.getFile();
            }
            if (file != null) {
                holder.pageThumbnail.setImageResource(CoreFileUtils.getFileIconResourceForSize(file, true));
            } else {
                holder.pageThumbnail.setImageResource(R.drawable.file_type_default_large);
            }
            return;
        }

        holder.pageContainer.setMinimumWidth(minWidth);
        holder.pageContainer.setMinimumHeight(minWidth);
        holder.pageThumbnail.setVisibility(View.VISIBLE);
        int pageCount = 0;
        if (file != null) {
            pageCount = file.getPageCount();
        }
        // More than one page shows the page count.
        if (layout != null && pageCount > 1) {
            layout.setVisibility(View.VISIBLE);
            layout.setText(
                    ApplicationDelegate.getFormattedString(
                            R.string._Pages,
                            pageCount));
        }
        Size size = currentPage.getSize();

        int originpageWidth = size.getWidth();
        int originpageHeight = size.getHeight();
        // The page size is fitted with computeChatPageFitScale, then capped at
        // chat_page_max_width_h while keeping the aspect ratio. Example: 2000×1000 at scale 0.2
        // gives 400×200; with a 300px cap the wider side becomes 300 and the height 1000 / 2000 ×
        // 300 = 150. A result of 0 on either side gives a square of the cap.
        float scaleValue =
                BitmapUtil.computeChatPageFitScale(originpageWidth, originpageHeight);
        int chatPageMaxWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.chat_page_max_width_h);
        int chatPageWidth = (int) (scaleValue * originpageWidth);
        int chatPageHeight = (int) (scaleValue * originpageHeight);

        if (chatPageWidth == 0 || chatPageHeight == 0) {
            chatPageWidth = chatPageMaxWidth;
            chatPageHeight = chatPageMaxWidth;
        } else if (chatPageWidth > chatPageMaxWidth
                || chatPageHeight > chatPageMaxWidth) {
            if (chatPageWidth > chatPageHeight) {
                chatPageWidth = chatPageMaxWidth;
                chatPageHeight = (int) ((float) originpageHeight / originpageWidth
                        * chatPageMaxWidth);
            } else {
                chatPageHeight = chatPageMaxWidth;
                chatPageWidth = (int) ((float) originpageWidth / originpageHeight
                        * chatPageMaxWidth);
            }
        }
        View image = holder.pageThumbnail;
        if (image != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) image.getLayoutParams();
            lp.width = chatPageWidth;
            lp.height = chatPageHeight;
            holder.pageThumbnail.setLayoutParams(lp);
        }
        bindPageThumbnail(holder, tagVisible, currentPage, chatPageWidth, chatPageHeight);
    }

    /**
     * 应用聊天富文本颜色
     */
    private void applyRichContentColor(DecoratedFeed feed, final ViewHolder holder) {
        // Rich text takes the side's title color; 0 is skipped.
        if (feed != null && holder != null) {
            int color = 0;
            if (feed.isRestricted()) {
                color = defaultColor;
            } else {
                color = incomingTitleColor;
            }
            if (color != 0) {
                holder.richContentView.setTextColor(color);
            }
        }
    }

    /**
     * 清空所有附件信息
     */
    private void hideAttachments(final ViewHolder holder) {
        // Empties the attachment container and hides the first attachment view when they exist.
        if (holder != null && holder.attachmentContainer != null) {
            holder.attachmentContainer.removeAllViews();
        }
        if (holder != null && holder.attachmentViews != null && holder.attachmentViews.length > 0) {
            holder.attachmentViews[0].setVisibility(View.GONE);
        }
    }

    /**
     * 批注/事务
     */
    private void bindCommentAndTransaction(final ViewHolder holder, DecoratedFeed feed,
                                           final Context context) {
        // Position comment and page preview, in that order.
        bindPageComment(holder, feed);
        bindTransactionPage(holder, feed);
    }

    /**
     * Shows "In context" with the AI assistant's board name, for a board comment carrying AI
     * custom data. It shows only on the first row of a sender group, and only when the chat helper
     * is visible.
     */
    private void bindInContextLabel(final ViewHolder holder, DecoratedFeed feed) {
        if (holder.inContextLabel == null || !chatHelper.isVisible()) {
            return;
        }
        holder.inContextLabel.setVisibility(View.GONE);
        holder.inContextLabel.setTag(feed);
        Feed boardComment = feed.getFeed().getBoardComment();
        if (boardComment != null) {

            AIAssistantJson.AICustomData aiData = AIAssistantJson.parseCustomData(boardComment);
            if (aiData != null) {
                String inContextLabel = ApplicationDelegate.getFormattedString(R.string.In_context_x,
                        aiData.getAiAssistant().getContextBoardName());
                holder.inContextLabel.setText(inContextLabel);
                holder.inContextLabel.setVisibility(shouldShowInContext(getItemIndex(feed)) ? View.VISIBLE
                        : View.GONE);
            }
        }
    }

    /**
     * Shows the read icon on restricted rows. Board members other than the current user are
     * collected. With read status off, or with fewer than two members left, the icon hides.
     */
    private void bindReadStatus(final ViewHolder holder, final DecoratedFeed feed) {
        if (holder.unreadIcon == null) {
            return;
        }
        Board board = feed.getFeed().getBoard();
        if (board == null) {
            return;
        }
        List<BoardUserGroup> userGroups = board.getUserGroups(true);
        for (Iterator<BoardUserGroup> ite = userGroups.iterator(); ite.hasNext();) {
            if (ite.next().isMyself()) {
                ite.remove();
            }
        }
        if (!shouldShowReadStatus() || userGroups.size() <= 1) {
            if (holder.unreadIcon != null) {
                holder.unreadIcon.setVisibility(View.GONE);
            }
            return;
        }
        if (feed.isRestricted()) {
            if (holder.unreadIcon != null) {
                holder.unreadIcon.setVisibility(View.VISIBLE);
                holder.unreadIcon.setImageResource(R.drawable.unread_status);
                holder.unreadIcon.setTag(feed);
                // The icon takes the branding filter when the read timestamp is after the message
                // time, and the theme variant color otherwise. Read at 10:05 for a message sent at
                // 10:00 gives the branding tint.
                long lastPageRead = 0L;
                if (attachmentBinder != null) {
                    lastPageRead = attachmentBinder.getReadTimestamp();
                }
                if (lastPageRead > feed.getFeed().getTimestamp()) {
                    holder.unreadIcon.setColorFilter(colorFilter);
                } else {
                    LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000,
                            ThemeColors.resolveColor(context,
                                    R.attr.colorOnSurfaceVariant, 0));
                    holder.unreadIcon.setColorFilter(colorFilter);
                }
            }
        }
    }

    /**
     * Sets the sender name and time. An email uses its sender name or address; a client in a
     * client channel its display name, or the current user's for their own. The AI header row
     * shows "AI Assistant", and any other row the formatted name.
     */
    private void bindSenderInfo(final ViewHolder holder, DecoratedFeed feed) {
        Feed2 t = feed.getFeed();
        boolean isAIMessage = t == ChatFeedAdapter.SPECIAL_HEADER_FEED;
        Board board = t.getBoard();
        BoardUserGroup bug = t.getCreator();
        long time = t.getCreatedTime();
        String name;
        if (feed.getType() == 9) {
            name = feed.getFeed().getEmailSenderName();
            if (TextUtils.isEmpty(name)) {
                name = feed.getFeed().getSenderEmail();
            }
        } else if (board != null && board.isClientChannel() && bug != null && bug.isClient()) {
            if (bug.isMyself()) {
                name = MepCoreManager.getInstance().getUserManager().getCurrentUser().getDisplayName();
            } else {
                name = bug.getDisplayName();
            }
        } else if (t == ChatFeedAdapter.SPECIAL_HEADER_FEED) {
            name = ApplicationDelegate.getString2(R.string.AI_Assistant);
        } else {
            name = ActivityTextFormatter.getFileName(t);
        }
        if (holder.nameAndTimeView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = holder.nameAndTimeView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.nameAndTimeView.setLayoutParams(lp);

        if (lastRowType != 0) {
            holder.nameAndTimeView.setTimeTextColor(lastRowType);
        }
        // Restricted rows, and rows that do not start a sender group, show only the time with an
        // empty name.
        if (feed.isRestricted() || !shouldShowSenderName(getItemIndex(feed))) {
            if (holder.senderBadgeView != null) {
                holder.senderBadgeView.setVisibility(View.GONE);
            }
            holder.nameAndTimeView.setVisibility(View.VISIBLE);
            holder.nameAndTimeView.setNameAndTime(
                    "",
                    DateTextFormatter.formatDateTimeLocal(time));
            return;
        }
        if (bubbleColor != 0) {
            holder.nameAndTimeView.setNameTextColor(bubbleColor);
        }
        holder.nameAndTimeView.setVisibility(View.VISIBLE);
        // The external badge shows for external senders who are not clients, outside AI assistant
        // boards.
        if (holder.senderBadgeView != null && bug != null && bug.isExternal() && !bug.isClient()
                && !board.isAiAssistantBoard()) {
            holder.senderBadgeView.setVisibility(View.VISIBLE);
        }
        // The AI header row shows the current time.
        if (isAIMessage) {
            time = System.currentTimeMillis();
        }
        final String timeAndLocation = " - " + DateTextFormatter.formatDateTimeLocal(time);
        holder.nameAndTimeView.setNameAndTime(name, timeAndLocation);
    }

    /**
     * Shows a referenced item's title and picks its color from dateColor, maxLines, actionColor or
     * dimColor by tagVisible and replyAll. With the tag shown, 0 falls back to the theme's
     * disabled color; without it, 0 falls back to highlightColor.
     */
    private void bindSenderName(final ViewHolder holder, BinderReference binderRef,
                                boolean tagVisible, boolean replyAll) {
        if (binderRef == null) {
            return;
        }

        int nameColor = 0;
        if (replyAll) {
            if (tagVisible) {
                nameColor = dateColor;
            } else {
                nameColor = maxLines;
            }

        } else {
            if (tagVisible) {
                nameColor = actionColor;
            } else {
                nameColor = dimColor;
            }
        }

        List<EntityBase> entities = binderRef.getEntities();
        if (entities != null && !entities.isEmpty()) {
            EntityBase entity = entities.get(0);
            if (entity != null) {
                String title = PageHelper.getPageTitle(entity);
                holder.attachmentContainer.setVisibility(View.VISIBLE);
                holder.referenceTitleView.setText(title);
            }
        }
        if (tagVisible) {
            holder.referenceTagView.setVisibility(View.VISIBLE);
            holder.referenceTitleView.setTextColor(nameColor != 0 ? nameColor
                    : ThemeColors.resolveViewColor(holder.referenceTitleView, R.attr.colorOnDisabled));
        } else {
            holder.referenceTagView.setVisibility(View.GONE);

            if (nameColor == 0) {
                holder.referenceTitleView.setTextColor(highlightColor);
            } else {
                holder.referenceTitleView.setTextColor(nameColor);
            }
        }
    }

    /**
     * Colors the audio timer with the side's title color; 0 is skipped.
     */
    private void applyBubbleStyle(DecoratedFeed feed, final AudioItemViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }
        int color = 0;
        if (feed.isRestricted()) {
            color = defaultColor;
        } else {
            color = incomingTitleColor;
        }
        if (color != 0) {
            holder.setTimerColor(color);
        }
    }

    /**
     * 绑定消息的页面回复
     */
    private void bindPageReply(ViewHolder holder, File2 file, BinderPage page, boolean tagVisible) {
        // A null page hides the container, thumbnail and uploader. A web link page without a
        // thumbnail wraps the web link icon. Otherwise computeReplyPageScale sets the size, with
        // the small maximum dimensions used when it yields 0. The container is at least
        // chat_reply_page_min_size in each direction, so a 40px-wide image with a 64px minimum
        // sits in a 64px-wide container.
        ImageView iv = holder.pageIconView;
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }
        View layout = holder.pageContainer;
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);

        }
        if (page == null) {
            if (holder.pageContainer != null) {
                holder.pageContainer.setVisibility(View.GONE);
            }
            holder.pageThumbnail.setVisibility(View.GONE);
            holder.pageThumbnail.setTag(R.id.glide_image_view_tag, "");
            if (holder.uploaderView != null) {
                holder.uploaderView.setVisibility(View.GONE);
            }
        } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
            ViewGroup.LayoutParams param = holder.pageContainer.getLayoutParams();
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.pageContainer.setLayoutParams(param);
            holder.pageThumbnail.setImageResource(R.drawable.weblink);
            holder.pageThumbnail.setTag(R.id.glide_image_view_tag, "");
        } else {
            holder.pageThumbnail.setVisibility(View.VISIBLE);
            Size size = page.getSize();

            int originpageWidth = size.getWidth();
            int originpageHeight = size.getHeight();
            float scaleValue =
                    BitmapUtil.computeReplyPageScale(originpageWidth, originpageHeight);
            int chatPageWidth = (int) (scaleValue * originpageWidth);
            int chatPageHeight = (int) (scaleValue * originpageHeight);
            if (chatPageWidth == 0 || chatPageHeight == 0) {
                chatPageWidth = context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_reply_page_max_width_s);
                chatPageHeight = context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_reply_page_max_height_s);
            }
            if (holder.pageContainer != null) {
                int chatReplyPageMinSize = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_min_size);
                ViewGroup.LayoutParams param = holder.pageContainer.getLayoutParams();
                param.width = chatPageWidth < chatReplyPageMinSize ? chatReplyPageMinSize : chatPageWidth;
                param.height = chatPageHeight < chatReplyPageMinSize ? chatReplyPageMinSize : chatPageHeight;
                holder.pageContainer.setLayoutParams(param);
            }
            bindPageThumbnail(holder, tagVisible, page, chatPageWidth, chatPageHeight);
        }
    }

    /**
     * 绑定发送者头像
     */
    private void bindAvatarIcon(final ViewHolder holder, DecoratedFeed feed) {
        if (holder.avatarView == null) {
            return;
        }
        // Restricted rows hide the avatar. Emails show a fixed email avatar, and clients in client
        // channels load their picture. AI boards and the AI header row use the assistant icon.
        // Others show the avatar URL with initials, loading a picture when there is no URL.
        if (feed.isRestricted()) {
            holder.avatarView.setVisibility(View.GONE);
            return;
        }

        holder.avatarView.setTag(feed);

        if (feed.getType() == 9) {
            holder.avatarView.setAvatarPictureResource(
                    R.drawable.chat_feed_email_avatar);
        } else {
            Feed2 t = feed.getFeed();
            BoardUserGroup bug = t.getCreator();
            if (bug != null) {
                Board board = t.getBoard();
                if (board != null && board.isClientChannel() && bug.isClient()) {
                    // The tag joins the feed's object id, feed id and the group's sequence id with
                    // slashes, e.g. "b1/f2/42"; it is set under glide_image_view_tag before
                    // loading.
                    String uni_id = String.format("%s/%s/%s",
                            feed.getFeed().getObjectId(),
                            feed.getFeed().getId(),
                            Long.valueOf(bug.getSequenceId()));
                    holder.avatarView.setTag(R.id.glide_image_view_tag, uni_id);
                    ImageLoader.loadAvatarPicture(feed, bug, holder.avatarView);
                } else if (board != null && board.isAiAssistantBoard() ||
                        feed.getFeed() == ChatFeedAdapter.SPECIAL_HEADER_FEED) {
                    holder.avatarView.setAvatarPictureResource(R.drawable.ic_ai_assistant);
                } else {
                    String avatarUrl = AvatarUtils.getAvatarUrl(bug);
                    holder.avatarView.setAvatar(avatarUrl, UserNames.getUserInitials(bug));
                    if (TextUtils.isEmpty(avatarUrl)) {
                        String uni_id = String.format("%s/%s/%s",
                                feed.getFeed().getObjectId(),
                                feed.getFeed().getId(),
                                Long.valueOf(bug.getSequenceId()));
                        holder.avatarView.setTag(R.id.glide_image_view_tag, uni_id);
                        ImageLoader.loadAvatarPicture(feed, bug, holder.avatarView);
                    }
                }
            } else {
                holder.avatarView.setAvatar("", UserNames.getMemberInitials(null));
            }
            if (bug != null) {
                // Suspended members get the badge only while MeetFeatureConfig reports branding
                // active. The avatar then shows only on the first row of a sender group.
                boolean showBadge = bug.isSuspended() && MeetFeatureConfig.isBrandingActive();
                holder.avatarView.setShowSuspendedBadge(showBadge);
            }
        }
        holder.avatarView.setVisibility(shouldShowAvatar(getItemIndex(feed)) ? View.VISIBLE : View.GONE);
    }

    /**
     * The uploader is the owner of the feed's page, or of the file's first page, else the owner of
     * the file's resource. "Uploaded by" shows when a name results, then the page preview binds.
     */
    private void bindHeaderState(final ViewHolder holder, DecoratedFeed feed, boolean tagVisible) {
        // 上传者信息
        Feed2 t = feed.getFeed();
        BinderPage currentPage = t.getPage();
        File2 file = t.getFile();
        if (currentPage == null && file != null) {
            currentPage = file.getFirstPage();
        }
        User uploader = null;
        if (currentPage != null) {
            uploader = currentPage.getOwner();
        }
        if (uploader == null && file != null) {
            Resource resource = file.getResource();
            if (resource != null) {
                uploader = resource.getOwner();
            }
        }

        if (holder.uploaderView != null) {
            String name = UserNames.getFallbackUserName(uploader);
            holder.uploaderView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.uploaderView.setText(ApplicationDelegate.getFormattedString(R.string.Uploaded_by_, name));
            }
        }

        bindPageReply(holder, file, currentPage, tagVisible);
    }

    /**
     * Fills the board info card: title, the board description or else the chat title, the member
     * count in lower case, and the invite button. The count and the button both hide when the chat
     * helper is selected. Otherwise the button follows canEditBoard when the invite-for-all flag
     * is on, else canInviteMembers.
     */
    private void bindFeedPin(final ViewHolder holder, final DecoratedFeed feed) {
        if (holder == null || feed == null) {
            Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder
                    + ", feed = " + feed);
            return;
        }
        Board board = feed.getFeed().getBoard();
        if (board == null) {
            if (holder.pinContainer != null) {
                holder.pinContainer.setVisibility(View.GONE);
            }
            return;
        }
        if (holder.pinContainer != null) {
            holder.pinContainer.setVisibility(View.VISIBLE);
        }
        if (holder.pinTitleView != null) {
            holder.pinTitleView.setText(BinderUtil.getConversationTitle(feed.getFeed()));
        }
        String description = feed.getFeed().getBoard().getDescription();
        if (holder.pinDescriptionView != null) {
            if (TextUtils.isEmpty(description)) {
                description = getChatTitle(feed);
            }
            holder.pinDescriptionView.setText(description);
        }
        if (holder.memberCountView != null) {
            String memberCountString = ApplicationDelegate.getQuantityString2(R.plurals.x_Members,
                    board.getMemberCount(),
                    board.getMemberCount()).toLowerCase();
            holder.memberCountView.setText(memberCountString);
            holder.memberCountView.setVisibility(chatHelper.isSelected() ? View.GONE : View.VISIBLE);
        }

        if (holder.inviteButton != null) {
            String text = ApplicationDelegate.getFormattedString(R.string.add_format,
                    context.getString(R.string.Invite).toUpperCase());
            holder.inviteButton.setText(text);
        }
        if (holder.inviteButton != null) {
            if (chatHelper.isSelected()) {
                holder.inviteButton.setVisibility(View.GONE);
            } else {
                if (FeatureFlags.getInstance().getBoolean(R.bool.enable_invite_members_for_all)) {
                    holder.inviteButton.setVisibility(BinderUtil.canEditBoard(board) ? View.VISIBLE : View.GONE);
                } else {
                    holder.inviteButton.setVisibility(board.canInviteMembers() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Shows the position preview container in place of the page container, tagged with the item.
     */
    private void bindPagePreview(final ViewHolder holder, BinderPage page,
                                 BinderPositionComment comment, DecoratedFeed feed) {
        ImageView iv = holder.pageIconView;
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }
        View layout = holder.pagePreviewContainer;
        layout.setVisibility(View.VISIBLE);
        holder.pageContainer.setVisibility(View.GONE);
        layout.setTag(feed);
        showPagePreview(holder, page, comment);
    }

    /**
     * 绑定 Title
     */
    private void bindTimestamp(final ViewHolder holder, DecoratedFeed feed) {
        // The AI header row hides the bubble and shows the AI header view instead.
        if (holder.talkContent == null) {
            return;
        }
        if (feed.getFeed() == ChatFeedAdapter.SPECIAL_HEADER_FEED) {
            holder.talkContent.setVisibility(View.GONE);
            View header = holder.aiHeaderView;
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            return;
        }
        holder.talkContent.setVisibility(View.VISIBLE);
        View header = holder.aiHeaderView;
        if (header != null) {
            header.setVisibility(View.GONE);
        }
        Feed2 t = feed.getFeed();
        Activity2 activity = t.getActivity();
        // With the name inside the bubble, the bubble is at least the name width plus 20dp.
        // Otherwise the minimum is reset to 0 for recycled holders.
        if (activity != null && activity.isNameInBubble()) {
            if (holder.nameAndTimeView != null) {
                int rc = holder.nameAndTimeView.getRealWidth()
                        + UIDeviceHelper.dpToPx(context, 20.0F);
                holder.talkContent.setMinimumWidth(rc);
            }
        } else {
            holder.talkContent.setMinimumWidth(0);
        }
        Feed rich = t.getBoardComment();
        if (rich != null) {
            BoardUserGroup actor = rich.getActor();
            String text;
            // Rich text wins over plain text. The AI marker is appended when the format is 30, or
            // when the board is an AI assistant board or the author is an AI bot and the feed does
            // not hide the tag. Because && binds tighter than ||, format 30 alone is enough.
            // Edited messages by authors who are not bots get the edit marker.
            if (!TextUtils.isEmpty(rich.getRichText())) {
                text = rich.getRichText();
            } else {
                text = rich.getText();
            }
            Board board = rich.getBoard();
            if (rich.getRichTextFormat() == 30
                    || (board.isAiAssistantBoard() || actor.isAiBot()) && !t.isAiTagHidden()) {
                bindAiThinking(holder, actor, text);
                text += "~!@#_AI_TAG_~!@#";
            }
            if (rich.isEdited() && !actor.isAiBot()) {
                text += "~!@#_EDIT_TAG_~!@#";
            }
            holder.talkContent.setText(text);
        } else {

            holder.talkContent.setText("");
        }
        holder.talkContent.setTag(feed);

        View a = holder.titleFooterView;
        if (a != null) {
            // Compact feeds hide the footer.
            a.setVisibility(t.isCompact() ? View.GONE : View.VISIBLE);
        }
        // A board comment may carry a link; its preview binds last.
        if (rich != null) {
            bindUrlPreview(holder, rich, feed);
        }
    }

    /**
     * Sets the title with line breaks removed; empty or null gives "".
     */
    private void bindTitleText(final ViewHolder holder, String key) {
        if (holder.keyTextView != null) {
            // 去掉换行
            if (!TextUtils.isEmpty(key)) {
                holder.keyTextView.setText(key.replace("\n", ""));
            } else {
                holder.keyTextView.setText("");
            }
        }
    }

    /**
     * Only logs the holder and the feed.
     */
    private void bindCallInfo(final ViewHolder holder, DecoratedFeed feed) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, feed);
    }

    /**
     * 绑定会议和内容
     */
    private void bindMeetingAndContent(final ViewHolder holder,
                                       DecoratedFeed feed,
                                       final Context context) {
        // Meet badge title, then the page comment preview.
        bindMeetingTag(holder, feed);
        bindPageContent(holder, feed);
    }

    /**
     * Filter modes for applyMode: NONE clears the filter and CHAT keeps only chat items.
     */
    public enum ChatMode {
        NONE, CHAT
    }
    /**
     * Set by selectEarliestItem.
     */
    private BoardUserGroup userGroup;
    /**
     * When set, the row whose feed id matches gets the highlight background in bindView.
     */
    private EntityBase selectedObject;

    /**
     * method: releaseResources
     * <p>
     * release cached resources
     * </p>
     */
    public void releaseResources() {
        // Recycles the held bitmaps and cancels every vCard task with interruption. It then drops
        // the task map, so later callbacks skip it, and drops the badge drawables, so
        // createBadgeSpan rebuilds them if rows bind again.
        if (quoteIcon != null) {
            quoteIcon.recycle();
            quoteIcon = null;
        }
        if (fileIcon != null) {
            fileIcon.recycle();
            fileIcon = null;
        }

        if (meetIcon != null) {
            meetIcon.recycle();
            meetIcon = null;
        }

        if (todoIcon != null) {
            todoIcon.recycle();
            todoIcon = null;
        }
        if (asyncTasks != null && !asyncTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> entry : asyncTasks.entrySet()) {
                AsyncTask task = entry.getValue();
                task.cancel(true);
            }
            asyncTasks = null;
        }

        audioDrawable = null;
        cachedDrawable2 = null;
        cachedDrawable4 = null;
        cachedDrawable3 = null;
        cachedDrawable6 = null;
        cachedDrawable5 = null;
        cachedDrawable8 = null;
        cachedDrawable7 = null;
        awaitingDrawable = null;
        cachedDrawable9 = null;
    }

    /**
     * Sets the base adapter's filter, which filterItem interprets.
     */
    public void applyMode(ChatMode mode) {
        switch (mode) {
            case CHAT:
                super.setFilter("chat");
                break;
            case NONE:
            default:
                super.setFilter("");
                break;
        }
    }

    /**
     * Picks, from the members of a board built for the chat's board id, the earliest-created
     * member who is not the current user, not removed and not pending. The first loop finds a
     * candidate, and the second replaces it with any earlier one. Candidates created at 300, 100
     * and 200 end with the one at 100.
     */
    public void selectEarliestItem() {

        Board board = new Board();
        board.setObjectId(chatHelper.getBoardId());
        List<BoardUserGroup> userGroups = board.getMembers();
        if (!userGroups.isEmpty()) {
            for (BoardUserGroup group : userGroups) {
                if (!group.isMyself()) {
                    if (!group.isRemoved() && !group.isPending()) {
                        this.userGroup = group;
                        break;
                    }
                }
            }
            for (BoardUserGroup group : userGroups) {
                if (!group.isMyself()) {
                    if (!group.isRemoved() && !group.isPending()) {
                        if (userGroup.getCreatedTime2() > group.getCreatedTime2()) {
                            userGroup = group;
                        }
                    }
                }

            }

        }
    }

    /**
     * Returns the item after the given one, found by identity; null for the last item or for one
     * not in the list.
     */
    public DecoratedFeed getNextItem(DecoratedFeed item) {
        for (int i = 0; i < getCount(); i++) {
            if (item == getItem(i)) {
                if (i == getCount() - 1)
                    return null;
                else
                    return getItem(i + 1);
            }
        }
        return null;
    }

    /**
     * "chat" keeps only chat items; any other filter keeps everything.
     */
    @Override public boolean filterItem(DecoratedFeed item, String filter) {
        if (filter.equals("chat")) {
            return item.isChat();
        } else {
            return true;
        }
    }

    /**
     * Binds a row. Every clickable view is tagged with the item first, so onClick and onLongClick
     * resolve it. The shared parts bind next, then the bind for the feed type, then the bubble
     * shape.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_key_2);
        GradientDrawable background = (GradientDrawable) view.getTag(R.id.tag_key_1);
        DecoratedFeed item = getItem(position);
        // getItem may return null, and then nothing binds.
        if (item == null) {
            return;
        }
        if (holder.editIcon != null) {
            holder.editIcon.setTag(item);
        }

        if (holder.cancelIcon != null) {
            holder.cancelIcon.setTag(item);
        }

        if (holder.headerLayout != null) {
            holder.headerLayout.setTag(item);
        }

        if (holder.playIcon != null) {
            holder.playIcon.setTag(item);
        }

        if (holder.nameLabel != null) {
            holder.nameLabel.setTag(item);
        }

        if (holder.replyLayout != null) {
            holder.replyLayout.setTag(item);
        }

        if (holder.keyText != null) {
            holder.keyText.setTag(item);
        }
        if (holder.talkContent != null) {
            holder.talkContent.setTag(item);
        }
        if (holder.contentLayout != null) {
            holder.contentLayout.setTag(item);
        }

        if (holder.checkIcon != null) {
            holder.checkIcon.setTag(item);
        }

        if (holder.dateText != null) {
            holder.dateText.setTag(item);
        }

        if (holder.downloadBar != null) {
            holder.downloadBar.setTag(item);
        }

        if (holder.statusContainer != null) {
            holder.statusContainer.setTag(item);
        }

        if (holder.selectionView != null) {
            holder.selectionView.setTag(item);
        }

        if (holder.replyContent != null) {
            holder.replyContent.setTag(item);
        }

        // The shared parts in order: date header, sender, bubble text, external marker, avatar,
        // read status, favorite marker.
        bindItemHeader(holder, position, item.getFeed());

        bindSenderInfo(holder, item);

        bindTimestamp(holder, item);

        updateExternalIndicator(holder, item);

        bindAvatarIcon(holder, item);

        bindReadStatus(holder, item);

        bindFlagIcon(holder, item);


        // isRadiusView marks the picture-like types whose inner image corners must follow the
        // bubble.
        boolean isRadiusView = false;
        // Feed types and their binds: 0 e-sign header, 1 picture, 3, 17, 18 and 20 info lines, 4
        // image, 5 file name, 6 web link, 7 and 11 files, 8 meeting, 9 email, 10 and 19 cards, 21
        // and 22 reply headers, 24 contact, 25 transaction, 26 missed call, 27 action card, 28
        // to-do update, and 29 to 35 event lines. Unknown types bind nothing further.
        switch (item.getFeedType()) {
            case 0:
                bindCardHeader(holder,item);
                bindReplyLayout(holder, item);
                break;
            case 1:
                bindPicture(holder,item);
                bindReactions(holder, item);
                break;
            case 2:
                bindDownloadItem(holder,item);
                break;
            case 3:
            case 17:
            case 18:
            case 20:
                bindTitleLine(holder,item,context);
                break;
            case 4:
                bindImageMessage(holder, item,context);
                isRadiusView = true;
                break;
            case 5:
                bindMessageText(holder,item,context);
                break;
            case 6:
                bindFeedBookmark(holder, item);
                isRadiusView = true;
                break;
            case 7:
            case 11:
                bindFileMessage(holder, item,context);
                isRadiusView = true;
                break;
            case 8:
                bindMeetingCard(holder, item,context);
                break;
            case 9:
                bindMessage(holder, item,context);
                isRadiusView = true;
                break;
            case 10:
                bindLockedItem(holder,item);
                break;
            case 12:
                bindSignature(holder,item);
                break;
            case 13:
                bindAnnotationItem(holder, item);
                break;
            case 15:
                bindPlainText(holder, item, context);
                break;
            case 16:
                bindTalkItem(holder, item);
                break;
            case 19:
                bindOfflineItem(holder, item);
                break;
            case 21:
            case 22:
                resetAndBindItem(holder,item,context);
                break;
            case 24:
                bindContactCard(holder,item,context);
                isRadiusView = true;
                break;
            case 25:
                bindTransactionItem(holder, item, context);
                break;
            case 26:
                bindMissedCall(holder, item);
                break;
            case 27:
                bindActionCard(holder, item, context);
                break;
            case 28:
                bindToDoUpdate(holder, item, context);
                break;
            case 29:
                bindGroupItem(holder, item, context);
                break;
            case 30:
                bindActionText(holder, item, context);
                break;
            case 31:
                bindTransactionStatus(holder, item, context);
                break;
            case 32:
                bindUserCanceledMessage(holder, item, context);
                break;
            case 33:
                bindWorkspaceDueDate(holder, item, context);
                break;
            case 34:
                bindStepEvent(holder, item, context);
                break;
            case 35:
                bindFileEvent(holder, item);
                break;
            default:
                break;
        }
        // update background for the bubble view
        float ovalRadius = context.getResources().getDimension(R.dimen.chat_bubble_radius);
        // Corner radii go in four pairs: top-left, top-right, bottom-right, bottom-left. Outgoing
        // rows: a middle row squares both right corners, a last row squares top-right, and a first
        // or single row squares bottom-right. Incoming rows: a middle row squares both left
        // corners, a last row squares top-left, and a first or single row squares bottom-left.
        float ovalBottom = 0;
        if (background != null) {
            float[] outerRadii;
            // Outgoing bubbles are always filled with fontSize.
            if (item.isOutgoing()) {
                background.setColor(this.fontSize);
                if(!isFirstInGroup(position) || isLastInGroup(position)) {
                    if((!isFirstInGroup(position)) && (!isLastInGroup(position))) {
                        outerRadii = new float[]{ovalRadius, ovalRadius, (float) 0, (float) 0, (float) 0, (float) 0, ovalRadius, ovalRadius};
                        ovalBottom = 0;
                    }else{
                        if((!isFirstInGroup(position)) && isLastInGroup(position)) {
                            outerRadii = new float[]{ovalRadius, ovalRadius, (float)0, (float)0, ovalRadius, ovalRadius, ovalRadius, ovalRadius};
                            ovalBottom = 0;
                        }else{
                            outerRadii = new float[]{ovalRadius, ovalRadius, ovalRadius, ovalRadius, (float)0, (float)0, ovalRadius, ovalRadius};
                            ovalBottom = ovalRadius;
                        }
                    }
                } else {
                    outerRadii = new float[]{ovalRadius, ovalRadius, ovalRadius, ovalRadius, (float) 0, (float) 0, ovalRadius, ovalRadius};
                    ovalBottom = ovalRadius;
                }
            } else {
                // Other bubbles are filled only when their color is non-zero.
                if (this.imageMaxHeight != 0) {
                    background.setColor(this.imageMaxHeight);
                }
                if(!isFirstInGroup(position) || isLastInGroup(position)) {
                    if((!isFirstInGroup(position)) && (!isLastInGroup(position))) {
                        outerRadii = new float[]{(float) 0, (float) 0, ovalRadius, ovalRadius, ovalRadius, ovalRadius, (float) 0, (float) 0};
                        ovalBottom = ovalRadius;
                        // ovalRadius and ovalBottom then carry the top-left and top-right radii
                        // for the inner image; incoming middle and last rows set the top-left to
                        // 0.
                        ovalRadius = 0;
                    }else{
                        if((!isFirstInGroup(position)) && isLastInGroup(position)) {
                            outerRadii = new float[]{(float) 0, (float)0, ovalRadius, ovalRadius, ovalRadius, ovalRadius, ovalRadius, ovalRadius};
                            ovalBottom = ovalRadius;
                            ovalRadius = 0;
                        }else{
                            outerRadii = new float[]{ovalRadius, ovalRadius, ovalRadius, ovalRadius, ovalRadius, ovalRadius, (float)0, (float)0};
                            ovalBottom = ovalRadius;
                        }
                    }
                }else {
                    outerRadii = new float[]{ovalRadius, ovalRadius, ovalRadius, ovalRadius, ovalRadius, ovalRadius, (float) 0, (float) 0};
                    ovalBottom = ovalRadius;
                }
            }
            background.setCornerRadii(outerRadii);

        } else {
            // Without a bubble drawable the inner image gets square corners.
            ovalRadius = 0;
            ovalBottom = 0;
        }

        // chat bubble view
        if (isRadiusView) {
            // The picture frame's top corners follow the bubble: [ovalRadius, ovalRadius,
            // ovalBottom, ovalBottom, 0, 0, 0, 0] rounds top-left and top-right. For an incoming
            // middle row with radius 16 these are 0 and 16. The cast assumes editIcon is a
            // RoundImageView.
            if ((holder.tagLayout != null) && (holder.tagLayout.getBackground() != null)) {
                ((GradientDrawable) holder.tagLayout.getBackground()).setCornerRadii(new float[]{ovalRadius, ovalRadius, ovalBottom, ovalBottom, (float) 0, (float) 0, (float) 0, (float) 0});
            }
            if(holder.editIcon!=null) {
                ((RoundImageView)holder.editIcon).setCornerRadius(ovalRadius, ovalBottom, 0,0);
            }
        }

        // Type 25 cards replace the info text background with the highlight color, its top corners
        // rounded the same way.
        if (item.getFeedType() == 25) {
            if (holder.infoText != null && holder.infoText.getBackground() != null) {
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setColor(highlightColor);
                drawable2.setCornerRadii(new float[]{ovalRadius, ovalRadius, ovalBottom, ovalBottom, (float) 0, (float) 0, (float) 0, (float) 0});

                holder.infoText.setBackground(drawable2);
            }
        }

        // The selected row gets the dark or light highlight. Other rows are made transparent, so a
        // recycled view drops an old highlight.
        if (selectedObject != null && (selectedObject instanceof Feed2) &&
                selectedObject.getId().equals(item.getFeed().getId())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    AndroidUtils.isDarkTheme(context)) {
                view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                        R.color.highlight_dark, null));
            } else {
                view.setBackgroundColor(context.getResources()
                        .getColor(R.color.highlight_light));
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Drops the host callbacks; the click paths then report nothing.
     */
    public void clearListener() {
        this.listener = null;
    }
    /**
     * Rebuilds continuationFlags by walking from the second-newest row back to the first. Each
     * created time is compared with the latest new-day time seen after it; a different day records
     * true and moves that time. Types 14 and 12 always record true. Entries go to the front, and a
     * final true for row 0 ends the walk, so each flag lands on the row after the one compared.
     */
    public void updateHeaderFlags() {
        continuationFlags.clear();
        if (getCount() > 0) {
            Feed2 feed = getItem(getCount()-1).getFeed();
            long lastTime = (feed!=null)?feed.getCreatedTime(): Long.MAX_VALUE;
            for (int i = getCount()-2; i >= 0; i--) {
                DecoratedFeed item = getItem(i);
                if(item!=null) {
                    Feed2 feed2 = item.getFeed();
                    if(feed2==null) {
                        continuationFlags.add(0, false);
                    } else if (item.getFeedType()==14) {
                        continuationFlags.add(0, true);
                    } else if (item.getFeedType()==12) {
                        continuationFlags.add(0, true);
                    } else {
                        long feedTime = feed2.getCreatedTime();
                        // Example: rows on days D1, D1, D2. Starting from D2, row 1 (D1) differs
                        // and records true; row 0 (D1) matches and records false. The list becomes
                        // [true, false, true], with headers above rows 0 and 2.
                        if (DateTextFormatter.isSameDay(lastTime, feedTime)) {
                            continuationFlags.add(0, false);
                        } else {
                            continuationFlags.add(0, true);
                            lastTime = feedTime;
                        }
                    }
                }
            }
            continuationFlags.add(0, true); //first item
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever rows shift.
        return position;
    }

    // two view types per feed type: the even one for outgoing or shared layouts, the odd one for incoming
    @Override
    public int getItemViewType(int position) {
        DecoratedFeed item = getItem(position);
        if (item == null) {
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        } else if (isSpecialItemType(item.getFeedType())) {
            // Example: feed type 7 gives view type 14 when outgoing and 15 otherwise. Special
            // types always give the even value, and type 26 gives 52 with a document and 53
            // without.
            return item.getFeedType() * 2;
        } else if (item.getFeedType() == 26) {
            return hasFileAttachment(item) ? item.getFeedType() * 2 :
                    item.getFeedType() * 2 + 1;
        } else {
            return item.getFeedType() * 2 + (item.isOutgoing() ? 0 : 1);
        }
    }

    @Override
    public int getViewTypeCount() {
        // View types run from 0 to 71, so feed types must stay at 35 or below (35 × 2 + 1 = 71).
        return 72;
    }
    public static final Pattern SCHEME_LINK_PATTERN =
            Pattern.compile(String.format("%s://\\S*", "belrazo"));

    /**
     * Inflates the row for the item and wires its listeners. Every view that reports gestures gets
     * this adapter as listener. Rich text views get their own listener, which reads the item from
     * the view's tag at event time.
     */
    @Override
    protected View createView(Context ctx, int position, ViewGroup parent, int type) {
        DecoratedFeed item = getItem(position);
        ViewHolder holder = new ViewHolder();
        View ret = null;
        GradientDrawable layerDrawable = null;
        // The layout follows getType(), while bindView and getItemViewType read getFeedType().
        // resetItemState and the vCard fallbacks change feedType, so getItemViewType later returns
        // a different view type.
        switch (item.getType()) {
            case 0: // Audio
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_audio_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_chat_audio_from, null);
                }
                // The audio play button reaches onClick as AUDIO.
                View playBtn = ret.findViewById(R.id.iv_play_btn);
                playBtn.setOnClickListener(this);
                holder.audioHolder = new AudioItemViewHolder(ret);
                applyBubbleStyle(item, holder.audioHolder);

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
                    // Only the "_from" chat layout has the upload indicator and the AI thinking
                    // view.
                    holder.uploadIndicator = ret.findViewById(R.id.tv_talk_content_progress);
                    holder.thinkingView = ret.findViewById(R.id.ic_talk_ai_chat_thinking);
                }
                holder.talkContent = ret.findViewById(R.id.tv_talk_content_flex);
                holder.talkContent.setMaxWidth(context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_message_max_width));
                holder.talkContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                // Rich text gestures: an action reports MXBUTTON; a long press reports
                // CONTAINER_LONG and consumes the press. A click reports FLOW_SHOW_KEYBOARD only
                // for items that need action outside social channels.
                RichTextClickListener listener = new RichTextClickListener() {
                    @Override
                    public void onViewAction(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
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

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (item == null) {
                            return;
                        }
                        Board originChannel = item.getFeed().getBoard();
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

                // These are the link preview views that bindUrlPreview fills.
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
            // Reply rows of types 2, 21 and 22 share one layout pair with a header image, title,
            // comment, audio and attachment area.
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
                holder.keyText = holder.keyTextView = ret.findViewById(R.id.tv_reply_title);
                holder.keyText.setOnClickListener(this);
                holder.keyText.setOnLongClickListener(this);
                holder.label = ret.findViewById(R.id.tv_re);

                // The comment's maximum width is the maximum message width minus 25dp.
                holder.richContent = ret.findViewById(R.id.tv_comment);
                holder.richContent.setMaxWidth(
                        context.getResources()
                                        .getDimensionPixelSize(R.dimen.chat_message_max_width)
                                - UIDeviceHelper.dpToPx(context, 25.0f));
                holder.richContent.setTextColor(
                        ThemeColors.getThemeColor(context, R.attr.colorOnSurface, 0));
                RichTextClickListener cListener = new RichTextClickListener() {
                    @Override
                    public void onViewAction(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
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
                    public void onViewClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (item == null) {
                            return;
                        }
                        Board originChannel = item.getFeed().getBoard();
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
                holder.audioHolder = new AudioItemViewHolder(ret);
                holder.tagLayout = ret.findViewById(R.id.pic_container);
                holder.positionPreview = ret.findViewById(R.id.iv_position_reply);
                holder.positionPreview.setOnClickListener(this);
                holder.positionPreview.setOnLongClickListener(this);
                // bindAttachments runs here at creation, for the item the view is made for.
                bindFlowAttachment(item, holder);

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                break;
            // Event-line types share the info layout.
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
                // Info rows use one text view under three names: nameLabel, nameText and
                // messageText.
                holder.nameLabel = holder.nameText = holder.messageText = ret.findViewById(R.id.tv_text_info);
                holder.senderTime = ret.findViewById(R.id.tv_timer_stamp);
                holder.nameLabel.setOnClickListener(this);
                applyTextColor(item, holder);
                break;
            // Image and file rows share the picture layout pair.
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
                if (holder.playIcon != null) {
                    holder.playIcon.setOnClickListener(this);
                }
                holder.infoText = ret.findViewById(R.id.tv_title);
                holder.pageCountText = ret.findViewById(R.id.tv_page_count);
                // The page count is drawn at 60% opacity.
                holder.pageCountText.setAlpha(0.6f);
                holder.tagLayout = ret.findViewById(R.id.l_pic_container);
                // the picture's frame and the picture, which bindContentState sizes and fills
                holder.pageContainer = holder.tagLayout;
                holder.pageThumbnail = holder.editIcon;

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
                // The web link preview binds at creation from the item's board comment.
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
            // Meeting layout; its views are assigned under two sets of names.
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
                // the meeting card (bindMeetingCard) reads the same views under these names
                holder.messageText = holder.nameLabel;
                holder.titleText = holder.infoText;
                holder.startedText = holder.urlText;
                holder.joinButton = holder.actionButton;
                holder.repeatText = holder.amountText;
                holder.dateTimeText = holder.attachmentText;
                holder.infoContainer = holder.positionLayout;
                holder.joinContainer = holder.videoLayout;
                holder.recordingButton = holder.annotationLayout;
                holder.scheduleContainer = holder.bottomLayout;
                holder.recordingLabel = holder.countText;
                holder.deletedBadge = holder.quoteText;

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                    layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                }
                // The recording title takes the highlight color and the recording icon the
                // branding filter.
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

                // One divider above the email's attachments.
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
            // Card layout shared by the to-do, e-sign and action cards.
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
                // The card button's background is the highlight color.
                holder.quoteTitle.setBackgroundColor(highlightColor);
                holder.highlightView = ret.findViewById(R.id.layout_process);
                holder.spacerView = ret.findViewById(R.id.layout_bottom_info);
                holder.transactionProgress = ret.findViewById(R.id.transaction_progress);
                holder.headerText = ret.findViewById(R.id.tv_info_1);
                holder.senderName = ret.findViewById(R.id.tv_info_2);
                holder.extraIcon = ret.findViewById(R.id.iv_progress);
                // the to-do and e-sign cards (bindLockedItem, bindOfflineItem) read the status icon
                // as signIcon and the attachment row as bubbleLayout
                holder.signIcon = holder.extraIcon;
                holder.bubbleLayout = ret.findViewById(R.id.layout_attachment);
                holder.fileNameText = ret.findViewById(R.id.tv_attachment);
                holder.subtitleText = ret.findViewById(R.id.tv_attachment_count);
                holder.picSrc = ret.findViewById(R.id.iv_attachment);
                holder.attachmentSpace = ret.findViewById(R.id.attachment_space);
                // the action card (type 27, bindActionCard) reads the same views under these names
                holder.actionIcon = holder.pictureView;
                holder.titleText = holder.infoText;
                holder.dueDateText = holder.dueText;
                holder.attachmentRow = holder.bubbleLayout;
                holder.documentContainer = holder.picSrc;
                holder.documentName = holder.fileNameText;
                holder.documentCount = holder.subtitleText;
                // In a dark theme on Android 10 and above, the type icon loses its background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && AndroidUtils.isDarkTheme(context)) {
                    holder.pictureView.setBackground(null);
                }

                initRowLayout(holder, ret);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                }
                // The card subtitle is limited to 3 lines, ellipsized at the end, and to the
                // transaction card width minus 25dp.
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
                    public void onViewAction(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.replyContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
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
                    public void onViewClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.replyContent.getTag();
                        if (item == null) {
                            return;
                        }
                        Board originChannel = item.getFeed().getBoard();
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
                // Type 26 uses the plain missed-call layout without a document and the missed-meet
                // layout with one.
                if (!hasFileAttachment(item)) {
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
                    public void onViewAction(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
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
                    public void onViewClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.richContent.getTag();
                        if (item == null) {
                            return;
                        }
                        Board originChannel = item.getFeed().getBoard();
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
                // The position comment binds at creation for this item.
                bindPositionComment(holder, item);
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
                holder.replyLayout = ret.findViewById(R.id.layout_info_container);
                if (holder.replyLayout != null) {
                    holder.replyLayout.setOnClickListener(this);
                    holder.replyLayout.setOnLongClickListener(this);
                }
                initRowLayout(holder, ret);
                break;
            // Transaction layout with a bubble, card area, progress ring and status view.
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
                    public void onViewAction(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (ChatListViewAdapter.this.listener != null && item != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.MXBUTTON, item, view, 0);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        if (ChatListViewAdapter.this.listener != null) {
                            ChatListViewAdapter.this.listener.onActionTriggered(
                                    ChatItemAction.CONTAINER_LONG,
                                    item,
                                    holder.talkContent,
                                    null);
                        }
                        return true;
                    }

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed item = (DecoratedFeed) holder.talkContent.getTag();
                        if (item != null) {
                            boolean needAction = item.needsAction();
                            if (!needAction) {
                                return;
                            }
                        }
                        // A click on the transaction bubble reports FLOW.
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
            case 24:
                if (item.isRestricted()) {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_vcf_to, null);
                } else {
                    ret = View.inflate(
                            parent.getContext(), R.layout.row_chat_vcf_from, null);
                }
                holder.avatarView = ret.findViewById(R.id.vcf_avatar);
                // the card's name: bindContactCard/bindContactInfo write it as urlTitle
                holder.urlTitle = holder.vcfNameText = ret.findViewById(R.id.vcf_name);
                holder.replyNameText = ret.findViewById(R.id.tv_save);
                // The save label takes the highlight color; its tap reaches onClick as
                // SAVE_CONTACT.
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
            case 16:
                if (item.isRestricted()) {
                    ret = View.inflate(parent.getContext(), R.layout.row_uc_call_to, null);
                } else {
                    ret = View.inflate(parent.getContext(), R.layout.row_uc_call_from, null);
                }
                holder.nameLabel = ret.findViewById(R.id.tv_text_info);
                initRowLayout(holder, ret);
                // The call row reads replyLayout as set by initRowLayout.
                layerDrawable = (GradientDrawable) holder.replyLayout.getBackground();
                break;
            case 12:
                // Start of the conversation: topic, description, add-members and member count. The
                // add-members tap reaches onClick as BEGINNING_ADD_MEMBERS.
                ret = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);
                holder.commentText = ret.findViewById(R.id.tv_binder_topic);
                holder.titleText = ret.findViewById(R.id.tv_description);
                holder.dateText = ret.findViewById(R.id.tv_add_members);
                holder.statusText = ret.findViewById(R.id.tv_member_count);
                holder.dateText.setOnClickListener(this);

                holder.divider = ret.findViewById(R.id.separator);
                holder.footerLayout = ret.findViewById(R.id.rootView);

                break;
            case 14:
                // The unread line has no views to bind.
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
                // Unknown types get an empty view.
                ret = new View(context);
                break;
        }
        // tag_key_1 holds the bubble background, which may be null, and tag_key_2 the holder;
        // bindView reads both. The view is then registered with ImageRecycler.
        ret.setTag(R.id.tag_key_1, layerDrawable);
        ret.setTag(R.id.tag_key_2, holder);
        ret.setOnTouchListener((v, event) -> ignoreTouch(v, event));
        ImageRecycler.addRecyclableView(this, ret);
        return ret;
    }

    /**
     * Actions reported through onActionTriggered. onClick picks most of them from the tapped view
     * id and the row's view type.
     */
    public enum ChatItemAction {
        AUDIO, AVATAR, AVATAR_LONG, VIDEO,
        PAGE, EDIT_PAGE, EMAIL_RESOURCE, EMAIL_RESOURCE_SHARE,
        TODO, TODO_ACTIVITIES, NOTE, CONTAINER_LONG,
        BEGINNING_EDIT, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING, JOIN_MEET, CANCEL_UPLOADING, MXBUTTON, SIGN,
        FLOW, FLOW_SHOW_KEYBOARD, ESIGN_ATTACHMENT,
        TRANSACTION_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SAVE_CONTACT,
        SHOW_CONTACT_DETAILS,
        INITIATE_AUDIO_CALL,
        WORKFLOW_STEP
    }

    @Override
    public void notifyDataSetChanged() {
        // Pending link-preview re-checks are dropped first, so none runs against rows the refresh
        // rebinds.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        super.notifyDataSetChanged();

        // After the refresh, non-zero maxLines and actionMode replace the outgoing and incoming
        // bubble fills for later binds.
        if (maxLines != 0) {
            fontSize = maxLines;
        }

        if (actionMode != 0) {
            imageMaxHeight = actionMode;
        }
    }

    /**
     * Refreshes read markers when a member enters the board. Nothing happens while read status is
     * hidden. A member whose id matches attachmentBinder triggers selectEarliestItem and a
     * refresh.
     */
    public void onUserEnterBinder(BinderService.ItemState state) {

        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", state.item.getEmail());

        if (!shouldShowReadStatus()) {
            return;
        }

        if (attachmentBinder != null && attachmentBinder.getId().equals(state.item.getId())) {
            selectEarliestItem();
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the host callbacks; replaces any earlier listener.
     */
    public void setListener(ChatItemListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the chat presenter entity.
     */
    public void setChatUser(EntityBase chatPresenter) {
        this.chatPresenter = chatPresenter;
    }

    /**
     * Maps a tap to an action. Only views tagged with a DecoratedFeed count. A cancel-upload tap
     * is reported even for an invalid item; every other tap needs a valid one.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (!(v.getTag() instanceof DecoratedFeed)) {
            return;
        }
        final DecoratedFeed df = (DecoratedFeed) v.getTag();
        if (viewId == R.id.iv_cancel) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.CANCEL_UPLOADING, df, v, v.getTag());
            }
            return;
        }

        if (df == null || !df.isValid()) {
            return;
        }
        final Feed2 vo = df.getFeed();
        ChatItemAction action = null;

        if (viewId == R.id.iv_play_btn) {
            action = ChatItemAction.AUDIO;
        } else if (viewId == R.id.iv_pic_src || viewId == R.id.iv_video_src) {
            // Picture taps open the page, or the signing screen for view type 19. Feed type 250 is
            // not clickable.
            if (vo.getFeedType() == 250) return;
            action = (df.getViewType() == 19) ? ChatItemAction.SIGN : ChatItemAction.PAGE;
        } else if (viewId == R.id.layout_info_container || viewId == R.id.tv_comment) {
            if (df.isSelectionMode()) {
                return;
            }
            if (vo.getFeedType() == 250) return;
            if (vo.isTodoFeed()) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
                return;
            }
            if (df.getViewType() == 6) {
                action = ChatItemAction.PAGE;
            } else if (df.getViewType() == 24) {
                action = ChatItemAction.SHOW_CONTACT_DETAILS;
            } else if ((df.getViewType() == 25) || (df.getViewType() == 13)
                    || (df.getViewType() == 2) || (df.getViewType() == 21)
                    || (df.getViewType() == 27)) {
                action = ChatItemAction.FLOW;
            } else if (df.getViewType() == 19) {
                action = ChatItemAction.SIGN;
            } else if (df.getViewType() == 8) {
                if (vo.isMeetDeleted()) {
                    return;
                }
                action = ChatItemAction.FLOW;
            } else if (df.getViewType() == 0 || df.getViewType() == 1){
                if (BinderUtil.isSocialChannel(vo.getBoard())) {
                    return;
                }
                action = ChatItemAction.FLOW_SHOW_KEYBOARD;
            } else {
                action = ChatItemAction.PAGE;
            }

        } else if (viewId == R.id.avatar) {
            action = ChatItemAction.AVATAR;
        } else if (viewId == R.id.tv_add_members) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;

        } else if (viewId == R.id.tv_file_name) {
            if (vo.getFeedType() == 250) return;
            if (df.getViewType() == 19) {
                action = ChatItemAction.SIGN;
            } else if (df.getViewType() == 6) {
                action = ChatItemAction.PAGE;
            } else {
                action = ChatItemAction.PAGE;
            }
        } else if (viewId == R.id.btn_action) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.JOIN_MEET, df, v, v.getTag());
            }
            return;
        } else if (viewId == R.id.btn_play_layout) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.PLAY_MEET_RECORDING, df, v, v.getTag());
            }
            return;
        } else if (viewId == R.id.iv_video_play_btn) {
            // The video button plays inline when the tagged page allows it and then hides itself;
            // otherwise it reports VIDEO.
            BinderPage selectedPage = (BinderPage) v.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_key_2);
            // play in place and hide the play button
            if (null != selectedPage && selectedPage.canPlayInline()) {
                PageHelper.showPageImage(selectedPage, imageView);
                v.setVisibility(View.GONE);
                return;
            } else {
                action = ChatItemAction.VIDEO;
            }
        } else if (viewId == R.id.tv_reply_title || viewId == R.id.tv_annotation_title) {
            if (vo.isTodoFeed()) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        } else if (viewId == R.id.iv_position_base || viewId == R.id.iv_position_reply) {
            if (vo.isTodoFeed()) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        }else if (viewId == R.id.layout_flow_attachment) {
            // Attachment taps report the to-do, e-sign or transaction attachment for feeds 606,
            // 1206 and 1231, unless the reference is deleted.
            if (vo.getFeedType() == 606) {
                if (!vo.getTodoReference().isDeleted()) {
                    action = ChatItemAction.TODO_ATTACHMENT;
                }
            } else if (vo.getFeedType() == 1206) {
                if (!vo.getSignatureReference().isDeleted()) {
                    action = ChatItemAction.ESIGN_ATTACHMENT;
                }
            } else if (vo.getFeedType() == 1231){
                if (!vo.getTransactionReference().isDeleted()) {
                    action = ChatItemAction.TRANSACTION_ATTACHMENT;
                }
            }
        } else if (viewId == R.id.tv_text_info) {
            if (vo.getFeedType() == 250 ||
                    vo.getFeedType() == 1201 ||
                    vo.getFeedType() == 603 ||
                    vo.getFeedType() == 1221 ||
                    vo.getFeedType() == 805 ||
                    (vo.getFeedType() == 1331 && TextUtils.equals(vo.getWorkflowUpdateAction(), "DELETE_STEP"))) {// text of these feeds is not clickable
                return;
            }

            if (df.getViewType() == 30) {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
                return;
            }
            switch (df.getViewType()) {
                case 29:
                    action = ChatItemAction.SIGN;
                    break;
                case 31:
                case 32:
                    action = ChatItemAction.FLOW;
                    break;
                case 34:
                    action = ChatItemAction.WORKFLOW_STEP;
                    break;
                case 35:
                    action = vo.getFeedType() == 270 ? ChatItemAction.FLOW
                            : ChatItemAction.PAGE;
                    break;
                default:
                    break;
            }
        } else if (viewId == R.id.iv_reply_base_object_pic_src) {
            action = ChatItemAction.FLOW_BASE_OBJECT_PAGE;
        } else if (viewId == R.id.iv_read_status) {
            // The read-status icon opens the read receipts screen with a copy of the feed, wrapped
            // as a parcel under "BinderFeedVO"; no action is reported.
            DecoratedFeed decoratedFeed = (DecoratedFeed) v.getTag();
            BinderFeedVO vo1 = new BinderFeedVO();
            vo1.copyFrom(decoratedFeed.getFeed());
            Bundle args = new Bundle();
            args.putParcelable("BinderFeedVO", ParcelUtils.wrap(vo1));
            UIDeviceHelper.startFragment(getContext(), Navigator.getTransitionOptions(8), ReadReceiptsFragment.class.getName(), args);
        } else if (viewId == R.id.tv_save) {
            action = ChatItemAction.SAVE_CONTACT;
        }else if (viewId == R.id.layout_missed_call) {
            action = ChatItemAction.INITIATE_AUDIO_CALL;
        }else if (viewId == R.id.btn_review){
            if (!vo.isTodoFeed()) {
                action = ChatItemAction.FLOW;
            } else {
                final Task2 task = vo.getTodo();
                if (listener != null && task != null) {
                    listener.onActionTriggered(ChatItemAction.TODO, df, v, task);
                }
            }
        }

        // Branches that only chose an action report it here, with null tag data.
        if (listener != null && action != null) {
            listener.onActionTriggered(action, df, v, null);
        }
    }

    /**
     * An avatar long press reports AVATAR_LONG, and bubble-like views report CONTAINER_LONG. The
     * method always returns true, which consumes the press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        final DecoratedFeed df = (DecoratedFeed) v.getTag();
        if (id == R.id.avatar) {
            // Avatar
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.AVATAR_LONG, df, v, null);
            }

        } else if (id == R.id.layout_info_container || id == R.id.tv_talk_content_flex
                || id == R.id.tv_reply_title
                || id == R.id.iv_reply_base_object_pic_src
                || id == R.id.iv_position_base
                || id == R.id.iv_pic_src
                || id == R.id.layout_flow_attachment
                || id == R.id.iv_position_reply
                || id == R.id.tv_comment
                || id == R.id.row_talk_url_layout) {
            if (listener != null) {
                listener.onActionTriggered(ChatItemAction.CONTAINER_LONG, df, v, null);
            }
        }
        return true;
    }

    /**
     * One holder type for every layout. createView fills only the fields its layout has, so the
     * rest stay null and the bind methods check them. Several fields name the same view, such as
     * messageText and nameLabel on info rows, titleText and infoText on cards, and signIcon and
     * extraIcon.
     */
    public static class ViewHolder {
        public ViewGroup fileContainer;
        public ImageView todoIcon;
        public TextView fileNameView;
        public TextView todoTitleView;
        public TextView fileSizeView;
        public TextView todoDueDateView;
        public TextView pageCountView;
        public TextView todoAssigneeView;
        public TextView uploadStatusView;
        public ImageView todoStatusIcon;
        public View dividerView;
        public MsgReactionView reactionView;
        public MaterialButton actionButton;
        public ConstraintLayout missedCallLayout;
        public ImageView meetIcon;
        public ConstraintLayout contactLayout;
        public ImageView recordingIcon;
        public ConstraintLayout flowAttachmentLayout;
        public ViewGroup playRecordingLayout;
        private AppCompatTextView missedCallTitleView;
        public TextView meetTopicView;
        private AppCompatTextView missedCallTimeView;
        public TextView meetTimeView;
        private AppCompatTextView contactNameView;
        public TextView meetStatusView;
        private ImageView missedCallIcon;
        public FlexibleRichTextView replyContentView;
        private ImageView contactAvatarView;
        public ImageView replyBaseImageView;
        private ImageView contactIcon;
        public TextView replyTitleView;
        private ProgressBar contactProgressBar;
        public TextView annotationTitleView;
        public View replyContainer;
        public ImageView positionBaseView;
        public LinearLayout positionLayout;
        public ViewGroup urlPreviewLayout;
        public ViewGroup urlInfoLayout;
        public AudioItemViewHolder audioHolder;
        public TextView urlTitleView;
        public TextView urlDescriptionView;
        public ViewGroup beginningLayout;
        public ProgressBar progressBar;
        public ViewGroup infoContainer;
        public ProgressBar uploadProgressBar;
        public ViewGroup talkContentLayout;
        public FlexibleRichTextView talkContentView;
        public PositionCommentPreview positionCommentPreview;
        public CircularProgressIndicator sendingIndicator;
        public TextView saveContactView;
        public AppCompatImageView cancelUploadView;
        public ImageView readStatusView;
        public TextView nameView;
        public Space bottomSpace;
        public TextView timeView;
        public NameAndTimeTextView nameAndTimeView;
        public TextView dateView;
        public AppCompatTextView editedLabelView;
        public ImageView playButton;
        public MXAvatarImageView replyAvatarView;
        public TextView durationView;
        public TextView addMembersView;
        public FlexibleRichTextView commentView;
        public TextView beginningTitleView;
        public TextView textInfoView;
        public CircularProgressIndicator downloadIndicator;
        public TextView subtitleView;
        public ImageView positionReplyView;
        public ImageView picSourceView;
        public View[] pendingViews;
        public TextView descriptionView;
        public View flowAttachmentView;
        public ViewGroup videoContainer;
        public TextView flowAttachmentTitleView;
        public TextView videoDurationView;
        public TextView flowAttachmentSubtitleView;
        public ImageView videoSourceView;
        public View reviewView;
        public ImageView videoPlayButton;
        public View transactionLayout;
        public ImageView fileIconView;
        public TransactionProgressView transactionProgressView;
        public ViewGroup avatarContainer;
        public TextView transactionTitleView;
        public MXAvatarImageView avatarView;
        public TextView transactionSubtitleView;
        public TextView senderNameView;
        public TextView transactionStatusTextView;
        public TextView sendTimeView;
        public LinearLayout transactionStepsLayout;
        public ImageView pinIcon;
        public ImageView transactionIcon;
        public ImageView mentionIcon;
        public TransactionStatusView2 transactionStatusView;
        // Views the row layouts bind under these names (initRowLayout and the row builders).
        public ImageView actionIcon;
        public View actionView;
        public View aiHeaderView;
        public TextView amountText;
        public ViewGroup annotationLayout;
        public TextView annotationTitle;
        public View assigneeView;
        public ViewGroup attachmentContainer;
        public ViewGroup attachmentLayout;
        public View attachmentRow;
        public View attachmentSpace;
        public TextView attachmentText;
        public View[] attachmentViews;
        public ViewGroup bottomLayout;
        public View bubbleLayout;
        public View cancelIcon;
        public View checkIcon;
        public TextView commentText;
        public ViewGroup contentLayout;
        public TextView countText;
        public TextView createdText;
        public TextView dateText;
        public TextView dateTimeText;
        public View deletedBadge;
        public View descText;
        public View divider;
        public View[] divider2;
        public View documentContainer;
        public TextView documentCount;
        public TextView documentName;
        public ProgressBar downloadBar;
        public View downloadIcon;
        public TextView dueDateText;
        public TextView dueText;
        public ImageView editIcon;
        public ImageView extraIcon;
        public View extraLayout;
        public ImageView fileIcon;
        public View fileIndicator;
        public TextView fileNameText;
        public ViewGroup flowContainer;
        public ImageView flowIcon;
        public ViewGroup footerLayout;
        public View headerLayout;
        public TextView headerText;
        public ViewGroup highlightView;
        public TextView inContextLabel;
        public ImageView infoIcon;
        public ViewGroup infoLayout;
        public TextView infoText;
        public TextView inviteButton;
        public TextView joinButton;
        public View joinContainer;
        public TextView keyText;
        public TextView keyTextView;
        public TextView label;
        public View loadingBar;
        public View meetActionContainer;
        public ViewGroup meetContainer;
        public TextView memberCountView;
        public TextView messageText;
        public TextView missedCallText;
        public TextView moreText;
        public NameAndTimeTextView nameAndTime;
        public TextView nameLabel;
        public TextView nameText;
        public View pageContainer;
        public TextView pageCountText;
        public ImageView pageIconView;
        public View pagePreviewContainer;
        public ImageView pageThumbnail;
        public ImageView picSrc;
        public ImageView pictureView;
        public View pinContainer;
        public TextView pinDescriptionView;
        public TextView pinTitleView;
        public ImageView playIcon;
        public ImageView positionBaseIcon;
        public PositionCommentPreview positionPreview;
        public ImageView positionReplyIcon;
        public TextView progressLabel;
        public TextView progressText;
        public View progressView;
        public TextView quoteText;
        public TextView quoteTitle;
        public View[] reactionViews;
        public View readStatusIcon;
        public View recordingButton;
        public TextView recordingLabel;
        public View referenceTagView;
        public TextView referenceTitleView;
        public View reminderView;
        public TextView repeatText;
        public ImageView replyBaseIcon;
        public View replyButton;
        public TextView replyCommentText;
        public FlexibleRichTextView replyContent;
        public TextView replyDateText;
        public ViewGroup replyLayout;
        public TextView replyNameText;
        public TextView replyTitleText;
        public FlexibleRichTextView richContent;
        public TextView richContentView;
        public View scheduleContainer;
        public ViewGroup selectionView;
        public MXAvatarImageView senderAvatar;
        public View senderBadgeView;
        public TextView senderName;
        public TextView senderTime;
        public TextView senderTitle;
        public View shareIcon;
        public ImageView signIcon;
        public View spacer;
        public ViewGroup spacerView;
        public TextView startedText;
        public View statusContainer;
        public ImageView statusIcon;
        public View statusLabel;
        public View statusLayout;
        public TextView statusText;
        public View statusView;
        public View stepsView;
        public TextView subtitleText;
        public ViewGroup tagLayout;
        public TextView tagText;
        public FlexibleRichTextView talkContent;
        public ImageView thinkingView;
        public View thumbnailView;
        public TextView timeInfoText;
        public View titleFooterView;
        public TextView titleText;
        public TextView titleView;
        public TextView todoTitle;
        public TransactionProgressView transactionProgress;
        public TransactionStatusView2 transactionStatus;
        public ImageView unreadIcon;
        public ProgressBar uploadIndicator;
        public TextView uploaderView;
        public ImageView urlInvalidIcon;
        public TextView urlText;
        public TextView urlTitle;
        public TextView vcfNameText;
        public ViewGroup videoLayout;
        public ImageView videoSrc;
    }
    /**
     * Binds item type 31 rows, transaction events. The transaction title, with the marker, is
     * highlighted, and a deleted item's title is dimmed. Codes: 1220 and 1232 the transaction
     * text, 1221 deletion, 1222 status by transaction type, 1223 and 1229 reopened, 1225 button or
     * action text. 1227 is the due date, 1235 awaiting preparation, 1236 preparation done and 1237
     * marked completed.
     */
    private void bindTransactionStatus(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        final Feed2 item = decoratedFeed.getFeed();
        String actorName = getActorName(item);
        Transaction trans = item.getTransaction();
        String transTitle = trans == null ? "" : "~!@#@!~" + trans.getTitle();
        final int feedType = decoratedFeed.getFeedCode();

        String desc = "";
        String topicTitle = "";

        switch (feedType) {
            case 1220:
            case 1232:
                if (trans != null) {
                    desc = ActivityTextFormatter.getTransactionText(this.context, trans.getType(), item, 203);
                }
                break;
            case 1221:
                topicTitle = "~!@#@!~" + item.getTitle();
                desc = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, actorName, topicTitle);
                break;
            case 1222:
                if (trans != null) {
                    boolean isPending = item.isTransactionPending();
                    int type = trans.getType();
                    // For 1222, pending transactions give no text. Types 10, 20, 50 and 75
                    // describe the open steps' assignments when steps exist. Type 10 with a first
                    // step of type 200 instead uses the awaiting string for the current user or
                    // for others. Without steps, the status-30 or status-40 text applies. Type 77
                    // reports ready or completed.
                    switch (type) {
                        case 10:
                            if (!isPending) {
                                // The status message depends on the assignee state
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    if (steps.get(0).getType() == 200) {
                                        if (steps.get(0).getAssignee().isMyself2()) {
                                            desc = this.context.getString(R.string.action_awaiting_your_review_, transTitle);
                                        } else {
                                            desc = this.context.getString(R.string.action_awaiting_the_review_, transTitle);
                                        }
                                    } else {
                                        desc = ActivityTextFormatter.describeAssignments(item, 203);
                                    }
                                } else if (item.getTransactionStatus() == 30) {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                } else if (item.getTransactionStatus() == 40) {
                                    desc = this.context.getString(R.string.action_canceled_, transTitle);
                                }
                            }
                            break;

                        case 20:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = ActivityTextFormatter.describeAssignments(item, 203);
                                } else {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                }
                            }
                            break;

                        case 50:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = ActivityTextFormatter.describeAssignments(item, 203);
                                } else {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                }
                            }
                            break;

                        case 75:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = ActivityTextFormatter.describeAssignments(item, 203);
                                } else if (item.getTransactionStatus() == 30) {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                } else if (item.getTransactionStatus() == 40) {
                                    desc = this.context.getString(R.string.action_canceled_, transTitle);
                                }
                            }
                            break;
                        case 77:
                            if (!isPending) {
                                List<Transaction.Step> steps = item.getActivitySteps();
                                if (steps != null && !steps.isEmpty()) {
                                    desc = this.context.getString(R.string.action_ready_for_review_, transTitle);
                                } else {
                                    desc = this.context.getString(R.string.action_completed_, transTitle);
                                }
                            }
                            break;
                        default:
                            // Other transaction types are described by the provider registered for
                            // the type code, in the summary form (203) the cases above use: it names the
                            // marked title that bindSpannableText highlights.
                            desc = TransactionTypeProvider.INSTANCE.forCode(type).buildFeedSummaryItem(this.context, item).getText();
                            break;
                    }
                }
                break;
            case 1223:
                desc = ApplicationDelegate.getFormattedString(R.string.user_reopen_action, actorName, transTitle);
                break;
            case 1225:
                if (trans != null) {
                    if (trans.getType() == 0) {
                        // Transaction type 0 joins the actor name and the clicked-button text with
                        // a space.
                        String permission_level = ActivityTextFormatter.getButtonClickedText(item);
                        desc = String.format("%1$s %2$s", actorName, permission_level);
                    } else {
                        desc = ActivityTextFormatter.getTransactionActionText(item, 203);
                    }
                }
                break;
            case 1227: {
                long due_date = item.getTransactionExpirationDate();

                if (DateTextFormatter.isToday(due_date)) {
                    desc = ApplicationDelegate.getFormattedString(R.string.action_due_today_, transTitle);
                } else {
                    desc = ApplicationDelegate.getFormattedString(R.string.action_due_on_date_, transTitle, DateFormatUtils.formatRelativeDate(due_date, false));
                }
                break;
            }
            case 1229:
                desc = ApplicationDelegate.getFormattedString(R.string.user_reopen_action, actorName, transTitle);
                break;
            case 1235: {
                // 1235 binds nothing when the feed has no transaction.
                BoardUserGroup editor = item.getActivityTransaction().getEditor();
                if (trans == null) {
                    return;
                }
                desc = (editor != null && editor.isMyself2()) ?
                        ApplicationDelegate.getFormattedString(R.string.action_awaits_your_preparation, transTitle) :
                        ApplicationDelegate.getFormattedString(R.string.action_awaits_preparation, transTitle);
                break;
            }
            case 1236: {
                desc = ApplicationDelegate.getFormattedString(R.string.User_completed_the_preparation_for_action, actorName, transTitle);
                break;
            }
            case 1237: {
                desc = ApplicationDelegate.getFormattedString(R.string.user_marked_action_as_completed, actorName, transTitle);
                break;
            }
            default:
                break;
        }

        bindSpannableText(holder, decoratedFeed, desc, transTitle, topicTitle);
    }

    /**
     * Returns the constructor's context.
     */
    private Context getContext() {
        return context;
    }

    /**
     * Returns the same context as getContext.
     */
    private Context getAdapterContext() {
        return context;
    }

    /** The adapter position of the row, or -1. */
    private int getItemIndex(DecoratedFeed feed) {
        // A linear search by identity, so each call costs one pass over the items; bindView
        // triggers several per row.
        for (int index = 0; index < getCount(); index++) {
            if (getItem(index) == feed) {
                return index;
            }
        }
        return -1;
    }

    private int getItemPosition(DecoratedFeed feed) {
        // Same result as getItemIndex.
        return getItemIndex(feed);
    }

    /** A call row that carries a document (recording). */
    private boolean hasFileAttachment(DecoratedFeed item) {
        return item.hasValidDocument();
    }

    /**
     * True for item type 26.
     */
    private boolean isMissedCall(DecoratedFeed item) {
        return item.getType() == 26;
    }

    /** The highlight of a row the user jumped to. */
    private void applyHighlight(ViewHolder holder, DecoratedFeed item, boolean show) {
        // Shows the highlight block only when asked to and the item is highlighted.
        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(show && item.isHighlighted() ? View.VISIBLE : View.GONE);
        }
    }

    /** What a content row shows below its body: reactions, the AI "in context" label and the pin. */
    private void bindContentExtras(ViewHolder holder, DecoratedFeed item, Context context) {
        // Each part checks its own views, so rows without them skip that part.
        bindReactions(holder, item);
        bindInContextLabel(holder, item);
        bindFeedPin(holder, item);
    }

    /** A meet row (feed 260). */
    private void bindDownloadItem(ViewHolder holder, DecoratedFeed item) {
        // bindMeetingTag acts only when the flow's base object is a UserBinder.
        bindMeetingTag(holder, item);
    }

    /** An external (Zoom / Teams) meet row. */
    private void bindAnnotationItem(ViewHolder holder, DecoratedFeed item) {
        // Same binding as bindDownloadItem.
        bindMeetingTag(holder, item);
    }

    /** The beginning of the conversation. */
    private void bindSignature(ViewHolder holder, DecoratedFeed item) {
        // Delegates to bindHeader.
        bindHeader(holder, item);
    }

    /**
     * Title and subtitle for item type 16 rows.
     */
    private void bindTalkItem(ViewHolder holder, DecoratedFeed item) {
        bindTitleAndSubtitle(holder, item, context);
    }

    /**
     * Title and subtitle for reply event 1206.
     */
    private void bindEventFeed(ViewHolder holder, DecoratedFeed item) {
        bindTitleAndSubtitle(holder, item, context);
    }

    /**
     * Title and subtitle for reply event 1231.
     */
    private void bindWorkflowFeed(ViewHolder holder, DecoratedFeed item) {
        bindTitleAndSubtitle(holder, item, context);
    }

    /** A reply on a to-do (feeds 605 and 606). */
    private void bindCallFeed(ViewHolder holder, DecoratedFeed item) {
        // Delegates to bindQuote.
        bindQuote(holder, item);
    }

    /**
     * Quoted signature reference for reply event 260.
     */
    private void bindReferenceFeed(ViewHolder holder, DecoratedFeed item, Context context) {
        bindReferenceItem(holder, item);
    }

    /**
     * Delegates to bindFeedDetails.
     */
    private void bindFeed(ViewHolder holder, DecoratedFeed item, Feed fileFeed) {
        bindFeedDetails(holder, item, fileFeed);
    }

    /**
     * Delegates to bindFileCard with the arguments reordered.
     */
    private void bindFeedItem(ViewHolder holder, DecoratedFeed item, Feed fd) {
        bindFileCard(holder, fd, item);
    }

    /**
     * Delegates to bindAttachments with the email attachments.
     */
    private void bindFlowAttachment(DecoratedFeed item, ViewHolder holder) {
        bindAttachments(item, holder);
    }

    /**
     * Link preview of the item's board comment.
     */
    private void bindWeblink(DecoratedFeed item, ViewHolder holder) {
        bindUrlPreview(holder, item.getFeed().getBoardComment(), item);
    }

    /**
     * Delegates to bindPositionComment.
     */
    private void bindPageComment(ViewHolder holder, DecoratedFeed item) {
        bindPositionComment(holder, item);
    }

    /**
     * Delegates to bindPageHeader.
     */
    private void bindPageDetails(ViewHolder holder, DecoratedFeed item) {
        bindPageHeader(holder, item);
    }

    /**
     * Delegates to bindCreatedBy; the context is not used.
     */
    private void bindSender(ViewHolder holder, DecoratedFeed item, Context context) {
        bindCreatedBy(holder, item);
    }

    /**
     * Delegates to bindQuoteSection.
     */
    private void bindDescription(ViewHolder holder, DecoratedFeed item) {
        bindQuoteSection(holder, item);
    }

    /** The quoted item of a reply: its first file's name, hidden when deleted or restricted. */
    private void bindQuoteContent(ViewHolder holder, BinderReference quote, boolean deleted, boolean restricted) {
        // Without a quote title view nothing happens. A deleted quote or a restricted row hides
        // it. Otherwise it shows the first entity's name when that entity is a File2, else an
        // empty title.
        if (holder.quoteTitle == null) {
            return;
        }
        if (deleted || restricted) {
            holder.quoteTitle.setVisibility(View.GONE);
            return;
        }
        holder.quoteTitle.setVisibility(View.VISIBLE);
        List<EntityBase> entities = quote.getEntities();
        EntityBase first = entities != null && !entities.isEmpty() ? entities.get(0) : null;
        holder.quoteTitle.setText(first instanceof File2 ? ((File2) first).getName() : "");
    }

    /** The JSON object of a custom-data string; an empty object when it is empty or no JSON. */
    private static JSONObject parseJson(String json) {
        // Always returns an object, so callers can chain opt calls; parse errors are logged.
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.w("ChatListViewAdapter", "parseJson: {}", e.getMessage());
            }
        }
        return new JSONObject();
    }

    private void bindFlowFileDetails(ViewHolder holder, File2 file, BinderPage page, boolean tagVisible) {
        // Delegates to bindPageReply.
        bindPageReply(holder, file, page, tagVisible);
    }

    private void clearHolderViews(ViewHolder holder) {
        // Delegates to hideAttachments.
        hideAttachments(holder);
    }

    /** The sender's name, avatar and the AI label show on the first row of a group of rows by one sender. */
    private boolean shouldShowSenderName(int position) {
        // A position of -1, an item not in the list, hides them.
        return position >= 0 && isFirstInGroup(position);
    }

    private boolean shouldShowAvatar(int position) {
        // Same rule as shouldShowSenderName, for the avatar.
        return position >= 0 && isFirstInGroup(position);
    }

    private boolean shouldShowInContext(int position) {
        // Same rule as shouldShowSenderName, for the in-context label.
        return position >= 0 && isFirstInGroup(position);
    }
}
