package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.action.AudioItemViewHolder;
import app.model.Activity2;
import app.model.BinderPage;
import app.model.BinderPositionComment;
import app.model.BinderReference;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.User;
import app.core2.ApplicationDelegate;
import ai.assistant.AIAssistantJson;
import app.collab.MepCoreManager;
import app.util2.CoreFileUtils;
import app.image.ActivityTextFormatter;
import app.image.AvatarUtils;
import app.image.BinderUtil;
import app.image.BitmapUtil;
import app.image.DateTextFormatter;
import app.image.ImageLoader;
import app.image.PageHelper;
import app.image.UserNames;
import app.feed.model.DecoratedFeed;
import feature.FeatureFlags;
import meet.config.MeetFeatureConfig;
import theme.ThemeColors;
import java.util.Iterator;
import java.util.List;

/**
 * List adapter that binds chat feed rows onto ViewHolder fields; most color fields use 0 to mean
 * "not set", and a zero color is skipped so the layout's own color stays in place.
 */
public class ChatListViewAdapter
        extends BaseFeedAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {

    private BoardUserGroup attachmentBinder;
    private BitmapDrawable cachedDrawable;
    private BitmapDrawable fallbackDrawable;
    private BitmapDrawable overlayDrawable;
    private ColorFilter colorFilter;
    private Context context;
    private int defaultColor = 0;
    private int outgoingBodyColor = 0;
    private int highlightState = 0;
    private int dateColor = 0;
    private int maxLines = 0;
    private int incomingTitleColor = 0;
    private int incomingBodyColor = 0;

    private int actionColor = 0;
    private int dimColor = 0;
    private int lastRowType = 0;
    private int bubbleColor = 0;
    private int highlightColor = 0;

    protected ChatTextFormatter chatHelper;

    /**
     * Sizes the page thumbnail area for a file feed; when there is no page it shows a file-type
     * icon at wrap-content size and returns without loading a thumbnail.
     */
    private void bindPageLayout(ViewHolder holder, DecoratedFeed feed, boolean tagVisible) {
        Feed2 t = feed.getFeed();
        Activity2 activity = t.getActivity();
        int minWidth = (int) context.getResources().getDimension(R.dimen.page_min_width);
        // With the name inside the bubble, the container must be at least the name/time width plus
        // 40dp, and never narrower than page_min_width.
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
            // This branch dereferences pageContainer without the null check used above, so layouts
            // reaching it must provide that view.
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
        // Type 19 feeds take their file from the voice file, all others from the regular file.
        if (feed.getType() == 19) {
            file = t.getVoiceFile();
        } else {
            file = t.getFile();
        }
        if (currentPage == null) {
            // With no page, the placeholder is 1.2 times as wide as it is tall, e.g. a 100px
            // minimum gives 120 x 100.
            holder.pageContainer.setMinimumWidth((int) (minWidth * 1.2));
            holder.pageContainer.setMinimumHeight(minWidth);
            holder.pageThumbnail.setVisibility(View.VISIBLE);
            // An empty tag clears the image-load key so a recycled view does not keep a stale
            // thumbnail request.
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
            // The resource's file is used only when the feed carries no file of its own.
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
        // The page count label appears only for files with more than one page; a single page or an
        // unknown count leaves it hidden.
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
        float scaleValue =
                BitmapUtil.computeChatPageFitScale(originpageWidth, originpageHeight);
        int chatPageMaxWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.chat_page_max_width_h);
        int chatPageWidth = (int) (scaleValue * originpageWidth);
        int chatPageHeight = (int) (scaleValue * originpageHeight);

        // A zero dimension from scaling (for example a page size of 0) falls back to a square of
        // the maximum width.
        if (chatPageWidth == 0 || chatPageHeight == 0) {
            chatPageWidth = chatPageMaxWidth;
            chatPageHeight = chatPageMaxWidth;
        } else if (chatPageWidth > chatPageMaxWidth
                || chatPageHeight > chatPageMaxWidth) {
            // The longer side is clamped to the maximum and the other side keeps the original
            // aspect ratio, e.g. a 2000x1000 page with a 300px maximum becomes 300x150.
            if (chatPageWidth > chatPageHeight) {
                chatPageWidth = chatPageMaxWidth;
                // The float cast keeps the ratio from being truncated to an integer before it is
                // multiplied.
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
        // The thumbnail is bound only after the layout params are set, so it is loaded at the
        // final size.
        bindPageThumbnail(holder, tagVisible, currentPage, chatPageWidth, chatPageHeight);
    }

    /**
     * 应用聊天富文本颜色
     */
    private void applyRichContentColor(DecoratedFeed feed, final ViewHolder holder) {
        if (feed != null && holder != null) {
            int color = 0;
            // Restricted feeds use defaultColor and all other feeds use incomingTitleColor; a
            // resolved 0 leaves the current text color alone.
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
    private void clearAttachments(final ViewHolder holder) {
        // Views added to the container on an earlier bind are removed first, so a recycled row
        // does not show old attachments.
        if (holder != null && holder.attachmentContainer != null) {
            holder.attachmentContainer.removeAllViews();
        }
        // Only the first attachment slot is hidden; any other slots keep their visibility.
        if (holder != null && holder.attachmentViews != null && holder.attachmentViews.length > 0) {
            holder.attachmentViews[0].setVisibility(View.GONE);
        }
    }

    /**
     * 批注/事务
     */
    private void bindCommentAndTransaction(final ViewHolder holder, DecoratedFeed feed,
                                           final Context context) {
        bindPageComment(holder, feed);
        bindTransactionPage(holder, feed);
    }

    private void bindInContextLabel(final ViewHolder holder, DecoratedFeed feed) {
        // The label is hidden and tagged before parsing, so a recycled row stays hidden when the
        // comment carries no AI data.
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
                        aiData.getAiAssistant().getName());
                holder.inContextLabel.setText(inContextLabel);
                // The label is shown only where the position rule allows it, even when AI data is
                // present.
                holder.inContextLabel.setVisibility(shouldShowInContext(getItemIndex(feed)) ? View.VISIBLE
                        : View.GONE);
            }
        }
    }

    private void bindUnreadStatus(final ViewHolder holder, final DecoratedFeed feed) {
        if (holder.unreadIcon == null) {
            return;
        }
        Board board = feed.getFeed().getBoard();
        if (board == null) {
            return;
        }
        // The current user is removed from this list before counting, so the size is the number of
        // other members.
        List<BoardUserGroup> userGroups = board.getMembers(true);
        for (Iterator<BoardUserGroup> ite = userGroups.iterator(); ite.hasNext();) {
            if (ite.next().isMyself()) {
                ite.remove();
            }
        }
        // With one or no other members, or when read status is turned off, the icon stays hidden.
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
                long lastPageRead = 0L;
                if (attachmentBinder != null) {
                    lastPageRead = attachmentBinder.getReadTimestamp();
                }
                // The icon takes the read tint only when the read timestamp is strictly newer than
                // the feed; an equal or missing timestamp falls back to the theme variant color.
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

    private void bindNameAndTime(final ViewHolder holder, DecoratedFeed feed) {
        Feed2 t = feed.getFeed();
        // The special header feed is matched by identity, not by content.
        boolean isAIMessage = t == ChatFeedAdapter.SPECIAL_HEADER_FEED;
        Board board = t.getBoard();
        BoardUserGroup bug = t.getCreator();
        long time = t.getCreatedTime();
        String name;
        // Type 9 feeds are emails; the sender name is used, with the address as a fallback when
        // the name is empty.
        if (feed.getType() == 9) {
            name = feed.getFeed().getEmailSenderName();
            if (TextUtils.isEmpty(name)) {
                name = feed.getFeed().getEmailAddress();
            }
        } else if (board != null && board.isClientChannel() && bug != null && bug.isClient()) {
            // In client channels the user's own name comes from the current user record, not from
            // the member entry.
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
        // The name is worked out before this check, but it has no effect when the row has no
        // name/time view.
        if (holder.nameAndTimeView == null) {
            return;
        }
        // The width is reset to wrap-content because a recycled view may carry a width from an
        // earlier bind.
        ViewGroup.LayoutParams lp = holder.nameAndTimeView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.nameAndTimeView.setLayoutParams(lp);

        if (lastRowType != 0) {
            holder.nameAndTimeView.setTimeTextColor(lastRowType);
        }
        // Restricted feeds, and rows where the sender name is suppressed, show only the time, with
        // no name and no " - " prefix.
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
        // The external badge is shown only for external non-client members outside AI assistant
        // boards; it is never reset to GONE here, so a reused view keeps its last state.
        if (holder.senderBadgeView != null && bug != null && bug.isExternal() && !bug.isClient()
                && !board.isAiAssistantBoard()) {
            holder.senderBadgeView.setVisibility(View.VISIBLE);
        }
        if (isAIMessage) {
            // AI header messages show the current time instead of a creation time.
            time = System.currentTimeMillis();
        }
        final String timeAndLocation = " - " + DateTextFormatter.formatDateTimeLocal(time);
        holder.nameAndTimeView.setNameAndTime(name, timeAndLocation);
    }

    private void bindSenderName(final ViewHolder holder, BinderReference binderRef,
                                boolean tagVisible, boolean replyAll) {
        if (binderRef == null) {
            return;
        }

        int nameColor = 0;
        // The color depends on two flags: reply-all with a visible tag uses dateColor, reply-all
        // without it uses maxLines, and otherwise actionColor or dimColor is used.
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
            // Only the first entity names the reference title.
            EntityBase entity = entities.get(0);
            if (entity != null) {
                String title = PageHelper.getPageTitle(entity);
                holder.attachmentContainer.setVisibility(View.VISIBLE);
                holder.referenceTitleView.setText(title);
            }
        }
        if (tagVisible) {
            holder.referenceTagView.setVisibility(View.VISIBLE);
            // With the tag visible, an unset color falls back to the theme's disabled-content
            // color; without the tag it falls back to highlightColor.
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
     * Audio counterpart of applyRichContentColor and uses the same restricted/incoming color
     * choice.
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
            holder.setTintColor(color);
        }
    }

    /**
     * 绑定消息的页面回复
     */
    private void bindPageReply(ViewHolder holder, File2 file, BinderPage page, boolean tagVisible) {
        ImageView iv = holder.pageIconView;
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }
        View layout = holder.pageContainer;
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);

        }
        // A missing page hides the whole reply preview along with the uploader line.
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
            // A zero scaled size falls back to the small reply maximums.
            if (chatPageWidth == 0 || chatPageHeight == 0) {
                chatPageWidth = context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_reply_page_max_width_s);
                chatPageHeight = context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_reply_page_max_height_s);
            }
            if (holder.pageContainer != null) {
                int chatReplyPageMinSize = context.getResources().getDimensionPixelSize(R.dimen.chat_reply_page_min_size);
                ViewGroup.LayoutParams param = holder.pageContainer.getLayoutParams();
                // The container is never smaller than chat_reply_page_min_size on either side, but
                // the thumbnail below is still bound with the unclamped size.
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
    private void bindSenderAvatar(final ViewHolder holder, DecoratedFeed feed) {
        if (holder.avatarView == null) {
            return;
        }
        // Restricted feeds never show an avatar.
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
                    // The owner/id/sequence key ties the avatar load to this feed and member, so a
                    // recycled view can ignore an outdated result.
                    String uni_id = String.format("%s/%s/%s",
                            feed.getFeed().getOwnerId(),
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
                    // An explicit avatar load is started only when there is no avatar URL; the
                    // initials set above stay until it finishes.
                    if (TextUtils.isEmpty(avatarUrl)) {
                        String uni_id = String.format("%s/%s/%s",
                                feed.getFeed().getOwnerId(),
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
                // The suspended badge needs both a suspended member and active branding.
                boolean showBadge = bug.isSuspended() && MeetFeatureConfig.isBrandingActive();
                holder.avatarView.setShowSuspendedBadge(showBadge);
            }
        }
        // Final visibility follows the position rule, which may hide an avatar that was bound
        // above.
        holder.avatarView.setVisibility(shouldShowAvatar(getItemIndex(feed)) ? View.VISIBLE : View.GONE);
    }

    private void bindUploader(final ViewHolder holder, DecoratedFeed feed, boolean tagVisible) {
        // 上传者信息
        Feed2 t = feed.getFeed();
        BinderPage currentPage = t.getPage();
        File2 file = t.getFile();
        // Without a direct page, the file's first page stands in, both for the uploader and for
        // the reply preview.
        if (currentPage == null && file != null) {
            currentPage = file.getFirstPage();
        }
        User uploader = null;
        if (currentPage != null) {
            uploader = currentPage.getOwner();
        }
        // The resource owner is the uploader when the page has no owner.
        if (uploader == null && file != null) {
            Resource resource = file.getResource();
            if (resource != null) {
                uploader = resource.getOwner();
            }
        }

        if (holder.uploaderView != null) {
            String name = UserNames.getFallbackUserName(uploader);
            // The uploader line is hidden when no fallback name can be resolved.
            holder.uploaderView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.uploaderView.setText(ApplicationDelegate.getFormattedString(R.string.Uploaded_by_, name));
            }
        }

        bindPageReply(holder, file, currentPage, tagVisible);
    }

    private void bindFeedPin(final ViewHolder holder, final DecoratedFeed feed) {
        if (holder == null || feed == null) {
            Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder
                    + ", feed = " + feed);
            return;
        }
        Board board = feed.getFeed().getBoard();
        // Feeds without a board hide the pin section completely.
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
            // An empty board description falls back to the chat title.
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
                // With the flag on, the invite button follows the large-group rule instead of the
                // board's invite permission.
                if (FeatureFlags.getInstance().getBoolean(R.bool.enable_invite_members_for_all)) {
                    holder.inviteButton.setVisibility(BinderUtil.isLargeGroupChat(board) ? View.VISIBLE : View.GONE);
                } else {
                    holder.inviteButton.setVisibility(board.canInviteMembers() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void bindPagePreview(final ViewHolder holder, BinderPage page,
                                 BinderPositionComment comment, DecoratedFeed feed) {
        ImageView iv = holder.pageIconView;
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }
        View layout = holder.pagePreviewContainer;
        // Showing the preview hides the regular page container, so only one of the two is visible.
        layout.setVisibility(View.VISIBLE);
        holder.pageContainer.setVisibility(View.GONE);
        layout.setTag(feed);
        showPagePreview(holder, page, comment);
    }

    /**
     * 绑定 Title
     */
    private void bindFeedTitle(final ViewHolder holder, DecoratedFeed feed) {
        if (holder.titleView == null) {
            return;
        }
        // The AI header row swaps the title for the AI header view and skips all text binding.
        if (feed.getFeed() == ChatFeedAdapter.SPECIAL_HEADER_FEED) {
            holder.titleView.setVisibility(View.GONE);
            View header = holder.aiHeaderView;
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            return;
        }
        holder.titleView.setVisibility(View.VISIBLE);
        View header = holder.aiHeaderView;
        if (header != null) {
            header.setVisibility(View.GONE);
        }
        Feed2 t = feed.getFeed();
        Activity2 activity = t.getActivity();
        // The title's minimum width follows the name/time width plus 20dp when the name sits
        // inside the bubble; otherwise it is reset to 0 for recycled views.
        if (activity != null && activity.isNameInBubble()) {
            if (holder.nameAndTimeView != null) {
                int rc = holder.nameAndTimeView.getRealWidth()
                        + UIDeviceHelper.dpToPx(context, 20.0F);
                holder.titleView.setMinWidth(rc);
            }
        } else {
            holder.titleView.setMinWidth(0);
        }
        Feed rich = t.getBoardComment();
        if (rich != null) {
            BoardUserGroup actor = rich.getActor();
            String text;
            if (!TextUtils.isEmpty(rich.getRichText())) {
                text = rich.getRichText();
            } else {
                text = rich.getText();
            }
            Board board = rich.getBoard();
            // Subtype 30, AI boards and AI bot actors get the AI marker unless the feed hides the
            // AI tag; the && binds before ||, so the hidden-tag check applies only to the
            // board/actor case.
            if (rich.getSubtype() == 30
                    || (board.isAiAssistantBoard() || actor.isAiBot()) && !t.isAiTagHidden()) {
                bindAiThinking(holder, actor, text);
                // These marker suffixes are appended to the displayed text; whatever renders the
                // title relies on them, so they must match exactly.
                text += "~!@#_AI_TAG_~!@#";
            }
            // AI bot messages never get the edited marker.
            if (rich.isEdited() && !actor.isAiBot()) {
                text += "~!@#_EDIT_TAG_~!@#";
            }
            holder.titleView.setText(text);
        } else {

            holder.titleView.setText("");
        }
        holder.titleView.setTag(feed);

        View a = holder.titleFooterView;
        if (a != null) {
            a.setVisibility(t.isCompact() ? View.GONE : View.VISIBLE);
        }
        if (rich != null) {
            bindUrlPreview(holder, rich, feed);
        }
    }

    private void bindKeyText(final ViewHolder holder, String key) {
        if (holder.keyTextView != null) {
            // 去掉换行
            if (!TextUtils.isEmpty(key)) {
                // Line breaks are removed so the key text stays on one line.
                holder.keyTextView.setText(key.replace("\n", ""));
            } else {
                holder.keyTextView.setText("");
            }
        }
    }


    /**
     * apply the normal color
     */
    private void applyTextColors(final DecoratedFeed feed,
                                 final ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        int titleColor = 0;
        int bodyColor = 0;
        // Restricted feeds use defaultColor and outgoingBodyColor; all others use the incoming
        // pair. Zero values are skipped.
        if (feed.isRestricted()) {
            titleColor = defaultColor;
            bodyColor = outgoingBodyColor;
        } else {
            titleColor = incomingTitleColor;
            bodyColor = incomingBodyColor;
        }

        if (holder.titleTextView != null && titleColor != 0) {
            holder.titleTextView.setTextColor(titleColor);
        }
        if (holder.subtitleTextView != null && titleColor != 0) {
            holder.subtitleTextView.setTextColor(titleColor);
        }
        if (holder.bodyTextView != null && bodyColor != 0) {
            holder.bodyTextView.setTextColor(bodyColor);
            // Links use the same color as the body text.
            holder.bodyTextView.setLinkTextColor(bodyColor);
        }
    }

    private void bindCallInfo(final ViewHolder holder, DecoratedFeed feed) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, feed);
    }

    /**
     * 绑定会议和内容
     */
    private void bindMeetingAndContent(final ViewHolder holder,
                                       DecoratedFeed feed,
                                       final Context context) {
        bindMeetingTag(holder, feed);
        bindPageContent(holder, feed);
    }
}
