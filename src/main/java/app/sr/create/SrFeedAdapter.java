/*
 * Renders a service-request detail screen as one RecyclerView list. Adapter position 0 is a header
 * built from the UserBinder, type color, owner id and attachment count, and each later position p
 * shows items.get(p - 1). Feed types 104, 250 and 1502 use the operation layout, and every other
 * type uses the feed item layout, which shows a comment for 102 or a clickable attachment name for
 * 200. Tapping an attachment name goes to the SrFeedListener, tapping the header's attachment
 * views opens SrAttachmentListFragment, and a long press on a feed row records its index for
 * getSelectedItem. Only setAttachmentCount notifies RecyclerView; the other setters wait for a
 * later bind.
 */
package app.sr.create;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.ApplicationDelegate;
import app.image.ActivityTextFormatter;
import app.image.BinderUtil;
import app.image.DateFormatUtils;
import app.image.DateTextFormatter;
import app.image.FileUtils;
import app.model.BinderEntity;
import app.model.BoardUserGroup;
import app.model.Feed;
import app.model.Feed2;
import app.model.UserBinder;
import app.binder.SessionManager;
import parcel.ParcelUtils;
import theme.ThemeColors;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;

import java.util.ArrayList;
import java.util.List;

public class SrFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * Feed entries after the header; index i is shown at adapter position i + 1. After setItems
     * this is the caller's own list, so add and remove calls change that list.
     */
    private List<Feed2> items;
    /**
     * Source of the header's title, description, times and the data handed to the attachment list.
     * While it is null, bindHeader writes nothing.
     */
    private UserBinder binder;

    private SrFeedListener listener;
    /**
     * An index into items, not an adapter position, set by a long press. It starts at 0 and
     * becomes -2 if the pressed holder was not bound.
     */
    private int selectedPosition;

    /**
     * Parsed with Color.parseColor for the type badge, so it must hold a parseable color before
     * the header binds, or parseColor throws.
     */
    private String typeColor;
    /**
     * A value of 0 or less hides the header's attachment count, icon and label.
     */
    private int attachmentCount;
    /**
     * Zero-padded into the last twelve digits of the item id given to the badge's BinderEntity.
     */
    private long ownerId;

    public SrFeedAdapter() {
        this.items = new ArrayList<>();
    }

    /**
     * Dispatches on holder class rather than on view type. Feed and operation holders subtract 1
     * to skip the header, so position 3 binds items.get(2).
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder);
        } else if (holder instanceof FeedItemHolder) {
            Feed2 item = items.get(position - 1);
            bindFeedItem((FeedItemHolder) holder, item);
        } else if (holder instanceof OperationHolder) {
            Feed2 item = items.get(position - 1);
            bindOperation((OperationHolder) holder, item);
        }
    }

    /**
     * The avatar, name and time are set for every feed. Only types 200 and 102 then switch between
     * the attachment link and the comment body; other types leave those two views untouched.
     */
    private void bindFeedItem(FeedItemHolder holder, Feed2 item) {
        BoardUserGroup userGroup = item.getActor();
        CoverLoader.showUserAvatarFor(holder.avatarView,userGroup,false);
        String fullname = ActivityTextFormatter.getFileName(item);
        String datetime = DateTextFormatter.formatTime(item.getTimestamp());
        holder.nameAndTimeView.setNameAndTime(fullname, datetime);
        if (item.getFeedType() == 200) {
            holder.commentView.setVisibility(View.GONE);
            holder.attachmentView.setTextColor(ThemeColors.getColor(holder.attachmentView, R.attr.colorPrimary));
            String itemName = ActivityTextFormatter.getItemName(item);
            if (holder.attachmentView != null) {
                holder.attachmentView.setText(itemName);
            }
            holder.attachmentView.setVisibility(View.VISIBLE);
            holder.attachmentView.setOnClickListener(v -> notifyItemSelected(item, v));

        } else if (item.getFeedType() == 102) {
            holder.attachmentView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.VISIBLE);
            Feed feed = item.getBaseFeed();
            String body = FileUtils.getDisplayName(feed);
            if (feed.isEdited()) {
                // marker the rich text view renders as an "edited" tag
                body += "~!@#_EDIT_TAG_~!@#";
            }
            holder.commentView.setText(body);
        }
    }

    /**
     * Fills the header only when a binder is set. The submit time, reopen time and attachment
     * actions all read binder, so they run only inside this check.
     */
    private void bindHeader(HeaderHolder holder) {
        if (binder != null) {
            holder.titleView.setText(BinderUtil.getMeetDisplayName(binder));
            holder.descView.setText(binder.getBoardBinder().getDescription());
            bindSubmitTime(holder);
            bindReopenTime(holder);
            bindHeaderActions(holder);
            holder.typeBadgeView.setTypeColor(Color.parseColor(typeColor));
            if (binder != null) {
                BinderEntity binderEntity = new BinderEntity();
                binderEntity.setObjectId(SessionManager.getInstance().getAvatarUrl());
                // The owner id is zero-padded to twelve digits to form a UUID-shaped item id, so
                // ownerId 42 gives 00000000-0000-0000-0000-000000000042. The badge text is
                // whatever getItemName returns for this entity.
                binderEntity.setItemId(String.format("00000000-0000-0000-0000-%012d", ownerId));
                holder.typeBadgeView.setText(binderEntity.getItemName());
            }

            // Icons are tinted white only on Android 10 and later when the dark theme is active.
            // Otherwise their current tint is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkTheme(ApplicationDelegate.getContext())) {
                    holder.titleIconView.setColorFilter(Color.WHITE);
                    holder.descIconView.setColorFilter(Color.WHITE);
                    holder.addTimeIconView.setColorFilter(Color.WHITE);
                    holder.attachmentIconView2.setColorFilter(Color.WHITE);
                }
            }
        }
    }

    /**
     * Type 1502 shows the info icon and a completion line naming the actor, using the localized
     * You string when the actor is the current user. Other types show the delete icon, with
     * message text for 104 and file text for 250. The date and time are set for every type.
     */
    private void bindOperation(OperationHolder holder, Feed2 item) {
        if (item.getFeedType() == 1502) {
            holder.operationIconView.setVisibility(View.GONE);
            holder.infoIconView.setVisibility(View.VISIBLE);
            holder.infoTextView.setText(ApplicationDelegate.getFormattedString(R.string.x_completed_this_request, item.getActor().isMyself2() ? holder.infoTextView.getResources().getString(R.string.You) : ActivityTextFormatter.getFileName(item)));
        } else {
            holder.infoIconView.setVisibility(View.GONE);
            holder.operationIconView.setVisibility(View.VISIBLE);
            holder.operationIconView.setImageResource(R.drawable.ic_delete_msg);
            if (item.getFeedType() == 104) {
                holder.infoTextView.setText(ApplicationDelegate.getFormattedString(R.string.deleted_a_message_, ActivityTextFormatter.getFileName(item)));
            } else if (item.getFeedType() == 250) {
                holder.infoTextView.setText(ApplicationDelegate.getFormattedString(R.string.deleted_a_file, ActivityTextFormatter.getFileName(item)));
            }
        }
        holder.dateTimeView.setText(DateFormatUtils.formatDateTime(item.getTimestamp()));
    }

    /**
     * Taps are dropped when no listener is set, and the anchor view is not passed on.
     */
    private void notifyItemSelected(Feed2 item, View anchor) {
        if (listener != null) {
            listener.onAttachmentClick(item);
        }
    }

    /**
     * All three attachment views send taps to this adapter's onClick, even while hidden. The count
     * text is refreshed only when it is visible: an attachmentCount of 3 shows 3, and 0 hides all
     * three views.
     */
    private void bindHeaderActions(HeaderHolder holder) {
        holder.attachmentCountView.setOnClickListener(this);
        holder.attachmentIconView.setOnClickListener(this);
        holder.attachmentLabelView.setOnClickListener(this);
        int visibility = attachmentCount > 0 ? View.VISIBLE : View.GONE;
        if (holder.attachmentLabelView != null) {
            holder.attachmentLabelView.setVisibility(visibility);
        }

        if (holder.attachmentIconView != null) {
            holder.attachmentIconView.setVisibility(visibility);
        }

        if (holder.attachmentCountView != null) {
            holder.attachmentCountView.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                holder.attachmentCountView.setText(String.valueOf(attachmentCount));
            }
        }
    }

    /**
     * Uses the Submitted_x string for a time that is today or yesterday and Submitted_on_x for
     * anything older. In both cases the date text comes from DateFormatUtils.formatDate.
     */
    private void bindSubmitTime(HeaderHolder holder) {
        CharSequence addTimeTxt;
        long addTime = binder.getCreatedTime();
        if (DateTextFormatter.isToday(addTime) || DateTextFormatter.isYesterday(addTime)) {
            addTimeTxt =
                    ApplicationDelegate.getFormattedString(R.string.Submitted_x,
                            DateFormatUtils.formatDate(addTime), false, true);
        } else {
            addTimeTxt =
                    ApplicationDelegate.getFormattedString(R.string.Submitted_on_x,
                            DateFormatUtils.formatDate(addTime), false, true);
        }
        holder.addTimeView.setText(addTimeTxt);
    }

    /**
     * A reopened time of 0 hides the reopen text and icon. Any other value shows both, using the
     * same today-or-yesterday string choice as bindSubmitTime.
     */
    private void bindReopenTime(HeaderHolder holder) {
        long reopenTime = binder.getReopenedTime();
        if (reopenTime != 0) {
            holder.reopenTimeView.setVisibility(View.VISIBLE);
            holder.reopenIconView.setVisibility(View.VISIBLE);
            CharSequence reopenTimeTxt;
            if (DateTextFormatter.isToday(reopenTime) || DateTextFormatter.isYesterday(reopenTime)) {
                reopenTimeTxt =
                        ApplicationDelegate.getFormattedString(
                                R.string.Reopened_x,
                                DateFormatUtils.formatDate(reopenTime),
                                false,
                                true);
            } else {
                reopenTimeTxt =
                        ApplicationDelegate.getFormattedString(
                                R.string.Reopened_on_x,
                                DateFormatUtils.formatDate(reopenTime),
                                false,
                                true);
            }
            holder.reopenTimeView.setText(reopenTimeTxt);
        } else {
            holder.reopenTimeView.setVisibility(View.GONE);
            holder.reopenIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Does not notify RecyclerView; the header picks up the new binder the next time it binds.
     */
    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public void setTypeColor(String typeColor) {
        this.typeColor = typeColor;
    }

    /**
     * One extra row for the header, so an empty items list still gives a count of 1.
     */
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    // position 0 is the header; deletions and completions use the operation layout
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 2;
        } else if (items.get(position - 1).getFeedType() == 104
                || items.get(position - 1).getFeedType() == 1502
                || items.get(position - 1).getFeedType() == 250) {
            return 1;
        }
        // Every other feed type, including 102 and 200, uses the feed item layout.
        return 0;
    }

    /**
     * Shared by the header's attachment views. It copies the current binder into a UserBinderVO
     * and wraps it as a Parcelable under the key UserBinderVO. It then starts the activity class
     * Navigator returns for 8, with SrAttachmentListFragment and its TAG, using the application
     * context rather than the clicked view's.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        Parcelable parcel = ParcelUtils.wrap(userBinderVO);
        bundle.putParcelable("UserBinderVO",
                parcel);
        Class listActivityClass = Navigator.getActivityClass(8);
        UIDeviceHelper.startStackActivityWithTag(ApplicationDelegate.getContext(), listActivityClass,
                SrAttachmentListFragment.class.getName(),
                bundle,
                SrAttachmentListFragment.TAG);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // These values must match what getItemViewType returns. Any other value, which in practice
        // is 1, inflates the operation layout.
        int feedViewType = 0;
        int headerViewType = 2;
        if (viewType == feedViewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sr_feed_item_layout, parent, false);
            return new FeedItemHolder(itemView);
        } else if (viewType == headerViewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sr_detail_header_layout, parent, false);
            return new HeaderHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mx_item_sr_operation, parent, false);
            return new OperationHolder(itemView);
        }
    }


    /**
     * Returns the last long-pressed entry only if it is still in range and is of type 102, and
     * null otherwise. Because selectedPosition starts at 0, before any long press this returns the
     * first entry when that entry is of type 102.
     */
    public Feed2 getSelectedItem() {
        if (selectedPosition >= 0 && items != null
                && selectedPosition < items.size()) {
            Feed2 item = items.get(selectedPosition);
            if (item.getFeedType() == 102) {
                return item;
            }
        }
        return null;
    }

    /**
     * Neither addItems nor removeItems notifies RecyclerView, so the list redraws only when a
     * notify call follows.
     */
    public void addItems(List<Feed2> items) {
        this.items.addAll(items);
    }

    public void removeItems(List<Feed2> items) {
        // removeAll drops every entry that equals any of the given ones.
        this.items.removeAll(items);
    }

    /**
     * The only setter that redraws anything, and it redraws just the header at position 0.
     */
    public void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
        notifyItemChanged(0);
    }

    /**
     * Keeps the caller's list rather than a copy, and does not notify RecyclerView.
     */
    public void setItems(List<Feed2> items) {
        this.items = items;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setListener(SrFeedListener listener) {
        this.listener = listener;
    }

    /**
     * A long press on the row and a long press on the rich text body both record the position.
     * Both handlers return false, so the long press is not consumed.
     */
    class FeedItemHolder extends RecyclerView.ViewHolder {

        private MXCoverView avatarView;
        private NameAndTimeTextView nameAndTimeView;
        private FlexibleRichTextView commentView;
        private TextView attachmentView;

        public FeedItemHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            avatarView.setLongClickable(false);
            nameAndTimeView = itemView.findViewById(R.id.tv_name_and_time);
            nameAndTimeView.setLongClickable(false);
            commentView = itemView.findViewById(R.id.tv_comment);
            commentView.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {

                @Override
                public void onImageClick(ImageView view) {

                }

                @Override
                public boolean onViewLongClick(View view) {
                    rememberPosition();
                    return false;
                }
            });
            attachmentView = itemView.findViewById(R.id.tv_attachment);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(v -> onLongClick(v));
        }

        private boolean onLongClick(View v) {
            rememberPosition();
            return false;
        }

        private void rememberPosition() {
            // Subtracts 1 for the header so the stored value indexes items.
            // getBindingAdapterPosition gives -1 when the holder is unbound, so the stored value
            // becomes -2, which getSelectedItem rejects.
            SrFeedAdapter.this.selectedPosition = getBindingAdapterPosition() - 1;
        }
    }

    /**
     * titleIconView, descIconView, addTimeIconView and attachmentIconView2 are used only for the
     * dark-theme tint in bindHeader.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView descView;
        private TextView addTimeView;
        private TextView reopenTimeView;
        private TextView attachmentCountView;
        private ImageView attachmentIconView;
        private TextView attachmentLabelView;
        private MXSRTypeBadgeView typeBadgeView;
        private ImageView reopenIconView;
        private ImageView titleIconView;
        private ImageView descIconView;
        private ImageView addTimeIconView;
        private ImageView attachmentIconView2;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_sr_title);
            descView = itemView.findViewById(R.id.tv_sr_desc);
            addTimeView = itemView.findViewById(R.id.tv_sr_addtime);
            reopenTimeView = itemView.findViewById(R.id.tv_sr_reopen_time);
            attachmentCountView = itemView.findViewById(R.id.tv_sr_attachment_count);
            attachmentIconView = itemView.findViewById(R.id.iv_sr_attachment);
            attachmentLabelView = itemView.findViewById(R.id.tv_sr_attachment);
            typeBadgeView = itemView.findViewById(R.id.tv_type_badge);
            reopenIconView = itemView.findViewById(R.id.iv_sr_reopen_time);

            titleIconView = itemView.findViewById(R.id.iv_sr_title);
            descIconView = itemView.findViewById(R.id.iv_sr_desc);
            addTimeIconView = itemView.findViewById(R.id.iv_sr_addtime);
            attachmentIconView2 = itemView.findViewById(R.id.iv_sr_attachment);
        }
    }

    /**
     * bindOperation shows exactly one of operationIconView and infoIconView and hides the other.
     */
    class OperationHolder extends RecyclerView.ViewHolder {

        private ImageView operationIconView;
        private ImageView infoIconView;
        private TextView infoTextView;
        private TextView dateTimeView;

        public OperationHolder(@NonNull View itemView) {
            super(itemView);
            operationIconView = itemView.findViewById(R.id.iv_operation);
            infoIconView = itemView.findViewById(R.id.iv_info);
            infoTextView = itemView.findViewById(R.id.tv_info);
            dateTimeView = itemView.findViewById(R.id.tv_date_time);
        }
    }

    /**
     * Receives type 200 feeds whose attachment name was tapped. It is set through setListener, and
     * taps are dropped while it is null.
     */
    interface SrFeedListener {
        void onAttachmentClick(Feed2 item);
    }
}
