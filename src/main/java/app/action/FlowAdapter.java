/*
 * Presents a list of feed rows in a RecyclerView, with an optional header holder at position 0 and
 * an optional footer holder at the last position around the rows. Rows live in a list of
 * DecoratedFeed, and every adapter position is the list index plus headerCount, so each notify
 * call and lookup adds or subtracts that offset. viewTypeOf maps each row's feed type to a view
 * type code, onCreateViewHolder turns that code into a layout and a MessageViewHolder, and taps on
 * attachments or play buttons come back through the ItemClickListener methods and are forwarded to
 * the ItemActionListener with an ActionType.
 */
package app.action;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.model.DecoratedFeed;
import app.image.ActivityTextFormatter;
import app.model.Feed;
import app.model.Feed2;

import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlowAdapter extends RecyclerView.Adapter<BaseViewHolder> implements MessageViewHolder.ItemClickListener {
    protected static final String TAG = "D";

    private ItemActionListener listener;
    private MessageViewHolder.ReactionListener itemCallback;
    private Object extra;
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    private boolean hasHeader = false;
    /**
     * 1 when a header holder is set and 0 otherwise; it is the offset between adapter positions
     * and indexes into items.
     */
    private int headerCount = 0;
    /**
     * Decides whether new MessageViewHolders receive headerCount or 0 as their offset; it is read
     * only in onCreateViewHolder, so changing it affects only holders created afterwards.
     */
    private boolean headerOffsetEnabled = true;
    private BaseViewHolder headerHolder;
    private boolean hasFooter = false;
    private BaseViewHolder footerHolder;
    /**
     * Stays null until setItems or the first add, update or remove call; those calls create an
     * empty list, while setItems may store null again.
     */
    private List<DecoratedFeed> items;
    private final boolean isEditable;


    public enum ActionType {
        AUDIO,
        MXBUTTON,
        ATTACHMENT,
        DECLINE_SIGN,
        SIGN
    }

    public interface ItemActionListener {
        void onItemAction(ActionType type, DecoratedFeed item, View itemView, Object extra);
    }

    public FlowAdapter(final ItemActionListener listener, MessageViewHolder.ReactionListener itemCallback) {
        this(listener, false, itemCallback);
    }

    public FlowAdapter(final ItemActionListener listener, boolean isEditable, MessageViewHolder.ReactionListener itemCallback) {
        // Stable ids are off, so RecyclerView tracks rows by position, and the position-based
        // notify calls below are what tell it which rows changed.
        super.setHasStableIds(false);
        this.listener = listener;
        this.isEditable = isEditable;
        this.itemCallback = itemCallback;
    }

    /**
     * Maps a feed type to the view type code that onCreateViewHolder turns into a layout; a few
     * types choose between two codes by inspecting the feed. Every call is logged, and any feed
     * type not listed falls through to 0x66, the text message layout.
     */
    public static int viewTypeOf(Feed2 feedRow) {

        final int feedType = feedRow.getFeedType();
        Log.i(TAG, "getDataViewType: feedType = " + feedType);
        switch (feedType) {
            case 1222:
            case 1223:
                return 0x6B;
            case 1301:
            case 1302:
                return 0x6E;
            case 102:
                // A comment with media picks 0x67, the audio message layout; a missing comment or
                // one without media gives 0x66. For example, feed type 102 whose board comment has
                // media yields 0x67.
                return FlowAdapter.hasAttachmentFlag(feedRow.getBoardComment()) ? 0x67 : 0x66;
            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 611:
                return 0x69;
            case 260:
                return FlowAdapter.hasAttachmentFlag(feedRow.getPageComment()) ? 0x67 : 0x66;
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
            case 612:
                return 0x6C;
            case 605:
                return FlowAdapter.hasAttachmentFlag(feedRow.getTodoComment()) ? 0x67 : 0x66;
            case 606:
                // A deleted to-do attachment is shown with the operation layout (0x69) instead of
                // the attachment layout (0x68).
                return feedRow.isTodoAttachmentDeleted() ? 0x69 : 0x68;
            case 1220:
            case 1225:
            case 1227:
                return 0x6B;
            case 1331:
            case 1400:
                return 0x6E;
            case 270:
            case 271:
            case 272:
                return 0x69;
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
                return 0x69;
            case 1200:
            case 1201:
            case 1202:
                return 0x6D;
            case 1204:
            case 1205:
            case 1207:
            case 1208:
            case 1209:
                return 0x6D;
            case 1206:
                return feedRow.isTransactionAttachmentDeleted() ? 0x69 : 0x68;
            case 1213:
            case 1214:
                return 0x6E;
            case 1215:
            case 1216:
                return 0x6D;
            case 1229:
            case 1230:
            case 1232:
                return 0x6B;
            case 1231:
                return feedRow.isSignatureAttachmentDeleted() ? 0x69 : 0x68;
            case 1234:
            case 1237:
            case 1238:
                return 0x6B;
            case 1235:
            case 1236:
                return 0x6E;
            default:
                break;

        }
        return 0x66;


    }

    /**
     * Null-safe, so a row whose comment is absent falls back to the text layout.
     */
    private static boolean hasAttachmentFlag(Feed comment) {
        return ((comment != null) && comment.hasMedia());
    }

    /**
     * Only asks RecyclerView to rebind the first row whose feed id matches; the stored
     * DecoratedFeed is not replaced. A null feed or no match does nothing.
     */
    public void updateItem(Feed2 feed) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (feed != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getFeed().getId().equals(feed.getId())) {
                    notifyItemChanged(i + headerCount);
                    break;
                }
            }
        }
    }

    /**
     * Removes only the first row with a matching feed id and reports its adapter position, list
     * index plus headerCount; with a header, the row at index 2 is reported as position 3.
     */
    public void removeItem(Feed2 feed) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (feed != null) {
            for (int i = 0; i < items.size(); i++) {
                final DecoratedFeed item = items.get(i);
                if (item.getFeed().getId().equals(feed.getId())) {
                    items.remove(item);
                    notifyItemRemoved(i + headerCount);
                    break;
                }
            }
        }
    }

    @Override
    public void onAttachmentClick(View view, DecoratedFeed item) {
        if (listener != null) {
            listener.onItemAction(ActionType.ATTACHMENT, item, view, this.extra);
        }
    }


    @Override
    public int getItemCount() {
        return countItems();
    }

    @Override
    public int getItemViewType(int position) {
        // The header check runs before the footer check, so with both present and no rows,
        // position 0 is the header and position 1 the footer.
        if (hasHeader && position == 0) {
            return 0x65;
        }
        if (hasFooter && position == countItems()-1) {
            return 0x6F;
        }
        // Positions outside the row range give a null item and fall back to 0x66.
        return getItemAt(position) != null ? FlowAdapter.viewTypeOf(this.getItemAt(position).getFeed()) : 0x66;
    }

    @Override
    public void onPlayClick(View view, DecoratedFeed item) {
        if (listener != null) {
            listener.onItemAction(ActionType.AUDIO, item, view, this.extra);
        }
    }

    /**
     * Appends feeds one at a time with an insertion notice for each, so existing rows are never
     * moved or replaced.
     */
    public void addAll(List<Feed2> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if (items != null) {
            // The first feed of type 1200 in the batch, or null if there is none, is passed to the
            // signature check for every feed in the second loop.
            Feed2 header = null;
            for (Feed2 feed : items) {
                if (feed.getFeedType() != 1200) {
                    continue;
                }
                header = feed;
                break;
            }

            for (Feed2 item : items) {
                // Feeds the formatter cannot display are dropped; on a board that is not of board
                // type, feeds for which isSignatureComplete holds are dropped too.
                if (!ActivityTextFormatter.isDisplayableMessage(item)) {
                    Log.w(TAG, "addAll: not supported feed type: {}", item.getFeedType());
                    continue;
                }
                if (!item.getBoard().isBoardType() && ActivityTextFormatter.isSignatureComplete(header, item)) {
                    Log.w(TAG, "addAll: signature created feed is not supported!");
                    continue;
                }
                // With a header and three rows, the next feed goes to index 3 and is announced at
                // adapter position 4.
                final int pos = this.items.size();
                this.items.add(pos, DecoratedFeed.create(item));
                notifyItemInserted(pos + headerCount);
            }
        }
    }


    protected int countItems() {
        // Header and footer each count as one position; for example a header, five rows and a
        // footer give 7.
        int itemCount = hasFooter ? this.headerCount + 1 : this.headerCount;
        if (items != null) {
            itemCount = itemCount + items.size();
        }
        return itemCount;
    }

    public boolean hasFooterItem() {
        return hasFooter;
    }

    protected DecoratedFeed getItemAt(int position) {
        DecoratedFeed item = null;
        // Returns null for the header position, the footer position and anything out of range;
        // with a header, two rows and a footer, positions 1 and 2 map to indexes 0 and 1 while 0
        // and 3 give null.
        if (items != null && !items.isEmpty()
                && position >= headerCount && position < items.size() + headerCount) {
            item = items.get(position - headerCount);
        }
        return item;
    }

    /**
     * Matches by reference only, unlike indexOf; returns null when the item is absent, is the last
     * row, or the item or list is null or empty.
     */
    public DecoratedFeed getNextItem(DecoratedFeed item) {
        DecoratedFeed next = null;
        if (items == null || items.size() == 0 || item == null) {
            return next;
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (item == items.get(i)) {
                if (i == size - 1) {
                    break;
                }
                next = items.get(i + 1);
                break;
            }
        }
        return next;
    }

    /**
     * Returns an adapter position, not a list index, so it can go straight to getItemAt or a
     * notify call; -1 means no match or a null argument.
     */
    public int indexOf(DecoratedFeed item) {
        int index = -1;
        if (item == null || items == null) {
            return index;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares by reference first, then by feed id, so a different DecoratedFeed wrapping
            // the same feed still matches.
            if (items.get(i) == item) {
                index = i + headerCount;
                break;
            } else if (TextUtils.equals(items.get(i).getFeed().getId(), item.getFeed().getId())) {
                index = i + headerCount;
                break;
            }
        }
        return index;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (maxLines != 0) {
            MessageViewHolder msgHolder = (MessageViewHolder) holder;
            msgHolder.setMaxLines(maxLines);
        }
        if (ellipsize != null) {
            MessageViewHolder msgHolder = (MessageViewHolder) holder;
            msgHolder.setEllipsize(ellipsize);
        }
        // the holder's entry point (binds through bind(position) unless the holder fills itself
        // there, as the action details header does)
        holder.onBindViewHolder(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View itemView = null;
        // Header and footer codes return the single holder instances given through the setters
        // instead of creating new ones.
        if (viewType == 0x65) {
            holder = headerHolder;
        } else if (viewType == 0x6F) {
            holder = footerHolder;
        } else {
            switch (viewType) {
                case 0x66:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_text_message, parent, false);
                    break;
                case 0x67:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_audio_message, parent, false);
                    break;
                case 0x68:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_attachment, parent, false);
                    break;
                case 0x69:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_operation, parent, false);
                    break;
                case 0x6A:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_clip, parent, false);
                    break;
                case 0x6B:
                case 0x6C:
                case 0x6D:
                case 0x6E:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_transaction_info, parent, false);
                    break;
                default:
                    itemView = null;
            }

            // The offset is fixed at creation from the current header state and
            // headerOffsetEnabled.
            holder = new MessageViewHolder(itemView, this, itemCallback, this, viewType,
                    headerOffsetEnabled ? headerCount : 0, isEditable);
        }
        return holder;
    }

    /**
     * Replaces the list reference without any notify call, so RecyclerView is not told of the
     * change here.
     */
    public void setItems(List<DecoratedFeed> items) {
        this.items = items;
    }

    public void setFooterHolder(BaseViewHolder holder) {
        this.footerHolder = holder;
    }

    /**
     * Notifies a full data change only when the flag actually flips, since the footer adds or
     * removes the last position.
     */
    public void setHasFooter(boolean hasFooter) {
        if(this.hasFooter!= hasFooter){
            this.hasFooter = hasFooter;
            notifyDataSetChanged();
        }

    }

    /**
     * A null holder removes the header and sets headerCount to 0; no notify call is made here,
     * although every row's adapter position shifts by one.
     */
    public void setHeaderHolder(FlowItemViewHolder holder) {
        hasHeader = holder != null ? true : false;
        headerCount = hasHeader ? 1 : 0;
        headerHolder = holder;
    }

    public void setHeaderOffsetEnabled(boolean headerOffsetEnabled) {
        this.headerOffsetEnabled = headerOffsetEnabled;
    }

    /**
     * These methods forward under other names to the setters and list operations above, adding no
     * behaviour of their own.
     */
    public void setData(List<DecoratedFeed> items) {
        setItems(items);
    }

    public void addFeeds(List<Feed2> feeds) {
        addAll(feeds);
    }

    public void updateFeed(Feed2 feed) {
        updateItem(feed);
    }

    public void removeFeed(Feed2 feed) {
        removeItem(feed);
    }

    /** The row showing the same feed (by reference or feed id), or null. */
    public DecoratedFeed findFeed(DecoratedFeed feed) {
        int position = indexOf(feed);
        return position < 0 ? null : getItemAt(position);
    }

    public void setHeaderView(FlowItemViewHolder holder) {
        setHeaderHolder(holder);
    }

    public void setFooterView(BaseViewHolder holder) {
        setFooterHolder(holder);
    }

    /** The footer (the disabled-chat box) stands in for the input bar while it is shown. */
    public boolean shouldHideInput() {
        return hasFooterItem();
    }
}
