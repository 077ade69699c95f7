package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.core2.ApplicationDelegate;
import feature.FeatureFlags;
import app.model.BinderPage;
import app.model.BinderReference;
import app.model.BoardUserGroup;
import app.model.Feed;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.TodoEntity;
import app.model.User;
import java.util.ArrayList;
import java.util.List;

import binder.SessionManager;
import app.image.ActivityTextFormatter;
import app.image.BitmapUtil;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.ImageLoader;
import app.image.UserNames;

import app.feed.model.DecoratedFeed;

public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private BoardUserGroup attachmentBinder;

    protected ChatTextFormatter chatHelper;

    private int defaultColor = 0;
    private int outgoingBodyColor = 0;
    private int highlightState = 0;
    private int dateColor = 0;
    private int maxLines = 0;

    private int incomingTitleColor = 0;
    private int incomingBodyColor = 0;
    private int incomingLinkColor = 0;

    private BitmapDrawable audioDrawable;

    private ColorFilter colorFilter;

    private int lastRowType = 0;

    private int highlightColor = 0;

    private String getActorName(Feed2 feed) {
        return feed.getActor2().isMyself2() ? context.getString(R.string.You)
                : ActivityTextFormatter.getFileName(feed);
    }

    private BitmapDrawable cachedDrawable2;
    private BitmapDrawable cachedDrawable3;
    private BitmapDrawable cachedDrawable4;
    private BitmapDrawable cachedDrawable5;
    private BitmapDrawable cachedDrawable6;
    private BitmapDrawable cachedDrawable7;
    private BitmapDrawable cachedDrawable8;
    private BitmapDrawable cachedDrawable9;
    private BitmapDrawable awaitingDrawable;
    private Bitmap meetIcon;
    private Bitmap quoteIcon;

    private void updateExternalIndicator(ViewHolder holder, DecoratedFeed item) {
        if (holder.replyBaseIcon == null) {
            return;
        }

        // Restricted items and type 9 never show the indicator, whatever their position or the
        // flags.
        if (item.isRestricted() || item.getType() == 9) {
            holder.replyBaseIcon.setVisibility(View.GONE);
            return;
        }

        final BoardUserGroup from = item.getFeed().getActor2();
        // The indicator shows only on the first row of a group, with the feature flag on and the
        // session verified. The actor's user group id must also differ from the session value it
        // is compared against.
        if (isFirstInGroup(getItemPosition(item))
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_external_indicator)
                && SessionManager.getInstance().isVerified()
                && !from.getUserGroupId().equals(SessionManager.getInstance().getAvatarUrl())) {
            holder.replyBaseIcon.setVisibility(View.VISIBLE);
        } else {
            holder.replyBaseIcon.setVisibility(View.GONE);
        }
    }

    private void bindToDoCreator(DecoratedFeed item, ViewHolder holder) {

        // The to-do is used without a check, so this is only bound for feeds that carry one.
        final TodoEntity binderTodo = item.getFeed().getTodo();
        final String name = binderTodo.getName();

        if (holder.keyText != null) {
            if (!TextUtils.isEmpty(name)) {
                holder.keyText.setText(name);
            } else {
                // Text is cleared explicitly, so a recycled view does not keep the previous row's
                // name.
                holder.keyText.setText("");
            }
        }

        if (holder.tagLayout != null) {
            holder.tagLayout.setVisibility(View.VISIBLE);
            // The background is removed so the tag does not keep styling from another row type.
            holder.tagLayout.setBackground(null);
        }

        if (holder.editIcon != null) {
            holder.editIcon.setImageResource(R.drawable.ic_action_type_to_do);
            holder.editIcon.setVisibility(View.VISIBLE);
        }

        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.VISIBLE);
            final String createName  = UserNames.getContactInitials(binderTodo.getCreator());
            holder.moreText.setText(ApplicationDelegate.getFormattedString(R.string.Created_by_, createName));
        }
    }

    private String getChatTitle(DecoratedFeed item) {
        if (item == null) {
            return null;
        }

        return chatHelper.getDisplayName(item.getFeed());
    }

    private void applyColors(DecoratedFeed item, ViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }

        int titleColor = 0;
        int iconColor = 0;

        // Restricted items use the default and highlight colors, and all other items use the
        // incoming palette. A color of 0 leaves the view's current color as it is.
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
            // LightingColorFilter(0xFF000000, c) multiplies every channel by zero, apart from a
            // full alpha, and then adds c. Any icon pixel therefore becomes exactly color c, with
            // its own alpha kept.
            holder.fileIcon.setColorFilter(new LightingColorFilter(0xFF000000, iconColor));
        }
        // Each child of contentLayout is cast to ViewGroup, so every attachment row added there
        // has to be a ViewGroup. Only children that contain iv_file_icon are tinted.
        if (holder.contentLayout != null && iconColor != 0) {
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

    private void bindQuote(ViewHolder holder, DecoratedFeed item) {
        if (null == item) {
            return;
        }

        BinderReference ref = item.getFeed().getTodoReference();
        if (ref != null) {
            bindReference(holder, ref, ref.isResolved(), item.isRestricted());
        }
    }

    private void bindFile(ViewHolder holder, DecoratedFeed item, Feed fileFeed) {
        bindFeed(holder, item, fileFeed);
    }

    private void bindItemContent(ViewHolder holder, DecoratedFeed item) {
        Feed fileFeed = item.getFeed().getTodoComment();
        bindToDoCreator(item, holder);

        // Type 605 binds the to-do's comment feed, and type 606 binds the to-do reference. Other
        // types show only the creator details.
        if (item.getFeed().getFeedType() == 605) {
            bindFile(holder, item, fileFeed);
        } else if (item.getFeed().getFeedType() == 606) {
            bindQuote(holder, item);
        }
    }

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
            // The favorite marker view must be an ImageView, because it is cast to one when
            // tinted.
            favorLayout.setVisibility((item.getFeed().isFavorite()) ? View.VISIBLE : View.GONE);
            if (textColor != 0) {
                ((ImageView) favorLayout).setColorFilter(textColor);
            }
        }
    }

    /**
     * Returns actionAssignedBy unchanged when signatureFile is null. Otherwise the incoming value
     * is replaced.
     */
    private static String buildAssignedText(Context context, SignatureFile signatureFile, Feed2 feed, String actionAssignedBy, String prefix) {
        if (signatureFile != null) {
            // In signing order only the first signee is named, so getSignees() must not be empty
            // here.
            if (signatureFile.isSignByOrder()) {
                User signUser = signatureFile.getSignees().get(0).getActor();
                String firstUserName = signUser.isMyself2() ? ApplicationDelegate.getString2(R.string.you) : UserNames.getFallbackUserName(signUser);
                // For a placeholder user, the name resolved from the feed wins when it is
                // non-empty. Otherwise the fallback or "you" name stays.
                if (signUser.isPlaceholder()) {
                    final String username = ActivityTextFormatter.resolvePlaceholder(feed, signUser.getUserId(), 203);
                    if (!TextUtils.isEmpty(username)) {
                        firstUserName = username;
                    }
                }
                actionAssignedBy = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, firstUserName);
            } else {
                List<SigningTask> signees = signatureFile.getSignees();
                List<User> members = new ArrayList<>();
                boolean isSelf = false;
                for (SigningTask signee : signees) {
                    User signUser = signee.getActor();
                    members.add(signUser);
                    if (signUser.isMyself2()) {
                        isSelf = true;
                    }
                }
                // When there are no signees, the generic "Member" label is used.
                String firstUserName = context.getString(R.string.Member);
                if (!members.isEmpty()) {
                    User member = members.get(0);
                    // If the current user is any signee, the first name shown is "you", even when
                    // the first signee is someone else.
                    firstUserName = isSelf ? context.getString(R.string.you) : UserNames.getFallbackUserName(member);
                    if (member.isPlaceholder()) {
                        final String username = ActivityTextFormatter.resolvePlaceholder(feed, member.getUserId(), 203);
                        if (!TextUtils.isEmpty(username)) {
                            firstUserName = username;
                        }
                    }
                }

                // The count picks the wording. For example, 4 signees give "first user and 3
                // others", because members.size() - 1 = 3.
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

    private void bindMessageText(ViewHolder holder, DecoratedFeed item, Context context) {
        bindHeader(holder, item, true);

        TextView infoLabel = holder.infoText;
        if (infoLabel != null) {
            // The item is stored as a tag so click handlers can get the feed from the view.
            infoLabel.setTag(item);
            String text = ActivityTextFormatter.getItemName(item.getFeed());
            if (!TextUtils.isEmpty(text)) {
                holder.infoText.setText(text);
            } else {
                holder.infoText.setText("");
            }
        }
    }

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
        // Only feed code 602 produces text. Any other code clears the comment line.
        if (feedCode == 602) {
            text = ApplicationDelegate.getFormattedString(R.string.x_updated_this_to_do, actorName);
        }
        TextView updateText = holder.replyCommentText;
        if (updateText != null) {
            updateText.setText(text);
        }
    }

    private void bindFeedBookmark(ViewHolder holder, DecoratedFeed item) {
        if (item == null || holder == null) {
            return;
        }

        BinderPage page = item.getFeed().getFirstPage();
        if (page == null) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }
        // Only pages of type 60 are shown as bookmarks. Any other page type leaves the row as it
        // was.
        if (page.getPageType() != 60) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!", page.getPageType());
            return;
        }

        // Stays true while no thumbnail, title or description is shown. The URL then becomes the
        // main content.
        boolean noContent = true;

        String title = null;
        // The file name takes precedence over the page name when the page has a file.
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
        if (!page.hasThumbnail()) {
            // tagLayout, infoText, urlText and nameText are used without null checks, so a
            // bookmark row layout must provide all of them.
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
                // The new size is set before the load is issued, so the loader works with the
                // final frame size.
                holder.editIcon.setLayoutParams(lp);
            }
            // Finally issue image load
            ImageLoader.loadPageThumbnailSized(page, holder.editIcon, thumbWidth, thumbHeight);
        }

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
            // When the URL is the only content, it wraps over several lines and is linkified.
            // Otherwise it is a single truncated line with no autolink.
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

    private void bindActionText(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed2 feed = item.getFeed();
        String actorName = getActorName(feed);

        String prefix = "";
        TodoEntity todo = feed.getTodo();
        if (null != todo) {
            // The marker is put before the to-do name so that bindSpannableText can locate the
            // name inside the formatted text. The prefix stays empty when there is no to-do.
            prefix = "~!@#@!~" + todo.getName();
        }

        String actionText;
        String deletedName = "";

        final int feedCode = item.getFeedCode();
        // Any feed code not listed here produces empty action text.
        switch (feedCode) {
            case 600: {
                BoardUserGroup group = feed.getActivityTodo().getAssignee();
                // With no assignee, the text stays empty rather than showing an assignment with no
                // name.
                if (group == null) {
                    actionText = "";
                    break;
                }
                if (group.isPlaceholder()) {
                    final String username = ActivityTextFormatter.resolvePlaceholder(feed, group.getUserId(), 203);
                    // A placeholder whose name cannot be resolved gives empty text rather than an
                    // unnamed assignment.
                    actionText = !TextUtils.isEmpty(username)
                            ? ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, username) : "";
                } else {
                    String userName;
                    if (group.isMyself2()) {
                        userName = ApplicationDelegate.getString2(R.string.you);
                    } else {
                        userName = UserNames.getContactInitials(group);
                    }
                    actionText = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, userName);
                }
                break;
            }
            case 612:
                actionText = ApplicationDelegate.getFormattedString(R.string.user_marked_action_as_completed, actorName, prefix);
                break;
            case 603:
                // A deleted to-do is named from the activity's to-do with the same marker, not
                // from getTodo().
                deletedName = "~!@#@!~" + feed.getActivityTodo().getName();
                actionText = ApplicationDelegate.getFormattedString(R.string.user_deleted_action, actorName, deletedName);
                break;
            case 604: {
                if (todo == null) {
                    actionText = "";
                    break;
                }
                BoardUserGroup actorGroup = feed.getFirstEffectedUser();
                // The row counts as an assignment only when the first affected user has a
                // non-empty group name. Otherwise it reads as "Removed the assignee".
                boolean isAssignee = actorGroup != null && !TextUtils.isEmpty(actorGroup.getGroupName());
                if (isAssignee) {
                    if (actorGroup.isMyself2()) {
                        actionText = ApplicationDelegate.getFormattedString(R.string.action_assigned_to_user, prefix, this.context.getString(R.string.you));
                    } else {
                        String userName = UserNames.getContactInitials(actorGroup);
                        if (actorGroup.isPlaceholder()) {
                            final String username = ActivityTextFormatter.resolvePlaceholder(feed, actorGroup.getUserId(), 203);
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
                long dueDateMills = feed.getTodoDueDate();
                // A due date of today uses its own wording, without a date. Any other date is
                // formatted relative to now.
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
     * Builds the inline badge icon for a row, or returns null for a kind with no case. Most
     * drawables are cached per kind and per restricted/unrestricted state, so a filter set here
     * also changes every span already holding that drawable.
     */
    private ImageSpan createBadgeSpan(DecoratedFeed item, BadgeKind kind) {
        BitmapDrawable drawable = null;
        int alignment = 0;

        // Types 3, 17, 18 and 20 always take lastRowType. Types 2, 21 and 22 give a QUOTE badge
        // the link color and other badges the body color. Every other type uses the body color.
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

        switch (kind) {
            case MEET:
                if (item.isRestricted()) {
                    if (cachedDrawable6 == null) {
                        cachedDrawable6 = createIconDrawable(R.drawable.ic_chat_meet);
                    }
                    // A color of 0 means unset. The cached drawable then keeps whatever filter it
                    // got on an earlier call instead of being reset.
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
                // Only the QUOTE badge sits on the bottom edge; every other kind sits on the
                // baseline.
                alignment = DynamicDrawableSpan.ALIGN_BOTTOM;
                break;
            case FILE:
                alignment = DynamicDrawableSpan.ALIGN_BASELINE;
                Feed2 feed = item.getFeed();
                SignatureFile signatureFile = feed.getFeedSignatureFile();

                // A feed of type 1200 whose signature file has status 30 and is not self-signed
                // gets a new, uncached drawable tinted with colorFilter. Tinting a shared cached
                // drawable here would also change the other file badges.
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
        return (drawable == null) ? null : new ImageSpan(drawable, alignment);
    }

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
        List<Resource> files = item.getFeed().getEmailAttachmentFiles();
        // With no attachments, the attachment views are hidden so a recycled row does not show the
        // previous row's files.
        if (files != null && !files.isEmpty()) {
            bindAttachments(item, holder);
        } else {
            hideAttachments(holder);
        }

        // Colors are applied last, because they tint the attachment icons that bindAttachments has
        // just added.
        applyColors(item, holder);
    }

    enum BadgeKind {
        QUOTE, FILE, MEET, TODO, TRANSACTION
    }
}
