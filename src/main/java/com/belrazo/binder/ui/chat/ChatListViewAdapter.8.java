package com.belrazo.binder.ui.chat;

import app.mvp.BaseFeedAdapter;

import app.branding.BrandingManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Adapter;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.mepsdk.R;
import app.model.Board;
import model.BoardMember;
import app.model.EntityBase;
import app.model.Feed2;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.image.DateTextFormatter;

import app.feed.model.DecoratedFeed;

/**
 * Adapter for chat feed rows; it binds each DecoratedFeed by feed type and also acts as the click
 * and long-click listener for the tagged child views.
 */
public class ChatListViewAdapter extends BaseFeedAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    public enum ChatMode {
        NONE, CHAT
    }

    protected ChatTextFormatter chatHelper;
    private ChatItemListener listener;

    private int fontSize = BrandingManager.getInstance().getOutgoingBackgroundColor2();
    private int imageMaxHeight = BrandingManager.getInstance().getIncomingBackgroundColor2();

    private Bitmap quoteIcon;
    private Bitmap fileIcon;
    private Bitmap meetIcon;
    private Bitmap todoIcon;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable cachedDrawable2;
    private BitmapDrawable cachedDrawable3;
    private BitmapDrawable cachedDrawable4;
    private BitmapDrawable cachedDrawable5;
    private BitmapDrawable cachedDrawable6;
    private BitmapDrawable cachedDrawable7;
    private BitmapDrawable cachedDrawable8;
    private BitmapDrawable cachedDrawable9;
    private BitmapDrawable awaitingDrawable;
    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();
    private boolean hideReadStatus = false;
    private BoardMember userGroup;
    private EntityBase selectedObject;
    private int highlightColor = 0;
    private Context mContext;

    /**
     * method: releaseResources
     * <p>
     * release cached resources
     * </p>
     */
    public void releaseResources() {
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
        // cancel(true) may interrupt running tasks. The map is set to null only when it held
        // tasks, so an empty map stays usable.
        if (asyncTasks != null && !asyncTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> entry : asyncTasks.entrySet()) {
                AsyncTask task = entry.getValue();
                task.cancel(true);
            }
            asyncTasks = null;
        }

        // Drawables are only released by reference and not recycled, unlike the bitmaps above.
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

    public void selectEarliestItem() {

        Board board = new Board();
        board.setObjectId(chatHelper.getBoardId());
        List<BoardMember> userGroups = board.getMembers();
        if (!userGroups.isEmpty()) {
            for (BoardMember group : userGroups) {
                if (!group.isMyself()) {
                    if (!group.isRemoved() && !group.isPending()) {
                        this.userGroup = group;
                        break;
                    }
                }
            }
            for (BoardMember group : userGroups) {
                if (!group.isMyself()) {
                    if (!group.isRemoved() && !group.isPending()) {
                        // Only reached for active members, and the first loop has then already set
                        // userGroup, so it is not null here.
                        if (userGroup.getJoinedTime() > group.getJoinedTime()) {
                            userGroup = group;
                        }
                    }
                }

            }

        }
    }

    /**
     * Items are matched by reference, not equals(); returns null for the last item or an item not
     * in the adapter.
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

    @Override public boolean filterItem(DecoratedFeed item, String filter) {
        // The filter must not be null. Only "chat" narrows the list; any other filter keeps every
        // item.
        if (filter.equals("chat")) {
            return item.isChat();
        } else {
            return true;
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // Both tags are set when the view is created; the holder tag must be present, or the field
        // reads below would fail.
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_key_2);
        GradientDrawable background = (GradientDrawable) view.getTag(R.id.tag_key_1);
        DecoratedFeed item = getItem(position);
        if (item == null) {
            return;
        }
        // Each child view carries the item in its tag so the shared click handlers can find which
        // feed was clicked.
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

        // Header, sender, time and status are bound for every type before the type-specific
        // content.
        bindItemHeader(holder, position, item.getFeed());

        bindSenderInfo(holder, item);

        bindTimestamp(holder, item);

        updateExternalIndicator(holder, item);

        bindAvatarIcon(holder, item);

        bindReadStatus(holder, item);

        bindFlagIcon(holder, item);


        boolean isRadiusView = false;
        switch (item.getFeedType()) {
            case 0:
                bindCardHeader(holder,item);
                break;
            case 1:
                bindPicture(holder,item);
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
        float ovalRadius = mContext.getResources().getDimension(R.dimen.chat_bubble_radius);
        float ovalBottom = 0;
        if (background != null) {
            float[] outerRadii;
            if (item.isOutgoing()) {
                // fontSize holds the branding outgoing bubble color and is used here as a color.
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
                // A zero color leaves the incoming background as the layout defined it.
                if (this.imageMaxHeight != 0) {
                    background.setColor(this.imageMaxHeight);
                }
                if(!isFirstInGroup(position) || isLastInGroup(position)) {
                    if((!isFirstInGroup(position)) && (!isLastInGroup(position))) {
                        outerRadii = new float[]{(float) 0, (float) 0, ovalRadius, ovalRadius, ovalRadius, ovalRadius, (float) 0, (float) 0};
                        ovalBottom = ovalRadius;
                        // Zeroing ovalRadius here also squares the top-left corner of tagLayout
                        // and editIcon below, matching the squared corner of the incoming bubble.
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
            // Without a bubble background, inner views get square corners.
            ovalRadius = 0;
            ovalBottom = 0;
        }

        // chat bubble view
        if (isRadiusView) {
            if ((holder.tagLayout != null) && (holder.tagLayout.getBackground() != null)) {
                ((GradientDrawable) holder.tagLayout.getBackground()).setCornerRadii(new float[]{ovalRadius, ovalRadius, ovalBottom, ovalBottom, (float) 0, (float) 0, (float) 0, (float) 0});
            }
            if(holder.editIcon!=null) {
                ((RoundImageView)holder.editIcon).setCornerRadius(ovalRadius, ovalBottom, 0,0);
            }
        }

        if (item.getFeedType() == 25) {
            if (holder.infoText != null && holder.infoText.getBackground() != null) {
                // A fresh drawable is built each bind so corner radii set for one row do not carry
                // over to a recycled view.
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setColor(highlightColor);
                drawable2.setCornerRadii(new float[]{ovalRadius, ovalRadius, ovalBottom, ovalBottom, (float) 0, (float) 0, (float) 0, (float) 0});

                holder.infoText.setBackground(drawable2);
            }
        }

        if (selectedObject != null && (selectedObject instanceof Feed2) &&
                selectedObject.getId().equals(item.getFeed().getId())) {
            // The dark highlight is only chosen on Android Q and later; older versions always use
            // the light highlight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    AndroidUtils.isDarkTheme(context)) {
                view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                        R.color.highlight_dark, null));
            } else {
                view.setBackgroundColor(context.getResources()
                        .getColor(R.color.highlight_light));
            }
        } else {
            // Recycled views must be reset, or a previous selection highlight would remain.
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        bindSelectionState(holder, item);
    }

    public void clearListener() {
        this.listener = null;
    }

    private List<Boolean> continuationFlags;
    /**
     * Rebuilds one flag per item, walking from the newest item back to the oldest and inserting at
     * index 0 so list order matches adapter positions. A flag is true when an item starts a new
     * day compared with the later item last marked. Types 14 and 12 are always flagged, and items
     * with no feed are never flagged.
     */
    public void updateHeaderFlags() {
        continuationFlags.clear();
        if (getCount() > 0) {
            Feed2 feed = getItem(getCount()-1).getFeed();
            // With no feed on the last item, Long.MAX_VALUE is used as the reference time, so the
            // next dated item is compared against it rather than a real day.
            long lastTime = (feed!=null)?feed.getCreatedTime(): Long.MAX_VALUE;
            for (int i = getCount()-2; i >= 0; i--) {
                DecoratedFeed item = getItem(i);
                // Null items add no flag, so the flags shift by one against positions after such
                // an item.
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
                        if (DateTextFormatter.isSameDay(lastTime, feedTime)) {
                            continuationFlags.add(0, false);
                        } else {
                            continuationFlags.add(0, true);
                            // The reference only moves when a day boundary is found, so a run of
                            // same-day items is compared against the first item of that run.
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
        // Ids are positions, so they are not stable when items are inserted or removed.
        return position;
    }

    // two view types per feed type: the even one for outgoing or shared layouts, the odd one for incoming
    @Override
    public int getItemViewType(int position) {
        DecoratedFeed item = getItem(position);
        if (item == null) {
            // Null items get IGNORE_ITEM_VIEW_TYPE so no cached view of a real type is reused for
            // them.
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        } else if (isSpecialItemType(item.getFeedType())) {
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
        // Must stay larger than any value getItemViewType returns. With feed types up to 35 the
        // largest is 35 * 2 + 1 = 71, so 72 slots are needed; a feed type of 36 or more would need
        // this raised.
        return 72;
    }

}
