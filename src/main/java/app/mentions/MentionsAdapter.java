/*
 * Backs the mentions RecyclerView with a list of MentionItem, which may end with one placeholder
 * item whose sender id is empty. getItemViewType maps real rows to type 0 and the placeholder to
 * type 1, and onCreateViewHolder picks the matching holder. replaceItems and appendItems rebuild
 * the list and add a placeholder when the server reports more pages. Binding marks a row unread by
 * comparing its timestamp with a last-read value, which the constructor reads once from a profile
 * tag, and forwards row clicks to the ItemClickListener. appendItems notifies the RecyclerView
 * itself, but replaceItems, clearItems and removeItem do not, so callers must call
 * notifyDataSetChanged after them.
 */
package app.mentions;

import app.binder.MyProfileInteractorImpl;
import app.binder.Tag;
import app.core2.ApplicationDelegate;
import app.image.BinderUtil;
import app.image.DateTextFormatter;
import app.image.FileUtils;
import app.image.StyleType;
import app.image.UserNames;
import app.collab.MepCoreManager;
import app.model.BoardUserGroup;
import app.model.Feed;
import app.model.UserBinder;
import theme.ThemeColors;
import app.ui.RichTextElement;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class MentionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The backing list. getItems returns it directly, so anything a caller does to that list
     * changes the adapter's data.
     */
    private final List<MentionItem> items;
    private final ItemClickListener listener;
    /**
     * Set once in the constructor. A later change to the tag does not affect the unread markers of
     * this adapter instance.
     */
    private final long lastReadTimestamp;
    /**
     * Remembers the last hasMore flag. The placeholder row uses it to show or hide its progress
     * bar.
     */
    private boolean hasMore;

    /**
     * Passes only the item on to the listener. With a null listener the click is ignored.
     */
    private void dispatchItemClick(MentionItem item, View v) {
        if (listener != null) {
            listener.onMentionClick(item);
        }
    }

    public int getItemCount() {
        return this.items.size();
    }

    // Items without a sender id are the trailing "load more" placeholder
    public int getItemViewType(int position) {
        String senderId = this.items.get(position).getSenderId();
        return !TextUtils.isEmpty(senderId) ? 0 : 1;
    }

    /**
     * Removes a trailing placeholder, appends the new page, then adds a fresh placeholder if there
     * are more pages. For example, [a, b, placeholder] plus [c] with hasMore false gives [a, b,
     * c]. The placeholder check only runs when the list holds at least two items.
     */
    public void appendItems(List<MentionItem> moreItems, boolean hasMore) {
        this.hasMore = hasMore;
        if (this.items.size() > 1) {
            MentionItem lastItem = this.items.get(this.items.size() - 1);
            if (TextUtils.isEmpty(lastItem.getSenderId())) {
                this.items.remove(lastItem);
            }
        }

        // When moreItems is null, the old placeholder is still removed and no new one is added,
        // even if hasMore is true.
        if (moreItems != null) {
            this.items.addAll(moreItems);
            if (hasMore) {
                this.items.add(new MentionItem());
            }
        }

        this.notifyDataSetChanged();
    }

    public List<MentionItem> getItems() {
        return this.items;
    }

    /**
     * Returns null for a position at or past the end instead of throwing. A negative position
     * still throws from List.get.
     */
    public MentionItem getItem(int position) {
        return this.items.size() > position ? this.items.get(position) : null;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MentionViewHolder) {
            MentionItem item = this.items.get(position);
            if (item == null) {
                return;
            }

            // Looks up a UserBinder using the item's sender id. Its display name, when present,
            // takes precedence over the item's binderName.
            UserBinder binder = MepCoreManager.getInstance().getActivityManager().getUserBinderById(item.getSenderId());
            long mentionTimestamp = item.getTimestamp();
            // Uses a strict comparison. With a last-read value of 1000, a timestamp of 1500 shows
            // the indicator and a timestamp of 1000 hides it.
            boolean unread = mentionTimestamp > this.lastReadTimestamp;
            MentionViewHolder viewHolder = (MentionViewHolder)holder;
            viewHolder.unreadIndicator.setVisibility(unread ? View.VISIBLE : View.GONE);
            BoardUserGroup sender = item.getUser();
            // The avatar is loaded only when a sender group is present.
            if (sender != null) {
                CoverLoader.showUserAvatarFor(viewHolder.avatar, (BoardUserGroup)sender, false);
            }

            String senderName = UserNames.getTeamOrUserName(sender);
            viewHolder.userName.setText(senderName);

            String conversationName = BinderUtil.getMeetDisplayName(binder);
            if (TextUtils.isEmpty(conversationName)) {
                conversationName = item.getBinderName();
            }

            // Puts the resolved conversation name into the formatted "in" string.
            viewHolder.conversationName.setText(ApplicationDelegate.getFormattedString(R.string.in_x, new Object[]{conversationName}));
            // All message styling is reapplied on every bind, because holders are recycled between
            // rows.
            viewHolder.messageText.setMaxLines(4);
            viewHolder.messageText.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.messageText.setNeedHighLightMentionMe(true);
            viewHolder.messageText.setHighlightType(StyleType.BOLD);
            viewHolder.messageText.setTextColor(ThemeColors.getThemeColor(viewHolder.messageText, R.attr.colorOnSurface));
            viewHolder.messageText.setLineHeight(24);
            viewHolder.messageText.setFirstBaselineToTopHeight(11);
            viewHolder.messageText.setLastBaselineToBottomHeight(7);
            viewHolder.messageText.setTextAppearance(R.style.Subtitle1_Regular);
            viewHolder.messageText.setLinkClickable(true);
            viewHolder.messageText.setImgClickable(true);
            viewHolder.messageText.setRootViewClickEnabled(false);
            // Caps the width at the screen width minus 96dp. For example, a 1080px screen at 3x
            // density gives 1080 - 288 = 792px.
            viewHolder.messageText.setMaxWidth((int) UIDeviceHelper.getScreenSize(viewHolder.messageText.getContext()).width
                    - UIDeviceHelper.dpToPx(viewHolder.messageText.getContext(), 96.0F));

            // Only image clicks act, opening the image. The other callbacks do nothing, and a long
            // click returns false so it is not consumed here.
            viewHolder.messageText.setOnViewClickListener(new FlexibleRichTextView.RichTextClickListener() {
                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onImageClick(ImageView view) {
                    UIDeviceHelper.openImageLink(view.getContext(), view);
                }

                @Override
                public void onElementClick(RichTextElement richTextElement) {

                }

                @Override
                public boolean onViewLongClick(View view) {
                    return false;
                }

                @Override
                public void onViewAction(View view) {

                }
            });
            Feed feed = item.getContent();
            // The message text is set only when the item has feed content.
            if (feed != null) {
                String text = FileUtils.getDisplayName(feed);
                viewHolder.messageText.setText(text);
            }

            String date = DateTextFormatter.formatSmartDateOptional(mentionTimestamp, false);
            viewHolder.dateText.setText(date);
            holder.itemView.setLongClickable(true);
            // The list (a ContextMenuRecyclerView) gives the Dismiss menu the row's position from these tags.
            holder.itemView.setTag(R.id.tag_key_1, "item_view");
            holder.itemView.setTag(R.id.tag_key_2, position);
            // The lambda captures the item bound at this moment, so a click opens that item.
            holder.itemView.setOnClickListener((v) -> {
                this.dispatchItemClick(item, v);
            });
        } else {
            // Any holder that is not a MentionViewHolder is taken to be the placeholder holder.
            ProgressBar progressBar = ((LoadMoreViewHolder)holder).progressBar;
            byte visibility;
            if (this.hasMore) {
                // 0 and 8 are the values of View.VISIBLE and View.GONE.
                visibility = 0;
            } else {
                visibility = 8;
            }

            progressBar.setVisibility(visibility);
        }

    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 1 comes from getItemViewType for the placeholder item.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_timeline_filter_load_more, parent, false);
            return new LoadMoreViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mentions_list, parent, false);
            return new MentionViewHolder(view);
        }
    }

    public MentionsAdapter(MentionsAdapter.ItemClickListener listener) {
        this.items = new ArrayList<>(0);
        this.listener = listener;
        // Reads the last-read timestamp from the user's profile tag.
        Tag tag = MyProfileInteractorImpl.getInstance().findTag("Mention_List_Last_Timestamp");
        // A missing tag gives 0, which marks every item with a positive timestamp unread. A tag
        // value that is not numeric makes Long.valueOf throw.
        this.lastReadTimestamp = tag == null ? 0L : Long.valueOf(tag.getValue());
    }

    /**
     * Does not notify the RecyclerView; the caller does that.
     */
    public void clearItems() {
        this.items.clear();
    }

    /**
     * MentionItem does not override equals, so only the same instance that is in the list is
     * removed. Does not notify the RecyclerView.
     */
    public void removeItem(MentionItem item) {
        this.items.remove(item);
    }

    /**
     * Replaces the whole list and adds a placeholder when hasMore is true. fetchedItems must not
     * be null, because addAll would throw. Does not notify the RecyclerView.
     */
    public void replaceItems(List<MentionItem> fetchedItems, boolean hasMore) {
        this.items.clear();
        this.items.addAll(fetchedItems);
        this.hasMore = hasMore;
        if (hasMore) {
            this.items.add(new MentionItem());
        }

    }

    public interface ItemClickListener {
        void onMentionClick(MentionItem item);
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no view lookups.
     */
    public static class MentionViewHolder extends RecyclerView.ViewHolder {
        View unreadIndicator;
        TextView userName;
        TextView dateText;
        MXCoverView avatar;
        FlexibleRichTextView messageText;
        TextView conversationName;

        public MentionViewHolder(View itemView) {
            super(itemView);
            this.unreadIndicator = itemView.findViewById(R.id.unread_indicator_mentions_list);
            this.userName = itemView.findViewById(R.id.tv_user_name_mentions_list);
            this.dateText = itemView.findViewById(R.id.tv_date_mentions_list);
            this.avatar = itemView.findViewById(R.id.avatar_mentions_list);
            this.messageText = itemView.findViewById(R.id.tv_message_mentions_list);
            this.conversationName = itemView.findViewById(R.id.tv_conversation_name_mentions_list);
        }
    }

    /**
     * Holds only the progress bar that onBindViewHolder shows or hides according to hasMore.
     */
    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            this.progressBar = itemView.findViewById(R.id.load_more_progress);
        }
    }
}
