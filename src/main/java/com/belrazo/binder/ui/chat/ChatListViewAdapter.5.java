package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import app.lang.Unit;

import app.theme.ThemeColors;
import app.config.FeatureFlags;
import app.chat.ChatFeed;

import app.core2.ApplicationDelegate;
import app.mvp.BaseFeedAdapter;
import app.collab.MepCoreManager;
import app.binder.MyProfileInteractorImpl;
import app.feed.model.DecoratedFeed;
import app.media3.VCardLoadTask;
import app.image.ActivityTextFormatter;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.FileUtils;
import app.image.ImageLoader;
import app.image.PageHelper;
import app.image.UrlPreviewUtil;
import app.image.UserNames;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.BinderReference;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Member;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.User;
import app.model.UserBinder;
import app.model.WorkflowStep;

import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));
    /**
     * Running vCard parse tasks, keyed by the downloaded content path. An entry is added when a
     * task starts and removed when its callback binds the card.
     */
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();
    protected ChatTextFormatter chatHelper;
    private Context context;
    private ChatFeed avatarLoader;
    private ChatItemListener listener;
    private User currentUser;
    private int defaultColor = 0;
    private int dateColor = 0;
    private int maxLines = 0;
    private int actionMode = 0;
    private int bubbleColor = 0;
    private boolean hideReadStatus = false;
    private BitmapDrawable cachedDrawable8;
    private BitmapDrawable cachedDrawable9;
    private BitmapDrawable awaitingDrawable;
    private Bitmap meetIcon;
    private int highlightColor = 0;
    private Handler uiHandler = new Handler();

    private static boolean ignoreTouch(View v, MotionEvent event) {
        return true;
    }

    public interface ChatItemListener {
        void onItemClicked(Feed2 item);

        void onMentionsClicked(Feed2 item, String type, List<String> mentions);

        void onItemStateChanged(Feed2 item, String state, boolean pinned);

        void onActionTriggered(ChatItemAction action, DecoratedFeed item, View anchor, Object data);
    }

    enum BadgeKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Binds the link-preview card under a message according to the preview status. Status 4 hides
     * the card. Status 1 shows a spinner with only the host. Status 2 shows the host with an icon.
     * Any other status shows the full card with title, subtitle and image.
     */
    private void bindUrlPreview(final ViewHolder holder, Feed feed, DecoratedFeed item) {
        int status = UrlPreviewUtil.getPreviewStatus(feed);
        if (status == 4) {
            holder.infoContainer.setVisibility(View.GONE);
            // Only the user's own messages had their bubble resized, so only those need the width
            // reset to wrap content.
            if (!feed.getActor().isMyself())
                return;
            View addMarginView = holder.talkContent;
            if (addMarginView != null) {
                LinearLayout.LayoutParams bubbleParam = (LinearLayout.LayoutParams) addMarginView.getLayoutParams();
                bubbleParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                bubbleParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.talkContent.setLayoutParams(bubbleParam);
            }
            // Returns before any link parsing or listener setup, so a hidden card keeps whatever
            // listeners it had.
            return;
        }
        UrlPreviewUtil.LinkPreview linkPreview = UrlPreviewUtil.parsePreview(feed);
        // Without a parsed preview, nothing below runs and the card's visibility is left as it
        // was.
        if (linkPreview == null) {
            return;
        }

        // Own messages get a fixed bubble width equal to chat_message_max_width, so the preview
        // card has room to lay out. The status 4 branch undoes this.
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
        // The long-click handler is this adapter, and it finds the row's feed through this tag.
        holder.infoContainer.setTag(item);
        holder.infoContainer.setOnLongClickListener(this);
        if (status == 1) {
            // Preview still loading, check again in 10 seconds
            holder.flowContainer.setVisibility(View.VISIBLE);
            holder.meetContainer.setVisibility(View.GONE);
            holder.uploadProgressBar.setVisibility(View.VISIBLE);
            holder.videoSrc.setVisibility(View.GONE);
            holder.annotationTitle.setTextColor(ThemeColors.getThemeColor(context,R.attr.colorOnSurfaceVariant, 0));
            holder.annotationTitle.setText(UrlPreviewUtil.getHost2(linkPreview.getUrl()));
            uiHandler.postDelayed(() -> bindFileCard(holder, feed, item), 10 * 1000);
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
            // With no image URL, the placeholder icon shows instead of the loaded thumbnail.
            if (TextUtils.isEmpty(linkPreview.getImage())) {
                holder.positionBaseIcon.setVisibility(View.GONE);
                holder.positionReplyIcon.setVisibility(View.VISIBLE);
            } else {
                holder.positionBaseIcon.setVisibility(View.VISIBLE);
                holder.positionReplyIcon.setVisibility(View.GONE);
                if (holder.positionBaseIcon != null) {
                    // The corner radius for the thumbnail comes from dimen_2 in pixels.
                    int round = ApplicationDelegate.getDimensionPixelSize2(R.dimen.dimen_2);
                    ImageLoader.loadImageWithError(linkPreview.getImage(), holder.positionBaseIcon, round);
                }

            }
        }
        // The dark-theme recolouring runs only on API 29 (Q) and above. The cast requires the card
        // background to be a GradientDrawable, or a ClassCastException is thrown.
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
     * Read status shows only when three switches agree and hideReadStatus is false. The feature
     * flag counts only when avatarLoader is null, and its result counts only when the profile has
     * no permissions object. With no board manager, the workspace switch defaults to visible.
     */
    private boolean shouldShowReadStatus() {
        boolean çonfigShow = FeatureFlags.getInstance().isEnabled(R.bool.enable_read_unread_status);
        boolean hideConfig = avatarLoader != null? avatarLoader.isShowReadStatus(): çonfigShow;
        boolean userConfigVisible = MyProfileInteractorImpl.getInstance().getPermissions() != null ? MyProfileInteractorImpl.getInstance().getPermissions().isReadStatusEnabled() : hideConfig;
        boolean workspaceShowReadStatus = MepCoreManager.getInstance().getBoardManager() != null ? MepCoreManager.getInstance().getBoardManager().isReadStatusVisible() : true;
        return userConfigVisible && workspaceShowReadStatus && !hideReadStatus;
    }
    private void bindFlowItem(final ViewHolder holder, DecoratedFeed item, Context context) {
        bindFlowBaseFile(holder, item, context);

        bindPageContent(holder, item);
    }

    /**
     * Binds a contact-card message. Title and avatar are cleared first, so a recycled row never
     * shows the previous contact while loading. A cached VCard binds at once. Otherwise the file
     * is downloaded, then parsed off the UI thread.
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
                // The VCard is kept on the name view under tag_key_2, so click handlers can read
                // it without parsing again.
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
                    // A failed download only logs, so the card stays with its cleared title and
                    // hidden avatar.
                    Log.e("OnDownloadListener", "download errorCode={},errorMessage={}", errorCode, errorMessage);
                }

                @Override
                public void onComplete2(String id, final String contentPath) {
                    // The first argument is true for files over 64 000 bytes. For example, a 70
                    // 000-byte file passes true, and a 64 000-byte file passes false.
                    AsyncTask<String, Void, VCard> task = new VCardLoadTask(resource.getContentLength() > (64 * 1000), card -> {
                        // The item is marked pending before binding, so this is set even when the
                        // parsed card is null and the fallback path runs.
                        item.setPending(true);
                        bindContactInfo(holder, item, card);
                        if (asyncTasks != null) {
                            asyncTasks.remove(contentPath);
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentPath);
                    // The task is registered after it starts, keyed by content path. A second
                    // download of the same path replaces the earlier entry.
                    asyncTasks.put(contentPath, task);
                }
            });
        }
    }

    private void onAttachmentClick(DecoratedFeed decoratedfeed, int attachmentIndex, View fileNameView4) {
        dispatchEmailResource(decoratedfeed, attachmentIndex);
    }

    /**
     * Builds the text for file events with codes 240, 270 and 250. Any other code leaves the text
     * empty. Titles get the "~!@#@!~" prefix before being handed to bindSpannableText together
     * with the plain parts.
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
                // With more than one file, the count string is used. A count of 0 or 1 falls
                // through to the single-name string.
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
     * Fills the contact card from a parsed VCard. A null card posts a switch to the plain-file
     * view on the title view's queue instead of changing the list during binding. A parsing
     * failure posts a different fallback.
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
                fileNameView.setTag(R.id.tag_key_2, vCard);
            }
            // The card is cached on the item so later binds skip the download and parse.
            item.setVCard(vCard);
            if (vCard.getFormattedName() != null) {
                title = vCard.getFormattedName().getValue();
            }
            StructuredName structuredName = vCard.getStructuredName();
            if (structuredName != null) {
                // The given and family names may be absent, so the initials are built from
                // whatever the structured name holds.
                firstname = structuredName.getGiven();
                lastname = structuredName.getFamily();
            }
            List<Photo> photoList = vCard.getPhotos();
            if (photoList != null && !photoList.isEmpty()) {
                // Only the first photo is used, with the initials shown alongside.
                Photo photo = photoList.get(0);
                byte[] photoData = photo.getData();
                if (null != holder.avatarView) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    String initials = UserNames.buildInitials(firstname, lastname);
                    holder.avatarView.setPhotoWithInitials(photoData, initials);
                }
            } else {
                if (null != holder.avatarView) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    String initials = UserNames.buildInitials(firstname, lastname);
                    holder.avatarView.setInitials(null, initials);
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

    private void onAttachmentShare(DecoratedFeed decoratedfeed, int attachmentIndex, View fileNameView4) {
        dispatchEmailResourceShare(decoratedfeed, attachmentIndex);
    }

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
     * Builds text for due-date and flow events. For 107, a due date of 0 or less means removed. A
     * positive due date with a positive old date means changed, and otherwise added. For 108, "due
     * today" is shown when the date is today, else the formatted date. Codes 1320, 1321 and 1310
     * use fixed strings. Any other code leaves the text empty.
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
            // A missing or mock base object uses the step name; otherwise the step title is used.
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
     * Resolves the file, page and file name from the flow's base object. A File2 uses its first
     * page. A BinderPage uses its parent file, which must be non-null here. Anything else gives an
     * empty name and no file.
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
        Member uploader = null;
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
            // An empty uploader name hides the "Uploaded by" line instead of showing the bare
            // label.
            holder.moreText.setVisibility(TextUtils.isEmpty(uploaderName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(uploaderName)) {
                holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Uploaded_by_, uploaderName));
            }
        }
        bindFlowFileDetails(holder, file, page, true);
    }

    /**
     * Builds text for workflow step events. Only code 1331 with the ADD_STEP or DELETE_STEP action
     * produces text. On delete, the title moves to the deleted-name part and the name part is
     * cleared.
     */
    private void bindWorkflowStepEvent(final ViewHolder holder, DecoratedFeed item, Context context) {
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
                // The step is dereferenced here, so a delete with stepCount above 1 needs a
                // workflow step. Type 75 always uses the single-name text.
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
     * Changing the type requires a full refresh, so the row is recreated with the layout for type
     * 24.
     */
    private void updateFeedTypeAndRefresh(DecoratedFeed item) {
        item.feedType = 24;
        notifyDataSetChanged();
    }

    /**
     * Shows the position comment's name. The page details are bound only while the page exists and
     * is not deleted. A deleted page still shows the title.
     */
    private void bindPositionComment(final ViewHolder holder, DecoratedFeed item) {
        if (item == null) {
            return;
        }
        Activity2 activity = item.getFeed().getFlow();
        if (activity == null) {
            return;
        }
        EntityBase baseObject = activity.getBaseObject();
        if (baseObject instanceof BinderPositionComment) {
            BinderPositionComment comment = (BinderPositionComment) baseObject;
            BinderPage page = comment.getPage();
            String name = FileUtils.getAlternateName(comment);
            if (!TextUtils.isEmpty(name)) {
                bindTitleText(holder, name);
            }
            if (page != null && !page.isDeleted()) {
                bindPositionCommentDetails(holder, page, comment, item);
            } else {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    // Shows the animated thinking indicator while an AI user's reply is still "..."
    private void bindAiThinkingIndicator(final ViewHolder holder, User user, String text) {
        // The user must be non-null. Only AI bots are affected, and only the exact text "..."
        // counts as still thinking.
        if (user.isAiBot()) {
            if (text.equals("...")) {
                holder.talkContent.setVisibility(View.GONE);
                if (holder.thinkingView != null) {
                    holder.thinkingView.setVisibility(View.VISIBLE);
                    Glide.with(context).l().T0(R.drawable.ic_ai_chat_thinking).N0(holder.thinkingView);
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
     * The feed is read from the reactionView tag, so that tag must hold a Feed2. The null return
     * satisfies the Unit-returning callback type.
     */
    private Unit openItem(ViewHolder holder, String url) {
        if (listener != null) {
            Feed2 feed = (Feed2) holder.reactionView.getTag();
            listener.onItemClicked(feed);
        }
        return null;
    }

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
            // Newlines are stripped so the badge and name stay on one line. The span covers the 9
            // characters of "[ICONTAG]" and replaces them with the meeting badge image.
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
     * The list must hold at least one reference. Only the first file of the first reference is
     * named. With no name, a page of type 60 shows its URL host, and anything else shows the
     * page-type label.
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

        // A single reference hides the counter. From 2 to 10 references, the counter shows the
        // number beyond the first; for example, 4 references show "+3". Above 10, it shows "9+".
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
     * The feed comes from the reactionView tag, as in openItem. The null return satisfies the
     * Unit-returning callback type.
     */
    private Unit dispatchItemAction(ViewHolder holder, String state, Boolean pinned) {
        if (listener != null) {
            Feed2 feed = (Feed2) holder.reactionView.getTag();
            listener.onItemStateChanged(feed, state, pinned);
        }
        return null;
    }

    /**
     * Binds a signature-file activity with its name, its creator and the e-sign icon. Any other
     * base object leaves the row untouched.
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
            // The background is cleared so the tag shows only the icon.
            holder.tagLayout.setBackground(null);
        }
        if (holder.editIcon != null) {
            holder.editIcon.setImageResource(R.drawable.ic_action_type_esign);
            holder.editIcon.setVisibility(View.VISIBLE);
        }
    }
}
